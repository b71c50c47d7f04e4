/*
 * Stand-in for Google Analytics' component registry (obfuscated in the app; in package unnamed with the decompiled
 * ActivityTracker): one per application, it holds the context, the settings, the hit dispatcher and the activity
 * tracker. Analytics sends nothing here.
 */
package unnamed;

import android.content.Context;

public final class CoreContext {
    private static CoreContext instance;

    private final Context context;
    private final Settings settings;
    private final HitDispatcher service;
    private ActivityTracker activityTracker;

    private CoreContext(Context context) {
        this.context = context;
        this.settings = new Settings(context);
        this.service = new HitDispatcher();
    }

    public static synchronized CoreContext getInstance(Context context) {
        if (instance == null) {
            instance = new CoreContext(context.getApplicationContext());
        }
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public Settings getSettings() {
        return settings;
    }

    public HitDispatcher getService() {
        return service;
    }

    public synchronized ActivityTracker getActivityTracker() {
        if (activityTracker == null) {
            activityTracker = new ActivityTracker(this);
            activityTracker.start();
        }
        return activityTracker;
    }
}
