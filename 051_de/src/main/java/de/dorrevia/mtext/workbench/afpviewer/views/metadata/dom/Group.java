/*
 * Node for a named page group. It keeps its name and the zero-based index of the page that
 * followed when the group began, and it shows a short localized label in the outline and a longer
 * one in the properties view.
 */
package de.dorrevia.mtext.workbench.afpviewer.views.metadata.dom;

import de.dorrevia.mtext.workbench.afpviewer.Messages;

public class Group extends AbstractAFPPagingElement {

	public Group(AbstractAFPElement parent, String name, int pageNumber) {
		super(parent, pageNumber);
		setAttribute(Attribute.NAME, name);
	}

	@Override
	public String getOutlineIcon() {
		return "outlinePageGroup.png"; //$NON-NLS-1$
	}

	@Override
	public String getLongElementType() {
		return Messages.getString("AFPViewer.Metadata.NamedPageGroup.Long"); //$NON-NLS-1$
	}

	@Override
	public String getShortElementType() {
		return Messages.getString("AFPViewer.Metadata.NamedPageGroup"); //$NON-NLS-1$
	}
}
