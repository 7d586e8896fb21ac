package de.dorrevia.mtext.fop.render.pcl.fonts;

import java.util.ArrayList;
import java.util.Set;

/**
 * This class is used by the PCL printer definitions to describe
 * more attributes of the typefaces (in general: internal and socket fonts) 
 * than it is already done by the font families and styles themselves. 
 * This information can be extracted from the PCL typefaces in respect of the 
 * in general more restrictive font family/style concept of FOP.
 */
public class PCLTypefaceInfo
{
	/**
	 * Must be declared before the registered instances below, because static fields initialise in
	 * textual order and the constructor adds to this list.
	 */
	private static final ArrayList<PCLTypefaceInfo> smInfos = new ArrayList<PCLTypefaceInfo>();

	public static PCLTypefaceInfo UNIVERS = new PCLTypefaceInfo( "Univers", 4148, true, true );

	public static PCLTypefaceInfo CG_TIMES = new PCLTypefaceInfo( "CG Times", 4101, true, true );

	public static PCLTypefaceInfo STICK_FONT = new PCLTypefaceInfo( "Stick font", 48, false, true );
	
	public static PCLTypefaceInfo TIMES = new PCLTypefaceInfo( "Times", 16901, true, true );
	
	public static PCLTypefaceInfo ARIAL = new PCLTypefaceInfo( "Arial", 16602, true, true );

	/**
	 * Shares typeface value 16602 with ARIAL, so two names map to the same typeface value.
	 */
	public static PCLTypefaceInfo HELVETICA = new PCLTypefaceInfo( "Helvetica", 16602, true, true );

	public static PCLTypefaceInfo COURIER = new PCLTypefaceInfo( "Courier", 4099, false, true );
	
	private final String mName;
	private final int mValue;
	private final boolean mProportional;

	/**
	 * Returns the default type face, the stick font.
	 */
	public static PCLTypefaceInfo getDefaultTypeface()
	{
		return STICK_FONT;
	}
	
	/**
	 * Returns the first registered info whose name is in the set, in declaration order. Infos made
	 * with the public constructor are never found. An empty or unmatched set yields the stick
	 * font.
	 */
	public static PCLTypefaceInfo fromFamilyNames( Set<String> familyNames )
	{
		for( PCLTypefaceInfo item : smInfos )
		{
			if( familyNames.contains( item.getName() ) )
			{
				return item;
			}
		}
		
		return getDefaultTypeface();
	}
	
	/**
	 * Creates a new instance with the given data without registering it.<br/>
	 * It can be used by external code to create custom/extended infos.
	 * @param name The name of the typeface.
	 * @param value The typeface value.
	 * @param proportional Proportional?
	 */
	public PCLTypefaceInfo( String name, int value, boolean proportional )
	{
		// Not registered, so fromFamilyNames never returns this instance.
		this( name, value, proportional, false );
	}
	
	private PCLTypefaceInfo( String name, int value, boolean proportional, boolean register )
	{
		mName = name;
		mValue = value;
		mProportional = proportional;
		
		if( register )
		{
			smInfos.add( this );
		}
	}

	public String getName()
	{
		return mName;
	}
	
	public int getValue()
	{
		return mValue;
	}
	
	public boolean isProportional()
	{
		return mProportional;
	}
}
