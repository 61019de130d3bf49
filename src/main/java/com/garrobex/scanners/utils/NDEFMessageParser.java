package com.garrobex.scanners.utils;

import android.net.Uri;
import android.nfc.NdefRecord;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Text carried by an NDEF record, as it is posted: the text of a text record (without its
 * language code), the URI of a URI / absolute-URI / smart poster record, otherwise the payload
 * as text (vCard and other MIME records, external types such as an application package name).
 */
public class NDEFMessageParser {

	public static String getRecordData(NdefRecord record) {
		if (record == null) return "";
		byte[] payload = record.getPayload();
		if (payload == null) payload = new byte[0];
		short tnf = record.getTnf();
		if (tnf == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
			if (payload.length == 0) return "";
			int status = payload[0] & 0xFF;
			int langLength = status & 0x3F;
			Charset charset = Charset.forName((status & 0x80) != 0 ? "UTF-16" : "UTF-8");
			int start = Math.min(1 + langLength, payload.length);
			return new String(payload, start, payload.length - start, charset);
		}
		Uri uri = record.toUri();
		if (uri != null) {
			return uri.toString();
		}
		return new String(payload, Charset.forName("UTF-8"));
	}
}
