/*
 * Names a template by folder and document and adds a locale for a preview task. The three values
 * follow the MTextTaskData fields on the stream, two as strings and the locale as a generic
 * object. readFromStreamParser takes them in that same order.
 */
package de.dorrevia.mtext.clientserver;

import java.util.Locale;

/**
 * Task data class for previewing a template document.
 */
public class TaskModelPreviewData extends MTextTaskData
{
    private String mFolder;

    private String mDocument;

    private Locale mLocale;

    public TaskModelPreviewData()
    {
        super(29);
    }

    /**
     * Lets subclasses pass their own superclass value instead of 29.
     */
    protected TaskModelPreviewData(int taskId)
    {
        super(taskId);
    }

    public String getFolder()
    {
        return mFolder;
    }

    public void setFolder(String value)
    {
        mFolder = value;
    }

    public String getDocument()
    {
        return mDocument;
    }

    public void setDocument(String name)
    {
        mDocument = name;
    }

    public void readFromStreamParser(StreamParser parser) throws StreamParserException
    {
        super.readFromStreamParser(parser);

        mFolder = parser.readStringData();
        mDocument = parser.readStringData();
        // The object is cast to Locale, so anything else at this position throws a
        // ClassCastException.
        mLocale = (Locale) parser.readObjectData();
    }

    public void writeToStreamParser(StreamParser parser) throws StreamParserException
    {
        super.writeToStreamParser(parser);

        parser.writeStringData(mFolder);
        parser.writeStringData(mDocument);
        parser.writeObjectData(mLocale);
    }

    public int getStreamParseableId()
    {
        return 1024;
    }

    public Locale getLocale()
    {
        return mLocale;
    }

    public void setLocale(Locale value)
    {
        mLocale = value;
    }
}
