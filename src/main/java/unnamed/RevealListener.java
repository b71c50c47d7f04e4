package unnamed;

/**
 * A screen with a floating action menu that reveals an overlay: lets the host close that menu first on back.
 */
public interface RevealListener {
    /**
     * Collapses the expanded menu; returns true when there was one to collapse.
     */
    boolean collapseMenuIfOpen();
}
