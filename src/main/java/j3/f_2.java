package j3;

/**
 * Subclasses implement a, which takes one value and a kotlin.coroutines.d_2.
 */
public abstract class f_2 {
    public abstract Object a(Object p0, kotlin.coroutines.d_2 p1);
}
