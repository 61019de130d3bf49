/*
 * This file is auto-generated.  DO NOT MODIFY.
 */
package com.welvavex.empower.internal;
/** A claimed module, as its agent sees it. */
public interface IAgentAdapter extends android.os.IInterface
{
  /** Default implementation for IAgentAdapter. */
  public static class Default implements com.welvavex.empower.internal.IAgentAdapter
  {
    @Override public void addScioConfigurationListener(com.welvavex.empower.internal.IScioConfigurationListener listener, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
    {
    }
    @Override public void removeScioConfigurationListener(com.welvavex.empower.internal.IScioConfigurationListener listener, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
    {
    }
    @Override public void clearProperties(com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
    {
    }
    @Override public com.welvavex.empower.ScioConfiguration[] getScioConfigurations(int filter, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
    {
      return null;
    }
    @Override public com.welvavex.empower.ModuleStatus getStatus(com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
    {
      return null;
    }
    @Override public void notifyAgentEnable(boolean onOff, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
    {
    }
    @Override public void notifyUnrecoverableError(java.lang.String errorCodeName, java.lang.String message, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
    {
    }
    @Override public com.welvavex.empower.internal.IScioHostPin registerScioConfiguration(android.os.IBinder clientEndpoint, com.welvavex.empower.ScioConfiguration config, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
    {
      return null;
    }
    @Override public void release(com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
    {
    }
    @Override public void setAirplaneModeSupport(boolean enable, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
    {
    }
    @Override public void setProperties(com.welvavex.empower.internal.HashMapWrapper properties, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
    {
    }
    @Override public void setVbusOnSuspend(boolean enable, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.welvavex.empower.internal.IAgentAdapter
  {
    private static final java.lang.String DESCRIPTOR = "com.welvavex.empower.internal.IAgentAdapter";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.welvavex.empower.internal.IAgentAdapter interface,
     * generating a proxy if needed.
     */
    public static com.welvavex.empower.internal.IAgentAdapter asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.welvavex.empower.internal.IAgentAdapter))) {
        return ((com.welvavex.empower.internal.IAgentAdapter)iin);
      }
      return new com.welvavex.empower.internal.IAgentAdapter.Stub.Proxy(obj);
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
        case TRANSACTION_addScioConfigurationListener:
        {
          data.enforceInterface(descriptor);
          com.welvavex.empower.internal.IScioConfigurationListener _arg0;
          _arg0 = com.welvavex.empower.internal.IScioConfigurationListener.Stub.asInterface(data.readStrongBinder());
          com.welvavex.empower.internal.RemoteCallResult _arg1;
          _arg1 = new com.welvavex.empower.internal.RemoteCallResult();
          this.addScioConfigurationListener(_arg0, _arg1);
          reply.writeNoException();
          if ((_arg1!=null)) {
            reply.writeInt(1);
            _arg1.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else {
            reply.writeInt(0);
          }
          return true;
        }
        case TRANSACTION_removeScioConfigurationListener:
        {
          data.enforceInterface(descriptor);
          com.welvavex.empower.internal.IScioConfigurationListener _arg0;
          _arg0 = com.welvavex.empower.internal.IScioConfigurationListener.Stub.asInterface(data.readStrongBinder());
          com.welvavex.empower.internal.RemoteCallResult _arg1;
          _arg1 = new com.welvavex.empower.internal.RemoteCallResult();
          this.removeScioConfigurationListener(_arg0, _arg1);
          reply.writeNoException();
          if ((_arg1!=null)) {
            reply.writeInt(1);
            _arg1.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else {
            reply.writeInt(0);
          }
          return true;
        }
        case TRANSACTION_clearProperties:
        {
          data.enforceInterface(descriptor);
          com.welvavex.empower.internal.RemoteCallResult _arg0;
          _arg0 = new com.welvavex.empower.internal.RemoteCallResult();
          this.clearProperties(_arg0);
          reply.writeNoException();
          if ((_arg0!=null)) {
            reply.writeInt(1);
            _arg0.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else {
            reply.writeInt(0);
          }
          return true;
        }
        case TRANSACTION_getScioConfigurations:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          com.welvavex.empower.internal.RemoteCallResult _arg1;
          _arg1 = new com.welvavex.empower.internal.RemoteCallResult();
          com.welvavex.empower.ScioConfiguration[] _result = this.getScioConfigurations(_arg0, _arg1);
          reply.writeNoException();
          reply.writeTypedArray(_result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          if ((_arg1!=null)) {
            reply.writeInt(1);
            _arg1.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else {
            reply.writeInt(0);
          }
          return true;
        }
        case TRANSACTION_getStatus:
        {
          data.enforceInterface(descriptor);
          com.welvavex.empower.internal.RemoteCallResult _arg0;
          _arg0 = new com.welvavex.empower.internal.RemoteCallResult();
          com.welvavex.empower.ModuleStatus _result = this.getStatus(_arg0);
          reply.writeNoException();
          if ((_result!=null)) {
            reply.writeInt(1);
            _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else {
            reply.writeInt(0);
          }
          if ((_arg0!=null)) {
            reply.writeInt(1);
            _arg0.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else {
            reply.writeInt(0);
          }
          return true;
        }
        case TRANSACTION_notifyAgentEnable:
        {
          data.enforceInterface(descriptor);
          boolean _arg0;
          _arg0 = (0!=data.readInt());
          com.welvavex.empower.internal.RemoteCallResult _arg1;
          _arg1 = new com.welvavex.empower.internal.RemoteCallResult();
          this.notifyAgentEnable(_arg0, _arg1);
          reply.writeNoException();
          if ((_arg1!=null)) {
            reply.writeInt(1);
            _arg1.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else {
            reply.writeInt(0);
          }
          return true;
        }
        case TRANSACTION_notifyUnrecoverableError:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _arg1;
          _arg1 = data.readString();
          com.welvavex.empower.internal.RemoteCallResult _arg2;
          _arg2 = new com.welvavex.empower.internal.RemoteCallResult();
          this.notifyUnrecoverableError(_arg0, _arg1, _arg2);
          reply.writeNoException();
          if ((_arg2!=null)) {
            reply.writeInt(1);
            _arg2.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else {
            reply.writeInt(0);
          }
          return true;
        }
        case TRANSACTION_registerScioConfiguration:
        {
          data.enforceInterface(descriptor);
          android.os.IBinder _arg0;
          _arg0 = data.readStrongBinder();
          com.welvavex.empower.ScioConfiguration _arg1;
          if ((0!=data.readInt())) {
            _arg1 = com.welvavex.empower.ScioConfiguration.CREATOR.createFromParcel(data);
          }
          else {
            _arg1 = null;
          }
          com.welvavex.empower.internal.RemoteCallResult _arg2;
          _arg2 = new com.welvavex.empower.internal.RemoteCallResult();
          com.welvavex.empower.internal.IScioHostPin _result = this.registerScioConfiguration(_arg0, _arg1, _arg2);
          reply.writeNoException();
          reply.writeStrongBinder((((_result!=null))?(_result.asBinder()):(null)));
          if ((_arg2!=null)) {
            reply.writeInt(1);
            _arg2.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else {
            reply.writeInt(0);
          }
          return true;
        }
        case TRANSACTION_release:
        {
          data.enforceInterface(descriptor);
          com.welvavex.empower.internal.RemoteCallResult _arg0;
          _arg0 = new com.welvavex.empower.internal.RemoteCallResult();
          this.release(_arg0);
          reply.writeNoException();
          if ((_arg0!=null)) {
            reply.writeInt(1);
            _arg0.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else {
            reply.writeInt(0);
          }
          return true;
        }
        case TRANSACTION_setAirplaneModeSupport:
        {
          data.enforceInterface(descriptor);
          boolean _arg0;
          _arg0 = (0!=data.readInt());
          com.welvavex.empower.internal.RemoteCallResult _arg1;
          _arg1 = new com.welvavex.empower.internal.RemoteCallResult();
          this.setAirplaneModeSupport(_arg0, _arg1);
          reply.writeNoException();
          if ((_arg1!=null)) {
            reply.writeInt(1);
            _arg1.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else {
            reply.writeInt(0);
          }
          return true;
        }
        case TRANSACTION_setProperties:
        {
          data.enforceInterface(descriptor);
          com.welvavex.empower.internal.HashMapWrapper _arg0;
          if ((0!=data.readInt())) {
            _arg0 = com.welvavex.empower.internal.HashMapWrapper.CREATOR.createFromParcel(data);
          }
          else {
            _arg0 = null;
          }
          com.welvavex.empower.internal.RemoteCallResult _arg1;
          _arg1 = new com.welvavex.empower.internal.RemoteCallResult();
          this.setProperties(_arg0, _arg1);
          reply.writeNoException();
          if ((_arg1!=null)) {
            reply.writeInt(1);
            _arg1.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else {
            reply.writeInt(0);
          }
          return true;
        }
        case TRANSACTION_setVbusOnSuspend:
        {
          data.enforceInterface(descriptor);
          boolean _arg0;
          _arg0 = (0!=data.readInt());
          com.welvavex.empower.internal.RemoteCallResult _arg1;
          _arg1 = new com.welvavex.empower.internal.RemoteCallResult();
          this.setVbusOnSuspend(_arg0, _arg1);
          reply.writeNoException();
          if ((_arg1!=null)) {
            reply.writeInt(1);
            _arg1.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else {
            reply.writeInt(0);
          }
          return true;
        }
        default:
        {
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.welvavex.empower.internal.IAgentAdapter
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
      @Override public void addScioConfigurationListener(com.welvavex.empower.internal.IScioConfigurationListener listener, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder((((listener!=null))?(listener.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_addScioConfigurationListener, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().addScioConfigurationListener(listener, res);
            return;
          }
          _reply.readException();
          if ((0!=_reply.readInt())) {
            res.readFromParcel(_reply);
          }
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void removeScioConfigurationListener(com.welvavex.empower.internal.IScioConfigurationListener listener, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder((((listener!=null))?(listener.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_removeScioConfigurationListener, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().removeScioConfigurationListener(listener, res);
            return;
          }
          _reply.readException();
          if ((0!=_reply.readInt())) {
            res.readFromParcel(_reply);
          }
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void clearProperties(com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_clearProperties, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().clearProperties(res);
            return;
          }
          _reply.readException();
          if ((0!=_reply.readInt())) {
            res.readFromParcel(_reply);
          }
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public com.welvavex.empower.ScioConfiguration[] getScioConfigurations(int filter, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.welvavex.empower.ScioConfiguration[] _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(filter);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getScioConfigurations, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getScioConfigurations(filter, res);
          }
          _reply.readException();
          _result = _reply.createTypedArray(com.welvavex.empower.ScioConfiguration.CREATOR);
          if ((0!=_reply.readInt())) {
            res.readFromParcel(_reply);
          }
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public com.welvavex.empower.ModuleStatus getStatus(com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.welvavex.empower.ModuleStatus _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getStatus, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getStatus(res);
          }
          _reply.readException();
          if ((0!=_reply.readInt())) {
            _result = com.welvavex.empower.ModuleStatus.CREATOR.createFromParcel(_reply);
          }
          else {
            _result = null;
          }
          if ((0!=_reply.readInt())) {
            res.readFromParcel(_reply);
          }
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void notifyAgentEnable(boolean onOff, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(((onOff)?(1):(0)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_notifyAgentEnable, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().notifyAgentEnable(onOff, res);
            return;
          }
          _reply.readException();
          if ((0!=_reply.readInt())) {
            res.readFromParcel(_reply);
          }
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void notifyUnrecoverableError(java.lang.String errorCodeName, java.lang.String message, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(errorCodeName);
          _data.writeString(message);
          boolean _status = mRemote.transact(Stub.TRANSACTION_notifyUnrecoverableError, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().notifyUnrecoverableError(errorCodeName, message, res);
            return;
          }
          _reply.readException();
          if ((0!=_reply.readInt())) {
            res.readFromParcel(_reply);
          }
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public com.welvavex.empower.internal.IScioHostPin registerScioConfiguration(android.os.IBinder clientEndpoint, com.welvavex.empower.ScioConfiguration config, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.welvavex.empower.internal.IScioHostPin _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder(clientEndpoint);
          if ((config!=null)) {
            _data.writeInt(1);
            config.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          boolean _status = mRemote.transact(Stub.TRANSACTION_registerScioConfiguration, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().registerScioConfiguration(clientEndpoint, config, res);
          }
          _reply.readException();
          _result = com.welvavex.empower.internal.IScioHostPin.Stub.asInterface(_reply.readStrongBinder());
          if ((0!=_reply.readInt())) {
            res.readFromParcel(_reply);
          }
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public void release(com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_release, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().release(res);
            return;
          }
          _reply.readException();
          if ((0!=_reply.readInt())) {
            res.readFromParcel(_reply);
          }
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void setAirplaneModeSupport(boolean enable, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(((enable)?(1):(0)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_setAirplaneModeSupport, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().setAirplaneModeSupport(enable, res);
            return;
          }
          _reply.readException();
          if ((0!=_reply.readInt())) {
            res.readFromParcel(_reply);
          }
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void setProperties(com.welvavex.empower.internal.HashMapWrapper properties, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if ((properties!=null)) {
            _data.writeInt(1);
            properties.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          boolean _status = mRemote.transact(Stub.TRANSACTION_setProperties, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().setProperties(properties, res);
            return;
          }
          _reply.readException();
          if ((0!=_reply.readInt())) {
            res.readFromParcel(_reply);
          }
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void setVbusOnSuspend(boolean enable, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(((enable)?(1):(0)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_setVbusOnSuspend, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().setVbusOnSuspend(enable, res);
            return;
          }
          _reply.readException();
          if ((0!=_reply.readInt())) {
            res.readFromParcel(_reply);
          }
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      public static com.welvavex.empower.internal.IAgentAdapter sDefaultImpl;
    }
    static final int TRANSACTION_addScioConfigurationListener = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_removeScioConfigurationListener = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_clearProperties = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_getScioConfigurations = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_getStatus = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_notifyAgentEnable = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
    static final int TRANSACTION_notifyUnrecoverableError = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
    static final int TRANSACTION_registerScioConfiguration = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
    static final int TRANSACTION_release = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
    static final int TRANSACTION_setAirplaneModeSupport = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
    static final int TRANSACTION_setProperties = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
    static final int TRANSACTION_setVbusOnSuspend = (android.os.IBinder.FIRST_CALL_TRANSACTION + 11);
    public static boolean setDefaultImpl(com.welvavex.empower.internal.IAgentAdapter impl) {
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static com.welvavex.empower.internal.IAgentAdapter getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public void addScioConfigurationListener(com.welvavex.empower.internal.IScioConfigurationListener listener, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException;
  public void removeScioConfigurationListener(com.welvavex.empower.internal.IScioConfigurationListener listener, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException;
  public void clearProperties(com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException;
  public com.welvavex.empower.ScioConfiguration[] getScioConfigurations(int filter, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException;
  public com.welvavex.empower.ModuleStatus getStatus(com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException;
  public void notifyAgentEnable(boolean onOff, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException;
  public void notifyUnrecoverableError(java.lang.String errorCodeName, java.lang.String message, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException;
  public com.welvavex.empower.internal.IScioHostPin registerScioConfiguration(android.os.IBinder clientEndpoint, com.welvavex.empower.ScioConfiguration config, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException;
  public void release(com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException;
  public void setAirplaneModeSupport(boolean enable, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException;
  public void setProperties(com.welvavex.empower.internal.HashMapWrapper properties, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException;
  public void setVbusOnSuspend(boolean enable, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException;
}
