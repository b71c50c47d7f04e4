package unnamed;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Subscribes this installation to push topics (the server's broadcasts to every device, e.g. "global").
 */
public class TopicManager {
    private static final TopicManager INSTANCE = new TopicManager();

    private TopicManager() {
    }

    public static TopicManager getInstance() {
        return INSTANCE;
    }

    /**
     * The subscription runs asynchronously; the returned task is not awaited, so a failure is not
     * reported to the caller.
     */
    public void subscribe(String topic) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic);
    }
}
