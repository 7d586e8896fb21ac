/*
 * Progress reporting contract with start and stop, and a min/max range that can be read back. A
 * current position is set through progress, and there is an indeterminate mode and a cancel query.
 * Setters cover the message, the cancel text and the ProgressOptions.
 */
package de.dorrevia.mtext.editor.ui;

public interface IProgress {
	public void start();
	
	public void stop();

	public void setProgressRange(int min, int max);
	
	public void progress(int position);
	
	public int getProgressPosition();

	public int getProgressMin();

	public int getProgressMax();

	void setProgressIndeterminate(boolean indeterminate);

	boolean isCanceled();

	void setMessage(String text);
	
	void setCancelText(String text);

	void updateOptions(ProgressOptions options);

	/**
	 * Get the current options for the progress output. 
	 */
	ProgressOptions getOptions();
}
