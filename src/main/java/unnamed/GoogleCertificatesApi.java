/*
 * Binder interface for certificate queries. Two calls return root certificates as ObjectWrapper
 * binders, and three return a boolean verdict for a package name or a GoogleCertificatesQuery
 * checked against a wrapped certificate. GoogleCertificatesApiProxy writes each call's arguments
 * and sends codes 1 to 5. GoogleCertificatesApiStub.dispatchTransact reads them in the same order,
 * calls the abstract method and writes the result. Code 1 is getGoogleRootCertificate, 2
 * getGoogleRootCertificates, 3 isPackageCertificate, 4 isAllowedPackage and 5 isCertificateValid;
 * proxy and stub must keep that mapping in step.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.GoogleCertificatesQuery;

public interface GoogleCertificatesApi extends IInterface {
    abstract class GoogleCertificatesApiStub extends RemoteStub implements GoogleCertificatesApi {

        public static GoogleCertificatesApi fromBinder(IBinder base) {
            if (base == null) {
                return null;
            }
            IInterface queryLocalInterface = base.queryLocalInterface("com.google.android.gms.common.internal.IGoogleCertificatesApi");
            // A local implementation is returned as is. A remote binder gets a proxy, so its calls
            // go through transact.
            return queryLocalInterface instanceof GoogleCertificatesApi ? (GoogleCertificatesApi) queryLocalInterface : new GoogleCertificatesApiProxy(base);
        }

        @Override
        protected boolean dispatchTransact(int code, Parcel data, Parcel dest, int flags) throws RemoteException {
            // isPackageCertificate holds the boolean reply for codes 3 to 5 alike, and fromBinder
            // holds the binder reply for codes 1 and 2.
            boolean isPackageCertificate;
            ObjectWrapper fromBinder;
            switch (code) {
                case 1:
                    fromBinder = getGoogleRootCertificate();
                    // Codes 1 and 2 break to the shared tail below, which writes the no-exception
                    // marker and then the wrapper binder.
                    break;
                case 2:
                    fromBinder = getGoogleRootCertificates();
                    break;
                case 3:
                    // The package name string is read before the wrapper binder, which is the
                    // order the proxy writes them in.
                    isPackageCertificate = isPackageCertificate(data.readString(), ObjectWrapper.ObjectWrapperStub.fromBinder(data.readStrongBinder()));
                    dest.writeNoException();
                    ParcelUtil.writeBoolean(dest, isPackageCertificate);
                    return true;
                case 4:
                    isPackageCertificate = isAllowedPackage(data.readString(), ObjectWrapper.ObjectWrapperStub.fromBinder(data.readStrongBinder()));
                    dest.writeNoException();
                    ParcelUtil.writeBoolean(dest, isPackageCertificate);
                    return true;
                case 5:
                    // Code 5 reads the query parcelable first and then the binder, matching
                    // isCertificateValid in the proxy.
                    isPackageCertificate = isCertificateValid(ParcelUtil.readParcelable(data, GoogleCertificatesQuery.CREATOR), ObjectWrapper.ObjectWrapperStub.fromBinder(data.readStrongBinder()));
                    dest.writeNoException();
                    ParcelUtil.writeBoolean(dest, isPackageCertificate);
                    return true;
                // Any other code is reported as not handled, and nothing is written to dest.
                default:
                    return false;
            }
            dest.writeNoException();
            ParcelUtil.writeBinder(dest, fromBinder);
            return true;
        }

        protected GoogleCertificatesApiStub() {
            super(null);
        }

        public static class GoogleCertificatesApiProxy extends RemoteProxy implements GoogleCertificatesApi {
            GoogleCertificatesApiProxy(IBinder iBinder) {
                super(iBinder, "com.google.android.gms.common.internal.IGoogleCertificatesApi");
            }

            @Override
            public ObjectWrapper getGoogleRootCertificate() throws RemoteException {
                Parcel dest = transact(1, newParcel());
                ObjectWrapper fromBinder = ObjectWrapper.ObjectWrapperStub.fromBinder(dest.readStrongBinder());
                dest.recycle();
                return fromBinder;
            }

            @Override
            public boolean isCertificateValid(GoogleCertificatesQuery googleCertificatesQuery, ObjectWrapper objectWrapper) throws RemoteException {
                Parcel newParcel = newParcel();
                ParcelUtil.writeParcelable(newParcel, googleCertificatesQuery);
                ParcelUtil.writeBinder(newParcel, objectWrapper);
                // The request parcel is handed to transact, and the returned reply is recycled
                // here once the boolean has been read.
                Parcel dest = transact(5, newParcel);
                boolean readBoolean = ParcelUtil.readBoolean(dest);
                dest.recycle();
                return readBoolean;
            }

            @Override
            public boolean isPackageCertificate(String str, ObjectWrapper objectWrapper) throws RemoteException {
                Parcel newParcel = newParcel();
                newParcel.writeString(str);
                ParcelUtil.writeBinder(newParcel, objectWrapper);
                Parcel dest = transact(3, newParcel);
                boolean readBoolean = ParcelUtil.readBoolean(dest);
                dest.recycle();
                return readBoolean;
            }

            @Override
            public ObjectWrapper getGoogleRootCertificates() throws RemoteException {
                // No arguments are written for code 2; the reply holds only the wrapper binder.
                Parcel dest = transact(2, newParcel());
                ObjectWrapper fromBinder = ObjectWrapper.ObjectWrapperStub.fromBinder(dest.readStrongBinder());
                dest.recycle();
                return fromBinder;
            }

            @Override
            public boolean isAllowedPackage(String str, ObjectWrapper objectWrapper) throws RemoteException {
                Parcel newParcel = newParcel();
                newParcel.writeString(str);
                ParcelUtil.writeBinder(newParcel, objectWrapper);
                Parcel dest = transact(4, newParcel);
                boolean readBoolean = ParcelUtil.readBoolean(dest);
                dest.recycle();
                return readBoolean;
            }
        }

    }

    ObjectWrapper getGoogleRootCertificate() throws RemoteException;

    boolean isCertificateValid(GoogleCertificatesQuery googleCertificatesQuery, ObjectWrapper objectWrapper) throws RemoteException;

    boolean isPackageCertificate(String str, ObjectWrapper objectWrapper) throws RemoteException;

    ObjectWrapper getGoogleRootCertificates() throws RemoteException;

    boolean isAllowedPackage(String str, ObjectWrapper objectWrapper) throws RemoteException;
}
