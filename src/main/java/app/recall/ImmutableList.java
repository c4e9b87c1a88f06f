/*
 * Base for read-only, random-access lists whose reads are all built on the subclass's size() and
 * get(int). Every mutator throws UnsupportedOperationException. equals and hashCode follow the
 * java.util.List contract, so these lists equal any List that holds the same elements in the same
 * order. subList returns shared views instead of copies.
 */
package app.recall;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

public abstract class ImmutableList extends ImmutableCollection implements List, RandomAccess {
    public static final int START_INDEX = 0;
    /**
     * Shared by every empty list, so listIterator does not allocate one for them.
     */
    private static final ImmutableListIterator EMPTY_ITERATOR = new RegularImmutableListIterator(RegularImmutableList.EMPTY, 0);

    ImmutableList() {
    }

    public static ImmutableList emptyList() {
        return RegularImmutableList.EMPTY;
    }

    @Override
    int copyInto(Object[] dst, int dstOff) {
        int size = this.size();
        for (int i = 0; i < size; i++) {
            dst[dstOff + i] = this.get(i);
        }
        return dstOff + size;
    }

    @Override
    public final void add(int index, Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean addAll(int index, Collection collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean contains(Object obj) {
        // Goes through indexOf, so contains(null) is always false.
        return this.indexOf(obj) >= 0;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof List) {
            List list = (List) obj;
            int size = this.size();
            if (size == list.size()) {
                // A list without random access is walked with two iterators in lockstep instead of
                // by index, because get(i) on such a list may be slow.
                if (!(list instanceof RandomAccess)) {
                    Iterator it = this.iterator();
                    Iterator it2 = list.iterator();
                    while (it.hasNext()) {
                        if (!it2.hasNext() || !Objects.equal(it.next(), it2.next())) {
                            return false;
                        }
                    }
                    return !it2.hasNext();
                }
                for (int i = 0; i < size; i++) {
                    if (!Objects.equal(this.get(i), list.get(i))) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public ImmutableList subList(int fromIndex, int toIndex) {
        Preconditions.checkPositionIndexes(fromIndex, toIndex, this.size());
        int i = toIndex - fromIndex;
        if (i != this.size()) {
            // A full range returns this list and an empty range returns the shared EMPTY.
            // Otherwise, for size 5 and subList(1, 3), the result is a view with offset 1 and
            // length 2.
            return i == 0 ? RegularImmutableList.EMPTY : new ImmutableSubList(this, fromIndex, i);
        } else {
            return this;
        }
    }

    @Override
    public final int hashCode() {
        int hash = 1;
        int size = this.size();
        for (int i = 0; i < size; i++) {
            // Same formula as List.hashCode: for [a, b] it is 31 * (31 + a.hashCode()) +
            // b.hashCode(). Elements are assumed to be non-null.
            hash = (hash * 31) + this.get(i).hashCode();
        }
        return hash;
    }

    @Override
    public final ImmutableListIterator listIterator(int index) {
        // index may equal size, which puts the cursor at the end. Empty lists get the shared
        // iterator.
        Preconditions.checkPositionIndex(index, this.size(), "index");
        return this.isEmpty() ? EMPTY_ITERATOR : new RegularImmutableListIterator(this, index);
    }

    @Override
    public final int indexOf(Object obj) {
        // A null query returns -1 without scanning. A match is decided by the query's equals, not
        // the element's.
        if (obj == null) {
            return -1;
        }
        int size = this.size();
        for (int i = 0; i < size; i++) {
            if (obj.equals(this.get(i))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public final Iterator iterator() {
        return this.listIterator(0);
    }

    @Override
    public final int lastIndexOf(Object obj) {
        if (obj == null) {
            return -1;
        }
        int i;
        for (i = this.size() - 1; i >= 0; i--) {
            if (obj.equals(this.get(i))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public final ListIterator listIterator() {
        return this.listIterator(0);
    }

    @Override
    public final Object remove(int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final Object set(int index, Object obj) {
        throw new UnsupportedOperationException();
    }
}
