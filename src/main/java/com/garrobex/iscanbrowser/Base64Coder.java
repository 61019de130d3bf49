package com.garrobex.iscanbrowser;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Base64 text of a string, as the server headers and XML-RPC parameters carry it.
 */
public class Base64Coder {

	/**
	 * Encodes the UTF-8 bytes of s as one line of Base64 text (no line breaks). "" gives "".
	 */
	public static String encodeString( String s )
	{
		return Base64.encodeToString( s.getBytes( StandardCharsets.UTF_8 ), Base64.NO_WRAP );
	}
}
