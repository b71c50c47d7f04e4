/*
 * Stand-in for Play services' Binder proxy base (obfuscated in the app; it lives in package unnamed with the
 * decompiled AIDL interfaces that extend it): calls an interface on a remote Binder, writing the interface token
 * first and reading the reply's exception.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteProxy implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    protected RemoteProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    /** A parcel for a call, the interface token written. */
    protected Parcel newParcel() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        return data;
    }

    /** Makes the call and returns the reply (the caller recycles it); the data parcel is recycled. */
    protected Parcel transact(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(code, data, reply, 0);
            reply.readException();
            return reply;
        } catch (RuntimeException | RemoteException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
    }

    /** Makes a call that returns nothing. */
    protected void transactVoid(int code, Parcel data) throws RemoteException {
        transact(code, data).recycle();
    }
}
