/*
 * Reads RTF with Swing's RTFEditorKit into a temporary Swing document, then walks that element
 * tree depth-first and replays it into the editor Document through an EditorKitDocumentBuilder,
 * starting at a given position. Paragraph elements become paragraph calls carrying alignment,
 * indents, spacing and tab stops. Content elements become text runs with font, style flags and
 * colours. Inside those runs, spans between guillemets become fields and a few special characters
 * are substituted. Parser failures reach the caller as IOException, and the result is how far the
 * builder advanced.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.util.ManifestUtilities;
import de.dorrevia.mtext.util.debug.Debug;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyleConstants;
import javax.swing.text.TabSet;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * Imports an RTF document and converts the parsed information into a {@link Document}.
 */
public class RtfReader {
    /**
     * printAttributes enumerates attributes only while this is true, but its output goes through
     * debug, whose body is empty.
     */
    private static final boolean DEBUG_ATTRIBUTES = true;
    /**
     * Modes of parseText: PARSE_TEXT outside a field, PARSE_FIELD after an opening guillemet until
     * the closing one.
     */
    private static final int PARSE_TEXT = 0;
    private static final int PARSE_FIELD = 1;
    
    private void debug(String msg) {
    }
    /**
     * Read document and insert into DocumentArea.
     * @param in the InputStream with data.
     * @param document the Document, into which the text shall be written.
     * @param position the position in the document where to insert text.
     * @param configuration holds additional configuration values.
     * @param undoable 
     * @return number of characters inserted
     * @throws IOException in case of any problems.
     */
    public int read(InputStream in, Document document, int position, RtfReaderConfiguration configuration, boolean undoable) throws IOException {
        RTFEditorKit kit = new RTFEditorKit();
        javax.swing.text.Document rtfDoc = kit.createDefaultDocument();
        try {
            // The kit always fills a fresh document from offset 0; the target position only
            // matters later, in build.
            kit.read(in, rtfDoc, 0);
        }
        catch (BadLocationException ex) {
            // Parser errors are reported and then rethrown as IOException with the original as
            // cause, so callers handle a single exception type.
            Debug.reportException(ex.getMessage(), ex);
            throw new IOException(ex.getMessage(), ex);
        }
        catch (RuntimeException ex) {
            Debug.reportException(ex.getMessage(), ex);
            throw new IOException(ex.getMessage(), ex);
        }
        
        return build(document, position, configuration, kit, rtfDoc, undoable);
    }
    private int build(Document document, int position, RtfReaderConfiguration configuration,
            RTFEditorKit kit, javax.swing.text.Document rtfDoc, boolean undoable) {
        EditorKitDocumentBuilder builder = new EditorKitDocumentBuilder(document, position, configuration);
        builder.setInBody(true);
        int off = 0;
        walk(rtfDoc, builder, off, rtfDoc.getDefaultRootElement(), undoable);
        // Characters inserted equal the builder's final index minus the start, e.g. starting at 10
        // and ending at 25 gives 15.
        return builder.getDocumentIndex()-position;
    }
    private void printAttributes(AttributeSet attrs) {
        if (DEBUG_ATTRIBUTES) {
            Enumeration en = attrs.getAttributeNames();
            Object o;
            while (en.hasMoreElements()) {
                o = en.nextElement();
                debug("     "+o+"="+attrs.getAttribute(o));
            }
        }
    }
    /**
     * prev marks the start of the not yet emitted segment, and each special character flushes it
     * first. For "ab«x»c" this yields appendText "ab", appendField "x", appendText "c".
     */
    private void parseText(EditorKitDocumentBuilder builder, String str, String fontName, int fontSize, int fontStyle, Color color, Color bkColor, boolean undoable) {
        // search \n \r and non breaking spaces.
        int len = str.length();
        char ch;
        int mode = PARSE_TEXT;
        int prev = 0;
        
        for (int i=0; i<len; i++) {
            ch = str.charAt(i);
            switch (ch) {
            case '\n': case '\r':
                if (mode == PARSE_TEXT && i> prev) {
                    builder.appendText(str.substring(prev, i), fontName, fontSize, fontStyle, color, bkColor, undoable);
                }
                // A line break is appended only in preformatted mode; otherwise the break itself
                // is dropped, because paragraph structure comes from paragraph elements.
                if (builder.isInPreformatted()) {
                    builder.appendLineBreak(fontName, fontSize, fontStyle, color, bkColor, undoable);
                }
                // Inside a field this also skips the characters before the break, since prev moves
                // past them without emitting anything.
                prev = i+1;
                break;
            case '\u00ab': 
                if (mode == PARSE_TEXT && i > prev) {
                    builder.appendText(str.substring(prev, i), fontName, fontSize, fontStyle, color, bkColor, undoable);
                }
                prev = i+1;
                mode = PARSE_FIELD;
                break;
            case '\u00bb':
                // An empty field such as "«»" produces no appendField call.
                if (mode == PARSE_FIELD && i > prev) {
                    builder.appendField(str.substring(prev, i), fontName, fontSize, fontStyle, color, bkColor, undoable);
                }
                prev = i+1;
                mode = PARSE_TEXT;
                break;
            case '\u00a0':
                // A non-breaking space becomes "^" only in text mode; inside a field it stays part
                // of the field name.
                if (mode == PARSE_TEXT) {
                    if (i>prev) builder.appendText(str.substring(prev, i), fontName, fontSize, fontStyle, color, bkColor, undoable);
                    builder.appendText("^", fontName, fontSize, fontStyle, color, bkColor, undoable);
                    prev = i+1;
                    
                }
                break;
            case '\u0402':
                // replaced by the euro sign
                if (mode == PARSE_TEXT) {
                    if (i>prev) builder.appendText(str.substring(prev, i), fontName, fontSize, fontStyle, color, bkColor, undoable);
                    builder.appendText("\u20ac", fontName, fontSize, fontStyle, color, bkColor, undoable);
                    prev = i+1;
                    
                }
                break;
            }
        }
        // Append remaining chars, only if not inside a field
        if (mode == PARSE_TEXT && len > prev) {
            builder.appendText(str.substring(prev), fontName, fontSize, fontStyle, color, bkColor, undoable);
        }
    }
    
    /**
     * Pre-order traversal: an element is handled before its children, so a paragraph's
     * appendParagraph precedes the text runs it contains. "paragraph" and "content" are the
     * element names Swing's AbstractDocument uses for paragraph and leaf elements; other elements
     * are only descended into.
     */
    private void walk(javax.swing.text.Document rtfDoc, EditorKitDocumentBuilder builder, int off, javax.swing.text.Element e, boolean undoable) {
        debug("----------> "+e.getName()+" : "+e.getClass());
        if ("paragraph".equals(e.getName())) {
            handleParagraph(builder, e, undoable);
        }
        else if ("content".equals(e.getName())) {
            handleContent(rtfDoc, builder, e, undoable);
        }
        printAttributes(e.getAttributes());
        int cnt = e.getElementCount();
        for (int i=0; i<cnt; i++) {
            walk(rtfDoc, builder, off, e.getElement(i), undoable);
        }
    }
    private void handleParagraph(EditorKitDocumentBuilder builder, javax.swing.text.Element e, boolean undoable) {
        AttributeSet attrs = e.getAttributes();
        // Passed on empty; nothing here fills bullet properties.
        HashMap bulletProps = new HashMap();
        
        // Any alignment not matched below, including left, stays left-aligned.
        ParagraphAlign align = ParagraphAlign.ALIGN_LEFT;
        switch (StyleConstants.getAlignment(attrs)) {
        case StyleConstants.ALIGN_CENTER: align = ParagraphAlign.ALIGN_CENTER; break;
        case StyleConstants.ALIGN_RIGHT: align = ParagraphAlign.ALIGN_RIGHT; break;
        case StyleConstants.ALIGN_JUSTIFIED: align = ParagraphAlign.ALIGN_JUSTIFY; break;
        }
        // All five spacing values are converted from Swing's point floats by the same helper
        // before they reach the builder.
        int left = Constants.pointToTwipsI(StyleConstants.getLeftIndent(attrs));
        int first = Constants.pointToTwipsI(StyleConstants.getFirstLineIndent(attrs));
        int right = Constants.pointToTwipsI(StyleConstants.getRightIndent(attrs));
        int top = Constants.pointToTwipsI(StyleConstants.getSpaceAbove(attrs));
        int bottom = Constants.pointToTwipsI(StyleConstants.getSpaceBelow(attrs));
        List<ParagraphIndents.TabValue> tabValues = null;
        TabSet tabs = StyleConstants.getTabSet(attrs);
        if (tabs != null) {
            int cnt = tabs.getTabCount();
            ParagraphIndents.TabValue tv;
            TabStop.Type type;
            tabValues = new ArrayList<ParagraphIndents.TabValue>();
            for (int i=0; i<cnt; i++) {
                javax.swing.text.TabStop tab = tabs.getTab(i);
                type = getTabType(tab);
                tv = new ParagraphIndents.TabValue(Constants.pointToTwipsI(tab.getPosition()), type);
                tabValues.add(tv);
            }
        }
        // If the "tabs" attribute is also present, this list replaces the one built from the
        // TabSet. tabValues stays null when neither exists.
        javax.swing.text.TabStop[] tabArray = (javax.swing.text.TabStop[])attrs.getAttribute("tabs");
        if (tabArray != null) {
            ParagraphIndents.TabValue tv;
            TabStop.Type type;
            tabValues = new ArrayList<ParagraphIndents.TabValue>();
            for (int i=0; i<tabArray.length; i++) {
                javax.swing.text.TabStop tab = tabArray[i];
                type = getTabType(tab);
                tv = new ParagraphIndents.TabValue(Constants.pointToTwipsI(tab.getPosition()), type);
                tabValues.add(tv);
            }
        }
        builder.appendParagraph(bulletProps, align, left, right, first, top, bottom, tabValues, undoable);
    }
    private TabStop.Type getTabType(javax.swing.text.TabStop tab) {
        // Alignments not listed below, such as ALIGN_BAR, fall back to a left tab.
        TabStop.Type type = TabStop.LEFT;
        switch (tab.getAlignment()) {
        case javax.swing.text.TabStop.ALIGN_LEFT: type = TabStop.LEFT; break;
        case javax.swing.text.TabStop.ALIGN_RIGHT: type = TabStop.RIGHT; break;
        case javax.swing.text.TabStop.ALIGN_CENTER: type = TabStop.CENTERED; break;
        case javax.swing.text.TabStop.ALIGN_DECIMAL: type = TabStop.DECIMAL; break;
        }
        return type;
    }
    private void handleContent(javax.swing.text.Document rtfDoc, EditorKitDocumentBuilder builder, javax.swing.text.Element e, boolean undoable) {
        try {
            // The text covers the element's whole range, which can include the paragraph's
            // trailing newline; parseText deals with that.
            String str = rtfDoc.getText(e.getStartOffset(), e.getEndOffset()-e.getStartOffset());
            AttributeSet attrs = e.getAttributes();
            int fontSize = StyleConstants.getFontSize(attrs);
            String fontName = StyleConstants.getFontFamily(attrs);
            // Style is a sum of bit flags: bold 1, italic 2, underline 4, subscript 32,
            // superscript 64, strike-through 256; bold plus underline gives 5.
            int fontStyle = 0;
            if (StyleConstants.isBold(attrs)) fontStyle++;
            if (StyleConstants.isItalic(attrs)) fontStyle+=2;
            if (StyleConstants.isStrikeThrough(attrs)) fontStyle+=256;
            if (StyleConstants.isSubscript(attrs)) fontStyle+=32;
            if (StyleConstants.isSuperscript(attrs)) fontStyle+=64;
            if (StyleConstants.isUnderline(attrs)) fontStyle+=4;
            Color color = StyleConstants.getForeground(attrs);
            Color bgColor = StyleConstants.getBackground(attrs);
            parseText(builder, str, fontName, fontSize, fontStyle, color, bgColor, undoable);
        }
        catch (BadLocationException ex) {
            // ignored
        }
    }
    public String formatDocumentDescription() {
        // Argument 0 is the current time, formatted both as date and as time; argument 1 is the
        // manifest implementation version; argument 2 is the java.version property, or empty if
        // that property is unset.
        return MessageFormat.format("Created by M/TEXT RTF Converter {1} java {2} on {0,date} {0,time}", 
                new Object[] { new Date(), 
                ManifestUtilities.getImplementationVersion(getClass()), 
                System.getProperty("java.version", "") });
    }
}
