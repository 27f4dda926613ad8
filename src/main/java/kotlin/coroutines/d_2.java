package kotlin.coroutines;

/**
 * The continuation a yielding block is handed; here it only carries through.
 */
public interface d_2 {
}
