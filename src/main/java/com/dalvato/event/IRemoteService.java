/*
 * Declares the service's remote calls, with Stub as the receiving side and Proxy as the sending
 * side of a Binder link. A client passes the IBinder it got from binding to Stub.asInterface and
 * calls the returned object. Each Proxy method writes the interface token and then its arguments
 * in a fixed order, transacts with the code of that method, and reads back an exception marker and
 * then any result. Stub.onTransact checks the token, reads the arguments in that same order, calls
 * the service's implementation and writes the reply in the order the Proxy reads it. Any change to
 * one side's write or read order must be made on the other side too.
 */
package com.dalvato.event;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface that ActivityService hands to bound clients; every call waits for the service
 * and returns its result.
 */
public interface IRemoteService extends IInterface {
	public void registerCallback(IRemoteServiceCallback cb) throws RemoteException;

	public void unregisterCallback(IRemoteServiceCallback cb) throws RemoteException;

	public void refresh() throws RemoteException;

	public boolean refreshSN(boolean a_All) throws RemoteException;

	public boolean isRefreshingSN() throws RemoteException;

	public boolean loadLastSn(String auth, int providerId, String uid) throws RemoteException;

	public void clear(boolean a_Sms) throws RemoteException;

	public void clearByPhones(List<String> a_Phones, boolean a_Sms) throws RemoteException;

	public TEvent getTopEvent(long a_ContactId) throws RemoteException;

	public void refreshBirthday(long a_ContactId) throws RemoteException;

	/**
	 * The service subclasses Stub and implements the interface methods. The constructor registers
	 * the object under DESCRIPTOR, so that queryLocalInterface can return it to a caller in the
	 * same process.
	 */
	public static abstract class Stub extends Binder implements IRemoteService {

		private static final String DESCRIPTOR = "com.dalvato.event.IRemoteService";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A null binder gives null. A binder from the same process yields the Stub itself, so
		 * calls run directly with no parcels. Any other binder is wrapped in a Proxy that parcels
		 * every call.
		 */
		public static IRemoteService asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IRemoteService))) {
				return ((IRemoteService) iin);
			}
			return new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		/**
		 * Each call case first runs enforceInterface, which rejects a parcel whose token is not
		 * DESCRIPTOR. Codes not listed here go to Binder.onTransact.
		 */
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			// This answers a query for the interface name and reads no token.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_registerCallback: {
				data.enforceInterface(DESCRIPTOR);
				// A null binder from the Proxy becomes a null callback here, because
				// asInterface(null) returns null.
				this.registerCallback(IRemoteServiceCallback.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_unregisterCallback: {
				data.enforceInterface(DESCRIPTOR);
				this.unregisterCallback(IRemoteServiceCallback.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_refresh: {
				data.enforceInterface(DESCRIPTOR);
				this.refresh();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_refreshSN: {
				data.enforceInterface(DESCRIPTOR);
				// Booleans travel as ints: the Proxy writes 1 for true and 0 for false, and any
				// nonzero value reads as true.
				final boolean lResult = this.refreshSN(data.readInt() != 0);
				reply.writeNoException();
				reply.writeInt(lResult ? 1 : 0);
				return true;
			}
			case TRANSACTION_isRefreshingSN: {
				data.enforceInterface(DESCRIPTOR);
				final boolean lResult = this.isRefreshingSN();
				reply.writeNoException();
				reply.writeInt(lResult ? 1 : 0);
				return true;
			}
			case TRANSACTION_loadLastSn: {
				data.enforceInterface(DESCRIPTOR);
				final String lAuth = data.readString();
				final int lProviderId = data.readInt();
				final String lUid = data.readString();
				final boolean lResult = this.loadLastSn(lAuth, lProviderId, lUid);
				reply.writeNoException();
				reply.writeInt(lResult ? 1 : 0);
				return true;
			}
			case TRANSACTION_clear: {
				data.enforceInterface(DESCRIPTOR);
				this.clear(data.readInt() != 0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_clearByPhones: {
				data.enforceInterface(DESCRIPTOR);
				// The list is read before the flag, matching the Proxy, which writes the string
				// list and then the int.
				final List<String> lPhones = data.createStringArrayList();
				this.clearByPhones(lPhones, data.readInt() != 0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getTopEvent: {
				data.enforceInterface(DESCRIPTOR);
				final TEvent lResult = this.getTopEvent(data.readLong());
				reply.writeNoException();
				// A leading 0 stands for a null event.
				if (lResult != null) {
					reply.writeInt(1);
					lResult.writeToParcel(reply, 0);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			case TRANSACTION_refreshBirthday: {
				data.enforceInterface(DESCRIPTOR);
				this.refreshBirthday(data.readLong());
				reply.writeNoException();
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Proxy runs on the client side. Each method obtains a request parcel and a reply parcel,
		 * and recycles both in finally, so they are released even when transact or readException
		 * throws.
		 */
		private static class Proxy implements IRemoteService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			public IBinder asBinder() {
				return mRemote;
			}

			public void registerCallback(IRemoteServiceCallback cb) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// A null callback is sent as a null binder rather than failing on
					// cb.asBinder().
					_data.writeStrongBinder(cb != null ? cb.asBinder() : null);
					mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
					// readException rethrows an exception that the service wrote into the reply in
					// place of writeNoException.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void unregisterCallback(IRemoteServiceCallback cb) throws RemoteException {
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

			public void refresh() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_refresh, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean refreshSN(boolean a_All) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(a_All ? 1 : 0);
					mRemote.transact(Stub.TRANSACTION_refreshSN, _data, _reply, 0);
					_reply.readException();
					// The result is read only after readException, because the reply holds the
					// exception marker first and the value second.
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean isRefreshingSN() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_isRefreshingSN, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean loadLastSn(String auth, int providerId, String uid) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(auth);
					_data.writeInt(providerId);
					_data.writeString(uid);
					mRemote.transact(Stub.TRANSACTION_loadLastSn, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt() != 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void clear(boolean a_Sms) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(a_Sms ? 1 : 0);
					mRemote.transact(Stub.TRANSACTION_clear, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void clearByPhones(List<String> a_Phones, boolean a_Sms) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStringList(a_Phones);
					_data.writeInt(a_Sms ? 1 : 0);
					mRemote.transact(Stub.TRANSACTION_clearByPhones, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public TEvent getTopEvent(long a_ContactId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeLong(a_ContactId);
					mRemote.transact(Stub.TRANSACTION_getTopEvent, _data, _reply, 0);
					_reply.readException();
					// A leading 0 gives null. Any other value is followed by the event's fields,
					// which TEvent.CREATOR reads back into a new event.
					if (_reply.readInt() != 0) {
						return TEvent.CREATOR.createFromParcel(_reply);
					}
					return null;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public void refreshBirthday(long a_ContactId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeLong(a_ContactId);
					mRemote.transact(Stub.TRANSACTION_refreshBirthday, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}

		/**
		 * Codes are numbered up from FIRST_CALL_TRANSACTION in declaration order, for example
		 * refresh = FIRST_CALL_TRANSACTION + 2. Both sides of a link must use the same numbers, so
		 * a call inserted in the middle shifts every code after it.
		 */
		static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_refresh = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_refreshSN = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_isRefreshingSN = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_loadLastSn = (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_clear = (IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_clearByPhones = (IBinder.FIRST_CALL_TRANSACTION + 7);
		static final int TRANSACTION_getTopEvent = (IBinder.FIRST_CALL_TRANSACTION + 8);
		static final int TRANSACTION_refreshBirthday = (IBinder.FIRST_CALL_TRANSACTION + 9);
	}
}
