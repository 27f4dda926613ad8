package j3;

import e3.p_2;

import java.util.Iterator;
import java.util.List;

/**
 * Every method here only forwards to h_2, j_2 or l_2 with the same arguments, so results match
 * calling those directly.
 */
public abstract class g_2 extends l_2 {
    public static Iterator a(p_2 p_) {
        return h_2.a(p_);
    }

    public static d_2 b(p_2 p_) {
        return h_2.b(p_);
    }

    public static d_2 c(Iterator iterator) {
        return j_2.c(iterator);
    }

    public static Iterable e(d_2 d_) {
        return l_2.e(d_);
    }

    public static d_2 f(d_2 d_, int i) {
        return l_2.f(d_, i);
    }

    /**
     * All nine arguments pass through unchanged and in the same order.
     */
    public static String i(d_2 d_, CharSequence sequence, CharSequence sequence1, CharSequence sequence2, int i,
            CharSequence sequence3, e3.l_2 l_, int i1, Object o) {
        return l_2.i(d_, sequence, sequence1, sequence2, i, sequence3, l_, i1, o);
    }

    public static d_2 j(d_2 d_, e3.l_2 l_) {
        return l_2.j(d_, l_);
    }

    public static List l(d_2 d_) {
        return l_2.l(d_);
    }
}
