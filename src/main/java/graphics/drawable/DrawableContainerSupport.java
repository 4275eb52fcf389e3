/*
 * Holds a single public static int with no behavior attached.
 */
package graphics.drawable;

public final class DrawableContainerSupport {
    // Read by DrawableContainerState into an unused local; no value depends on it.
    public static int sentinel;
}
