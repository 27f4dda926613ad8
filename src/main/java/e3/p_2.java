package e3;

/**
 * A function of two arguments.
 */
public interface p_2 {
    Object invoke(Object p0, Object p1);
}
