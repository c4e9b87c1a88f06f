/*
 * View over length elements of parent, starting at offset. Nothing is copied; each read shifts its
 * index into the parent.
 */
package app.recall;

import com.google.common.base.Preconditions;

final class ImmutableSubList extends ImmutableList {
    final ImmutableList parent;
    final transient int offset;
    final transient int length;

    ImmutableSubList(ImmutableList parent, int offset, int length) {
        this.parent = parent;
        this.offset = offset;
        this.length = length;
    }

    @Override
    final int endOffset() {
        // Offsets are counted in the shared internal array: a parent start of 2, offset 1 and
        // length 3 give start 3 and end 6.
        return (this.parent.startOffset() + this.offset) + this.length;
    }

    @Override
    final int startOffset() {
        return this.parent.startOffset() + this.offset;
    }

    @Override
    final Object[] internalArray() {
        return this.parent.internalArray();
    }

    @Override
    public final ImmutableList subList(int fromIndex, int toIndex) {
        Preconditions.checkPositionIndexes(fromIndex, toIndex, this.length);
        int i = this.offset;
        // A nested range is cut from the parent directly: with offset 2, subList(1, 3) becomes
        // parent.subList(3, 5).
        return this.parent.subList(fromIndex + i, toIndex + i);
    }

    @Override
    public final Object get(int index) {
        // The index is checked against length before the offset is added, which keeps reads inside
        // the view.
        Preconditions.checkElementIndex(index, this.length, "index");
        return this.parent.get(index + this.offset);
    }

    @Override
    public final int size() {
        return this.length;
    }
}
