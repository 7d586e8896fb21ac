/*
 * Checked exception that carries a reference to the counters whose update failed, keyed by outer
 * key and destination.
 */
package de.dorrevia.countingengine.exceptions;

import de.dorrevia.countingengine.Counter;

import java.util.Map;

public class CountingDBUpdateException extends CountingException {

  /**
   * Transient, so a serialized copy comes back with a null map.
   */
  private final transient Map<String, Map<String, Counter>> mFailedEntries;

  public CountingDBUpdateException(Map<String, Map<String, Counter>> failedEntries) {
    mFailedEntries = failedEntries;
  }

  public Map<String, Map<String, Counter>> getFailedEntries() {
    return mFailedEntries;
  }

}
