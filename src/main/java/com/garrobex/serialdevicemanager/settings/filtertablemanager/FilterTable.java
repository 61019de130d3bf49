package com.garrobex.serialdevicemanager.settings.filtertablemanager;

/**
 * A named list of tag filters with its mode. Only enabled tables are applied to scans.
 */
public class FilterTable {
    private String name;
    private FilterMode mode;
    private boolean enabled;

    public FilterTable(String name, FilterMode mode, boolean enabled) {
        this.name = name;
        this.mode = mode;
        this.enabled = enabled;
    }

    public String getName() { return name; }

    public FilterMode getMode() { return mode; }

    public void setMode(FilterMode mode) { this.mode = mode; }

    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
