package com.garrobex.loggerlib;

/**
 * The one logger shared by the browser and the device manager.
 */
public class LoggerSinglton {

	private static Logger m_Logger = null;

	private LoggerSinglton() { }

	public static synchronized Logger getInstance() {
		if (m_Logger == null) {
			m_Logger = new Logger();
		}
		return m_Logger;
	}
}
