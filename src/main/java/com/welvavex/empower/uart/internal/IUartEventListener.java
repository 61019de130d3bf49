/*
 * This file is auto-generated.  DO NOT MODIFY.
 */
package com.welvavex.empower.uart.internal;
public interface IUartEventListener extends android.os.IInterface
{
  /** Default implementation for IUartEventListener. */
  public static class Default implements com.welvavex.empower.uart.internal.IUartEventListener
  {
    @Override public void onBytesAvailable(int count) throws android.os.RemoteException
    {
    }
    @Override public void onLineStatusChanged(int lineStatus) throws android.os.RemoteException
    {
    }
    @Override public void onModemStatusChanged(int modemStatus) throws android.os.RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.welvavex.empower.uart.internal.IUartEventListener
  {
    private static final java.lang.String DESCRIPTOR = "com.welvavex.empower.uart.internal.IUartEventListener";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.welvavex.empower.uart.internal.IUartEventListener interface,
     * generating a proxy if needed.
     */
    public static com.welvavex.empower.uart.internal.IUartEventListener asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.welvavex.empower.uart.internal.IUartEventListener))) {
        return ((com.welvavex.empower.uart.internal.IUartEventListener)iin);
      }
      return new com.welvavex.empower.uart.internal.IUartEventListener.Stub.Proxy(obj);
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
        case TRANSACTION_onBytesAvailable:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          this.onBytesAvailable(_arg0);
          return true;
        }
        case TRANSACTION_onLineStatusChanged:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          this.onLineStatusChanged(_arg0);
          return true;
        }
        case TRANSACTION_onModemStatusChanged:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          this.onModemStatusChanged(_arg0);
          return true;
        }
        default:
        {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.welvavex.empower.uart.internal.IUartEventListener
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
      @Override public void onBytesAvailable(int count) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(count);
          boolean _status = mRemote.transact(Stub.TRANSACTION_onBytesAvailable, _data, null, android.os.IBinder.FLAG_ONEWAY);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().onBytesAvailable(count);
            return;
          }
        }
        finally {
          _data.recycle();
        }
      }
      @Override public void onLineStatusChanged(int lineStatus) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(lineStatus);
          boolean _status = mRemote.transact(Stub.TRANSACTION_onLineStatusChanged, _data, null, android.os.IBinder.FLAG_ONEWAY);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().onLineStatusChanged(lineStatus);
            return;
          }
        }
        finally {
          _data.recycle();
        }
      }
      @Override public void onModemStatusChanged(int modemStatus) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(modemStatus);
          boolean _status = mRemote.transact(Stub.TRANSACTION_onModemStatusChanged, _data, null, android.os.IBinder.FLAG_ONEWAY);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().onModemStatusChanged(modemStatus);
            return;
          }
        }
        finally {
          _data.recycle();
        }
      }
      public static com.welvavex.empower.uart.internal.IUartEventListener sDefaultImpl;
    }
    static final int TRANSACTION_onBytesAvailable = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_onLineStatusChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_onModemStatusChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    public static boolean setDefaultImpl(com.welvavex.empower.uart.internal.IUartEventListener impl) {
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static com.welvavex.empower.uart.internal.IUartEventListener getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public void onBytesAvailable(int count) throws android.os.RemoteException;
  public void onLineStatusChanged(int lineStatus) throws android.os.RemoteException;
  public void onModemStatusChanged(int modemStatus) throws android.os.RemoteException;
}
