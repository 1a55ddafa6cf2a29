/*
 * Holds one shared zero-length int array for reuse instead of allocating new ones.
 */
package app.analytics;

public final class EmptyIntArrays {
    public static final int[] EMPTY = {};
}
