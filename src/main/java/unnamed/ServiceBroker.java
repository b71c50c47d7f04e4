/*
 * Binder entry point through which a client asks for a service and gets the answer on a
 * GmsCallbacks channel. ServiceBrokerStub.onTransact checks the interface token and reads the
 * callback binder that leads every call. It then routes code 46 to getService, code 47 to
 * validateAccount and every other code to dispatchService with whatever fields that code carries.
 * ServiceBrokerProxy is the client side of code 46 only: it writes the token, the callback binder
 * and a flagged request, then waits for the reply. Subclasses implement getService and override
 * validateAccount or dispatchService to accept those calls.
 */
package unnamed;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.internal.GetServiceRequest;
import com.google.android.gms.common.internal.ValidateAccountRequest;

public interface ServiceBroker extends IInterface {
    abstract class ServiceBrokerStub extends Binder implements ServiceBroker {
        public static ServiceBroker fromBinder(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.IGmsServiceBroker");
            // A local ServiceBroker is returned directly. Anything else, including a binder whose
            // local interface is of another type, gets a proxy.
            return (queryLocalInterface == null || !(queryLocalInterface instanceof ServiceBroker)) ? new ServiceBrokerProxy(iBinder) : (ServiceBroker) queryLocalInterface;
        }

        /**
         * Unless overridden, code 47 ends in an UnsupportedOperationException thrown out of
         * onTransact.
         */
        protected void validateAccount(GmsCallbacks callback, ValidateAccountRequest params) {
            throw new UnsupportedOperationException();
        }

        /**
         * Receives every code other than 46 and 47. version is always read, and parameters a code
         * does not carry arrive as null.
         */
        protected void dispatchService(int code, GmsCallbacks callback, int version, String firstString, String secondString, String[] strings, Bundle params, IBinder binder, String thirdString, String fourthString) {
            throw new UnsupportedOperationException();
        }

        final static class ServiceBrokerProxy implements ServiceBroker {
            private final IBinder remote;

            ServiceBrokerProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override
            public final void getService(GmsCallbacks someThing, GetServiceRequest getServiceRequest) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("com.google.android.gms.common.internal.IGmsServiceBroker");
                        // A null callback is sent as a null binder, which the stub turns back into
                        // a null GmsCallbacks.
                        data.writeStrongBinder(someThing != null ? someThing.asBinder() : null);
                        if (getServiceRequest != null) {
                            // The 1 or 0 flag tells the stub whether a GetServiceRequest follows;
                            // onTransact reads the same flag before calling CREATOR.
                            data.writeInt(1);
                            getServiceRequest.writeToParcel(data, 0);
                        } else {
                            data.writeInt(0);
                        }
                        this.remote.transact(46, data, reply, 0);
                        // Turns an exception written by the remote side into one thrown here.
                        reply.readException();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (Throwable thrown) {
                    // getService declares no checked exceptions, so a RemoteException from
                    // transact is passed on unchecked through rethrow.
                    throw rethrow(thrown);
                }
            }
        }

        // Rethrows any throwable without having to declare it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
            // The cast to T is erased, so the original throwable, checked or not, is thrown
            // unchanged.
            throw (T) th;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // 16777215 is Binder.LAST_CALL_TRANSACTION. Higher codes are system transactions that
            // Binder handles itself.
            if (code > 16777215) {
                return super.onTransact(code, data, reply, flags);
            }
            // The token check comes before any read, so a parcel written for another interface
            // fails here.
            data.enforceInterface("com.google.android.gms.common.internal.IGmsServiceBroker");
            // Every call starts with the callback binder, so it is read once before the code is
            // inspected.
            GmsCallbacks gmsCallbackStub = GmsCallbacks.GmsCallbacksStub.fromBinder(data.readStrongBinder());
            if (code == 46) {
                getService(gmsCallbackStub, data.readInt() != 0 ? GetServiceRequest.CREATOR.createFromParcel(data) : null);
            } else if (code == 47) {
                validateAccount(gmsCallbackStub, data.readInt() != 0 ? ValidateAccountRequest.CREATOR.createFromParcel(data) : null);
            } else {
                int version = data.readInt();
                // Code 4 carries no leading string after the version.
                String firstString = code != 4 ? data.readString() : null;
                String secondString = null;
                String[] strings = null;
                Bundle bundle = null;
                IBinder binder = null;
                String thirdString = null;
                String fourthString = null;
                // Each legacy transaction code carries its own set of fields after the leading ones.
                switch (code) {
                    case 1:
                        // Code 1 puts thirdString before the array and secondString after it,
                        // unlike code 9. The order of reads here therefore follows the sender's
                        // layout exactly.
                        thirdString = data.readString();
                        strings = data.createStringArray();
                        secondString = data.readString();
                        if (data.readInt() != 0) {
                            bundle = Bundle.CREATOR.createFromParcel(data);
                        }
                        break;
                    case 9:
                        secondString = data.readString();
                        strings = data.createStringArray();
                        thirdString = data.readString();
                        binder = data.readStrongBinder();
                        fourthString = data.readString();
                        if (data.readInt() != 0) {
                            bundle = Bundle.CREATOR.createFromParcel(data);
                        }
                        break;
                    case 10:
                        secondString = data.readString();
                        strings = data.createStringArray();
                        break;
                    case 19:
                        binder = data.readStrongBinder();
                        if (data.readInt() != 0) {
                            bundle = Bundle.CREATOR.createFromParcel(data);
                        }
                        break;
                    case 20:
                    case 30:
                        strings = data.createStringArray();
                        secondString = data.readString();
                        if (data.readInt() != 0) {
                            bundle = Bundle.CREATOR.createFromParcel(data);
                        }
                        break;
                    case 34:
                        secondString = data.readString();
                        break;
                    case 2:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 23:
                    case 25:
                    case 27:
                    case 37:
                    case 38:
                    case 41:
                    case 43:
                        // These codes carry only an optional Bundle, preceded by a nonzero flag
                        // when it is present.
                        if (data.readInt() != 0) {
                            bundle = Bundle.CREATOR.createFromParcel(data);
                        }
                        break;
                    default:
                        // Other codes, 4 among them, pass just the version and the leading string,
                        // if any.
                        break;
                }
                dispatchService(code, gmsCallbackStub, version, firstString, secondString, strings, bundle, binder, thirdString, fourthString);
            }
            // The no-exception marker is written only after the handler returns; a handler that
            // throws skips it.
            reply.writeNoException();
            return true;
        }
    }

    void getService(GmsCallbacks someThing, GetServiceRequest getServiceRequest);
}
