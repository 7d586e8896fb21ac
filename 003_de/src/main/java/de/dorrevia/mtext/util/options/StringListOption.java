/*
 * Holds an ordered list of strings that is read from and written to the context as one comma
 * separated string. setValue splits a string at commas or copies a collection, getValueAsObject
 * hands out the list itself, and loadFromContext re-reads the context string.
 */
package de.dorrevia.mtext.util.options;

import java.util.ArrayList;
import java.util.Collection;
import java.util.StringTokenizer;

public class StringListOption extends Option {
    /**
     * toString joins with plain commas instead of ArrayList's "[a, b]" form, so loadFromContext's
     * default "a,b" splits back into the same list.
     */
    private final ArrayList<String> mValues = new ArrayList<String>() {
        @Override
        public String toString() {
            if (isEmpty()) {
                return "";
            }
            StringBuilder result = new StringBuilder();
            for (int i = 0; i < this.size(); i++) {
                if (i > 0) {
                    result.append(",");
                }
                result.append(get(i));
            }
            return result.toString();
        }
    };
    public StringListOption(String name, String description) {
        super(name, description);
    }

    public StringListOption(String name, String description, boolean persistent) {
        super(name, description, persistent);
    }

    public StringListOption(String name, String description, String[] contextSection, String contextKey) {
        super(name, description, contextSection, contextKey);
    }

    public StringListOption(String name, String description, String[] contextSection, String contextKey, boolean persistent) {
        super(name, description, contextSection, contextKey, persistent);
    }

    @Override
    public void setValue(Object value) {
        // Clearing first means null or an unsupported type empties the list. Tokens are trimmed
        // and empty ones skipped, so " a ,, b" gives [a, b].
        mValues.clear();
        if (value instanceof String) {
            for (StringTokenizer tok = new StringTokenizer(value.toString(), ","); tok.hasMoreTokens();) {
                mValues.add(tok.nextToken().trim());
            }
        } else if (value instanceof Collection) {
            mValues.addAll((Collection) value);
        }
    }

    @Override
    public Object getValueAsObject() {
        // The live list is returned, so changes made by the caller change the option.
        return mValues;
    }

    @Override
    protected void loadFromContext(IContext context, String[] contextSection, String contextKey, boolean defaultValue) {
        setValue(context.getString(contextSection, contextKey, mValues.toString()));
    }
}
