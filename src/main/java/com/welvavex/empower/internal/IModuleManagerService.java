/*
 * This file is auto-generated.  DO NOT MODIFY.
 */
package com.welvavex.empower.internal;
/** The module manager service: module bays, module status and properties, claiming a module. */
public interface IModuleManagerService extends android.os.IInterface
{
  /** Default implementation for IModuleManagerService. */
  public static class Default implements com.welvavex.empower.internal.IModuleManagerService
  {
    @Override public int getModuleBayCount() throws android.os.RemoteException
    {
      return 0;
    }
    @Override public int getModuleBayIndex(android.hardware.usb.UsbDevice usbDevice) throws android.os.RemoteException
    {
      return 0;
    }
    @Override public void addModuleListener(int bayIndex, com.welvavex.empower.internal.IModuleListener listener, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
    {
    }
    @Override public void removeModuleListener(int bayIndex, com.welvavex.empower.internal.IModuleListener listener, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
    {
    }
    @Override public void addOvercurrentListener(com.welvavex.empower.internal.IOvercurrentListener listener, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
    {
    }
    @Override public void removeOvercurrentListener(com.welvavex.empower.internal.IOvercurrentListener listener, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
    {
    }
    @Override public com.welvavex.empower.internal.IAgentAdapter claimModule(android.os.IBinder claimToken, int bayIndex, java.lang.String credentialsXml, com.welvavex.empower.internal.IModulePowerExtension powerExtension, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
    {
      return null;
    }
    @Override public com.welvavex.empower.internal.HashMapWrapper getModuleProperties(int bayIndex, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
    {
      return null;
    }
    @Override public com.welvavex.empower.ModuleStatus getModuleStatus(int bayIndex, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
    {
      return null;
    }
    @Override public boolean getOvercurrentStatus(com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
    {
      return false;
    }
    @Override public boolean isPpsAvailable(int bayIndex, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
    {
      return false;
    }
    @Override public void notifyUserEnable(int bayIndex, boolean userEnable, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
    {
    }
    @Override public boolean setFakeOvercurrentStatus(boolean overcurrent, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
    {
      return false;
    }
    @Override public boolean setFakePortAttachedStatus(int bayIndex, boolean attached, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
    {
      return false;
    }
    @Override public boolean setFakePortOvercurrentStatus(int bayIndex, boolean overcurrent, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
    {
      return false;
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.welvavex.empower.internal.IModuleManagerService
  {
    private static final java.lang.String DESCRIPTOR = "com.welvavex.empower.internal.IModuleManagerService";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.welvavex.empower.internal.IModuleManagerService interface,
     * generating a proxy if needed.
     */
    public static com.welvavex.empower.internal.IModuleManagerService asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.welvavex.empower.internal.IModuleManagerService))) {
        return ((com.welvavex.empower.internal.IModuleManagerService)iin);
      }
      return new com.welvavex.empower.internal.IModuleManagerService.Stub.Proxy(obj);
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
        case TRANSACTION_getModuleBayCount:
        {
          data.enforceInterface(descriptor);
          int _result = this.getModuleBayCount();
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_getModuleBayIndex:
        {
          data.enforceInterface(descriptor);
          android.hardware.usb.UsbDevice _arg0;
          if ((0!=data.readInt())) {
            _arg0 = android.hardware.usb.UsbDevice.CREATOR.createFromParcel(data);
          }
          else {
            _arg0 = null;
          }
          int _result = this.getModuleBayIndex(_arg0);
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_addModuleListener:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          com.welvavex.empower.internal.IModuleListener _arg1;
          _arg1 = com.welvavex.empower.internal.IModuleListener.Stub.asInterface(data.readStrongBinder());
          com.welvavex.empower.internal.RemoteCallResult _arg2;
          _arg2 = new com.welvavex.empower.internal.RemoteCallResult();
          this.addModuleListener(_arg0, _arg1, _arg2);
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
        case TRANSACTION_removeModuleListener:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          com.welvavex.empower.internal.IModuleListener _arg1;
          _arg1 = com.welvavex.empower.internal.IModuleListener.Stub.asInterface(data.readStrongBinder());
          com.welvavex.empower.internal.RemoteCallResult _arg2;
          _arg2 = new com.welvavex.empower.internal.RemoteCallResult();
          this.removeModuleListener(_arg0, _arg1, _arg2);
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
        case TRANSACTION_addOvercurrentListener:
        {
          data.enforceInterface(descriptor);
          com.welvavex.empower.internal.IOvercurrentListener _arg0;
          _arg0 = com.welvavex.empower.internal.IOvercurrentListener.Stub.asInterface(data.readStrongBinder());
          com.welvavex.empower.internal.RemoteCallResult _arg1;
          _arg1 = new com.welvavex.empower.internal.RemoteCallResult();
          this.addOvercurrentListener(_arg0, _arg1);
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
        case TRANSACTION_removeOvercurrentListener:
        {
          data.enforceInterface(descriptor);
          com.welvavex.empower.internal.IOvercurrentListener _arg0;
          _arg0 = com.welvavex.empower.internal.IOvercurrentListener.Stub.asInterface(data.readStrongBinder());
          com.welvavex.empower.internal.RemoteCallResult _arg1;
          _arg1 = new com.welvavex.empower.internal.RemoteCallResult();
          this.removeOvercurrentListener(_arg0, _arg1);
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
        case TRANSACTION_claimModule:
        {
          data.enforceInterface(descriptor);
          android.os.IBinder _arg0;
          _arg0 = data.readStrongBinder();
          int _arg1;
          _arg1 = data.readInt();
          java.lang.String _arg2;
          _arg2 = data.readString();
          com.welvavex.empower.internal.IModulePowerExtension _arg3;
          _arg3 = com.welvavex.empower.internal.IModulePowerExtension.Stub.asInterface(data.readStrongBinder());
          com.welvavex.empower.internal.RemoteCallResult _arg4;
          _arg4 = new com.welvavex.empower.internal.RemoteCallResult();
          com.welvavex.empower.internal.IAgentAdapter _result = this.claimModule(_arg0, _arg1, _arg2, _arg3, _arg4);
          reply.writeNoException();
          reply.writeStrongBinder((((_result!=null))?(_result.asBinder()):(null)));
          if ((_arg4!=null)) {
            reply.writeInt(1);
            _arg4.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else {
            reply.writeInt(0);
          }
          return true;
        }
        case TRANSACTION_getModuleProperties:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          com.welvavex.empower.internal.RemoteCallResult _arg1;
          _arg1 = new com.welvavex.empower.internal.RemoteCallResult();
          com.welvavex.empower.internal.HashMapWrapper _result = this.getModuleProperties(_arg0, _arg1);
          reply.writeNoException();
          if ((_result!=null)) {
            reply.writeInt(1);
            _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else {
            reply.writeInt(0);
          }
          if ((_arg1!=null)) {
            reply.writeInt(1);
            _arg1.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else {
            reply.writeInt(0);
          }
          return true;
        }
        case TRANSACTION_getModuleStatus:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          com.welvavex.empower.internal.RemoteCallResult _arg1;
          _arg1 = new com.welvavex.empower.internal.RemoteCallResult();
          com.welvavex.empower.ModuleStatus _result = this.getModuleStatus(_arg0, _arg1);
          reply.writeNoException();
          if ((_result!=null)) {
            reply.writeInt(1);
            _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else {
            reply.writeInt(0);
          }
          if ((_arg1!=null)) {
            reply.writeInt(1);
            _arg1.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else {
            reply.writeInt(0);
          }
          return true;
        }
        case TRANSACTION_getOvercurrentStatus:
        {
          data.enforceInterface(descriptor);
          com.welvavex.empower.internal.RemoteCallResult _arg0;
          _arg0 = new com.welvavex.empower.internal.RemoteCallResult();
          boolean _result = this.getOvercurrentStatus(_arg0);
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          if ((_arg0!=null)) {
            reply.writeInt(1);
            _arg0.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else {
            reply.writeInt(0);
          }
          return true;
        }
        case TRANSACTION_isPpsAvailable:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          com.welvavex.empower.internal.RemoteCallResult _arg1;
          _arg1 = new com.welvavex.empower.internal.RemoteCallResult();
          boolean _result = this.isPpsAvailable(_arg0, _arg1);
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          if ((_arg1!=null)) {
            reply.writeInt(1);
            _arg1.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else {
            reply.writeInt(0);
          }
          return true;
        }
        case TRANSACTION_notifyUserEnable:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          boolean _arg1;
          _arg1 = (0!=data.readInt());
          com.welvavex.empower.internal.RemoteCallResult _arg2;
          _arg2 = new com.welvavex.empower.internal.RemoteCallResult();
          this.notifyUserEnable(_arg0, _arg1, _arg2);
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
        case TRANSACTION_setFakeOvercurrentStatus:
        {
          data.enforceInterface(descriptor);
          boolean _arg0;
          _arg0 = (0!=data.readInt());
          com.welvavex.empower.internal.RemoteCallResult _arg1;
          _arg1 = new com.welvavex.empower.internal.RemoteCallResult();
          boolean _result = this.setFakeOvercurrentStatus(_arg0, _arg1);
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          if ((_arg1!=null)) {
            reply.writeInt(1);
            _arg1.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else {
            reply.writeInt(0);
          }
          return true;
        }
        case TRANSACTION_setFakePortAttachedStatus:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          boolean _arg1;
          _arg1 = (0!=data.readInt());
          com.welvavex.empower.internal.RemoteCallResult _arg2;
          _arg2 = new com.welvavex.empower.internal.RemoteCallResult();
          boolean _result = this.setFakePortAttachedStatus(_arg0, _arg1, _arg2);
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          if ((_arg2!=null)) {
            reply.writeInt(1);
            _arg2.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else {
            reply.writeInt(0);
          }
          return true;
        }
        case TRANSACTION_setFakePortOvercurrentStatus:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          boolean _arg1;
          _arg1 = (0!=data.readInt());
          com.welvavex.empower.internal.RemoteCallResult _arg2;
          _arg2 = new com.welvavex.empower.internal.RemoteCallResult();
          boolean _result = this.setFakePortOvercurrentStatus(_arg0, _arg1, _arg2);
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          if ((_arg2!=null)) {
            reply.writeInt(1);
            _arg2.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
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
    private static class Proxy implements com.welvavex.empower.internal.IModuleManagerService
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
      @Override public int getModuleBayCount() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getModuleBayCount, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getModuleBayCount();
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
      @Override public int getModuleBayIndex(android.hardware.usb.UsbDevice usbDevice) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          if ((usbDevice!=null)) {
            _data.writeInt(1);
            usbDevice.writeToParcel(_data, 0);
          }
          else {
            _data.writeInt(0);
          }
          boolean _status = mRemote.transact(Stub.TRANSACTION_getModuleBayIndex, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getModuleBayIndex(usbDevice);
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
      @Override public void addModuleListener(int bayIndex, com.welvavex.empower.internal.IModuleListener listener, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(bayIndex);
          _data.writeStrongBinder((((listener!=null))?(listener.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_addModuleListener, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().addModuleListener(bayIndex, listener, res);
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
      @Override public void removeModuleListener(int bayIndex, com.welvavex.empower.internal.IModuleListener listener, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(bayIndex);
          _data.writeStrongBinder((((listener!=null))?(listener.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_removeModuleListener, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().removeModuleListener(bayIndex, listener, res);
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
      @Override public void addOvercurrentListener(com.welvavex.empower.internal.IOvercurrentListener listener, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder((((listener!=null))?(listener.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_addOvercurrentListener, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().addOvercurrentListener(listener, res);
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
      @Override public void removeOvercurrentListener(com.welvavex.empower.internal.IOvercurrentListener listener, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder((((listener!=null))?(listener.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_removeOvercurrentListener, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().removeOvercurrentListener(listener, res);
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
      @Override public com.welvavex.empower.internal.IAgentAdapter claimModule(android.os.IBinder claimToken, int bayIndex, java.lang.String credentialsXml, com.welvavex.empower.internal.IModulePowerExtension powerExtension, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.welvavex.empower.internal.IAgentAdapter _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder(claimToken);
          _data.writeInt(bayIndex);
          _data.writeString(credentialsXml);
          _data.writeStrongBinder((((powerExtension!=null))?(powerExtension.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_claimModule, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().claimModule(claimToken, bayIndex, credentialsXml, powerExtension, res);
          }
          _reply.readException();
          _result = com.welvavex.empower.internal.IAgentAdapter.Stub.asInterface(_reply.readStrongBinder());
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
      @Override public com.welvavex.empower.internal.HashMapWrapper getModuleProperties(int bayIndex, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.welvavex.empower.internal.HashMapWrapper _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(bayIndex);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getModuleProperties, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getModuleProperties(bayIndex, res);
          }
          _reply.readException();
          if ((0!=_reply.readInt())) {
            _result = com.welvavex.empower.internal.HashMapWrapper.CREATOR.createFromParcel(_reply);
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
      @Override public com.welvavex.empower.ModuleStatus getModuleStatus(int bayIndex, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.welvavex.empower.ModuleStatus _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(bayIndex);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getModuleStatus, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getModuleStatus(bayIndex, res);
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
      @Override public boolean getOvercurrentStatus(com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getOvercurrentStatus, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getOvercurrentStatus(res);
          }
          _reply.readException();
          _result = (0!=_reply.readInt());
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
      @Override public boolean isPpsAvailable(int bayIndex, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(bayIndex);
          boolean _status = mRemote.transact(Stub.TRANSACTION_isPpsAvailable, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().isPpsAvailable(bayIndex, res);
          }
          _reply.readException();
          _result = (0!=_reply.readInt());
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
      @Override public void notifyUserEnable(int bayIndex, boolean userEnable, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(bayIndex);
          _data.writeInt(((userEnable)?(1):(0)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_notifyUserEnable, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().notifyUserEnable(bayIndex, userEnable, res);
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
      @Override public boolean setFakeOvercurrentStatus(boolean overcurrent, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(((overcurrent)?(1):(0)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_setFakeOvercurrentStatus, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().setFakeOvercurrentStatus(overcurrent, res);
          }
          _reply.readException();
          _result = (0!=_reply.readInt());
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
      @Override public boolean setFakePortAttachedStatus(int bayIndex, boolean attached, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(bayIndex);
          _data.writeInt(((attached)?(1):(0)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_setFakePortAttachedStatus, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().setFakePortAttachedStatus(bayIndex, attached, res);
          }
          _reply.readException();
          _result = (0!=_reply.readInt());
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
      @Override public boolean setFakePortOvercurrentStatus(int bayIndex, boolean overcurrent, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(bayIndex);
          _data.writeInt(((overcurrent)?(1):(0)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_setFakePortOvercurrentStatus, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().setFakePortOvercurrentStatus(bayIndex, overcurrent, res);
          }
          _reply.readException();
          _result = (0!=_reply.readInt());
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
      public static com.welvavex.empower.internal.IModuleManagerService sDefaultImpl;
    }
    static final int TRANSACTION_getModuleBayCount = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_getModuleBayIndex = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_addModuleListener = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_removeModuleListener = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_addOvercurrentListener = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_removeOvercurrentListener = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
    static final int TRANSACTION_claimModule = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
    static final int TRANSACTION_getModuleProperties = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
    static final int TRANSACTION_getModuleStatus = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
    static final int TRANSACTION_getOvercurrentStatus = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
    static final int TRANSACTION_isPpsAvailable = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
    static final int TRANSACTION_notifyUserEnable = (android.os.IBinder.FIRST_CALL_TRANSACTION + 11);
    static final int TRANSACTION_setFakeOvercurrentStatus = (android.os.IBinder.FIRST_CALL_TRANSACTION + 12);
    static final int TRANSACTION_setFakePortAttachedStatus = (android.os.IBinder.FIRST_CALL_TRANSACTION + 13);
    static final int TRANSACTION_setFakePortOvercurrentStatus = (android.os.IBinder.FIRST_CALL_TRANSACTION + 14);
    public static boolean setDefaultImpl(com.welvavex.empower.internal.IModuleManagerService impl) {
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static com.welvavex.empower.internal.IModuleManagerService getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public int getModuleBayCount() throws android.os.RemoteException;
  public int getModuleBayIndex(android.hardware.usb.UsbDevice usbDevice) throws android.os.RemoteException;
  public void addModuleListener(int bayIndex, com.welvavex.empower.internal.IModuleListener listener, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException;
  public void removeModuleListener(int bayIndex, com.welvavex.empower.internal.IModuleListener listener, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException;
  public void addOvercurrentListener(com.welvavex.empower.internal.IOvercurrentListener listener, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException;
  public void removeOvercurrentListener(com.welvavex.empower.internal.IOvercurrentListener listener, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException;
  public com.welvavex.empower.internal.IAgentAdapter claimModule(android.os.IBinder claimToken, int bayIndex, java.lang.String credentialsXml, com.welvavex.empower.internal.IModulePowerExtension powerExtension, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException;
  public com.welvavex.empower.internal.HashMapWrapper getModuleProperties(int bayIndex, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException;
  public com.welvavex.empower.ModuleStatus getModuleStatus(int bayIndex, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException;
  public boolean getOvercurrentStatus(com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException;
  public boolean isPpsAvailable(int bayIndex, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException;
  public void notifyUserEnable(int bayIndex, boolean userEnable, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException;
  public boolean setFakeOvercurrentStatus(boolean overcurrent, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException;
  public boolean setFakePortAttachedStatus(int bayIndex, boolean attached, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException;
  public boolean setFakePortOvercurrentStatus(int bayIndex, boolean overcurrent, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException;
}
