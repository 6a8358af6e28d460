package com.altero.pugpig.products.settings;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a settings or account menu, in order: each an item id (which FragmentHelper turns
 * into its screen) and the title shown. list() is the live list, so an adapter built on it sees
 * the menu rebuilt in place.
 */
public class MenuOptions
{
    public static class Item
    {
        public final String id;
        public final String content;

        Item(String id, String content)
        {
            this.id = id;
            this.content = content;
        }

        // The row text of an ArrayAdapter.
        @Override
        public String toString()
        {
            return content;
        }
    }

    private final List<Item> _items = new ArrayList<>();

    public void add(String id, String content)
    {
        _items.add(new Item(id, content));
    }

    public void clear()
    {
        _items.clear();
    }

    // The first item with this id, or null.
    public Item get(String id)
    {
        for (Item item : _items)
        {
            if (item.id.equals(id))
            {
                return item;
            }
        }
        return null;
    }

    // Null for a position outside the list.
    public Item get(int position)
    {
        return position >= 0 && position < _items.size() ? _items.get(position) : null;
    }

    public List<Item> list()
    {
        return _items;
    }
}
