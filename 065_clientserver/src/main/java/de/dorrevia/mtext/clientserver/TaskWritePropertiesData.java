package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.util.MultiProperties;

import java.io.ObjectStreamField;

public class TaskWritePropertiesData extends TaskDocumentOpData
{
    /**
     * Null until setProperties or readFromStreamParser assigns it.
     */
    protected MultiProperties mProperties;
    protected boolean mIgnoreExisting = false;

    /**
     * Java serialization writes only the fields listed here by default, so the names must stay in
     * step with the fields above.
     */
    private static final ObjectStreamField[] serialPersistentFields = {
        new ObjectStreamField("mProperties", MultiProperties.class),
        new ObjectStreamField("mIgnoreExisting", boolean.class) };
    
    public TaskWritePropertiesData()
    {
        super(14);
    }

    public MultiProperties getProperties()
    {
        return mProperties;
    }

    public void setProperties(MultiProperties value)
    {
        mProperties = value;
    }

    /**
     * @return <code>true</code> if already existing properties values will be
     *         ignored, else the values are overwritten by values contained in
     *         the properties (default=<code>false</code>).
     */
    public boolean ignoreExisting()
    {
        return mIgnoreExisting;
    }

    /**
     * Defines whether already existing properties values will be ignored or not.
     *
     * @param flag <code>false</code> (default) to overwrite already existing
     *             properties values, or <code>true</code> if already existing
     *             properties values should be ignored.
     */
    public void setIgnoreExisting(boolean flag)
    {
        mIgnoreExisting = flag;
    }

    /**
     * Order matches writeToStreamParser: properties first, then the ignore flag, after the
     * superclass fields.
     */
    @Override
    public void readFromStreamParser(StreamParser parser) throws StreamParserException
    {
        super.readFromStreamParser(parser);
        mProperties = parser.readPropertiesData();
        mIgnoreExisting = parser.readBooleanData();
    }

    @Override
    public void writeToStreamParser(StreamParser parser) throws StreamParserException
    {
        super.writeToStreamParser(parser);
        parser.writePropertiesData(mProperties);
        parser.writeBooleanData(mIgnoreExisting);
    }

    @Override
    public int getStreamParseableId()
    {
        return 1022;
    }
}
