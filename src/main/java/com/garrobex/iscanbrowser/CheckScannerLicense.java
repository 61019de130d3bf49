/*
 * Decides whether a device's advertised name or token was derived from its Bluetooth address, by
 * recomputing the expected string and comparing it case-insensitively. Most checks turn the
 * address into eight hex-pair strings with parseBTAddr and hash them twice with the MD5 helper,
 * seeded from one of the static four-int tables and re-initialised with the same table between
 * passes. Some bytes of the second result are then formatted into a prefixed name. validLCName
 * uses the local hash function instead, and isDeviceBLE hashes the address text itself. The class
 * keeps no state between calls.
 */
package com.garrobex.iscanbrowser;

public class CheckScannerLicense {

	CheckScannerLicense() { }

	/**
	 * Seed for the MD5 helper shared by the Scanfob, Scanfob 2Di and Scanfob QID name checks.
	 */
	private static final int  iScanfobMD5InitValues[] = {
			0x00000000,
			0x00000000,
			0x00000000,
			0x00000000};

	/**
	 * Seed shared by the UHF, HF and idChamp-1128 name checks.
	 */
	private static final int  iScanfobUHFMD5InitValues[] = {
			0x00000000,
			0x00000000,
			0x00000000,
			0x00000000};


	private static final int  iRestockMD5InitValues[] = {
			0x00000000,
			0x00000000,
			0x00000000,
			0x00000000};

	private static final int  iKDC200MD5InitValues[] = {
			0x00000000,
			0x00000000,
			0x00000000,
			0x00000000};

	private static final int  IdChampS3MD5InitValues[] = {
			0x00000000,
			0x00000000,
			0x00000000,
			0x00000000};

	/**
	 * Five seed rows; isDeviceBLE picks one by type_seed, so only values 0 to 4 are accepted.
	 */
	private static final int  BLEMD5InitValues[][] = {{
			0x00000000,
			0x00000000,
			0x00000000,
			0x00000000},
			{0x00000000,
					0x00000000,
					0x00000000,
					0x00000000},
					{0x00000000,
							0x00000000,
							0x00000000,
							0x00000000},
							{0x00000000,
									0x00000000,
									0x00000000,
									0x00000000},
									{0x00000000,
											0x00000000,
											0x00000000,
											0x00000000}
	};

	public static boolean isDeviceBLE(int type_seed, String s_adapter_addr, String s_adapter_name) {
		MD5 cMD5;
		boolean res = false;

		// An out-of-range seed is logged and rejected before the name or address is touched.
		if((type_seed < 0) || (type_seed >= BLEMD5InitValues.length)) {
			MobileList.gLogger.putt("type_seed incorrect\n");
			return false;
		}
		// cut the name up to its second dot
		int pos  = s_adapter_name.indexOf(".");
		// pos > 0 means a dot at index 0 stops the trimming; "a.b.0123" becomes "0123", and a name
		// with one dot keeps what follows it.
		if(pos > 0) {
			s_adapter_name = s_adapter_name.substring(pos+1);
			pos = s_adapter_name.indexOf(".");
			if(pos > 0) {
				s_adapter_name = s_adapter_name.substring(pos+1);
			}
		}
		cMD5 = new MD5(BLEMD5InitValues[type_seed]);
		byte[] byte_arr =  s_adapter_addr.getBytes();
		// Only a 17-byte address passes, the length of "00:11:22:33:44:55" in ASCII; byte 0 is
		// skipped and bytes 1 to 16, colons included, are widened to shorts and hashed as text.
		if(byte_arr.length != 17) return false;
		short bt_addr[] = new short[16];
		for(int i=1; i<17; i++) {
			bt_addr[i-1] = byte_arr[i];
		}
		cMD5.Update(bt_addr, 16);
		short md5mic[] = cMD5.Final();
		// The second pass rehashes all 16 bytes of the first result with the same seed, and the
		// whole final result, as 32 hex digits, must equal the trimmed name.
		cMD5.Init(BLEMD5InitValues[type_seed]);
		cMD5.Update(md5mic, 16);
		md5mic = cMD5.Final();
		String test_name="";
		for(int i=0; i < 16; i++)
			test_name += String.format("%02X", md5mic[i]);
		if(test_name.equalsIgnoreCase(s_adapter_name)) {
			res = true;
		}

		return res;
	}

	public static boolean validLCName(String bt_address, String name ) {
		// The expected name is "LaserChamp-" plus the nine decimal digits from hash over the eight
		// parsed address entries.
		String testname = "LaserChamp-" + hash(parseBTAddr(bt_address));
		return testname.equalsIgnoreCase(name);
	}

	public static boolean validScanfobName(String bt_address, String name ) {
		MobileList.gLogger.putt("validScanfobName: %s(%s)\n", name, bt_address);
		String fo_test_name;
		boolean res = false;
		MD5 cMD5 = new MD5(iScanfobMD5InitValues);
		String[] addr = parseBTAddr(bt_address);

		short bt[] = new short[8];
		for(int i=0; i<8; i++)
			bt[i] = (short) Integer.parseInt(addr[i], 16);
		cMD5.Update(bt, 8);
		short md5mic[] = cMD5.Final();
		cMD5.Init(iScanfobMD5InitValues);
		// Only the first 8 bytes of the first digest feed the second pass.
		cMD5.Update(md5mic, 8);
		md5mic = cMD5.Final();
		// Bytes 3 to 7 of the final digest give ten hex digits after "Scanfob-"; a name with
		// "Scanfob-j" before the same digits is accepted as well.
		fo_test_name = String.format("Scanfob-%02X%02X%02X%02X%02X",
				md5mic[3], md5mic[4], md5mic[5], md5mic[6], md5mic[7]);
		MobileList.gLogger.putt("calculated scanfob name: %s\n", fo_test_name);
		res = fo_test_name.equalsIgnoreCase(name);
		if(!res) {
			fo_test_name = String.format("Scanfob-j%02X%02X%02X%02X%02X",
					md5mic[3], md5mic[4], md5mic[5], md5mic[6], md5mic[7]);
			res = fo_test_name.equalsIgnoreCase(name);
		}
		return res;
	}

	/**
	 * Same digest as validScanfobName; only the letter "i" after "Scanfob-" differs.
	 */
	public static boolean validScanfob2DiName(String bt_address, String name ) {
		String fo_test_name;
		boolean res = false;
		MD5 cMD5 = new MD5(iScanfobMD5InitValues);
		String[] addr = parseBTAddr(bt_address);

		short bt[] = new short[8];
		for(int i=0; i<8; i++)
			bt[i] = (short) Integer.parseInt(addr[i], 16);
		cMD5.Update(bt, 8);
		short md5mic[] = cMD5.Final();
		cMD5.Init(iScanfobMD5InitValues);
		cMD5.Update(md5mic, 8);
		md5mic = cMD5.Final();
		fo_test_name = String.format("Scanfob-i%02X%02X%02X%02X%02X",
				md5mic[3], md5mic[4], md5mic[5], md5mic[6], md5mic[7]);
		res = fo_test_name.equalsIgnoreCase(name);
		return res;
	}

	/**
	 * Same digest as validScanfobName; only the letter "q" after "Scanfob-" differs.
	 */
	public static boolean validScanfobQIDName(String bt_address, String name ) {
		String fo_test_name;
		boolean res = false;
		MD5 cMD5 = new MD5(iScanfobMD5InitValues);
		String[] addr = parseBTAddr(bt_address);

		short bt[] = new short[8];
		for(int i=0; i<8; i++)
			bt[i] = (short) Integer.parseInt(addr[i], 16);
		cMD5.Update(bt, 8);
		short md5mic[] = cMD5.Final();
		cMD5.Init(iScanfobMD5InitValues);
		cMD5.Update(md5mic, 8);
		md5mic = cMD5.Final();
		fo_test_name = String.format("Scanfob-q%02X%02X%02X%02X%02X",
				md5mic[3], md5mic[4], md5mic[5], md5mic[6], md5mic[7]);
		res = fo_test_name.equalsIgnoreCase(name);
		return res;
	}

	public static boolean validScanfobUHFName(String bt_address, String name ) {
		String fo_test_name;
		String fo_test_name_old;
		boolean res = false;
		MD5 cMD5 = new MD5(iScanfobUHFMD5InitValues);
		String[] addr = parseBTAddr(bt_address);

		short bt[] = new short[8];
		for(int i=0; i<8; i++)
			bt[i] = (short) Integer.parseInt(addr[i], 16);
		cMD5.Update(bt, 8);
		short md5mic[] = cMD5.Final();
		cMD5.Init(iScanfobUHFMD5InitValues);

		cMD5.Update(md5mic, 8);
		md5mic = cMD5.Final();
		fo_test_name_old = String.format("Scanfob-UHF%02X%02X%02X%02X%02X",
				md5mic[3], md5mic[4], md5mic[5], md5mic[6], md5mic[7]);
		// "Scanfob-UHF" plus ten digits is 21 characters, so cutting to 20 keeps only the first
		// nine hex digits; that form or "Scanfob-Ui" with all ten digits is accepted.
		fo_test_name = fo_test_name_old.substring(0, 20);
		fo_test_name_old = String.format("Scanfob-Ui%02X%02X%02X%02X%02X",
				md5mic[3], md5mic[4], md5mic[5], md5mic[6], md5mic[7]);
		res = fo_test_name.equalsIgnoreCase(name) ? true : fo_test_name_old.equalsIgnoreCase(name) ? true : false;
		return res;
	}

	public static boolean validScanfobHFName(String bt_address, String name ) {
		String fo_test_name;
		String fo_test_name_old;
		boolean res = false;
		// Uses the UHF seed, so the digits match the UHF check; "Scanfob-HF" or "Scanfob-Ni"
		// before them is accepted.
		MD5 cMD5 = new MD5(iScanfobUHFMD5InitValues);
		String[] addr = parseBTAddr(bt_address);

		short bt[] = new short[8];
		for(int i=0; i<8; i++)
			bt[i] = (short) Integer.parseInt(addr[i], 16);
		cMD5.Update(bt, 8);
		short md5mic[] = cMD5.Final();
		cMD5.Init(iScanfobUHFMD5InitValues);
		cMD5.Update(md5mic, 8);
		md5mic = cMD5.Final();
		fo_test_name = String.format("Scanfob-HF%02X%02X%02X%02X%02X",
				md5mic[3], md5mic[4], md5mic[5], md5mic[6], md5mic[7]);
		fo_test_name_old = String.format("Scanfob-Ni%02X%02X%02X%02X%02X",
				md5mic[3], md5mic[4], md5mic[5], md5mic[6], md5mic[7]);
		res = fo_test_name.equalsIgnoreCase(name) ? true : fo_test_name_old.equalsIgnoreCase(name) ? true : false;
		return res;
	}

	public static boolean validRestockName(String bt_address, String name ) {
		String re_test_name;
		boolean res = false;
		MD5 cMD5 = new MD5(iRestockMD5InitValues);

		String[] addr = parseBTAddr(bt_address);

		short bt[] = new short[8];
		for(int i=0; i<8; i++)
			bt[i] = (short) (byte) Integer.parseInt(addr[i], 16);
		cMD5.Update(bt, 8);
		short md5mic[] = cMD5.Final();
		cMD5.Init(iRestockMD5InitValues);
		cMD5.Update(md5mic, 8);
		md5mic = cMD5.Final();
		// Only bytes 4 to 7 are used, giving eight hex digits after "Restock-".
		re_test_name = String.format("Restock-%02X%02X%02X%02X",
				md5mic[4], md5mic[5], md5mic[6], md5mic[7]);

		res = re_test_name.equalsIgnoreCase(name);
		return res;
	}

	public static boolean validKDC200Token(String bt_address, String token ) {
		String kd_test_token;
		boolean res = false;
		MD5 cMD5 = new MD5(iKDC200MD5InitValues);

		String[] addr = parseBTAddr(bt_address);

		short bt[] = new short[16];
		// parseBTAddr yields eight entries, so slots 0 to 7 are filled and 8 to 15 stay 0, yet all
		// 16 are hashed; the token must match all 32 hex digits of the final digest.
		for(int i=0; i<addr.length; i++)
			bt[i] = (short) (byte) Integer.parseInt(addr[i], 16);
		cMD5.Update(bt, 16);
		short md5mic[] = cMD5.Final();
		cMD5.Init(iKDC200MD5InitValues);
		cMD5.Update(md5mic, 16);
		md5mic = cMD5.Final();
		kd_test_token="";
		for(int i=0; i<16; i++)
			kd_test_token += String.format("%02X", md5mic[i]);
		MobileList.gLogger.putt("Calculated token: %s\n", kd_test_token);
		res = kd_test_token.equalsIgnoreCase(token);
		return res;
	}

	public static boolean validUHF1128Name(String bt_address, String name ) {
		String test_name;
		boolean res = false;
		// Uses the UHF seed and the same five digest bytes as the UHF check, with an
		// "idChamp-1128-" prefix.
		MD5 cMD5 = new MD5(iScanfobUHFMD5InitValues);

		String[] addr = parseBTAddr(bt_address);

		short bt[] = new short[8];
		for(int i=0; i<8; i++)
			bt[i] = (short) Integer.parseInt(addr[i], 16);
		cMD5.Update(bt, 8);
		short md5mic[] = cMD5.Final();
		cMD5.Init(iScanfobUHFMD5InitValues);
		cMD5.Update(md5mic, 8);
		md5mic = cMD5.Final();
		test_name = String.format("idChamp-1128-%02X%02X%02X%02X%02X",
				md5mic[3], md5mic[4], md5mic[5], md5mic[6], md5mic[7]);
		res = test_name.equalsIgnoreCase(name);
		return res;
	}

	/**
	 * Splits an address into hex-pair strings: "00:11:22:AA:BB:CC" becomes
	 * {"00","11","22","AA","BB","CC","10","10"}.
	 */
	private static String[]  parseBTAddr(String addr) {
		String[] res = new String[8];
		int pos = 0;

		// Colons are stripped only from input longer than six characters.
		if(addr.length() > 6) {
			addr = addr.replaceAll(":", "");
		}
		// Fewer than twelve digits leaves middle slots null, and the callers' Integer.parseInt
		// then throws NumberFormatException; more than sixteen digits runs past the eight-slot
		// array.
		for(pos = 0; pos < addr.length()/2; pos++) {
			res[pos] = String.format("%c%c", addr.charAt(2*pos), addr.charAt(2*pos+1));
		}
		// Slots 6 and 7 are always "10", overwriting any seventh or eighth pair.
		res[6] = "10";
		res[7] = "10";
		return res;
	}

	/**
	 * Per entry: multiply by 33, add the entry's hex value, square, and keep the low 31 bits each
	 * time.
	 */
	private static String hash (String[] bt){
		long    lHash = 0x0000F475L;
		long    lC = 0;

		// A null or non-hex entry throws inside the loop; the catch ends hashing there and the
		// value reached so far is still formatted.
		try {
			for (int i = 0; i < bt.length; i++){
				lHash = ((lHash << 5) + lHash) & 0x7FFFFFFF;
				lC = (long) Integer.parseInt(bt[i], 16);
				lHash = ((lHash + lC) & 0x7FFFFFFF);
				lHash = ((lHash * lHash) & 0x7FFFFFFF);
			}
		}
		catch (Exception e)
		{}
		// lHash is at most 2147483647, ten digits; ten-digit values keep their last nine, shorter
		// ones are zero-padded, e.g. 12345 becomes "000012345".
		String res = String.format("%d", lHash);
		if( res.length() > 9) {
			res = res.substring(res.length()-9);
		}
		else {
			while(res.length() < 9) res = "0" + res;
		}
		return res;
	}
}
