/*
 * Holds a list of document translations, each sent as five plain values. The count follows the
 * base class data; small lists are written inline, while larger ones go through a
 * ParsingCompressor that is given this object and uses writeContentToStream and
 * readContentFromStream. getTranslations exposes the live list for filling and reading.
 */
package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.docstore.storage.HeaderDataTranslation;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class TaskResultListTranslations extends TaskResult implements Compressable
{
  /**
   * Above 20 translations the data is compressed: 20 are written inline, 21 are compressed. The
   * count is written first, so the reader makes the same choice.
   */
  private static final int UNCOMPRESSED_LIMIT = 20;
  private final ArrayList<HeaderDataTranslation> mTranslations= new ArrayList<HeaderDataTranslation>();

  public
  TaskResultListTranslations(String taskId)
  {
    super(taskId);
  }

  public List<HeaderDataTranslation>
  getTranslations()
  {
    return mTranslations;
  }

  @Override
  public void
  writeToStreamParser(StreamParser parser)
    throws StreamParserException
  {
    super.writeToStreamParser(parser);

    parser.writeIntData(mTranslations.size());
    if (mTranslations.size() > UNCOMPRESSED_LIMIT)
    {
      ParsingCompressor c= new ParsingCompressor(this);
      // No caller data is needed because writeContentToStream writes the whole list; the read side
      // instead passes the count, which readTranslationData needs.
      c.writeToStreamParser(parser, null);
    }
    else
      writeTranslationData(parser);
  }


  public void
  writeTranslationData(StreamParser parser)
      throws StreamParserException
  {
    // Each entry is five values in fixed order: name, id as long, locale id, title and
    // description; readTranslationData reads them in the same order.
    for (int i= 0; i<mTranslations.size(); i++)
    {
      HeaderDataTranslation t= mTranslations.get(i);
      parser.writeStringData(t.getName());
      parser.writeLongData(t.getID());
      parser.writeStringData(t.getLocaleID());
      parser.writeStringData(t.getTitle());
      parser.writeStringData(t.getDescription());
    }
  }

  public void
  writeContentToStream(OutputStream stream, Object callerData)
    throws StreamParserException
  {
    StreamParser parser= new StreamParser(stream);
    writeTranslationData(parser);
  }

  @Override
  public void
  readFromStreamParser(StreamParser parser)
    throws StreamParserException
  {
    super.readFromStreamParser(parser);
    int count= parser.readIntData();

    if (count > UNCOMPRESSED_LIMIT)
    {
      ParsingCompressor compressor= new ParsingCompressor(this);
      compressor.readFromStreamParser(parser, count);
    }
    else
      readTranslationData(parser, count);
  }

  public void
  readContentFromStream(InputStream stream, Object callerData)
    throws StreamParserException
  {
    StreamParser parser= new StreamParser(stream);
    readTranslationData(parser, (Integer)callerData);
  }

  public void
  readTranslationData(StreamParser parser, int count)
    throws StreamParserException
  {
    for (int i=0; i<count; i++)
    {
      String name= parser.readStringData();
      long id= parser.readLongData();
      String localeId= parser.readStringData();
      String title= parser.readStringData();
      String dsc= parser.readStringData();
      // Entries are appended to the same list that getTranslations returns.
      mTranslations.add(new HeaderDataTranslation(name, id, localeId, title, dsc));
    }
  }

  public int
  getStreamParseableId()
  {
    return 3074;
  }
}
