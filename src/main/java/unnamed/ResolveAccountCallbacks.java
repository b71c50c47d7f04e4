/*
 * Binder callback that delivers a single ResolveAccountResponse through onAccountResolved. The
 * proxy writes the response and sends it as transaction code 2 with transactVoid. The stub accepts
 * only code 2, rebuilds the response with ResolveAccountResponse.CREATOR, calls onAccountResolved
 * and replies with a no-exception marker.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.internal.ResolveAccountResponse;

public interface ResolveAccountCallbacks extends IInterface {

    abstract class ResolveAccountCallbacksStub extends RemoteStub implements ResolveAccountCallbacks {
        public static ResolveAccountCallbacks fromBinder(IBinder base) {
            if (base == null) {
                return null;
            }
            IInterface queryLocalInterface = base.queryLocalInterface("com.google.android.gms.common.internal.IResolveAccountCallbacks");
            // Returns the local object when the binder lives in this process; otherwise wraps it
            // in a proxy.
            return queryLocalInterface instanceof ResolveAccountCallbacks ? (ResolveAccountCallbacks) queryLocalInterface : new ResolveAccountCallbacksProxy(base);
        }

        @Override
        protected boolean dispatchTransact(int code, Parcel data, Parcel dest, int flags) throws RemoteException {
            switch (code) {
                // Code 2 is the only call, and the proxy below sends the same code. Every other
                // code, including 1, returns false.
                case 2:
                    onAccountResolved(ParcelUtil.readParcelable(data, ResolveAccountResponse.CREATOR));
                    dest.writeNoException();
                    return true;
                default:
                    return false;
            }
        }

        protected ResolveAccountCallbacksStub() {
            super(null);
        }

        public static class ResolveAccountCallbacksProxy extends RemoteProxy implements ResolveAccountCallbacks {
            ResolveAccountCallbacksProxy(IBinder iBinder) {
                super(iBinder, "com.google.android.gms.common.internal.IResolveAccountCallbacks");
            }

            @Override
            public void onAccountResolved(ResolveAccountResponse params) throws RemoteException {
                Parcel newParcel = newParcel();
                ParcelUtil.writeParcelable(newParcel, params);
                transactVoid(2, newParcel);
            }
        }

    }

    void onAccountResolved(ResolveAccountResponse params) throws RemoteException;
}
