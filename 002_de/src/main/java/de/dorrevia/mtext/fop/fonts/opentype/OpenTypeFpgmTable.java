package de.dorrevia.mtext.fop.fonts.opentype;

/**
 * The Open Type 'fpgm' table (font program).
 *
 */
public class OpenTypeFpgmTable extends OpenTypeTable {
	/**
	 * Table tags are case-sensitive four-character codes, so keep this lowercase.
	 */
	public static final String TABLE_TAG = "fpgm";
	
	public OpenTypeFpgmTable() {
        super(TABLE_TAG);
    }
}
