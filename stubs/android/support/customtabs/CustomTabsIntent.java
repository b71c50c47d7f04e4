/*
 * Stand-in for the support library's CustomTabsIntent: opens the URL with an ACTION_VIEW intent
 * (in whatever browser handles it), carrying the toolbar colour and exit animations as extras and
 * starting with the chosen enter animations. The Builder's setters keep the obfuscated names the
 * app calls: a(color) for the toolbar colour, a(...) / b(...) for the start / exit animations.
 */
package android.support.customtabs;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class CustomTabsIntent {
    public static final String EXTRA_TOOLBAR_COLOR = "android.support.customtabs.extra.TOOLBAR_COLOR";
    public static final String EXTRA_EXIT_ANIMATION_BUNDLE =
            "android.support.customtabs.extra.EXIT_ANIMATION_BUNDLE";

    public final Intent intent;
    public final Bundle startAnimationBundle;

    private CustomTabsIntent(Intent intent, Bundle startAnimationBundle) {
        this.intent = intent;
        this.startAnimationBundle = startAnimationBundle;
    }

    public void launchUrl(Context context, Uri url) {
        intent.setData(url);
        context.startActivity(intent, startAnimationBundle);
    }

    public static class Builder {
        /**
         * Unlike the support library's Builder, this one puts no session extra on the intent.
         */
        private final Intent intent = new Intent(Intent.ACTION_VIEW);
        private Bundle startAnimationBundle;

        /** Sets the toolbar colour. */
        public Builder a(int color) {
            intent.putExtra(EXTRA_TOOLBAR_COLOR, color);
            return this;
        }

        /** Sets the animations played when the page opens. */
        public Builder a(Context context, int enterResId, int exitResId) {
            startAnimationBundle = ActivityOptions.makeCustomAnimation(context, enterResId, exitResId)
                    .toBundle();
            return this;
        }

        /** Sets the animations played when the page closes. */
        public Builder b(Context context, int enterResId, int exitResId) {
            intent.putExtra(EXTRA_EXIT_ANIMATION_BUNDLE,
                    ActivityOptions.makeCustomAnimation(context, enterResId, exitResId).toBundle());
            return this;
        }

        public CustomTabsIntent build() {
            return new CustomTabsIntent(intent, startAnimationBundle);
        }
    }
}
