package de.dorrevia.fontbox.ttf;

/**
 * A digital signature table in a true type font.
 */
public class DigitalSignatureTable extends TTFTable {
    /**
     * Tag to identify this table.
     */
    public static final String TAG = "DSIG";

}
