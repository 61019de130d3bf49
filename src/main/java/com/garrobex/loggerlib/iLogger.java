package com.garrobex.loggerlib;

/**
 * Receives a copy of every text a {@link Logger} writes (set with {@link Logger#setiLogger}).
 */
public interface iLogger {
	void put(String strText);
}
