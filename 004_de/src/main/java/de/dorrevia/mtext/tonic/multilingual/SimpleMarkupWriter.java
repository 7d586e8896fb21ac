/*
 * Builds simple markup text in one StringBuilder, with one method per node kind that writes the
 * bracketed tag form the reader parses. Calls append in order, so the caller decides the nesting,
 * and toString returns everything written so far.
 */
package de.dorrevia.mtext.tonic.multilingual;

/**
 * Writes a simple markup for a part or span.
 *
 * The brackets "{}" are escaped by backslash,
 * so that "} {" will be written as "\} \{".
 */
class SimpleMarkupWriter {
    private final StringBuilder mBuilder = new StringBuilder();

    public void appendText(String text) {
        mBuilder.append(escapeText(text));
    }

    public void appendPartStart(String identifier) {
        mBuilder.append('{');
        mBuilder.append('@');
        mBuilder.append(escapeText(identifier));
        mBuilder.append('}');
    }

    public void appendPartEnd(String identifier) {
        mBuilder.append('{');
        mBuilder.append('@');
        // The "@@" prefix marks a part end; the reader does not use the identifier that follows
        // it.
        mBuilder.append('@');
        mBuilder.append(escapeText(identifier));
        mBuilder.append('}');
    }

    public void appendSpan(String identifier) {
        mBuilder.append('{');
        mBuilder.append(escapeText(identifier));
        mBuilder.append('}');
    }

    public void appendMarker(String styleName) {
        mBuilder.append('{');
        mBuilder.append('&');
        mBuilder.append(escapeText(styleName));
        mBuilder.append('}');
    }

    public void appendRef(String type, String name) {
        mBuilder.append('{');
        mBuilder.append('#');
        mBuilder.append(escapeText(type));
        // A null or empty name leaves out the ":name" suffix, e.g. type "page" alone writes
        // "{#page}".
        if (name != null && !name.isEmpty()) {
            mBuilder.append(':');
            mBuilder.append(escapeText(name));
        }
        mBuilder.append('}');
    }

    public void appendData(String dataRef) {
        mBuilder.append('{');
        mBuilder.append(escapeText(dataRef));
        mBuilder.append('}');
    }

    public void appendField(String field, String name) {
        mBuilder.append('{');
        mBuilder.append(':');
        mBuilder.append(escapeText(field));
        if (name != null && !name.isEmpty()) {
            mBuilder.append(':');
            mBuilder.append(escapeText(name));
        }
        mBuilder.append('}');
    }

    private String escapeText(String text) {
        // The regex puts a backslash before each '{' or '}': the replacement "\\\\$0" is a literal
        // backslash followed by the matched bracket, so "a{b}" becomes "a\{b\}".
        return text.replaceAll("[{}]", "\\\\$0");
    }

    @Override
    public String toString() {
        return mBuilder.toString();
    }
}
