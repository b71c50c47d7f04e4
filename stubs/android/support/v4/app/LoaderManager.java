/*
 * Stand-in for the support library's LoaderManager: keeps an activity's or a fragment's loaders,
 * starts them while the host is started, and hands each result to the callbacks.
 */
package android.support.v4.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.util.SparseArray;

public class LoaderManager {
    public interface LoaderCallbacks<D> {
        Loader<D> onCreateLoader(int id, Bundle args);

        void onLoadFinished(Loader<D> loader, D data);

        void onLoaderReset(Loader<D> loader);
    }

    private static class Entry<D> implements Loader.OnLoadCompleteListener<D> {
        final Loader<D> loader;
        final LoaderCallbacks<D> callbacks;
        boolean hasData;
        D data;

        Entry(Loader<D> loader, LoaderCallbacks<D> callbacks) {
            this.loader = loader;
            this.callbacks = callbacks;
        }

        @Override
        public void onLoadComplete(Loader<D> loader, D data) {
            this.data = data;
            hasData = true;
            callbacks.onLoadFinished(loader, data);
        }
    }

    private final Context context;
    private final SparseArray<Entry<?>> entries = new SparseArray<>();
    private boolean started;

    LoaderManager(Context context) {
        this.context = context;
    }

    @SuppressWarnings("unchecked")
    public <D> Loader<D> initLoader(int id, Bundle args, LoaderCallbacks<D> callbacks) {
        Entry<D> entry = (Entry<D>) entries.get(id);
        if (entry == null) {
            return create(id, args, callbacks);
        }
        // An existing loader keeps its first callbacks for later results here; the support library
        // switches it to the callbacks passed now.
        if (entry.hasData) {
            callbacks.onLoadFinished(entry.loader, entry.data);
        }
        return entry.loader;
    }

    public <D> Loader<D> restartLoader(int id, Bundle args, LoaderCallbacks<D> callbacks) {
        destroyLoader(id);
        return create(id, args, callbacks);
    }

    public void destroyLoader(int id) {
        Entry<?> entry = entries.get(id);
        if (entry != null) {
            entries.remove(id);
            destroy(entry);
        }
    }

    @SuppressWarnings("unchecked")
    public <D> Loader<D> getLoader(int id) {
        Entry<D> entry = (Entry<D>) entries.get(id);
        return entry == null ? null : entry.loader;
    }

    private <D> Loader<D> create(int id, Bundle args, LoaderCallbacks<D> callbacks) {
        Loader<D> loader = callbacks.onCreateLoader(id, args);
        Entry<D> entry = new Entry<>(loader, callbacks);
        loader.registerListener(id, entry);
        entries.put(id, entry);
        if (started) {
            loader.startLoading();
        }
        return loader;
    }

    private <D> void destroy(Entry<D> entry) {
        if (entry.hasData) {
            entry.callbacks.onLoaderReset(entry.loader);
        }
        entry.loader.unregisterListener(entry);
        entry.loader.reset();
    }

    void doStart() {
        started = true;
        for (int i = 0; i < entries.size(); i++) {
            entries.valueAt(i).loader.startLoading();
        }
    }

    void doStop() {
        started = false;
        for (int i = 0; i < entries.size(); i++) {
            entries.valueAt(i).loader.stopLoading();
        }
    }

    void doDestroy() {
        doStop();
        for (int i = 0; i < entries.size(); i++) {
            destroy(entries.valueAt(i));
        }
        entries.clear();
    }
}
