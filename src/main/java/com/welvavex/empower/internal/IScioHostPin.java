/*
 * This file is auto-generated.  DO NOT MODIFY.
 */
package com.welvavex.empower.internal;
/** A host pin of a registered SCIO configuration. */
public interface IScioHostPin extends android.os.IInterface
{
  /** Default implementation for IScioHostPin. */
  public static class Default implements com.welvavex.empower.internal.IScioHostPin
  {
    @Override public void addLevelListener(com.welvavex.empower.internal.IScioLevelListener listener, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
    {
    }
    @Override public void removeLevelListener(com.welvavex.empower.internal.IScioLevelListener listener, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
    {
    }
    @Override public void close(com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
    {
    }
    @Override public int getChannel(com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
    {
      return 0;
    }
    @Override public boolean getLevel(com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
    {
      return false;
    }
    @Override public void setModeHiZ(com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
    {
    }
    @Override public void setModeInput(java.lang.String activeEdge, boolean polarity, boolean debounce, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
    {
    }
    @Override public void setModeOutput(boolean level, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
    {
    }
    @Override public void setOutputLevel(boolean level, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
    {
    }
    @Override public void setPpsEnable(boolean pulsePerSec, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.welvavex.empower.internal.IScioHostPin
  {
    private static final java.lang.String DESCRIPTOR = "com.welvavex.empower.internal.IScioHostPin";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.welvavex.empower.internal.IScioHostPin interface,
     * generating a proxy if needed.
     */
    public static com.welvavex.empower.internal.IScioHostPin asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.welvavex.empower.internal.IScioHostPin))) {
        return ((com.welvavex.empower.internal.IScioHostPin)iin);
      }
      return new com.welvavex.empower.internal.IScioHostPin.Stub.Proxy(obj);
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
        case TRANSACTION_addLevelListener:
        {
          data.enforceInterface(descriptor);
          com.welvavex.empower.internal.IScioLevelListener _arg0;
          _arg0 = com.welvavex.empower.internal.IScioLevelListener.Stub.asInterface(data.readStrongBinder());
          com.welvavex.empower.internal.RemoteCallResult _arg1;
          _arg1 = new com.welvavex.empower.internal.RemoteCallResult();
          this.addLevelListener(_arg0, _arg1);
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
        case TRANSACTION_removeLevelListener:
        {
          data.enforceInterface(descriptor);
          com.welvavex.empower.internal.IScioLevelListener _arg0;
          _arg0 = com.welvavex.empower.internal.IScioLevelListener.Stub.asInterface(data.readStrongBinder());
          com.welvavex.empower.internal.RemoteCallResult _arg1;
          _arg1 = new com.welvavex.empower.internal.RemoteCallResult();
          this.removeLevelListener(_arg0, _arg1);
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
        case TRANSACTION_close:
        {
          data.enforceInterface(descriptor);
          com.welvavex.empower.internal.RemoteCallResult _arg0;
          _arg0 = new com.welvavex.empower.internal.RemoteCallResult();
          this.close(_arg0);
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
        case TRANSACTION_getChannel:
        {
          data.enforceInterface(descriptor);
          com.welvavex.empower.internal.RemoteCallResult _arg0;
          _arg0 = new com.welvavex.empower.internal.RemoteCallResult();
          int _result = this.getChannel(_arg0);
          reply.writeNoException();
          reply.writeInt(_result);
          if ((_arg0!=null)) {
            reply.writeInt(1);
            _arg0.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else {
            reply.writeInt(0);
          }
          return true;
        }
        case TRANSACTION_getLevel:
        {
          data.enforceInterface(descriptor);
          com.welvavex.empower.internal.RemoteCallResult _arg0;
          _arg0 = new com.welvavex.empower.internal.RemoteCallResult();
          boolean _result = this.getLevel(_arg0);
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
        case TRANSACTION_setModeHiZ:
        {
          data.enforceInterface(descriptor);
          com.welvavex.empower.internal.RemoteCallResult _arg0;
          _arg0 = new com.welvavex.empower.internal.RemoteCallResult();
          this.setModeHiZ(_arg0);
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
        case TRANSACTION_setModeInput:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          boolean _arg1;
          _arg1 = (0!=data.readInt());
          boolean _arg2;
          _arg2 = (0!=data.readInt());
          com.welvavex.empower.internal.RemoteCallResult _arg3;
          _arg3 = new com.welvavex.empower.internal.RemoteCallResult();
          this.setModeInput(_arg0, _arg1, _arg2, _arg3);
          reply.writeNoException();
          if ((_arg3!=null)) {
            reply.writeInt(1);
            _arg3.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          }
          else {
            reply.writeInt(0);
          }
          return true;
        }
        case TRANSACTION_setModeOutput:
        {
          data.enforceInterface(descriptor);
          boolean _arg0;
          _arg0 = (0!=data.readInt());
          com.welvavex.empower.internal.RemoteCallResult _arg1;
          _arg1 = new com.welvavex.empower.internal.RemoteCallResult();
          this.setModeOutput(_arg0, _arg1);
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
        case TRANSACTION_setOutputLevel:
        {
          data.enforceInterface(descriptor);
          boolean _arg0;
          _arg0 = (0!=data.readInt());
          com.welvavex.empower.internal.RemoteCallResult _arg1;
          _arg1 = new com.welvavex.empower.internal.RemoteCallResult();
          this.setOutputLevel(_arg0, _arg1);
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
        case TRANSACTION_setPpsEnable:
        {
          data.enforceInterface(descriptor);
          boolean _arg0;
          _arg0 = (0!=data.readInt());
          com.welvavex.empower.internal.RemoteCallResult _arg1;
          _arg1 = new com.welvavex.empower.internal.RemoteCallResult();
          this.setPpsEnable(_arg0, _arg1);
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
    private static class Proxy implements com.welvavex.empower.internal.IScioHostPin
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
      @Override public void addLevelListener(com.welvavex.empower.internal.IScioLevelListener listener, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder((((listener!=null))?(listener.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_addLevelListener, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().addLevelListener(listener, res);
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
      @Override public void removeLevelListener(com.welvavex.empower.internal.IScioLevelListener listener, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder((((listener!=null))?(listener.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_removeLevelListener, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().removeLevelListener(listener, res);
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
      @Override public void close(com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_close, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().close(res);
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
      @Override public int getChannel(com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getChannel, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getChannel(res);
          }
          _reply.readException();
          _result = _reply.readInt();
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
      @Override public boolean getLevel(com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getLevel, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getLevel(res);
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
      @Override public void setModeHiZ(com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_setModeHiZ, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().setModeHiZ(res);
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
      @Override public void setModeInput(java.lang.String activeEdge, boolean polarity, boolean debounce, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(activeEdge);
          _data.writeInt(((polarity)?(1):(0)));
          _data.writeInt(((debounce)?(1):(0)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_setModeInput, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().setModeInput(activeEdge, polarity, debounce, res);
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
      @Override public void setModeOutput(boolean level, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(((level)?(1):(0)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_setModeOutput, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().setModeOutput(level, res);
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
      @Override public void setOutputLevel(boolean level, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(((level)?(1):(0)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_setOutputLevel, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().setOutputLevel(level, res);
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
      @Override public void setPpsEnable(boolean pulsePerSec, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(((pulsePerSec)?(1):(0)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_setPpsEnable, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().setPpsEnable(pulsePerSec, res);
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
      public static com.welvavex.empower.internal.IScioHostPin sDefaultImpl;
    }
    static final int TRANSACTION_addLevelListener = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_removeLevelListener = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_close = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_getChannel = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_getLevel = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_setModeHiZ = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
    static final int TRANSACTION_setModeInput = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
    static final int TRANSACTION_setModeOutput = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
    static final int TRANSACTION_setOutputLevel = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
    static final int TRANSACTION_setPpsEnable = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
    public static boolean setDefaultImpl(com.welvavex.empower.internal.IScioHostPin impl) {
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static com.welvavex.empower.internal.IScioHostPin getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public void addLevelListener(com.welvavex.empower.internal.IScioLevelListener listener, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException;
  public void removeLevelListener(com.welvavex.empower.internal.IScioLevelListener listener, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException;
  public void close(com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException;
  public int getChannel(com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException;
  public boolean getLevel(com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException;
  public void setModeHiZ(com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException;
  public void setModeInput(java.lang.String activeEdge, boolean polarity, boolean debounce, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException;
  public void setModeOutput(boolean level, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException;
  public void setOutputLevel(boolean level, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException;
  public void setPpsEnable(boolean pulsePerSec, com.welvavex.empower.internal.RemoteCallResult res) throws android.os.RemoteException;
}
