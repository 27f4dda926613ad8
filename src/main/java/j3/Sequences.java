package j3;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

import java.util.Iterator;
import java.util.List;

/**
 * Every method here forwards to SequenceBuilder or to Kotlin's SequencesKt with the same
 * arguments, so results match calling those directly; joinToString first applies the defaults
 * that its mask names.
 */
public abstract class Sequences {
    public static Iterator iterator(Function2 block) {
        return SequenceBuilder.iterator(block);
    }

    public static Sequence sequence(Function2 block) {
        return SequenceBuilder.sequence(block);
    }

    public static Sequence asSequence(Iterator iterator) {
        return SequencesKt.asSequence(iterator);
    }

    public static Iterable asIterable(Sequence sequence) {
        return SequencesKt.asIterable(sequence);
    }

    public static Sequence drop(Sequence sequence, int n) {
        return SequencesKt.drop(sequence, n);
    }

    /**
     * Joins the values into a string. Bits of mask say which arguments take their defaults:
     * 1 separator ", ", 2 prefix "", 4 postfix "", 8 limit -1 (none), 16 truncated "...",
     * 32 transform (none: each value's toString). The other arguments pass through unchanged and
     * in the same order; marker is not read.
     */
    public static String joinToString(Sequence sequence, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit,
            CharSequence truncated, Function1 transform, int mask, Object marker) {
        if ((mask & 1) != 0) separator = ", ";
        if ((mask & 2) != 0) prefix = "";
        if ((mask & 4) != 0) postfix = "";
        if ((mask & 8) != 0) limit = -1;
        if ((mask & 16) != 0) truncated = "...";
        if ((mask & 32) != 0) transform = null;
        return SequencesKt.joinToString(sequence, separator, prefix, postfix, limit, truncated, transform);
    }

    public static Sequence map(Sequence sequence, Function1 transform) {
        return SequencesKt.map(sequence, transform);
    }

    public static List toList(Sequence sequence) {
        return SequencesKt.toList(sequence);
    }
}
