/*
 * Stand-in for Play services' Binder stub base (obfuscated in the app; it lives in package unnamed with the
 * decompiled AIDL interfaces that extend it): a Binder that is its own interface, checks the interface token of a
 * call and hands the call to dispatchTransact.
 */
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RemoteStub extends Binder implements IInterface {

    protected RemoteStub(String descriptor) {
        if (descriptor != null) {
            attachInterface(this, descriptor);
        }
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code > IBinder.LAST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }
        String descriptor = getInterfaceDescriptor();
        if (descriptor != null) {
            data.enforceInterface(descriptor);
        }
        return dispatchTransact(code, data, reply, flags);
    }

    /** Runs the call with the code; false when the code is not one of the interface's. */
    protected abstract boolean dispatchTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException;
}
