/*
 * Pairs a function name with a set of script names to inject, and converts that set to and from a
 * comma-separated string. Equality and the hash code cover both fields and accept nulls.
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
        // The given set is stored as is, not copied, and getScriptsToInject returns it directly.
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

    public String getScriptsToInjectString() {
        final StringBuilder result = new StringBuilder();
        if (mScriptsToInject != null) {
            // The counter keeps the comma off the last entry, so {a, b} becomes "a,b". The order
            // follows the set's iteration, which for a hash set is not fixed, and a null set gives
            // the empty string.
            int i = 0;
            for (final String scriptToInject : mScriptsToInject) {
                result.append(scriptToInject);
                if (i < mScriptsToInject.size() - 1) {
                    result.append(",");
                }
                ++i;
            }
        }
        return result.toString();
    }

    private static Set<String> scriptsToInjectFromString(String scriptsToInject) {
        final Set<String> set = new HashSet<String>();
        // A null string yields an empty set rather than null, and duplicate names collapse into
        // one entry.
        if (scriptsToInject != null) {
            final StringTokenizer tokenizer = new StringTokenizer(scriptsToInject, ",");

            while (tokenizer.hasMoreTokens()) {
                set.add(tokenizer.nextToken());
            }

        }
        return set;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (mFunction == null ? 0 : mFunction.hashCode());
        result = prime * result + (mScriptsToInject == null ? 0 : mScriptsToInject.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof ScriptResource)) {
            return false;
        }
        ScriptResource other = (ScriptResource)obj;
        if (mFunction == null) {
            if (other.mFunction != null) {
                return false;
            }
        } else if (!mFunction.equals(other.mFunction)) {
            return false;
        }
        // Set equality compares contents, so two instances with the same names in a different
        // iteration order are equal, which matches hashCode.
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
