/*
 * Static helpers used by the device-manager code for Bluetooth adapter state, location checks,
 * notification channels and sounds, device identifiers, JSON-backed preference lists, process
 * lookup and address validation. The methods share a few static fields. rootChecker sets bRoot,
 * which getRoot, getIsRooted and detectDeviceIDOld all read, and detectDeviceID runs rootChecker
 * first, so those readers see false until it has run. doPlaysound keeps the last Ringtone so a
 * later call can tell whether a sound is still playing. Logging goes to SdmHandler.gLogger only
 * when that logger is non-null, so every method also works with no logger set.
 */
package com.garrobex.serialdevicemanager.utilssio;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaDrm;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.garrobex.loggerlib.Logger;
import com.garrobex.serialdevicemanager.devicemanager.ConstantsSdm;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.utilssio.ScannerFeatureChecks.RunningProcess;
import com.scottyab.rootbeer.RootBeer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Every member is static, so the mutable fields below hold one value for the whole process and are
 * shared by all callers.
 */
public class UtilsSDM {

    private static int[] MD5_COMMON = new int[]{0, 0, 0, 0};
    private static int[] MD5_POWER = new int[]{0, 0, 0, 0};
    /**
     * Lower-case digits indexed by a 4-bit value, so bytesToHex always produces lower-case hex.
     */
    private final static char[] HEX_ARRAY = "0123456789abcdef".toCharArray();

    private static final Pattern PATTERN_IP = Pattern.compile(
            "^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$"
    );
    /**
     * Matches six hex pairs split by ':' or '-'. Each separator is checked on its own, so a mixed
     * form like "AA:BB-CC:DD:EE:FF" also matches.
     */
    private static final Pattern PATTERN_MAC = Pattern.compile(
            "^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$"
    );
    /**
     * bRoot holds the last RootBeer verdict. bRootChecked turns true after a check on API 15+, so
     * the root scan runs at most once there.
     */
    private static boolean bRoot, bRootChecked;
    /**
     * The last Ringtone started by doPlaysound, kept so the next call can check isPlaying() and
     * either skip or stop it.
     */
    static Ringtone ringtone;
    /**
     * Keeps the result of the last mkdirs call. createFolder returns it even on calls that create
     * nothing.
     */
    static boolean bMkDir;
    static File subdirectory;
    /**
     * Set to true the first time the location dialog is shown. Later calls show a toast instead,
     * and nothing in this class sets it back to false.
     */
    public static boolean bShowLocationDialog = false;


    public static Uri SoundFileNameToUri(Context ctx, String soundFileName) {
        Uri notification = null;
        if (soundFileName != null && !soundFileName.contains("content://") && !soundFileName.contains("sdcard")) {
            // falls back to the given name when no matching sound is found
            String soundUri = soundFileName;
            RingtoneManager manager = new RingtoneManager(ctx);
            manager.setType(RingtoneManager.TYPE_NOTIFICATION);
            Cursor cursor = manager.getCursor();
            // Checked before the do-while because the loop body runs once before any test. An
            // empty cursor would otherwise be read at an invalid row.
            boolean hasRows = cursor.moveToFirst();
            int ind_title = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int ind_id = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
            if (hasRows) do {
                String title = cursor.getString(ind_title);
                // The first title that contains the name wins. The test is a case-sensitive
                // substring match, so "Beep" does not match "beep".
                if (title.contains(soundFileName)) {
                    soundUri = "content://media/internal/audio/media/" + cursor.getString(ind_id);
                    if (SdmHandler.gLogger != null) {
                        SdmHandler.gLogger.putt("sound found:%s\n", soundUri);
                    }
                    break;
                }
            } while (cursor.moveToNext());
            // The break only leaves the loop, so the cursor is closed whether or not a title
            // matched.
            cursor.close();
            notification = Uri.parse(soundUri);
        } else {
            notification = null;
        }
        return notification;
    }

    /**
     * Writes two chars per byte, high nibble first. Masking with 0xFF turns the signed byte into
     * 0..255, so >>> 4 gives 0..15. For example, {0x0A, (byte)0xFF} gives "0aff", and an empty
     * array gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Reads the GPS and network providers separately. A provider whose query throws counts as
     * disabled. It returns true only when both providers are on. The dialog or toast appears only
     * on API 29+ when both are off and bShowDialog is set. With exactly one provider on, the
     * method returns false without prompting.
     */
    public static boolean checkisLocationEnabled(final Context ctx, boolean bShowDialog) {
        LocationManager locationManager = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
        boolean isGpsProviderEnabled = false, isNetworkProviderEnabled = false;
        try {
            isGpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {}
        try {
            isNetworkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {};

        if (Build.VERSION.SDK_INT >= 29) {
            if (!isGpsProviderEnabled && !isNetworkProviderEnabled) {
                if (bShowDialog) {
                    try {
                        // The flag is set after show(). If building or showing the dialog throws,
                        // the flag stays false and the next call tries the dialog again.
                        if (!bShowLocationDialog) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                            builder.setMessage("Location service must be enabled to discover Bluetooth devices.")
                                    .setPositiveButton("Open Settings", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            ctx.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                        }
                                    }).setNegativeButton("Cancel", null).show();
                            bShowLocationDialog = true;
                        } else {
                            if (ctx != null) {
                                Toast.makeText(ctx, "Location service must be enabled to discover Bluetooth devices.\nGo to Settings > Permission manager > Location.", Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception ex) {
                        if (SdmHandler.gLogger != null) SdmHandler.gLogger.putt("UtilsSDM.checkisLocationEnabled.Exception: %s\n", ex.getMessage());
                    }
                }
            }
        }

        // Both providers must be enabled for a true result.
        boolean result = isGpsProviderEnabled && isNetworkProviderEnabled ? true : false;
        if (SdmHandler.gLogger != null) SdmHandler.gLogger.putt("UtilsSDM.checkisLocationEnabled[bShowDialog: %B]: %B\n", bShowDialog, result);

        return result;
    }

    /**
     * Creates the whole directory chain with mkdirs. When the folder already exists or the path is
     * null, it returns whatever bMkDir holds from an earlier call, which is false before any
     * folder has been made.
     */
    public static boolean createFolder(String fullpath) {
        if (fullpath != null)  {
            Log.d("SerialDeviceManager", "mkdir:"+fullpath);
            subdirectory = new File(fullpath);
            if (!subdirectory.exists()) {
                bMkDir = subdirectory.mkdirs();
                Log.d("SerialDeviceManager", "mkdir result:"+String.valueOf(bMkDir));
            } else {
                Log.d("SerialDeviceManager", "dir is already exists");
            }
        }
        return bMkDir;
    }

    /**
     * On API 26+ registers the notification group whose id createSdmNotificationChannel passes to
     * setGroup. It also deletes any existing channel with the id "SDM_Channel". Below API 26 it
     * does nothing.
     */
    public static void createMotificationGroup(Context ctx) {
        NotificationManager notificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String group1Id = "SDM_Group";
            CharSequence group1Name = "SDM Group";
            NotificationChannelGroup group1 = new NotificationChannelGroup(group1Id, group1Name);
            notificationManager.createNotificationChannelGroup(group1);
            notificationManager.deleteNotificationChannel("SDM_Channel");
        }
    }

    /**
     * Accepts only the two fixed title values, which become the channel ids. Any other title
     * returns null without touching NotificationManager, as does a null ctx or an API level below
     * 26. Once a channel id exists, Android keeps its original sound and vibration, so a later
     * call with a different sound does not change the channel.
     */
    public static NotificationChannel createSdmNotificationChannel(Context ctx, String title, Uri notificationSound, boolean bVibrate) {
        if (ctx != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = null;
            if ("SDM_Channel_out_of_range".equals(title)) {
                channel = new NotificationChannel("SDM_Channel_out_of_range", "Device out of range", NotificationManager.IMPORTANCE_HIGH);
            } else if ("SDM_Channel_low_battery".equals(title)) {
                channel = new NotificationChannel("SDM_Channel_low_battery", "Low battery", NotificationManager.IMPORTANCE_HIGH);
            }
            if (channel == null) {
                return null;
            }

            channel.setGroup("SDM_Group");
            if (bVibrate) {
                channel.enableVibration(true);
                // In an Android vibration pattern, values alternate between off and on durations
                // in milliseconds. Here that is no delay, 300 ms on, no pause, then 600 ms on.
                channel.setVibrationPattern(new long[]{0, 300, 0, 600});
            }
            channel.setSound(notificationSound,
                    new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                            .build());
            if (SdmHandler.gLogger != null)
                SdmHandler.gLogger.putt("UtilsSDM.createSdmNotificationChannel: %s\n", notificationSound);

            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
            return channel;
        }

        return null;
    }

    /**
     * Tries the MediaDrm-based id first and falls back to detectDeviceIDOld when the id is not
     * exactly 16 characters. getUniqueID returns either 16 hex chars or null, so the fallback runs
     * exactly when MediaDrm gives nothing.
     */
    public static String detectDeviceID(Context cntx) {
        if (SdmHandler.gLogger != null) SdmHandler.gLogger.putt("detectDeviceID.start\n");
        String result;

        // Must run before detectDeviceIDOld, which reads bRoot to decide whether to query
        // telephony at all.
        rootChecker(cntx);
        result = getUniqueID();
        if (result == null) result = "";
        if (SdmHandler.gLogger != null) SdmHandler.gLogger.putt("detectDeviceID: %s\n", result);

        if ((result == null) || (result.length() != 16)) {
            result = detectDeviceIDOld(cntx);
        } else {
            if (SdmHandler.gLogger != null) SdmHandler.gLogger.putt("device id: %s\n", result);
        }

        return result;
    }

    @SuppressLint("MissingPermission")
    public static String detectDeviceIDOld(Context cntx) {
        if (SdmHandler.gLogger != null) SdmHandler.gLogger.putt("detectDeviceIDOld\n");

        String result;
        boolean bGetDeviceID = isHasPermission(cntx, Manifest.permission.READ_PHONE_STATE);

        result = "";
        if (bGetDeviceID) {
            TelephonyManager tm = (TelephonyManager) cntx.getSystemService(Context.TELEPHONY_SERVICE);

            try {
                // On a rooted device this block is skipped, so the result stays "" and only the
                // zero padding below applies.
                if (tm != null && !bRoot) {
                    if (ActivityCompat.checkSelfPermission(cntx, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            result = Settings.Secure.getString(cntx.getContentResolver(), Settings.Secure.ANDROID_ID);
                        } else {
                            result = tm != null ? tm.getDeviceId() : "";
                            if (result != null) {
                                try {
                                    result = tm.getDeviceId();
                                } catch (SecurityException ignored) {
                                    if (SdmHandler.gLogger != null) SdmHandler.gLogger.putt("UtilsSDM.getDeviceId(): %s \n", ignored.getMessage());
                                    result = "";
                                }
                            }
                            if (result == null || result.length() == 0) {
                                result = Settings.Secure.getString(cntx.getContentResolver(), Settings.Secure.ANDROID_ID);
                            }
                        }
                        if (SdmHandler.gLogger != null) SdmHandler.gLogger.putt("detectDeviceID.getDeviceId: %s\n", result);
                    }
                }
            } catch (Exception ex) {
                // Any other failure sets the result to "", not null. An empty result does not take
                // the MAC path below and goes straight to padding.
                result = "";
            }

            // No device id available - fall back to the WiFi MAC
            if (result == null || (tm == null)) {
                // read MAC WIFI.
                String wifiMAC = getWiFiMAC(cntx);

                if (wifiMAC == null) {
                    if (SdmHandler.gLogger != null) SdmHandler.gLogger.putt("Unable to get WIFi MAC\n");
                    wifiMAC = "00.00.00.00.00.00";
                }
                if (SdmHandler.gLogger != null) SdmHandler.gLogger.putt("WiFi address: %s\n", wifiMAC);

                String MAC;
                // Removes '.' and ':' separators so a six-pair address becomes 12 hex chars before
                // padding. Any '-' separators stay in the string.
                if (wifiMAC.contains(".")) {
                    MAC = wifiMAC.replace(".", "");
                } else {
                    MAC = wifiMAC;
                }

                if (MAC.contains(":")) {
                    MAC = MAC.replace(":", "");
                }
                result = MAC;
            }

            //Длина результата должна быть 16 байт - добиваем всегда нулями
            int nAddZero = 16 - result.length();
            // Only pads. A result longer than 16 chars is returned whole and merely logged.
            if (nAddZero > 0) {
                for (int i=0; i<nAddZero; i++) {
                    result = "0" + result;
                }
            } else {
                if (SdmHandler.gLogger != null) SdmHandler.gLogger.putt("DeviceID length greater 16!\n");
            }

            if (SdmHandler.gLogger != null) SdmHandler.gLogger.putt("device id: %s\n", result);
        }

        return result;
    }

    /**
     * Reads the MAC from the current Wi-Fi connection info. Any exception thrown here is caught by
     * getWiFiMAC's try block.
     */
    static String detectWiFiMAC(WifiManager man) {
        return  man.getConnectionInfo().getMacAddress();
    }

    /**
     * An empty uri returns at once. While the previous ringtone is still playing, a non-forced
     * call is dropped, and a forced call stops the old sound first. Each played sound replaces the
     * static ringtone, so only the newest one can later be stopped.
     */
    public static void doPlaysound(final Context ctx, final String uri, boolean bForce) {
        if (uri.length() == 0) {
            return;
        }
        Uri alarmSound = Uri.parse(uri);

        if (alarmSound != null) {
            if (SdmHandler.gLogger != null) SdmHandler.gLogger.putt("try to play [HighPriority=%B]: %s\n", bForce, uri);
            if (ringtone != null) {
                if (ringtone.isPlaying()) {
                    if (bForce) ringtone.stop(); else {
                        if (SdmHandler.gLogger != null) SdmHandler.gLogger.putt("try to play skipped\n");
                        return;
                    }
                }
            }

            if (ringtone != null) {
                ringtone = RingtoneManager.getRingtone(ctx, alarmSound);
                if (ringtone != null) ringtone.play(); else {
                    if (SdmHandler.gLogger != null) SdmHandler.gLogger.putt("ringtone is null\n");
                }
            } else {
                ringtone = RingtoneManager.getRingtone(ctx, alarmSound);
                if (ringtone != null) ringtone.play(); else {
                    if (SdmHandler.gLogger != null) SdmHandler.gLogger.putt("ringtone is null\n");
                }
            }
        } else {
            if (SdmHandler.gLogger != null) SdmHandler.gLogger.putt("Can't play audio uri is null \n");
        }
    }

    /**
     * Starts one vibration lasting onoffMs milliseconds through the single-duration Vibrator call.
     */
    public static void doVibrate(final Context ctx, long onoffMs) {
        Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(onoffMs);
    }

    /**
     * Resolves the app label through its string resource id from ApplicationInfo.labelRes.
     */
    public static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return context.getString(stringId);
    }

    /**
     * On API 18+ asks BluetoothManager for the adapter. If that yields null, or ctx is null, it
     * falls back to BluetoothAdapter.getDefaultAdapter(), which is null on hardware without
     * Bluetooth.
     */
    public static BluetoothAdapter getBluetoothAdapter(Context ctx) {
        BluetoothAdapter result = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (ctx != null) {
                BluetoothManager bm = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
                if (bm != null) {
                    result = bm.getAdapter();
                }
            }
        }

        return result == null ? BluetoothAdapter.getDefaultAdapter() : result;
    }

    /**
     * Reads the "bluetooth_address" secure setting, which may be null. getWiFiMAC uses it as a
     * fallback address.
     */
    static String getBluetoothMAC(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), "bluetooth_address");
    }

    /**
     * Returns -1 when no adapter exists, 1 when Bluetooth is enabled, and 0 for every other
     * adapter state.
     */
    public static int getBluetoothState(Context ctx) {
        final BluetoothAdapter bluetoothAdapter = UtilsSDM.getBluetoothAdapter(ctx);

        if (bluetoothAdapter == null) {
            return -1;
        }

        int result = 0;
        if (bluetoothAdapter.isEnabled()) {
            result = 1;
        }

        return result;
    }

    /**
     * Reads the internal ActivityThread records by reflection and returns the first activity not
     * marked paused. Returns null when the activity map or a record's paused flag cannot be read.
     */
    public static Activity getCurrentActiveActivity() {
        Activity result = null;
        Class activityThreadClass = null;
        try {
            activityThreadClass = Class.forName("android.app.ActivityThread");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        Object activityThread = null;
        try {
            Method method = activityThreadClass.getMethod("currentActivityThread");
            activityThread = method.invoke(null);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        java.lang.reflect.Field activitiesField = null;
        try {
            activitiesField = activityThreadClass.getDeclaredField("mActivities");
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            return null;
        }
        // The ActivityThread fields are private, so reflection must make them accessible before
        // reading them.
        activitiesField.setAccessible(true);
        java.util.Map activities = null;
        try {
            activities = (java.util.Map) activitiesField.get(activityThread);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        if (activities == null)
            return null;
        // Map iteration order decides which activity is returned when more than one record is not
        // paused.
        for (Object activityRecord : activities.values()) {
            Class activityRecordClass = activityRecord.getClass();
            Field pausedField = null;
            try {
                pausedField = activityRecordClass.getDeclaredField("paused");
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
                // A record without a "paused" field ends the whole search with null rather than
                // skipping to the next record.
                return null;
            }
            pausedField.setAccessible(true);
            try {
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    Activity activity = (Activity) activityField.get(activityRecord);
                    result = activity;
                    break;
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Reads the JSON array text written by setIntegerArrayPref. A missing key or invalid JSON
     * gives an empty list. optInt turns elements that cannot be read as numbers into 0, so
     * [3,"x",7] becomes [3,0,7].
     */
    public static ArrayList<Integer> getIntegerArrayPref(Context ctx, String preferenceName) {
        SharedPreferences preferenceManager = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        String jsonArrayString = preferenceManager.getString(preferenceName, null);
        ArrayList<Integer> myList = new ArrayList<Integer>();
        if (jsonArrayString != null) {
            try {
                JSONArray array = new JSONArray(jsonArrayString);

                for(int i=0; i<array.length(); i++){
                    myList.add(array.optInt(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return myList;
    }

    /**
     * Returns false until rootChecker has run, which happens inside detectDeviceID.
     */
    public static boolean getIsRooted() {
        return bRoot;
    }

    /**
     * Same value as getIsRooted, but also logs it.
     */
    public static boolean getRoot() {
        if (SdmHandler.gLogger != null) SdmHandler.gLogger.putt("root: %B\n", bRoot);

        return bRoot;
    }

    /**
     * Scans /proc and treats every numeric directory name as a pid. Non-numeric entries such as
     * "self" are skipped, as are processes whose RunningProcess constructor throws, for example
     * because the process exited during the scan.
     */
    public static List<RunningProcess> getRunningAppProcesses() {
        List<RunningProcess> runningServices = new ArrayList<>();
        File[] files = new File("/proc").listFiles();
        int pid;
        for (File file : files) {
            if (file.isDirectory()) {
                try {
                    pid = Integer.parseInt(file.getName());
                } catch (NumberFormatException ignored) {
                    continue;
                }

                try {
                    RunningProcess runningProcess = new RunningProcess(pid);
                    runningServices.add(runningProcess);
                } catch (RunningProcess.ProcessReadException ignored) {
                } catch (IOException ignored) {
                }
            }
        }
        return runningServices;
    }

    /**
     * String counterpart of getIntegerArrayPref. optString converts non-string elements to text,
     * so [1,"a"] becomes ["1","a"], and a missing key or bad JSON gives an empty list.
     */
    public static ArrayList<String> getStringArrayPref(Context ctx, String preferenceName) {
        SharedPreferences preferenceManager = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        String jsonArrayString = preferenceManager.getString(preferenceName, null);
        ArrayList<String> myList = new ArrayList<String>();
        if (jsonArrayString != null) {
            try {
                JSONArray array = new JSONArray(jsonArrayString);

                for(int i=0; i<array.length(); i++){
                    myList.add(array.optString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return myList;
    }

    /**
     * Opens a MediaDrm session for the scheme below and reads its device-unique-id bytes. It
     * hex-encodes them and keeps the first 16 hex chars, which is the first 8 bytes. For example,
     * a 32-byte id gives 64 hex chars and then 16. It returns null below API 18, when the id is
     * shorter than 16 bytes, or when any step throws.
     */
    public  static String getUniqueID() {
        String retVal = null;
        try {
            // Widevine DRM scheme UUID
            final UUID widevine = new UUID(-1301668207276963122L, -6645017420763422227L);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)  {
                MediaDrm mediaDrm = new MediaDrm(widevine);
                try {
                    byte[] uniqueId = mediaDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
                    // Requires at least 16 bytes, which is 32 hex chars, although only the first
                    // 16 chars are kept.
                    if (uniqueId != null && uniqueId.length >= 16) {
                        retVal = UtilsSDM.bytesToHex(uniqueId);
                        if (SdmHandler.gLogger != null) SdmHandler.gLogger.putt("MediaDrm: %s\n", retVal);
                        retVal = retVal.substring(0, 16);
                    }
                } finally {
                    // The MediaDrm is released in finally so the session is freed even when
                    // reading the property throws.
                    mediaDrm.release();
                }
            }
        } catch (final Exception ex) {
        }
        return retVal;
    }

    /**
     * Reads the Bluetooth address first to keep a fallback, enables Wi-Fi if it is off, and asks
     * the connection info for a MAC. If that gives null or exactly "02:00:00:00:00:00", it logs
     * every interface with a hardware address and returns wlan0's address. When wlan0 is missing,
     * it returns the Bluetooth address, or that same fixed string if the Bluetooth address is
     * empty.
     */
    static String getWiFiMAC(Context context) {
        String btMac = getBluetoothMAC(context);
        if (SdmHandler.gLogger != null) SdmHandler.gLogger.putt("UtilsSDM BT MAC: %s\n", btMac);

        String result = "";

        if (SdmHandler.gLogger != null) SdmHandler.gLogger.putt("UtilsSDM.getWiFiMAC\n");
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        try {
            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
            }

            result = UtilsSDM.detectWiFiMAC(wifiManager);
            if (SdmHandler.gLogger != null) SdmHandler.gLogger.putt("UtilsSDM after detectWiFiMAC: %s\n", result);
        } catch (Exception ex) {
            if (SdmHandler.gLogger != null) SdmHandler.gLogger.putt("UtilsSDM can't get wifi info: %s\n", ex.toString());
        }

        if (result == null || result.equals("02:00:00:00:00:00")) {
            // Get MAC of wlan0
            try {
                List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                if (SdmHandler.gLogger != null) SdmHandler.gLogger.putt("UtilsSDM try to detect network interfaces: %d\n", interfaces.size());
                int i = 0;
                for (NetworkInterface intf : interfaces) {
                    byte[] mac = intf.getHardwareAddress();
                    if (mac != null) {
                        StringBuilder builder = new StringBuilder();
                        for (byte macB : mac) {
                            // Integer.toHexString does not pad, so a byte 0x0a is written as "a".
                            // {0x0a,0x1b,...} therefore becomes "a:1b:...", which can be shorter
                            // than 17 chars.
                            builder.append(Integer.toHexString(macB & 0xFF) + ":");
                        }

                        if (builder.length() > 0) {
                            builder.deleteCharAt(builder.length() - 1);
                        }
                        if (SdmHandler.gLogger != null) SdmHandler.gLogger.putt("wlan %d [%s]:  %s\n", i, builder, intf.getName());
                        i++;
                    }
                }

                // The first pass only logs. This second pass picks wlan0 by a case-insensitive
                // name match.
                for (NetworkInterface intf : interfaces) {
                    if (intf.getName().equalsIgnoreCase("wlan0")) {
                        if (SdmHandler.gLogger != null) SdmHandler.gLogger.putt("wlan0 detected\n");
                        byte[] mac = intf.getHardwareAddress();
                        // wlan0 without a hardware address returns "" at once and skips the
                        // Bluetooth fallback.
                        if (mac == null) return "";

                        StringBuilder builder = new StringBuilder();
                        for (byte macB : mac) {
                            builder.append(Integer.toHexString(macB & 0xFF) + ":");
                        }

                        if (builder.length() > 0) {
                            builder.deleteCharAt(builder.length() - 1);
                        }

                        if (SdmHandler.gLogger != null) SdmHandler.gLogger.putt("wlan0 has MAC: %s\n", builder);
                        return builder.toString();
                    }
                }
            } catch (Exception ex) {
                if (SdmHandler.gLogger != null) SdmHandler.gLogger.putt("UtilsSDM can't get wifi info: %s\n", ex.toString());
            }
            if (btMac != null && btMac.length() > 0) {
                result = btMac;
            } else {
                result = "02:00:00:00:00:00";
            }
        }

        return result;
    }

    public static String initVersionInfo() {
        // The assignment writes the formatted string into ConstantsSdm.VER_INFO and also returns
        // that same value.
        return ConstantsSdm.VER_INFO = String.format("SerialDeviceManager ver: %s", "1.7.81");
    }

    /**
     * Returns true whenever PackageManager has ApplicationInfo for the given package name, whether
     * or not the package is enabled.
     */
    public static boolean isAppInstalled(Context ctx, String uri) {
        PackageManager pm = ctx.getPackageManager();
        try {
            pm.getApplicationInfo(uri, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return false;
    }


    /**
     * Checks only packages that expose a launcher activity. The match is by substring, so "com.a"
     * also matches "com.abc".
     */
    public static boolean isAppInstalledNew(Context ctx, String uri) {
        PackageManager pm = ctx.getPackageManager();

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);

        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).activityInfo.packageName.contains(uri)) {
                if (SdmHandler.gLogger != null) SdmHandler.gLogger.putt("isAppInstalledNew[%s] : TRUE\n", uri);
                return true;
            }
        }

        if (SdmHandler.gLogger != null) SdmHandler.gLogger.putt("isAppInstalledNew[%s] : FALSE\n", uri);

        return false;
    }

    /**
     * Returns the first process whose name equals uri exactly, or null. Each call rescans /proc.
     */
    public static RunningProcess isAppRunning(String uri) {
        List<RunningProcess> processes = getRunningAppProcesses();
        RunningProcess result = null;

        for(int i = 0; i < processes.size(); i++) {
            if (processes.get(i).name.equals(uri)) {
                result = processes.get(i);
                break;
            }
        }

        return result;
    }

    /**
     * Returns 2 for device types 2 and 3, which are BluetoothDevice.DEVICE_TYPE_LE and
     * DEVICE_TYPE_DUAL, and 1 for all other types. Below API 18 it always returns 1 without
     * reading the type.
     */
    public static int isBLEDevice(BluetoothDevice device) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return 1;
        }

        switch (device.getType()) {
            case 2:
            case 3:
                return 2;
        }

        return 1;
    }

    /**
     * Returns false for a null context, a null PackageManager, or any exception from the feature
     * query.
     */
    public static boolean isBLEsupported(Context context) {
        boolean result = false;
        if (context == null) return result;
        PackageManager pmanager = context.getPackageManager();
        if (pmanager == null) return result;

        try {
            result = pmanager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        } catch (Exception ignored) {
        }

        return result;
    }

    public static boolean isBluetoothPresent() {
        // Returns false only when Build.MODEL exactly equals one of these four strings, compared
        // case-sensitively, and true for every other model.
        return !Build.MODEL.contentEquals("A28") && !Build.MODEL.contentEquals("T100") && !Build.MODEL.contentEquals("ME172V") && !Build.MODEL.contentEquals("H-27");
    }

    /**
     * Below API 23 it always returns true. On newer versions it reports whether the runtime
     * permission is granted.
     */
    public static boolean isHasPermission(Context ctx, String uri) {
        boolean isPer = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isPer = ContextCompat.checkSelfPermission(ctx, uri) == PackageManager.PERMISSION_GRANTED;
        }
        if (SdmHandler.gLogger != null) SdmHandler.gLogger.putt("***** UtilsSDM.isHasPermission:[result:%B]:%s\n", isPer, uri);
        return isPer;
    }


    /**
     * Returns false both for a missing package and for an installed package that is disabled.
     */
    public static boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            return packageManager.getApplicationInfo(packagename, 0).enabled;
        }
        catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Keeps only hex-digit characters, then pairs them in order. An odd last character is dropped.
     * For example, "AB-cD:1" gives "ABcD1", so keyLen is 2 and the result is ["AB","cD"].
     */
    private static String[] parseKeyString(String defineStr) {
        String extractStr = "";

        int length = defineStr.length();

        for(int idx=0; idx<length; idx++) {
            char c = defineStr.charAt(idx);
            if(Character.isDigit(c) || ('A'<=c && c<='F') || ('a'<=c && c<='f')) {
                extractStr += c;
            }
        }

        int extractLen = extractStr.length();
        int keyLen = extractLen/2;

        String[] keystr = new String[keyLen];

        for (int idx=0; idx<keyLen; idx++) {
            keystr[idx] = String.format("%c%c", extractStr.charAt(idx*2), extractStr.charAt(idx*2+1));
        }
        return keystr;
    }

    /**
     * Looks for <filename>.mp3 in the same external /media/alarms/ folder that saveas writes to.
     * It returns a file URI when the file exists and null otherwise.
     */
    public static Uri pathAlarmsFileToUri(Context ctx, String filename) {
        Uri result = null;

        String fsFileName = filename + ".mp3";
        String alarmsDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/media/alarms/";
        File file = new File(alarmsDir, fsFileName );
        if (file.exists()) {
            result = Uri.fromFile(file);
        }

        return result;
    }

    /**
     * Replaces upper-case 'O' with the digit zero, puts colons into 12-char input, keeps 17-char
     * input as it is, and empties any other length. The result must then match PATTERN_MAC or it
     * becomes "". For example, "AABBCCDDEEFO" becomes "AABBCCDDEEF0" and then "AA:BB:CC:DD:EE:F0".
     * Null input gives "".
     */
    public static String prepareValidateBluetoothMac(String addressStr) {
        String resultStr = "";

        if (addressStr == null) addressStr = "";

        if (SdmHandler.gLogger != null) SdmHandler.gLogger.putt("prepareValidateBluetoothMac[in]: %s\n", addressStr);

        resultStr = addressStr.replace("O", "0");
        if (resultStr.length() == 12) {
            String tmp = "";
            // Takes the five pairs starting at indexes 0, 2, 4, 6 and 8, each followed by ':'. The
            // last pair, chars 10 to 11, is appended after the loop without a trailing colon.
            for(int idx=0; idx<10; idx+=2) {
                tmp += resultStr.substring(idx, idx+2) + ":";
            }
            tmp += resultStr.substring(10, 12);
            resultStr = tmp;
        } else
        if (resultStr.length() == 17) {

        } else {
            if (SdmHandler.gLogger != null) SdmHandler.gLogger.putt("prepareValidateBluetoothMac: is not MAC address. Please use code like 'AABBCCDDEEFF' or 'AA:BB:CC:DD:EE:FF'");
            resultStr = "";
        }

        if (!validateMAC(resultStr)) {
            if (SdmHandler.gLogger != null) SdmHandler.gLogger.putt("prepareValidateBluetoothMac: Address %s is not a valid Bluetooth address", resultStr);
            resultStr = "";
        }

        if (SdmHandler.gLogger != null) SdmHandler.gLogger.putt("prepareValidateBluetoothMac[out]: %s\n", resultStr);

        return resultStr;
    }

    /**
     * Setting the default handler to null removes any process-wide handler, so uncaught exceptions
     * fall back to the thread group's default handling.
     */
    public static final void resetDefaultExceptionHandler() {
        final Thread.UncaughtExceptionHandler defaultHandler = null;
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    /**
     * On API 15+ runs the RootBeer check once and stores the verdict in bRoot, showing a toast
     * when the device looks rooted. Below API 15 bRootChecked never turns true, so each call only
     * logs again and bRoot stays false.
     */
    private static void rootChecker(Context ctx) {
        if (bRootChecked == false) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                RootBeer rootBeer = new RootBeer(ctx);
                bRoot = rootBeer.isRooted();
                if (SdmHandler.gLogger != null) SdmHandler.gLogger.putt("\n****** ROOT: %B ******\n\n", bRoot);

                if (bRoot && ctx != null) {
                    Toast.makeText(ctx, "Seems the device ROOTED!", Toast.LENGTH_LONG).show();
                }

                bRootChecked = true;
            } else {
                if (SdmHandler.gLogger != null) SdmHandler.gLogger.putt("rootChecker: ROOT checking is not available. SDK: %d ******\n\n", Build.VERSION.SDK_INT);
            }
        }
    }

    /**
     * Copies a raw resource to <newname>.mp3 in the external /media/alarms/ folder if that file is
     * not already there. It asks the media scanner to scan the file and inserts a MediaStore row
     * flagged as ringtone, notification, alarm and music. An existing file is not rewritten, and
     * its URI is returned. The result is null only when the copy fails before the URI is set.
     */
    public static Uri saveas(Context handler, int resourse_id, String newname) {
        Uri result = null;
        InputStream inputStream = handler.getResources().openRawResource(resourse_id);

        try {

            // The whole resource is read in one call into a buffer sized by available().
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();

            String fsFileName = newname + ".mp3";
            String alarmsDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/media/alarms/";
            String fullFileName = alarmsDir + fsFileName;

            File alarmsFolder = new File(alarmsDir);
            if (!alarmsFolder.exists()) {

                // If the folder cannot be made, the FileOutputStream below throws IOException and
                // the method returns null.
                new File(alarmsDir).mkdirs();
            }

            File file = new File(fullFileName);
            if (!file.exists()) {
                file = new File(fullFileName);
                FileOutputStream fos = new FileOutputStream(fullFileName);

                fos.write(buffer);
                fos.flush();
                fos.close();

                // The URI is set before the broadcast and the insert, so a failure in either still
                // returns the copied file's URI.
                result = Uri.fromFile(file);
                handler.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", result));

                File k = new File(alarmsDir, fsFileName );
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, k.getAbsolutePath());
                values.put(MediaStore.MediaColumns.TITLE, newname);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                values.put(MediaStore.Audio.AudioColumns.ARTIST, "unknown");
                values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
                values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true);
                values.put(MediaStore.Audio.AudioColumns.IS_ALARM, true);
                values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, true);
                //Insert it into the database
                handler.getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(k.getAbsolutePath()), values);
            } else {
                result = Uri.fromFile(file);
            }
        } catch (IOException | IllegalArgumentException e) {
            // From API 29 the media store refuses rows that set _data; the file is copied anyway.

        }

        return result;
    }

    /**
     * Stores the list as JSON array text under preferenceName. An empty list stores null, which
     * removes the key, so getIntegerArrayPref then returns an empty list. commit writes
     * synchronously, so a read right after sees the new value.
     */
    public static void setIntegerArrayPref(Context ctx, String preferenceName, ArrayList<Integer> array) {
        SharedPreferences preferenceManager = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        SharedPreferences.Editor editor = preferenceManager.edit();
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < array.size(); i++) {
            jsonArray.put(array.get(i));
        }
        if (!array.isEmpty()) {
            editor.putString(preferenceName, jsonArray.toString());
        } else {
            editor.putString(preferenceName, null);
        }
        editor.commit();
    }

    /**
     * String counterpart of setIntegerArrayPref. An empty list removes the key, and commit
     * finishes the write before returning.
     */
    public static void setStringArrayPref(Context ctx, String preferenceName, ArrayList<String> array) {
        SharedPreferences preferenceManager = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        SharedPreferences.Editor editor = preferenceManager.edit();
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < array.size(); i++) {
            jsonArray.put(array.get(i));
        }
        if (!array.isEmpty()) {
            editor.putString(preferenceName, jsonArray.toString());
        } else {
            editor.putString(preferenceName, null);
        }

        editor.commit();
    }

    public static boolean validateIP(final String ip) {
        return PATTERN_IP.matcher(ip).matches();
    }

    /**
     * Requires the whole string to match PATTERN_MAC. prepareValidateBluetoothMac uses this as its
     * final check.
     */
    public static boolean validateMAC(final String ip) {
        return PATTERN_MAC.matcher(ip).matches();
    }



}
