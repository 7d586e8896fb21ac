/*
 * Describes one repeating group of a coded font index as a named node with five leaf properties
 * read from the wrapped group. The character set name, code page name, vertical size and
 * horizontal scale go through object formatters, and the section number goes through a primitive
 * formatter.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.foca.sf.codedfontindex;

import de.dorrevia.mtext.afpbox.foca.sf.CodedFontIndex;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.ObjectAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.PrimitiveTypeFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

public class CFIRepeatingGroupObjectAdapter  extends ObjectAdapter<CodedFontIndex.CFIRepeatingGroup> 
{

	public CFIRepeatingGroupObjectAdapter(final CodedFontIndex.CFIRepeatingGroup describedClass)
	{
		super(describedClass);
	}


	@Override
	public String getPropertyName() 
	{
		return "CFI Repeating Group";
	}


	@Override
	public String getPropertyValue() 
	{
		return null;
	}



	@Override
	public void createProperties() 
	{
		// Each key spells out the owning class and field as a plain string that the compiler does
		// not check, so a field rename must be mirrored here by hand. If mObject is null, this
		// first field access throws a NullPointerException and no property is added.
		addProperty(new LeafProperty
				("de.dorrevia.mtext.afpbox.foca.sf.CodedFontIndex.CFIRepeatingGroup.mCharacterSetName", 
				 new ObjectFormatter(mObject.mCharacterSetName)));
		
		
		addProperty(new LeafProperty
				("de.dorrevia.mtext.afpbox.foca.sf.CodedFontIndex.CFIRepeatingGroup.mCodePageName", 
				 new ObjectFormatter(mObject.mCodePageName)));
		
		
		addProperty(new LeafProperty
				("de.dorrevia.mtext.afpbox.foca.sf.CodedFontIndex.CFIRepeatingGroup.mVerticalSize", 
				 new ObjectFormatter(mObject.mVerticalSize)));
		
		
		addProperty(new LeafProperty
				("de.dorrevia.mtext.afpbox.foca.sf.CodedFontIndex.CFIRepeatingGroup.mHorizontalScale", 
				 new ObjectFormatter(mObject.mHorizontalScale)));
		
		
		addProperty(new LeafProperty
				("de.dorrevia.mtext.afpbox.foca.sf.CodedFontIndex.CFIRepeatingGroup.mSectionNumber", 
				 new PrimitiveTypeFormatter(mObject.mSectionNumber)));
		
	}	
}
