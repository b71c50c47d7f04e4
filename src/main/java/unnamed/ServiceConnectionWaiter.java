package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A service connection a background thread can wait on for the bound service's binder.
 */
public class ServiceConnectionWaiter implements ServiceConnection {
    private static final long TIMEOUT_SECONDS = 30;

    /**
     * Counted down on the first answer of any kind: connected, binding died or null binding.
     */
    private final CountDownLatch answered = new CountDownLatch(1);
    /**
     * Volatile because the main thread writes it and the waiting thread reads it.
     */
    private volatile IBinder service;

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        this.service = service;
        answered.countDown();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // A disconnect clears the binder but releases no waiter.
        service = null;
    }

    @Override
    public void onBindingDied(ComponentName name) {
        service = null;
        answered.countDown();
    }

    @Override
    public void onNullBinding(ComponentName name) {
        answered.countDown();
    }

    /**
     * Blocks (not on the main thread, which delivers the connection) until the service is bound; null if it is not
     * within 30 seconds.
     */
    public Object awaitService() throws InterruptedException {
        // The await result is ignored. After a timeout or a null binding, null is returned.
        answered.await(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        return service;
    }
}
