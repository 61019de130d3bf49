/*
 * This file is auto-generated.  DO NOT MODIFY.
 */
package com.welvavex.empower.uart.internal;
public interface IAvailabilityCallback extends android.os.IInterface
{
  /** Default implementation for IAvailabilityCallback. */
  public static class Default implements com.welvavex.empower.uart.internal.IAvailabilityCallback
  {
    @Override public void onDeviceAvailable(com.welvavex.empower.uart.UartDeviceInfo devInfo) throws android.os.RemoteException
    {
    }
    @Override public void onDeviceRemoved(com.welvavex.empower.uart.UartDeviceInfo devInfo) throws android.os.RemoteException
    {
    }
    @Override public void onDeviceUnavailable(com.welvavex.empower.uart.UartDeviceInfo devInfo) throws android.os.RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.welvavex.empower.uart.internal.IAvailabilityCallback
  {
    private static final java.lang.String DESCRIPTOR = "com.welvavex.empower.uart.internal.IAvailabilityCallback";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.welvavex.empower.uart.internal.IAvailabilityCallback interface,
     * generating a proxy if needed.
     */
    public static com.welvavex.empower.uart.internal.IAvailabilityCallback asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.welvavex.empower.uart.internal.IAvailabilityCallback))) {
        return ((com.welvavex.empower.uart.internal.IAvailabilityCallback)iin);
      }
      return new com.welvavex.empower.uart.internal.IAvailabilityCallback.Stub.Proxy(obj);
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
        case TRANSACTION_onDeviceAvailable:
        {
          data.enforceInterface(descriptor);
          com.welvavex.empower.uart.UartDeviceInfo _arg0;
          if ((0!=data.readInt())) {
            _arg0 = com.welvavex.empower.uart.UartDeviceInfo.CREATOR.createFromParcel(data);
          }
          else {
            _arg0 = null;
          }
          this.onDeviceAvailable(_arg0);
          return true;
        }
        case TRANSACTION_onDeviceRemoved:
        {
          data.enforceInterface(descriptor);
          com.welvavex.empower.uart.UartDeviceInfo _arg0;
          if ((0!=data.readInt())) {
            _arg0 = com.welvavex.empower.uart.UartDeviceInfo.CREATOR.createFromParcel(data);
          }
          else {
            _arg0 = null;
          }
          this.onDeviceRemoved(_arg0);
          return true;
        }
        case TRANSACTION_onDeviceUnavailable:
        {
          data.enforceInterface(descriptor);
          com.welvavex.empower.uart.UartDeviceInfo _arg0;
          if ((0!=data.readInt())) {
            _arg0 = com.welvavex.empower.uart.UartDeviceInfo.CREATOR.createFromParcel(data);
          }
          else {
            _arg0 = null;
          }
          this.onDeviceUnavailable(_arg0);
          return true;
        }
        default:
        {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.welvavex.empower.uart.internal.IAvailabilityCallback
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
      @Override public void onDeviceAvailable(com.welvavex.empower.uart.UartDeviceInfo devInfo) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if ((devInfo!=null)) {
            _data.writeInt(1);
            devInfo.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          boolean _status = mRemote.transact(Stub.TRANSACTION_onDeviceAvailable, _data, null, android.os.IBinder.FLAG_ONEWAY);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().onDeviceAvailable(devInfo);
            return;
          }
        }
        finally {
          _data.recycle();
        }
      }
      @Override public void onDeviceRemoved(com.welvavex.empower.uart.UartDeviceInfo devInfo) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if ((devInfo!=null)) {
            _data.writeInt(1);
            devInfo.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          boolean _status = mRemote.transact(Stub.TRANSACTION_onDeviceRemoved, _data, null, android.os.IBinder.FLAG_ONEWAY);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().onDeviceRemoved(devInfo);
            return;
          }
        }
        finally {
          _data.recycle();
        }
      }
      @Override public void onDeviceUnavailable(com.welvavex.empower.uart.UartDeviceInfo devInfo) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if ((devInfo!=null)) {
            _data.writeInt(1);
            devInfo.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          boolean _status = mRemote.transact(Stub.TRANSACTION_onDeviceUnavailable, _data, null, android.os.IBinder.FLAG_ONEWAY);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().onDeviceUnavailable(devInfo);
            return;
          }
        }
        finally {
          _data.recycle();
        }
      }
      public static com.welvavex.empower.uart.internal.IAvailabilityCallback sDefaultImpl;
    }
    static final int TRANSACTION_onDeviceAvailable = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_onDeviceRemoved = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_onDeviceUnavailable = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    public static boolean setDefaultImpl(com.welvavex.empower.uart.internal.IAvailabilityCallback impl) {
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static com.welvavex.empower.uart.internal.IAvailabilityCallback getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public void onDeviceAvailable(com.welvavex.empower.uart.UartDeviceInfo devInfo) throws android.os.RemoteException;
  public void onDeviceRemoved(com.welvavex.empower.uart.UartDeviceInfo devInfo) throws android.os.RemoteException;
  public void onDeviceUnavailable(com.welvavex.empower.uart.UartDeviceInfo devInfo) throws android.os.RemoteException;
}
