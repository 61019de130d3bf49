/*
 * Builds the JSON bodies for the server's commands and sends them over HTTP. Each getJSONCmd
 * builder wraps one command object, holding cmdName plus its arguments, under the key "cmd1", and
 * getCmdNames reads names back out of a response by walking "cmd0", "cmd1" and onward. sendRequest
 * POSTs a body to SERVER with a fresh client on each call. The static cookie list carries cookies
 * from one call to the next, so later requests reuse whatever session an earlier response set up.
 */
package com.garrobex.iscanbrowser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Methods to generate request JSON, read command names from a response and send requests
 */
public class JSONParser {
	/**
	 * Command names written into the cmdName field; each builder below uses exactly one of them.
	 */
	public static final String CMD_LOAD_ITEM		= "cmdLoadItem";

	public static final String CMD_LOAD_LISTS		= "cmdLoadLists";

	public static final String CMD_LOAD_LIST_ITEMS	= "cmdLoadListItems";

	public static final String CMD_LOAD_USER_INFO	= "cmdLoadUserInfo";

	public static final String CMD_LOAD_TEMPLATE	= "cmdLoadTemplate";

	public static final String CMD_LOGIN			= "cmdLogin";

	/**
	 * Cookies the client held after the last executed request. It stays null until a response has
	 * arrived, and after that sendRequest copies it into every new client's cookie store.
	 */
	private static List<Cookie> listCookies = null;

	/**
	 * The server the requests go to (scheme://host:port): a setting, so another server can be used.
	 */
	public static String SERVER = "https://app-server.example:443";

	/**
	 * {"cmd1":{"cmdName":"cmdLoadTemplate","cmdVersion":"2","templateId":"id","templateFormat":"format"}}
	 * @param cmdVersion
	 * @param templateId
	 * @param templateFormat
	 */
	public static JSONObject getJSONCmdLoadTemplate( final String cmdVersion, final String templateId, final String templateFormat ) {
		JSONObject jInfo = new JSONObject();
		JSONObject jCmd = new JSONObject();
		try {
			jCmd.put( "cmdName", CMD_LOAD_TEMPLATE );
			// The version goes in as a JSON string here, while the login builder sends it as a
			// number.
			jCmd.put( "cmdVersion", cmdVersion );
			jCmd.put( "templateId", templateId );
			jCmd.put( "templateFormat", templateFormat );
			jInfo.put( "cmd1", jCmd );
		} catch( JSONException e ) {
			e.printStackTrace();
		}
		return jInfo;
	}

	/**
	 * {"cmd1":{"cmdName":"cmdLogin","cmdVersion":2,"username":"username","password":"pass"}}
	 * @param cmdVersion
	 * @param username
	 * @param password
	 */
	public static JSONObject getJSONCmdLogin( final String cmdVersion, final String username, final String password ) {
		JSONObject jInfo = new JSONObject();
		JSONObject jCmd = new JSONObject();
		try {
			jCmd.put( "cmdName", CMD_LOGIN );
			// parseInt throws NumberFormatException for a non-numeric version such as "2a", and
			// the catch below handles only JSONException, so that error reaches the caller; "2"
			// becomes the JSON number 2.
			int version = Integer.parseInt( cmdVersion );
			jCmd.put( "cmdVersion", version );
			jCmd.put( "username", username );
			jCmd.put( "password", password );
			jInfo.put( "cmd1",jCmd );
		} catch( JSONException e ) {
			e.printStackTrace();
		}
		return jInfo;
	}

	/**
	 * Get list of command names from responce
	 * @param responce
	 */
	public static List<String> getCmdNames( final String responce ) {
		List<String> names = new ArrayList<String>();
		try {
			JSONObject jResponse = new JSONObject( responce );
			// Command keys are numbered from "cmd0" upward: for
			// {"cmd0":{"cmdName":"a"},"cmd1":{"cmdName":"b"}} the loop adds a and b, then stops at
			// the missing "cmd2".
			int i = 0;
			while ( true ) {
				try {
					// A missing key, a value that is not an object, or an object without cmdName
					// each throws JSONException and ends the walk, so names after a gap are never
					// read.
					JSONObject j = jResponse.getJSONObject( "cmd" + i );
					String cmdName = j.getString( "cmdName" );
					names.add( cmdName );
					++i;
					continue;
				} catch( JSONException e ) {
					// no more commands
					e.printStackTrace();
					break;
				}
			}
		} catch( JSONException e1 ) {
			// Text that is not a JSON object lands here and yields an empty list rather than an
			// error.
			e1.printStackTrace();
		}
		return names;
	}

	/**
	 * Builds the cmdLoadUserInfo request
	 * @param cmdVersion
	 */
	public static JSONObject getJSONCmdLoadUserInfo( final String cmdVersion ) {
		JSONObject jInfo = new JSONObject();
		JSONObject jCmd = new JSONObject();
		try {
			jCmd.put( "cmdName", CMD_LOAD_USER_INFO );
			jCmd.put( "cmdVersion", cmdVersion );
			jInfo.put( "cmd1", jCmd );
		} catch( JSONException e ) {
			e.printStackTrace();
		}
		return jInfo;
	}

	/**
	 * Builds the cmdLoadLists request
	 * @param cmdVersion
	 */
	public static JSONObject getJSONCmdLoadLists( final String cmdVersion ) {
		JSONObject jInfo = new JSONObject();
		JSONObject jCmd = new JSONObject();
		try {
			jCmd.put( "cmdName", CMD_LOAD_LISTS );
			jCmd.put( "cmdVersion", cmdVersion );
			jInfo.put( "cmd1", jCmd );
		} catch( JSONException e ) {
			e.printStackTrace();
		}
		return jInfo;
	}

	/**
	 * Item lookup by UPC; unlike the other builders it sends no cmdVersion.
	 */
	public static JSONObject getJSONCmdLoadItem( final String upc ) {
		JSONObject jInfo = new JSONObject();
		JSONObject jCmd = new JSONObject();
		try {
			jCmd.put( "cmdName", CMD_LOAD_ITEM );
			jCmd.put( "upc", upc );
			jInfo.put( "cmd1", jCmd );
		} catch( JSONException e ) {
			e.printStackTrace();
		}
		return jInfo;
	}

	/**
	 * loadLimit is sent under "count" and sortType under "sortBy". org.json's put drops the key
	 * for a null value, so a null token or sortType leaves that field out of the request.
	 */
	public static JSONObject getJSONCmdLoadListItems( final String token,
	final int offset,
	final int loadLimit,
	final String sortType 
	) {
		JSONObject jInfo = new JSONObject();
		JSONObject jCmd = new JSONObject();
		try {
			jCmd.put( "cmdName", CMD_LOAD_LIST_ITEMS );
			jCmd.put( "token", token );
			jCmd.put( "offset", offset );
			jCmd.put( "count", loadLimit );
			jCmd.put( "sortBy", sortType );
			jInfo.put( "cmd1", jCmd );
		} catch( JSONException e ) {
			e.printStackTrace();
		}
		return jInfo;
	}

	/**
	 * POSTs input to the path in request on the host and port SERVER names. Returns the body text,
	 * or "" when the call throws or the response has no entity.
	 */
	public static String sendRequest( String request, String input ) {
		String response = "";
		MobileList.gLogger.putt( "JSONParser.sendRequest\n" );
		// the request body may hold credentials, so only its size is logged
		MobileList.gLogger.putt( "Request length: %d\n", input == null ? 0 : input.length() );
		// SERVER is parsed on every call: its host, port and scheme pick the target, while the
		// HttpPost carries only the path given in request.
		java.net.URI server = java.net.URI.create( SERVER );
		HttpHost target = new HttpHost( server.getHost(), server.getPort(), server.getScheme() );
		// A new client is made per call, so nothing but listCookies survives between requests; the
		// finally block shuts its connection manager down.
		DefaultHttpClient client = new DefaultHttpClient();
		HttpPost upost = new HttpPost( request );
		try {
			StringEntity uentity = new StringEntity( input, "UTF-8" );
			uentity.setContentType( "application/x-www-form-urlencoded" );
			upost.addHeader( "host", server.getHost() );
			upost.addHeader( "Accept", "application/json, text/javascript, */*" );
			upost.addHeader( "Content-Type", "application/x-www-form-urlencoded" );
			upost.addHeader( "Accept-Encoding", "identity" );
			upost.setEntity( uentity );
		} catch( java.nio.charset.UnsupportedCharsetException e1 ) {
			e1.printStackTrace();
		}
		// Replays the cookies saved by the previous call into this client's empty store.
		if( listCookies != null ) {
			for( int i = 0; i < listCookies.size(); i++ ) {
				client.getCookieStore().addCookie( listCookies.get( i ) );
			}
		}

		try {
			HttpResponse hresponse = client.execute( target, upost );
			HttpEntity entity = hresponse.getEntity();
			// keep the session cookies for the next request
			listCookies = client.getCookieStore().getCookies();

			if( entity != null ) {
				byte[] bytes = new byte[ 2049 ];
				InputStream is = entity.getContent();
				MobileList.gLogger.putt( "Response length: %d\n", 2048 );
				int read = -1;
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				// Each read takes at most 2048 bytes, and the loop stops when read returns -1 at
				// the end of the stream. Bytes are collected first and decoded once, so a UTF-8
				// character split across two reads still decodes correctly.
				do {
					read = is.read( bytes, 0, 2048 );
					if( read > 0 ) {
						buffer.write( bytes, 0, read );
					}
				} while( read > 0 );
				response = new String( buffer.toByteArray(), "UTF-8" );
				MobileList.gLogger.putt( "Response (%d):\n%s\n", response.length(), response );
			}
		} catch( ClientProtocolException e ) {
			e.printStackTrace();
		} catch( IOException e ) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
		return response;
	}

}
