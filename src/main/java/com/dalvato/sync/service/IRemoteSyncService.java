/*
 * Defines a control interface for a remote service and both ends of its Binder transport. A client
 * passes the IBinder it received to Stub.asInterface. In the service's own process that returns
 * the Stub object itself; elsewhere it returns a Proxy, which writes the interface token and any
 * arguments into a Parcel, sends one transaction code, and reads back an exception status followed
 * by any result. On the service side, onTransact switches on the same code, checks the token,
 * calls the method the service implements and writes the reply in that same order.
 */
package com.dalvato.sync.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface that VoxSyncService hands to bound clients; every call waits for the service
 * and returns its result.
 */
public interface IRemoteSyncService extends IInterface {
	/**
	 * The callback crosses processes as a strong binder, so the service receives a handle it can
	 * call back through.
	 */
	public void registerCallback(IRemoteSyncServiceCallback cb) throws RemoteException;

	public void unregisterCallback(IRemoteSyncServiceCallback cb) throws RemoteException;

	public void startSync() throws RemoteException;

	public void stopSync() throws RemoteException;

	public void showIcon() throws RemoteException;

	public boolean isSyncing() throws RemoteException;

	public boolean isSimSwapped() throws RemoteException;

	public void resetSimSwapped() throws RemoteException;

	public boolean isAutoSync() throws RemoteException;

	public int getAppStatus() throws RemoteException;

	public void resetStatus() throws RemoteException;

	public void enableAutoSync(boolean autoSync) throws RemoteException;

	public boolean isGoogleSync() throws RemoteException;

	public void setGoogleSync(boolean googleSync) throws RemoteException;

	public boolean isFirstUse() throws RemoteException;

	public void resetFirstUse() throws RemoteException;

	public String getGroupId() throws RemoteException;

	public void setGroupId(String groupId) throws RemoteException;

	/**
	 * A concrete service extends Stub and implements the interface methods; Binder delivers each
	 * incoming call to onTransact on one of its own threads.
	 */
	public static abstract class Stub extends Binder implements IRemoteSyncService {

		/**
		 * Every Proxy call writes this token first and every onTransact case checks it, so both
		 * ends must use the identical string.
		 */
		private static final String DESCRIPTOR = "com.dalvato.sync.service.IRemoteSyncService";

		public Stub() {
			// Records this object as the local implementation under DESCRIPTOR, so that
			// queryLocalInterface in the same process finds it.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder, the local object when the binder lives in this process,
		 * or else a new Proxy; callers get the same interface either way, but a local call runs
		 * directly on the caller's thread without a Parcel.
		 */
		public static IRemoteSyncService asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// This is non-null only when the binder was created in this process and attached under
			// this DESCRIPTOR.
			IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IRemoteSyncService))) {
				return ((IRemoteSyncService) iin);
			}
			// Each call builds a new Proxy, so two results for one binder are distinct objects,
			// though their asBinder() is the same remote binder.
			return new Proxy(obj);
		}

		/**
		 * A local Stub is its own binder, so handing it to another process hands over this object.
		 */
		public IBinder asBinder() {
			return this;
		}

		/**
		 * Each case must read arguments and write results in exactly the order the matching Proxy
		 * method writes and reads them. writeNoException comes before any value, so that the
		 * Proxy's readException meets the status first. Returning true marks the code as handled.
		 */
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				// This answers Binder's query for the interface a binder implements; the reply
				// carries the descriptor alone, with no token check and no exception status.
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_registerCallback: {
				// enforceInterface throws SecurityException when the caller's token differs from
				// DESCRIPTOR, before any service method runs.
				data.enforceInterface(DESCRIPTOR);
				// The received binder is turned back into a callback interface object before the
				// service sees it.
				this.registerCallback(IRemoteSyncServiceCallback.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_unregisterCallback: {
				data.enforceInterface(DESCRIPTOR);
				this.unregisterCallback(IRemoteSyncServiceCallback.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_startSync: {
				data.enforceInterface(DESCRIPTOR);
				this.startSync();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_stopSync: {
				data.enforceInterface(DESCRIPTOR);
				this.stopSync();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_showIcon: {
				data.enforceInterface(DESCRIPTOR);
				this.showIcon();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_isSyncing: {
				data.enforceInterface(DESCRIPTOR);
				final boolean lResult = this.isSyncing();
				reply.writeNoException();
				// A boolean goes over the wire as the int 1 or 0; the Proxy counts any nonzero
				// value as true.
				reply.writeInt(lResult ? 1 : 0);
				return true;
			}
			case TRANSACTION_isSimSwapped: {
				data.enforceInterface(DESCRIPTOR);
				final boolean lResult = this.isSimSwapped();
				reply.writeNoException();
				reply.writeInt(lResult ? 1 : 0);
				return true;
			}
			case TRANSACTION_resetSimSwapped: {
				data.enforceInterface(DESCRIPTOR);
				this.resetSimSwapped();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_isAutoSync: {
				data.enforceInterface(DESCRIPTOR);
				final boolean lResult = this.isAutoSync();
				reply.writeNoException();
				reply.writeInt(lResult ? 1 : 0);
				return true;
			}
			case TRANSACTION_getAppStatus: {
				data.enforceInterface(DESCRIPTOR);
				final int lResult = this.getAppStatus();
				reply.writeNoException();
				reply.writeInt(lResult);
				return true;
			}
			case TRANSACTION_resetStatus: {
				data.enforceInterface(DESCRIPTOR);
				this.resetStatus();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_enableAutoSync: {
				data.enforceInterface(DESCRIPTOR);
				// Reads the flag that the Proxy wrote as 1 or 0; any nonzero int counts as true.
				this.enableAutoSync(data.readInt() != 0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_isGoogleSync: {
				data.enforceInterface(DESCRIPTOR);
				final boolean lResult = this.isGoogleSync();
				reply.writeNoException();
				reply.writeInt(lResult ? 1 : 0);
				return true;
			}
			case TRANSACTION_setGoogleSync: {
				data.enforceInterface(DESCRIPTOR);
				this.setGoogleSync(data.readInt() != 0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_isFirstUse: {
				data.enforceInterface(DESCRIPTOR);
				final boolean lResult = this.isFirstUse();
				reply.writeNoException();
				reply.writeInt(lResult ? 1 : 0);
				return true;
			}
			case TRANSACTION_resetFirstUse: {
				data.enforceInterface(DESCRIPTOR);
				this.resetFirstUse();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getGroupId: {
				data.enforceInterface(DESCRIPTOR);
				final String lResult = this.getGroupId();
				reply.writeNoException();
				reply.writeString(lResult);
				return true;
			}
			case TRANSACTION_setGroupId: {
				data.enforceInterface(DESCRIPTOR);
				// readString yields null when the Proxy wrote a null group id, so the service's
				// setGroupId can receive null.
				this.setGroupId(data.readString());
				reply.writeNoException();
				return true;
			}
			}
			// Codes not listed above go to Binder's own handling, which deals with its system
			// codes and returns false for any other code.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Used when the service lives in another process; each method makes one transaction on
		 * mRemote and blocks until the reply arrives.
		 */
		private static class Proxy implements IRemoteSyncService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			/**
			 * Returns the remote binder rather than this, so the Proxy can be passed on, or
			 * wrapped again by asInterface.
			 */
			public IBinder asBinder() {
				return mRemote;
			}

			public void registerCallback(IRemoteSyncServiceCallback cb) throws RemoteException {
				// Both parcels come from a shared pool and go back to it in the finally block,
				// even when transact or readException throws.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// A null callback is sent as a null binder instead of failing here.
					_data.writeStrongBinder(cb != null ? cb.asBinder() : null);
					// Flags 0 makes this a two-way call, so the reply parcel is filled by the time
					// transact returns.
					mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
					// Rethrows here an exception that the service side wrote into the reply; with
					// a no-exception status it returns quietly.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void unregisterCallback(IRemoteSyncServiceCallback cb) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder(cb != null ? cb.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void startSync() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_startSync, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void stopSync() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_stopSync, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void showIcon() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_showIcon, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean isSyncing() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isSyncing, _data, _reply, 0);
					_reply.readException();
					// This must follow readException, because the reply holds the status ahead of
					// the boolean that onTransact wrote as an int.
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean isSimSwapped() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isSimSwapped, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void resetSimSwapped() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_resetSimSwapped, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean isAutoSync() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isAutoSync, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public int getAppStatus() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getAppStatus, _data, _reply, 0);
					_reply.readException();
					// The reply carries the int exactly as getAppStatus returned it on the service
					// side, after the status.
					return _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void resetStatus() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_resetStatus, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void enableAutoSync(boolean autoSync) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Written as 1 or 0 to match the readInt() != 0 test in onTransact.
					_data.writeInt(autoSync ? 1 : 0);
					mRemote.transact(Stub.TRANSACTION_enableAutoSync, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean isGoogleSync() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isGoogleSync, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void setGoogleSync(boolean googleSync) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(googleSync ? 1 : 0);
					mRemote.transact(Stub.TRANSACTION_setGoogleSync, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean isFirstUse() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isFirstUse, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void resetFirstUse() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_resetFirstUse, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public String getGroupId() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getGroupId, _data, _reply, 0);
					_reply.readException();
					// This is null when the service's getGroupId returned null.
					return _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void setGroupId(String groupId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// writeString accepts null, and the service side reads it back as null.
					_data.writeString(groupId);
					mRemote.transact(Stub.TRANSACTION_setGroupId, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}

		/**
		 * Call codes shared by Proxy and onTransact, counted up from FIRST_CALL_TRANSACTION, which
		 * is 1. So registerCallback is 1 and setGroupId is 18. Inserting or reordering an entry
		 * shifts every later code, and a client and a service that disagree on the numbering then
		 * call the wrong methods.
		 */
		static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_startSync = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_stopSync = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_showIcon = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_isSyncing = (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_isSimSwapped = (IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_resetSimSwapped = (IBinder.FIRST_CALL_TRANSACTION + 7);
		static final int TRANSACTION_isAutoSync = (IBinder.FIRST_CALL_TRANSACTION + 8);
		static final int TRANSACTION_getAppStatus = (IBinder.FIRST_CALL_TRANSACTION + 9);
		static final int TRANSACTION_resetStatus = (IBinder.FIRST_CALL_TRANSACTION + 10);
		static final int TRANSACTION_enableAutoSync = (IBinder.FIRST_CALL_TRANSACTION + 11);
		static final int TRANSACTION_isGoogleSync = (IBinder.FIRST_CALL_TRANSACTION + 12);
		static final int TRANSACTION_setGoogleSync = (IBinder.FIRST_CALL_TRANSACTION + 13);
		static final int TRANSACTION_isFirstUse = (IBinder.FIRST_CALL_TRANSACTION + 14);
		static final int TRANSACTION_resetFirstUse = (IBinder.FIRST_CALL_TRANSACTION + 15);
		static final int TRANSACTION_getGroupId = (IBinder.FIRST_CALL_TRANSACTION + 16);
		static final int TRANSACTION_setGroupId = (IBinder.FIRST_CALL_TRANSACTION + 17);
	}
}
