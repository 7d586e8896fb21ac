/*
 * Describes one code page index repeating group as a named node with four leaf properties. The
 * character GID goes through an object formatter, the use flags and code point through primitive
 * formatters, and the Unicode scalar values through a hex int-array formatter.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.foca.sf.codepageindex;

import de.dorrevia.mtext.afpbox.foca.sf.CodePageIndex;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.ObjectAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.IntArrayFormatterHex;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ObjectFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.PrimitiveTypeFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

public class CPIRepeatingGroupObjectAdapter  extends ObjectAdapter<CodePageIndex.CPIRepeatingGroup> 
{

	public CPIRepeatingGroupObjectAdapter(final CodePageIndex.CPIRepeatingGroup describedClass)
	{
		super(describedClass);
	}


	@Override
	public String getPropertyName() 
	{
		return "CPI Repeating Group";
	}


	@Override
	public String getPropertyValue() 
	{
		// No summary value is produced here; the group's content comes from the children added in
		// createProperties.
		return null;
	}



	@Override
	public void createProperties() 
	{
		addProperty(new LeafProperty
				("de.dorrevia.mtext.afpbox.foca.sf.CodePageIndex.CPIRepeatingGroup.mCharacterGID", 
				 new ObjectFormatter(mObject.mCharacterGID)));
		
		addProperty(new LeafProperty
				("de.dorrevia.mtext.afpbox.foca.sf.CodePageIndex.CPIRepeatingGroup.mCharacterUseFlags", 
				 new PrimitiveTypeFormatter(mObject.mCharacterUseFlags)));
		
		addProperty(new LeafProperty
				("de.dorrevia.mtext.afpbox.foca.sf.CodePageIndex.CPIRepeatingGroup.mCharacterCodePoint", 
				 new PrimitiveTypeFormatter(mObject.mCharacterCodePoint)));
		
		// The Unicode scalar values are passed as a whole array to a hex int-array formatter,
		// instead of to the single-value formatters used above.
		addProperty(new LeafProperty
				("de.dorrevia.mtext.afpbox.foca.sf.CodePageIndex.CPIRepeatingGroup.mUnicodeScalarValues", 
				 new IntArrayFormatterHex(mObject.mUnicodeScalarValues)));
	}	
}
