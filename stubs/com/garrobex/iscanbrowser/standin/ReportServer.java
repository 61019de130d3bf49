/*
 * Stand-in for the report server PostHttpAsync downloads the price report from (POST of the form
 * field json=<request>). It answers with a tab-separated sheet built from the request's fields,
 * one "key<TAB>value" row each; a body without the json field gets a 400 answer.
 */
package com.garrobex.iscanbrowser.standin;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportServer extends HttpStandIn {

	@Override
	protected Response answer(Request request) {
		String body = request.bodyText();
		if (!body.startsWith("json=")) {
			return new Response(400, "text/plain", "missing json".getBytes(StandardCharsets.UTF_8));
		}
		StringBuilder sheet = new StringBuilder("Field\tValue\n");
		try {
			JSONObject o = new JSONObject(body.substring(5));
			for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
				String key = keys.next();
				sheet.append(key).append('\t').append(o.get(key)).append('\n');
			}
		} catch (JSONException e) {
			return new Response(400, "text/plain", ("bad json: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
		}
		return new Response(200, "application/vnd.ms-excel", sheet.toString().getBytes(StandardCharsets.UTF_8));
	}
}
