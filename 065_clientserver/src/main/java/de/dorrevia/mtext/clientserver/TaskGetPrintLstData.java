/*
 * Extends the print-document task data with a preview flag and an embed-images flag. Only the
 * embed-images flag travels on the stream, appended after the TaskPrintDocumentData fields.
 */
package de.dorrevia.mtext.clientserver;

public class TaskGetPrintLstData extends TaskPrintDocumentData
{
    private static final java.io.ObjectStreamField serialPersistentFields[] = {};

    public TaskGetPrintLstData()
    {
        super(20);
    }

    /**
     * Held only in this object; neither stream method writes or reads it.
     */
    protected boolean mForPreview = false;

    private boolean mNeedEmbedImages = false;

    public void setForPreview(boolean isForPreview)
    {
        mForPreview = isForPreview;
    }

    public boolean isForPreview()
    {
        return mForPreview;
    }

    public void readFromStreamParser(StreamParser parser) throws StreamParserException
    {
        super.readFromStreamParser(parser);
        mNeedEmbedImages = parser.readBooleanData();
    }

    public void writeToStreamParser(StreamParser parser) throws StreamParserException
    {
        super.writeToStreamParser(parser);
        parser.writeBooleanData(mNeedEmbedImages);
    }

    public int getStreamParseableId()
    {
        return 1011;
    }

    /**
     * Sets the document version to print and marks that images need to be embedded.
     * 
     * @param version document version to print
     */
    public void setDocumentVersion(long version)
    {
        // Delegates first so the superclass stores the version, then raises the flag. Nothing here
        // resets it to false except readFromStreamParser reading false from a stream.
        super.setDocumentVersion(version);
        mNeedEmbedImages = true;
    }

    public boolean isNeedEmbedImages()
    {
        return mNeedEmbedImages;
    }
}
