/*
 * Holds the immutable pair of group and photo sort-key strings that ItemSortKey orders, compares
 * and parcels.
 */
package com.dropbox.sync.android;

/*package*/ class ItemSortKeyBase {

    public ItemSortKeyBase(String groupSortKey, String photoSortKey) {
        mGroupSortKey = groupSortKey;
        mPhotoSortKey = photoSortKey;
    }

    public String getGroupSortKey() { return mGroupSortKey; }

    public String getPhotoSortKey() { return mPhotoSortKey; }

    /**
     * group sort key
     */
    final String mGroupSortKey;

    /**
     * photo sort key
     */
    final String mPhotoSortKey;
}
