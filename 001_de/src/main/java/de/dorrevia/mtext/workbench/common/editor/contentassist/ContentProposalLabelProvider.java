/*
 * Gives the proposal popup its row text and icon: the text is the proposal's label, and the icon
 * is chosen from the proposal's type.
 */
package de.dorrevia.mtext.workbench.common.editor.contentassist;

import de.dorrevia.mtext.workbench.common.CommonPlugin;

import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class ContentProposalLabelProvider extends LabelProvider {
	
	public static final String IMG_DATA_PROVIDER = "icons/datamodel.gif";
	public static final String IMG_VARIABLE = "icons/variable.gif";
	public static final String IMG_METADATA = "icons/metadata.gif";
	
	public static final String IMG_DEFAULT = "icons/defaultProposalIcon.gif";
	
	/**
	 * VARIABLE, DATA_PROVIDER and METADATA have their own icons. MODEL, GENERIC and any element
	 * that is not a ContentProposal get the default icon.
	 */
	public Image getImage(Object element) {
		String imagePath = IMG_DEFAULT;
		
		if (element instanceof ContentProposal) {
			ContentProposal proposal = (ContentProposal) element;
			switch (proposal.getType()) {
				case VARIABLE:
					imagePath = IMG_VARIABLE;
					break;
				case DATA_PROVIDER:
					imagePath = IMG_DATA_PROVIDER;
					break;
				case METADATA:
					imagePath =IMG_METADATA;
					break;
			}
		}
		
		return CommonPlugin.getImage(imagePath);
	}
	
	/**
	 * Any other element shows as an empty string.
	 */
	public String getText(Object element) {
		if (element instanceof IContentProposal) {
			return ((IContentProposal) element).getLabel();
		} else {
			return "";
		}
	}

}
