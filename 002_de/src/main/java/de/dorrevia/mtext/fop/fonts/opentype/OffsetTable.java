package de.dorrevia.mtext.fop.fonts.opentype;

import de.dorrevia.mtext.fop.util.LoadableObject;

import java.io.IOException;

public class OffsetTable extends OpenTypeFontObject
{
    /*
	 * Get offset table handlers for different font file formats
	 */
    protected OffsetTable[] getHandlers()
    {
        // A new set of handlers is built for each call, so no loaded state carries over between
        // loads.
        OffsetTable handlers[] = {
                new TrueTypeCollectionOffsetTable(),
                new TrueTypeOffsetTable(),
                new OpenTypeOffsetTable()
        };

        return handlers;
    }

    /*
	 * 0x00010000 or 0x74727565 for TrueType,
	 * 0x4F54544F for OpenType with CFF data,
	 * 0x74746366 for TrueType Collections
	 */
    private TTFLongValue mVersion = new TTFLongValue();

    public int getVersion()
    {
        return mVersion.getValue();
    }

    @Override
    protected LoadableObject[] doGetStreamFormat()
    {
        return new LoadableObject[] { this.mVersion };
    }

    public OffsetTable()
    {
        this(0);
    }

    public OffsetTable(int version)
    {
        this.setVersion(version);
    }

    private OffsetTable setVersion(int version)
    {
        this.mVersion.setValue(version);
        return this;
    }

    @Override
    protected LoadableObject doLoad(TTFFileReader in) throws IOException
    {
        // Reads only the version field. Its value decides which subclass reads the rest of the
        // table.
        mVersion.load(in); // Load current values to choose right object

        int sfntVersion = this.mVersion.getValue();

        // Choose handler for reading another table part
        OffsetTable handler = null;
        OffsetTable handlers[] = this.getHandlers();
        // The first handler whose version matches wins. Handlers that share a version are only
        // reached by their order in the array.
        for (OffsetTable current : handlers) {
            if (current.getVersion() == sfntVersion) {
                handler = current;
                break;
            }
        }
        if (null == handler) {
            throw new IOException("Unknown Open Type offset table version: '0x" +
                    Integer.toHexString(sfntVersion) + "'");
        }

        // The count of 1 skips the first stream-format entry, the version, which was already
        // consumed from the reader.
        return handler.doLoad(in, 1); // Move one value as version is already loaded
    }
}
