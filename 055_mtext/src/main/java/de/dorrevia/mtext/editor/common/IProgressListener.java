package de.dorrevia.mtext.editor.common;

/**
 * Interface for an object listening to progress while performing a lengthy
 * operation.
 *
 * @dependencies none
 */
public interface IProgressListener
{
	//	------------------------------------ public interface

	/**
	 * Called when the lengthy operation is started.
	 */
	void start();

	/**
	 * Called when the lengthy operation is started.
	 *
	 * @param endValue the end value or 0 if the end value is unknown
	 */
	void start(int endValue);

	/**
	 * Called when the lengthy operation has ended.
	 */
	void stop();

	/**
	 * Called for updating progress.
	 *
	 * @param value the update value
	 */
	void progress(int value);

}
