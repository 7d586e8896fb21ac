package de.dorrevia.mtext.api.editor;

/**
 * The context of the MTeXT document list (the main application window).
 *
 */
public interface DocumentListContext extends UIWindowContext {

	/**
	 * Returns the last current folder (where files should be loaded or saved by default).
	 *
	 * @return The current folder (never <code>null</code>).
	 */
	public String getCurrentFolder();

}
