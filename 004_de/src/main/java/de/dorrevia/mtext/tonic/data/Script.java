/*
 * Holds a script's text, a stored hash and a type, and keeps that hash in step with the text.
 * Every constructor ends in the three-argument one. That constructor registers a non-empty script
 * with the ScriptList found in the ContextRegistry, if one is present, so a later pass over the
 * list can refresh or check all hashes together. Only DEFAULT scripts with text are ever hashed;
 * all others count as current and valid.
 */
package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.tonic.data.hasher.Hasher;
import de.dorrevia.mtext.tonic.serialize.Nullable;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public class Script implements Nullable {

  private final String mScript;
  /**
   * Not final because updateHash replaces it with the newly computed value.
   */
  private String mHash;
  private final ScriptType mType;

  private Script(String script) {
    this(script, null);
  }
  
  /**
   * Null text gives null rather than a Script; otherwise the new Script has no hash and type
   * DEFAULT.
   */
  public static Script fromString(String script) {
    return script == null ? null : new Script(script);
  }

  public Script(String script, String hash) {
    this(script, hash, ScriptType.DEFAULT);
  }

  public Script(String script, String hash, ScriptType type) {
    this.mScript = script;
    this.mHash = hash;
    this.mType = type;
    
    // Null or empty text is never registered. The copy constructor runs this step too, so a copy
    // becomes a second entry in the list.
    if (!Utils.isEmpty(this.mScript)) {
      ScriptList scriptList = ContextRegistry.getInstance().get(ScriptList.class);
      if (scriptList != null) {
        scriptList.addScript(this);
      }
    }
  }

  /**
   * Creates a shallow copy.
   */
  public Script(Script toCopy) {
    this(toCopy.mScript, toCopy.mHash, toCopy.mType);
  }

  public String getScript() {
    return this.mScript;
  }

  @Attribute
  public String getHash() {
    return this.mHash;
  }
  
  public ScriptType getType() {
    return this.mType;
  }

  @Override
  public String toString() {
    return this.mScript;
  }

  @SuppressFBWarnings("SECUHE")
  public boolean updateHash(Hasher hasher) {
    if (Utils.isEmpty(this.mScript)) {
      return false;
    }

    if (this.mType != ScriptType.DEFAULT) {
      return false;
    }

    hasher.addString(this.mScript);

    String newHash = hasher.computeHash();
    // True only when the computed hash differs from the stored one, which includes a stored hash
    // of null.
    if (newHash.equals(this.mHash)) {
      return false; // up-to-date
    }

    this.mHash = newHash;
    return true; // update needed
  }

  public boolean validateHash(Hasher hasher) {
    // Same filters as updateHash, but skipped scripts count as valid and nothing is stored.
    if (Utils.isEmpty(this.mScript)) {
      return true;
    }

    if (this.mType != ScriptType.DEFAULT) {
      return true;
    }

    hasher.addString(this.mScript);

    // A null stored hash never matches, so an unhashed DEFAULT script with text fails.
    return hasher.computeHash().equals(this.mHash);
  }

  public boolean isEmpty() {
    return Utils.isEmpty(this.mScript);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((this.mHash == null) ? 0 : this.mHash.hashCode());
    result = prime * result + ((this.mScript == null) ? 0 : this.mScript.hashCode());
    result = prime * result + ((this.mType == null) ? 0 : this.mType.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof Script)) {
      return false;
    }
    Script other = (Script) obj;
    if (this.mHash == null) {
      if (other.mHash != null) {
        return false;
      }
    } else if (!this.mHash.equals(other.mHash)) {
      return false;
    }
    if (this.mScript == null) {
      if (other.mScript != null) {
        return false;
      }
    } else if (!this.mScript.equals(other.mScript)) {
      return false;
    }
    if (this.mType != other.mType) {
      return false;
    }
    return true;
  }

  // implementation of Nullable

  @Override
  public boolean isNull() {
    // Null or empty text makes the script count as null.
    return isEmpty();
  }

}
