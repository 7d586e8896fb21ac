/*
 * Declares the four content filters a tree filter offers: hiding documents, models, images and
 * REMDOCS. Each filter has a bit value, a localised name and an icon. The static block registers
 * the icons in the inherited image registry and then builds the descriptor array that
 * getFilterDescriptors returns.
 */
package de.dorrevia.mtext.workbench.controlcenter.views;

import de.dorrevia.mtext.workbench.controlcenter.Messages;

import org.eclipse.jface.resource.ImageDescriptor;

public class PackageContentFilter
        extends AbstractTreeFilter
{
	protected Messages mMessages = new Messages();

    /**
     * Distinct single bits (1, 2, 4, 8), so several filters combine into one mask. For example,
     * FILTER_HIDE_DOCS | FILTER_HIDE_IMAGES is 5, and adding another flag never overlaps an
     * existing one.
     */
    public static final int FILTER_HIDE_DOCS = 1;
    public static final int FILTER_HIDE_MODELS = 1 << 1;
    public static final int FILTER_HIDE_IMAGES = 1 << 2;
    public static final int FILTER_HIDE_REMDOCS = 1 << 3;

    private static final String FILTER_HIDE_DOC_NAME = Messages.getString("PackageContentFilter.filter_doc_text"); //$NON-NLS-1$
    private static final String FILTER_HIDE_MODEL_NAME = Messages.getString("PackageContentFilter.filter_model_text"); //$NON-NLS-1$
    private static final String FILTER_HIDE_IMAGE_NAME = Messages.getString("PackageContentFilter.filter_image_text"); //$NON-NLS-1$
    private static final String FILTER_HIDE_REMDOC_NAME = Messages.getString("PackageContentFilter.filter_remdoc_text"); //$NON-NLS-1$

    /**
     * These are message values used as keys. The static block looks each one up in Messages a
     * second time to get the icon file path, and also uses it as the registry key.
     */
    private static final String FILTER_HIDE_DOC_ICON_NAME = Messages.getString("PackageContentFilter.filter_doc_icon"); //$NON-NLS-1$
    private static final String FILTER_HIDE_MODEL_ICON_NAME = Messages.getString("PackageContentFilter.filter_model_icon"); //$NON-NLS-1$
    private static final String FILTER_HIDE_IMAGE_ICON_NAME = Messages.getString("PackageContentFilter.filter_image_icon"); //$NON-NLS-1$
    private static final String FILTER_HIDE_REMDOC_ICON_NAME = Messages.getString("PackageContentFilter.filter_remdoc_icon"); //$NON-NLS-1$

    /**
     * Built once at class load and shared by all instances.
     */
    private static final FilterDescriptor[] mDescriptors;
    
    static {
    	// The static fields above are initialised first because they come before this block;
    	// moving the block above them would make these lookups see null keys. Registration must
    	// also come before the descriptor array, which reads the descriptors back by key.
    	getImageRegistry().put(FILTER_HIDE_DOC_ICON_NAME, ImageDescriptor.createFromFile(Messages.class,
                                                                                         Messages.getString(FILTER_HIDE_DOC_ICON_NAME)));
        getImageRegistry().put(FILTER_HIDE_MODEL_ICON_NAME, ImageDescriptor.createFromFile(Messages.class,
                                                                                         Messages.getString(FILTER_HIDE_MODEL_ICON_NAME)));
        getImageRegistry().put(FILTER_HIDE_IMAGE_ICON_NAME, ImageDescriptor.createFromFile(Messages.class,
                                                                                         Messages.getString(FILTER_HIDE_IMAGE_ICON_NAME)));
        getImageRegistry().put(FILTER_HIDE_REMDOC_ICON_NAME, ImageDescriptor.createFromFile(Messages.class,
                                                                                         Messages.getString(FILTER_HIDE_REMDOC_ICON_NAME)));
        
    	mDescriptors = new FilterDescriptor[] {
                new FilterDescriptor(FILTER_HIDE_DOCS, FILTER_HIDE_DOC_NAME, getImageRegistry().getDescriptor(FILTER_HIDE_DOC_ICON_NAME)),
                new FilterDescriptor(FILTER_HIDE_MODELS, FILTER_HIDE_MODEL_NAME, getImageRegistry().getDescriptor(FILTER_HIDE_MODEL_ICON_NAME)),
                new FilterDescriptor(FILTER_HIDE_IMAGES, FILTER_HIDE_IMAGE_NAME, getImageRegistry().getDescriptor(FILTER_HIDE_IMAGE_ICON_NAME)),
                new FilterDescriptor(FILTER_HIDE_REMDOCS, FILTER_HIDE_REMDOC_NAME, getImageRegistry().getDescriptor(FILTER_HIDE_REMDOC_ICON_NAME))
        			};
    }

	@Override
	protected FilterDescriptor[] getFilterDescriptors() {
		// Returns the same shared array on every call, not a copy.
		return mDescriptors;
	}
    
}
