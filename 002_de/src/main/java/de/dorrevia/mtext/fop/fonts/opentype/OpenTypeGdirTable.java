package de.dorrevia.mtext.fop.fonts.opentype;

/**
 * The Open Type 'gdir' table.
 *
 */
public class OpenTypeGdirTable extends OpenTypeTable {
	/**
	 * Table tags are case-sensitive four-character codes, so keep this lowercase.
	 */
	public static final String TABLE_TAG = "gdir";
	
	public OpenTypeGdirTable() {
        super(TABLE_TAG);
    }
}
