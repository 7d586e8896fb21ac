/*
 * Models the 'maxp' table as a versioned table whose stream format is the inherited version fields
 * followed by the glyph count. getVersionHandlers adds an OpenTypeMaxpTableV1 handler, whose
 * stream format appends further fields after that count.
 */
package de.dorrevia.mtext.fop.fonts.opentype;

import de.dorrevia.mtext.fop.util.LoadableObject;

/**
 * Represetns the 'maxp' table
 */
public class OpenTypeMaxpTable extends OpenTypeTableVersioned {

	/** Tag of the 'maxp' table */
	public final static String TABLE_TAG = "maxp";

    /** Number of glyphs */
    private TTFUShortValue mNumGlyphs = new TTFUShortValue(0);

	/**
	 * Constructor
	 */
	public OpenTypeMaxpTable() {
	    // The default table starts with version value 0x00005000; OpenTypeMaxpTableV1 passes its
	    // own version through the protected constructor.
	    this(new TTFLongValue(0x00005000));
	}

	/**
	 * Constructor
	 */
	protected OpenTypeMaxpTable(TTFLongValue version) {
		super(TABLE_TAG, version);
	}

    /**
     * @see de.dorrevia.mtext.fop.fonts.opentype.OpenTypeTableVersioned#getVersionHandlers()
     */
    @Override
    protected OpenTypeTableVersioned[] getVersionHandlers() {
        // Appends the version-1 handler after the handlers inherited from the superclass.
        return joinObjectArrays(
                super.getVersionHandlers(),
                new OpenTypeTableVersioned[] { new OpenTypeMaxpTableV1() });
    }

    /**
     * @see OpenTypeTableVersioned#doGetStreamFormat()
     */
    @Override
    protected LoadableObject[] doGetStreamFormat() {
        // The glyph count is streamed right after the inherited fields, so subclasses that append
        // fields place them after it.
        return joinObjectArrays(
                super.doGetStreamFormat(),
                new LoadableObject[] { mNumGlyphs });
    }

	/**
	 * Return number of glyphs
	 */
	public int getNumOfGlyphs() {
	    // Returns 0 until a value has been loaded into the glyph count.
	    return mNumGlyphs.getValue();
	}

}
