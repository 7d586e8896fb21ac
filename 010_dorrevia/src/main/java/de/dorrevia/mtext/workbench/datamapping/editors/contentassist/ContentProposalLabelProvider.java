/*
 * Supplies the icon and text shown for each entry in the content assist popup: getImage picks an
 * image from the proposal's type, and getText shows the proposal's label.
 */
package de.dorrevia.mtext.workbench.datamapping.editors.contentassist;

import de.dorrevia.mtext.workbench.datamapping.DataMappingPlugin;

import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Content proposal label provider of data mapping plugin. Content proposal labels will be marked with an image by proposal type
 */
public class ContentProposalLabelProvider extends LabelProvider {

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.viewers.LabelProvider#getImage(java.lang.Object)
     */
    @Override
    public Image getImage(Object element) {
        // Only ContentProposal carries a type, so other IContentProposal implementations get no
        // image.
        if (element instanceof ContentProposal) {
            ContentProposal.ContentProposalType type = ((ContentProposal) element).getType();
            switch (type) {
            case PARAMETER:
                return DataMappingPlugin.getImage("icons/public.gif");
            case SOURCE_ELEMENT:
                return DataMappingPlugin.getImage("icons/element_obj.gif");
            case SOURCE_ATTRIBUTE:
                return DataMappingPlugin.getImage("icons/attribute_obj.gif");
            }
        }
        // Reached for any element that is not a ContentProposal, so such entries show no icon.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.viewers.LabelProvider#getText(java.lang.Object)
     */
    @Override
    public String getText(Object element) {
        // Any IContentProposal is accepted here; for a ContentProposal the label equals its
        // content, as its constructor sets it.
        if (element instanceof IContentProposal) {
            return ((IContentProposal) element).getLabel();
        }
        // Other elements get an empty label rather than null.
        return "";
    }

}
