/*
 * Receives a SourceCodeEvent when source code is modified or disposed.
 */
package de.dorrevia.mtext.util.source;

public interface ISourceCodeListener {
	public void sourceModified(final SourceCodeEvent event);
    public void sourceDisposed(final SourceCodeEvent event);
}
