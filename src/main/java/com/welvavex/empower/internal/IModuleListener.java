/*
 * This file is auto-generated.  DO NOT MODIFY.
 */
package com.welvavex.empower.internal;
public interface IModuleListener extends android.os.IInterface
{
  /** Default implementation for IModuleListener. */
  public static class Default implements com.welvavex.empower.internal.IModuleListener
  {
    @Override public void propertiesChanged(int bayIndex, com.welvavex.empower.internal.HashMapWrapper properties) throws android.os.RemoteException
    {
    }
    @Override public void statusChanged(int bayIndex, com.welvavex.empower.ModuleStatus status) throws android.os.RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.welvavex.empower.internal.IModuleListener
  {
    private static final java.lang.String DESCRIPTOR = "com.welvavex.empower.internal.IModuleListener";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.welvavex.empower.internal.IModuleListener interface,
     * generating a proxy if needed.
     */
    public static com.welvavex.empower.internal.IModuleListener asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.welvavex.empower.internal.IModuleListener))) {
        return ((com.welvavex.empower.internal.IModuleListener)iin);
      }
      return new com.welvavex.empower.internal.IModuleListener.Stub.Proxy(obj);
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
        case TRANSACTION_propertiesChanged:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          com.welvavex.empower.internal.HashMapWrapper _arg1;
          if ((0!=data.readInt())) {
            _arg1 = com.welvavex.empower.internal.HashMapWrapper.CREATOR.createFromParcel(data);
          }
          else {
            _arg1 = null;
          }
          this.propertiesChanged(_arg0, _arg1);
          return true;
        }
        case TRANSACTION_statusChanged:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          com.welvavex.empower.ModuleStatus _arg1;
          if ((0!=data.readInt())) {
            _arg1 = com.welvavex.empower.ModuleStatus.CREATOR.createFromParcel(data);
          }
          else {
            _arg1 = null;
          }
          this.statusChanged(_arg0, _arg1);
          return true;
        }
        default:
        {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.welvavex.empower.internal.IModuleListener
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
      @Override public void propertiesChanged(int bayIndex, com.welvavex.empower.internal.HashMapWrapper properties) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(bayIndex);
          if ((properties!=null)) {
            _data.writeInt(1);
            properties.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          boolean _status = mRemote.transact(Stub.TRANSACTION_propertiesChanged, _data, null, android.os.IBinder.FLAG_ONEWAY);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().propertiesChanged(bayIndex, properties);
            return;
          }
        }
        finally {
          _data.recycle();
        }
      }
      @Override public void statusChanged(int bayIndex, com.welvavex.empower.ModuleStatus status) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(bayIndex);
          if ((status!=null)) {
            _data.writeInt(1);
            status.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          boolean _status = mRemote.transact(Stub.TRANSACTION_statusChanged, _data, null, android.os.IBinder.FLAG_ONEWAY);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().statusChanged(bayIndex, status);
            return;
          }
        }
        finally {
          _data.recycle();
        }
      }
      public static com.welvavex.empower.internal.IModuleListener sDefaultImpl;
    }
    static final int TRANSACTION_propertiesChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_statusChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    public static boolean setDefaultImpl(com.welvavex.empower.internal.IModuleListener impl) {
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static com.welvavex.empower.internal.IModuleListener getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public void propertiesChanged(int bayIndex, com.welvavex.empower.internal.HashMapWrapper properties) throws android.os.RemoteException;
  public void statusChanged(int bayIndex, com.welvavex.empower.ModuleStatus status) throws android.os.RemoteException;
}
