/*
 * Keeps an integer array and converts it to and from a comma separated string such as "1,2,3".
 * setValue takes an int array or parses that string, getValueAsObject joins the array back, and
 * loadFromContext feeds the context string into setValue with the current joined value as default.
 */
package de.dorrevia.mtext.util.options;

import java.util.StringTokenizer;

public class IntegerArrayOption extends Option {
    private int[] mValue;

    public IntegerArrayOption(String name, String description, int[] value) {
        super(name, description);
        mValue = value;
    }

    public IntegerArrayOption(String name, String description, int[] value, boolean persistent) {
        super(name, description, persistent);
        mValue = value;
    }

    public IntegerArrayOption(String name, String description, String[] contextSection, String contextKey, int[] value) {
        super(name, description, contextSection, contextKey);
        mValue = value;
    }

    public IntegerArrayOption(String name, String description, String[] contextSection, String contextKey, int[] value, boolean persistent) {
        super(name, description, contextSection, contextKey, persistent);
        mValue = value;
    }

    @Override
    public void setValue(Object value) {
        // An int array is taken as is. A string is split at commas, and because StringTokenizer
        // skips empty tokens, "1,,2" yields [1, 2]. An empty string or any other type leaves the
        // value unchanged.
        if (value instanceof int[]) mValue = (int[])value;
        else if (value instanceof String s && s.length() > 0) {
            StringTokenizer tok = new StringTokenizer(s, ",");
            mValue = new int[tok.countTokens()];
            for (int i = 0; i < mValue.length; i++) {
                mValue[i] = Integer.parseInt(tok.nextToken());
            }
        }
    }

    @Override
    public Object getValueAsObject() {
        return getValueAsString();
    }

    private String getValueAsString() {
        // A null array is written as "", which setValue then ignores.
        if (mValue == null) return "";
        StringBuilder result = new StringBuilder();
        for (int val : mValue) {
            if (result.length() > 0) result.append(",");
            result.append(val);
        }
        return result.toString();
    }

    public int[] getValue() {
        return mValue;
    }

    @Override
    protected void loadFromContext(IContext context, String[] contextSection, String contextKey, boolean defaultValue) {
        // If the key is missing, the default is the current joined value, which parses back to the
        // same numbers.
        setValue(context.getString(contextSection, contextKey, getValueAsString()));
    }
}
