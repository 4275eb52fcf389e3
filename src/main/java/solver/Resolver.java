/*
 * Forms a path by plain string concatenation, with nothing inserted between the parts.
 */
package solver;

public final class Resolver {
    /**
     * Joins a directory entry and a file name as written (the entry carries its own separator).
     */
    public static String resolve(String entry, String base) {
        return entry + base;
    }
}
