/*
 * Root node of the tree. It has no parent, its only attribute is the file name, and its outline
 * label is just that name in bold.
 */
package de.dorrevia.mtext.workbench.afpviewer.views.metadata.dom;

import de.dorrevia.mtext.workbench.afpviewer.Messages;
import de.dorrevia.mtext.workbench.afpviewer.views.StyleHelper;

import org.eclipse.jface.viewers.StyledString;

public class File extends AbstractAFPElement {

	public File(String fileName) {
		super(null);
		setAttribute(Attribute.FILE_NAME, fileName);
	}

	private String getFileName() {
		// setAttribute drops a null or empty name, so this fallback supplies "Unknown" in its
		// place.
		return hasAttribute(Attribute.FILE_NAME) ? getAttribute(Attribute.FILE_NAME) : "Unknown";
	}

	@Override
	public StyledString getOutlineStyledString(StyleHelper helper) {
		return new StyledString(getFileName(), helper.mStylerBold);
	}

	@Override
	public String getOutlineIcon() {
		return "afp.gif"; //$NON-NLS-1$
	}

	@Override
	public String getLongElementType() {
		return Messages.getString("AFPViewer.Metadata.File"); //$NON-NLS-1$
	}

	@Override
	public String getShortElementType() {
		return getLongElementType();
	}
}
