/*
 * Binder interface that builds a sign-in button from a wrapped object and either two ints or a
 * SignInButtonConfig, returning the result as an ObjectWrapper binder. SignInButtonCreatorProxy
 * sends code 1 for createButton and code 2 for createButtonFromConfig. SignInButtonCreatorStub
 * reads the arguments in the same order, calls the method and writes the returned wrapper after a
 * no-exception marker. fromBinder chooses between the local object and a proxy.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.internal.SignInButtonConfig;

public interface SignInButtonCreator extends IInterface {

    abstract class SignInButtonCreatorStub extends RemoteStub implements SignInButtonCreator {

        public static SignInButtonCreator fromBinder(IBinder base) {
            if (base == null) {
                return null;
            }
            IInterface queryLocalInterface = base.queryLocalInterface("com.google.android.gms.common.internal.ISignInButtonCreator");
            // Local binders skip the proxy and its parcel round trip.
            return queryLocalInterface instanceof SignInButtonCreator ? (SignInButtonCreator) queryLocalInterface : new SignInButtonCreatorProxy(base);
        }

        @Override
        protected boolean dispatchTransact(int code, Parcel data, Parcel dest, int flags) throws RemoteException {
            ObjectWrapper fromBinder;
            ObjectWrapper fromBinder2;
            switch (code) {
                case 1:
                    // The wrapper binder is read into its own variable first, so it comes off the
                    // parcel before the ints.
                    fromBinder2 = ObjectWrapper.ObjectWrapperStub.fromBinder(data.readStrongBinder());
                    // The two readInt calls run left to right, so the first int written by the
                    // proxy becomes i and the second becomes i2. Swapping them here would swap the
                    // values.
                    fromBinder = createButton(fromBinder2, data.readInt(), data.readInt());
                    break;
                case 2:
                    fromBinder2 = ObjectWrapper.ObjectWrapperStub.fromBinder(data.readStrongBinder());
                    fromBinder = createButtonFromConfig(fromBinder2, ParcelUtil.readParcelable(data, SignInButtonConfig.CREATOR));
                    break;
                default:
                    // Unknown codes leave dest empty and report the call as unhandled.
                    return false;
            }
            dest.writeNoException();
            ParcelUtil.writeBinder(dest, fromBinder);
            return true;
        }

        protected SignInButtonCreatorStub() {
            super(null);
        }

        public static class SignInButtonCreatorProxy extends RemoteProxy implements SignInButtonCreator {
            SignInButtonCreatorProxy(IBinder iBinder) {
                super(iBinder, "com.google.android.gms.common.internal.ISignInButtonCreator");
            }

            @Override
            public ObjectWrapper createButton(ObjectWrapper objectWrapper, int i, int i2) throws RemoteException {
                Parcel newParcel = newParcel();
                // The write order here, wrapper then i then i2, must match the reads in
                // dispatchTransact for code 1.
                ParcelUtil.writeBinder(newParcel, objectWrapper);
                newParcel.writeInt(i);
                newParcel.writeInt(i2);
                Parcel dest = transact(1, newParcel);
                ObjectWrapper fromBinder = ObjectWrapper.ObjectWrapperStub.fromBinder(dest.readStrongBinder());
                dest.recycle();
                return fromBinder;
            }

            @Override
            public ObjectWrapper createButtonFromConfig(ObjectWrapper objectWrapper, SignInButtonConfig signInButtonConfig) throws RemoteException {
                Parcel newParcel = newParcel();
                ParcelUtil.writeBinder(newParcel, objectWrapper);
                ParcelUtil.writeParcelable(newParcel, signInButtonConfig);
                // The reply parcel from transact is recycled here after its single binder has been
                // read.
                Parcel dest = transact(2, newParcel);
                ObjectWrapper fromBinder = ObjectWrapper.ObjectWrapperStub.fromBinder(dest.readStrongBinder());
                dest.recycle();
                return fromBinder;
            }
        }

    }

    ObjectWrapper createButton(ObjectWrapper objectWrapper, int i, int i2) throws RemoteException;

    ObjectWrapper createButtonFromConfig(ObjectWrapper objectWrapper, SignInButtonConfig signInButtonConfig) throws RemoteException;
}
