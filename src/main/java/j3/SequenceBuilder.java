package j3;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlin.sequences.Sequence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Builds values from a block that yields each one through the SequenceScope it is handed.
 */
public class SequenceBuilder {

    /** Runs the block and returns an iterator over what it yielded. */
    public static Iterator iterator(Function2 block) {
        final List<Object> values = new ArrayList<>();
        SequenceScope scope = new SequenceScope() {
            @Override
            public Object yield(Object value, Continuation continuation) {
                values.add(value);
                return null;
            }
        };
        // The block runs to its end at once, so the continuation is never resumed.
        block.invoke(scope, new Continuation() {
            @Override
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            @Override
            public void resumeWith(Object result) {
            }
        });
        return values.iterator();
    }

    /** A sequence that runs the block again for each iteration. */
    public static Sequence sequence(final Function2 block) {
        return new Sequence() {
            @Override
            public Iterator iterator() {
                return SequenceBuilder.iterator(block);
            }
        };
    }
}
