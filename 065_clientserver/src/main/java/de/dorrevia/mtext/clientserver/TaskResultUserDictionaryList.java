/*
 * List task result of ResultUserDictionaryInformation elements. createElement supplies new empty
 * elements to TaskResultList, and the stream type id is 3051.
 */
package de.dorrevia.mtext.clientserver;

public class TaskResultUserDictionaryList extends TaskResultList<ResultUserDictionaryInformation> {

  public TaskResultUserDictionaryList(String ident) {
    super(ident);
  }

  public int getStreamParseableId() {
    return 3051;
  }

  @Override
  ResultUserDictionaryInformation createElement() {
    return new ResultUserDictionaryInformation();
  }
}
