/*
 * Pairs a function name with a set of script names, and converts that set to and from a
 * comma-separated string. Equality and hash code use both fields, and a null field matches only
 * null.
 */
package de.dorrevia.mtext.tonic.resource.loader;

import de.dorrevia.mtext.tonic.utils.shared.StringTokenizer;

import java.util.HashSet;
import java.util.Set;

public class ScriptResource {
	private final String mFunction;
	private final Set<String> mScriptsToInject;

	public ScriptResource(String function, Set<String> scriptsToInject) {
		mFunction = function;
		mScriptsToInject = scriptsToInject;
	}
	
	public ScriptResource(String function, String scriptsToInjectString) {
		this(function, scriptsToInjectFromString(scriptsToInjectString));
	}

	public String getFunction() {
		return mFunction;
	}
	
	public Set<String> getScriptsToInject() {
		return mScriptsToInject;
	}
	
	/**
	 * Joins the names with commas and leaves no trailing comma. The order is the set's iteration
	 * order, which for the HashSet built from a string is not the input order. A null or empty set
	 * gives an empty string.
	 */
	public String getScriptsToInjectString() {
		StringBuilder result = new StringBuilder();
		if (mScriptsToInject != null) {
			int i = 0;
			for (String scriptToInject : mScriptsToInject) {
				result.append(scriptToInject);				
				if (i < mScriptsToInject.size() - 1) {
					result.append(",");
				}
				++i;
			}
		}
		return result.toString();
	}
	
	/**
	 * A null list gives an empty set rather than null, so the getter never returns null for this
	 * constructor. Splitting is left to the project tokenizer, and duplicate names collapse into
	 * one entry.
	 */
	private static Set<String> scriptsToInjectFromString(String list) {
		Set<String> scriptsToInject = new HashSet<String>();
		if (list != null) {
			StringTokenizer tokenizer = new StringTokenizer(list, ",");
			while (tokenizer.hasMoreTokens()) {
				scriptsToInject.add(tokenizer.nextToken());
			}
		}
		return scriptsToInject;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mFunction == null) ? 0 : mFunction.hashCode());
		result = prime * result + ((mScriptsToInject == null) ? 0 : mScriptsToInject.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null) {
			return false;
		} else if (!(obj instanceof ScriptResource)) {
			return false;
		}

		ScriptResource other = (ScriptResource) obj;

		if (mFunction == null) {
			if (other.mFunction != null) {
				return false;
			}
		} else if (!mFunction.equals(other.mFunction)) {
			return false;
		}

		if (mScriptsToInject == null) {
			if (other.mScriptsToInject != null) {
				return false;
			}
		} else if (!mScriptsToInject.equals(other.mScriptsToInject)) {
			return false;
		}

		return true;
	}
}
