package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.octo.android.robospice.SpiceService;
import com.octo.android.robospice.persistence.DurationInMillis;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen's link to the request service: binds it while started, hands it requests and passes the results on to the
 * screen's listeners until stopped.
 */
public class SpiceServiceBinder {
    private static final String TAG = "SpiceServiceBinder";

    private final Class<? extends SpiceService> spiceServiceClass;
    private final List<Forwarder<?>> forwarders = new ArrayList<>();
    /**
     * Calls made before the service is connected, run in order once it is.
     */
    private final List<Runnable> waiting = new ArrayList<>();
    private Context context;
    private SpiceService service;
    private boolean started;
    /**
     * True from bindService until onServiceConnected; a stop in between leaves the unbind to
     * connected().
     */
    private boolean connecting;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            connected(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (SpiceServiceBinder.this) {
                // The binding stays; calls made now queue in waiting until the service connects
                // again.
                service = null;
            }
        }
    };

    public SpiceServiceBinder(Class<? extends SpiceService> spiceServiceClass) {
        this.spiceServiceClass = spiceServiceClass;
    }

    public synchronized void start(Context context) {
        if (started) {
            return;
        }
        started = true;
        // context is set only while bound, so a start after a stop made during connecting reuses
        // that binding.
        if (this.context == null) {
            this.context = context.getApplicationContext();
            connecting = true;
            if (!this.context.bindService(new Intent(this.context, spiceServiceClass), connection, Context.BIND_AUTO_CREATE)) {
                Log.w(TAG, "Cannot bind " + spiceServiceClass.getName());
            }
        }
    }

    /**
     * Stops passing results on; the requests already handed over go on in the service.
     */
    public synchronized void stop() {
        if (!started) {
            return;
        }
        started = false;
        // Listeners are cut off first so a stopped screen is never called back; the requests keep
        // their forwarders in the service.
        for (Forwarder<?> forwarder : forwarders) {
            forwarder.listener = null;
        }
        forwarders.clear();
        if (!connecting) {
            unbind();
        }
        // else unbound once the requests waiting for the connection are handed over
    }

    public synchronized boolean isStarted() {
        return started;
    }

    public <T> void execute(ProgressTask<T> request, RequestListener2<? super T> listener) {
        execute(request, null, DurationInMillis.ALWAYS_EXPIRED, listener);
    }

    public synchronized <T> void execute(final ProgressTask<T> request, final String cacheKey,
                                         final long cacheExpiryDuration, RequestListener2<? super T> listener) {
        // Without a listener nothing is forwarded or kept for the result.
        final Forwarder<T> forwarder = listener != null ? forward(listener) : null;
        call(new Runnable() {
            @Override
            public void run() {
                service.execute(request, cacheKey, cacheExpiryDuration, forwarder);
            }
        });
    }

    /**
     * Gives the listener the result of the request running under the cache key; a PendingRequestCallback is told
     * when there is none.
     */
    public synchronized <T> void addListenerIfPending(final Class<T> resultType, final String cacheKey,
                                                      RequestListener2<? super T> listener) {
        final Forwarder<T> forwarder = forward(listener);
        call(new Runnable() {
            @Override
            public void run() {
                if (!service.addListenerIfPending(resultType, cacheKey, forwarder)) {
                    forwarder.onNotFound();
                }
            }
        });
    }

    private <T> Forwarder<T> forward(RequestListener2<? super T> listener) {
        Forwarder<T> forwarder = new Forwarder<>(listener);
        forwarders.add(forwarder);
        return forwarder;
    }

    /** Runs the call on the service, or once it is connected (a screen may hand requests over before it starts). */
    private void call(Runnable call) {
        // Callers hold the lock, so a call is never queued after connected() has emptied the list.
        if (service != null) {
            call.run();
        } else {
            waiting.add(call);
        }
    }

    private synchronized void connected(IBinder binder) {
        connecting = false;
        if (binder instanceof SpiceService.LocalBinder) {
            service = ((SpiceService.LocalBinder) binder).getService();
            // Runs with the lock held, in the order the calls were made.
            for (Runnable call : waiting) {
                call.run();
            }
        } else {
            Log.w(TAG, spiceServiceClass.getName() + " bound without its binder");
        }
        // Queued calls are dropped when the binder is not the service's own.
        waiting.clear();
        // A stop made while connecting left the unbind to this point.
        if (!started) {
            unbind();
        }
    }

    /**
     * Callers hold the lock; clearing context keeps unbindService from being called twice.
     */
    private void unbind() {
        if (context == null) {
            return;
        }
        context.unbindService(connection);
        context = null;
        service = null;
    }

    private synchronized void done(Forwarder<?> forwarder) {
        forwarders.remove(forwarder);
    }

    /**
     * Passes a result on to a listener of the screen until the screen stops.
     */
    private class Forwarder<T> implements PendingRequestCallback<T> {
        RequestListener2<? super T> listener;

        Forwarder(RequestListener2<? super T> listener) {
            this.listener = listener;
        }

        @Override
        public void onRequestSuccess(T result) {
            // The listener is read once, so a stop between the check and the call cannot null it.
            RequestListener2<? super T> target = listener;
            done(this);
            if (target != null) {
                target.onRequestSuccess(result);
            }
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            RequestListener2<? super T> target = listener;
            done(this);
            if (target != null) {
                target.onRequestFailure(spiceException);
            }
        }

        @Override
        public void onNotFound() {
            RequestListener2<? super T> target = listener;
            done(this);
            // Only listeners that are also PendingRequestCallbacks hear that no request was
            // pending.
            if (target instanceof PendingRequestCallback) {
                ((PendingRequestCallback<?>) target).onNotFound();
            }
        }
    }
}
