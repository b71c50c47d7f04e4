package unnamed;

/**
 * Something that can consume a back press (e.g. step back out of a chart level).
 */
public interface BackPressHandler {
    /**
     * Returns true when the back press was handled.
     */
    boolean onBackPressed();
}
