/*
 * Defines a Binder interface with one remote call that sends an optional Bundle and gets back an
 * optional Bundle. Stub.asInterface hands back the in-process implementation when the binder has
 * one, and otherwise wraps the binder in Proxy, which writes the call into a Parcel transaction
 * and reads the reply.
 */
package app.referrer;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface InstallReferrerService extends IInterface {

    public abstract class Stub extends Binder implements InstallReferrerService {
        private static class Proxy implements InstallReferrerService {
            private IBinder remote;

            Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public Bundle getInstallReferrer(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token must match the descriptor the remote side enforces, or that side
                    // rejects the transaction.
                    data.writeInterfaceToken("com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
                    // A leading 1 or 0 flag tells the receiver whether a Bundle follows, so a null
                    // argument can be sent.
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
                    // This rethrows any exception the remote side wrote, before the result is
                    // read.
                    reply.readException();
                    // The reply uses the same flag scheme: 0 means the remote returned null.
                    return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
                } finally {
                    // Both parcels are recycled in finally, so they go back to the pool even when
                    // transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public static InstallReferrerService asInterface(IBinder iBinder) {
            IInterface queryLocalInterface;
            // A null binder gives null, and a local object that does not implement this interface
            // is still reached through Proxy.
            return iBinder == null ? null : (((queryLocalInterface = iBinder.queryLocalInterface("com.google.android.finsky.externalreferrer.IGetInstallReferrerService")) == null || !(queryLocalInterface instanceof InstallReferrerService)) ? new Proxy(iBinder) : (InstallReferrerService) queryLocalInterface);
        }
    }

    Bundle getInstallReferrer(Bundle bundle) throws RemoteException;
}
