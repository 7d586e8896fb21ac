/*
 * Renders builders as indented CSS text. A rule prints its selector at the first indent and each
 * property at the second; a group prints a header, a blank line, its rules in priority order and
 * then its nested groups, and an at-rule is closed with a brace. Entering an at-rule switches to a
 * formatter indented one level deeper, while a logical section keeps the current indentation.
 */
package de.dorrevia.mtext.css;

import java.util.Map;

public class SimpleFormatter implements CssFormatter {
    /**
     * No indent for selectors and four spaces for properties.
     */
    public static CssFormatter DEFAULT = new SimpleFormatter("    ");

    private final String firstIndent;
    private final String secondIndent;

    public SimpleFormatter(String indent) {
        this("", indent);
    }

    public SimpleFormatter(String firstIndent, String secondIndent) {
        this.firstIndent = firstIndent;
        this.secondIndent = secondIndent;
    }

    @Override
    public String format(CssBuilder builder) {
        StringBuilder output = new StringBuilder();
        for (CssGroupBuilder groupBuilder : builder.getStyleGroups().values()) {
            output.append(format(groupBuilder));
        }
        // Every group's text ends in a newline, so this trims only the final one.
        if (output.length() > 0) {
            return output.substring(0, output.length() - 1);
        }
        return "";
    }

    @Override
    public String format(CssGroupBuilder builder) {
        StringBuilder output = new StringBuilder();
        switch (builder.getType()) {
            case LOGICAL:
                output.append("/* ").append(builder.getName()).append(" */");
                break;
            case AT_RULE:
                output.append("@").append(builder.getName()).append(" {");
                break;
            default:
                throw new RuntimeException("Unsupported group type");
        }
        output.append("\n");
        output.append("\n");

        Iterable<CssStyleBuilder> styles = builder.styles();
        for (CssStyleBuilder styleBuilder : styles) {
            append(output, format(styleBuilder));
        }

        Map<String, CssGroupBuilder> nestedGroups = builder.getGroups();
        for (CssGroupBuilder nestedGroupBuilder : nestedGroups.values()) {
            // The step added per level is the gap between the two indents. With DEFAULT ("" and
            // four spaces) the nested formatter uses four and eight spaces; one level further
            // gives eight and twelve.
            SimpleFormatter nestedFormatter = nestedGroupBuilder.getType() == CssGroupBuilder.Type.AT_RULE ? new SimpleFormatter(secondIndent, secondIndent + secondIndent.substring(Math.min(firstIndent.length(), secondIndent.length()))) : this;
            append(output, nestedFormatter.format(nestedGroupBuilder));
        }

        if (builder.getType() == CssGroupBuilder.Type.AT_RULE) {
            output.append("}");
            output.append("\n");
        }

        return output.toString();
    }

    /**
     * Skips null and empty text, so rules without properties leave no stray blank line; each piece
     * gets an extra newline that separates it from the next.
     */
    public void append(StringBuilder output, String style) {
        if (style != null && style.length() > 0) {
            output.append(style);
            output.append("\n");
        }
    }

    @Override
    public String format(CssStyleBuilder builder) {
        // A rule with no properties prints nothing at all.
        if (builder.getProperties().isEmpty()) {
            return "";
        }

        StringBuilder output = new StringBuilder();
        output.append(firstIndent).append(builder.getSelector()).append(" {\n");
        for (Map.Entry<String, String> entry : builder.getProperties().entrySet()) {
            output.append(secondIndent).append(entry.getKey()).append(": ").append(entry.getValue()).append(";\n");
        }
        output.append(firstIndent).append("}\n");
        return output.toString();
    }
}
