package de.dorrevia.mtext.util.postponed;

/**
 *
 * Defines the interface for tasks in a thread queue.
 *
 *
 */

public interface Task
{
  /**
   * Executes the action.
   *
   * @throws Exception may occur while executing the action.
   *
   */

  void execute() throws Exception;
  
  
  /**
   * Is called when the action is finished.
   * 
   * <p>In case that {@link #execute()} throws an exception, this method is called after {@link #failed(Exception)}.</p>
   * 
   */
  
  void finished();
  
  
  /**
   * Is called when the action fails.
   *
   * @param exception the exception occurred in {@link #execute()}.
   *
   */

  void failed(Exception exception);
}
