/*
 * Node for a document in the tree, named by its document name. Both type names are the same
 * localized label, so the outline shows that label followed by the name.
 */
package de.dorrevia.mtext.workbench.afpviewer.views.metadata.dom;

import de.dorrevia.mtext.workbench.afpviewer.Messages;

public class Document extends AbstractAFPElement {

	public Document(AbstractAFPElement parent, String documentName) {
		super(parent);
		setAttribute(Attribute.NAME, documentName);
	}

	@Override
	public String getOutlineIcon() {
		return "outlineDocument.png"; //$NON-NLS-1$
	}

	@Override
	public String getShortElementType() {
		return getLongElementType();
	}

	@Override
	public String getLongElementType() {
		return Messages.getString("AFPViewer.Metadata.Document"); //$NON-NLS-1$
	}
}
