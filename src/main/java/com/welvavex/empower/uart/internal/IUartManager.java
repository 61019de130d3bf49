/*
 * This file is auto-generated.  DO NOT MODIFY.
 */
package com.welvavex.empower.uart.internal;
/** The UART manager service: UART devices of the module bays. */
public interface IUartManager extends android.os.IInterface
{
  /** Default implementation for IUartManager. */
  public static class Default implements com.welvavex.empower.uart.internal.IUartManager
  {
    @Override public com.welvavex.empower.uart.UartDeviceInfo[] getDeviceInfoList() throws android.os.RemoteException
    {
      return null;
    }
    @Override public int getVersion() throws android.os.RemoteException
    {
      return 0;
    }
    @Override public boolean isDeviceAvailable(com.welvavex.empower.uart.UartDeviceInfo devInfo) throws android.os.RemoteException
    {
      return false;
    }
    @Override public com.welvavex.empower.uart.internal.IUartDevice openDevice(com.welvavex.empower.uart.UartDeviceInfo devInfo, int baudRate, java.lang.String dataBits, java.lang.String parity, java.lang.String stopBits, java.lang.String flowControl, int flowValue1, int flowValue2, android.os.IBinder clientToken) throws android.os.RemoteException
    {
      return null;
    }
    @Override public void registerAvailabilityCallback(com.welvavex.empower.uart.internal.IAvailabilityCallback callback) throws android.os.RemoteException
    {
    }
    @Override public void unregisterAvailabilityCallback(com.welvavex.empower.uart.internal.IAvailabilityCallback callback) throws android.os.RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.welvavex.empower.uart.internal.IUartManager
  {
    private static final java.lang.String DESCRIPTOR = "com.welvavex.empower.uart.internal.IUartManager";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.welvavex.empower.uart.internal.IUartManager interface,
     * generating a proxy if needed.
     */
    public static com.welvavex.empower.uart.internal.IUartManager asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.welvavex.empower.uart.internal.IUartManager))) {
        return ((com.welvavex.empower.uart.internal.IUartManager)iin);
      }
      return new com.welvavex.empower.uart.internal.IUartManager.Stub.Proxy(obj);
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
        case TRANSACTION_getDeviceInfoList:
        {
          data.enforceInterface(descriptor);
          com.welvavex.empower.uart.UartDeviceInfo[] _result = this.getDeviceInfoList();
          reply.writeNoException();
          reply.writeTypedArray(_result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          return true;
        }
        case TRANSACTION_getVersion:
        {
          data.enforceInterface(descriptor);
          int _result = this.getVersion();
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_isDeviceAvailable:
        {
          data.enforceInterface(descriptor);
          com.welvavex.empower.uart.UartDeviceInfo _arg0;
          if ((0!=data.readInt())) {
            _arg0 = com.welvavex.empower.uart.UartDeviceInfo.CREATOR.createFromParcel(data);
          }
          else {
            _arg0 = null;
          }
          boolean _result = this.isDeviceAvailable(_arg0);
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_openDevice:
        {
          data.enforceInterface(descriptor);
          com.welvavex.empower.uart.UartDeviceInfo _arg0;
          if ((0!=data.readInt())) {
            _arg0 = com.welvavex.empower.uart.UartDeviceInfo.CREATOR.createFromParcel(data);
          }
          else {
            _arg0 = null;
          }
          int _arg1;
          _arg1 = data.readInt();
          java.lang.String _arg2;
          _arg2 = data.readString();
          java.lang.String _arg3;
          _arg3 = data.readString();
          java.lang.String _arg4;
          _arg4 = data.readString();
          java.lang.String _arg5;
          _arg5 = data.readString();
          int _arg6;
          _arg6 = data.readInt();
          int _arg7;
          _arg7 = data.readInt();
          android.os.IBinder _arg8;
          _arg8 = data.readStrongBinder();
          com.welvavex.empower.uart.internal.IUartDevice _result = this.openDevice(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7, _arg8);
          reply.writeNoException();
          reply.writeStrongBinder((((_result!=null))?(_result.asBinder()):(null)));
          return true;
        }
        case TRANSACTION_registerAvailabilityCallback:
        {
          data.enforceInterface(descriptor);
          com.welvavex.empower.uart.internal.IAvailabilityCallback _arg0;
          _arg0 = com.welvavex.empower.uart.internal.IAvailabilityCallback.Stub.asInterface(data.readStrongBinder());
          this.registerAvailabilityCallback(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_unregisterAvailabilityCallback:
        {
          data.enforceInterface(descriptor);
          com.welvavex.empower.uart.internal.IAvailabilityCallback _arg0;
          _arg0 = com.welvavex.empower.uart.internal.IAvailabilityCallback.Stub.asInterface(data.readStrongBinder());
          this.unregisterAvailabilityCallback(_arg0);
          reply.writeNoException();
          return true;
        }
        default:
        {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.welvavex.empower.uart.internal.IUartManager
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
      @Override public com.welvavex.empower.uart.UartDeviceInfo[] getDeviceInfoList() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.welvavex.empower.uart.UartDeviceInfo[] _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getDeviceInfoList, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getDeviceInfoList();
          }
          _reply.readException();
          _result = _reply.createTypedArray(com.welvavex.empower.uart.UartDeviceInfo.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public int getVersion() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getVersion, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getVersion();
          }
          _reply.readException();
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public boolean isDeviceAvailable(com.welvavex.empower.uart.UartDeviceInfo devInfo) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if ((devInfo!=null)) {
            _data.writeInt(1);
            devInfo.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          boolean _status = mRemote.transact(Stub.TRANSACTION_isDeviceAvailable, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().isDeviceAvailable(devInfo);
          }
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public com.welvavex.empower.uart.internal.IUartDevice openDevice(com.welvavex.empower.uart.UartDeviceInfo devInfo, int baudRate, java.lang.String dataBits, java.lang.String parity, java.lang.String stopBits, java.lang.String flowControl, int flowValue1, int flowValue2, android.os.IBinder clientToken) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.welvavex.empower.uart.internal.IUartDevice _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if ((devInfo!=null)) {
            _data.writeInt(1);
            devInfo.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          _data.writeInt(baudRate);
          _data.writeString(dataBits);
          _data.writeString(parity);
          _data.writeString(stopBits);
          _data.writeString(flowControl);
          _data.writeInt(flowValue1);
          _data.writeInt(flowValue2);
          _data.writeStrongBinder(clientToken);
          boolean _status = mRemote.transact(Stub.TRANSACTION_openDevice, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().openDevice(devInfo, baudRate, dataBits, parity, stopBits, flowControl, flowValue1, flowValue2, clientToken);
          }
          _reply.readException();
          _result = com.welvavex.empower.uart.internal.IUartDevice.Stub.asInterface(_reply.readStrongBinder());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void registerAvailabilityCallback(com.welvavex.empower.uart.internal.IAvailabilityCallback callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_registerAvailabilityCallback, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().registerAvailabilityCallback(callback);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void unregisterAvailabilityCallback(com.welvavex.empower.uart.internal.IAvailabilityCallback callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_unregisterAvailabilityCallback, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().unregisterAvailabilityCallback(callback);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public static com.welvavex.empower.uart.internal.IUartManager sDefaultImpl;
    }
    static final int TRANSACTION_getDeviceInfoList = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_getVersion = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_isDeviceAvailable = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_openDevice = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_registerAvailabilityCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_unregisterAvailabilityCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
    public static boolean setDefaultImpl(com.welvavex.empower.uart.internal.IUartManager impl) {
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static com.welvavex.empower.uart.internal.IUartManager getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public com.welvavex.empower.uart.UartDeviceInfo[] getDeviceInfoList() throws android.os.RemoteException;
  public int getVersion() throws android.os.RemoteException;
  public boolean isDeviceAvailable(com.welvavex.empower.uart.UartDeviceInfo devInfo) throws android.os.RemoteException;
  public com.welvavex.empower.uart.internal.IUartDevice openDevice(com.welvavex.empower.uart.UartDeviceInfo devInfo, int baudRate, java.lang.String dataBits, java.lang.String parity, java.lang.String stopBits, java.lang.String flowControl, int flowValue1, int flowValue2, android.os.IBinder clientToken) throws android.os.RemoteException;
  public void registerAvailabilityCallback(com.welvavex.empower.uart.internal.IAvailabilityCallback callback) throws android.os.RemoteException;
  public void unregisterAvailabilityCallback(com.welvavex.empower.uart.internal.IAvailabilityCallback callback) throws android.os.RemoteException;
}
