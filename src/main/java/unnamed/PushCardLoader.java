package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Prepares a push card (the "fb_push_card" JSON of a campaign push: its alert and the page it opens under "url")
 * and answers, on the calling thread's looper, with the intent that shows the card.
 */
public class PushCardLoader {

    public interface Callback {
        void onSuccess(Intent intent);

        void onError(Exception e);
    }

    private PushCardLoader() {
    }

    public static void load(final Context context, final Bundle extras, final Callback callback) {
        Looper looper = Looper.myLooper();
        // A thread without a looper, such as a plain worker, gets the answer on the main thread
        // instead.
        Handler handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        // Posted rather than run at once, so on the caller's own looper the callback always comes
        // after load returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.onSuccess(buildIntent(extras));
                } catch (JSONException e) {
                    callback.onError(e);
                }
            }
        });
    }

    private static Intent buildIntent(Bundle extras) throws JSONException {
        String payload = extras != null ? extras.getString("fb_push_card") : null;
        // No extras, no key and an empty string all give the same JSONException.
        if (TextUtils.isEmpty(payload)) {
            throw new JSONException("No push card in the message");
        }
        JSONObject card = new JSONObject(payload);
        String url = card.optString("url");
        if (TextUtils.isEmpty(url)) {
            throw new JSONException("The push card opens no page");
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The whole card JSON goes with the intent under the same key.
        intent.putExtra("fb_push_card", payload);
        // NEW_TASK lets the intent be started from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
