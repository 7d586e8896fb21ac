package de.dorrevia.mtext.util.postponed;

import java.util.LinkedList;

/**
 *
 * A task queue with asynchronous execution.
 *
 *
 */

public class Queue
{
  /**
   * The waiting tasks.
   *
   */

  private LinkedList<Task> mTasks = null;

  /**
   * The processor context of the tasks.
   *
   */

  private Processor mProcessor = null;


  /**
   * Constructor.
   *
   */

  public Queue()
  {
    mTasks = new LinkedList<Task>();
  }


  /**
   * Adds a task to the queue.
   *
   * @param task the task. Must not be null!
   *
   */

  public void add( Task task)
  {
    synchronized( this)
    {
      mTasks.add( task);

      // The processor starts on demand. getNextTask clears mProcessor under this same lock once
      // the list is empty, so a task added here is either taken by the running processor or gets a
      // new one.
      if ( mProcessor == null)
      {
        mProcessor = new Processor();
        mProcessor.start();
      }
    }
  }


  /**
   * Returns whether the queue is empty.
   *
   * @return a flag whether the queue is empty.
   *
   */

  public boolean isEmpty()
  {
    synchronized( this)
    {
      return mTasks.isEmpty();
    }
  }


  /**
   * Returns whether the queue is active.
   *
   * @return a flag whether the queue is active.
   *
   */

  public boolean isActive()
  {
    synchronized( this)
    {
      return ( mProcessor != null);
    }
  }


  /**
   * Empties the task queue without processing the waiting tasks.
   *
   */

  public void discard()
  {
    synchronized( this)
    {
      mTasks.clear();
    }
  }

  
  /**
   * Aborts the queue.
   *
   * <p>Discards all waiting tasks and interrupts the processor.</p>
   *
   */

  public void abort()
  {
    synchronized( this)
    {
      mTasks.clear();
    
      if ( mProcessor != null)
      {
        // The interrupted processor is no longer mProcessor, so its next getNextTask call returns
        // null and its loop ends. A task that is already running still runs unless it reacts to
        // the interrupt.
        mProcessor.interrupt();
        mProcessor = null;
      }
    }
  }


  /**
   * Returns the next task from the queue.
   *
   * <p>If there are no tasks, the processor is shut down.</p>
   *
   * @return the next task. null if there are no more tasks.
   *
   */

  private Task getNextTask()
  {
    synchronized( this)
    {
      if ( mProcessor != Thread.currentThread())
      {
        // this processor was aborted and replaced: it ends without taking further tasks
        return null;
      }

      if ( mTasks.isEmpty())
      {
        // Clearing the reference in the same locked step as the empty check means the next add
        // starts a new processor, so no task is left waiting with no thread to run it.
        mProcessor = null;

        return null;
      }

      return mTasks.removeFirst();
    }
  }


  /**
   * Interruptibly waits for the task queue to complete.
   *
   * <p>Discards all added tasks at first.</p>
   *
   * <p>Does nothing when the processor is inactive.</p>
   *
   */

  public void waitFor()
  {
    Thread processor = null;

    synchronized( this)
    {
      mTasks.clear();

      // The reference is read under the lock, but the join happens outside it, because the
      // processor needs the lock in getNextTask to finish.
      processor = mProcessor;
    }

    // A task that calls waitFor on its own queue would wait forever on itself, so in that case it
    // only clears the list.
    if (  ( processor != null) && ( processor != Thread.currentThread()))
    {
      try
      {
        processor.join();
      }
      catch( InterruptedException interruptedException)
      {
        Thread.currentThread().interrupt();
      }
    }
  }


  /**
   * The processor of this queue.
   *
   */

  private class Processor
  extends Thread
  {
    /**
     * Runs tasks one at a time in the order they were added, until getNextTask returns null, which
     * also marks the queue inactive.
     */
    @Override
    public void run()
    {
      Task current = getNextTask();

      while( current != null)
      {
        try
        {
          try
          {
            current.execute();
          }
          catch( Exception except)
          {
            current.failed( except);
          }
          finally
          {
            current.finished();
          }
        }
        finally
        {
          current = getNextTask();
        }
      }
    }
  }
}
