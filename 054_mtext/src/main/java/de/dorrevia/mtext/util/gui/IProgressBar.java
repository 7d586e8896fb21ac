/*
 * Reports progress as a position within a settable range, advanced in steps, with text messages.
 */
package de.dorrevia.mtext.util.gui;

/**
 * The progress bar interface.
 *
 */
public interface IProgressBar {
  void setProgressRange(int min, int max);
  int getProgressPosition();
  int getProgressMin();
  int getProgressMax();
  void progress(int byValue);
  void setMessage(String message);
  void reset();
}
