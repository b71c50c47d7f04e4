/*
 * Stand-in for the support library's Loader: loads data for a LoaderManager, reloads when its
 * content changes while started, and delivers each result to its listener.
 */
package android.support.v4.content;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

public class Loader<D> {
    public interface OnLoadCompleteListener<D> {
        void onLoadComplete(Loader<D> loader, D data);
    }

    public final class ForceLoadContentObserver extends ContentObserver {
        public ForceLoadContentObserver() {
            super(new Handler(Looper.getMainLooper()));
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            onContentChanged();
        }
    }

    private final Context context;
    private int id;
    private OnLoadCompleteListener<D> listener;
    private boolean started;
    private boolean reset = true;
    private boolean contentChanged;
    private boolean abandoned;

    public Loader(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    public int getId() {
        return id;
    }

    public void registerListener(int id, OnLoadCompleteListener<D> listener) {
        // Replaces any listener; the library throws IllegalStateException if one is already
        // registered.
        this.id = id;
        this.listener = listener;
    }

    public void unregisterListener(OnLoadCompleteListener<D> listener) {
        // A wrong or absent listener is ignored here; the library throws for either.
        if (this.listener == listener) {
            this.listener = null;
        }
    }

    public void deliverResult(D data) {
        if (listener != null) {
            listener.onLoadComplete(this, data);
        }
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isReset() {
        return reset;
    }

    public final void startLoading() {
        started = true;
        reset = false;
        abandoned = false;
        onStartLoading();
    }

    public void stopLoading() {
        started = false;
        onStopLoading();
    }

    public void forceLoad() {
        onForceLoad();
    }

    public void reset() {
        onReset();
        reset = true;
        started = false;
        abandoned = false;
        contentChanged = false;
    }

    public boolean isAbandoned() {
        return abandoned;
    }

    public void abandon() {
        abandoned = true;
        onAbandon();
    }

    protected void onAbandon() {
    }

    public boolean takeContentChanged() {
        boolean changed = contentChanged;
        contentChanged = false;
        return changed;
    }

    public void onContentChanged() {
        if (started) {
            forceLoad();
        } else {
            contentChanged = true;
        }
    }

    protected void onStartLoading() {
    }

    protected void onStopLoading() {
    }

    protected void onForceLoad() {
    }

    protected void onReset() {
    }
}
