/*
 * Holds one set of list-bullet settings whose fields are all nullable, so null means "not set
 * here" rather than a real value. The copy constructor and merge let a caller layer a partial set
 * of changes over an inherited state without touching either input. Fields are public and are read
 * and written directly, with no accessors.
 */
package de.dorrevia.mtext.tonic.workbench.migration.convert.segments.numbering;

import de.dorrevia.mtext.editor.model.BulletType;
import de.dorrevia.mtext.editor.model.GraphicsBulletData;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;

public class NumberingState 
{
    public Boolean mFirstLevelBulletDot;
    public Integer mBulletLevel;
    public BulletType mBulletType;
    public GraphicsBulletData mBulletGraphicsData;
    public String mBulletSuffix;
    public String mBulletPrefix;
    public Character mBulletChar;
    public UnitValue mLeftIndent;
    public UnitValue mFirstIndent;
    public Integer mBulletValue;
    
    public NumberingState()
    {
    }

    /**
     * Copies each of the ten field references one by one, so the copy and the original point at
     * the same GraphicsBulletData and UnitValue objects. Reassigning a field on one does not
     * affect the other.
     */
    public NumberingState(NumberingState originalNumberingState)
    {
        mFirstLevelBulletDot = originalNumberingState.mFirstLevelBulletDot;
        mBulletLevel = originalNumberingState.mBulletLevel;
        mBulletType = originalNumberingState.mBulletType;
        mBulletGraphicsData = originalNumberingState.mBulletGraphicsData;
        mBulletSuffix = originalNumberingState.mBulletSuffix;
        mBulletPrefix = originalNumberingState.mBulletPrefix;
        mBulletChar = originalNumberingState.mBulletChar;
        mLeftIndent = originalNumberingState.mLeftIndent;
        mFirstIndent = originalNumberingState.mFirstIndent;
        mBulletValue = originalNumberingState.mBulletValue;
    }

    /**
     * When both arguments are non-null, returns a new state in which each non-null field of
     * changes replaces the base value, and every null field keeps the base value. For example,
     * base {level 1, prefix "("} merged with changes {level 2, prefix null} gives {level 2, prefix
     * "("}. A change can never reset a field to null.
     */
    public static NumberingState merge(NumberingState baseState, NumberingState changes) 
    {
    	// With a null base or null changes, the other argument itself is returned, not a copy, so
    	// changing the result also changes that argument. Both null gives null.
    	if(baseState == null)
    	{
    		return changes;
    	}
    	
    	if(changes == null)
    	{
    		return baseState;
    	}
    	
        NumberingState result = new NumberingState(baseState);
        result.mFirstLevelBulletDot = (changes.mFirstLevelBulletDot != null) ? changes.mFirstLevelBulletDot : result.mFirstLevelBulletDot;
        result.mBulletLevel = (changes.mBulletLevel != null) ? changes.mBulletLevel : result.mBulletLevel;
        result.mBulletType = (changes.mBulletType != null) ? changes.mBulletType :  result.mBulletType;
        result.mBulletGraphicsData = (changes.mBulletGraphicsData != null) ? changes.mBulletGraphicsData : result.mBulletGraphicsData;
        result.mBulletSuffix = (changes.mBulletSuffix != null) ? changes.mBulletSuffix : result.mBulletSuffix;
        result.mBulletPrefix = (changes.mBulletPrefix != null) ? changes.mBulletPrefix :  result.mBulletPrefix;
        result.mBulletChar = (changes.mBulletChar != null) ? changes.mBulletChar :  result.mBulletChar;
        result.mLeftIndent = (changes.mLeftIndent != null) ? changes.mLeftIndent :  result.mLeftIndent;
        result.mFirstIndent = (changes.mFirstIndent != null) ? changes.mFirstIndent :  result.mFirstIndent;
        result.mBulletValue = (changes.mBulletValue != null) ? changes.mBulletValue :  result.mBulletValue;

        return result;
    }

	@Override
	public String toString() 
	{
		// Lists all ten fields in declaration order, and unset fields print as "null", which makes
		// partially filled states easy to tell apart in logs.
		return String.format(
				"NumberingState [mFirstLevelBulletDot=%s, mBulletLevel=%s, mBulletType=%s, mBulletGraphicsData=%s, mBulletSuffix=%s, mBulletPrefix=%s, mBulletChar=%s, mLeftIndent=%s, mFirstIndent=%s, mBulletValue=%s]",
				mFirstLevelBulletDot, mBulletLevel, mBulletType, mBulletGraphicsData, mBulletSuffix, mBulletPrefix,
				mBulletChar, mLeftIndent, mFirstIndent, mBulletValue);
	}
}
