package j3;

import java.util.Iterator;

/**
 * Sequences over iterators.
 */
public class j_2 {

    /** A sequence over the iterator; it can be iterated only once. */
    public static d_2 c(final Iterator iterator) {
        return new d_2() {
            private boolean used;

            @Override
            public Iterator iterator() {
                if (used) {
                    throw new IllegalStateException("This sequence can be consumed only once.");
                }
                used = true;
                return iterator;
            }
        };
    }
}
