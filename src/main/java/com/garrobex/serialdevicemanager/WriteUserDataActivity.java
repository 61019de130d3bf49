/*
 * Lets the user enter data to write to a tag, choose HEX or ASCII format, tag type and offset, and
 * returns the converted data and the offset as an int to the caller through the result intent.
 * onCreate loads the saved values from shared preferences, opens or creates the history database,
 * wires the views and ends with refreshHistory. The write button updates the history and converts
 * the text with formatTag or formatDx1Tag. For an RS4 device it then checks Mifare block sizes
 * before saveAndFinish; other devices return at once. Entered text, offset and format are kept in
 * fields and preferences between visits, and history texts and their formats are kept in SQLite.
 */
package com.garrobex.serialdevicemanager;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.garrobex.scanners.Constants;
import com.garrobex.scanners.ScannerHandler;
import com.garrobex.serialdevicemanager.devicemanager.ConstantsSdm;
import com.garrobex.iscanbrowser.SQLiteHelper;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.utilssio.StringFormatter;

import java.util.ArrayList;

public class WriteUserDataActivity extends BaseActivity
		implements AdapterView.OnItemSelectedListener {
	/**
	 * Static, so the text outlives this instance, but loadSettings overwrites it from preferences
	 * on every onCreate.
	 */
	static String pendingUserData = "";

	public static final String[] FORMATS = new String[] { "HEX", "ASCII" };

	/**
	 * History database file inside the manager's folder; initDatabase creates it and seeds it when
	 * it cannot be opened.
	 */
	public static String USER_DATA_DB_PATH = ConstantsSdm.FOLDER_PATH
			+ "/user_data.sql";

	String connectedDevice;

	SQLiteHelper database;

	EditText dataEdit;

	Spinner historySpinner;

	ArrayAdapter<String> historyAdapter;

	ArrayAdapter<String> formatAdapter;

	TextView charCounterView;

	CheckBox utf8CheckBox;

	/**
	 * Stored format of each history row, read by index as a position in historyAdapter, so it and
	 * the adapter's texts are used as parallel lists.
	 */
	String[] dataFormats;

	private Spinner formatSpinner = null;

	private Spinner tagTypeSpinner = null;

	private TextView offsetLabel = null;

	String format = FORMATS[0];

	String tagType = Constants.TAG_TYPES[0];
	/**
	 * Offset kept as text; it is only parsed to an int when the result intent is built.
	 */
	String offset = "0";

	/**
	 * Read from the launching intent; the value 32 switches the screen and the conversion to the
	 * DX1 path.
	 */
	int scannerType = 0;

	boolean convertUtf8 = false;

	/**
	 * In HEX mode spaces are removed and each pair of hex digits becomes one byte, so "41 42"
	 * gives the bytes 0x41 and 0x42. ASCII text is returned unchanged, and an unparsable pair such
	 * as "ZZ" yields null, which callers report as a wrong format.
	 */
	private String formatTag(String tagData) {
		SdmHandler.gLogger.putt("formatTag: %s (%s)\n", tagData, format);
		String result = "";
		if (format.contentEquals(FORMATS[0])) {
			String hexData = tagData.replace(" ", "");
			// Integer division sets the byte count, so an odd trailing digit (for example the last
			// 4 of "414") is not read.
			byte[] data = new byte[hexData.length() / 2];

			for (int i = 0; i < data.length; i++) {
				String str = hexData.substring(i * 2, (i + 1) * 2);
				int I = 0;
				try {
					I = Integer.parseInt(str, 16);
				} catch (NumberFormatException e) {
					return null;
				}
				data[i] = (byte) (I & 0xff);
			}
			result = new String(data);
		} else if (format.contentEquals(FORMATS[1])) {
			result = tagData;
		}
		SdmHandler.gLogger.putt("formatted tag: %s\n", result);
		return result;
	}

	// function to format DX1 tag
	private String formatDx1Tag(String tagData) {
		// Unlike formatTag, the DX1 result is always hex text, one line per page, and an unknown
		// format gives an empty string.
		SdmHandler.gLogger.putt("formatted tag DX1[in]: %s\n", tagData);
		String result = "";
		// Normalises the lines first, so "AB\nNULL" becomes "AB\n\n" before any conversion.
		result = checkNullData(tagData);
		// HEX input is already in the form the reader takes, so only the line normalisation
		// applies.
		if (format.contentEquals(FORMATS[0])) { // hex String
		} else if (format.contentEquals(FORMATS[1])) { // ASCII
			// Continuing the example, "AB\n\n" becomes "4142\n\n".
			result = toHexString(result);
		} else {
			result = "";
		}
		SdmHandler.gLogger.putt("formatted tag DX1[out]: %s\n", result);
		return result;
	}

	/**
	 * Each byte becomes two uppercase hex digits, while newline bytes are kept as newlines so page
	 * boundaries survive. Input that is null or shorter than two characters returns an empty
	 * string.
	 */
	private String toHexString(String message) {
		String result = new String("");
		if (message != null) {
			if (message.length() > 1) {
				byte[] byteTagData = message.getBytes();
				for (int i = 0; i < byteTagData.length; i++) {
					if (byteTagData[i] == '\n') { // '\n'==10
						result += "\n";
					} else {
						result += String.format("%02X", byteTagData[i]);
					}
				}
			}
		}
		return result;
	}

	private void showClearHistoryDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.delete_history_sdm));
		builder.setMessage(getString(R.string.delete_user_data_history_sdm));
		builder.setPositiveButton(getString(android.R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// After the delete, refreshHistory rebuilds the spinner, and it disables
						// the clear button if the table query returns no rows.
						database.deleteRow("user_data", "1");
						refreshHistory();

					}
				});
		builder.setNegativeButton(getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		builder.show();
	}

	Button clearHistoryButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.write_userdata_sdm);

		// views for char counter
		charCounterView = (TextView) findViewById(R.id.tvCharCounter);
		utf8CheckBox = (CheckBox) findViewById(R.id.checkBoxConvertUTF8);
		// Must run before the UTF-8 checkbox and the edit field are filled, since it sets
		// convertUtf8, pendingUserData, offset and format.
		loadSettings();

		historySpinner = (Spinner) findViewById(R.id.spUserDataHistory);
		historySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Picking a history row copies its text into the editor and then selects the
				// format stored for that row.
				String item = parent.getItemAtPosition(position).toString();
				dataEdit.setText(item);
				// update format selection
				if ((dataFormats != null) && dataFormats[position] != null) {
					formatSpinner.setSelection(formatAdapter
							.getPosition(dataFormats[position]));
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		utf8CheckBox.setChecked(convertUtf8);
		// Recomputes the length label when the option is toggled. With conversion on it shows the
		// converted byte count followed by the raw byte count in parentheses.
		utf8CheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean bConvertUtf8 = utf8CheckBox.isChecked();
				String sData = dataEdit.getText().toString();

				if (!TextUtils.isEmpty(sData)) {
					if (bConvertUtf8) {
						String resultUtf8 = StringFormatter
								.convertUnicodeToUTF8(sData);
						int iLen = resultUtf8.getBytes().length;
						charCounterView.setText(String.format(
								"Length:%d (%s) bytes", iLen, sData.getBytes().length));
					} else {
						charCounterView.setText(String.format(
								"Length:%d bytes", sData.getBytes().length));
					}
				} else {
					charCounterView.setText("Length:0 bytes");
				}

			}
		});
		// init
		initDatabase();
		// load saved format
		SdmHandler.gLogger.putt("use old selected format %s\n", format);

		Intent intent = getIntent();
		connectedDevice = intent.getStringExtra("connected_device");
		// The intent value replaces the default tag type; the spinner below is positioned on it.
		tagType = intent.getStringExtra("tag_type");
		scannerType = intent.getIntExtra("scanner_type", 0);
		offsetLabel = (TextView) findViewById(R.id.textOffset);
		TextView textView = (TextView) findViewById(R.id.textView2);
		// scanner type 32 is the DX1 reader
		if (scannerType == 32) {
			TextView tvOffset = (TextView) findViewById(R.id.textOffset);
			tvOffset.setVisibility(View.GONE);
			EditText edtOffset = (EditText) findViewById(R.id.editOffset);
			edtOffset.setVisibility(View.GONE);
			textView.setText("Enter User Data: new string - new page(64bit Data). Max 17 pages");
		}
		tagTypeSpinner = (Spinner) findViewById(R.id.spnTagType);
		tagTypeSpinner.setOnItemSelectedListener(this);
		ArrayAdapter<String> dataAdapter = null;
		// init spinner. check scanner id
		if (scannerType == 32) {
			dataAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, Constants.DX1_TAG_TYPE);
		} else {
			dataAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, Constants.TAG_TYPES);
		}
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		tagTypeSpinner.setAdapter(dataAdapter);
		tagTypeSpinner.setSelection(dataAdapter.getPosition(tagType));
		// Tag type can only be changed for an RS4 device; otherwise it stays as passed in.
		tagTypeSpinner.setEnabled(ScannerHandler
				.isDeviceRS4(connectedDevice));
		formatSpinner = (Spinner) findViewById(R.id.spnFormat);
		formatSpinner.setOnItemSelectedListener(this);
		formatAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, FORMATS);
		formatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		formatSpinner.setAdapter(formatAdapter);
		// Shows the format restored by loadSettings, or HEX when none was saved.
		this.formatSpinner
				.setSelection(formatAdapter.getPosition(this.format));
		dataEdit = (EditText) findViewById(R.id.editData);
		dataEdit.setText(pendingUserData);
		dataEdit.addTextChangedListener(lengthWatcher);

		final EditText offsetEdit = (EditText) findViewById(R.id.editOffset);
		offsetEdit.setText(offset);
		clearHistoryButton = (Button) findViewById(R.id.btnClearHistory);
		clearHistoryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showClearHistoryDialog();
			}
		});
		Button writeButton = (Button) findViewById(R.id.btn_write_data);
		writeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Captures all inputs at click time, because the conversions and checks below work
				// on these fields, not on the views.
				offset = offsetEdit.getText().toString();
				pendingUserData = dataEdit.getText().toString();
				format = WriteUserDataActivity.this.formatSpinner
						.getSelectedItem().toString();
				boolean bConvertUft8 = utf8CheckBox.isChecked();
				// With UTF-8 on, the converted text replaces the entered text before the history
				// lookup, so history and result both hold the converted form; an empty conversion
				// leaves the original text and is only logged.
				if (!TextUtils.isEmpty(pendingUserData) && bConvertUft8) {
					String data = StringFormatter
							.convertUnicodeToUTF8(pendingUserData);
					if (!TextUtils.isEmpty(data)) {
						int iLen = data.getBytes().length;
						SdmHandler.gLogger
								.putt("btnWriteTag:Length:%d (%s) bytes", iLen, pendingUserData.getBytes().length);
						pendingUserData = data;
					} else
						SdmHandler.gLogger.putt(
								"btnWriteTag:convertUnicodeToUTF8 error");
				}
				// An empty offset stops the write with a toast before history or conversion is
				// touched.
				if (TextUtils.isEmpty(offset)) {
					Toast.makeText(getApplicationContext(),
							R.string.error_offset_empty_sdm, Toast.LENGTH_SHORT)
							.show();
					return;
				} else {
					// A text not yet in history is inserted with the current format. A text
					// already there keeps one row and only its stored format is updated when it
					// differs, so writing the same text twice adds no second row.
					int selectedIndex = WriteUserDataActivity.this.historyAdapter
							.getPosition(pendingUserData);
					String lastFormat = "";
					if (selectedIndex == -1) {
						insertUserData(pendingUserData, format);
						refreshHistory();
					} else if ((dataFormats != null)
							&& dataFormats[selectedIndex] != null) {
						lastFormat = dataFormats[selectedIndex];
						if (!format.equals(lastFormat)) {
							updateDataFormat(pendingUserData, format);
						}
					}

					Intent result = new Intent();
					String tag_data = null;
					// callback for DX1 and RS4 readers must differ: for DX1
					// strin to hex conversion is required
					if (scannerType == 32) {
						tag_data = formatDx1Tag(pendingUserData);
					} else {
						tag_data = formatTag(pendingUserData);
					}
					// RS4 data is checked for the Mifare block size below before it is returned.
					if (tag_data != null && !ScannerHandler.isDeviceRS4(connectedDevice)) {
						SdmHandler.gLogger
								.putt("btnWriteTag:Length:%d bytes. Data:\n%s", tag_data.getBytes().length, tag_data);
						// log hex string
						SdmHandler.gLogger.putHex(tag_data.getBytes());
						saveSettings();
						result.putExtra("data", tag_data);
						// Reached only for a non-RS4 device with convertible data; the offset is
						// sent as an int.
						result.putExtra("offset", Integer.parseInt(offset));
						setResult(Activity.RESULT_OK, result);
						finish();
						return;
					} else if (tag_data == null) {
						Toast.makeText(getApplicationContext(), R.string.error_inapproprioated_format_selected_sdm, Toast.LENGTH_SHORT).show();
						return;
					}

				}
				// Only RS4 devices reach this point with converted data, since the other branches
				// above returned.
				String data = pendingUserData;
				if (ScannerHandler.isDeviceRS4(connectedDevice)) {
					data = formatTag(data);
					if (data == null) {
						Toast.makeText(getApplicationContext(), "Wrong text format", Toast.LENGTH_SHORT).show();
						return;
					} else {
						// Block checks apply only to HEX input. For example, 20 bytes on the
						// second tag type is not a multiple of 16, so the pad dialog opens instead
						// of finishing.
						if (format.equalsIgnoreCase(WriteUserDataActivity.FORMATS[0])) {
							if (tagType.equalsIgnoreCase(Constants.TAG_TYPES[1])) {
								if ((data.length() % 16) != 0) {
									showPadDialog(offset, data, 16);
									return;
								}
							}
							if (tagType.equalsIgnoreCase(Constants.TAG_TYPES[2])) {
								if ((data.length() % 4) != 0) {
									showPadDialog(offset, data, 4);
									return;
								}
							}
						} else {
							// ASCII input is never blocked here; the toast only warns for the two
							// Mifare tag types before the write proceeds.
							if (tagType.equalsIgnoreCase(Constants.TAG_TYPES[1]) || tagType.equalsIgnoreCase(Constants.TAG_TYPES[2])) {
								Toast.makeText(getApplicationContext(), "Write will be padded", Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
				saveAndFinish(offset, data);
			}
		});
		// Set before any write so that leaving the screen by back reports a cancel to the caller.
		setResult(Activity.RESULT_CANCELED);
		// Called last because it touches formatSpinner, formatAdapter and clearHistoryButton,
		// which are assigned above.
		refreshHistory();
	}

	/**
	 * Keeps the length label in step with typing, using the same rules as the UTF-8 checkbox
	 * handler.
	 */
	private TextWatcher lengthWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {
			boolean bConvertUtf8 = utf8CheckBox.isChecked();
			if (!TextUtils.isEmpty(s)) {
				if (bConvertUtf8) {
					String data = StringFormatter.convertUnicodeToUTF8(s.toString());
					int iLen = data.getBytes().length;

					charCounterView.setText(String.format("Length:%d (%s) bytes", iLen, s.toString().getBytes().length));
				} else {
					charCounterView.setText(String.format("Length:%d bytes",
							s.toString().getBytes().length));
				}
			} else {
				charCounterView.setText("Length:0 bytes");
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
							   long id) {
		// on selecting a spinner item
		// spinner format
		if (parent.getId() == R.id.spnFormat) {
			// Format positions match FORMATS because formatAdapter is built from that array.
			format = FORMATS[pos];
			SdmHandler.gLogger.putt("selected format %s\n", format);

		}
		// For DX1 the tag type from the intent is kept, since that spinner lists DX1 types, not
		// TAG_TYPES.
		if ((parent.getId() == R.id.spnTagType) && (scannerType != 32)) {
			tagType = Constants.TAG_TYPES[pos];
			// The first tag type takes an address, the others a starting block, so the offset
			// label changes to match.
			if (tagType.equalsIgnoreCase(Constants.TAG_TYPES[0])) {
				offsetLabel.setText(getString(R.string.enter_user_data_address_sdm));
			} else {
				offsetLabel.setText(getString(R.string.enter_starting_block_sdm));
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * Every line gets a trailing newline, and lines that are empty or read "null" in any case
	 * become empty lines. So "A\n\nnull" becomes "A\n\n\n", and empty input becomes "\n".
	 */
	private String checkNullData(String dataIn) {
		String[] data_list = dataIn.split("\n");
		String dataOut = "";
		if (data_list != null) {
			for (int iCheck = 0; iCheck < data_list.length; iCheck++) {
				if (data_list[iCheck].length() > 0
						&& !(data_list[iCheck].toUpperCase().equals("NULL"))) {
					dataOut += data_list[iCheck] + "\n";
				} else
					dataOut += "\n";
			}

		}
		ScannerHandler.gLogger
				.putt("idChampDX1.checkNullData:\n%s\n", dataOut);
		return dataOut;
	}

	/**
	 * Saves the inputs to preferences and returns RESULT_OK with the data and parsed offset; null
	 * data only shows a toast and keeps the screen open.
	 */
	private void saveAndFinish(String offset, String data) {
		Intent result = new Intent();
		if (data != null) {
			saveSettings();
			result.putExtra("data", data);
			result.putExtra("offset", Integer.parseInt(offset));
			setResult(Activity.RESULT_OK, result);
			finish();
		} else {
			Toast.makeText(getApplicationContext(),
					"Error: inappropriated format selected", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Yes passes the data unchanged to saveAndFinish; No closes the dialog and leaves the screen
	 * open for editing.
	 */
	private void showPadDialog(final String offset, final String data,
			int blockSize) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Write User Data");
		builder.setMessage(String.format(
				"Mifare requires %d byte blocks. Do you want to pad your write with zero values?",
				blockSize));
		builder.setPositiveButton(android.R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						saveAndFinish(offset, data);
					}
				});
		builder.setNegativeButton(android.R.string.no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.show();
	}

	/**
	 * The seed rows are plain text, so their format is ASCII; the column added to older databases
	 * defaults to the last used format.
	 */
	private void initDatabase() {
		database = new SQLiteHelper(USER_DATA_DB_PATH, false);
		String SQLtable = "user_data";
		// A database that could not be opened is created with id, text and format columns and
		// seeded with six ASCII test strings.
		if (!database.isOpened()) {
			database.createDB(USER_DATA_DB_PATH);
			ArrayList<String> param = new ArrayList<String>();
			ArrayList<String> values = new ArrayList<String>();
			param.add("id");
			param.add("user_data_value");
			param.add("data_format");
			values.add("INTEGER PRIMARY KEY AUTOINCREMENT");
			values.add("TEXT NOT NULL");
			values.add("TEXT NOT NULL");
			database.createTable(SQLtable, param, values);
			insertUserData(getString(R.string.sixteen_16_bytes_sdm),
					FORMATS[1]);
			insertUserData(
					getString(R.string.serialio_write_test_32_chars_sdm), FORMATS[1]);
			insertUserData(getString(R.string.serialio_write_test_64_sdm),
					FORMATS[1]);
			insertUserData(getString(R.string.serialio_write_test_112_sdm),
					FORMATS[1]);
			insertUserData(getString(R.string.serialio_write_test_118_sdm),
					FORMATS[1]);
			insertUserData(getString(R.string.serialio_write_test_128_sdm),
					FORMATS[1]);
		} else {
			// Older files lacking the format column get one. Its default comes from the format
			// field, which loadSettings has already set because it runs before initDatabase in
			// onCreate.
			if (!hasFormatColumn()) {
				addFormatColumn();
			}
		}
	}

	/**
	 * Reloads texts and formats from the table into a new adapter. It then selects the entry equal
	 * to pendingUserData, or else the last row, and applies that row's stored format.
	 */
	private void refreshHistory() {
		if (this.database.isOpened()) {
			String[] UserDataStrings = this.database.selectColumn("user_data",
					"user_data_value", null);
			this.dataFormats = this.database.selectColumn("user_data",
					"data_format", null);

			int lastUserDataSelect = 0;
			// With no rows the spinner gets an empty list, stops responding to clicks, and the
			// clear button is disabled.
			if (UserDataStrings == null) {
				UserDataStrings = new String[0];
				this.historySpinner.setClickable(false);
				this.setClearHistoryEnabled(false);
			} else {
				this.setClearHistoryEnabled(true);
			}
			this.historyAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, UserDataStrings);

			this.historyAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			this.historySpinner.setAdapter(this.historyAdapter);
			// get selected string
			if (historyAdapter.getPosition(pendingUserData) != -1) {
				lastUserDataSelect = historyAdapter
						.getPosition(pendingUserData);
				this.historySpinner.setSelection(lastUserDataSelect);
			} else {
				// For example, with three rows and no match, index 2 is selected.
				lastUserDataSelect = historyAdapter.getCount() - 1;
				this.historySpinner.setSelection(lastUserDataSelect);
			}

			if ((dataFormats != null) && dataFormats[lastUserDataSelect] != null) {
				// update format selection
				formatSpinner.setSelection(formatAdapter
						.getPosition(dataFormats[lastUserDataSelect]));
			}
		}

	}

	private void addFormatColumn() {
		this.database.addColumnWithDefaultValue("user_data", "data_format",
				"TEXT", format);
	}

	/**
	 * Writes one history row; the id column fills itself through AUTOINCREMENT.
	 */
	private void insertUserData(String userData, String format) {
		ContentValues param = new ContentValues();
		param.put("user_data_value", userData);
		param.put("data_format", format);
		this.database.insertData("user_data", param);
	}

	// ************** SHARED PREF *****************
	public void saveSettings() {
		// Save and commit the values to shared preferences
		SharedPreferences.Editor spe = getSharedPreferences("SDM-prefs",
				Context.MODE_PRIVATE).edit();

		spe.putString("write_userdata_format", format);
		spe.putString("write_userdata_sdm", pendingUserData);
		spe.putString("write_userdata_offset", offset);
		// commit writes synchronously, so the values are stored before finish runs.
		spe.commit();
	}

	public void loadSettings() {
		// Get any values from shared preferences
		SharedPreferences sp = getSharedPreferences("SDM-prefs", MODE_PRIVATE);
		// The saved format falls back to the current field value, and the saved text and offset
		// fall back to empty and "0".
		format = sp.getString("write_userdata_format", format);
		pendingUserData = sp.getString("write_userdata_sdm", "");
		offset = sp.getString("write_userdata_offset", "0");
		convertUtf8 = sp.getBoolean("convert_utf8", false);
	}

	private boolean hasFormatColumn() {
		return this.database.isColumnExist("user_data", "data_format");
	}

	/**
	 * Changes the stored format of every row whose text equals the given data; a quote in the data
	 * is doubled, so a'b is matched as 'a''b'.
	 */
	public void updateDataFormat(String data, String format) {
		// escape quotes for the SQL string literal
		String escapedData = data != null ? data.replace("'", "''") : null;
		// Does nothing when the database is not open.
		if (this.database.isOpened())
			this.database.updateData("user_data", "data_format", format,
					"user_data_value='" + escapedData + "'");
	}

	private void setClearHistoryEnabled(boolean enabled) {
		this.clearHistoryButton.setEnabled(enabled);
	}

}
