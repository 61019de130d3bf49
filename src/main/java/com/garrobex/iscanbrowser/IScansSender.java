/*
 * Single callback that passes a scan result string along to a fragment.
 */
package com.garrobex.iscanbrowser;

public interface IScansSender {
    public void passScanToFragment(String scanResult);
}
