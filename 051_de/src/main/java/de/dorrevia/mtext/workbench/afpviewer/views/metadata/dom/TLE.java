/*
 * Leaf node for a tag logical element, holding a name and value pair. The outline shows the pair
 * in the helper's named-value format, and either part is null if it was given as null or empty. In
 * the properties view the value uses the separate value descriptor.
 */
package de.dorrevia.mtext.workbench.afpviewer.views.metadata.dom;

import de.dorrevia.mtext.workbench.afpviewer.Messages;
import de.dorrevia.mtext.workbench.afpviewer.views.StyleHelper;

import org.eclipse.jface.viewers.StyledString;

public class TLE extends AbstractAFPElement {

	public TLE(AbstractAFPElement parent, String name, String value) {
		super(parent);
		setAttribute(Attribute.NAME, name);
		setAttribute(Attribute.VALUE, value);
	}

	@Override
	public String getOutlineIcon() {
		return "outlineTLE.png"; //$NON-NLS-1$
	}

	@Override
	public StyledString getOutlineStyledString(StyleHelper helper) {
		return helper.appendNamedValue(getAttribute(Attribute.NAME), getAttribute(Attribute.VALUE));
	}

	@Override
	public String getLongElementType() {
		return Messages.getString("AFPViewer.Metadata.TagLogicalElement.Long"); //$NON-NLS-1$
	}

	@Override
	public String getShortElementType() {
		return Messages.getString("AFPViewer.Metadata.TagLogicalElement"); //$NON-NLS-1$
	}
}
