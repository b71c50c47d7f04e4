package unnamed;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Feeds a view's touch events to a gesture listener (a thin wrapper over the platform GestureDetector).
 */
public class GestureDispatcher {
    /**
     * Built on the creating thread, which needs a Looper (normally the main thread).
     */
    private final GestureDetector detector;

    public GestureDispatcher(Context context, GestureDetector.OnGestureListener listener) {
        detector = new GestureDetector(context, listener);
    }

    public boolean onTouchEvent(MotionEvent event) {
        // True when the listener consumed the event.
        return detector.onTouchEvent(event);
    }
}
