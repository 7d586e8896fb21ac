package de.dorrevia.mtext.util.gui;

/**
 * A progress bar for the console. Could be used for testin purposes and batch runs.
 * Each progress step is shown as a point, and after every 20 steps the
 * current position is printed, e. g.
 * <pre>
 * {@code
 * ....................20
 * ....................40
 * }
 * </pre>
 */
public class ConsoleProgressBar implements IProgressBar {
  private int mPos;
  private int mMin;
  private int mMax;
  private boolean mNewLineNeeded;
  
  public int getProgressMax() {
    return mMax;
  }

  public int getProgressMin() {
    return mMin;
  }

  public int getProgressPosition() {
    return mPos;
  }

  public void progress(int byValue) {
    int current = mPos;
    // Counting starts from the current position, so the printed numbers are absolute. From 15,
    // progress(10) prints five dots, "20", then five dots.
    for (int i=0; i<byValue; i++) {
      System.out.print('.');
      // Marks an unfinished line of dots so that setMessage starts a new line.
      mNewLineNeeded = true;
      current++;

      if (current % 20 == 0) {
        System.out.println(current);
        mNewLineNeeded = false;
      }
    }
    mPos += byValue;
  }

  public void setProgressRange(int min, int max) {
    mMin = min;
    mMax = max;
  }

  public void reset() {
    // Prints nothing; only the position is reset.
    mPos = mMin;
  }

  public void setMessage(String message) {
    if (mNewLineNeeded) {
      System.out.println();
    }
    System.out.println(message);
    mNewLineNeeded = false;
  }

}
