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
}
