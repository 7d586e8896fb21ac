package de.dorrevia.mtext.fop.fonts.opentype;

import de.dorrevia.mtext.fop.util.LoadableObject;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

/**
 * Represents the 'name' table.
 */
public class OpenTypeNameTable extends OpenTypeEncodingTable {

    /** OpenType 'name' table. */
    public final static String TABLE_TAG = "name";

    /** Number of name records */
    private TTFUShortValue mCount = new TTFUShortValue(0);

    /** Offset to start of string storage */
    private TTFUShortValue mStringOffset = new TTFUShortValue(0);

    /**
     * The names (as <code>NameRecord</code>s) sorted after their start-offsets
     * and the size of their data-block.
     */
    private ArrayList<NameRecord> mNameRecords = new ArrayList<NameRecord>();

    /**
     * Represents the identifying part (platform-, encoding-, language- and
     * name-ID) of a name-record entry in the beginning of the 'name'-table.
     */
    protected static class NameRecordBase extends OpenTypeFontObject implements Comparable {

        /** Platform ID */
        private TTFUShortValue mPlatformID = new TTFUShortValue(0);

        /** Encoding ID */
        private TTFUShortValue mEncodingID = new TTFUShortValue(0);

        /** Language ID */
        private TTFUShortValue mLanguageID = new TTFUShortValue(0);

        /** Name ID */
        private TTFUShortValue mNameID = new TTFUShortValue(0);

        /**
         * Constructor called from the load-method
         */
        protected NameRecordBase() {
            super();
        }

        /**
         * Copy-Constructor.
         * Initializes the values of this name-record entry as a copy
         * of the other one.
         */
        protected NameRecordBase(NameRecordBase other) {
            // Only the four IDs are copied; the cached platform, encoding and name objects are
            // derived again lazily from these values.
            mPlatformID.setValue(other.mPlatformID.getValue());
            mEncodingID.setValue(other.mEncodingID.getValue());
            mLanguageID.setValue(other.mLanguageID.getValue());
            mNameID.setValue(other.mNameID.getValue());
        }

        /**
         * @see OpenTypeFontObject#doGetStreamFormat()
         */
        @Override
        protected LoadableObject[] doGetStreamFormat() {
            return new LoadableObject[] {
                    mPlatformID, mEncodingID, mLanguageID, mNameID
            };
        }

        /**
         * @see Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals(Object o) {
            // Compares the same four IDs as compareTo, so equality agrees with the sort order the
            // TreeMap in doSave relies on.
            NameRecordBase other = (NameRecordBase)o;
            return mPlatformID.getValue() == other.mPlatformID.getValue()
                    && mEncodingID.getValue() == other.mEncodingID.getValue()
                    && mLanguageID.getValue() == other.mLanguageID.getValue()
                    && mNameID.getValue() == other.mNameID.getValue();
        }

        /**
         * @see Comparable#compareTo(java.lang.Object)
         */
        public int compareTo(Object o) {
            NameRecordBase other = (NameRecordBase) o;
            // Order is platform, then encoding, then language, then name ID; doSave writes the
            // entry table in this order.
            if (mPlatformID.getValue() < other.mPlatformID.getValue()) {
                return -1;
            } else if (mPlatformID.getValue() > other.mPlatformID.getValue()) {
                return 1;
            } else if (mEncodingID.getValue() < other.mEncodingID.getValue()) {
                return -1;
            } else if (mEncodingID.getValue() > other.mEncodingID.getValue()) {
                return 1;
            } else if (mLanguageID.getValue() < other.mLanguageID.getValue()) {
                return -1;
            } else if (mLanguageID.getValue() > other.mLanguageID.getValue()) {
                return 1;
            } else if (mNameID.getValue() < other.mNameID.getValue()) {
                return -1;
            } else if (mNameID.getValue() > other.mNameID.getValue()) {
                return 1;
            } else {
                return 0;
            }
        }

        /**
         * Enumeration of the possible name-IDs as defined in the
         * OpenType specification.
         */
        public static class NameID extends LoadableObject.SymbolicValueBase {

            /** Buffer for the registered possible name-IDs */
            private static HashMap<Object, NameID> NAME_IDS = new HashMap<Object, NameID>(10);

            /**
             * NAME_IDS is declared above these constants because static fields initialise in
             * textual order; declared below, the constants would receive a null map and not be
             * registered. IDs 11 and 15 have no constant here.
             */
            public static final NameID COPYRIGHT = new NameID(0, "Copyright", NAME_IDS);
            public static final NameID FONT_FAMILY = new NameID(1, "Font Family", NAME_IDS);
            public static final NameID FONT_SUBFAMILY = new NameID(2, "Font Subfamily", NAME_IDS);
            public static final NameID UNIQUE_FONT_ID = new NameID(3, "Unique font identifier", NAME_IDS);
            public static final NameID FULL_NAME = new NameID(4, "Full font name", NAME_IDS);
            public static final NameID VERSION = new NameID(5, "Version", NAME_IDS);
            public static final NameID POSTSCRIPT_NAME = new NameID(6, "Postscript name", NAME_IDS);
            public static final NameID TRADEMARK = new NameID(7, "Trademark", NAME_IDS);
            public static final NameID MANUFACTURER = new NameID(8, "Manufacturer", NAME_IDS);
            public static final NameID DESIGNER = new NameID(9, "Designer", NAME_IDS);
            public static final NameID DESCRIPTION = new NameID(10, "Description", NAME_IDS);
            public static final NameID VENDOR_URL = new NameID(12, "Vendor URL", NAME_IDS);
            public static final NameID LICENSE = new NameID(13, "License Description", NAME_IDS);
            public static final NameID LICENSE_URL = new NameID(14, "License Info URL", NAME_IDS);
            public static final NameID PREFERRED_FAMILY = new NameID(16, "Preferred Family", NAME_IDS);
            public static final NameID PREFERRED_SUBFAMILY = new NameID(17, "Preferred Subfamily", NAME_IDS);
            public static final NameID COMPATIBLE_FULL = new NameID(18, "Compatible Full name", NAME_IDS);
            public static final NameID SAMPLE = new NameID(19, "Sample text", NAME_IDS);
            public static final NameID POSTSCRIPT_CID = new NameID(20, "PostScript CID findfont name", NAME_IDS);
            public static final NameID WWS_FAMILY = new NameID(21, "WWS Family", NAME_IDS);
            public static final NameID WWS_SUBFAMILY = new NameID(22, "WWS Subfamily", NAME_IDS);

            /** The string of this ID */
            private String mNameString;

            /**
             * Translates the given value into the equivalent symbolic name ID.
             * If no symbolix value exists for the given ID, a corresponding
             * symbolic value instance will be created.
             * @param value
             * @return the symbolic value wrapping the given value
             */
            public static NameID translate(int value) {
                // Only the registered constants above can be found here.
                NameID translated = (NameID) LoadableObject.SymbolicValueBase.translate(
                        value, NAME_IDS);
                if (null != translated) {
                    return translated;
                } else {
                    // Unknown IDs get a new instance named after the number; it is not registered,
                    // so every call creates another one.
                    return new NameID(value);
                }
            }

            /**
             * Create an new symbolic name-ID for the given value and
             * a default name-string.
             * @param value
             */
            public NameID(int value) {
                this(value, String.valueOf(value));
            }

            /**
             * Create an new symbolic name-ID for the given value and
             * the given name-string.
             * @param value
             * @param name The name of the value
             */
            public NameID(int value, String name) {
                // Public constructors pass no map, so only the constants declared above are
                // registered.
                this(value, name, null);
            }

            /**
             * Constructor used to implement the others.
             * Internal constructor which registers the created name-ID.
             * @param value
             * @param name The name of the value
             * @param regMap If not <code>null</code>, the map into which
             *  this new name-ID will be registerd
             */
            private NameID(int value, String name, HashMap<Object, NameID> regMap) {
                super(value, regMap);
                mNameString = name;
            }

            /**
             * Return the string for this name-ID
             * @return the name of the ID
             */
            public String getName() {
                return mNameString;
            }
        }

        /** The platform-ID of this record */
        private PlatformID mPlatform = null;
        /**
         * Returns the platform-ID of this record
         * @return the platform-ID
         */
        public PlatformID getPlatformID() {
            if (null == mPlatform) {
                // Computed once and kept until onLoad clears it.
                mPlatform = PlatformID.translate(mPlatformID.getValue());
            }
            return mPlatform;
        }

        /** The encoding */
        private EncodingID mEncoding = null;
        /**
         * Returns the character-encoding for this name-record.
         * The encoding depends on the platform of this name-record.
         * @return the encoding
         */
        public EncodingID getEncodingID() {
            // Encoding IDs are interpreted per platform, so the platform is resolved first.
            if (null == mEncoding) {
                mEncoding = getPlatformID().translateEncoding(mEncodingID.getValue());
            }
            return mEncoding;
        }

        /** The encoding-string */
        private String mEncodingString = null;
        /**
         * Returns the character-encoding-string for this name-record.
         * The encoding depends on the platform of this name-record.
         * @return the encoding
         */
        public String getEncoding() {
            if (null == mEncodingString) {
                // Throws when the encoding has no charset; the failure is not cached, so every
                // call throws again.
                mEncodingString = getEncodingID().getCharset();
                if (null == mEncodingString) {
                    throw new RuntimeException(
                            "The encoding '"
                            + getEncodingID().getEncodingName()
                            + "' of the platform '"
                            + getPlatformID().getPlatformName()
                            + "' is not supported.");
                }
            }
            return mEncodingString;
        }

        /** The name */
        private NameID mName = null;
        /**
         * Returns the name of this name-record.
         * @return the name
         */
        public NameID getNameID() {
            if (null == mName) {
                mName = NameID.translate(mNameID.getValue());
            }
            return mName;
        }

        /**
         * Signalizes the given <code>TTFFileReader</code> that this
         * object has been completely loaded. Resets the cached values
         * derived from the loaded IDs.
         * @param  in The <code>TTFFileReader</code> from which this object
         *  has been loaded
         * @throws IOException if an I/O-error occures
         */
        @Override
        protected void onLoad(TTFFileReader in) throws IOException {
            // Loading replaces the four IDs, so values derived from the previous IDs must be
            // dropped.
            super.onLoad(in);
            mPlatform = null;
            mEncoding = null;
            mEncodingString = null;
            mName = null;
        }

    }

    /**
     * Represents a name-record entry in the beginning of the 'name'-table
     * which contains information about where the text to associate with
     * this name-entry is located.
     */
    protected static class NameRecordEntry extends NameRecordBase {

        /** Size of the text of this name-record */
        private TTFUShortValue mLength = new TTFUShortValue(0);

        /** Offset into the names area at which this names string is located */
        private TTFUShortValue mOffset = new TTFUShortValue(0);

        /**
         * Constructor
         */
        public NameRecordEntry() {
            super();
        }

        /**
         * Constructor.
         * Initializes the values of this name-record entry as a copy
         * of the other one.
         */
        public NameRecordEntry(NameRecordBase other) {
            super(other);
        }

        /**
         * @see OpenTypeFontObject#doGetStreamFormat()
         */
        @Override
        protected LoadableObject[] doGetStreamFormat() {
            // Six unsigned 16-bit fields in this order: four IDs, length, offset, 12 bytes per
            // entry.
            return joinObjectArrays(
                    super.doGetStreamFormat(),
                    new LoadableObject[] {
                            mLength, mOffset
            });
        }

        /**
         * Return the length-value
         * @return the length
         */
        public int getLength() {
            return mLength.getValue();
        }

        /**
         * Return the offset-value
         * @return the offset
         */
        public int getOffset() {
            return mOffset.getValue();
        }

        /**
         * Sets the offset for saving
         * @param offset
         * @return this table entry
         */
        public NameRecordEntry setOffset(int offset) {
            mOffset.setValue(offset);
            return this;
        }

        /**
         * Sets the length for saving
         * @param length
         * @return this table entry
         */
        public NameRecordEntry setLength(int length) {
            mLength.setValue(length);
            return this;
        }

    }

    /**
     * An entry of the name-table, contains the string of this name-entry.
     */
    protected static class NameRecord extends OpenTypeFontObject {

        /** The text of the name-entry */
        private TTFStringValue mStringData;

        /** The encoding of this entry */
        private String mEncoding = null;

        /** The text of the name-entry, or <code>null</code> if it has not been loaded yet */
        private String mString = null;

        /** List of the names which share this name-record, or <code>null</code> if created by the default constructor */
        private final List<NameRecordEntry> mEntries;

        /**
         * @see OpenTypeFontObject#doGetStreamFormat()
         */
        @Override
        protected LoadableObject[] doGetStreamFormat() {
            return new LoadableObject[] { mStringData };
        }

        /**
         * Constructor called from the load-method
         */
        public NameRecord() {
            mEntries = null;
        }

        /**
         * Constructor - initializes the string-value of this entry
         * from the given name-entry
         */
        public NameRecord(NameRecordEntry entry, List<NameRecordEntry> entries) {
            // The string value is sized to the entry's length so that loading reads exactly that
            // many bytes. getEncoding throws for an unsupported encoding, which aborts loading the
            // whole table.
            mStringData = new TTFStringValue(entry.getLength());
            mEncoding = entry.getEncoding();
            mEntries = entries;
        }

        /**
         * Signalizes the given <code>TTFFileReader</code> that this
         * object has been completely loaded. Decodes the loaded string
         * data with the encoding of this entry.
         * @param  in The <code>TTFFileReader</code> from which this object
         *  has been loaded
         * @throws IOException if an I/O-error occures
         */
        @Override
        public void onLoad(TTFFileReader in) throws IOException {
            super.onLoad(in);
            // Only the default constructor leaves mEncoding null; the raw value is then taken
            // without a charset.
            mString = (null == mEncoding
                    ? mStringData.getValue()
                    : mStringData.getValue(mEncoding));
        }

        /**
         * Return the string-value of this entry.
         * Can only be used after the <code>onLoad</code>-method has been called.
         * @return the name of this entry
         */
        public String getString() {
            // Stays null until onLoad has run.
            return mString;
        }

        /**
         * Returns the list of the names which share this name
         * @return the list of <code>NameRecordEntry</code> objects
         */
        public List<NameRecordEntry> getEntries() {
            return mEntries;
        }

    }

    /**
     * Constructor.
     * Used when no font has yet been loaded
     */
    public OpenTypeNameTable() {
        super(TABLE_TAG, new TTFUShortValue(0));
    }

    /**
     * @see OpenTypeEncodingTable#doGetStreamFormat()
     */
    @Override
    protected LoadableObject[] doGetStreamFormat() {
        return joinObjectArrays(
                super.doGetStreamFormat(),
                new LoadableObject[] {
                        mCount, mStringOffset
                });
    }

    /** The name-records mapped by their name-IDs */
    private HashMap<NameRecordBase.NameID, NameRecord> mNamesIdx = new HashMap<NameRecordBase.NameID, NameRecord>(20);

    /**
     * Key-class used to mack sure that a name-record will be loaded only once
     */
    private static class OffsetKey implements Comparable {

        /** Start offset of the bunch of data */
        private int mOffset;

        /** Length of the bunch of data */
        private int mLength;

        /**
         * Constructor
         * @param offset The start offset of the data of the name-record
         * @param length The length of the name-record
         */
        public OffsetKey(int offset, int length) {
            mOffset = offset;
            mLength = length;
        }

        /**
         * @see Comparable#compareTo(java.lang.Object)
         */
        public int compareTo(Object o) {
            // Keys are matched only through compareTo, as in the TreeMap of doLoad; equals and
            // hashCode stay identity-based.
            OffsetKey other = (OffsetKey)o;
            if (mOffset < other.mOffset) {
                return -1;
            } else if (mOffset > other.mOffset) {
                return 1;
            } else if (mLength < other.mLength) {
                return -1;
            } else if (mLength > other.mLength) {
                return 1;
            } else {
                return 0;
            }
        }

    }

    /**
     * Number of name-entries of this 'name'-table which share their
     * string with a previously read entry
     */
    private int mSharedStrings = 0;

    /** Name record entry used to similate a real one */
    private static final NameRecordEntry EMPTY_ENTRY = new NameRecordEntry();

    /** The 'loaded' data of this table (for writing back the table 'as is'), */
    private byte[] mLoadData = null;

    /**
     * @see OpenTypeFontObject#doLoad(TTFFileReader)
     */
    @Override
    protected LoadableObject doLoad(TTFFileReader in) throws IOException {
        // read all of the data of the 'name'-table
        int loadLength = (int) getLoadLength();
        // The whole table is buffered so doSave can write the bytes back unchanged and the strings
        // can be reached by seeking within the buffer. A short read raises EOFException.
        mLoadData = new byte[loadLength];
        if (in.read(mLoadData) < loadLength) {
            throw new EOFException();
        }

        // re-read from the buffer
        TTFFileReader inBuffer = new TTFFileReader(new ByteArrayInputStream(mLoadData));
        // Buffer positions are relative to the table start, since the buffer begins at the table's
        // first byte.
        int startOffset = 0;

        // initialize the name-table header and already read into the buffer
        if (super.doLoad(inBuffer) != this) {
            // The header fields listed by doGetStreamFormat are read from the buffer first; the
            // loops below depend on mCount and mStringOffset.
            throw new OpenTypeIOException(
                    "Internal error - loaded another object than this!");
        }

        // clear the map of the name-records of this table
        mNamesIdx.clear();

        mNameRecords.clear();

        // folds down the entries, so that they don't get loaded more than once
        mSharedStrings = 0;
        // Cleared because the entry count and mSharedStrings change with this load.
        mEntryTableSize = null;
        TreeMap<OffsetKey, ArrayList< NameRecordEntry >> entries =
                new TreeMap<OffsetKey, ArrayList<NameRecordEntry>>();
        // mCount bounds the entries read; zero leaves the table without records.
        for (int idxEntry = 0; idxEntry < mCount.getValue(); ++idxEntry) {
            NameRecordEntry entry = new NameRecordEntry();
            entry.load(inBuffer);
            // Entries with identical offset and length share one key: three entries at offset 40,
            // length 20 cause one string read and add 2 to mSharedStrings.
            OffsetKey key = new OffsetKey(entry.getOffset(), entry.getLength());
            ArrayList<NameRecordEntry> listEntries = entries.get(key);
            if (null == listEntries) {
                // this is the first name-entry referencing the given text
                listEntries = new ArrayList<NameRecordEntry>(5);
                entries.put(key, listEntries);
            } else {
                mSharedStrings += 1;
            }
            listEntries.add(entry);
        }

        // now load the name-records from the buffer
        startOffset += mStringOffset.getValue();
        // The TreeMap iterates by offset then length, so mNameRecords ends up in ascending offset
        // order.
        for (ArrayList<NameRecordEntry> listEntries: entries.values()) {

            OpenTypeNameTable.NameRecord record = null;
            // Each entry maps its name ID to the shared record. A later record with the same name
            // ID, such as one for another platform or language, replaces the earlier one in
            // mNamesIdx.
            for (NameRecordEntry entry: listEntries) {

                // read the string of the name in the encoding of its entry
                if (null == record) {

                    // The first entry of a group decides the encoding for every entry sharing this
                    // string.
                    record = new NameRecord(entry, listEntries);
                    inBuffer.seek(startOffset + entry.getOffset());
                    record.load(inBuffer);

                }

                // map the name-ID to the record
                mNamesIdx.put(entry.getNameID(), record);

            }

            // One record per distinct offset and length; never null, since every list holds at
            // least one entry.
            mNameRecords.add(record);
        }

        return this;
    }

    /** Size of the 'entry table', or <code>null</code> if it has to be recalculated */
    private Integer mEntryTableSize = null;

    /**
     * Return the size of the 'entry table'
     * @return the size of the entry table
     */
    private int getEntryTableSize() {
        // Example: 5 records with 2 shared strings give 7 entries of 12 bytes, 84 bytes after the
        // header.
        if (null == mEntryTableSize) {

            // size of the header plus one entry per name-entry
            mEntryTableSize = super.doGetSize()
                    + EMPTY_ENTRY.getSize() * (mNameRecords.size() + mSharedStrings);

        }

        return mEntryTableSize;
    }

    /**
     * @see OpenTypeFontObject#doSave(TTFFileWriter)
     */
    @Override
    protected void doSave(TTFFileWriter out) throws IOException {

        // A completed doLoad leaves mLoadData set, so a loaded table is written back byte for
        // byte.
        if (null != mLoadData) {
            // if the table has not been modified, then write the original data
            out.write(mLoadData);
        } else {

            // calculate name-offset
            mStringOffset.setValue(getEntryTableSize());

            // mStringOffset has to be set before this call, because the header written here
            // contains it.
            super.doSave(out);

            // now sort the entries by platform-, encoding-, language- and
            // name-ID, then write them out. The entries in the entry-table
            // must now be written in the sort order.
            TreeMap<NameRecordBase, NameRecordEntry> entries =
                    new TreeMap<NameRecordBase, NameRecordEntry>();

            // assign the string offsets of the name-records
            int stringOffset = 0;
            // Offsets are assigned in mNameRecords order, each string directly after the previous
            // one: sizes 10 and 6 give offsets 0 and 10. All entries sharing a record get the same
            // offset and length.
            for (NameRecord record: mNameRecords) {

                int recordSize = record.getSize();

                List<NameRecordEntry> recordEntries = record.getEntries();
                for (NameRecordEntry entry: recordEntries) {

                    // write the entry into the table
                    entry.setOffset(stringOffset).setLength(recordSize);

                    // entries with equal IDs replace each other, so only
                    // one of them is written
                    entries.put(entry, entry);

                }

                stringOffset += recordSize;
            }

            // write the name-entry table
            for (NameRecordEntry entry: entries.values()) {
                entry.save(out);
            }

            // Strings must be written in the same order in which their offsets were assigned
            // above.
            for (NameRecord record: mNameRecords) {
                record.save(out);
            }
        }

    }

    /**
     * @see OpenTypeFontObject#doGetSize()
     */
    @Override
    protected final int doGetSize() {
        // Has to agree with doSave: the buffered bytes when loaded, otherwise the entry table plus
        // all strings.
        if (null != mLoadData) {
            // if the table has not been modified, then the size of the original data
            return mLoadData.length;
        } else {

            // calculate size of all already loaded strings
            int size = getEntryTableSize();
            for (NameRecord record: mNameRecords) {
                size += record.getSize();
            }

            return size;
        }
    }

    /**
     * Returns the full-name of a font, or <code>null</code> if this font table
     * does not contain such an entry.
     * @return the full-name
     */
    public String getFullName() {
        // With several records for the full name, the one put last during doLoad is returned.
        NameRecord name = mNamesIdx.get(NameRecordBase.NameID.FULL_NAME);
        if (null == name) {
            return null;
        } else {
            return name.getString();
        }
    }

}
