/*
 * Defines a Binder IPC contract for controlling background music: position, duration, play, pause,
 * stop and a finished check. A service extends Stub and implements the seven operations, and a
 * client turns the IBinder it receives into this interface with asInterface. Within one process
 * that returns the Stub itself; across processes it returns a Proxy that writes the interface
 * token and arguments into a Parcel and sends them under a numbered transaction code.
 * Stub.onTransact checks the token, calls the implementation, then writes a no-exception marker
 * followed by any result. Both sides must read and write each Parcel in the same order, and
 * booleans travel as the ints 1 and 0.
 */
package com.ixroto.kiosk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every operation can throw RemoteException, because a Proxy call goes through IBinder.transact,
 * which fails if the remote process is gone.
 */
public interface BackgroundMusicInterface extends IInterface {
    public int getPosition() throws RemoteException;
    public int getDuration() throws RemoteException;
    public void setPosition(int nPos) throws RemoteException;
    public boolean hasFinished() throws RemoteException;
    public void pause() throws RemoteException;
    public void play() throws RemoteException;
    public void stop() throws RemoteException;

    /**
     * Service-side base: the implementing object is itself the Binder, so asBinder returns this
     * and incoming calls arrive through onTransact.
     */
    public static abstract class Stub extends Binder implements BackgroundMusicInterface {
        /**
         * Token written first by every Proxy call and checked by enforceInterface; both processes
         * must use the same string or every call is rejected.
         */
        private static final String DESCRIPTOR = "com.ixroto.kiosk.BackgroundMusicInterface";
        /**
         * Codes count up by one from FIRST_CALL_TRANSACTION, so stop is FIRST_CALL_TRANSACTION +
         * 6; Proxy and onTransact rely on the same constants to agree on which method is meant.
         */
        static final int TRANSACTION_getPosition = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getDuration = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_setPosition = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_hasFinished = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_pause = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_play = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_stop = (IBinder.FIRST_CALL_TRANSACTION + 6);

        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface in asInterface find this
            // object, so same-process callers skip parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object when queryLocalInterface finds one, and
         * otherwise a new Proxy on each call, with no caching.
         */
        public static BackgroundMusicInterface asInterface(IBinder obj) {
            if ((obj==null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin!=null)&&(iin instanceof BackgroundMusicInterface))) {
                return ((BackgroundMusicInterface)iin);
            }
            return new BackgroundMusicInterface.Stub.Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * INTERFACE_TRANSACTION answers with the descriptor without a token check; any code not
         * listed falls through to Binder's own handling.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getPosition:
                {
                    // enforceInterface throws SecurityException if the caller's token differs from
                    // DESCRIPTOR, so the implementation is never reached.
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getPosition();
                    // The marker must come before the result, because Proxy calls readException
                    // before readInt.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getDuration:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getDuration();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setPosition:
                {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the single int that Proxy.setPosition wrote right after the token.
                    int nPos = data.readInt();
                    this.setPosition(nPos);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_hasFinished:
                {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.hasFinished();
                    reply.writeNoException();
                    // The boolean is sent as 1 or 0; Proxy.hasFinished treats any nonzero value as
                    // true.
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_pause:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.pause();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_play:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.play();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_stop:
                {
                    data.enforceInterface(DESCRIPTOR);
                    this.stop();
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side wrapper around a remote binder; each method takes two pooled Parcels, writes
         * the token and arguments, makes a blocking transact, rethrows any remote exception, reads
         * the result and recycles both Parcels.
         */
        private static class Proxy  implements BackgroundMusicInterface
        {
            private IBinder mRemote;
            Proxy(IBinder remote)
            {
                mRemote = remote;
            }

            /**
             * Returns the remote binder, not this object, so asInterface on it yields another
             * Proxy.
             */
            public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            public int getPosition() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes a two-way call: the calling thread waits until the service has
                    // filled reply.
                    mRemote.transact(Stub.TRANSACTION_getPosition, data, reply, 0);
                    // Consumes the marker written by writeNoException, or rethrows the exception
                    // the service reported, before the result is read.
                    reply.readException();
                    _result = reply.readInt();
                }
                finally {
                    // Recycling in finally returns both Parcels to the pool even when transact or
                    // readException throws; _result is only returned if the try completed.
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            public int getDuration() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getDuration, data, reply, 0);
                    reply.readException();
                    _result = reply.readInt();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            public void setPosition(int nPos) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The argument goes after the token, in the order onTransact reads it.
                    data.writeInt(nPos);
                    mRemote.transact(Stub.TRANSACTION_setPosition, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean hasFinished() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean _result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_hasFinished, data, reply, 0);
                    reply.readException();
                    // Any nonzero int counts as true, matching the 1 or 0 that onTransact writes.
                    _result = (0!=reply.readInt());
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return _result;
            }

            public void pause() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_pause, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void play() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_play, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void stop() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_stop, data, reply, 0);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
