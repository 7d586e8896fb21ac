/*
 * Renders the builder tree as indented CSS text. A group is written as a header, which is a
 * comment for logical sections or an opening line for at-rules, followed by one empty line, its
 * styles in priority order and then its nested groups; only at-rules get a closing brace. Each
 * style prints its selector at firstIndent and its properties at secondIndent. Styles without
 * properties render as an empty string, which append skips, so they leave no blank lines.
 */
package de.dorrevia.mtext.css;

import java.util.Map;

/**
 * Helper function for converting CSS information into string values
 */
public class SimpleFormatter implements CssFormatter {

    /**
     * No first indent and four spaces for properties, so top-level selectors start at column 0.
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
        if (output.length() > 0) {
            // remove last line ending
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
                // Reached only if Type gets a value not handled above.
                throw new RuntimeException("Unsupported group type");
        }
        output.append("\n");
        output.append("\n"); // 1 empty line in front of styles

        // styles
        Iterable<CssStyleBuilder> styles = builder.styles();
        for (CssStyleBuilder styleBuilder : styles) {
            append(output, format(styleBuilder));
        }

        // nested groups
        Map<String, CssGroupBuilder> nestedGroups = builder.getGroups();
        for (CssGroupBuilder nestedGroupBuilder : nestedGroups.values()) {
            // Nested at-rules get a new formatter shifted by secondIndent, while logical sections
            // reuse this one at the same depth. With DEFAULT, styles in a nested at-rule start at
            // 4 spaces and properties at 8. One level deeper, they start at 8 and 12.
            SimpleFormatter nestedFormatter = nestedGroupBuilder.getType() == CssGroupBuilder.Type.AT_RULE
                    ? new SimpleFormatter(secondIndent, secondIndent + secondIndent.substring(Math.min(firstIndent.length(), secondIndent.length()))) : this;
            append(output, nestedFormatter.format(nestedGroupBuilder));
        }

        // A logical header is a comment and opens nothing, so only at-rules need a closing line.
        if (builder.getType() == CssGroupBuilder.Type.AT_RULE) {
            output.append("}");
            output.append("\n");
        }

        return output.toString();
    }

    /**
     * Null or empty text adds nothing, not even the newline.
     */
    public void append(StringBuilder output, String style) {
        if (style != null && style.length() > 0) {
            output.append(style);
            output.append("\n");
        }
    }

    @Override
    public String format(CssStyleBuilder builder) {
        // A style without properties disappears from the output instead of printing an empty rule.
        if (builder.getProperties().isEmpty()) {
            return "";
        }
        StringBuilder output = new StringBuilder();
        // With DEFAULT, selector "p" holding color red yields "p {\n    color: red;\n}\n".
        output.append(firstIndent).append(builder.getSelector()).append(" {\n");
        for (Map.Entry<String, String> entry : builder.getProperties().entrySet()) {
            output.append(secondIndent).append(entry.getKey()).append(": ").append(entry.getValue()).append(";\n");
        }
        output.append(firstIndent).append("}\n");
        return output.toString();
    }

}
