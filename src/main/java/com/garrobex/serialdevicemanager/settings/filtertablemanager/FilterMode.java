package com.garrobex.serialdevicemanager.settings.filtertablemanager;

/**
 * What a filter table does with a scan that matches one of its tags. The index is the position in
 * TableFiltersSettingsActivity.FILTER_MODE_NAMES and the value stored with the table.
 */
public enum FilterMode {
    IGNORE(0),
    ALLOW(1),
    IGNORE_START_WITH(2),
    ALLOW_START_WITH(3);

    public final int index;

    FilterMode(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /** Unknown indexes give IGNORE, the mode a new table starts with. */
    public static FilterMode fromIndex(int index) {
        for (FilterMode mode : values()) {
            if (mode.index == index)
                return mode;
        }
        return IGNORE;
    }

    public boolean isAllow() {
        return this == ALLOW || this == ALLOW_START_WITH;
    }

    /** True when the scan matches the tag in this mode: whole text, or its start. */
    public boolean matches(String scan, String tag) {
        if (scan == null || tag == null || tag.length() == 0)
            return false;
        if (this == IGNORE_START_WITH || this == ALLOW_START_WITH)
            return scan.toUpperCase().startsWith(tag.toUpperCase());
        return scan.equalsIgnoreCase(tag);
    }
}
