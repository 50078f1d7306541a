package com.dropbox.sync.android;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A list with typed values.  Every element in a list is a value that matches
 * one of the types in {@link DbxFields.AtomType}.  The list supports
 * inserting, deleting, replacing, and moving values by index.
 */
public class DbxList {
    /**
     * The base size of an element in a DbxList.
     */
    public static long BASE_ITEM_SIZE = 20;

    /** Operations to update the list model.  May throw BadIndex. */
    interface ListOps {
        /** Returns a List view into the items. */
        public List<DbxAtom> toList();

        /** Returns the current list size. */
        public int listSize();

        /** Sets the list to be the empty list. */
        public void listClear();

        /** Returns the value for the given index. */
        public DbxAtom listGet(int index);

        /** Appends an element to the list. */
        public void listAppend(DbxAtom newval);

        /** Inserts an element to the list at the given index. */
        public void listInsert(int index, DbxAtom newval);

        /** Replaces the element at the given index. */
        public void listPut(int index, DbxAtom newval);

        /** Deletes the element at the given index. */
        public void listDelete(int index);

        /** Moves an element at orig index to new index. */
        public void listMove(int orig, int newIndex);
    }

    private final ListOps mOps;

    /** Creates a DbxList using the underlying operations. */
    DbxList(ListOps ops) {
        if (null == ops) throw new NullPointerException("ListOps");
        mOps = ops;
    }

    /** Creates a DbxList model backed by memory. */
    public DbxList() {
        this(new MemListOps());
    }

    /** Creates a DbxList model backed by memory that copies the list items. */
    public DbxList(DbxList list) {
        this(new MemListOps(list.toList()));
    }

    // List operations.

    /**
     * Returns true if the list is empty.
     */
    public boolean isEmpty() {
        return 0 == mOps.listSize();
    }

    /**
     * Returns the number elements in the list.
     */
    public int size() {
        return mOps.listSize();
    }

    /**
     * Removes all of the elements from the list.
     */
    public void clear() {
       mOps.listClear();
    }


    /**
     * Returns the type of the value at the given index.
     * @throws BadIndex Index is negative or beyond list size.
     */
    public DbxFields.AtomType getType(int index) {
        return mOps.listGet(index).atomType();
    }

    /**
     * Returns the value at the given index as a boolean.
     * @throws BadIndex Index is negative or beyond list size.
     * @throws BadState Value at index is not a boolean.
     */
    public boolean getBoolean(int index) {
        return mOps.listGet(index).asBoolean();
    }

    /**
     * Returns the value at the given index as a long.
     * @throws BadIndex Index is negative or beyond list size.
     * @throws BadState Value at index is not a long.
     */
    public long getLong(int index) {
        return mOps.listGet(index).asLong();
    }

    /**
     * Returns the value at the given index as a double.
     * @throws BadIndex Index is negative or beyond list size.
     * @throws BadState Value at index is not a double.
     */
    public double getDouble(int index) {
        return mOps.listGet(index).asDouble();
    }

    /**
     * Returns the value at the given index as a Unicode string.
     * @throws BadIndex Index is negative or beyond list size.
     * @throws BadState Value at index is not a Unicode string.
     */
    public String getString(int index) {
        return mOps.listGet(index).asString();
    }

    /**
     * Returns the value at the given index as a byte array.
     * @throws BadIndex Index is negative or beyond list size.
     * @throws BadState Value at index is not a byte string.
     */
    public byte[] getBytes(int index) {
        return mOps.listGet(index).asBytes();
    }

    /**
     * Returns the value at the given index as a date.
     * @throws BadIndex Index is negative or beyond list size.
     * @throws BadState Value at index is not a date.
     */
    public Date getDate(int index) {
        return mOps.listGet(index).asDate();
    }

    /**
     * Appends a boolean element to the list.
     */
    public DbxList add(boolean elem) {
        mOps.listAppend(DbxAtom.create(elem));
        return this;
    }

    /**
     * Appends a long element to the list.
     */
    public DbxList add(long elem) {
        mOps.listAppend(DbxAtom.create(elem));
        return this;
    }

    /**
     * Appends a double element to the list.
     */
    public DbxList add(double elem) {
        mOps.listAppend(DbxAtom.create(elem));
        return this;
    }

    /**
     * Appends a Unicode string element to the list.
     */
    public DbxList add(String elem) {
        mOps.listAppend(DbxAtom.create(elem));
        return this;
    }

    /**
     * Appends a byte array element to the list.
     */
    public DbxList add(byte[] elem) {
        mOps.listAppend(DbxAtom.create(elem));
        return this;
    }

    /**
     * Appends a date element to the list.
     */
    public DbxList add(Date elem) {
        mOps.listAppend(DbxAtom.create(elem));
        return this;
    }

    /**
     * Inserts a boolean element into the list.
     * @throws BadIndex Index is negative or beyond list size.
     */
    public DbxList add(int index, boolean elem) {
        mOps.listInsert(index, DbxAtom.create(elem));
        return this;
    }

    /**
     * Inserts a long element into the list.
     * @throws BadIndex Index is negative or beyond list size.
     */
    public DbxList add(int index, long elem) {
        mOps.listInsert(index, DbxAtom.create(elem));
        return this;
    }

    /**
     * Inserts a double element into the list.
     * @throws BadIndex Index is negative or beyond list size.
     */
    public DbxList add(int index, double elem) {
        mOps.listInsert(index, DbxAtom.create(elem));
        return this;
    }

    /**
     * Inserts a Unicode string element into the list.
     * @throws BadIndex Index is negative or beyond list size.
     */
    public DbxList add(int index, String elem) {
        mOps.listInsert(index, DbxAtom.create(elem));
        return this;
    }

    /**
     * Inserts a byte array element into the list.
     * @throws BadIndex Index is negative or beyond list size.
     */
    public DbxList add(int index, byte[] elem) {
        mOps.listInsert(index, DbxAtom.create(elem));
        return this;
    }

    /**
     * Inserts a date element into the list.
     * @throws BadIndex Index is negative or beyond list size.
     */
    public DbxList add(int index, Date elem) {
        mOps.listInsert(index, DbxAtom.create(elem));
        return this;
    }

    /**
     * Replaces the element at the given index with a boolean.
     * @throws BadIndex Index is negative or beyond list size.
     */
    public DbxList set(int index, boolean elem) {
        mOps.listPut(index, DbxAtom.create(elem));
        return this;
    }

    /**
     * Replaces the element at the given index with a long.
     * @throws BadIndex Index is negative or beyond list size.
     */
    public DbxList set(int index, long elem) {
        mOps.listPut(index, DbxAtom.create(elem));
        return this;
    }

    /**
     * Replaces the element at the given index with a double.
     * @throws BadIndex Index is negative or beyond list size.
     */
    public DbxList set(int index, double elem) {
        mOps.listPut(index, DbxAtom.create(elem));
        return this;
    }

    /**
     * Replaces the element at the given index with a Unicode string.
     * @throws BadIndex Index is negative or beyond list size.
     */
    public DbxList set(int index, String elem) {
        mOps.listPut(index, DbxAtom.create(elem));
        return this;
    }

    /**
     * Replaces the element at the given index with a byte array.
     * @throws BadIndex Index is negative or beyond list size.
     */
    public DbxList set(int index, byte[] elem) {
        mOps.listPut(index, DbxAtom.create(elem));
        return this;
    }

    /**
     * Replaces the element at the given index with a date.
     * @throws BadIndex Index is negative or beyond list size.
     */
    public DbxList set(int index, Date elem) {
        mOps.listPut(index, DbxAtom.create(elem));
        return this;
    }

    /**
     * Removes and deletes the element at the given index from the list.
     * @throws BadIndex Index is negative or beyond list size.
     */
    public DbxList remove(int index) {
        mOps.listDelete(index);
        return this;
    }

    /**
     * Moves the element at oldindex to newIndex.
     * @throws BadIndex Either index is negative or beyond list size.
     */
    public DbxList move(int oldindex, int newIndex) {
        mOps.listMove(oldindex, newIndex);
        return this;
    }

    /**
     * Returns a copy of this list as a List object.  Modifying the return
     * list does *not* affect this list.
     */
    List<DbxAtom> toList() {
        return mOps.toList();
    }

    /**
     * Compares this list to another object, and returns true if the object is
     * an equivalent list with the same elements in the same order.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        if (o == this) return true;
        if (!(o instanceof DbxList)) return false;
        // Compares element lists in order, so lists with different backing ops but the same items
        // are equal.
        return toList().equals(((DbxList) o).toList());
    }

    /**
     * Returns the hash code for this list.
     */
    @Override
    public int hashCode() {
        // Hashed from the same item list that equals compares, so equal lists have equal hash
        // codes.
        return mOps.toList().hashCode();
    }

    /**
     * Returns a string representation of this list.
     */
    @Override
    public String toString() {
        return mOps.toList().toString();
    }

    /** Ensures the index is within the bounds, otherwise throws BadIndex. */
    static int checkIndex(int index, int size, boolean allow_past_end) {
        // Inserting may use index == size to append; every other operation needs index <= size -
        // 1. For size 3, insert allows 0..3 and get allows 0..2.
        int maxIndex = allow_past_end ? size : size - 1;
        if (index < 0 || index > maxIndex) {
            throw new DbxRuntimeException.BadIndex("Index " + index +
                    " is out of bounds of list of size " + size + ".");
        }
        return index;
    }

    /** Memory provider for List implementations. */
    private static class MemListOps implements ListOps {
        private final List<DbxAtom> mList;

        /** Creates empty list. */
        MemListOps() {
            mList = new ArrayList<DbxAtom>();
        }

        /** Copies the list. */
        MemListOps(List<DbxAtom> list) {
            // Copies the items so that later changes to the source list do not affect this one.
            mList = new ArrayList<DbxAtom>(list);
        }

        /** Returns a copy of the items. */
        public synchronized List<DbxAtom> toList() {
            // Returns a fresh copy on every call so callers cannot change the backing list; each
            // call costs O(n).
            return new ArrayList<DbxAtom>(mList);
        }

        /** Returns the current list size. */
        public synchronized int listSize() {
            return mList.size();
        }

        /** Sets the list to be the empty list. */
        public synchronized void listClear() {
            mList.clear();
        }

        /** Returns the value for the given index. */
        public synchronized DbxAtom listGet(int index) {
            checkIndex(index, mList.size(), false);
            return mList.get(index);
        }

        /** Appends an element to the list. */
        public synchronized void listAppend(DbxAtom atom) {
            mList.add(atom);
        }

        /** Inserts an element to the list at the given index. */
        public synchronized void listInsert(int index, DbxAtom atom) {
            checkIndex(index, mList.size(), true);
            mList.add(index, atom);
        }

        /** Replaces the element at the given index. */
        public synchronized void listPut(int index, DbxAtom atom) {
            checkIndex(index, mList.size(), false);
            mList.set(index, atom);
        }

        /** Deletes the element at the given index. */
        public synchronized void listDelete(int index) {
            checkIndex(index, mList.size(), false);
            mList.remove(index);
        }

        /** Moves an element at orig index to new index. */
        public synchronized void listMove(int index, int newIndex) {
            checkIndex(index, mList.size(), false);
            // Both indexes must name existing elements, and newIndex is the moved element's final
            // position.
            checkIndex(newIndex, mList.size(), false);
            if (index == newIndex) return;
            // Elements between the two indexes shift one step toward the old slot. Moving index 1
            // to 3 in [a,b,c,d] gives [a,c,d,b].
            int offset = (index < newIndex) ? 1 : -1;
            DbxAtom moved = mList.get(index);
            // Shift all the elements between these two indices.
            for (int i = index; i != newIndex; i += offset) {
                // With offset 1, i + offset never passes newIndex; with offset -1, it never goes
                // below newIndex, so reads stay in bounds.
                mList.set(i, mList.get(i + offset));
            }
            // Put the moved element into its new slot.
            mList.set(newIndex, moved);
        }
    }
}
