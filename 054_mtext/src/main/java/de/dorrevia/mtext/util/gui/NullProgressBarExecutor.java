package de.dorrevia.mtext.util.gui;

/**
 * Progress bar executor that simply executes the specified operation without any progress UI.
 */
public class NullProgressBarExecutor 
    implements IProgressBarExecutor {

  /**
   * Runs the target synchronously on the calling thread. Progress calls are ignored, and the range
   * always reads 0 to 0.
   */
  public void execute(Runnable target) {
    target.run();
  }
 
  public int getProgressMax() {
    return 0;
  }

  public int getProgressMin() {
    return 0;
  }

  public int getProgressPosition() {
    return 0;
  }

  public void setProgressRange(int min, int max) {
  }

  public void progress(int byValue) {
  }

  public void setMessage(String message) {    
  }

  public void reset() {
  }

}
