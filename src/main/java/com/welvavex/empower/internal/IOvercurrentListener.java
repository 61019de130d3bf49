/*
 * This file is auto-generated.  DO NOT MODIFY.
 */
package com.welvavex.empower.internal;
public interface IOvercurrentListener extends android.os.IInterface
{
  /** Default implementation for IOvercurrentListener. */
  public static class Default implements com.welvavex.empower.internal.IOvercurrentListener
  {
    @Override public void globalOcChanged(boolean overcurrent) throws android.os.RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.welvavex.empower.internal.IOvercurrentListener
  {
    private static final java.lang.String DESCRIPTOR = "com.welvavex.empower.internal.IOvercurrentListener";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.welvavex.empower.internal.IOvercurrentListener interface,
     * generating a proxy if needed.
     */
    public static com.welvavex.empower.internal.IOvercurrentListener asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.welvavex.empower.internal.IOvercurrentListener))) {
        return ((com.welvavex.empower.internal.IOvercurrentListener)iin);
      }
      return new com.welvavex.empower.internal.IOvercurrentListener.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      switch (code)
      {
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_globalOcChanged:
        {
          data.enforceInterface(descriptor);
          boolean _arg0;
          _arg0 = (0!=data.readInt());
          this.globalOcChanged(_arg0);
          return true;
        }
        default:
        {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.welvavex.empower.internal.IOvercurrentListener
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
      @Override public void globalOcChanged(boolean overcurrent) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(((overcurrent)?(1):(0)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_globalOcChanged, _data, null, android.os.IBinder.FLAG_ONEWAY);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().globalOcChanged(overcurrent);
            return;
          }
        }
        finally {
          _data.recycle();
        }
      }
      public static com.welvavex.empower.internal.IOvercurrentListener sDefaultImpl;
    }
    static final int TRANSACTION_globalOcChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    public static boolean setDefaultImpl(com.welvavex.empower.internal.IOvercurrentListener impl) {
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static com.welvavex.empower.internal.IOvercurrentListener getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public void globalOcChanged(boolean overcurrent) throws android.os.RemoteException;
}
