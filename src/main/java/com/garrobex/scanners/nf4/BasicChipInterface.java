/*
 * Callbacks a chip driver uses to report to the reader driver that owns it: card arrival,
 * discovery and removal, card identifiers, messages, firmware data, bytes to send and finished
 * jobs.
 */
package com.garrobex.scanners.nf4;

import android.content.Context;

import app.nfc.tag.ChipContext;

/**
 * What a chip driver reports to the reader driver that owns it (NF4Scanner).
 */
public interface BasicChipInterface extends ChipContext {
    void showConformationMessage(String title);

    byte getWriteAfiByte();

    String getScannerWorkingModeFromDB();

    void setScannerWorkingMode(String scanner_working_mode);

    void sendNoResponse();

    void messageCardRemoved();

    void messageCardArrived();

    void messageCardDiscovered(BasicTag tag);

    void newCSN(String csn);

    void newPACS(byte[] pacs);

    void showMessage(String message);

    void rawPAC(String strRawPac);

    void processFWVersion(String strFWVersion);

    void processHash(String strHash);

    void writeAfiResult(boolean success);

    void sendData(byte[] data, int msg_id);

    /**
     * BasicChip.endJob calls this after ending the task and stopping the job, passing -1 as the
     * job id when no job was set.
     */
    void jobDone(int job, int result);

    Context getContext();
}
