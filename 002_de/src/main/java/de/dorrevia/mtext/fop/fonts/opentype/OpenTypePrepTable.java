/*
 * Represents the 'prep' table by its tag alone, declaring no fields of its own.
 */
package de.dorrevia.mtext.fop.fonts.opentype;

public class OpenTypePrepTable extends OpenTypeTable
{
    public static final String TABLE_TAG = "prep";
    
    public OpenTypePrepTable()
    {
        super(TABLE_TAG);
    }
}
