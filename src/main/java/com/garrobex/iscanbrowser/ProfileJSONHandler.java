package com.garrobex.iscanbrowser;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WFR file (supposed to be JSON)
 *
 */

public class ProfileJSONHandler {

	private static final String KEY_APPLICATION = "application";
	private static final String KEY_APIVERSION = "apiVersion";
	private static final String KEY_PLATFORM = "platform";
	private static final String KEY_NAME = "name";
	private static final String KEY_APPVERSION = "appVersion";
	private static final String KEY_SHOWADDRESSBAR = "show address bar";
	private static final String KEY_HOMEPAGEENABLE = "home page enable";
	private static final String KEY_HOMEPAGEVALUE = "home page value";
	private static final String KEY_WFRS = "WFRs";
	private static final String KEY_WFR = "WFR";
	private static final String KEY_PARAMS = "params";

	public static final boolean parseProfile( ProfileInfo profileInfo ) {

		boolean parseResult = false;

		try {

			// The five header fields are required. A missing one throws and the method returns
			// false, but the setters already called on profileInfo keep their new values.
			JSONObject tmpObj = new JSONObject(profileInfo.getData());

			profileInfo.setName(tmpObj.getString(KEY_NAME));
			profileInfo.setApplication(tmpObj.getString(KEY_APPLICATION));
			profileInfo.setPlatform(tmpObj.getString(KEY_PLATFORM));
			profileInfo.setVersion(tmpObj.getString(KEY_APIVERSION));
			profileInfo.setAppVersion(tmpObj.getString(KEY_APPVERSION));
			
			// sometimes this might not exist (if the settings were saved before)
			if (tmpObj.has(KEY_HOMEPAGEENABLE)) {
				// the default is stored as a string
				profileInfo.setDefaultHomePageEnable(tmpObj.getString(KEY_HOMEPAGEENABLE).contentEquals("true"));					
			}
			
			// sometimes this might not exist (if the settings were saved before)
			if (tmpObj.has(KEY_HOMEPAGEVALUE)) {
				profileInfo.setDefaultHomePage(tmpObj.getString(KEY_HOMEPAGEVALUE));
			}
			
			// sometimes this might not exist (if the settings were saved before)
			if (tmpObj.has(KEY_SHOWADDRESSBAR)) {
				// the default is stored as a string
				profileInfo.setShowAddressBar(tmpObj.getString(KEY_SHOWADDRESSBAR).contentEquals("true"));					
			}

			parseResult = true;
		} catch (JSONException e) {

			MobileList.gLogger.putt("parseProfile JSONObject constructor exception: %s\n", e.toString());
		}

		return parseResult;
	}

	/**
	 * Writes the profile data to the given file.
	 * 
	 * @param profileInfo
	 * @param fileName
	 * @return
	 */
	public static final boolean saveProfile(ProfileInfo profileInfo, String fileName) {

		MobileList.gLogger.putt("saveProfile\n");
		
		// First generate the JSON!!
		profileInfo.generateData();
		
		File profileFile = new File("/sdcard/iSB_files", fileName);

		boolean retV = true;

		try {

			profileFile.createNewFile();

			// Passing false to the stream overwrites the file, so a shorter profile leaves no
			// trailing bytes from an older, longer one. The text is encoded with the platform
			// default charset.
			FileOutputStream fOut = new FileOutputStream(profileFile, false);
			fOut.write(profileInfo.getData().getBytes());
			fOut.flush();
			fOut.close();
		} catch (IOException e) {

			e.printStackTrace();
			MobileList.gLogger.putt("File exception: %s\n", e.toString());
			retV = false;
		}

		return retV;
	}
	
	/**
	 * Reads and parses the profile from the given file.
	 * 
	 * @param profileInfo
	 * @param fileName
	 * @return
	 */
	public static final boolean loadProfile( ProfileInfo profileInfo, String fileName ) {

		String localLog = "";
		MobileList.gLogger.putt("loadProfiles\n");

		File profileFile;
		profileFile = new File("/sdcard/iSB_files", fileName);

		boolean bProfilesLoaded = false;

		try {
			// A missing file returns false without logging anything.
			if (profileFile.exists()) {
				FileInputStream fIn = new FileInputStream(profileFile);

				ByteArrayOutputStream result = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int bytesRead;
				try {
					while ((bytesRead = fIn.read(buffer)) > 0) {
					    result.write(buffer, 0, bytesRead);
					}
				} finally {
					fIn.close();
				}
				localLog = result.toString();

				if (localLog.length() > 0) {
					MobileList.gLogger.putt("WFR file loaded.\n");
					MobileList.gLogger.putt("profiles cleared\n");
					
					profileInfo.setData(localLog);
					
					// WFRs are parsed only after the header succeeds. Errors inside parseActions
					// are only logged, so a profile whose WFR list fails still returns true.
					if (ProfileJSONHandler.parseProfile(profileInfo)) {
						ProfileJSONHandler.parseActions(profileInfo);
						bProfilesLoaded = true;								
					} else {
						MobileList.gLogger.putt("Detected bad profile - terminated.\n");
						bProfilesLoaded = false; 
					}

				} else {
					MobileList.gLogger.putt("no profiles loaded.\n");
					bProfilesLoaded = false;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			MobileList.gLogger.putt("File exception: %s\n", e.toString());
		}

		return bProfilesLoaded;
	}

	
	/**
	 * Add method to be called on load of the profile to populate the default 
	 * profile on device.
	 * @param context 
	 * 
	 * @param pInfo
	 */
	public static final void loadDefaultProfile( Context context, ProfileInfo pInfo ) {
		String localLog = "";

		InputStream inputStream = null;
		
		inputStream = context.getResources().openRawResource(
				R.raw.default_restock);

		InputStreamReader inputreader = new InputStreamReader(inputStream);
		BufferedReader buffreader = new BufferedReader(inputreader);

		StringBuilder text = new StringBuilder();
		
		String line;

		try {
			// readLine drops line breaks. The JSON still parses because line breaks are only
			// whitespace between tokens.
			while ((line = buffreader.readLine()) != null) {
				text.append(line);
			}

			localLog = text.toString();
			
			if (localLog.length() > 0) {
				MobileList.gLogger.putt("default WFR file loaded.\n");
				MobileList.gLogger.putt("profiles cleared\n");
				
				pInfo.setData(localLog);
				
				if (ProfileJSONHandler.parseProfile(pInfo)) {
					ProfileJSONHandler.parseActions(pInfo);

					// This is the first profile so we assume we want to save it as iSB
					ProfileJSONHandler.saveProfile(pInfo, "iSB.wfr");
				} else {
					MobileList.gLogger
							.putt("Detected bad profile - terminated.\n");
				}

			} else {
				MobileList.gLogger.putt("no profiles loaded.\n");
			}

			buffreader.close();
			inputreader.close();
			inputStream.close();
		} catch (IOException e) {
			
		}
	}

	
	/**
	 * Creates a new WFR and adds it to the input/output profileInfo
	 * 
	 * @param pjData
	 * @param profileInfo
	 */
	public static final void parseWFR(JSONObject pjData, ProfileInfo profileInfo) {

		String wfrName = "";
		HashMap<String, String> wfrParams = new HashMap<String, String>();

		// The very first one is the name of the WFR
		try {
			
			// Without a "WFR" name or a "params" array, nothing is added to the profile.
			wfrName = pjData.getString(KEY_WFR);

		} catch (JSONException e) {

			e.printStackTrace();
			MobileList.gLogger.putt("parseWFR JSONObject constructor exception: %s\n", e.toString());
			return;
		}

		// Second one is the first param in the array

		JSONArray paramArray;
		
		try {
			
			paramArray = pjData.getJSONArray( KEY_PARAMS );
		
		} catch (JSONException e) {
			
			e.printStackTrace();
			
			return;
		}

		try {

			// Iterate through all the params
			for (int i = 0, pLen = paramArray.length(); i < pLen; i++) {
				
				JSONObject p = paramArray.getJSONObject(i);

				JSONArray keys = p.names();
				if (keys == null)
					continue;

				// Keys from every object in the params array go into one map, so a repeated key
				// keeps its last value. This matches generateHashMapJSON, which writes all pairs
				// into a single object.
				for ( int j = 0, pk = keys.length(); j < pk; j++) {
					
					String key = keys.getString(j);
					String value = p.getString(key);

					wfrParams.put(key, value);
				}
			}

			BaseWFR newWFR = BaseWFR.createWFR(wfrName, wfrParams);

			// createWFR may return null, and then the entry is skipped without a log.
			if (newWFR != null) {

				profileInfo.addWFR(newWFR);
			}
		} catch (JSONException e) {

			e.printStackTrace();
			MobileList.gLogger.putt("parseAction JSONObject constructor exception: %s\n", e.toString());
		}
	}
	
	/**
	 * Parse all Actions for this profile
	 * 
	 * @param profileInfo
	 */
	public static final void parseActions(ProfileInfo profileInfo) {

		// The list is cleared first so that parsing the same profile again does not duplicate its
		// WFRs.
		profileInfo.clearWFR();

		try {

			JSONObject jdata = new JSONObject(profileInfo.getData());

			JSONArray jWFRData = jdata.getJSONArray(KEY_WFRS);
			for (int i = 0, wfrLen = jWFRData.length(); i < wfrLen; i++) {
				
				// Errors in a single entry are handled inside parseWFR. A non-object element
				// throws here and skips the remaining entries.
				ProfileJSONHandler.parseWFR(jWFRData.getJSONObject(i), profileInfo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			MobileList.gLogger.putt("parseActions JSONObject constructor exception: %s\n", e.toString());
		}
	}

	/**
	 * Generates the overall profile JSON WFR
	 * 
	 * @param profileInfo
	 */
	public static final void generateJSON(ProfileInfo profileInfo) {

		JSONObject resultObj = new JSONObject();
		try {
			resultObj.put(KEY_NAME, profileInfo.getName());
			resultObj.put(KEY_APPLICATION, profileInfo.getApplication());
			resultObj.put(KEY_PLATFORM, profileInfo.getPlatform());
			resultObj.put(KEY_APIVERSION, profileInfo.getVersion());
			resultObj.put(KEY_APPVERSION, profileInfo.getAppVersion());
			resultObj.put(KEY_SHOWADDRESSBAR, profileInfo.getShowAddressBar() ? "true" : "false" );
			resultObj.put(KEY_HOMEPAGEENABLE, profileInfo.getDefaultHomePageEnable() ? "true" : "false" );
			resultObj.put(KEY_HOMEPAGEVALUE, profileInfo.getDefaultHomePage() );
			
			resultObj.put(KEY_WFRS, ProfileJSONHandler.generateWFRs(profileInfo));

			profileInfo.setData(resultObj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Generates the WFRs for a specific profile
	 * 
	 * @param profileInfo
	 * @return
	 */
	public static final JSONArray generateWFRs(ProfileInfo profileInfo) {

		// Now we need to generate the WFRS
		String wfrJson;
		JSONArray wfrArray = new JSONArray();

		int wfrNum = profileInfo.getWFRnumber();
		for (int i = 0; i < wfrNum; i++) {
			try {

				// The JSON is regenerated before it is read. An entry whose JSON fails to parse is
				// left out, and the rest are still written.
				profileInfo.getWFR(i).generateJson();
				wfrJson = profileInfo.getWFR(i).getJson();
				wfrArray.put(new JSONObject(wfrJson));

			} catch (JSONException e) {

				e.printStackTrace();
			}
		}
		return wfrArray;
	}

	/**
	 * Method to turn name value pairs into a JSONArray for use with the WFR json 
	 * 
	 * @param paramList
	 * @return A JSONArray represented as a String
	 */
	public static final String generateHashMapJSON(  HashMap<String, String> paramList ) {
		
		JSONArray paramArray = new JSONArray();
		
		JSONObject jsonP = null;
		
		String [] pKeys = new String[ paramList.size() ];
		
		pKeys = paramList.keySet().toArray( pKeys );
		
		jsonP = new JSONObject();
		
		for ( String key : pKeys ) {
			
			String value = paramList.get(key);

			try {
				jsonP.put(key, value);
			} catch (JSONException e) {

				e.printStackTrace();
			}
		}
		
		// The result is always a one-element array. For example, {a=1, b=2} gives
		// [{"a":"1","b":"2"}] with key order not fixed, and an empty map gives [{}].
		paramArray.put(jsonP);

		return paramArray.toString();
	}
}
