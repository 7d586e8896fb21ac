package de.dorrevia.mtext.fop.fonts.opentype;

import de.dorrevia.mtext.fop.util.LoadableObject;

/**
 * Represetns the 'loca' table
 */
public class OpenTypeLocaTable extends OpenTypeTableArray<LoadableObject> {
    /** Tag of the 'loca' table */
    public final static String TABLE_TAG = "loca";

    /** Offset-format short */
    public final static int FORMAT_SHORT_OFFSET = 0;

    /** Offset-format long */
    public final static int FORMAT_LONG_OFFSET = 1;

    /** Format */
    private int mFormat;

    /**
     * Constructor
     */
    public OpenTypeLocaTable() {
        // -1 marks the format as unset; createNewItem and getOffset throw until setFormat supplies
        // 0 or 1.
        this(-1);
    }

    /**
     * Constructor
     * @param format
     */
    public OpenTypeLocaTable(int format) {
        super(TABLE_TAG);
        mFormat = format;
    }

    /**
     * Sets the format of the 'loca' table.
     * The format may only be changed while the table contains no items.
     * @param format
     * @throws OpenTypeIOException
     */
    public OpenTypeLocaTable setFormat(int format) throws OpenTypeIOException {
        // Existing items were created with the old item type, so switching the format now would
        // leave them mismatched.
        if (getCount() > 0) {
            throw new OpenTypeIOException(
                    "Cannot change format of the 'loca' table which already contains items!");
        }

        // Stays -1 when no format was set before, which skips the size comparison below.
        int oldSize = -1;
        if (-1 != mFormat) {
            // calculate the size of the old table type
            oldSize = createNewItem().getSize();
        }

        mFormat = format;

        if (-1 != oldSize) {
            // see if the size of the items has changed
            if (createNewItem().getSize() != oldSize) {
                // if so, the size of the table has changed too
                invalidateSize();
            }
        }
        
        return this;
    }

    /**
     * @see OpenTypeTableArray#createNewItem()
     */
    @Override
    protected LoadableObject.StreamValue<TTFFileReader, TTFFileWriter> createNewItem() {
        try {
            switch(mFormat) {
            case -1:
                throw new OpenTypeIOException("Format of the 'loca' table not yet set!");
            case FORMAT_SHORT_OFFSET:
                return new OpenTypeFontObject.TTFUShortValue();
            case FORMAT_LONG_OFFSET:
                return new OpenTypeFontObject.TTFULongValue();
            default:
                throw new OpenTypeIOException("Unsupported format of the 'loca' table:\t'"+mFormat+"'");
            }
        } catch (OpenTypeIOException e) {
            // The override cannot declare the checked exception, so it is wrapped in an unchecked
            // one.
            throw new RuntimeException(e);
        }
    }

    /**
     *
     * @see OpenTypeTableArray#uniformEntrySize()
     */
    @Override
    protected boolean uniformEntrySize() {
        return true;
    }

    /**
     * Gets the offset of the given glyph
     */
    public long getOffset(int idx) throws OpenTypeIOException {
        switch(mFormat) {
        case -1:
            throw new OpenTypeIOException("Format of the 'loca' table not yet set!");
        case FORMAT_SHORT_OFFSET:
            // Short entries hold half the byte offset: a stored 256 yields offset 512.
            return ((TTFUShortValue)mTableItems[idx]).getValue() * 2;
        case FORMAT_LONG_OFFSET:
            return ((TTFULongValue)mTableItems[idx]).getValue();
        default:
            throw new OpenTypeIOException("Unsupported format of the 'loca' table:\t'"+mFormat+"'");
        }
    }

}
