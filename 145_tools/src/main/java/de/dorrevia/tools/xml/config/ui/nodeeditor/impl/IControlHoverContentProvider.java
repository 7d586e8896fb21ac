package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import org.eclipse.swt.widgets.Control;

/**
 * Supplies the hover text shown for a control of a node editor.
 */
public interface IControlHoverContentProvider
{
	/**
	 * @param currentControl The control being hovered.
	 * @return The hover content for the given control
	 */
	String getHoverContent(Control currentControl);
}
