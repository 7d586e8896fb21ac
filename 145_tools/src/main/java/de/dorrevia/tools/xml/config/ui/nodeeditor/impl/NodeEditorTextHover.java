package de.dorrevia.tools.xml.config.ui.nodeeditor.impl;

import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.ui.editors.text.EditorsUI;

/**
 * The hovers of the node editors' labels and controls: a {@link NodeEditorInformationControl} with
 * the editors' "Press 'F2' for focus" affordance.
 */
public final class NodeEditorTextHover {

	private NodeEditorTextHover() {
	}

	public static IInformationControlCreator getInformationControlCreator() {
		return shell -> new NodeEditorInformationControl(shell, EditorsUI.getTooltipAffordanceString());
	}
}
