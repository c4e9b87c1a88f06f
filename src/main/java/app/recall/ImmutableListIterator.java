/*
 * List-iterator base that rejects add and set with UnsupportedOperationException and inherits a
 * remove that throws too; subclasses supply the navigation.
 */
package app.recall;

import java.util.ListIterator;

public abstract class ImmutableListIterator extends UnmodifiableIterator implements ListIterator {
    protected ImmutableListIterator() {
    }

    @Override
    public final void add(Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void set(Object obj) {
        throw new UnsupportedOperationException();
    }
}
