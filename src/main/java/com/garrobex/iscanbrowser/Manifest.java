/*
 * Permission name strings kept as constants so code can refer to them by field rather than by
 * literal.
 */
package com.garrobex.iscanbrowser;

public final class Manifest {

	public static final class permission {
		public static final String BCR = "com.garrobex.iscanbrowser.permission.BCR";

		public static final String STATUS_BAR_SERVICE = "com.garrobex.iscanbrowser.permission.STATUS_BAR_SERVICE";
	}
}
