package unnamed;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * A loader that builds its result on a worker thread and reloads when the data it watches changes
 * (through the inherited ForceLoadContentObserver).
 */
public abstract class AsyncLoader<D> extends AsyncTaskLoader<D> {

    public AsyncLoader(Context context) {
        // Adds nothing. Subclasses supply loadInBackground.
        super(context);
    }
}
