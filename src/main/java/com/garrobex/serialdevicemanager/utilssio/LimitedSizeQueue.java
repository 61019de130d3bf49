package com.garrobex.serialdevicemanager.utilssio;

import java.util.ArrayList;

/**
 * A list that keeps at most maxSize elements: adding to a full queue drops the oldest one.
 */
public class LimitedSizeQueue<E> extends ArrayList<E> {

    private final int maxSize;

    public LimitedSizeQueue(int size) {
        this.maxSize = size;
    }

    @Override
    public boolean add(E e) {
        boolean r = super.add(e);
        while (size() > maxSize) {
            remove(0);
        }
        return r;
    }
}
