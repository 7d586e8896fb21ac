package de.dorrevia.mtext.contenthubsupport.vcsconfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves user based variables.
 * <p>
 * The config supports variable resolving for various user specific variables such as
 * the users email. The data is set by the content hub provider who retrieves variable
 * data from the user profile.
 */
public class VCSConfigVariableResolver {

    /**
     * Matches:
     * - ${<someVar>}  <-- group2 contains 'someVar'
     * - $$            <-- group3 contains '$$'
     */
    private static final Pattern VAR_PATTERN = Pattern.compile("(\\$\\{(.*?)\\})|(\\$\\$)");

    /**
     * Variable map that can be set by the Content Hub.
     */
    private Map<UserVariableWithHint, String> mVariables;

    /**
     * A null original throws NullPointerException here. The entries are shared with the original,
     * but a key's name and hint are final and cannot change.
     */
    public VCSConfigVariableResolver(VCSConfigVariableResolver original) {
        /*
         * On copy, create a copy of mVariables from the provided object to create a new HashMap,
         * otherwise mVariables would reference the external map object
         */
        mVariables = new HashMap<>(original.mVariables);
    }

    public VCSConfigVariableResolver() {
        mVariables = new HashMap<>();
    }

    /**
     * Maps the provided var name to a variable
     * @param evalString var name to resolve
     * @return null if the provided var could not have been found
     */
    private String resolveVariable(String evalString) {
        // The empty hint does not affect the lookup, because keys compare by name only. A key
        // registered with any hint is found.
        return mVariables.getOrDefault(new UserVariableWithHint(evalString, ""), null);
    }

    /**
     * Resolves user specific host variables such as the users email.
     * <p>
     * ${var} gets replaced by the value of the variable 'var'.
     * $$ gets converted to a singular $ character, so '$$ubuntu' --> '$ubuntu'
     *
     * @param toEval evaluate string
     * @param sb receives the resolved string
     * @return all variables that could not have been resolved, as string, to provide
     * adequate feedback which variables could not have been resolved. Empty string if all variables
     * could have been resolved
     */
    public String evaluateString(String toEval, StringBuilder sb) {
        // The lazy group stops at the first '}', so "${a}${b}" gives two matches. "${}" looks up
        // the empty name. An unclosed "${a" and a single '$' never match and are copied unchanged.
        Matcher matcher = VAR_PATTERN.matcher(toEval);
        StringBuilder errors = new StringBuilder();

        // An unresolved reference gets no appendReplacement call. The next appendReplacement or
        // appendTail copies it verbatim, so "a${x}b" with x unknown writes "a${x}b" and returns
        // "\"x\"".
        while (matcher.find()) {
            // group 1 is the var with dollar, group 2 is the var name
            if (matcher.group(2) != null) {
                // reference group: resolve and replace
                var var = matcher.group(2);
                var varResolveResult = resolveVariable(var);
                if (varResolveResult != null) {
                    // Without quoting, a '$' or '\' inside the value would be read as a group
                    // reference or an escape.
                    matcher.appendReplacement(sb, Matcher.quoteReplacement(varResolveResult));
                } else {
                    // cannot be resolved, append to error string
                    if (!errors.isEmpty()) {
                        errors.append(", ");
                    }
                    // Names are quoted and comma-separated, e.g. "\"a\", \"b\"". A name missing
                    // twice is listed twice.
                    errors.append('"').append(var).append('"');
                }
            } else if (matcher.group(3) != null) {
                // var seq '$$', replace with '\$' to make it literal
                matcher.appendReplacement(sb, "\\$");
            }
        }
        // The result is appended to sb, so anything already in sb stays in front of it.
        matcher.appendTail(sb);

        return errors.toString();
    }

    /**
     * The error list is dropped here. Unresolved references stay in the returned text as written.
     */
    public String evaluateString(String toEval) {
        StringBuilder sb = new StringBuilder();
        evaluateString(toEval, sb);
        return sb.toString();
    }

    /**
     * Register a variable. This will override any previous variables with the same name.
     * @param var var name
     * @param value variable value
     */
    public void registerVariable(String var, String value, String hint) {
        // If the name is already present, HashMap.put replaces only the value and keeps the old
        // key, so the earlier hint stays.
        mVariables.put(new UserVariableWithHint(var, hint), value);
    }

    public void replaceVariablesMap(Map<UserVariableWithHint, String> m) {
        // The given map is stored as is, not copied, so later changes to it show up here.
        mVariables = m;
    }

    /**
     * This is the live key view of the map, so removing from it removes variables.
     */
    public Set<UserVariableWithHint> getVariables() { return mVariables.keySet(); }

    /**
     * This returns the live map, not a copy.
     */
    public Map<UserVariableWithHint, String> getVariablesMap() { return mVariables; }

    /**
     * Returns the resolved 'presentationName' host variable, used as the Git user.
     * @return the resolved value of the 'presentationName' variable
     */
    public String getUserName() {
        // If presentationName is not registered, this returns the literal "${presentationName}".
        return evaluateString("${presentationName}");
    }

    /**
     * Defines a simple class to define a String that has a value for UserVariables
     * and an additional hint String.
     * Equality and hash code only depend on the variable name.
     */
    public static class UserVariableWithHint {
        private final String mVariable;
        private final String mHint;

        public UserVariableWithHint(String var, String hint) {
            mVariable = var;
            mHint = hint;
        }
        public String getHint() { return mHint; }

        public String getValue() { return mVariable; }

        @Override
        public int hashCode() {
            return Objects.hash(mVariable);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof UserVariableWithHint)) return false;
            UserVariableWithHint other = (UserVariableWithHint)obj;
            // The hint is left out so that a lookup with any hint finds the entry registered under
            // the name.
            return Objects.equals(this.mVariable, other.mVariable);
        }
    }
}
