/*
 * Stand-in for Play services' IObjectWrapper (obfuscated in the app; in package unnamed with the decompiled AIDL
 * interfaces that pass it): an object handed across a Binder call as an opaque binder.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public interface ObjectWrapper extends IInterface {
    String DESCRIPTOR = "com.google.android.gms.dynamic.IObjectWrapper";

    abstract class ObjectWrapperStub extends RemoteStub implements ObjectWrapper {

        protected ObjectWrapperStub() {
            super(DESCRIPTOR);
        }

        public static ObjectWrapper fromBinder(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof ObjectWrapper ? (ObjectWrapper) local : new ObjectWrapperProxy(binder);
        }

        @Override
        protected boolean dispatchTransact(int code, Parcel data, Parcel reply, int flags) {
            return false;
        }

        static class ObjectWrapperProxy extends RemoteProxy implements ObjectWrapper {
            ObjectWrapperProxy(IBinder remote) {
                super(remote, DESCRIPTOR);
            }
        }
    }
}
