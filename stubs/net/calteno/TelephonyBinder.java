// Stand-in for the phone service's hidden binder interface, which the platform doesn't publish:
// asInterface wraps the "phone" binder and endCall sends it the end-call transaction.
package net.calteno;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public interface TelephonyBinder {
    boolean endCall() throws RemoteException;

    abstract class Stub {
        private static final String DESCRIPTOR = "com.android.internal.telephony.ITelephony";

        public static TelephonyBinder asInterface(final IBinder binder) {
            return new TelephonyBinder() {
                @Override
                public boolean endCall() throws RemoteException {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(DESCRIPTOR);
                        binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
                        reply.readException();
                        return reply.dataAvail() > 0 && reply.readInt() != 0;
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                }
            };
        }
    }
}
