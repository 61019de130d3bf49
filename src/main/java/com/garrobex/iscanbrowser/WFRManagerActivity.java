/*
 * Keeps the list of web form rules (WFRs) in one profile that is read from and written back to
 * "iSB.wfr". Each rule is shown as a row with an active checkbox, an edit tap and a delete button.
 * Adding or editing a rule launches a child screen. Its result comes back through onActivityResult
 * into saveProfile, which builds a rule from the returned extras and appends it or replaces the
 * row at m_iWfrPos, so m_iWfrPos must be set before each launch. A second path downloads profiles
 * from a server: a progress dialog starts ProgressThread, which posts XML requests, parses the
 * reply into m_profilesInfo and messages handlerMsg on the UI thread, which offers a choice or
 * swaps in the downloaded rules.
 */
package com.garrobex.iscanbrowser;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Xml;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.garrobex.iscanbrowser.wizard.AutofillSetupActivity;
import com.garrobex.iscanbrowser.wizard.WFRWizardActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 *    WFRManager is activity intend for editing and creation of WFRprofile.
 *
 *    List of WFRs each of them can be edited (tap on it),
 *    added (+ button) and deleted (X button)
 *
 *    All changes in this activity saved in profile automatically
 */

public class WFRManagerActivity extends  MainBroadcastActivity implements View.OnLongClickListener, AdapterView.OnItemSelectedListener {

	public final static String MGAP_VERSION = "1";

	/**
	 * Request codes that tell onActivityResult which child screen is returning; each value must
	 * stay distinct.
	 */
	static final private int REQUEST_WFR_OPTIONS = 1;
	static final private int REQUEST_SETUP_HOMEPAGE = 2;
	static final private int REQUEST_WIZARD = 3;
	static final private int REQUEST_SETUP_URL = 4;
	static final private int REQUEST_AUTOFILL_SETUP = 5;
	static final private int REQUEST_LOGIN = 6;
	static final private int REQUEST_SETUP_POST_URL = 7;
	static final private int REQUEST_AFI_FLIP_WFR = 8;

	/**
	 * Shows the default home page URL as its text in every state; a click opens the home page
	 * setup screen.
	 */
	private ToggleButton m_toggleHomePage = null;
	private Button m_toggleDownloadWfr = null;
	/**
	 * Starts empty, is filled by loadProfile in onCreate and is replaced by the first downloaded
	 * profile in handlerMsg.
	 */
	private ProfileInfo profile = new ProfileInfo();

	private ListView listHeaders;
	/**
	 * Reassigned once in onCreate before the adapter is built; after that it is changed only in
	 * place, because the adapter holds this same list object.
	 */
	private ArrayList<BaseWFR> listWFR = new ArrayList<>();
	private WFRFieldAdapter adapterWFR = null;
	/**
	 * The dialog most recently built by onCreateDialog; ProgressThread dismisses it when its
	 * request ends.
	 */
	private ProgressDialog progressDialog = null;
	private ProgressThread progressThread = null;
	/**
	 * Written on the background thread by postDataToIsl and parse, and read by handlerMsg after
	 * the message for that request arrives.
	 */
	private String m_strLatestMessage = "";
	/**
	 * Replaced by parse with the parser's result and sorted there, so indexes into it follow that
	 * sorted order.
	 */
	private ArrayList<ProfileInfo> m_profilesInfo = new ArrayList<>();
	/**
	 * Names in the same order as m_profilesInfo, so a checked position in the choice dialog is
	 * also an index into m_profilesInfo.
	 */
	private String[] m_profileNames = null;
	/**
	 * -1 means the next saved rule is appended; any other value is the row index being edited and
	 * replaced.
	 */
	private int m_iWfrPos = -1;

	// Define the Handler that receives messages from the thread and update the progress
	private final static int MESSAGE_MGAP_DOWNLOAD = 2;
	/**
	 * Message codes sent by ProgressThread, each with a boolean result stored in the bundle under
	 * the matching PARAM key.
	 */
	private final static int MESSAGE_MGAPLIST_READY = 1;
	private final static String PARAM_MGAP_DOWNLOAD = "mgap_download";
	private static final String PARAM_MGAP_LIST = "mgap_list";
	/**
	 * Passed to showDialog, reused as the ProgressThread mode and passed to removeDialog when the
	 * request ends.
	 */
	static final int DIALOG_PROGRESS_GETLIST = 7001;
	static final int DIALOG_PROGRESS_DOWNLOAD = 7002;
	private boolean m_bProfilesObtained = false;

	/**
	 * Sent Base64-encoded as the fourth parameter of both server requests.
	 */
	private final static String MGAP_PROFILE_TYPE = "3";
	/**
	 * Sent as the first parameter of the list request, not encoded.
	 */
	private static final String MGAP_CMD_GET_PROFILES_LIST_VER = "4.0";

	/**
	 * Indexes checked in the profile choice dialog, in the order they were checked;
	 * createGetProfilesXml writes one struct for each.
	 */
	private ArrayList<Integer> m_iProfileDownloadPos;

	/**
	 * Created with the no-argument constructor, so it is bound to the looper of the thread that
	 * builds the activity, and handleMessage runs there, not on ProgressThread.
	 */
	private final Handler handlerMsg = new Handler() {

		public void handleMessage(Message msg)
			{
				switch (msg.what) {
					// The list is refreshed whether or not the download succeeded. After a download
					// that parsed at least one profile, the first one becomes the current profile
					// here, on the UI thread, and the list, which the adapter built in onCreate stays
					// bound to, is cleared and refilled with its WFRs.
					case MESSAGE_MGAP_DOWNLOAD:
							MobileList.gLogger.putt("MESSAGE_MGAP_DOWNLOAD\n");
							if (msg.getData().getBoolean(PARAM_MGAP_DOWNLOAD)) {
								profile = m_profilesInfo.get(0);
								listWFR.clear();
								listWFR.addAll(profile.getWFRs());
							}
							adapterWFR.notifyDataSetChanged();
						break;
					// On success the names from parse are offered for selection. On failure the
					// last message, if any, is shown, and a message with that login error text
					// also opens the login screen.
					case MESSAGE_MGAPLIST_READY:
						m_bProfilesObtained = msg.getData().getBoolean(PARAM_MGAP_LIST);
						if(m_bProfilesObtained){
							showProfilesList();
						}
						else{
							// An empty message, for example after a reply that parsed cleanly but
							// held no profiles, shows nothing.
							if(m_strLatestMessage.length() > 0){
								if(m_strLatestMessage.contains("Invalid username or password"))
								{
									Toast.makeText(getApplicationContext(), m_strLatestMessage, Toast.LENGTH_LONG).show();
									showLihLoginDialog();
								}
								else
									Toast.makeText(getApplicationContext(), m_strLatestMessage, Toast.LENGTH_LONG).show();
							}
						}
					break;
				}
			}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wfr_manager);

		// Set the ActionBar titlebar - Initialize Toolbar for activity
		Toolbar toolbar = findViewById(R.id.toolbar); setSupportActionBar(toolbar);

		// Activate (home) menu button navigation support
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);

		// Must run before any widget below reads the profile.
		ProfileJSONHandler.loadProfile(profile, "iSB.wfr");
		// Set at the start so the caller receives RESULT_OK however this screen is later closed.
		setResult(RESULT_OK);

		// When the caller sets this extra, the rule type chooser opens as soon as the screen is
		// built.
		boolean isLaunchedByMainActivity = getIntent().getBooleanExtra("is_launched_by_main_activity", false);

		listHeaders = findViewById(R.id.listView1);

		m_toggleDownloadWfr = findViewById(R.id.toggleDownloadWFR);
		m_toggleDownloadWfr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A download replaces the existing rules, so with rules present the user confirms
				// first; an empty list downloads straight away.
				if(listWFR.size() > 0)
					showDownloadConfirmationDialog();
				else
					doDownloadWFRList();
			}
		});

		m_toggleHomePage = findViewById(R.id.toggleHomePage);
		// A ToggleButton flips its checked state before the listener runs; onActivityResult puts
		// the state back from the profile.
		m_toggleHomePage.setChecked(profile.getDefaultHomePageEnable());
		m_toggleHomePage.setText(profile.getDefaultHomePage());
		m_toggleHomePage.setTextOn(profile.getDefaultHomePage());
		m_toggleHomePage.setTextOff(profile.getDefaultHomePage());
		m_toggleHomePage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSetupHomePage();
			}
		});

		final CheckBox checkAlwaysShowAddressBar = findViewById(R.id.checkAlwaysShowAddressbar);
		checkAlwaysShowAddressBar.setChecked(profile.getShowAddressBar());
		checkAlwaysShowAddressBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checkbox setting is written to storage at once, without waiting for the
				// screen to close.
				profile.setShowAddressBar(checkAlwaysShowAddressBar.isChecked());
				ProfileJSONHandler.saveProfile(profile, "iSB.wfr");
			}
		});

        final ImageButton imageButtonAdd = findViewById(R.id.imageButtonAdd);
        imageButtonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(WFRManagerActivity.this)
                        .setMessage("Use wizard?")
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Without the wizard, the options screen opens for a "setup url"
                                // rule with a default name, and m_iWfrPos = -1 makes the result a
                                // new row.
                                Intent intent = new Intent(getApplicationContext(), WFROptionsActivity.class);
                                m_iWfrPos = -1;
                                fillIntentSetupUrl(intent, "Default webscan.example");
                                startActivityForResult(intent, REQUEST_WFR_OPTIONS);
                            }
                        })
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showTypeOfWFRWizardDialog();
                            }
                        })
                .show();
            }
        });

		// Must come before the adapter is built, since WFRFieldAdapter's constructor hands listWFR
		// to ArrayAdapter; a later reassignment would leave the adapter on the old list.
		listWFR = profile.getWFRs();

		adapterWFR = new WFRFieldAdapter(this);
		listHeaders.setAdapter(adapterWFR);

		// A caller can ask for the type chooser straight away, for example when no rules exist
		// yet.
		if(isLaunchedByMainActivity)
			showTypeOfWFRWizardDialog();

	}

	private void showTypeOfWFRWizardDialog() {
		// The position of each label must match the case with the same number in the click handler
		// below and in getView; reordering one means reordering all three.
		String[] items = {"Use this to define target for scan data by tapping field on page",
				"Post data to field where cursor is",
				"Scan value is the URL",
				"Define URL before/after scan",
				"Autofill page with PDF417 barcode",
				"Post request to URL",
				"AFI Flip"};
		// simple_list_item_2 gives two text lines per row; getView fills the second with a short
		// description for each type.
		ArrayAdapter<String> adapterWfrWizard = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_2, android.R.id.text1, items)
		{
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View v = super.getView(position, convertView, parent);
				TextView text1 = (TextView) v.findViewById(android.R.id.text1);
				TextView text2 = (TextView) v.findViewById(android.R.id.text2);

				// Set the visible text items
				switch (position) {
					case 0: {
						text1.setText(items[position]);
						text1.setTextColor(Color.YELLOW);
						text2.setText("Allows tapping field on page as target for scan data");
						text2.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
						break;
					}
					case 1:
						text1.setText(items[position]);
						text1.setTextColor(Color.YELLOW);
						text2.setText("Scan data will post where the cursor is active");
						text2.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
						break;
					case 2:
						text1.setText(items[position]);
						text1.setTextColor(Color.YELLOW);
						text2.setText("Scan value is used as the posted URL");
						text2.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
						break;
					case 3:
						text1.setText(items[position]);
						text1.setTextColor(Color.YELLOW);
						text2.setText("Use this to define URL that is posted using scan information");
						text2.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
						break;
					case 4:
						text1.setText(items[position]);
						text1.setTextColor(Color.YELLOW);
						text2.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
						break;
					case 5:
						text1.setText(items[position]);
						text1.setTextColor(Color.YELLOW);
						text2.setText("Use this to define URL for POST request using scan information");
						text2.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
						break;
					case 6:
						text1.setText(items[position]);
						text1.setTextColor(Color.YELLOW);
						text2.setText("Use this to define target field for barcode to change AFI");
						text2.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
						break;
				}
				return v;
			}
		};

		// The chosen row index decides which setup screen starts; each of them returns through
		// onActivityResult into saveProfile.
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertForWizardBackground);
		builder.setTitle("What type of Web Form Rules (WFR) do you want to create?");
		builder.setAdapter(adapterWfrWizard, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Every type chosen here makes a new WFR, whatever row was edited before.
				m_iWfrPos = -1;
				// Rows 0 and 1 both open the wizard; the flag tells it whether the rule targets a
				// tapped field or the field that has the cursor.
				switch (which) {
					case 0:
						startWizard(false);
						break;
					case 1:
						startWizard(true);
						break;
					case 2:
						// This type needs no setup screen, so the item is built and saved straight
						// away as a new WFR.
						Intent intent = new Intent();
						intent.putExtra("wfr_type", "scan as url");
						saveProfile(intent);
						adapterWFR.notifyDataSetChanged();
						break;
					case 3:
						startSetupUrlActivity();
						break;
					case 4:
						startAutofillSetupActivity();
						break;
					case 5:
						startPostFormActivity();
						break;
					case 6:
						startAFIFlipFormActivity();
						break;
				}
			}
		});
		// With cancel off, only a type choice or Exit closes the chooser.
		builder.setCancelable(false);
		builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();

	}

	private void startAutofillSetupActivity() {
		// The result returns under REQUEST_AUTOFILL_SETUP, and saveProfile expects the wfr_type
		// "auto_fill" from it.
		Intent intent = new Intent(this, AutofillSetupActivity.class);
		startActivityForResult(intent, REQUEST_AUTOFILL_SETUP);
	}

	private void startWizard(boolean isStartFromSiteFragment) {
		Intent intent = new Intent(getApplicationContext(), WFRWizardActivity.class);
		intent.putExtra("isStartFromSiteFragment", isStartFromSiteFragment);
		// allow to create new or edit existing profile:
		m_iWfrPos = -1;
		startActivityForResult(intent, REQUEST_WIZARD);
	}

	private void startSetupUrlActivity() {
		Intent intent = new Intent(this, SetupUrlActivity.class);
		// The setup screen's result returns under REQUEST_SETUP_URL and is saved as a new row,
		// since the type chooser set m_iWfrPos to -1.
		intent.putExtra("name_url", "Default webscan.example");
		startActivityForResult(intent, REQUEST_SETUP_URL);
	}

	private void startPostFormActivity() {
		Intent intent = new Intent(this, PostFormActivity.class);
		// The result returns under REQUEST_SETUP_POST_URL; saveProfile expects the wfr_type "setup
		// post url" from it.
		intent.putExtra("name_url", "Default cloudhost.example");
		startActivityForResult(intent, REQUEST_SETUP_POST_URL);
	}

	private void startAFIFlipFormActivity() {
		// No extras are passed, so the form starts empty; the result returns under
		// REQUEST_AFI_FLIP_WFR.
		Intent intent = new Intent(this, AfiFlipFormActivity.class);
		startActivityForResult(intent, REQUEST_AFI_FLIP_WFR);
	}

	private void fillIntentScanAsUrl(Intent intent){
		// Each fillIntent helper writes the wfr_type string that saveProfile later matches with
		// contains(), so these strings and the checks there must change together.
		intent.putExtra("wfr_type", "scan as url");
	}

	private void fillIntentWfrAFI(Intent intent){
		intent.putExtra("wfr_type", "afi flip wfr");
	}

	private void fillIntentSetupUrl(Intent intent, String name_url){
		intent.putExtra("wfr_type", "setup url");
		intent.putExtra("name_url", name_url);
	}

	private void fillIntentSetupControlId(Intent intent, String strControlId, boolean isPromptForQty,
										  String strApplyForUrl, boolean isSimulateSubmit, String strQtyControlId){
		// Extra keys must match those saveProfile reads for the "setup control_id" type, including
		// the capitalised "strQTYControlId".
		intent.putExtra("wfr_type", "setup control_id");
		intent.putExtra("controlID", strControlId);
		intent.putExtra("applyForURL", strApplyForUrl);
		intent.putExtra("strQTYControlId", strQtyControlId);
		intent.putExtra("isSimulateSubmit", isSimulateSubmit);
		intent.putExtra("isPromptForQty", isPromptForQty);
	}

	private void fillIntentSetupActiveField(Intent intent, String strApplyForUrl, boolean isPromptForQty,
										  boolean isSimulateSubmit, String strQtyControlId){
		intent.putExtra("wfr_type", "setup active field");
		intent.putExtra("applyForURL", strApplyForUrl);
		intent.putExtra("strQTYControlId", strQtyControlId);
		intent.putExtra("isSimulateSubmit", isSimulateSubmit);
		intent.putExtra("isPromptForQty", isPromptForQty);
	}

	private void launchIntentAutoFillForEdit(String applyForURL, HashMap<String, String> filledElemIds) {
		// The edit flag, the URL and the element map open the autofill screen on the existing
		// rule; the result replaces the row because editWfr already set m_iWfrPos.
		Intent intent = new Intent(this, AutofillSetupActivity.class);
		intent.putExtra("url", applyForURL);
		intent.putExtra("elementIDs", filledElemIds);
		intent.putExtra("edit", true);
		startActivityForResult(intent, REQUEST_AUTOFILL_SETUP);
	}

	private void editWfr(int wfrPos){
		MobileList.gLogger.putt("editWfr: %d\n",wfrPos);

		// Set before the launch so the result from the child screen replaces this row rather than
		// being appended.
		m_iWfrPos = wfrPos;

		Intent intent = new Intent(getApplicationContext(), WFROptionsActivity.class);
		BaseWFR item = listWFR.get(wfrPos);

		// WFR type codes: 1 setup url, 2 control id, 3 active field, 4 scan as url,
		// 5 autofill, 6 setup post url, 7 AFI flip
		if(listWFR.get(wfrPos).getType() == 4)
			fillIntentScanAsUrl(intent);
		// An AFI FLIP rule is edited in its own form, which returns it with its control ID.
		if(listWFR.get(wfrPos).getType() == 7) {
			fillIntentWfrAFI(intent);
			// setClass switches the target from the options screen to the AFI form while keeping
			// the extras already added.
			intent.setClass(this, AfiFlipFormActivity.class);
			intent.putExtra("controlID", ((WFRAfiFlip)item).getControlID());
		}
		if(listWFR.get(wfrPos).getType() == 1) {
			WFRSetupURL wfrSetupURL = (WFRSetupURL)item;
			fillIntentSetupUrl(intent, wfrSetupURL.getNameURL());
			intent.putExtra("pre_url", wfrSetupURL.getPreURL());
			intent.putExtra("post_url", wfrSetupURL.getPostURL());
			intent.putExtra("controlid_url", wfrSetupURL.getControlID());
		}
		// A SETUP POST URL rule is edited in the post form, which returns it as the same type.
		if(listWFR.get(wfrPos).getType() == 6) {
			WFRSetupPostURL wfrSetupPostURL = (WFRSetupPostURL)item;
			intent.setClass(this, PostFormActivity.class);
			intent.putExtra("name_url", wfrSetupPostURL.getNameURL());
			// The stored URL goes under "pre_url", the key saveProfile reads for this type when
			// the form returns.
			intent.putExtra("pre_url", wfrSetupPostURL.getURL());
		}
		if(listWFR.get(wfrPos).getType() == 2) {
			WFRSetupControlId wfrSetupControlId = (WFRSetupControlId)item;
			fillIntentSetupControlId(intent, wfrSetupControlId.getControlID(),
					wfrSetupControlId.getIsPromptForQty(), wfrSetupControlId.getApplyForURL(),
					wfrSetupControlId.getIsSimulateSubmit(), wfrSetupControlId.getStrQtyControlId());
		}
		if(listWFR.get(wfrPos).getType() == 3) {
			WFRActiveFieldPost wfrSetupControlId = (WFRActiveFieldPost)item;
			fillIntentSetupActiveField(intent, wfrSetupControlId.getApplyForURL(),
					wfrSetupControlId.getIsPromptForQty(), wfrSetupControlId.getIsSimulateSubmit(),
					wfrSetupControlId.getStrQtyControlId());
		}
		if(listWFR.get(wfrPos).getType() == 5){
			WFRAutofill autofill = (WFRAutofill)item;
			launchIntentAutoFillForEdit(autofill.getApplyForURL(), autofill.getPagectrlWithNameMapping());
			// The autofill screen takes no common options, so the method returns before they are
			// added.
			return;
		}

		// These common options go to the edit screen for every type except autofill.
		intent.putExtra("use_callmethod", item.getCallMethodEnable());
		intent.putExtra("only_if_empty", item.getOnlyIfEmptyEnable());
		intent.putExtra("call_method", item.getCallMethod());
		intent.putExtra("use_click_on_element", item.isClickElementEnable());
		intent.putExtra("click_element", item.getClickElement());
		intent.putExtra("wfrActive", item.getActive());

		startActivityForResult(intent, REQUEST_WFR_OPTIONS);
	}

	@SuppressWarnings("SwitchStatementWithoutDefaultBranch")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// See which child activity is calling us back.
        switch (requestCode) {

            case REQUEST_SETUP_HOMEPAGE:

                if (resultCode == RESULT_OK) {
                    // The home page choice is written to storage at once, before any navigation.
                    profile.setDefaultHomePageEnable(data.getBooleanExtra("homepage_enable", false));
                    profile.setDefaultHomePage(data.getStringExtra("homepage"));
                    ProfileJSONHandler.saveProfile(profile, "iSB.wfr");
                    boolean isSaveAndGo = data.getBooleanExtra("isSaveAndGo", false);
                    if (isSaveAndGo) {
						// finish() only marks this activity to close, so the lines after it still
						// run and start the main list on top of a cleared task.
						this.finish();
						Intent intent = new Intent(this, MobileList.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				}
				// Runs for every result code, so a cancelled setup also restores the toggle state
				// that the click had flipped.
				m_toggleHomePage.setChecked(profile.getDefaultHomePageEnable());
				m_toggleHomePage.setText(profile.getDefaultHomePage());
				m_toggleHomePage.setTextOn(profile.getDefaultHomePage());
				m_toggleHomePage.setTextOff(profile.getDefaultHomePage());
				break;

			case REQUEST_WFR_OPTIONS:
				if (resultCode == RESULT_OK) {
					saveProfile(data);
					adapterWFR.notifyDataSetChanged();
				}
				break;
			case REQUEST_LOGIN:
				// The login screen's result starts nothing; the user has to start the list
				// download again.
				break;
			case REQUEST_SETUP_URL:
                if (resultCode == RESULT_OK) {
                    saveProfile(data);
                    adapterWFR.notifyDataSetChanged();
                }
                break;

			case REQUEST_WIZARD:
                if (resultCode == RESULT_OK) {
                    saveProfile(data);
                    adapterWFR.notifyDataSetChanged();
                }
				break;

			case REQUEST_AUTOFILL_SETUP:
				if (resultCode == RESULT_OK) {
                    saveProfile(data);
                    adapterWFR.notifyDataSetChanged();
                }
				break;

			case REQUEST_SETUP_POST_URL:
                if (resultCode == RESULT_OK) {
                    saveProfile(data);
                    adapterWFR.notifyDataSetChanged();
                }
				break;

			case REQUEST_AFI_FLIP_WFR:
				if (resultCode == RESULT_OK) {
                    saveProfile(data);
                    adapterWFR.notifyDataSetChanged();
                }
				break;

        }
		
	}

	private void saveProfile(Intent data){

		MobileList.gLogger.putt("saveProfile at pos %d\n",m_iWfrPos);

		String type = data.getStringExtra("wfr_type");
		// Missing boolean extras read as false, and missing strings read as null.
		boolean isCallMethodEnable = data.getBooleanExtra("use_callmethod", false);
		boolean isOnlyIfEmptyEnable = data.getBooleanExtra("only_if_empty", false);
		String strCallMethod = data.getStringExtra("call_method");

		boolean isUseClickOnElement = data.getBooleanExtra("use_click_on_element", false);
		String strClickElement = data.getStringExtra("click_element");

        BaseWFR item = null;
		// Types are matched by substring and each later match overwrites item, so the type strings
		// must not contain one another; with the current set, none does.
		if (type.contains("scan as url")){
			item =  new WFRScanAsUrl();
			// Scan-as-URL, setup URL and setup post URL rules are always saved active. Other types
			// take "wfrActive", which defaults to false, except autofill, where it defaults to
			// true.
			item.setActive(true);
			MobileList.gLogger.putt("WFRScanAsUrl created\n");
		}
		if (type.contains("afi flip wfr")){
			boolean bActive = data.getBooleanExtra("wfrActive", false);
			String strControlId = data.getStringExtra("controlID");
			item =  new WFRAfiFlip(strControlId);
			item.setActive(bActive);
			MobileList.gLogger.putt("WFRSetupControlId created\n");
		}
		if (type.contains("setup url")){
            String strNameURL = data.getStringExtra("name_url");
            String strPreURL = data.getStringExtra("pre_url");
            String strPostURL = data.getStringExtra("post_url");
            String strControlId = data.getStringExtra("controlid_url");
            item =  new WFRSetupURL(strNameURL, strPreURL, strPostURL, strControlId);
            item.setActive(true);
			MobileList.gLogger.putt("WFRSetupURL created\n");
		}
		if (type.contains("setup post url")){
            String strNameURL = data.getStringExtra("name_url");
            String strPreURL = data.getStringExtra("pre_url");
            item =  new WFRSetupPostURL(strNameURL, strPreURL);
            item.setActive(true);
			MobileList.gLogger.putt("WFRSetupPostURL created\n");
		}
		if (type.contains("setup control_id")){
			boolean bActive = data.getBooleanExtra("wfrActive", false);
			String strControlId = data.getStringExtra("controlID");
			String strApplyForURL = data.getStringExtra("applyForURL");
			String strQtyControlId = data.getStringExtra("strQTYControlId");
			boolean isPromptForQty = data.getBooleanExtra("isPromptForQty", false);
			boolean isSimulateSubmit = data.getBooleanExtra("isSimulateSubmit", false);
			item =  new WFRSetupControlId(strControlId, strApplyForURL, isPromptForQty, isSimulateSubmit, strQtyControlId);
			item.setActive(bActive);
			MobileList.gLogger.putt("WFRSetupControlId created\n");
		}
		if (type.contains("setup active field")){
			boolean bActive = data.getBooleanExtra("wfrActive", false);
			String strApplyForURL = data.getStringExtra("applyForURL");
			boolean isPromptForQty = data.getBooleanExtra("isPromptForQty", false);
			boolean isSimulateSubmit = data.getBooleanExtra("isSimulateSubmit", false);
			String strQtyControlId = data.getStringExtra("strQTYControlId");
			item =  new WFRActiveFieldPost(strApplyForURL, isPromptForQty, isSimulateSubmit, strQtyControlId);
			item.setActive(bActive);
			MobileList.gLogger.putt("WFRActiveFieldPost created\n");
		}
		if (type.contains("auto_fill")) {
			boolean bActive = data.getBooleanExtra("wfrActive", true);
			String applyForURL = data.getStringExtra("applyForURL");
			// The element map comes back as a Serializable extra and is cast back to the HashMap
			// the rule takes.
			HashMap<String, String> ctrlWithNameMapping = (HashMap<String, String>)data.getSerializableExtra("ctrlWithNameMapping");
			item =  new WFRAutofill(applyForURL, ctrlWithNameMapping);
			item.setActive(bActive);
			MobileList.gLogger.putt("WFRAutofill created\n");
		}

		if(item != null){
			// The common options are applied to every type, so a screen that does not return them
			// resets them to false or null on the saved rule.
			item.setCallMethodEnable(isCallMethodEnable);
			item.setCallMethod(strCallMethod);
			item.setOnlyIfEmptyEnable(isOnlyIfEmptyEnable);

			item.setClickElementEnable(isUseClickOnElement);
			item.setClickElement(strClickElement);
		}

		// -1 means append a new WFR; any other value is the row being edited, which is replaced in
		// place. m_iWfrPos must already hold the right value when the child activity returns,
		// because editWfr, the type chooser, startWizard and the "No" choice set it before launching.
		if(m_iWfrPos == -1){
			listWFR.add(item);
			MobileList.gLogger.putt("profile added to queue\n");
		}
		else{
			// A row index that is no longer in range stores nothing; the new rule is only logged
			// and dropped.
			if(listWFR.size() > m_iWfrPos){
				listWFR.remove(m_iWfrPos);
				listWFR.add(m_iWfrPos, item);
				MobileList.gLogger.putt("WFRManagerActivity profile replaced in queue\n");
			}
			else
				MobileList.gLogger.putt("WFRManagerActivity INCORRECT m_iWfrPos value \n");
		}

		// These header values are written on every save, so the stored profile always carries them
		// whatever was loaded.
		profile.setAppVersion(MobileList.VER_NAME);
		profile.setApplication("iScanBrowser");
		profile.setPlatform("Android");
		profile.setVersion("1.1");
		profile.setName("Mobile profile");
		profile.setWFRs(listWFR);
		ProfileJSONHandler.saveProfile(profile, "iSB.wfr");
	}



	@Override
    public void onBackPressed()
    {
        // Leaving is refused while the profile has no rules; the toolbar home button applies the
        // same check.
        if (profile != null && profile.getWFRnumber() > 0)
        {
			super.onBackPressed();
		}
		else
		{
			Toast.makeText(this, "At least one WFR must be added.", Toast.LENGTH_LONG).show();
		}
    }

	protected void doSetupHomePage()
	{
		Intent intent = new Intent(this, SetupDefaultHomePageActivity.class);

		// Current values are passed so the setup screen opens on them; the result returns under
		// REQUEST_SETUP_HOMEPAGE.
		intent.putExtra("homepage_enable", profile.getDefaultHomePageEnable());
		intent.putExtra("homepage", profile.getDefaultHomePage());
		startActivityForResult(intent, REQUEST_SETUP_HOMEPAGE);
	}

    //---- ActionBar ------------------------------------------------------------------------------

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home:
				// this indicates that the button was pressed
				// Check to assure at least one WFR is present (avoid empty profile)
				if (profile != null && profile.getWFRnumber() > 0) {
					super.onBackPressed();
				} else {
					Toast.makeText(this, "At least one WFR must be added.", Toast.LENGTH_LONG).show();
				}
		}
		// Returns false even after handling home, so the event is not reported as consumed.
		return false;
	}

    //---- MGAP ---- ( Download WFR List --------------------------------------

	private void doDownloadWFRList()
	{
		// The worker thread is started inside onCreateDialog, so this starts a request only when
		// no dialog is kept for this id; ProgressThread removes it at the end so the next call
		// builds a new one.
		showDialog(DIALOG_PROGRESS_GETLIST);
	}

	private void doDownloadWFR()
	{
		showDialog(DIALOG_PROGRESS_DOWNLOAD);
	}

	protected Dialog onCreateDialog(int id)
	{
		// A new ProgressDialog is built on each call and kept in progressDialog for the worker
		// thread to dismiss.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		switch(id)
		{
			case DIALOG_PROGRESS_GETLIST:
				progressDialog.setMessage("Getting Profiles list from server");
				// start lengthy operation in a background thread
				progressThread = new ProgressThread(handlerMsg);
				progressThread.setMode(id);
				progressThread.start();
				return progressDialog;
			case DIALOG_PROGRESS_DOWNLOAD:
				progressDialog.setMessage("Downloading selected Profiles from server");
				// start lengthy operation in a background thread
				progressThread = new ProgressThread(handlerMsg);
				progressThread.setMode(id);
				progressThread.start();
				return progressDialog;
			default:
				// Any other id gets no dialog.
				return null;
		}
	}

	private void showLihLoginDialog()
	{
		Intent intent = new Intent(this, LIHLoginActivity.class);
		// The result arrives under REQUEST_LOGIN, which onActivityResult ignores.
		startActivityForResult(intent, REQUEST_LOGIN);
	}

	private void showDownloadConfirmationDialog()
	{
		new AlertDialog.Builder(this).setMessage("Are you sure you want to download profile?\nIt will overwrite existing profile.")
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only Yes starts the download; No just closes the prompt.
						doDownloadWFRList();
					}
				})
				.show();

	}

	private void showProfilesList(){
		// Holds the checked row indexes as Integer objects, in the order they were checked.
		final ArrayList seletedItems=new ArrayList();

	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("WFR Profiles");
	    int count = m_profileNames.length;
	   
	    // A null checked array means every profile starts unchecked.
	    builder.setMultiChoiceItems(m_profileNames, null,
	    		new DialogInterface.OnMultiChoiceClickListener() {
	        // indexSelected contains the index of item (of which checkbox checked)
	        public void onClick(DialogInterface dialog, int indexSelected,
	                boolean isChecked) {
	            if (isChecked) {
	                seletedItems.add(indexSelected);
	            } else if (seletedItems.contains(indexSelected)) {
	                // The cast makes this List.remove(Object), which removes the value. For
	                // example, with [3, 0], unchecking row 3 removes the value 3 and leaves [0];
	                // remove(int 3) would address a position past the end.
	                seletedItems.remove((Integer) indexSelected);
	            }
	        }
	    });
	   
	    builder.setNegativeButton("Cancel",
	            new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                }
	            });
	    // Set the action buttons
	    builder.setPositiveButton("OK",
	            new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int id) {
                        if (seletedItems.size() > 0) {
                            // The list itself is handed over, and createGetProfilesXml reads it on
                            // the worker thread.
                            m_iProfileDownloadPos = seletedItems;
                            doDownloadWFR();
                        } else {
                            Toast.makeText(WFRManagerActivity.this, "WFR not selected", Toast.LENGTH_SHORT).show();
                        }
                    }
	            });
	   
	    AlertDialog dialog = builder.create(); 
	    dialog.show();
	}

	/**
	 * Creates xml string with parameters for iscanlist.getProfileList command
	 *
	 * @return created xml
	 */
	private String createGetProfilelistXml()
	{
		String xml = "";
		xml += "<?xml version=\"1.0\"?>\n";
		xml += "<methodCall>\n";
		xml += "<methodName>iscanlist.getProfilesList</methodName>\n";
		xml += "<params>\n";
		xml += "<param><value><string>";
		xml += MGAP_CMD_GET_PROFILES_LIST_VER;
		xml += "</string></value></param>\n";
		xml += "<param><value><string>";
		xml += Base64Coder.encodeString(MobileListApplication.getDecryptedLihLogin(this));
		xml += "</string></value></param>\n";
		xml += "<param><value><string>";
		xml += Base64Coder.encodeString(MobileListApplication.getDecryptedLihPW(this));
		xml += "</string></value></param>\n";
		xml += "<param><value><string>";
		xml += Base64Coder.encodeString(MGAP_PROFILE_TYPE);
		xml += "</string></value></param>\n";
		xml += "<param><value><string>";
		xml += Base64Coder.encodeString("Android");
		xml += "</string></value></param>\n";
		xml += "<param><value><string>";
		xml += Base64Coder.encodeString(MobileList.VER_NAME);
		xml += "</string></value></param>\n";
		xml += "</params>\n";
		xml += "</methodCall>\n";
		return xml;
	}

	/**
	 * Creates xml string with with request for profile data
	 *
	 * @return created xml
	 */
	private String createGetProfilesXml()
	{
		String xml = "";
		xml += "<?xml version=\"1.0\"?>\n";
		xml += "<methodCall>\n";
		xml += "<methodName>iscanlist.getProfiles</methodName>\n";
		xml += "<params>\n";
		xml += "<param><value><string>";
		xml += "2.0";
		xml += "</string></value></param>\n";
		xml += "<param><value><string>";
		xml += Base64Coder.encodeString(MobileListApplication.getDecryptedLihLogin(this));
		xml += "</string></value></param>\n";
		xml += "<param><value><string>";
		xml += Base64Coder.encodeString(MobileListApplication.getDecryptedLihPW(this));
		xml += "</string></value></param>\n";
		xml += "<param><value><string>";
		xml += Base64Coder.encodeString(MGAP_PROFILE_TYPE);
		xml += "</string></value></param>\n";
		xml += "<param>\n";
		xml += "<value>\n";
		xml += "<array>\n";
		xml += "<data>\n";
		// Each selected index refers to m_profilesInfo as sorted by parse after the list request,
		// which is the order the names were shown in.
		for(Integer i: m_iProfileDownloadPos){
			xml += getProfileInfoXml(i);
		}
		xml += "</data>\n";
		xml += "</array>\n";
		xml += "</value>\n";
		xml += "</param>\n";
		xml += "</params>\n";
		xml += "</methodCall>\n";
		return xml;
	}

	/**
	 * Creates xml with particular profile info
	 *
	 * @param iListPos - position of profile in list
	 * @return created xml
	 */
	private String getProfileInfoXml(int iListPos){
		String strProfileInfo = null;
		if(m_profilesInfo.size() > iListPos){
			String strValue = "";

			strProfileInfo = "<value>\n";
			strProfileInfo += "<struct>\n";		// profile
			strProfileInfo += "<member>\n";
			strProfileInfo += "<name>name</name>\n";
			strValue = m_profilesInfo.get(iListPos).getName();
			strProfileInfo += ("<value><string>" + strValue + "</string></value>\n");
			strProfileInfo += "</member>\n";
			strProfileInfo += "<member>\n";
			strProfileInfo += "<name>platform</name>\n";
			strValue = m_profilesInfo.get(iListPos).getPlatform();
			strProfileInfo += ("<value><string>" + strValue + "</string></value>\n");
			strProfileInfo += "</member>\n";
			strProfileInfo += "<member>\n";
			strProfileInfo += "<name>version</name>\n";
			strValue = m_profilesInfo.get(iListPos).getVersion();
			strProfileInfo += ("<value><string>" + strValue + "</string></value>\n");
			strProfileInfo += "</member>\n";
			strProfileInfo += "<member>\n";
			strProfileInfo += "<name>appVersion</name>\n";
			strValue = m_profilesInfo.get(iListPos).getAppVersion();
			strProfileInfo += ("<value><string>" + strValue + "</string></value>\n");
			strProfileInfo += "</member>\n";
			strProfileInfo += "</struct>\n";
			strProfileInfo += "</value>\n";
		}
		return strProfileInfo;
	}

	/**
	 * Posts xml request to the profile server and parses the response
	 *
	 * @param iMode - parsing mode, 0 for list or 1 for get profiles
	 * @param xml - request body
	 * @return true if operation is successful
	 */
	private boolean postDataToIsl(int iMode, String xml)
	{
		// request body carries the login and password, so only its size is logged
		MobileList.gLogger.putt("postDataToIsl: %d chars\n", xml.length());

		// A new client is made for each request; its connection manager is shut down in the
		// finally block on every path.
		DefaultHttpClient client = new DefaultHttpClient();

		// The host, port and scheme are given again here next to the full URL passed to the
		// request.
		// The setting "keyCloudServer" (scheme://host:port) can point the request at another server.
		Uri server = Uri.parse(PreferenceManager.getDefaultSharedPreferences(this).getString("keyCloudServer", "https://cloudhost.example:443"));
		// Uri.getPort() gives -1 when the setting has no port, and HttpHost then uses the scheme's
		// default port.
		HttpHost targetHost = new HttpHost(server.getHost(), server.getPort(), server.getScheme());

		HttpPost httppost = new HttpPost("https://cloudhost.example/upload_scanlist.php");

		httppost.addHeader("Accept", "text/xml");
		httppost.addHeader("Content-Type", "text/xml");

		try
		{
			StringEntity strEntity = new StringEntity(xml, "UTF-8");
			strEntity.setContentType("application/xml");
			httppost.setEntity(strEntity);

			// send
			HttpResponse response = client.execute(targetHost, httppost);
			HttpEntity resEntity = response.getEntity();

			if (resEntity != null)
			{
				InputStream is = resEntity.getContent();
				// getContentLength() is -1 when the server gives no length, so the logged count
				// can be -1.
				long recBytes = resEntity.getContentLength();
				MobileList.gLogger.putt("Received bytes %d\n",recBytes);

				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				StringBuilder sb = new StringBuilder();
				String line;
				// readLine() drops line breaks, so the reply lines are joined without separators
				// before parsing.
				while ((line = br.readLine()) != null)
				{
					sb.append(line);
				}
				MobileList.gLogger.putt("Lenght Received string %d\n", sb.length());
				String strProfileOut = sb.toString();
				// Turns the &apos; entity into a plain apostrophe before the text reaches the
				// parser.
				strProfileOut = strProfileOut.replace("&apos;", "'");
				MobileList.gLogger.putt("profile Data: \n%s\n",strProfileOut);
				return parse(iMode, strProfileOut);
			}
			else
			{
				return false;
			}
		}
		catch (Exception e)
		{
			String strError = e.toString();
			// Keeps only the text after the first colon of the exception's toString(). For
			// example, "java.net.UnknownHostException: Unable to resolve host" becomes " Unable to
			// resolve host", leading space included. handlerMsg shows this only after a failed
			// list request.
			int pos = strError.indexOf(':');
			if(pos != -1)
				strError = strError.substring(pos+1);
			m_strLatestMessage = strError;
			MobileList.gLogger.putt(strError+"\n");
			e.printStackTrace();
			Log.e("MobileList", e.toString());
		}
		finally
		{
			client.getConnectionManager().shutdown();
		}
		// Reached only after an exception.
		return false;
	}

	/**
	 * Parses input into the list of ProfileInfo entries
	 *
	 * @param data
	 * @return true if successfully parsed other way false
	 */
	private boolean parse(int iMode, String data)
	{
		boolean parseSuccesful = false;
		try {
			ProfileXMLHandler profileparser = new ProfileXMLHandler();
			profileparser.setParsingMode(iMode);	// can be 0 for list or 1 for get profiles
			Xml.parse(data, profileparser);
			// The previous list is replaced even when the new one is empty; an exception thrown
			// before this line leaves the old list in place.
			m_profilesInfo = profileparser.getProfileInfo();
			MobileList.gLogger.putt("parsed %d profiles\n", m_profilesInfo.size());
			// Success means the reply held at least one profile, not only that the XML parsed.
			parseSuccesful = m_profilesInfo.size() > 0? true:false;
			// Read after parsing so handlerMsg can show a server message, such as a login error,
			// when no profiles were returned.
			m_strLatestMessage = profileparser.getLatestMessage();
			MobileList.gLogger.putt("last message: %s\n", m_strLatestMessage);
			// Sorted first, so the names shown match the positions getProfileInfoXml reads.
			Collections.sort(m_profilesInfo);
			m_profileNames = getProfilesNames();
		}
		catch (Exception e)
		{
	        MobileList.gLogger.putt("XMLparser exception: %s\n",e.toString());
			e.printStackTrace();
		}
		return parseSuccesful;
	}

	/**
	 * Generates the string array with name of profiles
	 *
	 * @return created string array
	 */
	private String[] getProfilesNames(){
		// Built from the sorted list, so index i in the names is index i in m_profilesInfo.
		String[] arrayNames = new String[m_profilesInfo.size()];
		for(int i = 0; i<m_profilesInfo.size(); i++){
			arrayNames[i] = m_profilesInfo.get(i).getName();
		}
		return arrayNames;
	}



	/**
	 * Runs one server request chosen by its mode, reports the outcome to the UI thread through a
	 * message, and closes the progress dialog; each instance runs once.
	 */
	private class ProgressThread extends Thread {
		// Class for interacting with the main interface thread
		Handler mHandler;
		/**
		 * The default 0 matches neither mode, so without setMode the thread only dismisses the
		 * dialog.
		 */
		int m_iMode = 0;

		ProgressThread(Handler h) {
			mHandler = h;
		}

		public void setMode(int i){
			m_iMode = i;
		}
	
		public void run() {
			try {
				// Waits 100 ms before sending; an interrupt is only logged and the request still
				// goes ahead.
				sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			if(m_iMode == DIALOG_PROGRESS_GETLIST) {
				// create xml for getProfilesList
				String strXml = createGetProfilelistXml();

				// Mode 0 parses the reply as a profile list.
				boolean bSuccesful = postDataToIsl(0, strXml);

				Message msg = handlerMsg.obtainMessage(MESSAGE_MGAPLIST_READY);
				Bundle b = new Bundle();
				b.putBoolean(PARAM_MGAP_LIST, bSuccesful);
				msg.setData(b);
				mHandler.sendMessage(msg);
			}
			if(m_iMode == DIALOG_PROGRESS_DOWNLOAD) {
				// create xml for getProfiles
				String strXml = createGetProfilesXml();

				// Mode 1 parses the reply as full profiles.
				boolean bSuccesful = postDataToIsl(1, strXml);

				// The stored profile, and then the current one and the list, change only when the
				// download parsed at least one profile.
				if (bSuccesful) {
					parseProfilesData();
					saveProfiles();
				}

				Message msg = handlerMsg.obtainMessage(MESSAGE_MGAP_DOWNLOAD);
				Bundle b = new Bundle();
				b.putBoolean(PARAM_MGAP_DOWNLOAD, bSuccesful);
				msg.setData(b);
				mHandler.sendMessage(msg);
			}

			// Remove progress dialog
			progressDialog.dismiss();
			// Removing the kept dialog means the next showDialog with this id calls onCreateDialog
			// again, which is what starts the next thread.
			removeDialog(m_iMode);
		}

		private void parseProfilesData(){
			MobileList.gLogger.putt("parseProfilesData\n");
			// add all actions to parsed profiles get intructions for it from internal JSON elements
			for(int i = 0; i< m_profilesInfo.size(); i++){
				// Actions are parsed only for a profile whose own JSON parsed, so a profile that
				// failed keeps no actions.
				if(ProfileJSONHandler.parseProfile(m_profilesInfo.get(i)))
				ProfileJSONHandler.parseActions(m_profilesInfo.get(i));
			}

			if(m_profilesInfo.size() > 0) {
				// The first downloaded profile will replace the current one. From each further
				// profile, only its first WFR is appended. For example, three selected profiles
				// with 2, 3 and 1 WFRs give 2 + 1 + 1 = 4 WFRs.
				if (m_profilesInfo.size() > 1) {
					for (int i = 1; i < m_profilesInfo.size(); i++) {
						m_profilesInfo.get(0).addWFR(m_profilesInfo.get(i).getWFR(0));
					}
				}
			}
		}

		/**
		 * This saves element 0, which the handler makes the current profile, with the WFRs that
		 * parseProfilesData appended to it. It must run after parseProfilesData.
		 */
		private void saveProfiles(){
			MobileList.gLogger.putt("saveProfiles\n");
			if(m_profilesInfo.size() > 0)
				ProfileJSONHandler.saveProfile(m_profilesInfo.get(0), "iSB.wfr");
		}
	}

    //---- WFR Field Adapter ----------------------------------------------------------------------

	public class WFRFieldAdapter extends ArrayAdapter<BaseWFR> {

		/**
		 * The activity used to inflate rows and show toasts.
		 */
		Activity context;
	
		WFRFieldAdapter(Activity context) {
			// ArrayAdapter counts rows from listWFR, so the adapter follows the list only while
			// that same object is the one being changed.
			super(context, R.layout.wfr_field, listWFR);
			this.context = context;
		}

		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// Row text comes from listWFR while the checkbox reads profile.getWFR(position); both
			// assume the profile's rules and listWFR line up by position, as saveProfile and the
			// delete handler keep them.
			final BaseWFR item = listWFR.get(position);

			// A new row is inflated on every call, so each row's listeners capture the current
			// position.
			View wfrFieldRow = context.getLayoutInflater().inflate(R.layout.wfr_field, null);

            final TextView buttonContent = wfrFieldRow.findViewById(R.id.textView1);
            final ImageButton imageButtonDelete = wfrFieldRow.findViewById(R.id.imageButton1);
         final CheckBox checkBox = wfrFieldRow.findViewById(R.id.checkBox1);

         checkBox.setChecked(profile.getWFR(position).getActive());
         checkBox.setOnClickListener(new View.OnClickListener() {

             @Override
             public void onClick(View v) {
                 // Flips the stored state instead of reading the checkbox, then saves the whole
                 // profile at once.
                 profile.getWFR(position).setActive(!profile.getWFR(position).getActive());
                 ProfileJSONHandler.saveProfile(profile, "iSB.wfr");
             }
         });
	
			buttonContent.setText(item.getName());
			buttonContent.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v)
				{
					// Opens the edit screen for this row; its result replaces the row at this
					// position.
					editWfr(position);
				}
			});

			imageButtonDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v)
				{
				    // The last rule cannot be deleted, which matches the back-press rule that at
				    // least one rule must exist.
				    if (listWFR.size() > 1) {
                        // Removes by int position; notifyDataSetChanged then rebuilds the rows so
                        // later rows get their new positions.
                        listWFR.remove(position);
                        profile.setWFRs(listWFR);
                        ProfileJSONHandler.saveProfile(profile, "iSB.wfr");
                        adapterWFR.notifyDataSetChanged();
                    } else {
				        Toast.makeText(context, "You can't delete last WFR.", Toast.LENGTH_LONG).show();
                    }
				}
			});

			return wfrFieldRow;
		}
	}


	public boolean onLongClick(View v)
	{
		// Returning false means a long click is not consumed.
		return false;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// do nothing
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// do nothing
	}

}
