/*
 * Value object holding a guideline's position, default 0, and type, default horizontal.
 */
package de.dorrevia.mtext.workbench.common.editor.guidelines;

/**
 * A guideline value object stores a position for a guideline.
 */
public class AbstractGuidelineData
{
    protected static final String ID_DELIMITER = ",";
	protected static final String DELIMITER = ";";
    protected int mPosition = 0;
	protected GuidelineType mType = GuidelineType.HORIZONTAL;

    /**
     * Returns the guideline position.
     * 
     * @return The position.
     */
    public int getPosition()
    {
        return mPosition;
    }

	public GuidelineType getType()
	{
		return mType;
	}
    
	public void setPosition(int position)
    {
    	mPosition = position;
    }

	public void setType(GuidelineType type)
	{
		mType = type;
	}
	
	/**
	 * An instance of this class or a subclass equals another when position and type match;
	 * hashCode uses the same two fields, so equal objects hash alike.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof AbstractGuidelineData) {
			AbstractGuidelineData other = (AbstractGuidelineData)obj;
			if (other.mPosition != mPosition
				|| !other.mType.equals(mType))
			{
				return false;
			}
			return true;
			
		}
		return false;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Example: position 10 gives 31*1+10 = 41, then 41*31 plus the type's hash code.
		result = prime * result + mPosition;
		result = prime * result + ((mType == null) ? 0 : mType.hashCode());
		return result;
	}

}
