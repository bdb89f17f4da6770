/**
 * Shared constants: six fighter names stored as char arrays, a 13-entry byte ordering, and a
 * readiness flag set from listResources, which always returns true.
 */
public interface Portraits {
    char[][] fighterNames = {{'R', 'Y', 'U'}, {'C', 'H', 'U', 'N', '-', 'L', 'I'}, {'C', 'H', 'A', 'R', 'L', 'I', 'E'}, {'K', 'E', 'N'}, {'S', 'A', 'G', 'A', 'T'}, {'A', 'K', 'U', 'M', 'A'}};
    byte[] fighterOrder = {10, 4, 2, 5, 0, 3, 1, 6, 7, 8, 9, 11, 12};
    boolean resourcesReady = listResources();

    static boolean listResources() {
        return true;
    }
}
