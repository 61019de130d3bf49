/*
 * At start, turns the stored LIH login and password into encrypted form once and builds the Room
 * autofill database. Its static helpers keep the credentials in the MLPREFS preferences: callers
 * of the setters pass encrypted text, and the getters decrypt it. It also owns the scan CSV logger
 * that openStorage opens and putScanToFile writes. It keeps the trigger key map as one JSON string
 * under "trigger_map" in the default preferences. It also offers Bluetooth state, snackbar, HTTPS
 * default and preference dump helpers.
 */
package com.garrobex.iscanbrowser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;
import androidx.room.Room;

import com.google.android.material.snackbar.Snackbar;
import com.garrobex.iscanbrowser.utils.AccountCridentEncrypt;
import com.garrobex.loggerlib.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

@SuppressLint("DefaultLocale") public class MobileListApplication extends MultiDexApplication {

	/**
	 * Created on the first openStorage and reused after that; until then putScanToFile and
	 * closeStorage do nothing.
	 */
	Logger								m_ScanStorage	= null;
	Autofilldatabase autofilldatabase;

	/**
	 * Formats the current local time as year, month, day, an underscore, then 24-hour hours,
	 * minutes and seconds, all zero-padded, plus ".csv", so names sort in time order. Two calls in
	 * the same second return the same name.
	 */
	public static String generateFileName() {
		Calendar mCal = Calendar.getInstance();
		CharSequence s = String.format( "%tY%tm%td_%tH%tM%tS.csv", mCal, mCal,
				mCal, mCal, mCal, mCal );
		return s.toString();
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
	}

	public void openStorage( String filename ) {
		if( m_ScanStorage == null ) {
			m_ScanStorage = new Logger();
		}
		m_ScanStorage.open( filename, false );
	}

	public void closeStorage() {
		if( m_ScanStorage != null && m_ScanStorage.isOpened() ) {
			m_ScanStorage.close();
		}
	}

	@Override	
	public void onCreate() {
		super.onCreate();
		MultiDex.install(this);
		// Application.onCreate runs before any activity starts, so the migration finishes before a
		// screen reads the decrypted values.
		updateLoginPwInPref();
		initAutofillDB();
	}
	
	/**
	 * While firstTimeUpdateAccount is unset, this encrypts lih_user and lih_pass in place,
	 * encrypting an empty string for any key that is missing, and then sets the flag. Without the
	 * flag, a second start would encrypt text that is already encrypted.
	 */
	private void updateLoginPwInPref(){
		SharedPreferences prefs = getSharedPreferences(MobileList.MLPREFS, Context.MODE_PRIVATE);
		boolean firstTimeUpdate = prefs.getBoolean("firstTimeUpdateAccount", false);
		if(!firstTimeUpdate){
			String name = prefs.getString( "lih_user", "" );
			String password = prefs.getString( "lih_pass", "" );
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString( "lih_user", AccountCridentEncrypt.encrypt(name));
			editor.putString( "lih_pass", AccountCridentEncrypt.encrypt(password) );
			editor.apply();
			editor = prefs.edit();
			editor.putBoolean("firstTimeUpdateAccount",true);
			editor.commit();
		}
	}

	private void initAutofillDB(){
		// fallbackToDestructiveMigration makes Room drop and recreate the tables when the schema
		// version changes without a migration, losing the autofill data in that case.
		autofilldatabase = Room.databaseBuilder(getApplicationContext(), Autofilldatabase.class, "autofill-database").fallbackToDestructiveMigration().build();
	}

	public Autofilldatabase getAutofillDB(){
		return autofilldatabase;
	}

	/**
	 * Stores the value as given; LIHLoginActivity passes already encrypted text, which the
	 * getDecrypted methods undo.
	 */
	public static void setLIHLogin( Context context, String login ) {
		SharedPreferences prefs = context.getSharedPreferences(MobileList.MLPREFS, Context.MODE_PRIVATE );
		prefs.edit().putString( "lih_user", login ).apply();
	}

	public static void setLIHPW( Context context, String password ) {
		SharedPreferences prefs = context.getSharedPreferences(MobileList.MLPREFS, Context.MODE_PRIVATE );
		prefs.edit().putString( "lih_pass", password ).apply();
	}

	/**
	 * A missing key reads as "" and is still passed through decrypt.
	 */
	public static String getDecryptedLihLogin(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(MobileList.MLPREFS, Context.MODE_PRIVATE );
		String name = prefs.getString( "lih_user", "" );
		return AccountCridentEncrypt.decrypt(name);
	}

	public static String getDecryptedLihPW(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(MobileList.MLPREFS, Context.MODE_PRIVATE );
		String password = prefs.getString( "lih_pass", "" );
		return AccountCridentEncrypt.decrypt(password);
	}

	public void putScanToFile( String s ) {
		if( m_ScanStorage != null && m_ScanStorage.isOpened() ) {
			m_ScanStorage.putt( "%s\n", s );
		}
	}

	/**
	 * Returns -1 when there is no adapter, 1 when Bluetooth is on and 0 when it is off. On API 18
	 * and later the adapter comes from BluetoothManager, with getDefaultAdapter used when that
	 * yields none.
	 */
	public int getBluetoothState() {
		BluetoothAdapter mBluetoothAdapter = null;
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
			final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService( Context.BLUETOOTH_SERVICE );
			if(bluetoothManager != null)
				mBluetoothAdapter = bluetoothManager.getAdapter();
		}
		if(mBluetoothAdapter==null)
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if( mBluetoothAdapter == null ) {
			// return -1 value which means no bluetooth adapter
			return -1;
		}
		return mBluetoothAdapter.isEnabled() ? 1 : 0;
	}

	public void showSnackMessage(View view,String title,int color) {
		Snackbar snackbar = Snackbar.make( view, title, Snackbar.LENGTH_LONG );
		View snackbarView = snackbar.getView();
		// snackbar_text is the Material Snackbar's own message view; only its text colour changes.
		TextView textView = snackbarView.findViewById( R.id.snackbar_text );
		textView.setTextColor( color );
		snackbar.show();
	}

	/**
	 * Only an absent key counts as empty; a stored "{}", left behind when the last key is removed,
	 * returns false.
	 */
	public boolean isTriggerKeyMapEmpty() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );
		return (pref.getString( "trigger_map", null ) == null);
	}

	/**
	 * The whole map becomes one JSON object string whose keys are key codes as decimal text,
	 * matching the String.valueOf lookup in isTriggerKeysHasKeyCode.
	 */
	public void saveTriggerKeyMap(Map<String, String> currentmap) {

		SharedPreferences pref= PreferenceManager.getDefaultSharedPreferences( this );
		if (pref != null) {
			JSONObject jsonMap = new JSONObject(currentmap);
			String jsonMapStr = jsonMap.toString();
			SharedPreferences.Editor editor = pref.edit();
			editor.remove( "trigger_map" ).commit();
			editor.putString( "trigger_map", jsonMapStr );
			editor.commit();

		}
	}

	/**
	 * Returns an empty map when nothing is stored. A value that is not a string throws
	 * ClassCastException, which the catch absorbs, so only the entries read before it are
	 * returned.
	 */
	public HashMap<String, String> loadTriggerKeyMap() {
		HashMap<String, String> outputMap = new HashMap<String, String>();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );
		try {
			if (pref != null) {
				String jsonString = pref.getString("trigger_map", (new JSONObject()).toString());
				JSONObject jsonMap = new JSONObject(jsonString);
				Iterator<String> keysItr = jsonMap.keys();
				while(keysItr.hasNext()) {
					String key = keysItr.next();
					String value = (String) jsonMap.get(key);
					outputMap.put(key, value);
				}
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		return outputMap;
	}
	/**
	 * Returns true once the first matching key is removed and committed, leaving the loop right
	 * after the removal instead of stepping the iterator again. Returns false when the key is
	 * absent, nothing is stored or parsing fails.
	 */
	public boolean removeTriggerKey(String TriggerKey){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );
		try {
			if (pref != null) {
				String jsonString = pref.getString("trigger_map", (new JSONObject()).toString());
				JSONObject jsonMap = new JSONObject(jsonString);
				Iterator<String> keysItr = jsonMap.keys();
				while(keysItr.hasNext()) {
					String key = keysItr.next();
					if(key.equals(TriggerKey)){
						jsonMap.remove(key);
						pref.edit().putString("trigger_map", jsonMap.toString()).commit();
						return true;
					}
				}
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Keys are compared with the decimal text of keyCode, so 24 matches the key "24"; a parse
	 * failure counts as not found.
	 */
	public boolean isTriggerKeysHasKeyCode(int keyCode) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );
		try {
			if (pref != null) {
				String jsonString = pref.getString("trigger_map", (new JSONObject()).toString());
				JSONObject jsonMap = new JSONObject(jsonString);
				Iterator<String> keysItr = jsonMap.keys();
				while(keysItr.hasNext()) {
					String key = keysItr.next();
					if(key.equals(String.valueOf(keyCode))) {
						return true;
					}
				}
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Changes process-wide defaults for every HttpsURLConnection opened afterwards.
	 */
	@SuppressLint("BadHostnameVerifier")
	// installs a default hostname verifier for a single host and the platform's default trust managers
	public void trustEveryone() {
		try {
			final HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
			HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
				public boolean verify(String hostname, SSLSession session) {
					// A host passes only when it equals this one fixed name and the platform
					// verifier also accepts it; any other hostname is rejected.
					return hostname.equals("trusted-host.example")
							&& platformVerifier.verify(hostname, session);
				}});
			SSLContext context = SSLContext.getInstance("TLS");
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(
					TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the platform's default trust store.
			tmf.init((KeyStore) null);
			context.init(null, tmf.getTrustManagers(), new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(
					context.getSocketFactory());
		} catch (Exception e) {
			// An exception after the verifier is replaced leaves the new verifier in place with
			// the old socket factory.
			e.printStackTrace();
		}
	}
	/**
	 * Writes every default preference as a "key: value" line, with null written as an empty value,
	 * in the map's iteration order. Returns false when the file cannot be opened or writing fails,
	 * and true after the text is written and flushed.
	 */
	public boolean saveSharedPreferencesToFile(Activity activity, File dst) {
		boolean res = false;
		FileOutputStream fos = null;
		OutputStreamWriter output = null;
		try {
			fos = new FileOutputStream(dst);
			output = new OutputStreamWriter(fos);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if(output == null)
			return res;
		String buffer ="";
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );
		Map<String, ?> prefMap = pref.getAll();
		for(Map.Entry<String, ?> entry : prefMap.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			buffer += String.format("%s: %s\n", key, value == null ? "" : value.toString());
		}
		try {
			output.write(buffer, 0, buffer.length());
			output.flush();
			fos.flush();
			res = true;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} finally {
			try {
				// Closing the writer also closes the underlying FileOutputStream.
				output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return res;
	}
}
