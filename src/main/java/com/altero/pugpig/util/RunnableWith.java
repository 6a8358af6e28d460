package com.altero.pugpig.util;

/**
 * A block that takes one argument: the completion handlers and callbacks of the framework.
 */
public abstract class RunnableWith<T>
{
    public abstract void run(T argument);
}
