/*
 * Binder interface with no methods of its own: Stub registers itself under a fixed descriptor, so
 * a caller in the same process gets the object directly from asInterface and a remote caller gets
 * a Proxy that only hands back the binder. onTransact answers just the standard descriptor query
 * and passes every other code to Binder.
 */
package de.renlalia.core;

public interface UDPPingService extends android.os.IInterface {
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements de.renlalia.core.UDPPingService
  {
    /**
     * Must match on both sides, since queryLocalInterface and the interface query compare against
     * it.
     */
    private static final java.lang.String DESCRIPTOR = "de.renlalia.core.UDPPingService";
    /** Construct the stub and attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an de.renlalia.core.UDPPingService interface,
     * generating a proxy if needed.
     */
    public static de.renlalia.core.UDPPingService asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      // Same process: the stub itself is returned and calls skip the binder.
      if (((iin!=null)&&(iin instanceof de.renlalia.core.UDPPingService))) {
        return ((de.renlalia.core.UDPPingService)iin);
      }
      return new de.renlalia.core.UDPPingService.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      switch (code)
      {
        // The one code handled here; the descriptor written lets the other side check which
        // interface it reached.
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(DESCRIPTOR);
          return true;
        }
      }
      return super.onTransact(code, data, reply, flags);
    }
    private static class Proxy implements de.renlalia.core.UDPPingService
    {
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
    }
  }
}
