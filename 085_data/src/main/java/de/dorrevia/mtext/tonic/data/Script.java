/*
 * Wraps script text with a stored hash and a ScriptType, registering each non-empty script with
 * the ScriptList found in the ContextRegistry. Hashes are computed and checked through a
 * caller-supplied Hasher, only for non-empty DEFAULT scripts; other scripts keep whatever hash
 * they were given.
 */
package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.tonic.data.hasher.Hasher;
import de.dorrevia.mtext.tonic.serialize.Nullable;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public class Script implements Nullable {

	/**
	 * Maps null to null so absent text yields no Script.
	 */
	public static Script fromString(String value) {
		return (value != null) ? new Script(value) : null;
	}
	
	private String mHash;
	private final String mScript;
	private final ScriptType mType;

	private Script(String script) {
		this(script, null);
	}

	public Script(String script, String hash) {
		this(script, hash, ScriptType.DEFAULT);
	}
	
	/**
	 * Registration happens on every construction, copies included, and is skipped when no
	 * ScriptList is registered.
	 */
	public Script(String script, String hash, ScriptType type) {
		super();
		mScript = script;
		mHash = hash;
		mType = type;
		if (!Utils.isEmpty(mScript)) {
			ScriptList scriptList = ContextRegistry.getInstance().get(ScriptList.class);
			if (scriptList != null) {
				scriptList.addScript(this);
			}
		}
	}
	
	public Script(Script toCopy) {
		this(toCopy.mScript, toCopy.mHash, toCopy.mType);
	}

	public String getScript() {
		return mScript;
	}
	
	@Attribute
	public String getHash() {
		return mHash;
	}
	
	public ScriptType getType() {
		return mType;
	}
	
	@Override
	public String toString() {
		return mScript;
	}
	
	/**
	 * Feeds the script text to hasher and stores the result; returns true only when it differs
	 * from the stored hash, so an unchanged script reports false.
	 */
	@SuppressFBWarnings("SECUHE")
	public boolean updateHash(Hasher hasher) {
		if (!Utils.isEmpty(mScript)) {
			if (mType == ScriptType.DEFAULT) {
				hasher.addString(mScript);
				String newHash = hasher.computeHash();
				if (!newHash.equals(mHash)) {
					mHash = newHash;
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Validates the stored hash of this script against the hash computed
	 * by the given hasher. Empty and non-default scripts are always valid.
	 * @param hasher the hasher used to validate the hash
	 * @return true if the hash matches, false otherwise
	 */
	public boolean validateHash(Hasher hasher) {
		if (!Utils.isEmpty(mScript)) {
			if (mType == ScriptType.DEFAULT) {
				hasher.addString(mScript);
				String newHash = hasher.computeHash();
				return newHash.equals(mHash);
			}
		}
		return true;
	}
	
	public boolean isEmpty() {
		return Utils.isEmpty(mScript);
	}

	/**
	 * Includes the mutable hash, so a Script's hash code changes after updateHash; avoid keeping
	 * it in hash-based collections across that call.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mHash == null) ? 0 : mHash.hashCode());
		result = prime * result + ((mScript == null) ? 0 : mScript.hashCode());
		result = prime * result + ((mType == null) ? 0 : mType.hashCode());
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
		if (mHash == null) {
			if (other.mHash != null) {
				return false;
			}
		} else if (!mHash.equals(other.mHash)) {
			return false;
		}
		if (mScript == null) {
			if (other.mScript != null) {
				return false;
			}
		} else if (!mScript.equals(other.mScript)) {
			return false;
		}
		if (mType != other.mType) {
			return false;
		}
		return true;
	}

	/**
	 * An empty script counts as null for Nullable.
	 */
	@Override
	public boolean isNull() {
		return isEmpty();
	}
	
}
