package de.dorrevia.mtext.workbench.common.editor.guidelines;

import org.eclipse.gef.commands.Command;

/**
 * A guideline stores a position while it describes the position on canvas.
 * The attachment stores a reference to the model object on canvas to which the 
 * guideline relates.
 */
public abstract class AbstractGuidelineAttachment
{
    /**
     * AbstractGuideline matches this object with equals() in isAttached() and detach().
     */
    protected Object mModelObject;
	protected GuidelineType mType;

	/**
     * Returns an appropriate command to edit the on-canvas position of the model
     * object for which this attachment was defined.
     * 
     * @param value The new guideline position.
     * @return The command which updates the model object position based on the new guideline
     *         position.
     */
    public abstract Command createChangeBoundsCommand(int value);
    
    /**
     * Creates a new attachment based on the specified model object.
     * <p>
     * The attachment stores a reference to the model object on canvas to which the parent
     * guideline relates.
     * 
     * @param model The model object for which the attachment is defined.
     * @param type The type of this guideline.
     */
    public AbstractGuidelineAttachment(Object model, GuidelineType type)
    {
        mModelObject = model;
    	// The type is fixed here. It does not follow later setType() calls on the guideline or its
    	// data.
    	mType = type;
    }
    
    /**
     * Returns the model object to which this guideline refers.
     *  
     * @return The model object for which the attachment is defined.
     */
    public Object getModelObject()
    {
        return mModelObject;
    }

}
