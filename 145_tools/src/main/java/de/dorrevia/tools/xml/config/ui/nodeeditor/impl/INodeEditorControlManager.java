/*
 * Declares one no-argument manage operation for implementers to supply.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

public interface INodeEditorControlManager
{
	void manage();
}
