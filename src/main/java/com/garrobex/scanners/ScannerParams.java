/*
 * Settings for one device, all held in public fields with defaults, so new ScannerParams() gives a
 * usable set. The copy constructor gives a separate object whose changes do not touch the source.
 */
package com.garrobex.scanners;

/**
 * Per-device scanner settings. The SDM keeps one per device, sends them to the Bluetooth service
 * in message 120 and the scanner drivers read them as scan_params.
 */
public class ScannerParams {
	public String tag_type = "";
	/**
	 * EPC defaults to the second entry of the format list, the other parts to the first.
	 */
	public String epc_posting_format = Constants.DATA_POSTING_FORMAT_LIST[1];
	public String pc_posting_format = Constants.DATA_POSTING_FORMAT_LIST[0];
	public String crc_posting_format = Constants.DATA_POSTING_FORMAT_LIST[0];
	public String tid_posting_format = Constants.DATA_POSTING_FORMAT_LIST[0];
	public String utidu_posting_format = Constants.DATA_POSTING_FORMAT_LIST[0];
	public String userdata_posting_format = Constants.USER_DATA_POSTING_FORMAT_LIST[0];
	public String userdata_size = "0";
	public String rfid_delimiter = ",";
	public String rfid_scanfob_nfc_mode = "";
	public String RS4PACSCredentialFormat = "";
	public String write_id_format = "";
	public String byteOrderPost = "";
	public String scanner_working_mode = "";

	public boolean rfid_constant_read = false;
	public boolean rfid_rssi_post = false;
	public boolean bBeep = false;
	public boolean show_batt = false;
	public boolean batch_mode = false;
	public boolean autoclear_batch = false;
	public boolean setup_time = false;
	public boolean bAutoReconnect = false;
	public boolean RS4BLEMode = false;
	public boolean bRawMode = false;
	public boolean nf4_fac_post = false;
	public boolean bGroup = false;
	public boolean id_bit_count_side = false;

	public int rfid_scanning_time = 0;
	public int rfid_interval_time = 0;
	public int delay_ble_block = 0;
	public int rfid_reader_power = 0;
	// framing bytes of a plain serial scanner: 0 none, 2 STX, 3 ETX, 10 LF, 13 CR, 36 '$'
	public int iStartByte = 0;
	/**
	 * With the default 13 a frame ends at CR; 0 makes every received chunk a frame.
	 */
	public int iActionByte = 13;
	public int stream_monitor_time = 0;
	public int packet_by_timer = 0;
	// seconds; a negative value leaves the scanner's own auto-off time
	public int auto_off_time = -1;
	public int fixed_number_digits = 0;
	public int antennas = 1;
	public int antenna_post_type = 0;
	public int watch_dog_timer = 0;
	public int bleServiseType = -1;
	public int id_bit_count = 0;
	public int iNeed_to_read_ble_name = 0;

	public ScannerParams() {
	}

	/**
	 * Copies each field one by one; a field added to the class must be added here too, or the copy
	 * silently keeps its default. The strings are shared, which is harmless as Java strings cannot
	 * change.
	 */
	public ScannerParams(ScannerParams src) {
		tag_type = src.tag_type;
		epc_posting_format = src.epc_posting_format;
		pc_posting_format = src.pc_posting_format;
		crc_posting_format = src.crc_posting_format;
		tid_posting_format = src.tid_posting_format;
		utidu_posting_format = src.utidu_posting_format;
		userdata_posting_format = src.userdata_posting_format;
		userdata_size = src.userdata_size;
		rfid_delimiter = src.rfid_delimiter;
		rfid_scanfob_nfc_mode = src.rfid_scanfob_nfc_mode;
		RS4PACSCredentialFormat = src.RS4PACSCredentialFormat;
		write_id_format = src.write_id_format;
		byteOrderPost = src.byteOrderPost;
		scanner_working_mode = src.scanner_working_mode;
		rfid_constant_read = src.rfid_constant_read;
		rfid_rssi_post = src.rfid_rssi_post;
		bBeep = src.bBeep;
		show_batt = src.show_batt;
		batch_mode = src.batch_mode;
		autoclear_batch = src.autoclear_batch;
		setup_time = src.setup_time;
		bAutoReconnect = src.bAutoReconnect;
		RS4BLEMode = src.RS4BLEMode;
		bRawMode = src.bRawMode;
		nf4_fac_post = src.nf4_fac_post;
		bGroup = src.bGroup;
		id_bit_count_side = src.id_bit_count_side;
		rfid_scanning_time = src.rfid_scanning_time;
		rfid_interval_time = src.rfid_interval_time;
		delay_ble_block = src.delay_ble_block;
		rfid_reader_power = src.rfid_reader_power;
		iStartByte = src.iStartByte;
		iActionByte = src.iActionByte;
		stream_monitor_time = src.stream_monitor_time;
		packet_by_timer = src.packet_by_timer;
		auto_off_time = src.auto_off_time;
		fixed_number_digits = src.fixed_number_digits;
		antennas = src.antennas;
		antenna_post_type = src.antenna_post_type;
		watch_dog_timer = src.watch_dog_timer;
		bleServiseType = src.bleServiseType;
		id_bit_count = src.id_bit_count;
		iNeed_to_read_ble_name = src.iNeed_to_read_ble_name;
	}
}
