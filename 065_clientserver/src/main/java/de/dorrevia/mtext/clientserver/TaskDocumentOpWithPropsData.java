package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.util.MultiProperties;

/**
 * Document operation task data carrying properties and print parameters.
 */
public abstract class TaskDocumentOpWithPropsData extends TaskDocumentOpData
{
    /**
     * Both property sets may stay null until they are set or read from the stream.
     */
    protected MultiProperties mProperties;
    private MultiProperties mPrintParams;

    public TaskDocumentOpWithPropsData(int execId)
    {
        super(execId);
    }

    public MultiProperties getProperties()
    {
        return mProperties;
    }

    public void setProperties(MultiProperties properties)
    {
        mProperties = properties;
    }

    @Override
    public void readFromStreamParser(StreamParser parser) throws StreamParserException
    {
        super.readFromStreamParser(parser);
        // Read after all document-operation fields: properties first, then print parameters,
        // matching the write order.
        mProperties = parser.readPropertiesData();
        mPrintParams = parser.readPropertiesData();
    }

    @Override
    public void writeToStreamParser(StreamParser parser) throws StreamParserException
    {
        super.writeToStreamParser(parser);
        parser.writePropertiesData(mProperties);
        parser.writePropertiesData(mPrintParams);
    }

    /**
     * Get print parameters that should be passed to the printer.
     * @return MultiProperties object containing the parameters.
     */
    public MultiProperties getPrintParameters()
    {
        return mPrintParams;
    }
    
    /**
     * Set print parameters that should be passed to the printer.
     * @param value MultiProperties object containing the parameters.
     */
    public void setPrintParams(MultiProperties value)
    {
        mPrintParams = value;
    }
    
    /**
     * Set a single print parameter.
     * @param key Key for the parameter.
     * @param value value for the parameter.
     */
    public void setPrintParam(String key, String value)
    {
        // A null value with no map is a no-op, so no empty map is created. A null value otherwise
        // removes the key, and a non-null value creates the map on first use.
        if (mPrintParams == null) {
            if (value == null) return;
            mPrintParams  = new MultiProperties();
        }
        if (value == null) {
            mPrintParams.resetProperty(key);
        } else {
            mPrintParams.setProperty(key, value, true);
        }
    }
    
}
