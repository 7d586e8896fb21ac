package de.dorrevia.mtext.util.gui;

/**
 * Adds running a lengthy task with a busy indication to the progress bar operations.
 */
public interface IProgressBarExecutor extends IProgressBar {
  /**
   * Executes the passed runnable which might take some time.
   * In such case, the progress bar visual should inform the user
   * that something is happening, e.g. a spinning circle when
   * in graphical environment.
   * @param r The runnable to execute.
   */
  void execute(Runnable r);
}
