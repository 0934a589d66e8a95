/*
 * Binder interface that carries one-way sync events (state, database id, text) across processes.
 * The calling side uses Proxy, which packs the arguments into a Parcel and sends
 * TRANSACTION_event. The receiving side extends Stub, whose onTransact unpacks them in the same
 * order and calls event. asInterface chooses between the local object and a new Proxy.
 */
package com.dalvato.sync.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteSyncServiceCallback extends IInterface
{
    /**
     * Implementations receive the values unpacked by Stub.onTransact; through a Proxy the call
     * returns without waiting for the receiver.
     */
    public void event(int a_nSyncState, int a_nDbId, String a_sParam) throws
            RemoteException;
    
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements IRemoteSyncServiceCallback
    {
        /**
         * Both ends must use the same descriptor: Proxy writes it as the interface token and
         * onTransact checks it with enforceInterface.
         */
        private static final String DESCRIPTOR = "com.dalvato.sync.service.IRemoteSyncServiceCallback";
        
        /** Construct the stub at attach it to the interface. */
        public Stub()
        {
            this.attachInterface(this, DESCRIPTOR);
        }
        
        /**
         * Cast an IBinder object into an IRemoteSyncServiceCallback interface, generating
         * a proxy if needed.
         */
        public static IRemoteSyncServiceCallback asInterface(IBinder obj)
        {
            if ((obj == null))
            {
                return null;
            }
            // When the binder lives in this process, the Stub itself is returned and calls skip
            // parceling; otherwise a Proxy wraps the remote binder.
            IInterface iin = (IInterface)obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IRemoteSyncServiceCallback)))
            {
                return ((IRemoteSyncServiceCallback)iin);
            }
            return new Proxy(obj);
        }
        
        public IBinder asBinder()
        {
            return this;
        }
        
        /** {@inheritDoc} */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws
                RemoteException
        {
            switch (code)
            {
                case INTERFACE_TRANSACTION:
                {
                    // Answers the framework's descriptor query.
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_event:
                {
                    // The read order must mirror Proxy.event's write order (token, int, int,
                    // string); changing one side alone misreads the arguments.
                    data.enforceInterface(DESCRIPTOR);
                    final int nSyncState = data.readInt();
                    final int nDbId = data.readInt();
                    final String sParam = data.readString();
                    // No reply is written, since callers send this transaction one-way.
                    this.event(nSyncState, nDbId, sParam);
                    return true;
                }
            }
            // Codes this stub does not know fall through to the Binder default handling.
            return super.onTransact(code, data, reply, flags);
        }
        
        private static class Proxy implements IRemoteSyncServiceCallback
        {
            private IBinder mRemote;
            
            Proxy(IBinder remote)
            {
                this.mRemote = remote;
            }
            
            public IBinder asBinder()
            {
                return this.mRemote;
            }
            
            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }
            
            /** {@inheritDoc} */
            @Override
            public void event(int a_nSyncState, int a_nDbId, String a_sParam) throws
                    RemoteException
            {
                final Parcel _data = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(a_nSyncState);
                    _data.writeInt(a_nDbId);
                    _data.writeString(a_sParam);
                    // FLAG_ONEWAY makes transact return without waiting, which is why a null reply
                    // Parcel is passed.
                    this.mRemote.transact(Stub.TRANSACTION_event, _data, null,
                                          IBinder.FLAG_ONEWAY);
                }
                finally
                {
                    // Runs in finally so the Parcel goes back to the pool even when transact
                    // throws.
                    _data.recycle();
                }
            }
            
        }
        /**
         * Transaction code shared by Proxy and onTransact: the first user-defined code.
         */
        static final int TRANSACTION_event = IBinder.FIRST_CALL_TRANSACTION + 0;
    }
	
}
