/*
 * Single callback invoked when a back press is forwarded.
 */
package com.garrobex.iscanbrowser;

public interface IOnBackPressedListener {
    public void onBackPressed();
}
