/*
 * List task result of ResultUserInformation elements, created empty by createElement for
 * TaskResultList, with stream type id 3039.
 */
package de.dorrevia.mtext.clientserver;

public class TaskResultUserList extends TaskResultList<ResultUserInformation> {

  public TaskResultUserList(String ident) {
    super(ident);
  }

  @Override
  ResultUserInformation createElement() {
    return new ResultUserInformation();
  }

  public int getStreamParseableId() {
    return 3039;
  }
}
