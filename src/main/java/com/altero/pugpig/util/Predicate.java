package com.altero.pugpig.util;

/**
 * A test on one value, used to filter lists (the framework's NSPredicate).
 */
public abstract class Predicate<T>
{
    public abstract boolean test(T object);
}
