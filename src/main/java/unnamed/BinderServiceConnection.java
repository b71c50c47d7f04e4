package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * The connection to the app-store billing service: hands its binder to the SpiceServiceBinder2 that bound it.
 */
public class BinderServiceConnection implements ServiceConnection {
    private final SpiceServiceBinder2 binder;

    public BinderServiceConnection(SpiceServiceBinder2 binder) {
        this.binder = binder;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        binder.setService(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        binder.setService(null);
    }

    /**
     * A dead binding clears the service and reports an error. A null binding only reports, as no
     * service was ever set.
     */
    @Override
    public void onBindingDied(ComponentName name) {
        binder.setService(null);
        binder.reportError(-1);
    }

    @Override
    public void onNullBinding(ComponentName name) {
        binder.reportError(-1);
    }
}
