/*
 * Task result that carries only the base TaskResult fields. Its read and write overrides just
 * delegate to the superclass, and its stream type id is 3020.
 */
package de.dorrevia.mtext.clientserver;

public class TaskResultUndoPack extends TaskResult {
  public TaskResultUndoPack(String sTaskId) {
    super( sTaskId );
  }

  public void readFromStreamParser( StreamParser parser ) throws StreamParserException {
    super.readFromStreamParser( parser );
  }

  public void writeToStreamParser( StreamParser parser ) throws StreamParserException {
    super.writeToStreamParser( parser );
  }

  public int getStreamParseableId() {
    return 3020;
  }
}
