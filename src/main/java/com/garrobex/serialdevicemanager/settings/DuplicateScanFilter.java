package com.garrobex.serialdevicemanager.settings;

import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Remembers when each scanned string was last accepted, so repeats can be dropped. Entries are
 * only replaced or removed, never aged out on their own.
 */
public class DuplicateScanFilter {
	private HashMap<String, Long> lastSeenTimes;
	int mode;
	int timeoutSeconds;
	
	public DuplicateScanFilter() {
		mode = 0;
		timeoutSeconds = 60;
		lastSeenTimes = new HashMap<String, Long>();
	}
	
	public void setMode(int modeParam) {
		mode = modeParam;
	}
	
	public void setTimeoutSeconds(int timeoutSecondsParam) {
		timeoutSeconds = timeoutSecondsParam;
	}
	
	public int getEntryCount() {
		if (lastSeenTimes != null) {
			return lastSeenTimes.size();
		}
		else {
			return 0;
		}
	}
	
	public void clear() {
		lastSeenTimes.clear();
	}
	/*
	 * Returns true if the scanned data was not seen before, or, with mode 2,
	 * if it was last seen longer than timeoutSeconds ago (timeout -1 never expires).
	 * Returns false if the scanned data was seen before.
	 */
	public boolean shouldAccept(String strScanned) {
		Calendar now = Calendar.getInstance();
		long nowTime = now.getTimeInMillis();
		Long time = findLastSeen(strScanned);
		boolean	bResult = (time == null);
        if (!bResult) {
            // Only mode 2 lets a repeat through again. In any other mode a string seen before is
            // rejected for as long as its entry stays in the map.
            if (mode == 2 || timeoutSeconds == -1) {
                // This data was seen previously, see if it is time to see it again
                if (timeoutSeconds != -1 && nowTime - (timeoutSeconds * 1000L) >= time) {
					SdmHandler.gLogger.putt("old data received long time ago\n");
					bResult = true;
					updateEntry(strScanned, nowTime);
				} else {
					// Timeout has not expired yet, ignore
					bResult = false;
				}
			}
		}
        else {
            insertKey(strScanned, nowTime);
        }
		return bResult;
	}
	
	public void removeKey(String key) {
		SdmHandler.gLogger.putt("remove key: %s\n", key);
		for (Map.Entry<String, Long> entry : lastSeenTimes.entrySet()) {
	        if (key.contentEquals(entry.getKey())) {
	        	SdmHandler.gLogger.putt("this key is detected. need to remove it\n");
	            // The break must follow the remove. Going on with the loop after changing the map
	            // throws ConcurrentModificationException.
	            lastSeenTimes.remove(entry.getKey());
	            break;
	        }
		}
	}
	// Returns null, or last seen time in milliseconds
	protected Long findLastSeen(String key) {
		for (Map.Entry<String, Long> entry : lastSeenTimes.entrySet()) {
			if (key.contentEquals(entry.getKey())) {
		        Date theDate = new Date( (long) entry.getValue());
				SdmHandler.gLogger.putt("this key is detected in map at: %s\n", theDate.toString());
				return entry.getValue();
			}
		}
		return null;
	}

	protected void insertKey(String key, long nowTime) {
		SdmHandler.gLogger.putt("insertData\n");
		lastSeenTimes.put(key, nowTime);
        SdmHandler.gLogger.putt("key is inserted\n");
	}

	public void reset() {
		clear();
	}

	protected void updateEntry(String key, long nowTime) {
		for (Map.Entry<String, Long> entry : lastSeenTimes.entrySet()) {
			if (key.contentEquals(entry.getKey())) {
				SdmHandler.gLogger.putt("this key is detected. need to remove it\n");
	            // Same rule as removeKey: stop iterating as soon as the map has been changed.
	            lastSeenTimes.remove(entry.getKey());
				break;
			}
		}

		lastSeenTimes.put(key, nowTime);
	}
	
}
