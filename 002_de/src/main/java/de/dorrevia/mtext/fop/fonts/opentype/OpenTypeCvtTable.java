package de.dorrevia.mtext.fop.fonts.opentype;

/**
 * Control Value Table (CVT)
 */
public class OpenTypeCvtTable extends OpenTypeTable
{
	/** Fixed name of the table. */
	public static final String TABLE_TAG = "cvt ";

	/**
	 * Ctor.
	 */
	public OpenTypeCvtTable()
	{
		// Tags are four characters long, so this name carries a trailing space.
		super( TABLE_TAG );
	}
}
