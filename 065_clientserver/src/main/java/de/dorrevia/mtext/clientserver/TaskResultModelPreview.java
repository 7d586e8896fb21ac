/*
 * Carries a single preview content object, sent whole as object data after the base class data.
 */
package de.dorrevia.mtext.clientserver;

import java.io.ObjectStreamField;

public class TaskResultModelPreview  extends TaskResult
{

  TaskResultContent
  mContent;


  /**
   * Limits default Java serialization of this class's own fields to mContent.
   */
  private static final ObjectStreamField[] serialPersistentFields = {
      new ObjectStreamField("mContent", TaskResultContent.class),
  };



  public TaskResultModelPreview( String    sTaskId )
  {
    super( sTaskId );
    mContent = null;
  } // constructor( sTaskId )


  /**
   * The index is ignored: there is only one content, created on first request if none was set or
   * read, so this never returns null.
   */
  public TaskResultContent
  getContent( int         iIdx )
  {
    if( mContent == null )
    {
      mContent = new TaskResultContent();
    }
    return( mContent );
  } // getContent


  public void
  setContent(TaskResultContent val)
  {
    mContent = val;
  }


  public void
  readFromStreamParser(
                       StreamParser  parser
                       )
    throws StreamParserException
  {
    super.readFromStreamParser(parser);
    mContent = ( TaskResultContent  )parser.readObjectData();
  } // readFromStreamParser


  public void
  writeToStreamParser(
                      StreamParser  parser
                      )
    throws StreamParserException
  {
    super.writeToStreamParser(parser);
    parser.writeObjectData(mContent, 3001);
  } // writeToStreamParser


  public int getStreamParseableId()
  {
    return( 3017 );

  } // getStreamParseableId

} // TaskResultModelPreview
