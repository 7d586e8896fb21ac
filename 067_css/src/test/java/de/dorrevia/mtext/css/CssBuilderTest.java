/*
 * Tests how CssBuilder and its group and style builders render CSS text. The first test shows that
 * styles in a block are ordered by ascending priority, styles without properties are dropped, and
 * at-rules are nested and indented after the styles. It also shows that a repeated block name
 * reuses the existing block. The second test covers word-set value editing, and the third a
 * formatter filter that removes properties from the output only.
 */
package de.dorrevia.mtext.css;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class CssBuilderTest {

    @Test
    void rendersBlocksStylesByPriorityAndNestedAtRules() {
        CssBuilder css = new CssBuilder();
        CssGroupBuilder layout = css.startLogicalBlock("Layout");
        // p.b gets priority 2 and p.a priority 1, so p.a renders first even though it is added
        // second.
        layout.startStyle("p.b", 2).addProperty("color", "red");
        layout.startStyle("p.a", 1).addProperty("margin", "0").addProperty("color", "#000000");
        // A style with no properties does not appear in the output.
        layout.startStyle("p.empty", 0);
        layout.startAtRule("media print").startStyle("p.a", 0).addProperty("display", "none");
        // a repeated block name returns the same block
        css.startLogicalBlock("Layout").startStyle("p.b", 9).appendValue("color", "blue");

        assertEquals("/* Layout */\n\n"
                + "p.a {\n    margin: 0;\n    color: #000000;\n}\n\n"
                + "p.b {\n    color: red blue;\n}\n\n"
                + "@media print {\n\n"
                + "    p.a {\n        display: none;\n    }\n\n"
                + "}\n", css.toString());
    }

    @Test
    void appendAndReplaceValueKeepWordsUnique() {
        CssStyleBuilder style = new CssStyleBuilder(SimpleFormatter.DEFAULT, "p", 0)
                .addProperty("text-decoration", "underline overline");
        // Appending a word the value already holds leaves the value unchanged.
        style.appendValue("text-decoration", "underline");
        assertEquals("underline overline", style.getProperties().get("text-decoration"));
        // replaceValue removes the old word and puts the new one at the end, so "underline
        // overline" becomes "overline line-through".
        style.replaceValue("text-decoration", "underline", "line-through");
        assertEquals("overline line-through", style.getProperties().get("text-decoration"));
        style.replaceValue("text-decoration", "line-through", "blink");
        assertEquals("overline blink", style.getProperties().get("text-decoration"));
    }

    @Test
    void regexFilterDropsMatchingPropertiesOnlyForMatchingSelectors() {
        // The filter applies to selectors matching p\..* and drops a color property whose value
        // matches red|blue.
        CssBuilder css = new CssBuilder(new FilterableFormatter(SimpleFormatter.DEFAULT,
                new SimpleRegexFilter(Pattern.compile("p\\..*"),
                        Map.of(Pattern.compile("color"), Pattern.compile("red|blue")))));
        CssGroupBuilder group = css.startLogicalBlock("Print");
        group.startStyle("p.x", 0).addProperty("color", "red").addProperty("margin", "1px");
        // div does not match the selector pattern, so its red color survives the filter.
        group.startStyle("div", 1).addProperty("color", "red");

        assertEquals("/* Print */\n\n"
                + "p.x {\n    margin: 1px;\n}\n\n"
                + "div {\n    color: red;\n}\n", css.toString());
        // the builder itself is left unfiltered
        assertEquals("red", group.startStyle("p.x", 0).getProperties().get("color"));
    }
}
