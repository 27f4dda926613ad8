/*
 * Hand-written Binder interface by which the beacon service reports one scanned beacon to a
 * client. Proxy is the calling side, writing the interface token, three strings and two ints into
 * a one-way transaction with code 1. Stub is the receiving side: onTransact checks the token,
 * reads the values in the same order and calls onBeaconReceived on the implementing subclass.
 * asInterface picks between the local object and a new Proxy.
 */
package jp.gartador.modssendai.beacon.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface iBeaconServiceCallback extends IInterface {
    abstract class Stub extends Binder implements iBeaconServiceCallback {
        /**
         * Must be equal on both sides, since the proxy writes it as token and enforceInterface
         * compares against it.
         */
        private static final String DESCRIPTOR = "jp.gartador.modssendai.beacon.service.iBeaconServiceCallback";

        static final int TRANSACTION_onBeaconReceived = 1;

        private static class Proxy implements iBeaconServiceCallback {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onBeaconReceived(String uuid, String major, String minor, int rssi, int txPower) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(uuid);
                    _data.writeString(major);
                    _data.writeString(minor);
                    _data.writeInt(rssi);
                    _data.writeInt(txPower);
                    // FLAG_ONEWAY with a null reply means transact returns without waiting for the
                    // receiver, so no result or remote exception comes back.
                    this.remote.transact(TRANSACTION_onBeaconReceived, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local Stub when the binder lives in this process and a Proxy for a remote
         * binder.
         */
        public static iBeaconServiceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof iBeaconServiceCallback)) {
                return new Proxy(obj);
            }
            return (iBeaconServiceCallback) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The token is checked only for codes in the user call range.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            // INTERFACE_TRANSACTION asks for the descriptor, which is written to the reply.
            if (code != IBinder.INTERFACE_TRANSACTION) {
                switch (code) {
                    case TRANSACTION_onBeaconReceived:
                        // The read order must match the write order in Proxy: uuid, major, minor,
                        // rssi, txPower.
                        onBeaconReceived(data.readString(), data.readString(), data.readString(), data.readInt(), data.readInt());
                        return true;
                    default:
                        return super.onTransact(code, data, reply, flags);
                }
            }
            reply.writeString(DESCRIPTOR);
            return true;
        }
    }

    void onBeaconReceived(String uuid, String major, String minor, int rssi, int txPower) throws RemoteException;
}
