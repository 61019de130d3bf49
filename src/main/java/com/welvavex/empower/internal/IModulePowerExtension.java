/*
 * This file is auto-generated.  DO NOT MODIFY.
 */
package com.welvavex.empower.internal;
/** Power events of a claimed module; state names are ModuleStatus.DetailedState names. */
public interface IModulePowerExtension extends android.os.IInterface
{
  /** Default implementation for IModulePowerExtension. */
  public static class Default implements com.welvavex.empower.internal.IModulePowerExtension
  {
    @Override public void postPowerOn() throws android.os.RemoteException
    {
    }
    @Override public void prePowerOff() throws android.os.RemoteException
    {
    }
    @Override public void stateChanged(java.lang.String oldState, java.lang.String newState) throws android.os.RemoteException
    {
    }
    @Override public void stateChanging(java.lang.String oldState, java.lang.String newState) throws android.os.RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.welvavex.empower.internal.IModulePowerExtension
  {
    private static final java.lang.String DESCRIPTOR = "com.welvavex.empower.internal.IModulePowerExtension";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.welvavex.empower.internal.IModulePowerExtension interface,
     * generating a proxy if needed.
     */
    public static com.welvavex.empower.internal.IModulePowerExtension asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.welvavex.empower.internal.IModulePowerExtension))) {
        return ((com.welvavex.empower.internal.IModulePowerExtension)iin);
      }
      return new com.welvavex.empower.internal.IModulePowerExtension.Stub.Proxy(obj);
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
        case TRANSACTION_postPowerOn:
        {
          data.enforceInterface(descriptor);
          this.postPowerOn();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_prePowerOff:
        {
          data.enforceInterface(descriptor);
          this.prePowerOff();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_stateChanged:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _arg1;
          _arg1 = data.readString();
          this.stateChanged(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_stateChanging:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _arg1;
          _arg1 = data.readString();
          this.stateChanging(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        default:
        {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.welvavex.empower.internal.IModulePowerExtension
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
      @Override public void postPowerOn() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_postPowerOn, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().postPowerOn();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void prePowerOff() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_prePowerOff, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().prePowerOff();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void stateChanged(java.lang.String oldState, java.lang.String newState) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(oldState);
          _data.writeString(newState);
          boolean _status = mRemote.transact(Stub.TRANSACTION_stateChanged, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().stateChanged(oldState, newState);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void stateChanging(java.lang.String oldState, java.lang.String newState) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(oldState);
          _data.writeString(newState);
          boolean _status = mRemote.transact(Stub.TRANSACTION_stateChanging, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().stateChanging(oldState, newState);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public static com.welvavex.empower.internal.IModulePowerExtension sDefaultImpl;
    }
    static final int TRANSACTION_postPowerOn = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_prePowerOff = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_stateChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_stateChanging = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    public static boolean setDefaultImpl(com.welvavex.empower.internal.IModulePowerExtension impl) {
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static com.welvavex.empower.internal.IModulePowerExtension getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public void postPowerOn() throws android.os.RemoteException;
  public void prePowerOff() throws android.os.RemoteException;
  public void stateChanged(java.lang.String oldState, java.lang.String newState) throws android.os.RemoteException;
  public void stateChanging(java.lang.String oldState, java.lang.String newState) throws android.os.RemoteException;
}
