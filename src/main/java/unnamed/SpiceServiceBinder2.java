package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.octo.android.robospice.SpiceService;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Spice service binder that additionally binds to an external service while started and
 * reports connection events and errors to a listener.
 */
public class SpiceServiceBinder2 extends SpiceServiceBinder
{
    private ServiceConnection serviceConnection;
    private Object mService;
    private Callback listener;

    private WeakReference<Context> contextRef;

    public SpiceServiceBinder2(Class<? extends SpiceService> spiceServiceClass)
    {
        super(spiceServiceClass);
    }

    @Override
    public synchronized void start(Context context)
    {
        // The external binding follows the spice service: it is made after start and removed after
        // stop.
        super.start(context);
        bindService(context);
    }

    @Override
    public synchronized void stop()
    {
        super.stop();
        unbind();
    }

    private void bindService(Context context)
    {
        contextRef = new WeakReference<>(context);

        final Intent intent = new Intent(SmsConstants.serviceAction);
        intent.setPackage(SmsConstants.servicePackage);

        PackageManager pm = context.getPackageManager();
        final List<ResolveInfo> services = pm.queryIntentServices(intent, 0);

        // If no service handles the intent, or bindService throws, the listener gets error -1. No
        // connection is kept when no service is found.
        if (services == null || services.isEmpty()) {
            if(listener != null)
                listener.onServiceError(-1);
        } else {
            serviceConnection = new BinderServiceConnection(this);

            try {
                context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                if (listener != null)
                    listener.onServiceError(-1);
            }

        }
    }

    public void unbind()
    {
        if (serviceConnection != null) {
            // The context is held weakly. If it has been collected, unbindService is skipped but
            // the connection is still dropped.
            Context context = contextRef.get();
            if (context != null) {
                context.unbindService(serviceConnection);
            }
        }
        serviceConnection = null;
        mService = null;
        // The listener is dropped too, so it must be set again before the next start.
        listener = null;

        contextRef.clear();
    }

    public void setService(Object service)
    {
        // A null service is stored as well, but the listener hears only about non-null services.
        mService = service;
        if ((service != null) && (listener != null)) {
            listener.onServiceConnected(service);
        }
    }

    public void reportError(int msgResId)
    {
        if (listener != null) {
            listener.onServiceError(msgResId);
        }
    }

    public void setListener(Callback listener)
    {
        // The listener can change only while stopped, so start always reports to a listener set
        // beforehand.
        if (isStarted()) {
            throw new IllegalStateException("Already started.");
        }
        this.listener = listener;
    }

    public interface Callback
    {
        void onServiceConnected(Object service);

        void onServiceError(int msgId);
    }
}
