/*
 * Turns a lost connection into a Disconnected event (0) with reason -1 and the text "Connection
 * lost", addressed by reader.h().
 */
package com.garrobex.serialdevicemanager.llrp.listeners;

import com.garrobex.serialdevicemanager.llrp.LLRPhelper;

/**
 * Reports a lost reader connection as Disconnected.
 */
public class ConnectionLostHandler implements a.b.a.ConnectionLostListener {
    @Override
    public void onConnectionLost(a.b.a.u0 reader) {
        LLRPhelper.SendMessLLRPstr(reader.h(), 0, -1, "Connection lost");
    }
}
