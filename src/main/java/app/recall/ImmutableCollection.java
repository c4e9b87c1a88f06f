/*
 * Lists built on a shared backing array report the slice they cover through these offsets and copy
 * it out with copyInto.
 */
package app.recall;

import java.util.AbstractCollection;

/**
 * Base of the immutable lists: copyInto and the offsets into a shared backing array.
 */
public abstract class ImmutableCollection extends AbstractCollection {
    abstract int copyInto(Object[] dst, int dstOff);

    abstract int startOffset();

    abstract int endOffset();

    abstract Object[] internalArray();
}
