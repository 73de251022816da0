package com.calnozo.hospital.utils;

import java.util.Vector;

/**
 * A thin wrapper of Vector with the list calls the views use.
 */
public class List
{
    private Vector items = new Vector();

    public void add(Object item)
    {
        items.addElement(item);
    }

    public void addAll(Object[] all)
    {
        for (int i = 0; i < all.length; i++)
            items.addElement(all[i]);
    }

    public void remove(Object item)
    {
        items.removeElement(item);
    }

    public void removeAll(Object[] all)
    {
        for (int i = 0; i < all.length; i++)
            items.removeElement(all[i]);
    }

    public Object get(int index)
    {
        return items.elementAt(index);
    }

    public int size()
    {
        return items.size();
    }

    public void clear()
    {
        items.removeAllElements();
    }

    /**
     * The first element, or null when the list is empty.
     */
    public Object peek()
    {
        return items.isEmpty() ? null : items.firstElement();
    }
}
