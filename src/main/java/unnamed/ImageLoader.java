package unnamed;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

/**
 * The app's entry to Glide: image loads tied to the screen's lifecycle, and clearing a view's image.
 */
public class ImageLoader {

    /**
     * The load follows the lifecycle of the fragment's activity, not of the fragment.
     */
    public static RequestManager with(Fragment fragment) {
        // The load follows the lifecycle of the fragment's activity (through a platform fragment of Glide's).
        Activity activity = fragment.getActivity();
        return Glide.with(activity);
    }

    /**
     * This cancels the view's pending load and releases its image, for example before the view is
     * reused.
     */
    public static void clear(View view) {
        Glide.clear(view);
    }
}
