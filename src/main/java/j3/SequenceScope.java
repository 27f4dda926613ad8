package j3;

import kotlin.coroutines.Continuation;

/**
 * Subclasses implement yield, which takes one value and a kotlin.coroutines.Continuation.
 */
public abstract class SequenceScope {
    public abstract Object yield(Object value, Continuation continuation);
}
