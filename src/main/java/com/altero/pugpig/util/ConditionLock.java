package com.altero.pugpig.util;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A lock with one condition (the framework's NSCondition): lock, wait for a signal, signal all.
 */
public class ConditionLock
{
    private final ReentrantLock _lock = new ReentrantLock();
    private final Condition _condition = _lock.newCondition();

    public void lock()
    {
        _lock.lock();
    }

    public void unlock()
    {
        _lock.unlock();
    }

    // Waits, with the lock held, until another thread calls signalAll.
    public void await()
    {
        _condition.awaitUninterruptibly();
    }

    public void signalAll()
    {
        _condition.signalAll();
    }
}
