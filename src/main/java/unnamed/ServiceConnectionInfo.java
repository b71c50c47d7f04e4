package unnamed;

import android.content.ComponentName;
import android.os.IBinder;

public final class ServiceConnectionInfo {

    private ServiceInterface service;

    private ComponentName componentName;

    IBinder getBinder() {
        return service.asBinder();
    }

    ComponentName getComponentName() {
        return componentName;
    }
}
