package j3;

import java.util.Iterator;

/**
 * A sequence: its values are read through a new iterator each time.
 */
public interface d_2 {
    Iterator iterator();
}
