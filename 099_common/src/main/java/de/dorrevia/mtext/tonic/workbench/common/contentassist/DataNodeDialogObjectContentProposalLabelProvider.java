/*
 * Picks icons for content assist proposals: data node proposals get a computed or plain icon, and
 * any other element falls back to the inherited image.
 */
package de.dorrevia.mtext.tonic.workbench.common.contentassist;

import de.dorrevia.mtext.tonic.workbench.common.TonicCommonPlugin;
import de.dorrevia.mtext.workbench.common.editor.contentassist.ContentProposalLabelProvider;

import org.eclipse.swt.graphics.Image;

/**
 * Label provider for content assist data node dialog object proposals.
 */
public class DataNodeDialogObjectContentProposalLabelProvider extends ContentProposalLabelProvider
{
	@Override
	public Image getImage(Object element)
	{
		if (element instanceof DataNodeDialogObjectContentProposal)
		{
			// Function proposals carry a null node, so isComputed is false for them and they get
			// the plain icon.
			if (((DataNodeDialogObjectContentProposal)element).isComputed())
				return TonicCommonPlugin.getImage("icons/public_computed.gif");
			else
				return TonicCommonPlugin.getImage("icons/public.gif");
		}
		else
			return super.getImage(element);
	}
}
