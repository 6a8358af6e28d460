package com.altero.pugpig.util;

import java.util.ArrayList;
import java.util.Objects;

/**
 * List helpers.
 */
public class PPArrayUtils
{
    // True when both are null, or both hold equal elements in the same order.
    public static boolean arraysAreEqual(ArrayList a, ArrayList b)
    {
        if (a == null || b == null)
        {
            return a == b;
        }
        if (a.size() != b.size())
        {
            return false;
        }
        for (int i = 0; i < a.size(); i++)
        {
            if (!Objects.equals(a.get(i), b.get(i)))
            {
                return false;
            }
        }
        return true;
    }
}
