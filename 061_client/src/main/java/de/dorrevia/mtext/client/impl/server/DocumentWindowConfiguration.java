/*
 * Stores document-window settings as keyed entries of the inherited configuration, each getter
 * supplying its own default when a key is absent. The stream methods write the superclass data and
 * then every setting in one fixed order; reading consumes the same order and stores each value
 * back through its setter. Because the getters' defaults are what gets written, a key that was
 * never set comes back set to that default after a round trip. completeLoginInformation fills
 * login data only where no value is stored yet.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.clientserver.StreamParseable;
import de.dorrevia.mtext.clientserver.StreamParser;
import de.dorrevia.mtext.clientserver.StreamParserException;

/**
 * Services or macros can pass some configuration data when e. g. opening a view of a document.
 * 
 */
public class DocumentWindowConfiguration extends ConfigurationImpl implements StreamParseable
{
	/**
	 * An absent name defaults to "", unlike the bookmark and model-locating getters, which default
	 * to null.
	 */
	public String getExecuteProcedureName()
	{
		return getStringValue("executeProcedureName", "");
	}
	
	public void setExecuteProcedureName(String value)
	{
		put("executeProcedureName", value);
	}

	/**
	 * Returns null when no parameters were stored.
	 */
	public Object[] getExecuteProcedureParameters()
	{
		return getArrayValue("executeProcedureParameters", null);
	}
	
	public void setExecuteProcedureParameters(Object[] value)
	{
		put("executeProcedureParameters", value);
	}

	public String getLocatePosition()
	{
		return getStringValue("locatePosition", "");
	}
	
	public void setLocatePosition(String value)
	{
		put("locatePosition", value);
	}

	/**
	 * The Integer form lets null mean "no index set"; the stream methods write it as an object so
	 * that null survives.
	 */
	public Integer getBookmarkIndex()
	{
		return getIntegerValue("bookmarkIndex", null);
	}
	
	public void setBookmarkIndex(Integer value)
	{
		put("bookmarkIndex", value);
	}

	public String getBookmarkName()
	{
		return getStringValue("bookmarkName", null);
	}
	
	public void setBookmarkName(String value)
	{
		put("bookmarkName", value);
	}

	public Integer getLocateModelIndex()
	{
		return getIntegerValue("locateModelIndex", null);
	}
	
	public void setLocateModelIndex(Integer value)
	{
		put("locateModelIndex", value);
	}

	public String getLocateModelName()
	{
		return getStringValue("locateModelName", null);
	}
	
	public void setLocateModelName(String value)
	{
		put("locateModelName", value);
	}

    public String getLocateModelSelection()
    {
        return getStringValue("locateModelSelection", null);
    }

    public void setLocateModelSelection(String value)
    {
        put("locateModelSelection", value);
    }

	public boolean isSandboxMode()
	{
		return getBooleanValue("sandboxMode", false);
	}

	public void setSandboxMode(boolean value)
	{
		put("sandboxMode", value);
	}

    public boolean isRequiredCS()
    {
        return getBooleanValue("requiredCS", false);
    }

    public void setRequiredCS(boolean value)
    {
        put("requiredCS", value);
    }

	public boolean isRequiredLocalModelCache()
	{
		return getBooleanValue("requiredLocalModelCache", false);
	}

	public void setRequiredLocalModelCache(boolean value)
	{
		put("requiredLocalModelCache", value);
	}

    public boolean isRequiredPrinterDefinition()
    {
        return getBooleanValue("requiredPrinterDefinition", false);
    }

    public void setRequiredPrinterDefinition(boolean value)
    {
        put("requiredPrinterDefinition", value);
    }

    public boolean isRequiredComponents()
    {
        return getBooleanValue("requiredComponents", false);
    }
    
    public void setRequiredComponents(boolean value)
    {
    	put("requiredComponents", value);
    }
    
    public boolean isRequiredINIConfiguration()
    {
        return getBooleanValue("requiredINIConfiguration", false);
    }

	public void setRequiredINIConfiguration(boolean value)
	{
	    put("requiredINIConfiguration", value);
	}

	public String getLoginID()
	{
		return getStringValue("loginId", null);
	}
	
	public void setLoginID(String value)
	{
		put("loginId", value);
	}

	public String getLoginPassword()
	{
		return getStringValue("loginPwd", null);
	}

	public void setLoginPassword(String value)
	{
		put("loginPwd", value);
	}

	public boolean isCloseDocument()
	{
	    return getBooleanValue("closeDocument", false);
	}

    /**
     * Lets the caller choose the result when the key is absent; the no-argument form uses false.
     */
    public boolean isCloseDocument(boolean defaultValue)
    {
        return getBooleanValue("closeDocument", defaultValue);
    }

	public void setCloseDocument(boolean value)
	{
	    put("closeDocument", value);
	}

    /**
     * Held as a plain Object, and the stream methods do not write it, so it does not survive a
     * stream transfer.
     */
    public Object getContainer()
    {
        return get("container");
    }
    
    public void setContainer(Object container)
    {
        put("container", container);
    }

    public boolean isDocumentReloadRequest()
    {
        return getBooleanValue("documentReloadRequest", false);
    }

    public void setDocumentReloadRequest(boolean value)
    {
        put("documentReloadRequest", value);
    }

    /**
     * Must read fields in exactly the order writeToStreamParser writes them. Swapping two boolean
     * reads, for example, would silently assign each flag the other's value.
     */
    @Override
    public void readFromStreamParser(StreamParser parser) throws StreamParserException
    {
        super.readFromStreamParser(parser);

        setExecuteProcedureName(parser.readStringData());
        setExecuteProcedureParameters(readArray(parser));
        setLocatePosition(parser.readStringData());
        setSandboxMode(parser.readBooleanData());
        setRequiredLocalModelCache(parser.readBooleanData());
        setRequiredPrinterDefinition(parser.readBooleanData());
        setRequiredCS(parser.readBooleanData());
        setRequiredINIConfiguration(parser.readBooleanData());
        setRequiredComponents(parser.readBooleanData());
        setLoginID(parser.readStringData());
        setLoginPassword(parser.readStringData());
        setCloseDocument(parser.readBooleanData());
        setBookmarkName(parser.readStringData());
        // The cast matches the object written for the bookmark index, which is an Integer or null.
        setBookmarkIndex((Integer) parser.readObjectData());
        setLocateModelName(parser.readStringData());
        setLocateModelIndex((Integer) parser.readObjectData());
        setLocateModelSelection(parser.readStringData());
        setDocumentReloadRequest(parser.readBooleanData());
    }

    @Override
    public void writeToStreamParser(StreamParser parser) throws StreamParserException
    {
        super.writeToStreamParser(parser);

        parser.writeStringData(getExecuteProcedureName());
        writeArray(parser, getExecuteProcedureParameters());
        parser.writeStringData(getLocatePosition());
        parser.writeBooleanData(isSandboxMode());
        parser.writeBooleanData(isRequiredLocalModelCache());
        parser.writeBooleanData(isRequiredPrinterDefinition());
        parser.writeBooleanData(isRequiredCS());
        parser.writeBooleanData(isRequiredINIConfiguration());
        parser.writeBooleanData(isRequiredComponents());
        parser.writeStringData(getLoginID());
        parser.writeStringData(getLoginPassword());
        parser.writeBooleanData(isCloseDocument());
        parser.writeStringData(getBookmarkName());
        parser.writeObjectData(getBookmarkIndex(), 11);
        parser.writeStringData(getLocateModelName());
        parser.writeObjectData(getLocateModelIndex(), 11);
        parser.writeStringData(getLocateModelSelection());
        parser.writeBooleanData(isDocumentReloadRequest());
    }

    /**
     * A negative size reads back as null, mirroring writeArray's -1, while size 0 gives an empty
     * array. A size of 2 followed by two objects yields a two-element array.
     */
    public Object[] readArray(StreamParser parser) throws StreamParserException
    {
        int size = parser.readIntData();

        if (size < 0)
        {
            return null;
        }

        Object[] result = new Object[size];

        for (int index = 0; index < result.length; index++)
        {
            result[index] = parser.readObjectData();
        }

        return result;
    }

    public void writeArray(StreamParser parser, Object[] data) throws StreamParserException
    {
        // A null array is written as size -1
        int size = (data == null ? - 1 : data.length);

        // The size goes first so readArray knows how many objects follow, or that the array was
        // null.
        parser.writeIntData(size);

        if (data != null)
        {
            for (int index = 0; index < size; index++)
            {
                parser.writeObjectData(data[index]);
            }
        }
    }

    /**
     * Keeps any stored login values and takes the arguments only when a key is absent. With
     * loginId "u1" stored and loginName "u2", the login stays "u1"; with no loginId, it becomes
     * "u2".
     */
    public void completeLoginInformation(String loginName, String loginPassword)
    {
        String login = getStringValue("loginId", loginName);
        setLoginID(login);

        String pwd = getStringValue("loginPwd", loginPassword);
        setLoginPassword(pwd);
    }
}
