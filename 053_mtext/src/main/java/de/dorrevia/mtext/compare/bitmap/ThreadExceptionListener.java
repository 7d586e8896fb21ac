/*
 * Callback contract for reporting a throwable raised on a given thread.
 */
package de.dorrevia.mtext.compare.bitmap;

public interface ThreadExceptionListener 
{
	public boolean wasException();
	public void onNewException(Throwable e, Thread thread);
}
