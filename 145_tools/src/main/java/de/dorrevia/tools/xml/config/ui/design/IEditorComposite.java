package de.dorrevia.tools.xml.config.ui.design;

/**
 *  Implemented by a client to dispose the values which are displayed by this editor.
 */
public interface IEditorComposite
{
	/**
	 *  Dispose the values which are displayed by this editor.
	 */
	void disposeValues();
}
