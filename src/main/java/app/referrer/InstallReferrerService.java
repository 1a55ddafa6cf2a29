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
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    // This token must be the same descriptor string that asInterface queries.
                    obtain.writeInterfaceToken("com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
                    // A leading int marks whether a Bundle follows: 1 and then the bundle, or 0
                    // for null. The reply is read with the same convention.
                    if (bundle != null) {
                        obtain.writeInt(1);
                        bundle.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    // Transaction code 1 selects getInstallReferrer. Flags 0 make the call
                    // synchronous, so the reply parcel is filled when transact returns.
                    this.remote.transact(1, obtain, obtain2, 0);
                    // Rethrows any exception the remote side wrote into the reply before the
                    // result is read.
                    obtain2.readException();
                    return obtain2.readInt() != 0 ? Bundle.CREATOR.createFromParcel(obtain2) : null;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }

        public static InstallReferrerService asInterface(IBinder iBinder) {
            IInterface queryLocalInterface;
            // Returns null for a null binder. Returns the local object when the service lives in
            // this process. Otherwise returns a Proxy that marshals each call through transact.
            return iBinder == null ? null : (((queryLocalInterface = iBinder.queryLocalInterface("com.google.android.finsky.externalreferrer.IGetInstallReferrerService")) == null || !(queryLocalInterface instanceof InstallReferrerService)) ? new Proxy(iBinder) : (InstallReferrerService) queryLocalInterface);
        }
    }

    Bundle getInstallReferrer(Bundle bundle) throws RemoteException;
}
