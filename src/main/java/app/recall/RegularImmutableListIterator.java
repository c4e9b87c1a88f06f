/*
 * A read-only cursor over an ImmutableList. It moves by index, calls list.get for each step, and
 * throws NoSuchElementException past either end.
 */
package app.recall;

import java.util.NoSuchElementException;

/**
 * Walks an ImmutableList by index, starting before the element at index.
 */
final class RegularImmutableListIterator extends ImmutableListIterator {
    private final ImmutableList list;
    /**
     * The cursor sits between elements: next reads at position and then moves right, while
     * previous moves left and then reads.
     */
    private int position;

    RegularImmutableListIterator(ImmutableList list, int index) {
        this.list = list;
        this.position = index;
    }

    @Override
    public boolean hasNext() {
        return position < list.size();
    }

    @Override
    public Object next() {
        if (!hasNext()) throw new NoSuchElementException();
        return list.get(position++);
    }

    @Override
    public boolean hasPrevious() {
        return position > 0;
    }

    @Override
    public Object previous() {
        if (!hasPrevious()) throw new NoSuchElementException();
        // With a 3-element list started at index 1, next returns element 1, and a following
        // previous returns element 1 again.
        return list.get(--position);
    }

    @Override
    public int nextIndex() {
        return position;
    }

    @Override
    public int previousIndex() {
        return position - 1;
    }
}
