/*
 * Extends the temporary-document print data with a preview flag that is kept only in memory. The
 * stream methods delegate unchanged to TaskPrintTempDocumentData, so mForPreview is neither
 * written nor read.
 */
package de.dorrevia.mtext.clientserver;

public class TaskGetTempPrintLstData extends TaskPrintTempDocumentData
{
    private final static java.io.ObjectStreamField serialPersistentFields[] = {};

  /**
   * Defaults to false until setForPreview is called.
   */
  protected boolean mForPreview = false;
  public void setForPreview (boolean isForPreview) { mForPreview = isForPreview; }
  public boolean isForPreview () { return mForPreview; }

    public TaskGetTempPrintLstData()
    {
        super(23);
    }

    public void readFromStreamParser(StreamParser parser) throws StreamParserException
    {
        super.readFromStreamParser(parser);
    }

    public void writeToStreamParser(StreamParser parser) throws StreamParserException
    {
        super.writeToStreamParser(parser);
    }

    public int getStreamParseableId()
    {
        return 1014;
    }
}
