/*
 * Pairs a connected service interface with its component name; getBinder returns the binder behind
 * that interface.
 */
package unnamed;

import android.content.ComponentName;
import android.os.IBinder;
import android.os.IInterface;

public final class ServiceConnectionInfo {

    private IInterface service;

    private ComponentName componentName;

    IBinder getBinder() {
        return service.asBinder();
    }

    ComponentName getComponentName() {
        return componentName;
    }
}
