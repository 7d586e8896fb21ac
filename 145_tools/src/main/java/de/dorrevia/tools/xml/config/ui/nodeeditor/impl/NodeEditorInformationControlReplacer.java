package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import org.eclipse.jface.internal.text.InformationControlReplacer;
import org.eclipse.jface.text.IInformationControlCreator;

/**
 * Replaces a node editor's hover with the resizable information control that the given creator
 * makes, when the user moves into the hover or presses F2 (see
 * {@link NodeEditorHoverInformationControlManager}).
 */
@SuppressWarnings("restriction")
public class NodeEditorInformationControlReplacer extends InformationControlReplacer {

	public NodeEditorInformationControlReplacer(IInformationControlCreator creator) {
		super(creator);
	}
}
