/*
 * Runs added tasks one at a time, in the order they were added, on a background thread that add()
 * starts only when none is running. The task list and the current processor are both guarded by
 * the queue's own monitor. A processor takes work only through getNextTask, which is also where it
 * clears its own reference and ends once the list is empty. abort() detaches and interrupts the
 * processor so the next add() starts a new thread, while waitFor() drops pending tasks and joins
 * the running processor.
 */
package de.dorrevia.mtext.util.postponed;

import java.util.LinkedList;

/**
 * Processes tasks in a queue.
 */
public class Queue
{
    private LinkedList<Task> mTasks = null;
    private Processor mProcessor = null;

    public Queue()
    {
        mTasks = new LinkedList<Task>();
    }

    public void add(Task task)
    {
        synchronized (this)
        {
            mTasks.add(task);

            // At most one processor is registered at a time; a running one picks up the new task
            // through getNextTask.
            if (mProcessor == null)
            {
                mProcessor = new Processor();
                mProcessor.start();
            }
        }
    }

    public boolean isEmpty()
    {
        synchronized (this)
        {
            return mTasks.isEmpty();
        }
    }

    public boolean isActive()
    {
        synchronized (this)
        {
            return mProcessor != null;
        }
    }

    public void discard()
    {
        synchronized (this)
        {
            mTasks.clear();
        }
    }

    public void abort()
    {
        synchronized (this)
        {
            mTasks.clear();

            if (mProcessor != null)
            {
                // interrupt only signals the thread, so a task that is executing keeps running
                // unless it reacts to the interruption.
                mProcessor.interrupt();
                mProcessor = null;
            }
        }
    }

    private Task getNextTask()
    {
        synchronized (this)
        {
            if (mProcessor != Thread.currentThread())
            {
                // this processor was aborted and replaced: it ends without taking further tasks
                return null;
            }
            else if (mTasks.isEmpty())
            {
                // no tasks left: the processor thread ends, the next add() starts a new one
                mProcessor = null;
                return null;
            }
            else
            {
                return mTasks.removeFirst();
            }
        }
    }

    public void waitFor()
    {
        Processor processor;

        synchronized (this)
        {
            // Pending tasks are dropped, so the join below only waits for the task currently
            // executing, after which the processor finds the list empty and ends.
            mTasks.clear();
            processor = mProcessor;
        }

        // A processor joining itself would never return, for example when a task calls waitFor.
        if ((processor != null) && (processor != Thread.currentThread()))
        {
            try
            {
                processor.join();
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag for the caller; in this case waitFor returns before
                // the processor has ended.
                Thread.currentThread().interrupt();
            }
        }
    }

    private class Processor extends Thread
    {
        @Override
        public void run()
        {
            Task task = getNextTask();

            while (task != null)
            {
                try
                {
                    try
                    {
                        task.execute();
                    }
                    catch (Exception except)
                    {
                        // Only Exceptions from execute reach failed, and finished runs whether
                        // execute succeeded or not.
                        task.failed(except);
                    }
                    finally
                    {
                        task.finished();
                    }
                }
                finally
                {
                    // getNextTask returns null when the list is empty or this thread was replaced,
                    // which ends the loop and the thread.
                    task = getNextTask();
                }
            }
        }
    }
}
