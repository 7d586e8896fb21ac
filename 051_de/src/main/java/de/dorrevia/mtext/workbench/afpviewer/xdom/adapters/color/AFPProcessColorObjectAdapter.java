/*
 * Describes an AFP process color as a named node with three leaf properties read from the wrapped
 * object. The color space goes through an enum formatter, while the component bit sizes and the
 * color value are byte arrays shown as hex dumps.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.color;

import de.dorrevia.mtext.afpbox.color.AFPProcessColor;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.ObjectAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.ByteArrayFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.formatters.EnumFormatter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.HexDumpLeafProperty;
import de.dorrevia.mtext.workbench.afpviewer.xdom.property.LeafProperty;

public class AFPProcessColorObjectAdapter  extends ObjectAdapter<AFPProcessColor> 
{

	public AFPProcessColorObjectAdapter(final AFPProcessColor describedClass)
	{
		super(describedClass);
	}


	@Override
	public String getPropertyName() 
	{
		return "AFP Process Color";
	}


	@Override
	public String getPropertyValue() 
	{
		// No summary value is produced for this node; the color's content is exposed through the
		// child properties added in createProperties.
		return null;
	}


	@Override
	public void createProperties() 
	{
		addProperty(new LeafProperty
				("de.dorrevia.mtext.afpbox.color.AFPProcessColor.mColorSpace", 
				 new EnumFormatter(mObject.mColorSpace)));
		
		// The two byte-array fields use HexDumpLeafProperty rather than the plain LeafProperty
		// used for the color space.
		addProperty(new HexDumpLeafProperty
				("de.dorrevia.mtext.afpbox.color.AFPProcessColor.mBitsInComponents", 
				 new ByteArrayFormatter(mObject.mBitsInComponents)));
		
		addProperty(new HexDumpLeafProperty
				("de.dorrevia.mtext.afpbox.color.AFPProcessColor.mValue", 
				 new ByteArrayFormatter(mObject.mValue)));
	}	
}
