/*
 * Base for turning a property value into text; the one-argument format wraps the abstract
 * appending variant in a fresh StringBuilder.
 */
package de.dorrevia.mtext.editor.model.prop;

public abstract class PropertyValueFormatter<T>
{
    public final String format(T value)
    {
        StringBuilder result = new StringBuilder();
        format(result, value);
        return result.toString();
    }

    public abstract void format(StringBuilder result, T value);

    /**
     * False unless overridden; the header and watermark formatters return true and write none for
     * null.
     */
    public boolean supportsNull()
    {
        return false;
    }
}
