/*
 * Stand-in for the support library's AsyncTaskLoader: runs loadInBackground() on a platform
 * AsyncTask and delivers the result on the main thread unless a newer load was started.
 */
package android.support.v4.content;

import android.content.Context;
import android.os.AsyncTask;

public abstract class AsyncTaskLoader<D> extends Loader<D> {
    private AsyncTask<Void, Void, D> task;

    public AsyncTaskLoader(Context context) {
        super(context);
    }

    public abstract D loadInBackground();

    public void onCanceled(D data) {
    }

    @Override
    protected void onForceLoad() {
        cancelLoad();
        task = new AsyncTask<Void, Void, D>() {
            @Override
            protected D doInBackground(Void... params) {
                return loadInBackground();
            }

            @Override
            protected void onPostExecute(D data) {
                if (task == this && !isReset()) {
                    task = null;
                    deliverResult(data);
                } else {
                    onCanceled(data);
                }
            }

            @Override
            protected void onCancelled(D data) {
                onCanceled(data);
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public boolean cancelLoad() {
        if (task == null) {
            return false;
        }
        boolean cancelled = task.cancel(false);
        task = null;
        return cancelled;
    }

    @Override
    protected void onReset() {
        cancelLoad();
    }
}
