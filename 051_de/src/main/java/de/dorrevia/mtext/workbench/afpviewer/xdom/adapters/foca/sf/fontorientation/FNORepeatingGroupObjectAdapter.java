/*
 * Describes one font orientation repeating group as a named node with eleven leaf properties read
 * from the wrapped group. The character rotation goes through an object formatter. The maximum
 * baseline offset and extent, the maximum, space, em space, figure space, nominal and default
 * baseline increments, the control flags and the minimum A space each use a primitive formatter.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.foca.sf.fontorientation;

import de.dorrevia.mtext.afpbox.foca.sf.FontOrientation;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.ObjectAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.PrimitiveTypeFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

public class FNORepeatingGroupObjectAdapter  extends ObjectAdapter<FontOrientation.FNORepeatingGroup> 
{

	public FNORepeatingGroupObjectAdapter(final FontOrientation.FNORepeatingGroup describedClass)
	{
		super(describedClass);
	}


	@Override
	public String getPropertyName() 
	{
		return "FNO Repeating Group";
	}


	@Override
	public String getPropertyValue() 
	{
		// No summary value is produced for this node; the orientation data is exposed through the
		// child properties added in createProperties.
		return null;
	}



	@Override
	public void createProperties() 
	{
		// Property keys are plain strings naming the class and field, unchecked by the compiler,
		// so renaming a field in the group class means editing the matching key here by hand.
		addProperty(new LeafProperty
				("de.dorrevia.mtext.afpbox.foca.sf.FontOrientation.FNORepeatingGroup.mCharacterRotation", 
				 new ObjectFormatter(mObject.mCharacterRotation)));
		
		addProperty(new LeafProperty
				("de.dorrevia.mtext.afpbox.foca.sf.FontOrientation.FNORepeatingGroup.mMaxBaselineOffset", 
				 new PrimitiveTypeFormatter(mObject.mMaxBaselineOffset)));
		
		addProperty(new LeafProperty
				("de.dorrevia.mtext.afpbox.foca.sf.FontOrientation.FNORepeatingGroup.mMaxCharacterIncrement", 
				 new PrimitiveTypeFormatter(mObject.mMaxCharacterIncrement)));
		
		addProperty(new LeafProperty
				("de.dorrevia.mtext.afpbox.foca.sf.FontOrientation.FNORepeatingGroup.mSpaceCharacterIncrement", 
				 new PrimitiveTypeFormatter(mObject.mSpaceCharacterIncrement)));
		
		addProperty(new LeafProperty
				("de.dorrevia.mtext.afpbox.foca.sf.FontOrientation.FNORepeatingGroup.mMaxBaselineExtent", 
				 new PrimitiveTypeFormatter(mObject.mMaxBaselineExtent)));
		
		// The orientation control flags are passed as one value to PrimitiveTypeFormatter and are
		// not broken into separate bit properties.
		addProperty(new LeafProperty
				("de.dorrevia.mtext.afpbox.foca.sf.FontOrientation.FNORepeatingGroup.mOrientationControlFlags", 
				 new PrimitiveTypeFormatter(mObject.mOrientationControlFlags)));
		
		addProperty(new LeafProperty
				("de.dorrevia.mtext.afpbox.foca.sf.FontOrientation.FNORepeatingGroup.mEmSpaceIncrement", 
				 new PrimitiveTypeFormatter(mObject.mEmSpaceIncrement)));
		
		addProperty(new LeafProperty
				("de.dorrevia.mtext.afpbox.foca.sf.FontOrientation.FNORepeatingGroup.mFigureSpaceIncrement", 
				 new PrimitiveTypeFormatter(mObject.mFigureSpaceIncrement)));
		
		addProperty(new LeafProperty
				("de.dorrevia.mtext.afpbox.foca.sf.FontOrientation.FNORepeatingGroup.mNominalCharacterIncrement", 
				 new PrimitiveTypeFormatter(mObject.mNominalCharacterIncrement)));
		
		addProperty(new LeafProperty
				("de.dorrevia.mtext.afpbox.foca.sf.FontOrientation.FNORepeatingGroup.mDefaultBaselineIncrement", 
				 new PrimitiveTypeFormatter(mObject.mDefaultBaselineIncrement)));
		
		// The minimum A space is the last property added; a new field would be appended after it
		// with the same key pattern.
		addProperty(new LeafProperty
				("de.dorrevia.mtext.afpbox.foca.sf.FontOrientation.FNORepeatingGroup.mMinASpace", 
				 new PrimitiveTypeFormatter(mObject.mMinASpace)));
	}	
}
