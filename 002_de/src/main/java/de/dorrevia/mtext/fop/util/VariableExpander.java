package de.dorrevia.mtext.fop.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class VariableExpander
{
    protected static Log log = LogFactory.getLog(VariableExpander.class);

    private static final String VAR_START = "${";

    private static final String VAR_END = "}";

    // group 1: leading string before a variable (potentially empty)
    // group 2: variable including start and end tag
    // group 3: variable name
    private static final Pattern VAR_PATTERN = Pattern.compile("(.*?)(" + Pattern.quote(VAR_START) +
            "([^" + Pattern.quote(VAR_START.substring(0, 1)) + "]*?)" + Pattern.quote(VAR_END) + ")", Pattern.DOTALL);


    public String expand(String str)
    {
        if (str == null)
        {
            return null;
        }

        final StringBuffer buffer = new StringBuffer();
        final HashSet<String> expanded = new HashSet<String>();

        expand(str, buffer, expanded);

        return buffer.toString();
    }


    /**
     * @param str Source string to be expanded
     * @param buffer Destination buffer holding the expanded string
     * @param expanded List of variables used during expansion
     * @return TRUE if at least one variable could be resolved with a non-empty replacement
     */
    protected boolean expand(String str, StringBuffer buffer, HashSet<String> expanded)
    {
        final Matcher matcher = VAR_PATTERN.matcher(str);
        int end = 0;
        boolean expansionDone = false;

        while (matcher.find())
        {
            final MatchResult result = matcher.toMatchResult();
            final String lead = result.group(1);
            final String variable = result.group(2);
            final String name = result.group(3);

            buffer.append(lead);

            final String value = getVariableString(name);
            if (value != null)
            {
                if (expanded.contains(name))
                {
                    log.warn("Circular expansion of variable \"" + name + "\" detected - discarding further expansion.");

                    expansionDone |= handleCircularExpansion(variable, name, buffer);
                }
                else
                {
                    // A copy per branch means only enclosing variables count as circular; "${a}
                    // ${a}" expands a twice.
                    final HashSet<String> tmp = new HashSet<String>(expanded);
                    tmp.add(name);
                    // The value is expanded straight into the buffer, so nested variables resolve
                    // in place.
                    expand(value, buffer, tmp);

                    expansionDone = true;
                }
            }
            else
            {
                expansionDone |= handleMissingVariable(variable, name, buffer);
            }

            end = result.end(2);
        }

        // Appends text after the last variable, or the whole string if none matched.
        buffer.append(str.substring(end));

        return expansionDone;
    }


    /**
     * Handler for an undefined or void variable.
     *
     * @param variable Variable name including leading "${" and ending "}".
     * @param name Variable name
     * @param buffer Result buffer where to append the replacement
     * @return TRUE, if the variable was replaced by a non-empty string
     */
    protected boolean handleMissingVariable(String variable, String name, StringBuffer buffer)
    {
        // Keeps the variable verbatim, e.g. "${x}" stays "${x}".
        buffer.append(variable);

        return false;
    }


    protected boolean handleCircularExpansion(String variable, String name, StringBuffer buffer)
    {
        return handleMissingVariable(variable, name, buffer);
    }


    /**
     * Simply discards a missing variable.
     *
     * @param variable Variable name including leading "${" and ending "}".
     * @param name Variable name
     * @param buffer Result buffer where to append the replacement
     * @return TRUE
     */
    protected boolean discardMissingVariable(String variable, String name, StringBuffer buffer)
    {
        // Appends nothing, so the variable vanishes from the result.
        return true;
    }


    /**
     * Ignored here; StandardExpander stores the value.
     */
    public void setVariable(String name, Object value)
    {
    }


    private String getVariableString(String name)
    {
        final Object value = getVariable(name);

        if (value != null)
        {
            // Values are turned into text by toString; a null value counts as missing.
            return value.toString();
        }
        else
        {
            return null;
        }
    }


    protected abstract Object getVariable(String name);

    public static class StandardExpander extends VariableExpander
    {
        protected final HashMap<String, Object> mVariables = new HashMap<String, Object>();

        @Override
        public void setVariable(String name, Object value)
        {
            mVariables.put(name, value);
        }


        @Override
        protected Object getVariable(String name)
        {
            return mVariables.get(name);
        }
    }
}
