package j3;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Operations on sequences.
 */
public class l_2 {

    l_2() {
    }

    public static Iterable e(final d_2 sequence) {
        return new Iterable() {
            @Override
            public Iterator iterator() {
                return sequence.iterator();
            }
        };
    }

    /** The sequence without its first n values. */
    public static d_2 f(final d_2 sequence, final int n) {
        if (n < 0) {
            throw new IllegalArgumentException("Requested element count " + n + " is less than zero.");
        }
        return new d_2() {
            @Override
            public Iterator iterator() {
                Iterator iterator = sequence.iterator();
                for (int i = 0; i < n && iterator.hasNext(); i++) {
                    iterator.next();
                }
                return iterator;
            }
        };
    }

    /**
     * Joins the values into a string. Bits of mask say which arguments take their defaults:
     * 1 separator ", ", 2 prefix "", 4 postfix "", 8 limit -1 (none), 16 truncated "...",
     * 32 transform (none: each value's toString).
     */
    public static String i(d_2 sequence, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit,
            CharSequence truncated, e3.l_2 transform, int mask, Object marker) {
        if ((mask & 1) != 0) separator = ", ";
        if ((mask & 2) != 0) prefix = "";
        if ((mask & 4) != 0) postfix = "";
        if ((mask & 8) != 0) limit = -1;
        if ((mask & 16) != 0) truncated = "...";
        if ((mask & 32) != 0) transform = null;
        StringBuilder out = new StringBuilder(prefix);
        int count = 0;
        for (Iterator iterator = sequence.iterator(); iterator.hasNext(); ) {
            Object value = iterator.next();
            if (++count > 1) {
                out.append(separator);
            }
            if (limit >= 0 && count > limit) {
                out.append(truncated);
                break;
            }
            out.append(transform != null ? transform.invoke(value) : String.valueOf(value));
        }
        return out.append(postfix).toString();
    }

    /** The sequence of each value passed through the function. */
    public static d_2 j(final d_2 sequence, final e3.l_2 function) {
        return new d_2() {
            @Override
            public Iterator iterator() {
                final Iterator iterator = sequence.iterator();
                return new Iterator() {
                    @Override
                    public boolean hasNext() {
                        return iterator.hasNext();
                    }

                    @Override
                    public Object next() {
                        return function.invoke(iterator.next());
                    }
                };
            }
        };
    }

    public static List l(d_2 sequence) {
        List<Object> list = new ArrayList<>();
        for (Iterator iterator = sequence.iterator(); iterator.hasNext(); ) {
            list.add(iterator.next());
        }
        return list;
    }
}
