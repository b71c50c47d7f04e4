// Stand-in for com.octo.android.robospice.SpiceService (RoboSpice 1.4.14), whose overridable methods do not match the
// ones ApiService overrides: a bound service that runs ProgressTask requests on a thread pool, keeps their results in
// the RequestManager's cache and hands them (or the SpiceException) to the listeners on the main thread.
package com.octo.android.robospice;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.octo.android.robospice.persistence.exception.SpiceException;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.CacheMode;
import unnamed.DataService;
import unnamed.ProgressTask;
import unnamed.RequestCache;
import unnamed.RequestListener2;
import unnamed.RequestManager;

public abstract class SpiceService extends Service {
    private static final String TAG = "SpiceService";
    private static final int NOTIFICATION_ID = 4242;

    private final LocalBinder binder = new LocalBinder();
    private Handler mainHandler;
    private ExecutorService executor;
    private RequestManager requestManager;
    private RequestCache requestCache;
    private int running;
    private boolean unbound;

    /**
     * Makes the cache the results are kept in.
     */
    public abstract RequestManager a(Application application);

    /**
     * The number of threads requests run on.
     */
    public abstract int a();

    /**
     * Makes the registry of the requests in flight.
     */
    protected abstract RequestCache b();

    /**
     * The notification shown while requests go on with no screen bound.
     */
    public abstract Notification c();

    @Override
    public void onCreate() {
        super.onCreate();
        mainHandler = new Handler(Looper.getMainLooper());
        requestManager = a(getApplication());
        requestCache = b();
        executor = Executors.newFixedThreadPool(a());
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        unbound = false;
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        unbound = false;
        stopForeground(STOP_FOREGROUND_REMOVE);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        unbound = true;
        if (running > 0) {
            // keep running, in the foreground, until the requests in flight are done
            startService(new Intent(this, getClass()));
            try {
                startForeground(NOTIFICATION_ID, c());
            } catch (RuntimeException e) {
                Log.w(TAG, "Cannot go to the foreground", e);
            }
        } else {
            stopSelf();
        }
        return true;
    }

    /**
     * Runs the request, or joins the listener to the one already running under the same cache key. A result younger
     * than cacheExpiryDuration (0: of any age; -1: none) is taken from the cache; a fresh one is stored there.
     */
    public <T> void execute(final ProgressTask<T> request, final String cacheKey, final long cacheExpiryDuration,
                            RequestListener2<? super T> listener) {
        final Class<T> resultType = request.getResultType();
        final List<RequestListener2<?>> listeners;
        if (cacheKey != null) {
            boolean pending = requestCache.isPending(resultType, cacheKey);
            requestCache.addListener(resultType, cacheKey, listener);
            if (pending) {
                return;
            }
            listeners = null;
        } else {
            listeners = Collections.<RequestListener2<?>>singletonList(listener);
        }

        running++;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                T result = null;
                SpiceException failure = null;
                try {
                    result = load(request, resultType, cacheKey, cacheExpiryDuration);
                } catch (SpiceException e) {
                    failure = e;
                } catch (Exception e) {
                    failure = new SpiceException(e);
                }
                final T finalResult = result;
                final SpiceException finalFailure = failure;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(listeners != null ? listeners : requestCache.remove(resultType, cacheKey),
                                finalResult, finalFailure);
                    }
                });
            }
        });
    }

    /**
     * Adds the listener to the request running under the cache key; false when there is none.
     */
    public <T> boolean addListenerIfPending(Class<T> resultType, String cacheKey, RequestListener2<? super T> listener) {
        if (!requestCache.isPending(resultType, cacheKey)) {
            return false;
        }
        requestCache.addListener(resultType, cacheKey, listener);
        return true;
    }

    private <T> T load(ProgressTask<T> request, Class<T> resultType, String cacheKey, long cacheExpiryDuration)
            throws Exception {
        DataService<T> cache = cacheKey != null ? requestManager.getService(resultType) : null;
        if (cache != null && cacheExpiryDuration >= 0 && cache.contains(cacheKey, cacheExpiryDuration)) {
            return cache.get(cacheKey);
        }
        // This stub loads without checking the network; RoboSpice fails an uncached request
        // offline with NoNetworkException.
        T result = run(request);
        if (cache != null) {
            cache.put(cacheKey, result);
        }
        return result;
    }

    private static <T> T run(ProgressTask<T> request) throws Exception {
        CacheMode mode = request.getCacheMode();
        for (int attempt = 0; ; attempt++) {
            try {
                return request.loadData();
            } catch (Exception e) {
                // A null CacheMode means no retry here, whereas a RoboSpice request retries by
                // default through its DefaultRetryPolicy.
                if (mode == null || attempt >= mode.retryCount) {
                    throw e;
                }
                Thread.sleep(mode.delayMillis);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void deliver(List<RequestListener2<?>> listeners, Object result, SpiceException failure) {
        running--;
        if (running == 0 && unbound) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        }
        for (RequestListener2<?> listener : listeners) {
            if (listener == null) {
                continue;
            }
            if (failure != null) {
                listener.onRequestFailure(failure);
            } else {
                ((RequestListener2<Object>) listener).onRequestSuccess(result);
            }
        }
    }

    /**
     * What a client gets when it binds: the service itself, as both run in the same process.
     */
    public class LocalBinder extends Binder {
        public SpiceService getService() {
            return SpiceService.this;
        }
    }
}
