/*
 * Checks that an ItemSortKey written to a Parcel and read back through CREATOR equals the original
 * and hashes alike, so a HashSet holding the original finds the copy.
 */
package com.dropbox.sync.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItemSortKeyTest {
    @Test
    public void aKeyFromAParcelFindsItsEqualInAHashSet() {
        ItemSortKey key = new ItemSortKey("2026-12", "beach.jpg");
        Parcel parcel = Parcel.obtain();
        key.writeToParcel(parcel, 0);
        // Rewinds the parcel, which createFromParcel reads from the current position.
        parcel.setDataPosition(0);
        ItemSortKey copy = ItemSortKey.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        Set<ItemSortKey> keys = new HashSet<ItemSortKey>();
        keys.add(key);
        assertEquals(key, copy);
        assertTrue(keys.contains(copy));
    }
}
