/*
 * Stand-in base for the web servers the browser posts to (profile cloud, log upload, report
 * server, JSON app server): a small HTTP/1.1 server on 127.0.0.1 that reads each request and lets
 * the subclass answer it. The browser's server settings point the code at it for runs and tests.
 */
package com.garrobex.iscanbrowser.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class HttpStandIn {

	/** One request as received. Header names are lower case. */
	public static class Request {
		public final Map<String, String> headers = new HashMap<>();
		public byte[] body = new byte[0];

		public String bodyText() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	/** One answer: status, content type, body and extra headers. */
	public static class Response {
		public int status = 200;
		public String contentType = "text/xml";
		public byte[] body = new byte[0];
		public final Map<String, String> headers = new HashMap<>();

		public Response(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}

		public Response(String contentType, String text) {
			this(200, contentType, text.getBytes(StandardCharsets.UTF_8));
		}
	}

	private ServerSocket m_server;
	private Thread m_thread;

	/** Answers one request; runs on the server thread. */
	protected abstract Response answer(Request request) throws IOException;

	/** Starts listening on 127.0.0.1 on a free port. */
	public synchronized HttpStandIn start() throws IOException {
		m_server = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"));
		m_thread = new Thread(new Runnable() {
			public void run() {
				serve();
			}
		}, getClass().getSimpleName());
		m_thread.setDaemon(true);
		m_thread.start();
		return this;
	}

	public int getPort() {
		return m_server.getLocalPort();
	}

	/** The scheme://host:port the browser's server settings take. */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	public synchronized void stop() {
		try {
			if (m_server != null) {
				m_server.close();
			}
		} catch (IOException e) {
			// closing anyway
		}
	}

	private void serve() {
		while (!m_server.isClosed()) {
			try (Socket socket = m_server.accept()) {
				handle(socket);
			} catch (IOException e) {
				// a closed server ends the loop; a broken connection is dropped
			}
		}
	}

	private void handle(Socket socket) throws IOException {
		InputStream in = socket.getInputStream();
		Request request = new Request();
		String line = readLine(in);
		if (line == null || line.isEmpty()) {
			return;
		}
		while ((line = readLine(in)) != null && !line.isEmpty()) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				request.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
			}
		}
		String length = request.headers.get("content-length");
		if (length != null) {
			int n = Integer.parseInt(length);
			byte[] body = new byte[n];
			int off = 0;
			while (off < n) {
				int r = in.read(body, off, n - off);
				if (r < 0) {
					break;
				}
				off += r;
			}
			request.body = body;
		}
		Response response;
		try {
			response = answer(request);
		} catch (RuntimeException e) {
			response = new Response(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		OutputStream out = socket.getOutputStream();
		StringBuilder head = new StringBuilder();
		head.append("HTTP/1.1 ").append(response.status).append(response.status < 400 ? " OK" : " Error").append("\r\n");
		head.append("Content-Type: ").append(response.contentType).append("\r\n");
		head.append("Content-Length: ").append(response.body.length).append("\r\n");
		for (Map.Entry<String, String> h : response.headers.entrySet()) {
			head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
		}
		head.append("Connection: close\r\n\r\n");
		out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
		out.write(response.body);
		out.flush();
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0) {
			if (c == '\n') {
				break;
			}
			if (c != '\r') {
				buf.write(c);
			}
		}
		if (c < 0 && buf.size() == 0) {
			return null;
		}
		return new String(buf.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	/** Text escaped for an XML text node. */
	protected static String xmlEscape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** Text of an XML text node, entities resolved. */
	protected static String xmlUnescape(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}
}
