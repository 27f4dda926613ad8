package j3;

import e3.p_2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Builds values from a block that yields each one through the f_2 it is handed.
 */
public class h_2 {

    /** Runs the block and returns an iterator over what it yielded. */
    public static Iterator a(p_2 block) {
        final List<Object> values = new ArrayList<>();
        f_2 scope = new f_2() {
            @Override
            public Object a(Object value, kotlin.coroutines.d_2 continuation) {
                values.add(value);
                return null;
            }
        };
        block.invoke(scope, new kotlin.coroutines.d_2() {
        });
        return values.iterator();
    }

    /** A sequence that runs the block again for each iteration. */
    public static d_2 b(final p_2 block) {
        return new d_2() {
            @Override
            public Iterator iterator() {
                return a(block);
            }
        };
    }
}
