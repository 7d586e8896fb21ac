/*
 * Task result that adds only the stream type id 3044 to TaskResult.
 */
package de.dorrevia.mtext.clientserver;

public class TaskResultWriteFolderRights extends TaskResult {
  public TaskResultWriteFolderRights(String ident) {
    super(ident);
  }

  public int getStreamParseableId() {
    return 3044;
  }
}
