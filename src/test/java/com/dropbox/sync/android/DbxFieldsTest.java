/*
 * Robolectric tests of DbxFields, DbxList and DbxValue on their own, with no datastore. They cover
 * setting and reading every value type, copying and equality, list edits by index, refusal of
 * wrong types, missing fields, bad indexes and bad names, and how long and double values compare.
 */
package com.dropbox.sync.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DbxFieldsTest {
    @Test
    public void everyValueTypeIsSetAndReadBack() {
        DbxFields fields = new DbxFields()
                .set("flag", true)
                .set("count", 42L)
                .set("ratio", 0.5)
                .set("name", "Ann")
                .set("blob", new byte[] {1, 2, 3})
                .set("when", new Date(1000))
                .set("tags", new DbxList().add("x").add(7L));

        assertTrue(fields.getBoolean("flag"));
        assertEquals(42L, fields.getLong("count"));
        assertEquals(0.5, fields.getDouble("ratio"), 0);
        assertEquals("Ann", fields.getString("name"));
        assertArrayEquals(new byte[] {1, 2, 3}, fields.getBytes("blob"));
        assertEquals(new Date(1000), fields.getDate("when"));
        assertEquals(new DbxList().add("x").add(7L), fields.getList("tags"));
        assertEquals(DbxFields.ValueType.BYTES, fields.getFieldType("blob"));
        assertEquals(new HashSet<String>(Arrays.asList("flag", "count", "ratio", "name", "blob", "when", "tags")),
                fields.fieldNames());

        DbxFields copy = new DbxFields(fields);
        // The copy constructor makes an independent copy: deleting "name" from fields leaves copy
        // unchanged, so the two then differ.
        assertEquals(fields, copy);
        assertFalse(fields.equals(null) || fields.getList("tags").equals(null));
        fields.deleteField("name");
        assertFalse(fields.hasField("name"));
        assertEquals(null, fields.getFieldType("name"));
        assertNotEquals(fields, copy);
        // setAll followed by deleteField rebuilds the same contents, and deleteField returns the
        // fields so calls can chain.
        assertEquals(fields, new DbxFields().setAll(copy).deleteField("name"));
    }

    @Test
    public void listsAddInsertSetRemoveMoveAndClear() {
        DbxFields fields = new DbxFields();
        DbxList list = fields.getOrCreateList("items");
        // add(1, 1.5) inserts before index 1 and set(0, "A") replaces "a", which gives the list in
        // the comment below.
        list.add("a").add(2L).add(true).add(1, 1.5).set(0, "A").add(new Date(5)).add(new byte[] {9});
        // [A, 1.5, 2, true, date, bytes]
        list.move(0, 3);
        // [1.5, 2, true, A, date, bytes]
        list.remove(1);
        // remove(1) drops the 2 and leaves [1.5, true, A, date, bytes], which the reads below
        // check by index.
        assertEquals(5, fields.getList("items").size());
        assertEquals(1.5, list.getDouble(0), 0);
        assertTrue(list.getBoolean(1));
        assertEquals("A", list.getString(2));
        assertEquals(new Date(5), list.getDate(3));
        assertArrayEquals(new byte[] {9}, list.getBytes(4));
        assertEquals(DbxFields.AtomType.STRING, list.getType(2));
        list.move(3, 0);
        // move(3, 0) brings the date to the front, and fields.getList sees it, so the list from
        // getOrCreateList is the one stored in fields.
        assertEquals(new Date(5), fields.getList("items").getDate(0));

        DbxList snapshot = new DbxList(list);
        list.clear();
        assertTrue(fields.getList("items").isEmpty());
        // The snapshot keeps all five items after clear, so the copy constructor does not share
        // storage with the list.
        assertEquals(5, snapshot.size());
    }

    @Test
    public void wrongTypesMissingFieldsBadIndexesAndNamesAreRefused() {
        DbxFields fields = new DbxFields().set("count", 1L).set("ratio", 1.5);
        fields.getOrCreateList("list").add(1L);

        try {
            fields.getString("count");
            fail();
        } catch (DbxRuntimeException.BadType expected) {
        }
        try {
            // A double is not read as a long, although a long reads as a double in the last test.
            fields.getLong("ratio");
            fail();
        } catch (DbxRuntimeException.BadType expected) {
        }
        try {
            fields.getOrCreateList("count");
            fail();
        } catch (DbxRuntimeException.BadType expected) {
        }
        try {
            fields.getList("list").getString(0);
            fail();
        } catch (DbxRuntimeException.BadType expected) {
        }
        // A missing field throws IllegalArgument instead of returning a default.
        try {
            fields.getBoolean("missing");
            fail();
        } catch (DbxRuntimeException.IllegalArgument expected) {
        }
        // Both -1 and 1 fall outside a one-item list.
        for (int index : new int[] {-1, 1}) {
            try {
                fields.getList("list").getLong(index);
                fail();
            } catch (DbxRuntimeException.BadIndex expected) {
            }
        }
        try {
            // Inserting at index 2 is past the end of a one-item list.
            fields.getList("list").add(2, "past the end");
            fail();
        } catch (DbxRuntimeException.BadIndex expected) {
        }
        // A reserved colon prefix, a space, an empty name and a 65-character name are each
        // refused.
        for (String name : new String[] {":reserved", "has space", "", "x".repeat(65)}) {
            try {
                fields.set(name, 1L);
                fail("Accepted " + name);
            } catch (DbxRuntimeException.IllegalArgument expected) {
            }
        }
        // hasField answers false for a reserved name but throws for a name with a space.
        assertFalse(fields.hasField(":reserved"));
        try {
            fields.hasField("has space");
            fail();
        } catch (DbxRuntimeException.IllegalArgument expected) {
        }
    }

    @Test
    public void longAndDoubleValuesCompareAndEqualAsNumbers() {
        // A long and a double with the same value are equal in both directions, and they order by
        // numeric value.
        assertEquals(DbxValue.create(2L), DbxValue.create(2.0));
        assertEquals(DbxValue.create(2.0), DbxValue.create(2L));
        assertTrue(DbxValue.create(2L).compareTo(DbxValue.create(2.5)) < 0);
        assertTrue(DbxValue.create(3.0).compareTo(DbxValue.create(2L)) > 0);
        // NaN is unequal to itself, as with Java doubles.
        assertNotEquals(DbxValue.create(Double.NaN), DbxValue.create(Double.NaN));
        assertEquals(2.0, new DbxFields().set("n", 2L).getDouble("n"), 0);
        // Values of other types order by type: every long before every string.
        assertTrue(DbxValue.create(99L).compareTo(DbxValue.create("a")) < 0);
        // Field equality uses the same numeric rule, so a long 2 and a double 2.0 make equal
        // fields.
        assertEquals(new DbxFields().set("n", 2L), new DbxFields().set("n", 2.0));
    }
}
