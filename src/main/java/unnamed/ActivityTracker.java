/*
 * Tracks activity start and stop events for a core context and creates sessions that are
 * initialized before being returned. Listeners go into a set, and addListener registers one
 * LifecycleCallbacks object with the Application, which relays each started and stopped activity
 * to every listener. start reads the settings, copies the debug flag only when one is present, and
 * then marks the tracker initialized. A static list of runnables is run by runPending under the
 * class lock, which then sets the list to null. Log level and flush calls are passed straight to
 * the core's service.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Provider class for {@link Session} instances.
 */
public final class ActivityTracker extends CoreComponent {

  /**
   * Shared across all trackers; once runPending nulls it, the null check makes every later
   * runPending call do nothing.
   */
  private static List<Runnable> pendingRunnables = new ArrayList<Runnable>();

  private boolean debugMode;

  /**
   * Guards registerCallbacks so the Application gets a single LifecycleCallbacks object, and each
   * activity event reaches each listener once.
   */
  private boolean callbacksRegistered;
  private volatile boolean ready;

  private boolean initialized;

  /**
   * A HashSet, so adding the same listener twice keeps one entry, and the order in which listeners
   * are notified is not defined.
   */
  private Set<Listener> listeners = new HashSet<Listener>();

  public ActivityTracker(CoreContext core) {
    super(core);
  }

  public static ActivityTracker getInstance(Context context) {
    return CoreContext.getInstance(context).getActivityTracker();
  }

  public static void runPending() {
    synchronized (ActivityTracker.class) {
      if (pendingRunnables != null) {
        for (Runnable runnable : pendingRunnables) {
          runnable.run();
        }
        pendingRunnables = null;
      }
    }
  }

  /**
   * Create a new Session managed by this tracker.
   *
   * @param uid The id passed to the Session.
   * @return The new Session.
   */
  public final Session createSession(String uid) {
    // Locking on the tracker stops two sessions from being built and initialized at the same time
    // through this method.
    synchronized (this) {
      Session session = new Session(getCore(), uid, null);
      session.initialize();
      return session;
    }
  }

  /**
   * Initialize the tracker from its settings.
   */
  public final void start() {
    Settings settings = getCore().getSettings();
    settings.checkInitialized();
    // The debug flag changes only when the settings hold a value; otherwise the value from an
    // earlier setDebugMode call is kept.
    if (settings.hasDebugMode()) {
      setDebugMode(settings.getDebugMode());
    }
    settings.checkInitialized();
    // Set only after both settings checks return, so isInitialized stays false if either check
    // throws.
    initialized = true;
  }

  public final void setLogLevel(int logLevel) {
    getCore().getService().setLogLevel(logLevel);
  }

  final void addListener(Listener listener) {
    listeners.add(listener);

    Context ctx = getCore().getContext();
    // Lifecycle callbacks can only be registered on an Application; with any other context the
    // listener is stored but gets no events until registerCallbacks is called directly.
    if (ctx instanceof Application) {
      registerCallbacks((Application) ctx);
    }
  }

  final void dispatchActivityStarted(Activity activity) {
    for (Listener listener : listeners) {
      listener.onActivityStarted(activity);
    }
  }

  @TargetApi(14)
  public final void registerCallbacks(Application application) {
    if (!callbacksRegistered) {
      application.registerActivityLifecycleCallbacks(new LifecycleCallbacks());
      callbacksRegistered = true;
    }
  }


  public final void setDebugMode(boolean isDebug) {
    debugMode = isDebug;
  }


  final void removeListener(Listener listener) {
    listeners.remove(listener);
  }

  final void dispatchActivityStopped(Activity activity) {
    for (Listener listener : listeners) {
      listener.onActivityStopped(activity);
    }
  }

  public final boolean isInitialized() {
    return initialized;
  }

  /**
   * Checks if the tracker is running in debug mode.
   */
  public final boolean isDebugMode() {
    return debugMode;
  }

  public final boolean isReady() {
    return ready;
  }

  public final void flush() {
    getCore().getService().flush();
  }

  // Forwards activity start and stop events to the registered listeners.
  @TargetApi(14)
  final class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    @Override
    public final void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
    }

    @Override
    public final void onActivityPaused(Activity activity) {
    }

    @Override
    public final void onActivityResumed(Activity activity) {
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public final void onActivityStarted(Activity activity) {
      dispatchActivityStarted(activity);
    }

    @Override
    public final void onActivityStopped(Activity activity) {
      dispatchActivityStopped(activity);
    }
  }

  /**
   * Receives the activity events that LifecycleCallbacks forwards; attach it with addListener and
   * detach it with removeListener.
   */
  interface Listener {
    void onActivityStarted(Activity activity);

    void onActivityStopped(Activity activity);
  }
}
