/*
 * A TimerTask base that carries a string payload for subclasses and a lock flag they set and
 * clear, which isLocked reports to callers.
 */
package com.garrobex.iscanbrowser;

import java.util.TimerTask;

public abstract class MLTimerTask extends TimerTask {

	protected String	m_strData;
	private boolean		m_bLock;
	
	public MLTimerTask() {
		m_bLock = false;
	}
	
	public void setData( String s ) {
		m_strData = s;
	}
	protected void lock() {
		m_bLock = true;
	}
	protected void unlock() {
		m_bLock = false;
	}
	public boolean isLocked() {
		return m_bLock;
	}
}
