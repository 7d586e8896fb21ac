/*
 * Renders CSS builders as text: a group writes each non-empty style as its selector followed by
 * one indented property per line, then wraps each non-empty nested group in an at-rule and formats
 * it recursively. A single style becomes its properties on one line, and a plain builder yields an
 * empty string.
 */
package de.dorrevia.mtext.tonic.render.html;

import de.dorrevia.mtext.css.CssBuilder;
import de.dorrevia.mtext.css.CssFormatter;
import de.dorrevia.mtext.css.CssGroupBuilder;
import de.dorrevia.mtext.css.CssStyleBuilder;

import java.util.Map;

/**
 * Formats the CSS objects as a very simple CSS style sheet with one CSS selector and its
 * properties in a separate line.
 */
public class InlineStyleFormatter implements CssFormatter {

    @Override
    public String format(CssBuilder builder) {
        // Only groups and styles are processed.
        return "";
    }

    @Override
    public String format(CssGroupBuilder builder) {
        StringBuilder output = new StringBuilder();
        for (CssStyleBuilder style : builder.styles()) {
            if (style.isEmpty()) continue;
            output.append(style.getSelector());
            output.append(" {\n");
            appendStyleProperties(style, output, "       ", "\n");
            output.append("}\n");
        }
        for (CssGroupBuilder group: builder.groups()) {
            // Empty nested groups are skipped so that no bare at-rule braces are written.
            if (group.isEmpty()) continue;
            output.append("@").append(group.getName()).append(" {\n");
            // Recursion writes the nested group's own styles and groups inside these braces.
            output.append(format(group));
            output.append("}\n");
        }
        return output.toString();
    }

    @Override
    public String format(CssStyleBuilder builder) {
        StringBuilder output = new StringBuilder();
        // With no padding or line end, two properties come out as "a: 1;b: 2;" on a single line.
        appendStyleProperties(builder, output, "", "");
        return output.toString();
    }

    private void appendStyleProperties(CssStyleBuilder builder, StringBuilder output, String padding, String lineEnd) {
        for (Map.Entry<String, String> entry : builder.getProperties().entrySet()) {
            output.append(padding).append(entry.getKey()).append(": ").append(
                    entry.getValue()).append(";").append(lineEnd);
        }
    }
}
