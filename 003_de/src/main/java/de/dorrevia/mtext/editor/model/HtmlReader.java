/*
 * Reads HTML from a byte stream or a Reader into a Swing HTMLDocument, using a customised
 * HTMLEditorKit, and then replays that document into the editor's own Document through an
 * EditorKitDocumentBuilder that starts at a given position. walk goes down the element tree
 * recursively and sends each element, by its tag name, to a handler for paragraphs, headings,
 * lists, tables, preformatted text, spans, rules or breaks. Each handler turns stylesheet and CSS
 * values into fonts, colours, alignment, margins and borders, and converts lengths with the
 * Constants helpers. State is kept in two places: mImpliedParentStyle carries the last p or
 * blockquote style forward to later implied paragraphs, and builder flags for body, list item,
 * table and preformatted are set around child walks. When the byte-stream parse reports a charset
 * change, the buffered bytes are parsed again through a Reader in that charset.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.util.ManifestUtilities;
import de.dorrevia.mtext.util.debug.Debug;

import java.awt.Color;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.font.TextAttribute;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.ChangedCharSetException;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

/**
 * Reads a HTML document into the editor's model.
 */
public class HtmlReader {

    /**
     * The Unicode bullet character U+2022; it has the same value as the "disc" entry in
     * BULLET_TYPES.
     */
    public static final char DISC_CHARACTER = '\u2022';

    // override the default handling of CharacterAction to change handling of
    // the <span> tag
    private static class MTextHTMLDocument extends HTMLDocument {

        /**
         * Parser callback that gives span tags their own action, so that a span becomes an element
         * of the tree that walk can see, and not only character attributes.
         */
        public class MTextHTMLReader extends HTMLDocument.HTMLReader {

            public MTextHTMLReader(int offset, int popDepth, int pushDepth,
                    HTML.Tag insertTag) {
                super(offset, popDepth, pushDepth, insertTag);
                // Maps SPAN to a null action, so readers built with this constructor do not get
                // the SpanAction that the one-argument constructor installs.
                registerTag(HTML.Tag.SPAN, null);
            }

            @SuppressWarnings("unchecked")
            public MTextHTMLReader(int offset) {
                super(offset);
                // getReader uses this constructor only, so each parse started by read handles span
                // through SpanAction.
                registerTag(HTML.Tag.SPAN, new SpanAction());
            }

            /**
             * Keeps the normal character handling of span (its attributes still apply to the
             * enclosed text) and also adds a special element named after the tag.
             */
            private class SpanAction extends HTMLDocument.HTMLReader.CharacterAction {
                @Override
                public void start(HTML.Tag t, MutableAttributeSet a) {
                    super.start(t, a);
                    // The special element carries the span's attributes, margin-left among them;
                    // walk reaches it under the name "span" and handleSpan turns a positive margin
                    // into a tab stop.
                    addSpecialElement(t, a);
                }
            }
        }

        public MTextHTMLDocument(StyleSheet styles) {
            super(styles);
        }

        @Override
        public HTMLEditorKit.ParserCallback getReader(int pos) {
            // When the stream description is a URL, it becomes the document base, so that relative
            // references in the HTML resolve against it.
            Object desc = getProperty(javax.swing.text.Document.StreamDescriptionProperty);
            if (desc instanceof URL) {
                setBase((URL) desc);
            }
            @SuppressWarnings("unchecked")
            HTMLReader reader = new MTextHTMLReader(pos);
            return reader;
        }
    }

    /**
     * Editor kit whose one change is its own view factory; read and createDefaultDocument make a
     * new instance for each parse.
     */
    private static class MTextHTMLEditorKit extends HTMLEditorKit {
        private ViewFactory mViewFactory;

        private MTextHTMLEditorKit() {
            super();
            mViewFactory = new MTextHTMLViewFactory();
        }

        @Override
        public ViewFactory getViewFactory() {
            return mViewFactory;
        }

        /**
         * Declared in this nested class so that createDefaultDocument, which is outside the
         * javax.swing.text.html package, can call the otherwise protected getParser.
         */
        @Override
        protected Parser getParser() {
            return super.getParser();
        }
    }

    /**
     * Delegates every element to the standard HTMLFactory and returns its view unchanged.
     */
    private static class MTextHTMLViewFactory extends HTMLEditorKit.HTMLFactory {
        @Override
        public View create(javax.swing.text.Element elem) {
            View result = super.create(elem);
            return result;
        }
    }

    /**
     * Debug helper that writes one line at debug level 5: the prefix, then key=value pairs in
     * brackets, indented by four spaces per nesting level (offset 2 gives 8 spaces).
     */
    private void listAttributes(int offset, String prefix,
            AttributeSet attrs) {
        Enumeration en = attrs.getAttributeNames();
        boolean first = true;
        StringBuffer info = new StringBuffer();
        for (int i = 0; i < 4 * offset; i++)
            info.append(' ');
        info.append(prefix);
        info.append("[");
        while (en.hasMoreElements()) {
            if (!first)
                info.append(", ");
            first = false;
            Object key = en.nextElement();
            String keyName = key.toString();
            Object value = attrs.getAttribute(key);
            // The resolve parent is an entire attribute set, so only its class name is printed,
            // which keeps the line to this element's own attributes.
            if ("resolver".equals(keyName))
                value = value.getClass().getName();
            info.append(keyName + "=" + value);
        }
        info.append("]");
        Debug.message(info.toString(), 5);
    }

    @SuppressWarnings("unchecked")
    private Map addExtendedAttribute(Map map, Object key, Object value) {
        if (map == null)
            map = new HashMap();
        map.put(key, value);
        return map;
    }

    /**
     * Starts from the stylesheet's font for the attributes. A STRONG or EM key, which resolveStyle
     * copies from character attributes, then ORs bold or italic into the style, so a font that is
     * already italic becomes bold italic.
     */
    private Font readFontAttributes(StyleSheet styleSheet, AttributeSet attrs) {
        Font font = styleSheet.getFont(attrs);
        if (attrs.getAttribute(HTML.Tag.STRONG) != null) {
            font = font.deriveFont(font.getStyle() | Font.BOLD);
        }
        if (attrs.getAttribute(HTML.Tag.EM) != null) {
            font = font.deriveFont(font.getStyle() | Font.ITALIC);
        }
        return font;
    }

    /**
     * Points per unit for absolute CSS units: an inch is 72 pt, a pica 12 pt and a millimetre
     * about 2.835 pt. "px" is added by the static block once the screen resolution is known.
     */
    private static Hashtable lengthMapping = new Hashtable(6);

    /**
     * Points per screen pixel, 72 divided by the screen DPI; at 96 dpi one pixel is 0.75 pt.
     */
    private static final double PIXEL_TO_POINT;

    static {
        lengthMapping.put("pt", Float.valueOf(1f));
        lengthMapping.put("mm", Float.valueOf(2.83464f));
        lengthMapping.put("cm", Float.valueOf(28.3464f));
        lengthMapping.put("pc", Float.valueOf(12f));
        lengthMapping.put("in", Float.valueOf(72f));
        // In a headless environment getScreenResolution throws, so 72 dpi remains and one pixel
        // equals one point.
        int res = 72;
        try {
            res = Toolkit.getDefaultToolkit().getScreenResolution();
        } catch (HeadlessException e) {
            // ignore it
        }
        PIXEL_TO_POINT = 72.0 / res;
        lengthMapping.put("px", Float
                .valueOf((float) PIXEL_TO_POINT));
    }

    /**
     * Translate a length based on a set of standard length units.
     * @param value the string to parse as a length
     * @param def a default value
     * @return the parsed length as a float
     */
    private float parse(String value, float def) {

        // Returns def unless a number is found. Traces: "12pt" gives 12, "1in" gives 72, "2em"
        // gives 2 (em and ex are not scaled), "larger" gives 2, "smaller" gives -2, "12" with no
        // unit gives 12, "" gives def. "50%" is set to 0.5 first; its last two characters "0%"
        // match no unit and the final parseFloat fails, so 0.5 remains.
        float len = def;
        // Becomes negative for strings shorter than two characters, but it is only used inside the
        // length >= 2 branch.
        int unitAt = value.length() - 2;
        if ((value.length() > 0) && (value.charAt(value.length() - 1) == '%')) {
            try {
                len = Float.parseFloat(value
                        .substring(0, value.length() - 1)) / 100f;
            } catch (NumberFormatException nfe) {
            }
        }
        // Handles a two-letter unit suffix; strings that end in "%" also pass through here and
        // keep the percentage value unless a later parse succeeds.
        if (value.length() >= 2) {
            String units = value.substring(unitAt);
            // A found unit means the number before it is multiplied by points per unit, so "2mm"
            // becomes 2 * 2.83464 = 5.67 pt.
            Float scale = (Float) lengthMapping.get(units);
            if (scale != null) {
                try {
                    len = Float.parseFloat(value.substring(0, unitAt));
                    len *= scale.floatValue();
                } catch (NumberFormatException nfe) {
                }
            } else if (units.equals("em") || units.equals("ex")) {
                try {
                    len = Float.parseFloat(value
                            .substring(0, value.length() - 2));
                } catch (NumberFormatException nfe) {
                }
            } else if (value.equals("larger")) {
                len = 2;
            } else if (value.equals("smaller")) {
                len = -2;
            } else {
                // No known suffix, so the whole string is tried as a plain number; if that fails
                // len stays at def or at the percentage value.
                try {
                    len = Float.parseFloat(value);
                } catch (NumberFormatException nfe) {
                }
            }
        } else if (value.length() > 0) {
            try {
                len = Float.parseFloat(value);
            } catch (NumberFormatException nfe) {
            }
        }
        return len;
    }

    /**
     * A bare number is taken as pixels and converted to points first: "96" at 96 dpi is 72 pt and
     * is then passed to pointToTwips. Any other text goes through parse with default 0, so "12pt"
     * becomes pointToTwips(12), and an unreadable value becomes pointToTwips(0).
     */
    private double parseCssValue(String value) {
        try {
            double pixelValue = Float.parseFloat(value);
            return Constants.pointToTwips(pixelValue * PIXEL_TO_POINT);
        } catch (NumberFormatException e) {
            return Constants.pointToTwips(parse(value, 0));
        }
    }

    /**
     * Scanner states of parseText: PARSE_TEXT copies ordinary text, and PARSE_FIELD collects a
     * field name between guillemets.
     */
    private static final int PARSE_TEXT = 0;
    private static final int PARSE_FIELD = 1;

    private void parseText(
            EditorKitDocumentBuilder builder,
            String text,
            Font font,
            Map extendedAttrs,
            Color color,
            Color bgColor,
            boolean undoable) {
        // Cuts the text into runs at special characters and sends each run to the builder with the
        // same font, colours and attributes. prev marks the start of the pending run. For example
        // "Dear «Name»," gives appendText("Dear "), then appendField("Name"), then
        // appendText(",").
        int len = text.length();
        int prev = 0;
        int state = PARSE_TEXT;
        for (int i = 0; i < len; i++) {
            char c = text.charAt(i);
            switch (c) {
            // LF and CR are handled alike; in CRLF each one ends a run, and the second ends an
            // empty run, which i > prev skips.
            case 0x0A: /* fall through */
            case 0x0D:
                if (state == PARSE_TEXT) {
                    if (i > prev)
                        builder.appendText(
                                text.substring(prev, i),
                                font,
                                extendedAttrs,
                                color,
                                bgColor,
                                undoable);
                }
                // Outside pre, line-end characters are only dropped, because HTML collapses them;
                // inside pre, handlePreformattedText has set the flag and each one becomes a line
                // break.
                if (builder.isInPreformatted())
                    builder.appendLineBreak(font, extendedAttrs, color, bgColor, undoable);
                // Moving prev past the line-end character keeps it out of every later run, in both
                // states.
                prev = i + 1;
                break;
            case 0x00a0:
                if (state == PARSE_TEXT) {
                    if (i > prev)
                        builder.appendText(
                                text.substring(prev, i),
                                font,
                                extendedAttrs,
                                color,
                                bgColor,
                                undoable);
                    builder.appendText(
                            String.valueOf('\uf020'),
                            font,
                            extendedAttrs,
                            color,
                            bgColor,
                            undoable);
                    prev = i + 1;
                }
                break;
            // The left guillemet « writes the pending text and opens a field; its own position is
            // skipped by moving prev past it.
            case 0xab:
                if (state == PARSE_TEXT) {
                    if (i > prev)
                        builder.appendText(
                                text.substring(prev, i),
                                font,
                                extendedAttrs,
                                color,
                                bgColor,
                                undoable);
                }
                prev = i + 1;
                state = PARSE_FIELD;
                break;
            // The right guillemet » closes a field only in PARSE_FIELD. Outside a field, prev does
            // not move, so the character stays part of ordinary text.
            case 0xbb:
                if (state == PARSE_FIELD) {
                    if (i > prev)
                        builder.appendField(
                                text.substring(prev, i),
                                font,
                                extendedAttrs,
                                color,
                                bgColor,
                                undoable);
                    // Back in text mode, after the field name, which excludes both guillemets, has
                    // gone to appendField.
                    prev = i + 1;
                    state = PARSE_TEXT;
                }
                break;
            }
        }
        // Writes the trailing run after the last special character; "abc" with no special
        // characters reaches only this call.
        if (state == PARSE_TEXT) {
            if (len > prev)
                builder.appendText(
                        text.substring(prev),
                        font,
                        extendedAttrs,
                        color,
                        bgColor,
                        undoable);
        }
    }

    /**
     * Recursive dispatch on the element name. off is the tree depth, bulletProperties is non-null
     * only for list items, readImplied says whether p-implied children may create paragraphs, and
     * parentStyle becomes the resolve parent, so alignment, fonts and colours inherit. Branches
     * whose handler walks the children itself return early; the others fall through to the common
     * child loop at the end.
     */
    @SuppressWarnings("unchecked")
    private void walk(HTMLDocument htmlDoc, EditorKitDocumentBuilder builder,
            int off, javax.swing.text.Element e, HashMap bulletProperties,
            boolean readImplied, AttributeSet parentStyle, boolean undoable) {
        String name = e.getName();
        StyleSheet styleSheet = htmlDoc.getStyleSheet();
        AttributeSet attrs = e.getAttributes();
        ResolvedStyle resolvedStyle = resolveStyle(e, attrs, styleSheet);
        // The clone is taken before the resolve parent is set, so currentStyleAttributes holds
        // only this element's own rules. handleParagraph reads margins from it, which are not
        // inherited, and alignment from resolvedStyleAttributes, which is inherited.
        SimpleAttributeSet currentStyleAttributes = (SimpleAttributeSet)resolvedStyle.getAttributes().clone();
        SimpleAttributeSet resolvedStyleAttributes = resolvedStyle.getAttributes();
        if (parentStyle != null)
            resolvedStyleAttributes.setResolveParent(parentStyle);
        // check tag type & start tag and extract result of content tags
        if ("content".equals(name)) {
            // A content leaf holds text: its range in the HTML document is read and parsed with
            // the fully resolved font, colours and underline setting.
            AbstractDocument.LeafElement le = (AbstractDocument.LeafElement) e;
            try {
                int start = le.getStartOffset();
                int len = le.getEndOffset() - start;
                String text = htmlDoc.getText(start, len);
                Font font = readFontAttributes(styleSheet, resolvedStyleAttributes);
                Map extendedAttrs = readExtendedAttrs(resolvedStyleAttributes);
                parseText(builder,
                        text,
                        font,
                        extendedAttrs,
                        styleSheet.getForeground(resolvedStyleAttributes),
                        styleSheet.getBackground(resolvedStyleAttributes),
                        undoable);
            } catch (BadLocationException e1) {
                // ignore it
            }
        } else if ("span".equals(name)) {
            // The span's text arrives through content leaves; the span itself adds at most a tab
            // stop.
            handleSpan(builder, resolvedStyleAttributes, styleSheet, undoable);
        } else if ("p".equals(name)) {
            handleParagraph(null, builder, e, currentStyleAttributes, resolvedStyleAttributes, false, undoable);
            // Later p-implied paragraphs and blockquotes take this paragraph's style as their
            // resolve parent, until another p or blockquote replaces it.
            mImpliedParentStyle = resolvedStyleAttributes;
            // A paragraph whose class style is a page-break style still keeps its content, and the
            // break is added after the paragraph has started.
            checkPageBreak(builder, undoable, resolvedStyle);
        } else if ("div".equals(name)) {
            // For a div with a page-break style, the break replaces the div's whole content; its
            // children are not walked.
            if (checkPageBreak(builder, undoable, resolvedStyle))
                return;
        } else if ("h1".equals(name) || "h2".equals(name) || "h3".equals(name)
                || "h4".equals(name) || "h5".equals(name) || "h6".equals(name)) {
            // The second character of the tag name gives the level, so "h3" gives '3' - 48 = 3.
            int level = name.charAt(1) - 48;
            handleHeading(null, builder, e, currentStyleAttributes, resolvedStyleAttributes, level, undoable);
        } else if ("body".equals(name)) {
            // Section margins are set before any child content is written; the common loop then
            // walks the body's children and finish closes the document after them.
            handleBody(builder, e, resolvedStyleAttributes, undoable);
            builder.setInBody(true);
        } else if ("pre".equals(name)) {
            // The flag makes parseText write line breaks and makes p-implied children skip their
            // own paragraphs, so the whole pre becomes a single paragraph.
            builder.setInPreformatted(true);
            handlePreformattedText(htmlDoc, builder, off, e,
                    currentStyleAttributes, resolvedStyleAttributes, undoable);
            builder.setInPreformatted(false);
            return;
        } else if ("blockquote".equals(name)) {
            // Chains the blockquote to the previous paragraph style and makes it the new parent
            // for the implied paragraphs inside it.
            if (mImpliedParentStyle != null)
                resolvedStyleAttributes.setResolveParent(mImpliedParentStyle);
            mImpliedParentStyle = resolvedStyleAttributes;
        } else if ("hr".equals(name)) {
            // Font and underline come from the element's raw attributes, and only the colour from
            // the resolved style.
            Font font = readFontAttributes(styleSheet, attrs);
            Map extendedAttrs = readExtendedAttrs(attrs);
            builder.appendHorizontalRule(
                    font,
                    extendedAttrs,
                    styleSheet.getForeground(resolvedStyleAttributes),
                    undoable);
        } else if ("br".equals(name)) {
            Font font = readFontAttributes(styleSheet, attrs);
            Map extendedAttrs = readExtendedAttrs(attrs);
            builder.appendLineBreak(
                    font,
                    extendedAttrs,
                    styleSheet.getForeground(resolvedStyleAttributes),
                    styleSheet.getBackground(resolvedStyleAttributes),
                    undoable);
        } else if ("li".equals(name)) {
            // The list item opens one paragraph that carries the bullet map. Its children are
            // walked with readImplied true, but p-implied children see isInListItem and add no
            // paragraph, so their text joins this item's paragraph.
            handleParagraph(bulletProperties, builder, e, currentStyleAttributes, resolvedStyleAttributes, false, undoable);
            for (int i = 0; i < e.getElementCount(); i++)
                walk(htmlDoc, builder, off + 1, e.getElement(i), null, true, resolvedStyleAttributes, undoable);
            return;
        } else if ("ol".equals(name)) {
            handleOrderedList(htmlDoc, builder, off, e, resolvedStyleAttributes, undoable);
            return;
        } else if ("ul".equals(name)) {
            handleUnorderedList(htmlDoc, builder, off, e, resolvedStyleAttributes, undoable);
            return;
        } else if ("p-implied".equals(name)) {
            // Inside pre, implied paragraphs never start a paragraph of their own, since
            // handlePreformattedText has already opened one.
            if (!builder.isInPreformatted()) {
                // Callers pass readImplied false for direct children of the root, of lists, of
                // pre, of tables and of rows; implied paragraphs there are skipped together with
                // their text.
                if (!readImplied)
                    return;
                if (mImpliedParentStyle != null)
                    resolvedStyleAttributes.setResolveParent(mImpliedParentStyle);
                if (!builder.isInListItem())
                    handleParagraph(null, builder, e, currentStyleAttributes, resolvedStyleAttributes, true, undoable);
            }
        } else if ("table".equals(name)) {
            // The in-table flag spans the whole table walk, nested rows and cells included, and is
            // cleared afterwards.
            builder.setInTable(true);
            handleTable(htmlDoc, builder, off, e, resolvedStyleAttributes, styleSheet, undoable);
            builder.setInTable(false);
            return;
        } else if ("tr".equals(name)) {
            handleTableRow(htmlDoc, builder, off, e, resolvedStyleAttributes, styleSheet, undoable);
            return;
        } else if ("td".equals(name)) {
            handleTableCell(htmlDoc, builder, off, e, resolvedStyleAttributes, styleSheet, undoable);
            return;
        }
        // Common path for body, blockquote, p, headings, p-implied and any unlisted tag: the
        // children inherit this element's resolved style.
        for (int i = 0; i < e.getElementCount(); i++) {
            walk(htmlDoc, builder, off + 1, e.getElement(i), null, true, resolvedStyleAttributes, undoable);
        }
        if ("body".equals(name)) {
            Font font = readFontAttributes(styleSheet, attrs);
            Map extendedAttrs = readExtendedAttrs(attrs);
            // Closes the document content with the body's own font and the resolved colours.
            builder.finish(
                    font,
                    extendedAttrs,
                    styleSheet.getForeground(resolvedStyleAttributes),
                    styleSheet.getBackground(resolvedStyleAttributes),
                    undoable);
            builder.setInBody(false);
        }
    }

    /**
     * Matches when the class style's name contains "pagebreak" in any case, for example a style
     * named "p.PageBreak". It returns whether a page break was appended.
     */
    private boolean checkPageBreak(EditorKitDocumentBuilder builder,
            boolean undoable, ResolvedStyle resolvedStyle) {
        if (resolvedStyle.getNamedStyle() != null) {
            String styleName = resolvedStyle.getNamedStyle().getName();
            if (styleName.toLowerCase().contains("pagebreak")) {
                builder.appendPageBreak(BreakType.PAGE_BREAK, undoable);
                return true;
            }
        }
        return false;
    }

    /**
     * Converts margin-left to a tab stop; a zero or negative margin, or a span with no margin,
     * writes nothing.
     */
    private void handleSpan(EditorKitDocumentBuilder builder, SimpleAttributeSet style,
            StyleSheet styleSheet, boolean undoable) {
        Object attr = style.getAttribute(CSS.Attribute.MARGIN_LEFT);
        if (attr != null) {
            int left = (int) parseCssValue(getAttributeValue(attr));
            if (left > 0) {
                Font font = readFontAttributes(styleSheet, style);
                Map extendedAttrs = readExtendedAttrs(style);
                builder.appendTabStop(
                        left,
                        font,
                        extendedAttrs,
                        styleSheet.getForeground(style),
                        styleSheet.getBackground(style),
                        undoable);
            }
        }
    }

    /**
     * Maps a ul type value to its bullet character; handleUnorderedList falls back to "disc" for
     * missing or unknown values.
     */
    private static final HashMap<String, Character> BULLET_TYPES;
    static {
        BULLET_TYPES = new HashMap<String, Character>();
        BULLET_TYPES.put("disc", Character.valueOf('\u2022'));
        BULLET_TYPES.put("square", Character.valueOf('-'));
        BULLET_TYPES.put("circle", Character.valueOf('o'));
    }

    @SuppressWarnings("unchecked")
    private void handleUnorderedList(HTMLDocument htmlDoc, EditorKitDocumentBuilder builder,
            int off, javax.swing.text.Element e, AttributeSet attrs, boolean undoable) {
        // Keys read by the builder's appendParagraph: BULLET_TYPE, and BULLET_CHAR for unordered
        // lists, or BULLET_POSTFIX for ordered ones.
        HashMap bullet = new HashMap();
        bullet.put("BULLET_TYPE", BulletType.BULLET);
        Object attr = attrs.getAttribute(HTML.Attribute.TYPE);
        Character bulletChar = BULLET_TYPES.get("disc");
        if (attr != null) {
            String type = getAttributeValue(attr);
            Character c = BULLET_TYPES.get(type);
            if (c != null)
                bulletChar = c;
        }
        bullet.put("BULLET_CHAR", bulletChar);
        processList(htmlDoc, builder, off, e, attrs, undoable, bullet);
    }

    @SuppressWarnings("unchecked")
    private void processList(HTMLDocument htmlDoc, EditorKitDocumentBuilder builder,
            int off, javax.swing.text.Element e, AttributeSet attrs, boolean undoable, HashMap bullet) {
        // "first" lets handleParagraph add the extra top spacing to the first item only. finally
        // restores the previous state even when walking an item fails.
        EditorKitDocumentBuilder.CurrentListItem outerListItem = builder.getInListItem();
        builder.setInListItem(EditorKitDocumentBuilder.CurrentListItem.first);
        try {
            for (int i = 0; i < e.getElementCount(); i++)
                walk(htmlDoc, builder, off + 1, e.getElement(i), bullet, false, attrs, undoable);
        } finally {
            builder.setInListItem(outerListItem);
        }
        // An empty, left-aligned paragraph with no margins and no bullet closes the list, so text
        // after the list does not continue the last item.
        builder.appendParagraph(
                null, ParagraphAlign.ALIGN_LEFT, 0, 0, 0, 0, 0, null, undoable);
    }

    @SuppressWarnings("unchecked")
    private void handleOrderedList(HTMLDocument htmlDoc, EditorKitDocumentBuilder builder,
            int off, javax.swing.text.Element e, AttributeSet attrs, boolean undoable) {
        HashMap bullet = new HashMap();
        // Only the first character of type counts: "1" gives numbers with ".", "I" and "i" give
        // upper and lower case Roman numerals with ".", and "a" gives letters with ")". Any other
        // value, such as "A", keeps numbers with ".".
        Object attr = attrs.getAttribute(HTML.Attribute.TYPE);
        BulletType bulletType = BulletType.NUMBER;
        String suffix = ".";
        if (attr != null) {
            String type = getAttributeValue(attr);
            if (type.length() > 0) {
                switch (type.charAt(0)) {
                case '1':
                    bulletType = BulletType.NUMBER;
                    suffix = ".";
                    break;
                case 'I':
                    bulletType = BulletType.ROMAN;
                    suffix = ".";
                    break;
                case 'i':
                    bulletType = BulletType.ROMAN_LOWCASE;
                    suffix = ".";
                    break;
                case 'a':
                    bulletType = BulletType.LETTER;
                    suffix = ")";
                    break;
                }
            }
        }
        bullet.put("BULLET_TYPE", bulletType);
        bullet.put("BULLET_POSTFIX", suffix);
        processList(htmlDoc, builder, off, e, attrs, undoable, bullet);
    }

    private void handlePreformattedText(HTMLDocument htmlDoc,
            EditorKitDocumentBuilder builder, int off, javax.swing.text.Element e,
            AttributeSet currentStyle, AttributeSet attrs, boolean undoable) {
        // The original attrs stay unchanged and are still used as the children's parent style;
        // only the paragraph created here sees text-align none, which handleParagraph maps to
        // ALIGN_NONE.
        SimpleAttributeSet attrset = new SimpleAttributeSet(attrs);
        // prevent justification for preformatted text
        attrset.addAttribute(CSS.Attribute.TEXT_ALIGN, "none");
        handleParagraph(null, builder, e, currentStyle, attrset, false, undoable);
        for (int i = 0; i < e.getElementCount(); i++)
            walk(htmlDoc, builder, off + 1, e.getElement(i), null, false, attrs, undoable);
    }

    /**
     * Brackets the rows between table start and end. Rows are walked with readImplied false, so
     * stray implied text directly under the table is dropped.
     */
    private void handleTable(HTMLDocument htmlDoc, EditorKitDocumentBuilder builder,
            int off, javax.swing.text.Element e, AttributeSet attrs, StyleSheet styleSheet,
            boolean undoable) {
        Font font = readFontAttributes(styleSheet, attrs);
        Map extendedAttrs = readExtendedAttrs(attrs);
        Color color = styleSheet.getForeground(attrs);
        Color bgColor = styleSheet.getBackground(attrs);
        builder.appendTableStart(font, extendedAttrs, color, bgColor, undoable);
        for (int i = 0; i < e.getElementCount(); i++)
            walk(htmlDoc, builder, off + 1, e.getElement(i), null, false, attrs, undoable);
        builder.appendTableEnd();
    }

    /**
     * Same bracketing for one row: start, cells, end, with the row's resolved font and colours.
     */
    private void handleTableRow(HTMLDocument htmlDoc, EditorKitDocumentBuilder builder,
            int off, javax.swing.text.Element e, AttributeSet attrs, StyleSheet styleSheet,
            boolean undoable) {
        Font font = readFontAttributes(styleSheet, attrs);
        Map extendedAttrs = readExtendedAttrs(attrs);
        Color color = styleSheet.getForeground(attrs);
        Color bgColor = styleSheet.getBackground(attrs);
        builder.appendTableRowStart(font, extendedAttrs, color, bgColor, undoable);
        for (int i = 0; i < e.getElementCount(); i++)
            walk(htmlDoc, builder, off + 1, e.getElement(i), null, false, attrs, undoable);
        builder.appendTableRowEnd();
    }

    /**
     * Opens a cell with its width and borders. Its children are walked with readImplied true, so
     * cell text forms implied paragraphs.
     */
    private void handleTableCell(HTMLDocument htmlDoc, EditorKitDocumentBuilder builder,
            int off, javax.swing.text.Element e, AttributeSet attrs, StyleSheet styleSheet,
            boolean undoable) {
        Font font = readFontAttributes(styleSheet, attrs);
        Map extendedAttrs = readExtendedAttrs(attrs);
        Color color = styleSheet.getForeground(attrs);
        Color bgColor = styleSheet.getBackground(attrs);
        // A plain width such as "100" is taken as pixels by parseCssValue; a cell with no width
        // passes 0.
        Object w = attrs.isDefined(CSS.Attribute.WIDTH) ?
                attrs.getAttribute(CSS.Attribute.WIDTH) : null;
        int width = 0;
        if (w != null) {
            width = (int) parseCssValue(getAttributeValue(w));
        }
        // Each side keeps the simple default border unless its CSS width resolves to 0, in which
        // case getBorder returns an empty one. The constructor takes the sides in the order left,
        // top, right, bottom.
        TableCellBorders defaultBorders = TableBorderStyle.SIMPLE_BORDERS;
        Border right = getBorder(attrs, CSS.Attribute.BORDER_RIGHT_WIDTH,
                defaultBorders.getRight());
        Border left = getBorder(attrs, CSS.Attribute.BORDER_LEFT_WIDTH,
                defaultBorders.getLeft());
        Border top = getBorder(attrs, CSS.Attribute.BORDER_TOP_WIDTH,
                defaultBorders.getTop());
        Border bottom = getBorder(attrs, CSS.Attribute.BORDER_BOTTOM_WIDTH,
                defaultBorders.getBottom());
        builder.appendTableCellStart(font, extendedAttrs, color, bgColor, width,
                new TableCellBorders(left, top, right, bottom), undoable);
        for (int i = 0; i < e.getElementCount(); i++)
            walk(htmlDoc, builder, off + 1, e.getElement(i), null, true, attrs, undoable);
        builder.appendTableCellEnd();
    }

    /**
     * Only a width that comes to 0 twips after parsing, such as "0" or "0px", changes the result,
     * and then to a NONE border of width 0. Any other width, including an unparsable one that
     * parses to 0, keeps the default.
     */
    private Border getBorder(AttributeSet attrs, Object attributeName, Border defaultBorder) {
        Object r = attrs.getAttribute(attributeName);
        if (r != null) {
            int bw = (int) parseCssValue(getAttributeValue(r));
            if (bw == 0)
                return Border.getBorder(Integer.valueOf(0), Border.BorderType.NONE,
                        de.dorrevia.mtext.editor.device.Color.BLACK, Integer.valueOf(0));
        }
        return defaultBorder;
    }

    /**
     * Pairs the merged attributes of an element with the class style that was found for it, if
     * any; checkPageBreak looks at that style's name.
     */
    private static class ResolvedStyle {
        private final SimpleAttributeSet mAttributes;
        private final Style mNamedStyle;

        public ResolvedStyle(SimpleAttributeSet attributes,
                Style namedStyle) {
            mAttributes = attributes;
            mNamedStyle = namedStyle;
        }

        public SimpleAttributeSet getAttributes() {
            return mAttributes;
        }

        public Style getNamedStyle() {
            return mNamedStyle;
        }
    }

    /**
     * Merges styles in order of priority: the tag rule from the stylesheet, then the class style,
     * then HTML attributes translated to CSS. Later addAttributes calls replace equal keys, so <p
     * align="right"> wins over a class alignment.
     */
    private ResolvedStyle resolveStyle(javax.swing.text.Element e, AttributeSet attrs, StyleSheet styleSheet) {
        SimpleAttributeSet result = new SimpleAttributeSet();
        HTML.Tag t = (HTML.Tag) attrs.getAttribute(StyleConstants.NameAttribute);
        // get style which applies (<h1> formatting)
        Style style = styleSheet.getRule(t, e);
        if (style != null)
            result.addAttributes(style);
        // set style which can be attached with class attribute (<p class="MyStyle">)
        Style namedStyle = null;
        Object attr = attrs.getAttribute(HTML.Attribute.CLASS);
        if (attr != null) {
            // The class is looked up in lower case, trying in turn "p.note", "note", ".note" and
            // "*.note" for <p class="Note">; the first match is used.
            String className = getAttributeValue(attr).toLowerCase();
            String fullyQName = t.toString() + "." + className;
            namedStyle = styleSheet.getStyle(fullyQName);
            if (namedStyle == null)
                namedStyle = styleSheet.getStyle(className);
            if (namedStyle == null)
                namedStyle = styleSheet.getStyle("." + className);
            if (namedStyle == null)
                namedStyle = styleSheet.getStyle("*." + className);
            if (namedStyle != null)
                result.addAttributes(namedStyle);
        }
        // set formatting which can be attached with attributes (<p align="left"> etc.)
        result.addAttributes(styleSheet.translateHTMLToCSS(attrs));
        // Character-level STRONG and EM keys are not CSS, so they are copied explicitly for
        // readFontAttributes to find.
        if (attrs.getAttribute(HTML.Tag.STRONG) != null)
            result.addAttribute(
                    HTML.Tag.STRONG,
                    attrs.getAttribute(HTML.Tag.STRONG));
        if (attrs.getAttribute(HTML.Tag.EM) != null)
            result.addAttribute(
                    HTML.Tag.EM,
                    attrs.getAttribute(HTML.Tag.EM));
        return new ResolvedStyle(result, namedStyle);
    }

    private void handleBody(EditorKitDocumentBuilder builder, javax.swing.text.Element e,
            AttributeSet style, boolean undoable) {
        // Integer.MIN_VALUE is passed when a margin is absent, so setSectionMargins can tell "not
        // given" from an explicit 0.
        int left = Integer.MIN_VALUE;
        int right = Integer.MIN_VALUE;
        Object attr = style.getAttribute(CSS.Attribute.MARGIN_LEFT);
        if (attr != null)
            left = (int) parseCssValue(getAttributeValue(attr));
        attr = style.getAttribute(CSS.Attribute.MARGIN_RIGHT);
        if (attr != null)
            right = (int) parseCssValue(getAttributeValue(attr));
        builder.setSectionMargins(left, right, undoable);
    }

    /**
     * True when this element or any descendant is a content leaf that contains a character
     * Constants.isPrintableCharacter accepts; a leaf whose text cannot be read counts as empty.
     */
    private boolean containsText(javax.swing.text.Element e) {
        if ("content".equals(e.getName())) {
            AbstractDocument.LeafElement le = (AbstractDocument.LeafElement) e;
            HTMLDocument htmlDoc = (HTMLDocument) le.getDocument();
            try {
                int start = le.getStartOffset();
                int len = le.getEndOffset() - start;
                String text = htmlDoc.getText(start, len);
                for (int i = 0; i < text.length(); i++)
                    if (Constants.isPrintableCharacter(text.charAt(i)))
                        return true;
            } catch (BadLocationException e1) {
                // ignore it
            }
        }
        for (int i = 0; i < e.getElementCount(); i++)
            if (containsText(e.getElement(i)))
                return true;
        return false;
    }

    @SuppressWarnings("unchecked")
    private void handleParagraph(HashMap bulletProperties,
            EditorKitDocumentBuilder builder, javax.swing.text.Element e, AttributeSet currentStyle,
            AttributeSet currentStyleWithInheritance, boolean implied,
            boolean undoable) {
        // Implied paragraphs made only of non-printable characters, such as the line ends between
        // block tags, produce no paragraph.
        ParagraphAlign paragraphAlign = ParagraphAlign.ALIGN_LEFT;
        if (implied) {
            if (!containsText(e))
                return;
        }
        // Alignment comes from the inherited style; only right, center and none are recognised,
        // and every other value, such as justify, gives left.
        Object attr = currentStyleWithInheritance.getAttribute(CSS.Attribute.TEXT_ALIGN);
        if (attr != null) {
            String attrValue = getAttributeValue(attr);
            if ("right".equals(attrValue))
                paragraphAlign = ParagraphAlign.ALIGN_RIGHT;
            else if ("center".equals(attrValue))
                paragraphAlign = ParagraphAlign.ALIGN_CENTER;
            else if ("none".equals(attrValue))
                paragraphAlign = ParagraphAlign.ALIGN_NONE;
        }
        double left = 0.0;
        double right = 0.0;
        double indent = 0.0;
        double top = 0.0;
        double bottom = 0.0;
        // Margins and padding come from the element's own style only. left is margin-left plus
        // padding-left, and right is margin-right plus padding-right.
        attr = currentStyle.getAttribute(CSS.Attribute.MARGIN_LEFT);
        if (attr != null)
            left = parseCssValue(getAttributeValue(attr));
        attr = currentStyle.getAttribute(CSS.Attribute.PADDING_LEFT);
        if (attr != null)
            left += parseCssValue(getAttributeValue(attr));
        attr = currentStyle.getAttribute(CSS.Attribute.MARGIN_RIGHT);
        if (attr != null)
            right = parseCssValue(getAttributeValue(attr));
        attr = currentStyle.getAttribute(CSS.Attribute.PADDING_RIGHT);
        if (attr != null)
            right += parseCssValue(getAttributeValue(attr));
        attr = currentStyle.getAttribute(CSS.Attribute.TEXT_INDENT);
        if (attr != null)
            indent = parseCssValue(getAttributeValue(attr));
        // The first-line indent includes the left margin: margin-left 20px and text-indent 10px at
        // 96 dpi give left = pointToTwips(15) and indent = pointToTwips(7.5) + pointToTwips(15).
        indent += left;
        attr = currentStyle.getAttribute(CSS.Attribute. MARGIN_TOP);
        if (attr != null)
            top = parseCssValue(getAttributeValue(attr));
        attr = currentStyle.getAttribute(CSS.Attribute.MARGIN_BOTTOM);
        if (attr != null)
            bottom = parseCssValue(getAttributeValue(attr));
        if (builder.isInListItem()) {
            indent += Constants.inchToTwips(0.4);
            left += Constants.inchToTwips(0.6);
            if (EditorKitDocumentBuilder.CurrentListItem.first.equals(builder.getInListItem())) {
                top += Constants.inchToTwips(0.1);
                builder.setInListItem(EditorKitDocumentBuilder.CurrentListItem.next);
            }
        }
        // The double values are truncated to int here, after all additions.
        builder.appendParagraph(bulletProperties, paragraphAlign, (int)left,
                (int)right, (int)indent, (int)top, (int)bottom, null, undoable);
    }

    /**
     * Returns the attribute text without a "!important" suffix and trimmed, so "12pt !important"
     * becomes "12pt"; null gives null.
     */
    private String getAttributeValue(Object attr) {
        if (attr == null)
            return null;
        String value = attr.toString();
        int idx = value.indexOf("!important");
        if (idx > -1)
            value = value.substring(0, idx);
        return value.trim();
    }

    /**
     * Headings are written as plain paragraphs with the heading's resolved alignment and margins;
     * their font comes later through the content leaves.
     */
    @SuppressWarnings("unchecked")
    private void handleHeading(HashMap bulletProperties,
            EditorKitDocumentBuilder builder, javax.swing.text.Element e, AttributeSet currentStyle,
            AttributeSet style, int headingLevel, boolean undoable) {
        handleParagraph(bulletProperties, builder, e, currentStyle, style, false, undoable);
    }

    @SuppressWarnings("unchecked")
    private Map readExtendedAttrs(AttributeSet attrs) {
        Map extendedAttrs = null;
        Object attr = attrs.getAttribute(CSS.Attribute.TEXT_DECORATION);
        if (attr != null) {
            if ("underline".equals(getAttributeValue(attr)))
                extendedAttrs = addExtendedAttribute(extendedAttrs,
                        TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        }
        return extendedAttrs;
    }

    /**
     * Builds a document whose own stylesheet is layered over the kit's, so rules read from the
     * HTML go into the new sheet and not into the kit's. The document uses the kit's parser; the
     * load priority and token threshold are set here.
     */
    HTMLDocument createDefaultDocument(MTextHTMLEditorKit kit) {
        StyleSheet styles = kit.getStyleSheet();
        StyleSheet ss = new StyleSheet();
        ss.addStyleSheet(styles);
        HTMLDocument doc = new MTextHTMLDocument(ss) {
        };
        doc.setParser(kit.getParser());
        doc.setAsynchronousLoadPriority(4);
        doc.setTokenThreshold(100);
        return doc;
    }

    /**
     * Parses from bytes. The input is first buffered in copy so that the same bytes can be parsed
     * again if the document declares another charset.
     */
    public int read(InputStream in, Document document, int position,
            ConverterReaderConfiguration configuration, boolean undoable) throws IOException {
        MTextHTMLEditorKit kit = new MTextHTMLEditorKit();
        HTMLDocument htmlDoc = createDefaultDocument(kit);
        ByteArrayInputOutputStream copy = new ByteArrayInputOutputStream(in.available());
        copy.readFrom(in);
        try {
            kit.read(copy.toInputStream(), htmlDoc, 0);
        } catch (ChangedCharSetException e) {
            // extract the new charset from the spec and read again
            String charset = e.getCharSetSpec();
            int pos = charset.indexOf(CHARSET_KEY);
            if (pos > 0)
                charset = charset.substring(pos + CHARSET_KEY.length());
            pos = charset.indexOf(';');
            if (pos > 0)
                charset = charset.substring(0, pos);
            // The Reader overload sets IgnoreCharsetDirective, so this second parse does not raise
            // the charset exception again.
            return read(CharsetHelper.newInputStreamReader(copy.toInputStream(),
                    charset.trim()), document, position, configuration, undoable);
        } catch (BadLocationException e) {
            // Parser failures are reported to the debug log and then thrown to the caller as
            // IOException, with the cause kept.
            Debug.reportException(e.getMessage(), e);
            throw new IOException(e.getMessage(), e);
        } catch (RuntimeException e) {
            Debug.reportException(e.getMessage(), e);
            throw new IOException(e.getMessage(), e);
        }
        return build(document, position, configuration, kit, htmlDoc, undoable);
    }

    public int read(Reader in, Document document, int position,
            ConverterReaderConfiguration configuration, boolean undoable) throws IOException {
        MTextHTMLEditorKit kit = new MTextHTMLEditorKit();
        HTMLDocument htmlDoc = createDefaultDocument(kit);
        // Characters from a Reader are already decoded, so a meta charset in the HTML must not
        // restart the parse.
        htmlDoc.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
        try {
            kit.read(in, htmlDoc, 0);
        } catch (BadLocationException e) {
            Debug.reportException(e.getMessage(), e);
            throw new IOException(e.getMessage(), e);
        } catch (RuntimeException e) {
            Debug.reportException(e.getMessage(), e);
            throw new IOException(e.getMessage(), e);
        }
        return build(document, position, configuration, kit, htmlDoc, undoable);
    }

    /**
     * Resets the implied-style state that a previous read on this instance may have left, then
     * walks from the root with no parent style and readImplied false. The result is the number of
     * positions written, for example 120 when the builder ends at index 130 after starting at 10.
     */
    private int build(Document document, int position,
            ConverterReaderConfiguration configuration, MTextHTMLEditorKit kit,
            HTMLDocument htmlDoc, boolean undoable) {
        EditorKitDocumentBuilder builder = new EditorKitDocumentBuilder(document, position, configuration);
        javax.swing.text.Element e = htmlDoc.getDefaultRootElement();
        mImpliedParentStyle = null;
        walk(htmlDoc, builder, 0, e, null, false, null, undoable);
        return builder.getDocumentIndex() - position;
    }

    /**
     * Debug helper that writes the name of each style in the stylesheet at level 5.
     */
    private void reportStyles(StyleSheet styleSheet) {
        Debug.message("Predefined styles: ", 5);
        Enumeration e = styleSheet.getStyleNames();
        while (e.hasMoreElements()) {
            Debug.message(e.nextElement().toString(), 5);
        }
    }

    /**
     * Fills {0} with the current date and time, {1} with the implementation version from the
     * manifest, and {2} with the java.version property, or an empty string if it is missing.
     */
    public String formatDocumentDescription() {
        return MessageFormat.format(
                "Created by M/TEXT HTML Converter {1} java {2} on {0,date} {0,time}",
                new Date(),
                ManifestUtilities.getImplementationVersion(getClass()),
                System.getProperty("java.version", ""));
    }

    /**
     * Marker searched for in the charset spec of ChangedCharSetException.
     */
    private static final String CHARSET_KEY = "charset=";

    /**
     * Style of the most recent p or blockquote in the walk order, used as resolve parent for later
     * p-implied and blockquote elements; build sets it to null at the start of each read.
     */
    private AttributeSet mImpliedParentStyle;
}
