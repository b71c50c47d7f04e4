/*
 * Binder interface with two calls: code 1 returns a certificate as an ObjectWrapper, and code 2
 * returns an int certificate type. CertDataStub receives a transaction, runs the matching abstract
 * method and writes the result after a no-exception marker. CertDataProxy sends the same codes and
 * reads each reply in the same order. fromBinder chooses between the local object and a new proxy.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface CertDataInterface extends IInterface {

    abstract class CertDataStub extends RemoteStub implements CertDataInterface {
        public CertDataStub() {
            super("com.google.android.gms.common.internal.ICertData");
        }

        @Override
        protected boolean dispatchTransact(int code, Parcel data, Parcel dest, int flags) throws RemoteException {
            // Codes 1 and 2 must match the codes CertDataProxy sends. Any other code returns
            // false, so the caller sees the transaction as not handled.
            switch (code) {
                case 1:
                    ObjectWrapper certificate = getCertificate();
                    dest.writeNoException();
                    ParcelUtil.writeBinder(dest, certificate);
                    return true;
                case 2:
                    int certificateType = getCertificateType();
                    dest.writeNoException();
                    dest.writeInt(certificateType);
                    return true;
                default:
                    return false;
            }
        }

        public static class CertDataProxy extends RemoteProxy implements CertDataInterface {
            CertDataProxy(IBinder base) {
                super(base, "com.google.android.gms.common.internal.ICertData");
            }

            @Override
            public ObjectWrapper getCertificate() throws RemoteException {
                // The reply parcel from transact is owned here and is recycled once its binder has
                // been read.
                Parcel dest = transact(1, newParcel());
                ObjectWrapper fromBinder = ObjectWrapper.ObjectWrapperStub.fromBinder(dest.readStrongBinder());
                dest.recycle();
                return fromBinder;
            }

            @Override
            public int getCertificateType() throws RemoteException {
                Parcel dest = transact(2, newParcel());
                int readInt = dest.readInt();
                dest.recycle();
                return readInt;
            }
        }

        public static CertDataInterface fromBinder(IBinder base) {
            if (base == null) {
                return null;
            }
            // A binder living in this process returns itself here, so calls skip marshalling. A
            // remote binder gets a CertDataProxy instead.
            IInterface localInterface = base.queryLocalInterface("com.google.android.gms.common.internal.ICertData");
            return localInterface instanceof CertDataInterface ? (CertDataInterface) localInterface : new CertDataProxy(base);
        }
    }

    ObjectWrapper getCertificate() throws RemoteException;

    int getCertificateType() throws RemoteException;
}
