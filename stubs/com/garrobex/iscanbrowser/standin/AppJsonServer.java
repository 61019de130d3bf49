/*
 * Stand-in for the JSON app server JSONParser sends its commands to ({"cmd1":{"cmdName":...}}).
 * cmdLogin checks the user it holds and starts a session (cookie); the other commands need that
 * session. Each command is answered under its name, and "cmd0", "cmd1", ... list the names.
 */
package com.garrobex.iscanbrowser.standin;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AppJsonServer extends HttpStandIn {

	private final String m_strUser;
	private final String m_strPassword;
	private String m_strSession = null;

	public AppJsonServer(String strUser, String strPassword) {
		m_strUser = strUser;
		m_strPassword = strPassword;
	}

	@Override
	protected Response answer(Request request) {
		String body = request.bodyText();
		if (!body.startsWith("{") && body.indexOf('=') > 0) {
			body = URLDecoder.decode(body.substring(body.indexOf('=') + 1), StandardCharsets.UTF_8);
		}
		String cookie = request.headers.get("cookie");
		boolean bLoggedIn = m_strSession != null && cookie != null && cookie.contains("session=" + m_strSession);
		JSONObject reply = new JSONObject();
		Response response = new Response("application/json", "");
		try {
			JSONObject in = new JSONObject(body);
			int n = 0;
			for (int i = 0; i <= 9; i++) {
				JSONObject cmd = in.optJSONObject("cmd" + i);
				if (cmd == null) {
					continue;
				}
				String name = cmd.getString("cmdName");
				JSONObject result = new JSONObject();
				if (name.equals("cmdLogin")) {
					if (m_strUser.equals(cmd.optString("username")) && m_strPassword.equals(cmd.optString("password"))) {
						m_strSession = UUID.randomUUID().toString();
						response.headers.put("Set-Cookie", "session=" + m_strSession + "; Path=/");
						result.put("status", "OK").put("cmdVersion", cmd.optString("cmdVersion")).put("forward", "/lists");
					} else {
						result.put("status", "ERROR").put("errorMessage", "Invalid username or password");
					}
				} else if (!bLoggedIn) {
					result.put("status", "ERROR").put("errorMessage", "Not logged in");
				} else {
					result.put("status", "OK").put("cmdVersion", cmd.optString("cmdVersion")).put("request", cmd);
				}
				reply.put("cmd" + n, new JSONObject().put("cmdName", name));
				reply.put(name, result);
				n++;
			}
		} catch (JSONException e) {
			return new Response(400, "text/plain", ("bad request: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
		}
		response.body = reply.toString().getBytes(StandardCharsets.UTF_8);
		return response;
	}
}
