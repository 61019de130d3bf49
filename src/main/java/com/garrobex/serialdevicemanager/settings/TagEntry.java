package com.garrobex.serialdevicemanager.settings;

/**
 * One tag of a filter table: the tag text, an optional notification sound URI and an enabled flag.
 * The id is the entry's row in the tag filter database (-1 until FilterTableManager stores it).
 */
public class TagEntry {
    long id = -1;
    private String tag;
    private String sound;
    private boolean enabled;

    public TagEntry(String tag, String sound, boolean enabled) {
        this.tag = tag;
        this.sound = sound;
        this.enabled = enabled;
    }

    public long getId() { return id; }

    public void setId(long id) { this.id = id; }

    public String getTag() { return tag; }

    public void setTag(String tag) { this.tag = tag; }

    public String getSound() { return sound; }

    public void setSound(String sound) { this.sound = sound; }

    public boolean isEnabled() { return enabled; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
