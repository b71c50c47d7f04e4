/*
 * Stand-in for Google Analytics' component base (obfuscated in the app; in package unnamed with the decompiled
 * ActivityTracker): a part of the analytics core that reaches the others through it.
 */
package unnamed;

public abstract class CoreComponent {
    private final CoreContext core;

    protected CoreComponent(CoreContext core) {
        this.core = core;
    }

    protected CoreContext getCore() {
        return core;
    }
}
