/*
 * Task data built with code 96 for MTextTaskData that carries an eraser name, with stream type id
 * 2049. The name is written as one string after the base fields.
 */
package de.dorrevia.mtext.clientserver;

public class TaskStartEraserData extends MTextTaskData {
  private String mEraserName;

  public TaskStartEraserData() {
    super(96);
  }

  @Override
  public int getStreamParseableId() {
    return 2049;
  }

  public void setEraserName(String eraserName) {
    mEraserName = eraserName;
  }

  public String getEraserName() {
    return mEraserName;
  }

  @Override
  public void readFromStreamParser(StreamParser parser)
          throws StreamParserException {
    super.readFromStreamParser(parser);
    // This read must stay directly after the base fields, mirroring writeToStreamParser.
    mEraserName = parser.readStringData();
  }

  @Override
  public void writeToStreamParser(StreamParser parser)
          throws StreamParserException {
    super.writeToStreamParser(parser);
    parser.writeStringData(mEraserName);
  }
}
