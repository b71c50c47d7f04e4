/*
 * Static guards that throw without a message: IllegalStateException for a false expression, and
 * NullPointerException for a null reference.
 */
package unnamed;

public final class Preconditions {
    public static void checkState(boolean expression) {
        if(!expression) {
            throw new IllegalStateException();
        }
    }

    /**
     * Returns the argument unchanged, so the check can sit inline in an assignment.
     */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
