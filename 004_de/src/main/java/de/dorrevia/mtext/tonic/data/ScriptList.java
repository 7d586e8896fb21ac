/*
 * Context object that collects each Script as it is constructed, then refreshes or checks all
 * their hashes in creation order.
 */
package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.tonic.data.hasher.Hasher;
import de.dorrevia.mtext.tonic.serialize.context.Context;

import java.util.ArrayList;
import java.util.List;

public class ScriptList implements Context {

  private final List<Script> mScripts = new ArrayList<>();

  public void addScript(Script script) {
    this.mScripts.add(script);
  }

  Iterable<Script> getScripts() {
    return this.mScripts;
  }

  public boolean updateHash(Hasher hasher) {
    boolean result = false;
    for (Script script : this.mScripts) {
      // Uses |= so every script is still updated after one has changed; the result is true if any
      // hash changed.
      result |= script.updateHash(hasher);
    }
    return result;
  }

  public Script validateHash(Hasher hasher) {
    for (Script script : this.mScripts) {
      // Returns the first failing script; null means none failed, which includes an empty list.
      if (!script.validateHash(hasher)) {
        return script;
      }
    }
    return null; // all scripts valid
  }

}
