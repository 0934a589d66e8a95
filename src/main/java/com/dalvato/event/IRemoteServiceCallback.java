/*
 * Implements Binder transport for the six one-way notifications the service sends to its clients.
 * A client subclasses Stub and implements the methods. Whoever receives the client's IBinder wraps
 * it with asInterface, which returns the local object in-process and a Proxy otherwise. Each Proxy
 * method writes the descriptor token and its arguments into a Parcel and sends a one-way
 * transaction. Stub.onTransact checks the token, reads the arguments back in the same order and
 * calls the matching method.
 */
package com.dalvato.event;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteServiceCallback extends IInterface {
	public void onNewMainEvent(final int a_nCount) throws RemoteException;

	public void onNewEvent(final int a_nCount) throws RemoteException;

	public void onDeletedEvents() throws RemoteException;

	public void onDeletedContactEvents(boolean a_reloadEvents)
			throws RemoteException;

	public void onLoaded() throws RemoteException;

	public void onEndRefreshSn() throws RemoteException;

	public static abstract class Stub extends Binder implements
			IRemoteServiceCallback {

		/**
		 * Every Proxy call writes this as its interface token and enforceInterface checks it, so
		 * both processes must use the same string.
		 */
		private static final String DESCRIPTOR = "com.dalvato.event.IRemoteServiceCallback";

	
		public Stub() {
			// Lets queryLocalInterface return this object to callers in the same process.
			this.attachInterface(this, DESCRIPTOR);
		}

		
		public static IRemoteServiceCallback asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// A binder in this process yields the Stub itself, so calls skip parceling; a remote
			// binder yields null and gets a Proxy.
			IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IRemoteServiceCallback))) {
				return ((IRemoteServiceCallback) iin);
			}
			return new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				// Answers a descriptor query by writing the descriptor into the reply.
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_onNewMainEvent: {
				data.enforceInterface(DESCRIPTOR);
				final int lCount = data.readInt();
				this.onNewMainEvent(lCount);
				return true;
			}
			case TRANSACTION_onNewEvent: {
				data.enforceInterface(DESCRIPTOR);
				final int lCount = data.readInt();
				this.onNewEvent(lCount);
				return true;
			}
			case TRANSACTION_onDeletedEvents: {
				data.enforceInterface(DESCRIPTOR);
				this.onDeletedEvents();
				return true;
			}
			case TRANSACTION_onDeletedContactEvents: {
				data.enforceInterface(DESCRIPTOR);
				// Booleans travel as ints, and any nonzero value reads as true.
				this.onDeletedContactEvents(data.readInt() == 0 ? false : true);
				return true;
			}
			case TRANSACTION_onLoaded: {
				data.enforceInterface(DESCRIPTOR);
				this.onLoaded();
				return true;
			}
			case TRANSACTION_onEndRefreshSn: {
				data.enforceInterface(DESCRIPTOR);
				this.onEndRefreshSn();
				return true;
			}
			}
			// Unknown codes fall back to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IRemoteServiceCallback {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			public void onNewMainEvent(final int a_nCount)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(a_nCount);
					// FLAG_ONEWAY returns without waiting for the client, so reply is null and a
					// slow client cannot hold up the service's broadcast loop.
					mRemote.transact(Stub.TRANSACTION_onNewMainEvent, _data,
							null, IBinder.FLAG_ONEWAY);
				} finally {
					// Recycling in finally returns the Parcel to the pool even when transact
					// throws.
					_data.recycle();
				}
			}

			public void onNewEvent(int a_nCount) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(a_nCount);
					mRemote.transact(Stub.TRANSACTION_onNewEvent, _data, null,
							IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			public void onDeletedEvents() throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_onDeletedEvents, _data,
							null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			public void onDeletedContactEvents(boolean a_ReloadEvents)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Written as 1 or 0 to match the read in onTransact.
					_data.writeInt(a_ReloadEvents ? 1 : 0);
					mRemote.transact(Stub.TRANSACTION_onDeletedContactEvents,
							_data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			public void onLoaded() throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_onLoaded, _data, null,
							IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			public void onEndRefreshSn() throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_onEndRefreshSn, _data,
							null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
		}

		/**
		 * Codes begin at FIRST_CALL_TRANSACTION, and both processes must agree on each number.
		 */
		static final int TRANSACTION_onNewMainEvent = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_onNewEvent = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_onDeletedEvents = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_onDeletedContactEvents = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_onLoaded = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_onEndRefreshSn = (IBinder.FIRST_CALL_TRANSACTION + 5);
	}
}
