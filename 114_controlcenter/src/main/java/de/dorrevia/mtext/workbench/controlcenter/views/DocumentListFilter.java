/*
 * Supplies the tree filter base with two filter options, one hiding documents and one hiding
 * models, each with a translated label and an icon. The icons are registered in the shared image
 * registry once, when the class loads, and getFilterDescriptors hands out the static descriptor
 * array built from them.
 */
package de.dorrevia.mtext.workbench.controlcenter.views;

import de.dorrevia.mtext.workbench.controlcenter.Messages;

import org.eclipse.jface.resource.ImageDescriptor;

public class DocumentListFilter extends AbstractTreeFilter
{
    protected Messages mMessages = new Messages();

    /**
     * Distinct single-bit values, so the two filters can be told apart or combined in one bit
     * mask.
     */
    public static final int FILTER_HIDE_DOCS = 0x01;
    public static final int FILTER_HIDE_MODELS = 0x02;

    private static final String FILTER_HIDE_DOC_NAME = Messages.getString("DocumentListFilter.filter_doc_text");
    private static final String FILTER_HIDE_MODEL_NAME = Messages.getString("DocumentListFilter.filter_model_text");
    private static final String FILTER_HIDE_DOC_ICON_NAME = Messages.getString("DocumentListFilter.filter_doc_icon");
    private static final String FILTER_HIDE_MODEL_ICON_NAME = Messages.getString("DocumentListFilter.filter_model_icon");
    private static final FilterDescriptor mDescriptors[];

    static
    {
        // The icon name is itself a translated value used as the registry key, and looking that
        // value up again in the messages gives the file path, loaded relative to the Messages
        // class.
        getImageRegistry().put(FILTER_HIDE_DOC_ICON_NAME,
                ImageDescriptor.createFromFile(Messages.class, Messages.getString(FILTER_HIDE_DOC_ICON_NAME)));
        getImageRegistry().put(FILTER_HIDE_MODEL_ICON_NAME,
                ImageDescriptor.createFromFile(Messages.class, Messages.getString(FILTER_HIDE_MODEL_ICON_NAME)));

        // the descriptors need the images registered above
        mDescriptors = new FilterDescriptor[] { new FilterDescriptor(FILTER_HIDE_DOCS, FILTER_HIDE_DOC_NAME, getImageRegistry().getDescriptor(FILTER_HIDE_DOC_ICON_NAME)),
                new FilterDescriptor(FILTER_HIDE_MODELS, FILTER_HIDE_MODEL_NAME, getImageRegistry().getDescriptor(FILTER_HIDE_MODEL_ICON_NAME)) };
    }

    @Override
    protected FilterDescriptor[] getFilterDescriptors()
    {
        return mDescriptors;
    }
}
