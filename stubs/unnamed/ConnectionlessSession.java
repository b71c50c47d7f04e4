/*
 * Stand-in for a step of Play services' connectionless client (obfuscated in the app; in package unnamed with the
 * decompiled callbacks): finish() runs what waits for the step to end.
 */
package unnamed;

public final class ConnectionlessSession {
    private final Runnable onFinish;
    private boolean finished;

    public ConnectionlessSession(Runnable onFinish) {
        this.onFinish = onFinish;
    }

    public synchronized void finish() {
        if (!finished) {
            finished = true;
            onFinish.run();
        }
    }
}
