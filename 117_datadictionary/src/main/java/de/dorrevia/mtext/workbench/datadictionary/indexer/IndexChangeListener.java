package de.dorrevia.mtext.workbench.datadictionary.indexer;

/**
 * Implementations are told nothing about which entries changed.
 */
public interface IndexChangeListener
{
	/**
	 * Called whenever the index has been changed.
	 */
	public void indexChanged();
}
