/*
 * Describes one font index repeating group as a named node with nine leaf properties taken from
 * the wrapped group. The character GID goes through an object formatter. The increment, ascender
 * height, descender depth, FNM index, A, B and C spaces and baseline offset each go through a
 * primitive formatter. Every property key is the dotted path of the field it shows.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.foca.sf.fontindex;

import de.dorrevia.mtext.afpbox.foca.sf.FontIndex;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.ObjectAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.PrimitiveTypeFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

public class FNIRepeatingGroupObjectAdapter  extends ObjectAdapter<FontIndex.FNIRepeatingGroup> 
{

	public FNIRepeatingGroupObjectAdapter(final FontIndex.FNIRepeatingGroup describedClass)
	{
		super(describedClass);
	}


	@Override
	public String getPropertyName() 
	{
		return "FNI Repeating Group";
	}


	@Override
	public String getPropertyValue() 
	{
		return null;
	}



	@Override
	public void createProperties() 
	{
		// mObject is read directly, so if it is null the first field access here throws a
		// NullPointerException and no property is added.
		addProperty(new LeafProperty
				("de.dorrevia.mtext.afpbox.foca.sf.FontIndex.FNIRepeatingGroup.mCharacterGID", 
				 new ObjectFormatter(mObject.mCharacterGID)));
		
		addProperty(new LeafProperty
				("de.dorrevia.mtext.afpbox.foca.sf.FontIndex.FNIRepeatingGroup.mCharacterIncrement", 
				 new PrimitiveTypeFormatter(mObject.mCharacterIncrement)));
		
		addProperty(new LeafProperty
				("de.dorrevia.mtext.afpbox.foca.sf.FontIndex.FNIRepeatingGroup.mAscenderHeight", 
				 new PrimitiveTypeFormatter(mObject.mAscenderHeight)));
		
		addProperty(new LeafProperty
				("de.dorrevia.mtext.afpbox.foca.sf.FontIndex.FNIRepeatingGroup.mDescenderDepth", 
				 new PrimitiveTypeFormatter(mObject.mDescenderDepth)));
		
		addProperty(new LeafProperty
				("de.dorrevia.mtext.afpbox.foca.sf.FontIndex.FNIRepeatingGroup.mFNMIndex", 
				 new PrimitiveTypeFormatter(mObject.mFNMIndex)));
		
		addProperty(new LeafProperty
				("de.dorrevia.mtext.afpbox.foca.sf.FontIndex.FNIRepeatingGroup.mASpace", 
				 new PrimitiveTypeFormatter(mObject.mASpace)));
		
		// The A, B and C space properties follow one pattern; a new space field would need its own
		// addProperty call with a matching key string.
		addProperty(new LeafProperty 
				("de.dorrevia.mtext.afpbox.foca.sf.FontIndex.FNIRepeatingGroup.mBSpace", 
				 new PrimitiveTypeFormatter(mObject.mBSpace)));
		
		addProperty(new LeafProperty 
				("de.dorrevia.mtext.afpbox.foca.sf.FontIndex.FNIRepeatingGroup.mCSpace", 
				 new PrimitiveTypeFormatter(mObject.mCSpace)));
		
		addProperty(new LeafProperty
				("de.dorrevia.mtext.afpbox.foca.sf.FontIndex.FNIRepeatingGroup.mBaselineOffset", 
				 new PrimitiveTypeFormatter(mObject.mBaselineOffset)));
	}	
}
