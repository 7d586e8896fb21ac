/*
 * Provides icons, labels and fonts for the marking designer tree. It highlights whatever the
 * configuration handler reports as the current extension owner, along with that owner's current
 * marking and modification configurations. Icons are loaded lazily from plugin image descriptors
 * and cached in their own fields on first use, and dispose releases the cached images before
 * calling the superclass. getImage picks a normal or "selected" icon by comparing the element with
 * the current owner state, and getFont uses the same comparisons to choose bold text. Both reflect
 * the handler's state at the moment the tree is drawn.
 */
package de.dorrevia.mtext.workbench.markingdesigner.editor;

import de.dorrevia.moms.configuration.extension.stack.marking.model.BarcodeMarkingFormat;
import de.dorrevia.moms.configuration.extension.stack.marking.model.MarkingFormat;
import de.dorrevia.moms.configuration.extension.stack.marking.model.OutputMarkingFormat;
import de.dorrevia.moms.configuration.extension.stack.marking.model.TextMarkingFormat;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.moms.documentprocessor.operation.targetarea.ChangeFontOperation;
import de.dorrevia.moms.documentprocessor.operation.targetarea.HideAreaOperation;
import de.dorrevia.moms.documentprocessor.operation.targetarea.MoveAreaOperation;
import de.dorrevia.moms.documentprocessor.operation.targetarea.TargetRectangleOperation;
import de.dorrevia.mtext.workbench.markingdesigner.MarkingDesignerPlugin;
import de.dorrevia.mtext.workbench.markingdesigner.dialogs.AbstractLabelProvider;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.AbstractConfigurationWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.AbstractExtensionOwner;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.ExtensionOwner;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.ExtensionPackReferenceWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.ImageConfigurationWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MarkingConfigurationWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MarkingFormatWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MarkingWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.ModificationConfigurationWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.ModificationWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MomsConfigurationHandler;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

public class MarkingConfigurationLabelProvider extends AbstractLabelProvider implements IFontProvider {
	/**
	 * Source of the current owner state. getImage and getFont use it without a null check, so it
	 * must be non-null whenever they are called.
	 */
	private MomsConfigurationHandler mMomsConfigurationHandler;
    /**
     * Each Image field stays null until its getter first creates it, and dispose only releases
     * fields that were created.
     */
    private Image 			mStackImage;
    private Image			mRootImage;
    private Image			mCommonConfImage;
    private Image			mMarkingConfImage;
    private Image			mImageConfImage;
    
    private Image			mSelectedStackImage;
    private Image			mSelectedCommonConfImage;
    private Image			mSelectedMarkingConfImage;
    private Image			mDocModifierConfImage;
    
    private Image 			mChangeFontImage;
    private Image 			mHideAreaImage;
    private Image 			mMoveAreaImage;
    private Image			mSelectedModifierConfImage;
    private Image			mBarcodeImage;
    private Image			mOMRImage;
    private Image			mTextImage;
    
    private Image			mExtPackImage;
    private Image			mSelectedExtPackImage;
    
    private Image			mExtPackRefImage;
    
    
    /**
     * Each getter creates the SWT image from the plugin descriptor once and then returns the
     * cached instance. Repeated label requests therefore do not allocate new images that would
     * need disposing.
     */
    private Image getStackImage(){
        if(mStackImage == null){
            ImageDescriptor imgDesc = MarkingDesignerPlugin.getImageDescriptor("icons/stack.gif"); //$NON-NLS-1$
            mStackImage = imgDesc.createImage();
        }
        return mStackImage;
    }

    private Image getExtensionPackImage(){
        if(mExtPackImage == null){
            ImageDescriptor imgDesc = MarkingDesignerPlugin.getImageDescriptor("icons/extpack.gif"); //$NON-NLS-1$
            mExtPackImage = imgDesc.createImage();
        }
        return mExtPackImage;
    }

    private Image getBarcodeImage(){
        if(mBarcodeImage == null){
            ImageDescriptor imgDesc = MarkingDesignerPlugin.getImageDescriptor("icons/barcode.gif"); //$NON-NLS-1$
            mBarcodeImage = imgDesc.createImage();
        }
        return mBarcodeImage;
    }

    private Image getOMRImage(){
        if(mOMRImage == null){
            ImageDescriptor imgDesc = MarkingDesignerPlugin.getImageDescriptor("icons/marking.gif"); //$NON-NLS-1$
            mOMRImage = imgDesc.createImage();
        }
        return mOMRImage;
    }
    
    private Image getTextImage(){
        if(mTextImage == null){
            ImageDescriptor imgDesc = MarkingDesignerPlugin.getImageDescriptor("icons/text.gif"); //$NON-NLS-1$
            mTextImage = imgDesc.createImage();
        }
        return mTextImage;
    }

    private Image getSelectedStackImage(){
        if(mSelectedStackImage == null){
            ImageDescriptor imgDesc = MarkingDesignerPlugin.getImageDescriptor("icons/selected_stack.gif"); //$NON-NLS-1$
            mSelectedStackImage = imgDesc.createImage();
        }
        return mSelectedStackImage;
    }

    private Image getSelectedExtensionPackImage(){
        if(mSelectedExtPackImage == null){
            ImageDescriptor imgDesc = MarkingDesignerPlugin.getImageDescriptor("icons/selected_extpack.gif"); //$NON-NLS-1$
            mSelectedExtPackImage = imgDesc.createImage();
        }
        return mSelectedExtPackImage;
    }

    private Image getCommonConfImage(){
        if(mCommonConfImage == null){
            ImageDescriptor imgDesc = MarkingDesignerPlugin.getImageDescriptor("icons/common_conf.gif"); //$NON-NLS-1$
            mCommonConfImage = imgDesc.createImage();
        }
        return mCommonConfImage;
    }
    
    private Image getSelectedCommonConfImage(){
    	if(mSelectedCommonConfImage == null){
    		ImageDescriptor imgDesc = MarkingDesignerPlugin.getImageDescriptor("icons/selected_common_conf.gif"); //$NON-NLS-1$
    		mSelectedCommonConfImage = imgDesc.createImage();
    	}
    	return mSelectedCommonConfImage;
    }

    private Image getRootImage(){
        if(mRootImage == null){
            ImageDescriptor imgDesc = MarkingDesignerPlugin.getImageDescriptor("icons/configuration.gif"); //$NON-NLS-1$
            mRootImage = imgDesc.createImage();
        }
        return mRootImage;
    }
    
    private Image getMarkingConfImage(){
        if(mMarkingConfImage == null){
            // Loads the same icon file as getBarcodeImage but into a separate Image, so each field
            // owns and disposes its own instance.
            ImageDescriptor imgDesc = MarkingDesignerPlugin.getImageDescriptor("icons/barcode.gif"); //$NON-NLS-1$
            mMarkingConfImage = imgDesc.createImage();
        }
        return mMarkingConfImage;
    }
    
    private Image getSelectedMarkingConfImage(){
    	if(mSelectedMarkingConfImage == null){
    		ImageDescriptor imgDesc = MarkingDesignerPlugin.getImageDescriptor("icons/selected_marking_conf.gif"); //$NON-NLS-1$
    		mSelectedMarkingConfImage = imgDesc.createImage();
    	}
    	return mSelectedMarkingConfImage;
    }
    
    private Image getSelectedModifierConfImage(){
    	if(mSelectedModifierConfImage == null){
    		ImageDescriptor imgDesc = MarkingDesignerPlugin.getImageDescriptor("icons/selected_doc_modifier_conf.gif"); //$NON-NLS-1$
    		mSelectedModifierConfImage = imgDesc.createImage();
    	}
    	return mSelectedModifierConfImage;
    }
    
    private Image getImageConfImage(){
        if(mImageConfImage == null){
            ImageDescriptor imgDesc = MarkingDesignerPlugin.getImageDescriptor("icons/image.gif"); //$NON-NLS-1$
            mImageConfImage = imgDesc.createImage();
        }
        return mImageConfImage;
    }
    
    private Image getDocModifierConfImage(){
    	if(mDocModifierConfImage == null){
    		ImageDescriptor imgDesc = MarkingDesignerPlugin.getImageDescriptor("icons/doc_modifier_conf.gif"); //$NON-NLS-1$
    		mDocModifierConfImage = imgDesc.createImage();
    	}
    	return mDocModifierConfImage;
    }
    
    private Image getExtensionPackRefImage(){
        if(mExtPackRefImage == null){
            ImageDescriptor imgDesc = MarkingDesignerPlugin.getImageDescriptor("icons/referenced_extpack.gif"); //$NON-NLS-1$
            mExtPackRefImage = imgDesc.createImage();
        }
        return mExtPackRefImage;
    }
    
    
    
    
	public MarkingConfigurationLabelProvider(MomsConfigurationHandler momsConfigurationHandler) 
	{
		mMomsConfigurationHandler = momsConfigurationHandler;
	}

	@Override
	public Image getImage(Object element) 
	{
		// Fetched once per call and compared against the element below. Null means no owner is
		// current, so no owner or configuration icon is drawn as selected.
		AbstractExtensionOwner owner = mMomsConfigurationHandler.getCurrentOwner();
		
		if (element instanceof ExtensionOwner)
        {	
			ExtensionOwner extensionOwner = (ExtensionOwner)element;
			ExtensionOwner.ExtensionOwnerType type  = extensionOwner.getType();
			
			// An owner counts as selected when it equals the handler's current owner, which picks
			// the selected variant of its icon.
			boolean selected = extensionOwner.equals( owner );

			switch (    type )
			{
				case STACK :
					return selected ? getSelectedStackImage() : getStackImage();
				case EXTENSION_PACK :
					return selected ? getSelectedExtensionPackImage() : getExtensionPackImage();
				case COMMON_STACK :
					return selected ? getSelectedCommonConfImage() : getCommonConfImage();
				// Owner types other than the three listed leave the switch and continue through
				// the checks below, ending in null if nothing else matches.
				default :
					break;
			}			
		}
		if (element instanceof Configuration)
		{
			return getRootImage();
		}
		else if (element instanceof MarkingConfigurationWrapper)
		{
			MarkingConfigurationWrapper markingConf = (MarkingConfigurationWrapper)element; 
			// Selected only when there is a current owner and this wrapper equals that owner's
			// current marking configuration. If the owner is null, the short-circuit skips the
			// equals call and the plain icon is used.
			return (owner != null && markingConf.equals(owner.getCurrentMarkingConfigurationWrapper())) ? getSelectedMarkingConfImage() : getMarkingConfImage();
		}
		else if (element instanceof ExtensionPackReferenceWrapper)
		{
			return getExtensionPackRefImage();
		}
        else if (element instanceof ImageConfigurationWrapper)
        {
            return getImageConfImage();
        }
        else if (element instanceof ModificationConfigurationWrapper)
        {
        	ModificationConfigurationWrapper modificationConf = (ModificationConfigurationWrapper)element; 
        	// Same rule as for marking configurations, using the owner's current modification
        	// configuration.
        	return (owner != null && modificationConf.equals(owner.getCurrentModificationConfigurationWrapper())) ? getSelectedModifierConfImage() : getDocModifierConfImage();
        }
        else if (element instanceof ModificationWrapper)
        {
        	// The icon is chosen by the operation's runtime class. An operation of any other type,
        	// or a null operation, falls through to a null image.
        	TargetRectangleOperation action = ((ModificationWrapper)element).getOperation();
        	if (action instanceof ChangeFontOperation)
            {
            	return getChangeFontImage();
            }
            else if (action instanceof HideAreaOperation)
            {
            	return getHideAreaImage();
            }
            else if (action instanceof MoveAreaOperation)
            {
            	return getMoveAreaImage();
            }
        }
        else if (element instanceof MarkingFormatWrapper)
        {
        	// Barcode, output and text formats each get their own icon; any other format falls
        	// through and gets no image.
        	MarkingFormat format = ((MarkingFormatWrapper)element).getMarkingFormat();
        	if (format instanceof BarcodeMarkingFormat)
        	{
        		return getBarcodeImage();
        	}
        	else if (format instanceof OutputMarkingFormat)
        	{
        		return getOMRImage();
        	}
        	else if (format instanceof TextMarkingFormat)
        	{
        		return getTextImage();
        	}
        }
		
		// Null leaves the tree item without an icon.
		return null;
	}
	
	private Image getMoveAreaImage() {
		if(mMoveAreaImage == null){
			ImageDescriptor imgDesc = MarkingDesignerPlugin.getImageDescriptor("icons/moveArea.gif");
			mMoveAreaImage = imgDesc.createImage();
		}
		return mMoveAreaImage;
	}

	private Image getHideAreaImage() {
		if(mHideAreaImage == null){
			ImageDescriptor imgDesc = MarkingDesignerPlugin.getImageDescriptor("icons/hideArea.gif");
			mHideAreaImage = imgDesc.createImage();
		}
		return mHideAreaImage;

	}

	private Image getChangeFontImage() {
		if(mChangeFontImage == null){
			ImageDescriptor imgDesc = MarkingDesignerPlugin.getImageDescriptor("icons/changeFont.gif");
			mChangeFontImage = imgDesc.createImage();
		}
		return mChangeFontImage;
	}	

	@Override
	public String getText(Object element) 
	{
    	// Owners use their own name, the configuration node shows the editor's name, and generic
    	// configuration wrappers use their display name. Any element not matched here gets an
    	// empty label rather than null.
    	if (element instanceof AbstractExtensionOwner)
    	{
    		return ((AbstractExtensionOwner) element).getName();
    	}
		else if (element instanceof Configuration && mMomsConfigurationHandler != null)
    	{
    		// Needs an editor on the handler, because the configuration node is labelled after the
    		// editor rather than after the configuration object.
    		return mMomsConfigurationHandler.getEditor().getName();
    	}
		else if (element instanceof MarkingWrapper)
		{
			return ((MarkingWrapper)element).getName();
		}
		else if (element instanceof AbstractConfigurationWrapper )
		{
			return ((AbstractConfigurationWrapper)element).getDisplayName();
		}
        else if (element instanceof ModificationWrapper)
        {
			return ((ModificationWrapper)element).getName();
        }
        else if (element instanceof MarkingFormatWrapper)
        {
        	return ((MarkingFormatWrapper)element).getName();
        }
		
		return "";
	}

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.BaseLabelProvider#dispose()
     */
    @Override
	public void dispose(){
        // Each image was created through createImage and is owned by this provider, so it must be
        // released here. Images that were never requested are still null and are skipped.
        if(mStackImage != null){
            mStackImage.dispose();
        }
        if(mRootImage != null){
            mRootImage.dispose();
        }
        if(mCommonConfImage != null){
            mCommonConfImage.dispose();
        }
        if(mMarkingConfImage != null){
            mMarkingConfImage.dispose();
        }
        if(mImageConfImage != null){
            mImageConfImage.dispose();
        }
        if(mSelectedCommonConfImage != null){
        	mSelectedCommonConfImage.dispose();
        }
        if(mSelectedMarkingConfImage != null){
        	mSelectedMarkingConfImage.dispose();
        }
        
        if(mSelectedModifierConfImage != null){
        	mSelectedModifierConfImage.dispose();
        }
        
        if(mSelectedStackImage != null){
        	mSelectedStackImage.dispose();
        }
        
        if(mDocModifierConfImage != null){
        	mDocModifierConfImage.dispose();
        }
        
        if(mMoveAreaImage != null){
        	mMoveAreaImage.dispose();
        }
        if(mHideAreaImage != null){
        	mHideAreaImage.dispose();
        }
        if(mChangeFontImage != null){
        	mChangeFontImage.dispose();
        }
        
        if(mBarcodeImage != null){
            mBarcodeImage.dispose();
        }
        if(mOMRImage != null){
            mOMRImage.dispose();
        }
        if(mTextImage != null){
            mTextImage.dispose();
        }
        if(mExtPackImage != null){
            mExtPackImage.dispose();
        }
        if(mSelectedExtPackImage != null){
            mSelectedExtPackImage.dispose();
        }
        if(mExtPackRefImage != null){
            mExtPackRefImage.dispose();
        }
        
        // Superclass disposal runs last, after this provider's own images are freed.
        super.dispose();
    }

    
    
	public Font getFont(Object element) 
	{
		// Same highlighting rules as getImage, shown as bold text instead of a selected icon.
		AbstractExtensionOwner currentOwner = mMomsConfigurationHandler.getCurrentOwner();
		
		if (currentOwner != null) 
		{
			
			// Bold when the element is the current owner, an extension pack reference whose
			// overrides owner is current, or one of the owner's current marking or modification
			// configuration wrappers. For example, with owner O whose current marking
			// configuration is M, both O and M render bold while M's sibling wrappers render
			// normally.
			if (element.equals(currentOwner) ||
				(element instanceof ExtensionPackReferenceWrapper && ((ExtensionPackReferenceWrapper) element).getExtPackOverridesOwner().equals(currentOwner)) || 
				(element.equals(currentOwner.getCurrentMarkingConfigurationWrapper())) || 
				(element.equals(currentOwner.getCurrentModificationConfigurationWrapper())))
			{
				// Fonts come from the shared JFace registry, which owns them, so they are not
				// disposed here.
				return JFaceResources.getFontRegistry().getBold(JFaceResources.DIALOG_FONT);
			}
			
			
		}
				
		// All other elements, and every element when no owner is current, use the normal dialog
		// font.
		return JFaceResources.getFontRegistry().get(JFaceResources.DIALOG_FONT);	
	}

}
