/*
 * A two-part sort key made of a group key and a photo key, ordered, compared, hashed and parcelled
 * by both strings. compareTo, equals and hashCode all use the same two fields, so keys that
 * compare as zero are also equal and hash alike. Both strings must be non-null, or these methods
 * throw NullPointerException.
 */
package com.dropbox.sync.android;

import android.os.Parcel;
import android.os.Parcelable;

/*package*/ class ItemSortKey extends ItemSortKeyBase implements Parcelable, Comparable<ItemSortKey> {
    public static final String MIN_SORT_KEY = "";
    public static final String MIN_BUT_ONE_SORT_KEY = " ";
    public static final String MAX_SORT_KEY = "~~~~~~~~MAX_KEY";
    public ItemSortKey(String groupSortKey, String photoSortKey)
    {
        super(groupSortKey, photoSortKey);
    }

    /**
     * The group key decides first and the photo key only breaks ties. For example, ("a","z")
     * against ("b","a") is negative from the group keys, while ("a","b") against ("a","c") falls
     * through to the photo keys.
     */
    public int compareTo(ItemSortKey other) {
        if (mGroupSortKey.equals(other.mGroupSortKey)) {
            return mPhotoSortKey.compareTo(other.mPhotoSortKey);
        }
        else {
            return mGroupSortKey.compareTo(other.mGroupSortKey);
        }
    }

    /**
     * Used only by toString: a key equal to MIN_SORT_KEY prints as MIN# and one equal to
     * MAX_SORT_KEY prints as MAX#, so MIN_KEY shows as (MIN#, MIN#).
     */
    private String sortKeyString(String key) {
        if (MIN_SORT_KEY.equals(key)) {
            return "MIN#";
        }
        if (MAX_SORT_KEY.equals(key)) {
            return "MAX#";
        }
        return key;
    }

    @Override
    public String toString() {
        return String.format("(%s, %s)", sortKeyString(mGroupSortKey), sortKeyString(mPhotoSortKey));
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ItemSortKey)) {
            return false;
        }
        ItemSortKey other = (ItemSortKey)obj;
        return mGroupSortKey.equals(other.mGroupSortKey) && mPhotoSortKey.equals(other.mPhotoSortKey);
    }

    @Override
    public int hashCode() {
        return 31 * mGroupSortKey.hashCode() + mPhotoSortKey.hashCode();
    }

    public static final Parcelable.Creator<ItemSortKey> CREATOR
            = new Parcelable.Creator<ItemSortKey>() {
        public ItemSortKey createFromParcel(Parcel in) {
            return new ItemSortKey(in.readString(), in.readString());
        }

        public ItemSortKey[] newArray(int size) {
            return new ItemSortKey[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match createFromParcel, which reads the group key first and the photo
     * key second.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mGroupSortKey);
        dest.writeString(this.mPhotoSortKey);
    }

    public static final ItemSortKey MIN_KEY =
            new ItemSortKey(MIN_SORT_KEY, MIN_SORT_KEY);
    public static final ItemSortKey MAX_KEY =
            new ItemSortKey(MAX_SORT_KEY, MAX_SORT_KEY);
}
