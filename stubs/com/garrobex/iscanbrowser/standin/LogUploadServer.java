/*
 * Stand-in for the log upload server (POST upload_scanlist.php, method iscanlist.uploadLog in the
 * Isl-* headers, the zip as body). It checks the log password and the file size, keeps each file it
 * accepts and answers with the texts the upload screen parses.
 */
package com.garrobex.iscanbrowser.standin;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public class LogUploadServer extends HttpStandIn {

	private final String m_strLogPassword;
	/** file name -> bytes of every accepted upload */
	public final Map<String, byte[]> files = new LinkedHashMap<>();

	public LogUploadServer(String strLogPassword) {
		m_strLogPassword = strLogPassword;
	}

	@Override
	protected Response answer(Request request) {
		if (!"iscanlist.uploadLog".equals(request.headers.get("isl-methodname"))) {
			return text("<string>Invalid request</string>");
		}
		if (!m_strLogPassword.equals(decode(request.headers.get("isl-password")))) {
			return text("<string>Error: Wrong log password</string>");
		}
		String size = request.headers.get("isl-filesize");
		if (size == null || Long.parseLong(size) != request.body.length) {
			return text("<string>Wrong file size.</string>");
		}
		files.put(decode(request.headers.get("isl-filename")), request.body);
		return text("<value>OK</value>");
	}

	private static Response text(String inner) {
		return new Response("text/xml", "<?xml version=\"1.0\"?>\n<methodResponse><params><param>" + inner + "</param></params></methodResponse>\n");
	}

	private static String decode(String b64) {
		if (b64 == null) {
			return null;
		}
		try {
			return new String(Base64.getDecoder().decode(b64.trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
