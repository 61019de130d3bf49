/*
 * This file is auto-generated.  DO NOT MODIFY.
 */
package com.welvavex.empower.internal;
public interface IScioConfigurationListener extends android.os.IInterface
{
  /** Default implementation for IScioConfigurationListener. */
  public static class Default implements com.welvavex.empower.internal.IScioConfigurationListener
  {
    @Override public void configurationRegistered(com.welvavex.empower.ScioConfiguration config) throws android.os.RemoteException
    {
    }
    @Override public void configurationDeregistered(com.welvavex.empower.ScioConfiguration config) throws android.os.RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.welvavex.empower.internal.IScioConfigurationListener
  {
    private static final java.lang.String DESCRIPTOR = "com.welvavex.empower.internal.IScioConfigurationListener";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.welvavex.empower.internal.IScioConfigurationListener interface,
     * generating a proxy if needed.
     */
    public static com.welvavex.empower.internal.IScioConfigurationListener asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.welvavex.empower.internal.IScioConfigurationListener))) {
        return ((com.welvavex.empower.internal.IScioConfigurationListener)iin);
      }
      return new com.welvavex.empower.internal.IScioConfigurationListener.Stub.Proxy(obj);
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
        case TRANSACTION_configurationRegistered:
        {
          data.enforceInterface(descriptor);
          com.welvavex.empower.ScioConfiguration _arg0;
          if ((0!=data.readInt())) {
            _arg0 = com.welvavex.empower.ScioConfiguration.CREATOR.createFromParcel(data);
          }
          else {
            _arg0 = null;
          }
          this.configurationRegistered(_arg0);
          return true;
        }
        case TRANSACTION_configurationDeregistered:
        {
          data.enforceInterface(descriptor);
          com.welvavex.empower.ScioConfiguration _arg0;
          if ((0!=data.readInt())) {
            _arg0 = com.welvavex.empower.ScioConfiguration.CREATOR.createFromParcel(data);
          }
          else {
            _arg0 = null;
          }
          this.configurationDeregistered(_arg0);
          return true;
        }
        default:
        {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.welvavex.empower.internal.IScioConfigurationListener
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
      @Override public void configurationRegistered(com.welvavex.empower.ScioConfiguration config) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if ((config!=null)) {
            _data.writeInt(1);
            config.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          boolean _status = mRemote.transact(Stub.TRANSACTION_configurationRegistered, _data, null, android.os.IBinder.FLAG_ONEWAY);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().configurationRegistered(config);
            return;
          }
        }
        finally {
          _data.recycle();
        }
      }
      @Override public void configurationDeregistered(com.welvavex.empower.ScioConfiguration config) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if ((config!=null)) {
            _data.writeInt(1);
            config.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          boolean _status = mRemote.transact(Stub.TRANSACTION_configurationDeregistered, _data, null, android.os.IBinder.FLAG_ONEWAY);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().configurationDeregistered(config);
            return;
          }
        }
        finally {
          _data.recycle();
        }
      }
      public static com.welvavex.empower.internal.IScioConfigurationListener sDefaultImpl;
    }
    static final int TRANSACTION_configurationRegistered = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_configurationDeregistered = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    public static boolean setDefaultImpl(com.welvavex.empower.internal.IScioConfigurationListener impl) {
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static com.welvavex.empower.internal.IScioConfigurationListener getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public void configurationRegistered(com.welvavex.empower.ScioConfiguration config) throws android.os.RemoteException;
  public void configurationDeregistered(com.welvavex.empower.ScioConfiguration config) throws android.os.RemoteException;
}
