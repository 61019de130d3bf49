package com.garrobex.scanners.nf4;

import java.util.LinkedList;

/**
 * One task of a chip job: a queue of command ids the chip sends one after the other.
 */
public class BasicTask {
    int m_iTaskId;
    private boolean m_bActive = false;
    private final LinkedList<Integer> m_lstCommands = new LinkedList<Integer>();

    public BasicTask(BasicChip chip, int taskId) {
        m_iTaskId = taskId;
    }

    public int getTaskId() {
        return m_iTaskId;
    }

    // appends a command to the end of the queue
    public void putCommand(int cmd) {
        m_lstCommands.addLast(cmd);
    }

    // puts a command in front of the queue, so it is sent next
    public void putCommandNext(int cmd) {
        m_lstCommands.addFirst(cmd);
    }

    // takes the next command off the queue, -1 when the queue is empty
    public int getNextCommand() {
        return m_lstCommands.isEmpty() ? -1 : m_lstCommands.removeFirst();
    }

    public void startTask() {
        m_bActive = true;
    }

    public void endTask() {
        m_bActive = false;
        m_lstCommands.clear();
    }

    public boolean isTaskActive() {
        return m_bActive;
    }
}
