/*
 * Callback channel for service connection results: a status code plus, depending on the call, a
 * service binder and a Bundle or ConnectionInfo. GmsCallbacksProxy writes the arguments in
 * declaration order and sends them as codes 1 to 3 with transactVoid. GmsCallbacksStub reads them
 * back in the same order and calls onServiceConnected, onPostInitComplete or onConnectionInfo. All
 * three handled codes share one reply, a no-exception marker with no result.
 */
package unnamed;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.internal.ConnectionInfo;

public interface GmsCallbacks extends IInterface {

    abstract class GmsCallbacksStub extends RemoteStub implements GmsCallbacks {
        public GmsCallbacksStub() {
            super("com.google.android.gms.common.internal.IGmsCallbacks");
        }

        @Override
        protected boolean dispatchTransact(int code, Parcel data, Parcel dest, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    // Java evaluates arguments left to right, so the int, binder and Bundle are
                    // read in the order the proxy wrote them. Reordering the arguments would
                    // misread the parcel.
                    onServiceConnected(data.readInt(), data.readStrongBinder(), ParcelUtil.readParcelable(data, Bundle.CREATOR));
                    break;
                case 2:
                    onPostInitComplete(data.readInt(), ParcelUtil.readParcelable(data, Bundle.CREATOR));
                    break;
                case 3:
                    onConnectionInfo(data.readInt(), data.readStrongBinder(), ParcelUtil.readParcelable(data, ConnectionInfo.CREATOR));
                    break;
                default:
                    // Unknown codes return before the reply is written.
                    return false;
            }
            dest.writeNoException();
            return true;
        }

        public static class GmsCallbacksProxy extends RemoteProxy implements GmsCallbacks {
            GmsCallbacksProxy(IBinder base) {
                super(base, "com.google.android.gms.common.internal.IGmsCallbacks");
            }

            @Override
            public void onPostInitComplete(int statusCode, Bundle params) throws RemoteException {
                Parcel data = newParcel();
                data.writeInt(statusCode);
                ParcelUtil.writeParcelable(data, params);
                // Code 2 is onPostInitComplete on the stub side, and codes 1 and 3 follow the same
                // pairing. Changing a code here needs the same change in dispatchTransact.
                transactVoid(2, data);
            }

            @Override
            public void onServiceConnected(int statusCode, IBinder serviceBinder, Bundle params) throws RemoteException {
                Parcel data = newParcel();
                data.writeInt(statusCode);
                data.writeStrongBinder(serviceBinder);
                ParcelUtil.writeParcelable(data, params);
                transactVoid(1, data);
            }

            @Override
            public void onConnectionInfo(int statusCode, IBinder serviceBinder, ConnectionInfo connectionInfo) throws RemoteException {
                Parcel data = newParcel();
                data.writeInt(statusCode);
                data.writeStrongBinder(serviceBinder);
                ParcelUtil.writeParcelable(data, connectionInfo);
                transactVoid(3, data);
            }
        }

        public static GmsCallbacks fromBinder(IBinder base) {
            if (base == null) {
                return null;
            }
            // Same-process binders are used directly; others are wrapped in a proxy.
            IInterface queryLocalInterface = base.queryLocalInterface("com.google.android.gms.common.internal.IGmsCallbacks");
            return queryLocalInterface instanceof GmsCallbacks ? (GmsCallbacks) queryLocalInterface : new GmsCallbacksProxy(base);
        }
    }

    void onConnectionInfo(int i, IBinder iBinder, ConnectionInfo connectionInfo) throws RemoteException;

    void onPostInitComplete(int i, Bundle bundle) throws RemoteException;

    void onServiceConnected(int i, IBinder iBinder, Bundle bundle) throws RemoteException;
}
