/*
 * Array-backed list whose contents are elements[0, count). startOffset 0 and endOffset count
 * expose that range, and EMPTY is the shared instance with no elements.
 */
package app.recall;

import com.google.common.base.Preconditions;

import java.util.Objects;

final class RegularImmutableList extends ImmutableList {
    static final ImmutableList EMPTY = new RegularImmutableList(new Object[0], 0);
    final transient Object[] elements;
    private final transient int count;

    RegularImmutableList(Object[] elements, int count) {
        this.elements = elements;
        this.count = count;
    }

    @Override
    final int copyInto(Object[] dst, int dstOff) {
        // Copies the first count slots in one call: count 2 at dstOff 3 fills dst[3] and dst[4]
        // and returns 5.
        System.arraycopy(this.elements, 0, dst, dstOff, this.count);
        return dstOff + this.count;
    }

    @Override
    final int endOffset() {
        return this.count;
    }

    @Override
    final int startOffset() {
        return 0;
    }

    @Override
    final Object[] internalArray() {
        return this.elements;
    }

    @Override
    public final Object get(int index) {
        Preconditions.checkElementIndex(index, this.count, "index");
        Object obj = this.elements[index];
        // A null slot throws NullPointerException instead of being returned.
        Objects.requireNonNull(obj);
        return obj;
    }

    @Override
    public final int size() {
        return this.count;
    }
}
