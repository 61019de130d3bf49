package com.garrobex.loggerlib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A text log file. putt writes a formatted line behind a time stamp, put writes text or bytes as
 * they are, putHex writes bytes as hex. Nothing is written while the file is not open, but a set
 * iLogger still gets every text.
 */
public class Logger {

	private FileOutputStream	m_Stream	= null;
	private String				m_strFilename	= "";
	private iLogger				m_iLogger	= null;
	private final SimpleDateFormat m_TimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS ", Locale.US);

	public synchronized boolean open(String strFilename, boolean bAppend) {
		close();
		m_strFilename = strFilename;
		try {
			File parent = new File(strFilename).getAbsoluteFile().getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			m_Stream = new FileOutputStream(strFilename, bAppend);
			return true;
		} catch (IOException e) {
			m_Stream = null;
			return false;
		}
	}

	public synchronized boolean isOpened() {
		return m_Stream != null;
	}

	public synchronized void close() {
		if (m_Stream != null) {
			try {
				m_Stream.close();
			} catch (IOException e) {
				// the file is given up either way
			}
			m_Stream = null;
		}
	}

	public synchronized String getFilename() {
		return m_strFilename;
	}

	public synchronized void setiLogger(iLogger logger) {
		m_iLogger = logger;
	}

	/** Empties the log file; it stays open. */
	public synchronized void clear() {
		if (m_Stream != null) {
			close();
			open(m_strFilename, false);
		} else if (m_strFilename.length() > 0) {
			new File(m_strFilename).delete();
		}
	}

	public synchronized void putt(String strFormat, Object... args) {
		String strText;
		try {
			strText = String.format(Locale.US, strFormat, args);
		} catch (RuntimeException e) {
			strText = strFormat;
		}
		put(m_TimeFormat.format(new Date()) + strText);
	}

	public synchronized void put(String strText) {
		if (strText == null) {
			return;
		}
		write(strText.getBytes());
		if (m_iLogger != null) {
			m_iLogger.put(strText);
		}
	}

	public synchronized void put(byte[] data) {
		if (data != null) {
			put(new String(data));
		}
	}

	/** Writes the bytes as hex pairs, 16 to a line. */
	public synchronized void putHex(byte[] data) {
		if (data == null) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			sb.append(String.format("%02X", data[i] & 0xFF));
			sb.append((i % 16 == 15 || i == data.length - 1) ? '\n' : ' ');
		}
		put(sb.toString());
	}

	private void write(byte[] data) {
		if (m_Stream == null) {
			return;
		}
		try {
			m_Stream.write(data);
			m_Stream.flush();
		} catch (IOException e) {
			close();
		}
	}
}
