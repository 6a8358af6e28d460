package com.altero.pugpig.container;

import java.util.ArrayList;

/**
 * An ordered list of package items, such as the spine.
 */
public class OPFItemArray
{
    private final ArrayList<OPFItem> _items = new ArrayList<>();

    void addItem(OPFItem item)
    {
        _items.add(item);
    }

    public int numberOfItems()
    {
        return _items.size();
    }

    public OPFItem itemAtIndex(int index)
    {
        return _items.get(index);
    }
}
