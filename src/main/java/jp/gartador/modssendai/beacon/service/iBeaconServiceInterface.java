/*
 * Hand-written Binder interface by which a client registers and unregisters its
 * iBeaconServiceCallback with the beacon service. Proxy sends each call as a one-way transaction
 * carrying the interface token and the callback's binder, with code 1 for register and 2 for
 * unregister. Stub.onTransact checks the token, wraps the received binder with
 * iBeaconServiceCallback.Stub.asInterface and calls the matching method, which iBeaconService
 * implements with its RemoteCallbackList. Unregister turns a RemoteException into a
 * RuntimeException, while register throws it as declared.
 */
package jp.gartador.modssendai.beacon.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface iBeaconServiceInterface extends IInterface {
    abstract class Stub extends Binder implements iBeaconServiceInterface {
        private static final String DESCRIPTOR = "jp.gartador.modssendai.beacon.service.iBeaconServiceInterface";
        /**
         * The two codes must match between Proxy and onTransact, since a mismatch would send a
         * register call to unregister.
         */
        static final int TRANSACTION_registerCallback = 1;
        static final int TRANSACTION_unregisterCallback = 2;

        private static class Proxy implements iBeaconServiceInterface {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void unregisterCallback(iBeaconServiceCallback callback) {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Writes the callback's binder, which the receiving side reads back with
                    // readStrongBinder.
                    _data.writeStrongInterface(callback);
                    this.remote.transact(TRANSACTION_unregisterCallback, _data, null, IBinder.FLAG_ONEWAY);
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } finally {
                    _data.recycle();
                }
            }

            public void registerCallback(iBeaconServiceCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeStrongInterface(callback);
                    // One-way: the call returns before the service has added the callback.
                    this.remote.transact(TRANSACTION_registerCallback, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static iBeaconServiceInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof iBeaconServiceInterface)) {
                return new Proxy(obj);
            }
            return (iBeaconServiceInterface) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            if (code != IBinder.INTERFACE_TRANSACTION) {
                switch (code) {
                    case TRANSACTION_registerCallback:
                        // asInterface gives a Proxy for a client in another process, or the
                        // callback object itself in the same process.
                        registerCallback(iBeaconServiceCallback.Stub.asInterface(data.readStrongBinder()));
                        return true;
                    case TRANSACTION_unregisterCallback:
                        // A fresh Proxy still unregisters the right entry, since
                        // RemoteCallbackList matches callbacks by their underlying binder.
                        unregisterCallback(iBeaconServiceCallback.Stub.asInterface(data.readStrongBinder()));
                        return true;
                    default:
                        return super.onTransact(code, data, reply, flags);
                }
            }
            // Replies with the descriptor for INTERFACE_TRANSACTION.
            reply.writeString(DESCRIPTOR);
            return true;
        }
    }

    void registerCallback(iBeaconServiceCallback callback) throws RemoteException;

    void unregisterCallback(iBeaconServiceCallback callback);
}
