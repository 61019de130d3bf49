/*
 * This file is auto-generated.  DO NOT MODIFY.
 */
package com.welvavex.empower.internal;
public interface IScioLevelListener extends android.os.IInterface
{
  /** Default implementation for IScioLevelListener. */
  public static class Default implements com.welvavex.empower.internal.IScioLevelListener
  {
    @Override public void levelChanged(int channel, boolean level) throws android.os.RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.welvavex.empower.internal.IScioLevelListener
  {
    private static final java.lang.String DESCRIPTOR = "com.welvavex.empower.internal.IScioLevelListener";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.welvavex.empower.internal.IScioLevelListener interface,
     * generating a proxy if needed.
     */
    public static com.welvavex.empower.internal.IScioLevelListener asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.welvavex.empower.internal.IScioLevelListener))) {
        return ((com.welvavex.empower.internal.IScioLevelListener)iin);
      }
      return new com.welvavex.empower.internal.IScioLevelListener.Stub.Proxy(obj);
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
        case TRANSACTION_levelChanged:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          boolean _arg1;
          _arg1 = (0!=data.readInt());
          this.levelChanged(_arg0, _arg1);
          return true;
        }
        default:
        {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.welvavex.empower.internal.IScioLevelListener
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
      @Override public void levelChanged(int channel, boolean level) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(channel);
          _data.writeInt(((level)?(1):(0)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_levelChanged, _data, null, android.os.IBinder.FLAG_ONEWAY);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().levelChanged(channel, level);
            return;
          }
        }
        finally {
          _data.recycle();
        }
      }
      public static com.welvavex.empower.internal.IScioLevelListener sDefaultImpl;
    }
    static final int TRANSACTION_levelChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    public static boolean setDefaultImpl(com.welvavex.empower.internal.IScioLevelListener impl) {
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static com.welvavex.empower.internal.IScioLevelListener getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public void levelChanged(int channel, boolean level) throws android.os.RemoteException;
}
