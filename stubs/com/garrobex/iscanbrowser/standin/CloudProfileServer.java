/*
 * Stand-in for the profile cloud the WFR manager downloads web form rule profiles from
 * (XML-RPC-style POST to upload_scanlist.php: iscanlist.getProfilesList and iscanlist.getProfiles).
 * It holds a login and a set of profiles (iSB.wfr JSON texts), answers the list from them and
 * returns the requested ones; a wrong login gets the server's "Invalid username or password".
 */
package com.garrobex.iscanbrowser.standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudProfileServer extends HttpStandIn {

	private static final Pattern PARAM = Pattern.compile("<param>\\s*<value>\\s*<string>(.*?)</string>", Pattern.DOTALL);
	private static final Pattern METHOD = Pattern.compile("<methodName>(.*?)</methodName>", Pattern.DOTALL);
	private static final Pattern REQUESTED = Pattern.compile("<name>name</name>\\s*<value>\\s*<string>(.*?)</string>", Pattern.DOTALL);

	private final String m_strLogin;
	private final String m_strPassword;
	/** profile name -> iSB.wfr JSON text */
	private final Map<String, String> m_profiles = new LinkedHashMap<>();
	/** method names in the order they were called */
	public final List<String> calls = new ArrayList<>();

	public CloudProfileServer(String strLogin, String strPassword) {
		m_strLogin = strLogin;
		m_strPassword = strPassword;
	}

	/** Adds a profile; its name, platform, version and appVersion are read from the JSON. */
	public CloudProfileServer addProfile(String strJson) throws JSONException {
		m_profiles.put(new JSONObject(strJson).getString("name"), strJson);
		return this;
	}

	@Override
	protected Response answer(Request request) {
		String body = request.bodyText();
		Matcher m = METHOD.matcher(body);
		String method = m.find() ? m.group(1).trim() : "";
		calls.add(method);
		List<String> params = new ArrayList<>();
		Matcher p = PARAM.matcher(body);
		while (p.find()) {
			params.add(p.group(1));
		}
		if (params.size() < 3 || !m_strLogin.equals(decode(params.get(1))) || !m_strPassword.equals(decode(params.get(2)))) {
			return xml("<params><param><value><string>Invalid username or password</string></value></param></params>");
		}
		try {
			if (method.equals("iscanlist.getProfilesList")) {
				StringBuilder data = new StringBuilder();
				for (String json : m_profiles.values()) {
					JSONObject o = new JSONObject(json);
					data.append("<value><struct>");
					member(data, "name", o.getString("name"));
					member(data, "platform", o.getString("platform"));
					member(data, "version", o.getString("apiVersion"));
					member(data, "appVersion", o.getString("appVersion"));
					data.append("</struct></value>\n");
				}
				return xml("<params><param><value><array><data>\n" + data + "</data></array></value></param></params>");
			}
			if (method.equals("iscanlist.getProfiles")) {
				StringBuilder data = new StringBuilder();
				Matcher r = REQUESTED.matcher(body);
				while (r.find()) {
					String json = m_profiles.get(xmlUnescape(r.group(1)));
					if (json != null) {
						data.append("<value><string>").append(xmlEscape(json)).append("</string></value>\n");
					}
				}
				return xml("<params><param><value><array><data>\n" + data + "</data></array></value></param></params>");
			}
		} catch (JSONException e) {
			return xml("<params><param><value><string>Error: " + xmlEscape(e.getMessage()) + "</string></value></param></params>");
		}
		return xml("<params><param><value><string>Invalid request</string></value></param></params>");
	}

	private static void member(StringBuilder sb, String name, String value) {
		sb.append("<member><name>").append(name).append("</name><value><string>").append(xmlEscape(value)).append("</string></value></member>");
	}

	private static Response xml(String inner) {
		return new Response("text/xml", "<?xml version=\"1.0\"?>\n<methodResponse>" + inner + "</methodResponse>\n");
	}

	private static String decode(String b64) {
		try {
			return new String(Base64.getDecoder().decode(b64.trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
