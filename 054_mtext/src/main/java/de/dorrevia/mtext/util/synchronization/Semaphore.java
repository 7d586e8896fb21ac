/*
 * Counting semaphore on the instance monitor: acquire waits while the count is zero and then
 * decrements it, and release increments it; the constructor rejects a negative start value.
 */
package de.dorrevia.mtext.util.synchronization;

public class Semaphore
{
    private int mCounter;

    public Semaphore()
    {
        this(0);
    }

    public Semaphore(int initialValue)
    {
        if (initialValue < 0)
            throw new IllegalArgumentException(initialValue + " < 0");
        mCounter = initialValue;
    }

    public synchronized void release()
    {
        // Waiters exist only while the count is zero, so only that transition needs to wake them.
        if (mCounter == 0)
            notifyAll();
        mCounter++;
    }

    public synchronized void acquire() throws InterruptedException
    {
        while (mCounter == 0)
            wait();

        mCounter--;
    }

    public synchronized int getValue()
    {
        return mCounter;
    }

    public synchronized void setValue(int value)
    {
        mCounter = value;
    }

    public synchronized boolean isBlocked()
    {
        return mCounter == 0;
    }
}
