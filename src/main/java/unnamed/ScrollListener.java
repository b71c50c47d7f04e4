package unnamed;

import com.brarano.finmonitor.core.ui.ScrollState;

/**
 * Listener for scroll position and scroll state changes
 */
public interface ScrollListener {
    /**
     * Receives the new position together with the resetScroll and smoothScroll flags, as given by
     * the caller.
     */
    void onPositionChanged(int position, boolean resetScroll, boolean smoothScroll);

    void onScrollStateChanged(ScrollState scrollState);

    void onScrollReset();
}
