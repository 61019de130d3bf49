package com.garrobex.scanners;

import org.apache.http.util.ByteArrayBuffer;

/**
 * One attribute-value pair of an AVP message: the attribute type and its value bytes.
 */
public class CmdAVP {
	public short shAvpAttr;
	public ByteArrayBuffer btAvpValue;

	public CmdAVP(short shAttr, byte[] value) {
		shAvpAttr = shAttr;
		btAvpValue = new ByteArrayBuffer(value.length > 0 ? value.length : 1);
		btAvpValue.append(value, 0, value.length);
	}
}
