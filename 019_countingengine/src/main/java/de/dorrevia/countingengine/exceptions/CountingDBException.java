/*
 * Wraps an SQLException together with counters that could not be written, so a catcher can retry
 * or keep them. Unfinished counters are merged by source key and destination, either at
 * construction or through later addUnfinishedEntries calls on the same exception.
 */
package de.dorrevia.countingengine.exceptions;

import de.dorrevia.countingengine.Counter;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CountingDBException extends CountingException {

  private final SQLException mSQLException;
  /**
   * Outer key, then destination, map to a Counter; the concurrent maps let merges run from several
   * threads and reject null keys or counters.
   */
  private final Map<String, Map<String, Counter>> mUnfinishedEntries = new ConcurrentHashMap<>();

  public CountingDBException(String message, SQLException se) {
    // The SQLException is kept only in the field and not passed as the cause, so getCause is null
    // here.
    super(message);
    mSQLException = se;
  }

  public CountingDBException(String message, SQLException se,
      Map<String, Map<String, Counter>> unfinishedEntries) {
    super(message);
    mSQLException = se;
    addUnfinishedEntries(unfinishedEntries);
  }

  public SQLException getSQLException() {
    return mSQLException;
  }


  /**
   * For each destination, the inner map is created if absent and the incoming Counter object is
   * stored when the slot is empty; otherwise the stored counter is replaced by what its
   * addPagesAndDocuments returns when given the incoming pages, last time and documents. An outer
   * entry with an empty inner map adds nothing.
   */
  public void addUnfinishedEntries(Map<String, Map<String, Counter>> unfinishedEntries) {
    for (Map.Entry<String, Map<String, Counter>> entry : unfinishedEntries.entrySet()) {
      for (String destination : entry.getValue().keySet()) {
        mUnfinishedEntries.putIfAbsent(entry.getKey(), new ConcurrentHashMap<>());
        if (mUnfinishedEntries.get(entry.getKey()).putIfAbsent(destination,
            entry.getValue().get(destination)) != null) {
          mUnfinishedEntries.get(entry.getKey())
              .compute(destination, (key, value) -> value.addPagesAndDocuments(
                  entry.getValue().get(destination).getPages(),
                  entry.getValue().get(destination).getLastTimeFormatted(),
                  entry.getValue().get(destination).getDocuments()));
        }
      }
    }
  }

  public Map<String, Map<String, Counter>> getUnfinishedEntries() {
    // Returns the live merged map, so later merges show through it.
    return mUnfinishedEntries;
  }

}
