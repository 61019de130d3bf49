package com.garrobex.scanners.nf4;

import java.util.HashMap;
import java.util.Map;

import app.nfc.tag.ChipBase;
import app.nfc.tag.ChipJob;

import static com.garrobex.scanners.ScannerHandler.gLogger;

/**
 * Base of the reader chip drivers: the current job and task, the tag found last, the MIFARE key
 * bookkeeping and the data of a write in progress. A finished job is reported to the owner
 * through jobDone.
 */
public abstract class BasicChip extends ChipBase {

    protected BasicChipInterface parent;
    public ChipJob job;
    protected BasicTag m_Tag;
    protected BasicTask m_Task;

    protected int m_KeyNum = 0;
    protected int m_defaultKeyNum = 0;
    private int m_iNextDefaultKey = 0;

    protected int m_iWriteBufferOffset = 0;
    protected byte[] m_WriteUserData;

    protected Map<Integer, Integer> m_BlockMap = new HashMap<Integer, Integer>();
    protected Map<Integer, Integer> m_SectorMap = new HashMap<Integer, Integer>();
    protected Map<Integer, Boolean> mapIsSectorAuthenticated = new HashMap<Integer, Boolean>();

    public BasicChip(BasicChipInterface parent) {
        super(parent);
        this.parent = parent;
    }

    public abstract int getKeyForBlock(int block);

    public abstract byte[] newData(byte[] data);

    public abstract void noResponse(int code);

    protected abstract void sendCommand(int cmd);

    public abstract boolean startJob(int jobId);

    public abstract void startTask(int taskId);

    public BasicTag getTag() {
        return m_Tag;
    }

    /**
     * Ends the current job and tells the owner the result (0 failed, 1 done, 3 tag removed,
     * 4 info blocks not read, 6 tag type not supported, -13 tag locked).
     */
    protected void endJob(int result) {
        int jobId = job != null ? job.getJobId() : -1;
        gLogger.putt("BasicChip.endJob %d result %d\n", jobId, result);
        if (m_Task != null) {
            m_Task.endTask();
        }
        if (job != null) {
            job.stop();
        }
        parent.jobDone(jobId, result);
    }

    /**
     * Sends the next command of the task, or starts the next task of the job. False when both
     * are used up.
     */
    protected boolean isStartNewCommandOrTask() {
        int cmd = m_Task != null ? m_Task.getNextCommand() : -1;
        if (cmd >= 0) {
            sendCommand(cmd);
            return true;
        }
        int next = job != null ? job.getNextTask() : -1;
        if (next >= 0) {
            if (m_Task != null) {
                m_Task.endTask();
            }
            startTask(next);
            return true;
        }
        return false;
    }

    // ---- keys ----

    public byte[] getKey(int keyNum) {
        if (keyNum < 0 || keyNum >= BasicTag.DEFAULT_KEYS_ARRAY.length) {
            keyNum = m_defaultKeyNum;
        }
        return BasicTag.DEFAULT_KEYS_ARRAY[keyNum];
    }

    /**
     * The next default key not tried yet (the very array held in DEFAULT_KEYS_ARRAY), null when
     * all were tried.
     */
    public byte[] getNextDefaultKey() {
        if (m_iNextDefaultKey >= BasicTag.DEFAULT_KEYS_ARRAY.length) {
            return null;
        }
        return BasicTag.DEFAULT_KEYS_ARRAY[m_iNextDefaultKey++];
    }

    /**
     * A new task starts with all default keys and no authenticated sector.
     */
    public void loadDefaultKeys() {
        m_defaultKeyNum = 0;
        resetDefaultKeysStack();
        mapIsSectorAuthenticated.clear();
    }

    public void resetDefaultKeysStack() {
        m_iNextDefaultKey = 0;
    }

    public boolean isAuthenticationRequired(int block) {
        if (m_Tag == null || !m_Tag.isAuthenticationRequired()) {
            return false;
        }
        Boolean done = mapIsSectorAuthenticated.get(block / m_Tag.getSectorSize());
        return done == null || !done;
    }

    // ---- write data ----

    public boolean isWriteUserDataPresent() {
        return m_WriteUserData != null && m_iWriteBufferOffset < m_WriteUserData.length;
    }

    /**
     * The next block of the data to write, null when all of it was taken.
     */
    public byte[] getWriteUserDataPortion() {
        if (!isWriteUserDataPresent()) {
            return null;
        }
        int len = Math.min(m_Tag.getBlockLength(), m_WriteUserData.length - m_iWriteBufferOffset);
        byte[] portion = new byte[len];
        System.arraycopy(m_WriteUserData, m_iWriteBufferOffset, portion, 0, len);
        m_iWriteBufferOffset += len;
        return portion;
    }

    // ---- jobs started by the reader driver on the tag found last ----

    public void startWriteUserData(int addr, String data) {
        m_Tag.writeUserData(addr, data);
        startJob(129);
    }

    public void startNDEFDataToWrite(int addr, byte[] ndef, boolean withCheck) {
        m_Tag.writeNdefMessage(addr, ndef);
        startJob(withCheck ? 131 : 130);
    }

    public void startReadNDEF() {
        if (m_Tag != null) {
            m_Tag.prepareRead(true);
        }
        startJob(103);
    }

    public void startReadUserData(int size) {
        m_Tag.setUserDataSize(size);
        m_Tag.prepareRead(false);
        startJob(102);
    }
}
