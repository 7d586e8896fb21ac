/*
 * Task result that adds nothing to TaskResult except its stream type id 3066.
 */
package de.dorrevia.mtext.clientserver;

public class TaskResultStartEraser extends TaskResult {
  public TaskResultStartEraser(String sIdent) {
    super(sIdent);
  }

  @Override
  public int getStreamParseableId()
  {
    return 3066;
  }
}
