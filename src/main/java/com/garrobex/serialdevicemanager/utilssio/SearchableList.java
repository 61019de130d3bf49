package com.garrobex.serialdevicemanager.utilssio;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An ArrayList that can also be searched by key: get(String) returns the first element whose
 * toString() equals the key (a SioDevice answers its address).
 */
public class SearchableList<E> extends ArrayList<E> {

    public SearchableList() {
        super();
    }

    public SearchableList(Collection<? extends E> c) {
        super(c);
    }

    public E get(String key) {
        if (key == null)
            return null;
        for (E element : this) {
            if (element != null && key.equals(element.toString()))
                return element;
        }
        return null;
    }

    /** Replaces the first element whose toString() equals the key; returns the old one or null. */
    public E set(String key, E element) {
        int index = indexOfKey(key);
        return index < 0 ? null : set(index, element);
    }

    /** Removes the first element whose toString() equals the key. */
    public boolean remove(String key) {
        int index = indexOfKey(key);
        if (index < 0)
            return false;
        remove(index);
        return true;
    }

    private int indexOfKey(String key) {
        if (key == null)
            return -1;
        for (int i = 0; i < size(); i++) {
            E element = get(i);
            if (element != null && key.equals(element.toString()))
                return i;
        }
        return -1;
    }
}
