/*
 * Exercises the Sequences helpers from Java. A sequence is built from a block that yields through
 * its scope, then passed through drop, map, joinToString and toList, alongside sequences wrapped
 * around an iterator.
 */
package j3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlin.sequences.Sequence;

import org.junit.Test;

import java.util.Arrays;
import java.util.Iterator;

public class SequencesTest {

    /** A block that yields 1, 2, 3, 4. */
    static final Function2 COUNT = (scope, continuation) -> {
        for (int n = 1; n <= 4; n++) {
            ((SequenceScope) scope).yield(n, (Continuation) continuation);
        }
        return null;
    };

    @Test
    public void buildsDropsMapsJoinsAndListsASequence() {
        Sequence sequence = Sequences.sequence(COUNT);
        // Dropping 1 leaves 2, 3, 4, which map squares to 4, 9, 16; sequence is read again below
        // and still gives all four values.
        Sequence squares = Sequences.map(Sequences.drop(sequence, 1), n -> (Integer) n * (Integer) n);
        assertEquals(Arrays.asList(4, 9, 16), Sequences.toList(squares));
        // With a limit of 2, only 4 and 9 are written, then "..." before the postfix; the next
        // call, with nulls, shows the default separator ", ".
        assertEquals("<4; 9; ...>", Sequences.joinToString(squares, "; ", "<", ">", 2, null, null, 16, null));
        assertEquals("1, 2, 3, 4", Sequences.joinToString(sequence, null, null, null, 0, null, null, 63, null));
        Iterator iterator = Sequences.iterator(COUNT);
        assertEquals(1, iterator.next());
        assertEquals(Arrays.asList(1, 2, 3, 4), Sequences.toList(Sequences.asSequence(Arrays.asList(1, 2, 3, 4).iterator())));
        assertEquals(4, Sequences.toList(Sequences.drop(sequence, 0)).size());
        // Dropping more elements than exist gives an empty iterable rather than an error.
        assertFalse(Sequences.asIterable(Sequences.drop(sequence, 9)).iterator().hasNext());
    }

    @Test(expected = IllegalStateException.class)
    public void aSequenceOverAnIteratorIsReadOnce() {
        // A sequence over an iterator can be read only once, so the second toList must throw
        // IllegalStateException.
        Sequence once = Sequences.asSequence(Arrays.asList(1).iterator());
        Sequences.toList(once);
        Sequences.toList(once);
    }
}
