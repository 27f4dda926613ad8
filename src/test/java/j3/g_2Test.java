package j3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.util.Arrays;
import java.util.Iterator;

public class g_2Test {

    /** A block that yields 1, 2, 3, 4. */
    static final e3.p_2 COUNT = (scope, continuation) -> {
        for (int n = 1; n <= 4; n++) {
            ((f_2) scope).a(n, (kotlin.coroutines.d_2) continuation);
        }
        return null;
    };

    @Test
    public void buildsDropsMapsJoinsAndListsASequence() {
        d_2 sequence = g_2.b(COUNT);
        d_2 squares = g_2.j(g_2.f(sequence, 1), n -> (Integer) n * (Integer) n);
        assertEquals(Arrays.asList(4, 9, 16), g_2.l(squares));
        assertEquals("<4; 9; ...>", g_2.i(squares, "; ", "<", ">", 2, null, null, 16, null));
        assertEquals("1, 2, 3, 4", g_2.i(sequence, null, null, null, 0, null, null, 63, null));
        Iterator iterator = g_2.a(COUNT);
        assertEquals(1, iterator.next());
        assertEquals(Arrays.asList(1, 2, 3, 4), g_2.l(g_2.c(Arrays.asList(1, 2, 3, 4).iterator())));
        assertEquals(4, g_2.l(g_2.f(sequence, 0)).size());
        assertFalse(g_2.e(g_2.f(sequence, 9)).iterator().hasNext());
    }

    @Test(expected = IllegalStateException.class)
    public void aSequenceOverAnIteratorIsReadOnce() {
        d_2 once = g_2.c(Arrays.asList(1).iterator());
        g_2.l(once);
        g_2.l(once);
    }
}
