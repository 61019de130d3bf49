/*
 * Manages USB host connections for the app through one shared instance that holds the application
 * context and UsbManager. A caller runs init, then connect with a Handler and a device path.
 * connect looks up the attached UsbDevice by name, asks for permission if it is not yet granted,
 * and opens it as a SioUsbDevice kept in m_devices. State changes go to the Handler as
 * MSG_CONNECTION_STATUS messages, and received bytes go to it as MSG_RECEIVE_DATA messages.
 * Discovery events go to the iSDMCallbackDiscoverUSB listener. write, disconnect and deinit reach
 * opened devices through the same name lookups.
 */
package com.garrobex.siousblib;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.garrobex.loggerlib.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SioUSB {

	// Debugging
    private static final String TAG = "SioUSB";
    /**
     * Turns the logcat debug lines on or off; the Logger calls run either way.
     */
    private static final boolean D = true;

	/**
	 * Created on the first getInstance call; once it exists, the context passed to later calls is
	 * ignored.
	 */
	static SioUSB instance=null;
	/**
	 * Starts as a default Logger and is replaced by the one given to init.
	 */
	static Logger gLogger = new Logger();

	/**
	 * The last state passed to setState; it changes only while a handler is set.
	 */
	private int mState; 
	/**
	 * These values are sent as arg1 of MSG_CONNECTION_STATUS messages.
	 */
	public static final int STATE_NONE 				 = 0; 
	public static final int STATE_CONNECTION_FAIL    = 1;
	public static final int STATE_CONNECTING         = 2; 
	public static final int STATE_CONNECTED          = 3;
	public static final int STATE_CONNECTION_LOST    = 4;
	public static final int STATE_DISCONNECTING      = 5;
	public static final int STATE_TRYING             = 6;
	

	/**
	 * Holds the opened devices; it stays null until init, so findDevice, openDevice and deinit
	 * need init to run first.
	 */
	ArrayList<SioUsbDevice> 		m_devices;
	Context 						m_context;
	UsbManager 						m_usbManager;
	/**
	 * Set by connect and disconnect, so the last caller's Handler receives every later status and
	 * data message.
	 */
	Handler 						handler;

	/**
	 * Maps a device path to the item chosen in connect; openDevice passes the entry to
	 * SioUsbDevice, and the entry is null when connect was never called for that path.
	 */
	private Map<String, String> mapOfDeviceWithAssignedName = new HashMap<String, String>();
	
	public Map<String, Long> attachedDeviceWithTime = new HashMap<String, Long>();
	public Map<String, Long> detachedDeviceWithTime = new HashMap<String, Long>();

	
	@SuppressLint("NewApi")
	private SioUSB(Context context){
		// Keeping the application context, not the caller's, stops the long-lived singleton from
		// holding an Activity.
		m_context = context.getApplicationContext();
		
		m_usbManager = (UsbManager)m_context.getSystemService(Context.USB_SERVICE);
	}
	
	public static SioUSB getInstance(Context context) {
        if ( instance == null) {
        	instance = new SioUSB(context);
        }
        return instance;
    }
	
	@SuppressLint("NewApi")
	public boolean init(Logger logger){
		
		if(D)Log.d(TAG, "init() ");
		// This line logs with the previous logger, just before the new one replaces it.
		gLogger.putt("SioUSB.init\n");
		gLogger = logger;
		
		boolean resp = false;
		
		m_usbManager = (UsbManager)(m_context.getSystemService(Context.USB_SERVICE));
		// Calling init again replaces the list with an empty one, so devices in the old list are
		// no longer found by findDevice or closed by deinit.
		m_devices = new ArrayList<SioUsbDevice>();
		
		resp = true;
		
		return resp;
	}
	
	/**
	 * Opens the device at once when permission is already held; otherwise it sends the system
	 * permission request. A null device does nothing.
	 */
	public void requestPermission(UsbDevice device){

		if(D)Log.d(TAG, "requestPermission()");
		gLogger.putt("SioUSB.requestPermission\n");
				
		if(device != null){
			
			if (Build.VERSION.SDK_INT >= 12) {
				
				if (m_usbManager != null){
					if (m_usbManager.hasPermission(device)) {
						if(D)Log.d(TAG, "SioUSB.requestPermission.openDevice");
						gLogger.putt("SioUSB.requestPermission.openDevice\n");
						
						openDevice(device);
						return;
					}
				}
				
			}
			
			if(D)Log.d(TAG, "SioUSB.requestPermission.PendingIntent");
			gLogger.putt("SioUSB.requestPermission.PendingIntent\n");
			
			PendingIntent mPermissionIntent;
			// From Android 12 the intent must say its mutability (the system adds the device and
			// the grant to it, so mutable) and, from 14, name the package it goes to.
			Intent permissionIntent = new Intent(ConstantsUSB.ACTION_USB_PERMISSION).setPackage(m_context.getPackageName());
			if (Build.VERSION.SDK_INT >= 31) {
	    		mPermissionIntent = PendingIntent.getBroadcast(m_context, 0, permissionIntent, PendingIntent.FLAG_MUTABLE);
	    	} 
	    	else {
	    		mPermissionIntent = PendingIntent.getBroadcast(m_context, 0, permissionIntent, 0);
	    	}
			requestPermission(device, mPermissionIntent);
		}
	}
	
	@TargetApi(12)
	public void requestPermission(UsbDevice device, PendingIntent mPermissionIntent){
		
		if(D)Log.d(TAG, "requestPermission()" + device.getDeviceName());
		
		// The device must not be null, since its name is read for the log line above.
		m_usbManager.requestPermission(device, mPermissionIntent);	
	}
	
	
	@TargetApi(12)
	public boolean openDevice(UsbDevice device){
	
		if(D)Log.d(TAG, "openDevice()");
		gLogger.putt("SioUSB.openDevice %s\n", device.getDeviceName());
		
		SioUsbDevice siodevice = findDevice(device);
		if (siodevice!=null){
			if(D)Log.d(TAG, "openDevice()");
			gLogger.putt("device %s is already opened\n", device.getDeviceName());
			setState(STATE_CONNECTED, SioUSBUtils.getUSBDeviceAddress(device));
			return false;
		}
		
		siodevice = new SioUsbDevice(m_context);
		
			// The handler passed here is the one connect stored last, and it receives this
			// device's data.
			if(siodevice.openDevice(handler, device, mapOfDeviceWithAssignedName.get(device.getDeviceName()))){
				
				if(D)Log.d(TAG, "openDevice( siodevice opened)");
				gLogger.putt("SioUSB.openDevice OK %s\n", device.getDeviceName());
				
				m_devices.add(siodevice);
				setState(STATE_CONNECTED, SioUSBUtils.getUSBDeviceAddress(device));
				return true;
			}
			else{
				if(D)Log.d(TAG, "openDevice() siodevice not opened");
				gLogger.putt("SioUSB.openDevice CAN'T open %s\n", device.getDeviceName());
				setState(STATE_CONNECTION_FAIL, SioUSBUtils.getUSBDeviceAddress(device));
				return false;
			}
	}
	
	@TargetApi(12)
	public void closeDevice(UsbDevice device){
	
		if(D)Log.d(TAG, "closeDevice()");
		gLogger.putt("SioUSB.closeDevice %s\n", device.getDeviceName());
		
		SioUsbDevice siodevice = findDevice(device);
		if (siodevice!=null){
			
			if(D)Log.d(TAG, "closeDevice() siodevice not null");
			gLogger.putt("SioUSB.closeDevice OK %s\n", device.getDeviceName());
			
			// The device is removed from the list before it is closed, so findDevice stops
			// returning it. STATE_NONE is sent whether or not the device was found.
			m_devices.remove(siodevice);
			siodevice.closeDevice();
		}
		else
		{
			if(D)Log.d(TAG, "openDevice unable to close usb device (divice not found)");
			gLogger.putt("SioUSB.unable to close usb device: %s not found\n", device.getDeviceName());
		}
		setState(STATE_NONE, SioUSBUtils.getUSBDeviceAddress(device));
	}
	
	
	
	public void foundDevice(UsbDevice device){
		
		gLogger.putt("SioUSB.foundDevice\n");
		if(listener != null)
			listener.onFoundUSBDevice(device);
	}
	
	//call listener onLost
	@TargetApi(12)
	public void setLostDevice(UsbDevice device){
		
		gLogger.putt("SioUSB.setLostDevice %s\n", device.getDeviceName());
		
		setState(STATE_CONNECTION_LOST, SioUSBUtils.getUSBDeviceAddress(device));
		if(listener != null)
			listener.onLostUSBDevice(device);
	}
	
	
	@TargetApi(12)
	public void postListOfAttachedUSBDevices(){

		gLogger.putt("SioUSB.postListOfAttachedUSBDevices\n");
		
		if(m_usbManager != null){

			if(listener != null){
				
				HashMap<String, UsbDevice> devices = m_usbManager.getDeviceList();
				Iterator<UsbDevice> deviceIterator = devices.values().iterator();
				
				while (deviceIterator.hasNext()) {
					
					UsbDevice device = deviceIterator.next();
					listener.onFoundUSBDevice(device);
				}
			}
		}
	}
	
	@TargetApi(12)
	public String[] enumDevices(){
		
		gLogger.putt("SioUSB.enumDevices\n");
		String devices_str[] = null;
		
		if(m_usbManager != null){
			
			HashMap<String, UsbDevice> devices = m_usbManager.getDeviceList();
			Iterator<UsbDevice> deviceIterator = devices.values().iterator();
			
			if( devices.size() > 0) {
				devices_str = new String[devices.size()];
				int i =0;
				while (deviceIterator.hasNext()) {
					UsbDevice device = deviceIterator.next();
					gLogger.putt("USB devID: %X\n", device.getDeviceId());
					gLogger.putt("USB prodID: %X\n", device.getProductId());
					gLogger.putt("USB name: %s\n", device.getDeviceName());
					devices_str[i] = device.getDeviceName();
					i++;
				}
			}
		}
		return devices_str;
	}
	
		
	@TargetApi(12)
	public SioUsbDevice findDevice(UsbDevice foundedDevice){

		if(D)Log.d(TAG, "findDevice()");
		gLogger.putt("SioUSB.findDevice %s\n", foundedDevice.getDeviceName());
		
		String address = SioUSBUtils.getUSBDeviceName(foundedDevice);
					
		for (SioUsbDevice device : m_devices) {
			
			if(device.getDeviceName().equalsIgnoreCase(address))
			{
				if(D)Log.d(TAG, "findDevice()" + device.getDeviceName());
				gLogger.putt("SioUSB.findDevice. Device founded %s\n", foundedDevice.getDeviceName());
				return device;
			}
		}
		if(D)Log.d(TAG, "findDevice() NOT FOUND");
		gLogger.putt("SioUSB.findDevice. Device NOT found %s\n", foundedDevice.getDeviceName());
		
		return null;
	}
	
	@TargetApi(12)
	public UsbDevice getUsbDeviceByName (String findedUsbPort){
		
		UsbDevice resp=null;
		
		gLogger.putt("SioUSB.getUsbDeviceByName (%s)\n", findedUsbPort);
		
		if(m_usbManager != null){
			
			gLogger.putt("SioUSB.getUsbDeviceByName. manager not null\n");
			
			HashMap<String, UsbDevice> devices = m_usbManager.getDeviceList();
			Iterator<UsbDevice> deviceIterator = devices.values().iterator();
			
			if( devices.size() > 0) {
				
				while (deviceIterator.hasNext()) {
					
					UsbDevice device = deviceIterator.next();
					
					String address = SioUSBUtils.getUSBDeviceName(device);
					
					if (address.equalsIgnoreCase(findedUsbPort)) {
						
						if(D)Log.d(TAG, "getUsbDeviceByName() " + device.getDeviceName());
						gLogger.putt("SioUSB.getUsbDeviceByName %s\n", device.getDeviceName());
						
						resp = device;
						return resp;
					}
				}
			}

		}
		
		if(D)Log.d(TAG, "getUsbDeviceByName() not found");
		gLogger.putt("SioUSB.getUsbDeviceByName. Device not found\n");
		
		return resp;
	}

	public void connect(Handler handler, String path, String address, String selected_item) {
		
		if(D)Log.d(TAG, "connect() " + path);
		gLogger.putt("SioUSB.connect %s\n", address);
		
		// The name is stored and the handler is set before requestPermission, because that call
		// may open the device at once, and openDevice needs both the assigned name and a handler
		// for its status message.
		mapOfDeviceWithAssignedName.put(path, selected_item);
		
		UsbDevice device = getUsbDeviceByName(path);
    	
		this.handler = handler;
		
		if(device != null) requestPermission(device);
		else{
			// An unknown path is reported with the caller's address, not the PID/VID text that
			// openDevice sends.
			setState(STATE_CONNECTION_FAIL, address); 
			return;
		} 
		
	}
	
	public void disconnect(Handler handler, String path, String address) {
		 
		if(D)Log.d(TAG, "disconnect() " + path);
		gLogger.putt("SioUSB.disconnect %s\n", address);
		
		UsbDevice device = getUsbDeviceByName(path);
		// The handler is set before closeDevice so that its STATE_NONE message reaches this
		// caller.
		this.handler = handler;
		
		if(device != null) closeDevice(device);
		else {
			setState(STATE_NONE, address);
		}
	}

	public void deinit() {
		
		if(D)Log.d(TAG, "deinit() ");	
		gLogger.putt("SioUSB.deinit\n");
		
		// Removing through the iterator lets the list shrink while it is being walked, which a
		// for-each loop would not allow.
		Iterator<SioUsbDevice> deviceIterator = m_devices.iterator();
		while (deviceIterator.hasNext()) {
			 SioUsbDevice device = deviceIterator.next();
			 device.closeDevice();
			 deviceIterator.remove();
		}
	}

	@TargetApi(12)
	public void write(String path, byte[] out) {
		
	    if(D)Log.d(TAG, "write to" + path);
	    gLogger.putt("SioUSB.write to %s\n", path);
	    gLogger.putHex(out);
	    
	    UsbDevice device = getUsbDeviceByName(path);
	    if(device != null) 
	    {
	    	SioUsbDevice siodevice = findDevice(device);
	    	if(siodevice != null){
	    		siodevice.write(out);
	    	}
	    	else gLogger.putt("SioUSB.Unable to write: Usb device %s not found\n", SioUSBUtils.getUSBDeviceName(device));
	    }
	    else gLogger.putt("SioUSB. can't write to %s. Device not fond by name\n", path);
	}
    
    /**
     * With no handler, nothing happens at all, and mState keeps its old value. Otherwise arg1
     * carries the new state, and the Bundle holds "address" when one is given.
     */
    private synchronized void setState(int state, String address) {
    	
    	if(handler != null){
	        if(D)Log.d(TAG, "setState() " + mState + " -> " + state);
	        gLogger.putt("SioUSB.setState %d -> %d\n", mState, state);
	        mState = state;
	        // Give the new state to the Handler so the UI Activity can update
	        Message msg = handler.obtainMessage(ConstantsUSB.MSG_CONNECTION_STATUS, state, 0);
	        Bundle bundle = new Bundle();	
	        if(address != null) {
	        	bundle.putString("address", address);
	        }
	        msg.setData(bundle);
	        msg.sendToTarget();
    	}
    }    
    
    public synchronized void sendRawDataToClient(byte[] buff, String address, int bytes) {
		
    	Log.d(TAG, "sendRawDataToClient");
    	
    	// Data read before any connect() has nobody to go to.
    	if (handler == null) return;
    	// The whole buffer is copied so the caller may reuse it; arg1 tells how many bytes are
    	// valid, e.g. a 64-byte buffer holding 10 read bytes is sent with arg1 = 10.
    	byte[] d = buff.clone();
    	
    	Message msg = Message.obtain(handler, ConstantsUSB.MSG_RECEIVE_DATA, bytes, -1);
		Bundle bundle = new Bundle();		
		bundle.putString("address", address);
		bundle.putByteArray("data", d);
		msg.setData(bundle);
		msg.sendToTarget();

	}

    iSDMCallbackDiscoverUSB 	listener;
    
    public void setCallbacksDiscover(iSDMCallbackDiscoverUSB discoverDevice){
		
    	this.listener = discoverDevice;
	}


	
}
