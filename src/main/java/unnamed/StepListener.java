package unnamed;

/**
 * Callbacks of a quick-setup (tutorial) step header: go back to the previous step or on to the next one.
 */
public interface StepListener {

    /**
     * Paired with onNext; the header reports which way to move.
     */
    void onBack();

    void onNext();
}
