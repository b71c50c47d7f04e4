/*
 * Stand-in for the design/appcompat library's resource class android.support.design.R: in an
 * app build the library's resources are merged into the app, so each id here is the merged
 * resource (the app's own, or the platform's Material equivalent of the AppCompat one).
 */
package android.support.design;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int colorAccent = com.brarano.finmonitor.R.attr.colorAccent;
        public static final int actionOverflowMenuStyle = android.R.attr.actionOverflowMenuStyle;
    }

    public static final class id {
        /** Text view of a snackbar, also used by the empty-list message. */
        public static final int message = com.brarano.finmonitor.R.id.message;
    }

    public static final class layout {
        public static final int support_simple_spinner_dropdown_item = android.R.layout.simple_spinner_dropdown_item;
    }

    public static final class style {
        public static final int ThemeOverlay_AppCompat_Dark_ActionBar = android.R.style.ThemeOverlay_Material_Dark_ActionBar;
    }
}
