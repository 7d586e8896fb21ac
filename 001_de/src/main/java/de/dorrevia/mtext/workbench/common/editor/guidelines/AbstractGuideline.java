package de.dorrevia.mtext.workbench.common.editor.guidelines;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.rulers.RulerProvider;

/**
 * A guideline holds a position for an object on the canvas of a graphical editor page.
 * <p>
 * The guideline can be attached to model objects 
 * and describes the position relative to the model object.
 */
public abstract class AbstractGuideline
{
    /**
     * Each attachment wraps one model object. Duplicates are possible because attach() does not
     * check for them.
     */
    protected final ArrayList<AbstractGuidelineAttachment> mAttachments = new ArrayList<>();
    protected AbstractGuidelineData mGuidelineData;

    /**
     * The method returns the appropriate command for a move of this guideline.
     * 
     * @param rulerProvider The ruler provider which contains the moved guideline.
     * @param position The requested new guideline position.  
     * 
     * @return The command for moving the guideline.
     */
    public abstract Command createMoveGuideCommand(RulerProvider rulerProvider,
    	int position);
    
    /**
     * Position and type are read from and written to mGuidelineData. Replacing it with
     * setGuidelineData changes both at once.
     */
    public AbstractGuideline(
		AbstractGuidelineData guidelineData)
	{
		mGuidelineData = guidelineData;
	}

    /**
     * Checks if the specified object is attached to this guideline.
     * 
     * @param modelObject The model object to be checked.
     * 
     * @return <code>true</code> if the model object is attached to this guideline.
     */
    public boolean isAttached(Object modelObject)
	{
        int cnt = mAttachments.size();
    	for (int i = 0; i < cnt; i++)
        {
    		// Matching uses equals() on the model object, so every attachment must hold a non-null
    		// model object.
    		if (mAttachments.get(i).getModelObject().equals(modelObject))
            {
                return true;
            }
        }

        return false;
	}
    
    /**
     * Returns the guideline position.
     * 
     * @return The position of this guideline.
     */
    public int getPosition()
    {
        return mGuidelineData.getPosition();
    }

    /**
     * Sets the guideline position.
     * 
     * @param position The position of this guideline.
     */
    public void setPosition(int position)
    {
    	mGuidelineData.setPosition(position);
    }

    /**
     * Returns all objects attached to this guideline.
     * 
     * @return the objects.
     */
    public List getAttachedObjects()
    {
        // Returns a new list on each call, so changing it does not touch the attachments.
        int cnt = mAttachments.size();
        List<Object> result = new ArrayList<Object>();
        for (int i = 0; i < cnt; i++)
        {
            result.add(mAttachments.get(i).getModelObject());
        }

        return result;
    }

    /**
     * Adds an attachment for the model object to this guideline.
     * 
     * @param modelObject The model object to be attached to this guideline.
     */
    public void attach(Object modelObject) 
    {
    	// Attaching the same object twice adds two entries, and each detach() removes only one of
    	// them.
    	mAttachments.add(createGuidelineAttachment(modelObject));
    }
    
    /**
     * Creates an attachment for this guideline based on the specified model object.
     * 
     * @param modelObject The model object to be attached.
     * @return The appropriate attachment.
     */
    public abstract AbstractGuidelineAttachment createGuidelineAttachment(
    	Object modelObject);

    /**
     * Detaches the model object from this guideline.
     * 
     * @param modelObject The model object to detach.
     */
    public void detach(Object modelObject) {
        int cnt = mAttachments.size();
        for (int i = 0; i < cnt; i++)
        {
            if (mAttachments.get(i).getModelObject().equals(modelObject))
            {
                // The break is needed: after a removal the indexes shift and cnt is stale, so
                // continuing would skip an entry or run past the end.
                mAttachments.remove(i);
                break;
            }
        }
    }

	/**
	 * Returns the attachments of the guideline.
	 * @return The attachments.
	 */
	public ArrayList<AbstractGuidelineAttachment> getAttachments()
	{
		// Returns the live list; changes made by callers change this guideline.
		return mAttachments;
	}

	public GuidelineType getType()
	{
		return mGuidelineData.getType();
	}

	public void setType(GuidelineType type)
	{
		mGuidelineData.setType(type);
	}

	public void setGuidelineData(AbstractGuidelineData data) {
		mGuidelineData = data;
	}

	public AbstractGuidelineData getGuidelineData() {
		return mGuidelineData;
	}
}
