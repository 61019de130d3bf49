/*
 * Builds the common scanner settings screen from an XML preference resource and attaches a
 * listener to each checkbox and button on it. Sound choices go out to the system ringtone picker
 * under request codes 1, 2 or 4. onActivityResult or the default-sound dialogs write the chosen
 * URI through saveSoundUri and show the sound's title as the row summary. Two cached URI fields,
 * kept in step by saveSoundUri, let the scan checkbox listeners decide whether to prompt for a
 * sound. On Android 8.0 and later the alarm and battery options send the user to system
 * notification channel settings, and onResume reads the out-of-range channel's sound and vibration
 * back into the screen. onResume also rebuilds the filter and scan modification summaries from
 * stored settings.
 */
package com.garrobex.serialdevicemanager.settings;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.garrobex.serialdevicemanager.R;
import com.garrobex.serialdevicemanager.SioLLRP;
import com.garrobex.serialdevicemanager.devicemanager.DataFilterSingleton;
import com.garrobex.serialdevicemanager.devicemanager.DeviceListSingleton;
import com.garrobex.serialdevicemanager.devicemanager.SdmCommonParams;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.settings.filtertablemanager.FilterMode;
import com.garrobex.serialdevicemanager.utilssio.UtilsSDM;

import java.util.ArrayList;

import lib.device.support.CardPresentDeviceCheck;

/**
 * The fragment registers itself as a SharedPreferences listener in onResume and unregisters in
 * onStop.
 */
public class CommonSettingsFragment extends PreferenceFragment  implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * These strings serve both as the preference keys that findPreference looks up in the XML
	 * resource and as the keys under which values sit in the default SharedPreferences.
	 */
	public static String soundOnScanKey         = "pref_sound_on_scan";
	public static String soundFileOnScanKey         = "pref_sound_file_on_scan_sdm";
	public static String soundOnScanPresentKey          = "pref_sound_on_scan_present";
	public static String soundFileOnScanPresentKey         = "pref_sound_file_on_scan_present_sdm";
	public static String alarmOutOfRangeSoundEnableKey  = "pref_alarm_out_of_range_sound_enable";
	public static String alarmOutOfRangeSoundKey        = "pref_alarm_out_of_range_sound";
	public static String alarmOutOfRangeVibrateKey        = "pref_alarm_out_of_range_vibrate";
	public static String alarmOutOfRangeKey             = "pref_alarm_out_of_range";
	public static String scanAndConnectLastDeviceKey  = "pref_scan_and_connect_last_device";
	public static String enableBatteryKey  = "pref_enable_batt";

	private CheckBoxPreference soundOnScanPref;
	private Preference soundFileOnScanPref;
	private CheckBoxPreference soundOnScanPresentPref;
	private Preference soundFileOnScanPresentPref;
	private CheckBoxPreference alarmOutOfRangeSoundEnablePref;
	private CheckBoxPreference alarmOutOfRangePref;
	private CheckBoxPreference alarmVibratePref;
	private CheckBoxPreference scanAndConnectLastDevicePref;
	private CheckBoxPreference enableBatteryPref;
    /**
     * Cached copies of the stored sound URIs, empty when none is stored; the checkbox listeners
     * test their length to decide whether to prompt for a sound.
     */
    String soundFileOnScanUri;
    String soundFileOnScanPresentUri;

	/**
	 * Kept as fields because refreshSummaries rewrites their summaries on every resume.
	 */
	Preference filterSummaryPref;
	Preference scanModificationPref;

	/**
	 * Routes picker results by the request code that pickRingtone or openDataFilterSettings used.
	 * A result other than RESULT_OK, or a null picked URI (the picker's silent choice), leaves the
	 * stored value and summary untouched.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Uri uri = null;
		String strRingTonePref = null;
		switch (requestCode) {
			// Sound on scan
			case 1:
				if (resultCode == Activity.RESULT_OK) {
					uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
					if (uri != null) {
						SdmHandler.gLogger.putt("ACTIVITY_SET_RINGTONE_FOR_SCAN.sound_file_Iri=%s\n", uri.toString());
						String strSoundOnScan = uri.toString();
						// The URI itself is what gets stored; the ringtone is looked up only to
						// get a readable title for the summary.
						Ringtone pickedRingtone = RingtoneManager.getRingtone(getActivity().getApplicationContext(), uri);
						String sound_file_on_scan = pickedRingtone.getTitle(getActivity().getApplicationContext());
						strRingTonePref = sound_file_on_scan;
						soundFileOnScanPref.setSummary(strRingTonePref);
                        saveSoundUri(soundFileOnScanKey, strSoundOnScan);
					}
				}
				break;
			// Out of range sound
			case 2:
				if (resultCode == Activity.RESULT_OK) {
					uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
					if (uri != null) {
						SdmHandler.gLogger.putt("ACTIVITY_SET_RINGTONE_FOR_OUT_OF_RANGE.sound_file_Iri=%s\n", uri.toString());
						String strSoundOnScan = uri.toString();
						Ringtone pickedRingtone = RingtoneManager.getRingtone(getActivity().getApplicationContext(), uri);
						String sound_file_on_scan = pickedRingtone.getTitle(getActivity().getApplicationContext());
						strRingTonePref = sound_file_on_scan;
						// The out-of-range sound has no row of its own, so its title becomes the
						// summary of the sound enable checkbox, while the URI goes under
						// alarmOutOfRangeSoundKey.
						alarmOutOfRangeSoundEnablePref.setSummary(strRingTonePref);
                        saveSoundUri(alarmOutOfRangeSoundKey, strSoundOnScan);
					}
				}
				break;
			// Code 3 comes from the data filter screen; nothing is read from its result, and its
			// changes appear when onResume calls refreshSummaries on return.
			case 3:
				break;
			// Sound on scan present
			case 4:
				if (resultCode == Activity.RESULT_OK) {
					uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
					if (uri != null) {
						SdmHandler.gLogger.putt("ACTIVITY_SET_RINGTONE_FOR_SCAN_PRESENT.sound_file_Iri=%s\n", uri.toString());
						String strSoundOnScanPresent = uri.toString();
						Ringtone pickedRingtone = RingtoneManager.getRingtone(getActivity().getApplicationContext(), uri);
						String sound_file_on_scan_present = pickedRingtone.getTitle(getActivity().getApplicationContext());
						strRingTonePref = sound_file_on_scan_present;
						soundFileOnScanPresentPref.setSummary(strRingTonePref);
                        saveSoundUri(soundFileOnScanPresentKey, strSoundOnScanPresent);
					}
				}
				break;
		}
	}

    public void doNothing(){

    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		Uri uri = null;
		String strRingTonePref;
		boolean bAlarmOutOfRange = false;
		boolean bAlarmOutOfRangeSound = false;
		String strAlarmOutOfRangeSound = "";


		// super.onCreate must run before addPreferencesFromResource, and every findPreference
		// below depends on the XML having been loaded.
		super.onCreate(savedInstanceState);

		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.common_scanners_pref_sdm);

		// The casts need the XML to declare these rows as CheckBoxPreference; a row of another
		// type would throw ClassCastException here.
		soundOnScanPref = (CheckBoxPreference) findPreference(soundOnScanKey);
        soundFileOnScanPref = findPreference(soundFileOnScanKey);
        soundOnScanPresentPref = (CheckBoxPreference) findPreference(soundOnScanPresentKey);
        soundFileOnScanPresentPref = findPreference(soundFileOnScanPresentKey);
        alarmOutOfRangeSoundEnablePref = (CheckBoxPreference) findPreference(alarmOutOfRangeSoundEnableKey);
		alarmOutOfRangePref = (CheckBoxPreference) findPreference(alarmOutOfRangeKey);
		alarmVibratePref = (CheckBoxPreference) findPreference(alarmOutOfRangeVibrateKey);
		scanAndConnectLastDevicePref = (CheckBoxPreference) findPreference(scanAndConnectLastDeviceKey);
		enableBatteryPref = (CheckBoxPreference) findPreference(enableBatteryKey);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // Normalised to empty so the listeners and the summary code below can call length()
        // without a null check.
        soundFileOnScanUri = prefs.getString(soundFileOnScanKey, "");
        if (soundFileOnScanUri == null) soundFileOnScanUri = "";
        soundFileOnScanPresentUri = prefs.getString(soundFileOnScanPresentKey, "");
        if (soundFileOnScanPresentUri == null) soundFileOnScanPresentUri = "";
		soundFileOnScanPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// On device models whose name contains this string, the user first gets a dialog
				// offering a bundled default sound; other models open the picker directly.
				if (android.os.Build.MODEL.contains("PDT-90P")){
					showSoundOnScanDialog();
				}
				else {
					pickRingtone(1);
				}
				return true;
			}
		});
		soundFileOnScanPresentPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                pickRingtone(4);
                return true;
            }
        });
		// Returning true lets the new value be saved at once; when enabling, the warning dialog's
		// Cancel button later reverts it to unchecked.
		scanAndConnectLastDevicePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (newValue instanceof Boolean){
					if ((boolean)newValue) {
						showScanAndConnectDialog();
					}
				}
				return true;
			}
		});
		soundOnScanPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue instanceof Boolean){
					// The picker opens only when enabling and no sound URI is stored yet. Turning
					// the option off keeps the stored URI.
					if ((boolean)newValue && soundFileOnScanUri.length() == 0) {
						if (android.os.Build.MODEL.contains("PDT-90P")){
							showSoundOnScanDialog();
						}
						else {
							pickRingtone(1);
						}
					}
				}
                return true;
            }
        });
		soundOnScanPresentPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (newValue instanceof Boolean){
				    // The picker opens directly only if a connected device name is recognised by
				    // CardPresentDeviceCheck. Otherwise an explanatory dialog comes first, and its
				    // positive button opens the same picker.
				    if ((boolean)newValue && soundFileOnScanPresentUri.length() == 0) {
				        ArrayList<SioDevice> connectedList = DeviceListSingleton.getInstance().getConnectedList();
				        boolean bCardPresentDetected = false;
                        if (connectedList != null && connectedList.size() > 0) {
                            for (SioDevice sioDevice : connectedList) {
                                if (sioDevice.getDeviceName() != null) {
                                    if (CardPresentDeviceCheck.isCardPresentDevice(sioDevice.getDeviceName())){
                                        bCardPresentDetected = true;
                                    }
                                }
                            }
                        }
                        if (bCardPresentDetected){
                            pickRingtone(4);
                        }
                        else {
                            showSoundOnScanPresentDialog();
                        }
					}
				}
				return true;
			}
		});

		// Sound on scan
		SdmHandler.gLogger.putt("CommonSettingsFragmentSDM.load pref_sound_file_on_scan_sdm=%s\n", soundFileOnScanUri);
		// A ringtone that can no longer be resolved gives a null Ringtone, and the summary is then
		// left empty instead of failing.
		if (soundFileOnScanUri.length() > 0) {
			uri = Uri.parse(soundFileOnScanUri);
			Ringtone pickedRingtone = RingtoneManager.getRingtone(getActivity().getApplicationContext(), uri);
            String sound_file_on_scan = pickedRingtone != null ? pickedRingtone.getTitle(getActivity().getApplicationContext()) : "";
            strRingTonePref = sound_file_on_scan;
			soundFileOnScanPref.setSummary(strRingTonePref);
		}
		else {
			soundFileOnScanPref.setSummary("");
		}

		// Sound on Scan present
		SdmHandler.gLogger.putt("CommonSettingsFragmentSDM.load strSoundOnScanPresentUri=%s\n", soundFileOnScanPresentUri);
		if (soundFileOnScanPresentUri.length() > 0) {
			uri = Uri.parse(soundFileOnScanPresentUri);
			Ringtone pickedRingtone = RingtoneManager.getRingtone(getActivity().getApplicationContext(), uri);
			String sound_file_on_scan_present = pickedRingtone != null ? pickedRingtone.getTitle(getActivity().getApplicationContext()) : "";
			strRingTonePref = sound_file_on_scan_present;
			soundFileOnScanPresentPref.setSummary(strRingTonePref);
		}
		else {
			soundFileOnScanPresentPref.setSummary("");
		}
		// Toggling the alarm adds or removes the sound and vibrate rows, so those two options are
		// only reachable while the alarm is on.
		alarmOutOfRangePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean out_of_range = true;
				if (newValue instanceof Boolean) {
					out_of_range = (boolean)newValue;
					setAlarmOutOfRangeVisible(out_of_range);
				}

				return true;
			}
		});
		// Enabling battery alerts only sends the user to the low battery channel settings; turning
		// it off, or any Android version before 8.0, does nothing beyond storing the value.
		enableBatteryPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (newValue instanceof Boolean) {
					boolean enableBattery = (boolean)newValue;
					if (enableBattery) {
						openNotificationChannel(5);
					}
				}

				return true;
			}
		});
		// Vibration for the alarm is controlled by the out-of-range channel, so enabling it opens
		// that channel's settings; onResume then sets this checkbox to what the channel reports.
		alarmVibratePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (newValue instanceof Boolean) {
					boolean vibrate = (boolean)newValue;
					if (vibrate) {
						openNotificationChannel(2);
					}
				}

				return true;
			}
		});
		// Initial visibility comes from the stored alarm flag. Removed rows stay referenced by
		// their fields so setAlarmOutOfRangeVisible can add them back later.
		bAlarmOutOfRange = prefs.getBoolean(alarmOutOfRangeKey, false);
		setAlarmOutOfRangeVisible(bAlarmOutOfRange);
		bAlarmOutOfRangeSound = prefs.getBoolean(alarmOutOfRangeSoundEnableKey,false);
		strAlarmOutOfRangeSound = prefs.getString(alarmOutOfRangeSoundKey, "");
		// With the sound disabled, the stored URI is ignored and the summary below stays empty.
		if (!bAlarmOutOfRangeSound) strAlarmOutOfRangeSound = "";

		alarmOutOfRangeSoundEnablePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (newValue instanceof Boolean) {
					if ((boolean)newValue){
						// On Android 8.0 and later the alarm sound belongs to the notification
						// channel, so the channel settings open instead of the in-app choice
						// between the default sound and the picker.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							openNotificationChannel(2);
						}
						else {
							showOutOfRangeRingtoneDialog();
						}
					}
				}
				return true;
			}
		});

		SdmHandler.gLogger.putt("CommonSettingsFragmentSDM.load pref_alarm_out_of_range_sound=%s\n", strAlarmOutOfRangeSound);
		// On Android 8.0 and later, onResume may replace this summary with the title of the
		// channel's own sound.
		if (strAlarmOutOfRangeSound.length() > 0) {
			uri = Uri.parse(strAlarmOutOfRangeSound);
			Ringtone pickedRingtone = RingtoneManager.getRingtone(getActivity().getApplicationContext(), uri);
			String alarm_out_of_range_sound = pickedRingtone != null ? pickedRingtone.getTitle(getActivity().getApplicationContext()) : "";
			strRingTonePref = alarm_out_of_range_sound;
			alarmOutOfRangeSoundEnablePref.setSummary(strRingTonePref);
		}
		else {
			alarmOutOfRangeSoundEnablePref.setSummary("");
		}



		filterSummaryPref = findPreference("pref_filter_sdm_btn");
		filterSummaryPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				openDataFilterSettings();
				return true;
			}
		});


		scanModificationPref = findPreference("pref_scan_modification_sdm_btn");
		scanModificationPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				openScanModificationSettings();
				return true;
			}
		});

		SdmCommonParams sdmCommonParams = DeviceListSingleton.getInstance().getCommonParams();
		Preference triggerPref = findPreference("pref_triggers_sdm_btn");
		// The trigger button works only when the shared common parameters allow it; otherwise it
		// is removed from its parent screen, keyed "mobile_device_options".
		if (sdmCommonParams.bEnableTriggersOption) {
			triggerPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					openTriggerSettings();
					return true;
				}
			});
		}
		else {
			PreferenceScreen pref = (PreferenceScreen)findPreference("mobile_device_options");
			pref.removePreference(triggerPref);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every return to this screen, including after the sub-screens and channel
		// settings opened from here, so the summaries reflect any changes made there.
		PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).registerOnSharedPreferenceChangeListener(this);
		refreshSummaries();

		// This runs only when the out-of-range channel already exists. The channel's sound and
		// vibration then override what onCreate showed from SharedPreferences.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				&& ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("SDM_Channel_out_of_range") != null) {
			NotificationManager mNotificationManager =
					(NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationChannel channel = mNotificationManager.getNotificationChannel("SDM_Channel_out_of_range");
			Uri sound_file_on_out_of_rangePref= channel.getSound();
			if (sound_file_on_out_of_rangePref != null) {
				String strRingTonePref = "";
				Ringtone pickedRingtone = RingtoneManager.getRingtone(getActivity().getApplicationContext(), sound_file_on_out_of_rangePref);
				String sound_file_on_scan = pickedRingtone != null ? pickedRingtone.getTitle(getActivity().getApplicationContext()) : "";
				strRingTonePref = sound_file_on_scan;
				alarmOutOfRangeSoundEnablePref.setSummary(strRingTonePref);
				SdmHandler.gLogger.putt("CommonSettingsFragmentSDM.sound_file_on_out_of_rangePref= %s\n%s\n",
						strRingTonePref == null ? "" : strRingTonePref, sound_file_on_out_of_rangePref.toString());

			}
			boolean bVibrate = channel.shouldVibrate();
			if (alarmVibratePref != null) {
				// setChecked does not call the preference change listener, so syncing here does
				// not reopen the channel settings.
				alarmVibratePref.setChecked(bVibrate);
			}
		}
	}

	/**
	 * Builds two summaries from stored values. For example, clipping enabled with start 2 and end
	 * 3 gives "Clip at start:2\nClip at end:3". Tag filters enabled with 1 IGNORE, 2
	 * IGNORE_START_WITH, 0 ALLOW and 1 ALLOW_START_WITH entries give "Tag Filters. Block: 3 Allow:
	 * 1". A line about duplicates follows.
	 */
	private void refreshSummaries() {
		String startChars = "", endChars = "";
		final SharedPreferences sharedPreferences =
				getPreferenceManager().getSharedPreferences();

		String scanModificationSummary;
		boolean bClipScanEnabled = sharedPreferences.getBoolean("pref_clip_scan_data_btn", false);
		if (bClipScanEnabled) {
			startChars = String.valueOf(sharedPreferences.getInt("filter_clip_at_start_sdm", 0));
			endChars = String.valueOf(sharedPreferences.getInt("filter_clip_at_end_sdm", 0));
			scanModificationSummary = String.format("Clip at start:%s\nClip at end:%s", startChars, endChars);
		}
		else {
			scanModificationSummary = "Disabled";
		}

		String filterSummary;
		boolean bFilterTagTypesEnable = sharedPreferences.getBoolean("pref_tag_type_filters_enable_sdm", false);
		getResources().getStringArray(R.array.tag_filter_pattern_list_sdm);
		if (bFilterTagTypesEnable) {
			filterSummary = "Tag Filters";
			DataFilterSingleton dataFilterSingleton = DataFilterSingleton.getInstance(getActivity());
			long count = dataFilterSingleton.getFilterEnabledCount(FilterMode.IGNORE) + dataFilterSingleton.getFilterEnabledCount(FilterMode.IGNORE_START_WITH);
			filterSummary += String.format(". Block: %d", count);
			count = dataFilterSingleton.getFilterEnabledCount(FilterMode.ALLOW) + dataFilterSingleton.getFilterEnabledCount(FilterMode.ALLOW_START_WITH);
			filterSummary += String.format(" Allow: %d", count);

		}
		else {
			filterSummary = "Tag Filters";
			filterSummary += ": Disabled";
		}
		// The newline is always appended, so when neither duplicate option is set the summary ends
		// with an empty second line.
		filterSummary += "\n";
		boolean bDoNotPostDuplicate = sharedPreferences.getBoolean("pref_data_filter_no_dup_post_db_sdm", false);
		// "Never post duplicate" takes precedence, and the see-as-new timeout is shown only when
		// it is off. The timeout is stored as a string and shown unchanged, "0" if missing.
		if (bDoNotPostDuplicate) {
			filterSummary += "Never post duplicate";
		}
		else {
			boolean bSeeAsNew = sharedPreferences.getBoolean("pref_data_filter_see_as_new_sdm", false);
			if (bSeeAsNew) {
				String strSeeAsNew = sharedPreferences.getString("pref_data_filter_see_as_new_value_sdm", "0");
				filterSummary += "See as new after: " + strSeeAsNew;
			}
		}

		filterSummaryPref.setSummary(filterSummary);
		scanModificationPref.setSummary(scanModificationSummary);
		// Each refresh, so each resume, also empties the location list held by SioLLRP.
		SioLLRP.getInstance().clearLocationList();
	}

	private void openDataFilterSettings() {
		Intent intent = new Intent(getActivity(), DataFilterSettingsActivitySDM.class);
		// Started for a result so that onActivityResult receives code 3.
		startActivityForResult(intent, 3);
	}
	private void openScanModificationSettings() {
		Intent intent = new Intent(getActivity(), ScanModificationSettingsActivitySDM.class);
		startActivity(intent);
	}

	private void openTriggerSettings() {
		Intent intent = new Intent(getActivity(), TriggerSettingsActivitySDM.class);
		startActivity(intent);
	}

	@Override
	public void onStop() {
		super.onStop();

		PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
	}
	/**
	 * The dialog can't be cancelled, so the user must choose. OK keeps the option enabled, and
	 * Cancel unchecks it; setChecked also persists false.
	 */
	private void showScanAndConnectDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(false);
		builder.setTitle("Scan and connect last device");
		builder.setMessage("Note: Enabling this option will create use more battery on this device, since it constantly searches for previously a connected device when that device is not Bluetooth connected.");
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				// nothing to do
			}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				scanAndConnectLastDevicePref.setChecked(false);
			}
		});



		AlertDialog alert = builder.create();
		alert.show();
	}

	private void showSoundOnScanPresentDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(false);
		builder.setTitle("Sound on scan present");
		builder.setMessage("This control works only for devices that provide 'Card Present' status.\n" +
				"For example like the idChamp RS4-5127");
		builder.setPositiveButton("Ok, Select sound", new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				pickRingtone(4);
			}
		});

		// Cancel only dismisses the dialog; the checkbox stays checked with no stored URI, so
		// enabling it again will prompt again.
		builder.setNegativeButton("Cancel", null);
		AlertDialog alert = builder.create();
		alert.show();
	}
	private void showOutOfRangeRingtoneDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(false);
		builder.setTitle("Out of range ringtone");
		builder.setMessage("Do you want to select ringtone?");
		// The positive button installs a bundled default sound. Lookup order: an existing alarms
		// file with the given name, then a copy of the raw resource saved by UtilsSDM.saveas, and
		// finally an android.resource URI straight into the package.
		builder.setPositiveButton("Set default", new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				String strSoundOnScan = "";
				String strChannelSound = "BTDisconnect";
				Uri soundOnScanUri = UtilsSDM.pathAlarmsFileToUri(getActivity(), strChannelSound);
				if (soundOnScanUri == null) {
					soundOnScanUri = UtilsSDM.saveas(getActivity(), R.raw.disconnect, strChannelSound);
					if (soundOnScanUri == null) {
						soundOnScanUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getActivity().getPackageName() + "/" + R.raw.disconnect);
					}
				}

				strSoundOnScan = soundOnScanUri.toString();
				String alarm_out_of_range_sound = "";
				String strRingTonePref = "";
				Ringtone pickedRingtone = RingtoneManager.getRingtone(getActivity().getApplicationContext(), soundOnScanUri);
				alarm_out_of_range_sound = pickedRingtone.getTitle(getActivity().getApplicationContext());
				strRingTonePref = alarm_out_of_range_sound;
				alarmOutOfRangeSoundEnablePref.setSummary(strRingTonePref);

				// Only the URI is persisted; this key is not cached in a field because no checkbox
				// listener tests it.
				saveSoundUri(alarmOutOfRangeSoundKey, strSoundOnScan);
			}
		});

		// The negative button is used for "Select" and opens the picker with code 2, which
		// onActivityResult routes to the out-of-range sound.
		builder.setNegativeButton("Select", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				pickRingtone(2);
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}
	private void showSoundOnScanDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(false);
		builder.setTitle("Sound on scan");
		builder.setMessage("Do you want to select ringtone or set default?" +
				"\nDefault: substitute these files to change sounds:" +
				"\nBarcode scanner - " + "A9barcode" + ".mp3" +
				"\nUHF scanner - " + "A9uhf" + ".mp3"
		);
		// Applies the same three-step fallback as the out-of-range default to the barcode sound.
		// The UHF default is only written to storage if absent; its URI is not stored here.
		builder.setPositiveButton("Set default", new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				String strSoundOnScan = "";
				String strChannelSound = "A9Barcode";
				Uri soundOnScanUri = UtilsSDM.pathAlarmsFileToUri(getActivity(), strChannelSound);
				Uri uhfSoundOnScanUri = UtilsSDM.pathAlarmsFileToUri(getActivity(), "A9UHF");
				if (uhfSoundOnScanUri == null) {
					// Make sure the UHF default sound file exists as well
					UtilsSDM.saveas(getActivity(), R.raw.a9uhf, "A9UHF");
				}
				if (soundOnScanUri == null) {
					soundOnScanUri = UtilsSDM.saveas(getActivity(), R.raw.a9barcode, strChannelSound);
					if (soundOnScanUri == null) {
						soundOnScanUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getActivity().getPackageName() + "/" + R.raw.a9barcode);
					}
				}

				// This runs after the fallback chain, which always ends with a non-null URI, so
				// toString is reached with a value.
				strSoundOnScan = soundOnScanUri.toString();
				String sound_file_on_scan = "";
				String strRingTonePref = "";
				Ringtone pickedRingtone = RingtoneManager.getRingtone(getActivity().getApplicationContext(), soundOnScanUri);
				sound_file_on_scan = pickedRingtone.getTitle(getActivity().getApplicationContext());
				strRingTonePref = sound_file_on_scan;
				soundFileOnScanPref.setSummary(strRingTonePref);

                saveSoundUri(soundFileOnScanKey, strSoundOnScan);
			}
		});

		builder.setNegativeButton("Select", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				pickRingtone(1);
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Adds or removes both rows on the root preference screen. The fields keep their references
	 * while the rows are detached, so re-adding restores the same objects with their listeners.
	 */
	private void setAlarmOutOfRangeVisible(boolean out_of_range) {
		if (!out_of_range) {
			getPreferenceScreen().removePreference(alarmOutOfRangeSoundEnablePref);
			getPreferenceScreen().removePreference(alarmVibratePref);
		}
		else {
			getPreferenceScreen().addPreference(alarmOutOfRangeSoundEnablePref);
			getPreferenceScreen().addPreference(alarmVibratePref);

		}
	}


	// 2 opens the out of range channel, 5 the low battery channel
	void openNotificationChannel(int arrayIdx) {
		// Values other than 2 and 5 do nothing, and so does any call below Android 8.0, which has no channels.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
		// The system channel settings open for this app's package with the chosen channel id.
		// Changes made there are not returned as a result; onResume reads back only the
		// out-of-range channel.
		String channel = "";
		if (arrayIdx == 2) {
			channel = "SDM_Channel_out_of_range";
			Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
					.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName())
					.putExtra(Settings.EXTRA_CHANNEL_ID, channel);
			startActivity(intent);
		}
		else if (arrayIdx == 5) {
			channel = "SDM_Channel_low_battery";
			Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
					.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName())
					.putExtra(Settings.EXTRA_CHANNEL_ID, channel);
			startActivity(intent);
		}
	}


	/**
	 * Persists a sound URI under the given key and, for the two scan sound keys, updates the
	 * cached field so the checkbox listeners stop prompting.
	 */
	private void saveSoundUri(String key, String strSoundOnScanUri) {
        Context context = getActivity().getApplicationContext();
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putString(key, strSoundOnScanUri);
        // the checkbox listeners test these to decide whether to open the picker
        if (key.equals(soundFileOnScanKey)) soundFileOnScanUri = strSoundOnScanUri;
        else if (key.equals(soundFileOnScanPresentKey)) soundFileOnScanPresentUri = strSoundOnScanUri;
        String saveSoundFileName = strSoundOnScanUri;
        SdmHandler.gLogger.putt("CommonSettingsFragmentSDM.save saveSoundFileName=%s\n", saveSoundFileName);
        // commit writes synchronously, so the value is on disk before the method returns.
        prefs.commit();
    }

    /**
     * Lists notification-type sounds, and the request code is returned unchanged to
     * onActivityResult. Code 1 is the scan sound, 2 the out-of-range sound and 4 the scan-present
     * sound.
     */
    private void pickRingtone(int requestCode) {
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
		startActivityForResult(intent, requestCode);
    }
}
