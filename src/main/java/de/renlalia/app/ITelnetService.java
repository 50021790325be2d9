package de.renlalia.app;

/**
 * @class ITelnetService 
 * @brief Stub for TelnetService
 */
public interface ITelnetService extends android.os.IInterface {
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends android.os.Binder implements de.renlalia.app.ITelnetService {
		/**
		 * Both sides of the binder must use this same string; queryLocalInterface and
		 * INTERFACE_TRANSACTION rely on it.
		 */
		private static final java.lang.String DESCRIPTOR = "de.renlalia.app.ITelnetService";
		/** Construct the stub at attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}
		/**
		 * Cast an IBinder object into an de.renlalia.app.ITelnetService interface, 
		 * generating a proxy if needed.
		 */
		public static de.renlalia.app.ITelnetService asInterface(android.os.IBinder obj) {
			// Returns null for a null binder. An in-process binder is returned as is; a remote one
			// is wrapped in a Proxy.
			if ((obj==null)) {
				return null;
			}
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin!=null)&&(iin instanceof de.renlalia.app.ITelnetService))) {
				return ((de.renlalia.app.ITelnetService)iin);
			}
			return new de.renlalia.app.ITelnetService.Stub.Proxy(obj);
		}
		public android.os.IBinder asBinder() {
			return this;
		}
		/**
		 * Only the interface-descriptor query is handled here; other codes fall through to
		 * Binder's default handling.
		 */
		@Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
					}
				}
			return super.onTransact(code, data, reply, flags);
		}
		private static class Proxy implements de.renlalia.app.ITelnetService {
			private android.os.IBinder mRemote;
			Proxy(android.os.IBinder remote) {
				mRemote = remote;
			}
			public android.os.IBinder asBinder() {
				return mRemote;
			}
			public java.lang.String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}
		}
	}
}
