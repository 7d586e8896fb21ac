/*
 * Serializes an in-memory document model to XML by walking it with a visitor and emitting one
 * element per model node through the inherited tag and attribute writers. Each public write method
 * takes the document's read lock, initializes the output, and lets the document drive the inner
 * Visitor, whose start handlers open an element and write its attributes and whose end handlers
 * close it. Paragraph content is written entirely inside the paragraph start handler, which
 * iterates the paragraph's children itself. Font attributes are written as differences against a
 * paragraph default font, opening an inline font element only while a run of letters deviates from
 * that default.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.ImageData;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.format.config.GlobalSettings;
import de.dorrevia.mtext.resource.FolderName;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes a XML representation of the document model.
 * 
 */
public class DocumentModelWriter extends AbstractXmlWriter {

    /**
     * Root element name; it stays open from handleDocumentStart until handleDocumentEnd, so every
     * section, paragraph, image and table is nested inside it.
     */
    private static final String TAG_DOCUMENT = "document";

    private static final String TAG_DOCUMENT_SECTION = "documentSection";

    private static final String TAG_IMAGE = "image";

    private static final String TAG_PARAGRAPH = "paragraph";

    private static final String TAG_TABLE = "table";

    private static final String TAG_TABLE_ROW = "tableRow";

    private static final String TAG_TABLE_CELL = "tableCell";

    private static final String TAG_MODEL_START = "modelStart";

    private static final String TAG_MODEL_END = "modelEnd";

    private static final String TAG_VARIABLE = "variable";

    private static final String TAG_COMMAND = "command";

    private static final String TAG_DOCUMENT_DEFAULT_ENVIRONMENT = "defaultEnvironment";

    private static final String TAG_DOCUMENT_USER = "documentUser";

    private static final String TAG_DOCUMENT_FOLDER_NAME = "folderName";

    private static final String TAG_FONT = "font";

    /**
     * Written as an empty element in place of a tab letter, so tabs never appear as character
     * data.
     */
    private static final String TAG_TAB = "tab";

    /**
     * Shares its literal with ATTR_NAME and ATTR_FOLDER_NAME; each is used on a different element,
     * so the equal values do not collide within one tag.
     */
    private static final String ATTR_DOC_NAME = "name";

    private static final String ATTR_DOC_LOCALE = "locale";

    /**
     * Carries the folder name as an attribute of the document element; the same name is also
     * written again as a nested folderName element.
     */
    private static final String ATTR_DOC_FOLDER_NAME = "fldName";

    private static final String ATTR_DOC_LENGTH = "length";

    private static final String ATTR_DOC_DESCRIPTION = "description";

    private static final String ATTR_DOC_SIGNED = "isSigned";

    private static final String ATTR_DOC_PROTECTED = "isProtected";

    private static final String ATTR_DOCSEC_COLUMNCOUNT = "columnCount";

    private static final String ATTR_DOCSEC_PAGEHEIGHT = "pageHeight";

    private static final String ATTR_DOCSEC_PAGEWIDTH = "pageWidth";

    /**
     * Despite the prefix, this end-offset attribute is reused on paragraphs, images, tables, rows
     * and cells as well as on sections.
     */
    private static final String ATTR_DOCSEC_END_OFFSET = "endOffset";

    private static final String ATTR_DOCSEC_BREAK_TYPE = "breakType";

    private static final String ATTR_DOCSEC_RIGHT_INSET = "rightInset";

    private static final String ATTR_DOCSEC_LEFT_INSET = "leftInset";

    private static final String ATTR_DOCSEC_LANDSCAPE = "isLandscape";

    private static final String ATTR_DOCSEC_OUTER_WIDTH = "outerWidth";

    private static final String ATTR_DOCSEC_OUTER_RIGHT = "outerRight";

    private static final String ATTR_DOCSEC_OUTER_LEFT = "outerLeft";

    private static final String ATTR_DOCSEC_INNER_WIDTH = "innerWidth";

    private static final String ATTR_DOCSEC_INNER_RIGHT = "innerRight";

    private static final String ATTR_DOCSEC_INNER_LEFT = "innerLeft";

    private static final String ATTR_PAR_ALIGN = "align";

    private static final String ATTR_IMAGE_PATH = "imagePath";

    private static final String ATTR_COMMAND_VALUE = "value";

    /**
     * Used for the model name on modelStart elements and the variable name on variable elements.
     */
    private static final String ATTR_NAME = "name";

    /**
     * Start offset attribute shared by sections, paragraphs, images, tables, rows, cells and
     * commands, so a reader can place every element by position.
     */
    private static final String ATTR_DOCUMENT_OFFSET = "documentOffset";

    private static final String ATTR_FONT_NAME = "fontName";

    private static final String ATTR_FONT_FAMILY = "fontFamily";

    private static final String ATTR_FONT_MTEXT_NAME = "mtextName";

    /**
     * Its value is the point size with the literal suffix "pt" appended, for example 12 becomes
     * "12pt"; superscript size and fill density use the same suffix.
     */
    private static final String ATTR_FONT_SIZE = "fontSize";

    private static final String ATTR_FONT_SUPERSCRIPT_SIZE = "fontSuperscriptSize";

    private static final String ATTR_FONT_FILL_DENSITY = "fontFillDensity";

    private static final String ATTR_FONT_BOLD = "isFontBold";

    private static final String ATTR_FONT_ITALIC = "isFontItalic";

    private static final String ATTR_FONT_UNDERLINED = "isFontUnderlined";

    private static final String ATTR_FONT_REVERSED = "isFontReversed";

    private static final String ATTR_FONT_PROTECTED = "isFontProtected";

    private static final String ATTR_FONT_SUBSCRIPT = "isFontSubsctipt";

    private static final String ATTR_FONT_SUPERSCRIPT = "isFntSuperscript";

    private static final String ATTR_FONT_FIXED_PITCH = "isFixedPitch";

    private static final String ATTR_FONT_STRIKEOUT = "isFontStrikeout";

    private static final String ATTR_FONT_BOOKMARK = "isFontBookmark";

    private static final String ATTR_FONT_STYLE = "fontStyle";

    private static final String ATTR_FONT_COLOR = "fontColor";

    private static final String ATTR_FONT_LINE_SPACING = "fontLineSpacing";

    private static final String ATTR_FONT_HIDDEN = "isFontHidden";

    private static final String ATTR_DOC_USER_LOGINNAME = "userLoginName";

    private static final String ATTR_DOC_USER_PRESENTATIONNAME = "presentationName";

    /**
     * Attribute of the nested folderName element, distinct from ATTR_DOC_FOLDER_NAME on the
     * document element itself.
     */
    private static final String ATTR_FOLDER_NAME = "name";

    private static final String ATTR_ENV_MODEL_CHAR = "modelChar";

    private static final String ATTR_ENV_ENCODING = "encoding";

    private static final String ATTR_ENV_THOUSAND_SEPARATOR = "thousandSeparator";

    private static final String ATTR_ENV_DECIMAL_SEPARATOR = "decimalSeparator";

    private static final String ATTR_ENV_DATE_FORMAT = "dateFormat";

    /**
     * Creates a new instance.
     */
    public DocumentModelWriter() {
        super();
    }
    
    /**
     * Writes the whole document to a byte stream; the document is read-locked for the full
     * duration so the model cannot change mid-walk.
     */
    public void write(Document document, OutputStream os) throws IOException, ModelVisitorException {
        // Locking precedes the try so readUnlock in the outer finally only runs once the lock is
        // actually held.
        document.readLock();
        try {
            // Initialization sits outside the inner try, so if it fails nothing is flushed but the
            // lock is still released.
            init(os, true);
            Visitor visitor;
            try {
                visitor = new Visitor();
                document.visit(visitor);
            } finally {
                // Flushing in a finally pushes out whatever was written even when the visit
                // throws, and it happens before the lock is released.
                flush();
            }
        } finally {
            document.readUnlock();
        }
    }

    /**
     * Same sequence as the stream variant, but the caller supplies a character writer and names
     * the encoding that init is given alongside it.
     */
    public void write(Document document, Writer writer, String encoding) throws IOException,
            ModelVisitorException {
        document.readLock();
        try {
            init(writer, encoding, true);
            Visitor visitor;
            try {
                visitor = new Visitor();
                document.visit(visitor);
            } finally {
                flush();
            }
        } finally {
            document.readUnlock();
        }
    }

    /**
     * Maps each model node kind to XML: start handlers open an element and add attributes, end
     * handlers close it, and every handler returns CONTINUE so the walk never stops early.
     */
    private class Visitor extends AbstractModelVisitor {

        /**
         * Emits the root element's attributes first and then four nested child elements, so all
         * attribute writes must come before the first child tag is opened.
         */
        @Override
        public ModelVisitorResult handleDocumentStart(Document element) throws ModelVisitorException {
            openTag(TAG_DOCUMENT);
            writeAttribute(ATTR_DOC_NAME, element.getDocumentName());
            writeAttribute(ATTR_DOC_DESCRIPTION, element.getDescription());
            writeAttribute(ATTR_DOC_LENGTH, String.valueOf(element.getLength()));
            // getFolderName is used twice here and again below, so a document without a folder
            // name would fail at this point.
            writeAttribute(ATTR_DOC_FOLDER_NAME, element.getFolderName().getName());
            writeAttribute(ATTR_DOC_LOCALE, element.getLocale().toString());
            writeAttribute(ATTR_DOC_PROTECTED, String.valueOf(element.isProtected()));
            writeAttribute(ATTR_DOC_SIGNED, String.valueOf(element.isSigned()));
            // Settings are taken from the document's configuration object, not from the document
            // itself, and become the defaultEnvironment child element.
            writeGlobalSettings(TAG_DOCUMENT_DEFAULT_ENVIRONMENT, element.getMTextConfiguration()
                    .getGlobalSettings());
            writeFolderName(TAG_DOCUMENT_FOLDER_NAME, element.getFolderName());
            // The document default font is written into its own font element opened here and
            // closed in the finally even if writing fails.
            openTag("font");
            try {
                // With no previous or default font to compare against and inlineFont false,
                // writeFontAttribute writes every non-boolean font attribute and each true flag
                // into the font element just opened, without opening another tag; its return value
                // is not needed here.
                writeFontAttribute(TAG_FONT, element.getDefaultFont(), null, null, false, false);
            } finally {
                closeTag("font");
            }
            // The user element is written last, after the font element has been closed, so it is a
            // sibling of the font element rather than nested in it.
            writeDocumentUser(TAG_DOCUMENT_USER, element.getDocumentUser());
            return ModelVisitorResult.CONTINUE;
        }

        @Override
        public ModelVisitorResult handleDocumentEnd(Document element, ModelVisitorResult currentResult)
                throws ModelVisitorException {
            closeTag(TAG_DOCUMENT);
            return ModelVisitorResult.CONTINUE;
        }

        /**
         * Writes the section geometry as attributes only; any content nested under the section
         * comes from the visitor's later calls before handleDocumentSectionEnd closes it.
         */
        @Override
        public ModelVisitorResult handleDocumentSectionStart(DocumentSection element)
                throws ModelVisitorException {
            openTag(TAG_DOCUMENT_SECTION);
            writeAttribute(ATTR_DOCSEC_PAGEWIDTH, String.valueOf(element.getPhysicalPageWidth()));
            writeAttribute(ATTR_DOCSEC_PAGEHEIGHT, String.valueOf(element.getPageHeight()));
            writeAttribute(ATTR_DOCSEC_COLUMNCOUNT, String.valueOf(element.getColumnCount()));
            writeAttribute(ATTR_DOCSEC_INNER_LEFT, String.valueOf(element.getInnerLeft()));
            writeAttribute(ATTR_DOCSEC_INNER_RIGHT, String.valueOf(element.getInnerRight()));
            writeAttribute(ATTR_DOCSEC_INNER_WIDTH, String.valueOf(element.getInnerWidth()));
            writeAttribute(ATTR_DOCSEC_OUTER_LEFT, String.valueOf(element.getOuterLeft()));
            writeAttribute(ATTR_DOCSEC_OUTER_RIGHT, String.valueOf(element.getOuterRight()));
            writeAttribute(ATTR_DOCSEC_OUTER_WIDTH, String.valueOf(element.getOuterWidth()));
            writeAttribute(ATTR_DOCSEC_LANDSCAPE, String.valueOf(element.isLandscape()));
            writeAttribute(ATTR_DOCSEC_LEFT_INSET, String.valueOf(element.getLeftInset()));
            writeAttribute(ATTR_DOCSEC_RIGHT_INSET, String.valueOf(element.getRightInset()));
            // Break type is written through its toString, so its textual form depends on that
            // type's implementation.
            writeAttribute(ATTR_DOCSEC_BREAK_TYPE, element.getBreakType().toString());
            writeAttribute(ATTR_DOCUMENT_OFFSET, String.valueOf(element.getDocumentOffset()));
            writeAttribute(ATTR_DOCSEC_END_OFFSET, String.valueOf(element.getEndOffset()));
            return ModelVisitorResult.CONTINUE;
        }

        @Override
        public ModelVisitorResult handleDocumentSectionEnd(DocumentSection element,
                ModelVisitorResult currentResult) throws ModelVisitorException {
            closeTag(TAG_DOCUMENT_SECTION);
            return ModelVisitorResult.CONTINUE;
        }

        /**
         * Writes the paragraph element, its properties and its full inline content here;
         * handleParagraphEnd only closes the element.
         */
        @Override
        public ModelVisitorResult handleParagraphStart(Paragraph element) throws ModelVisitorException {
            openTag(TAG_PARAGRAPH);
            // Property names and values arrive as arbitrary objects; the map is filled by the call
            // below over the paragraph's own start and end offsets.
            HashMap<Object, Object> properties = new HashMap<Object, Object>();
            element.getParagraphProperties(element.getStartOffset(), element.getEndOffset(), false, false,
                properties);
            for (Map.Entry<Object, Object> e : properties.entrySet()) {
                Object key = e.getKey();
                Object value = e.getValue();
                // Every property becomes an attribute named by the key's toString, and a null
                // value is written as an empty string rather than skipped.
                writeAttribute(key.toString(), (value == null) ? "" : value.toString());
            }
            writeAttribute(ATTR_PAR_ALIGN, element.getAlign().getName());
            writeAttribute(ATTR_DOCUMENT_OFFSET, String.valueOf(element.getDocumentOffset()));
            writeAttribute(ATTR_DOCSEC_END_OFFSET, String.valueOf(element.getEndOffset()));
            // Outer font element holding the paragraph's default font; inline font elements for
            // deviating runs are nested inside it.
            openTag(TAG_FONT);
            try {
                // The modified default is the baseline for all letters in this paragraph: letters
                // using it produce no font markup at all.
                FontData defaultFont = element.getElementFont().getModifiedDefault();
                // Starting previousFont at the default means leading letters in the default font
                // are written as plain data without any inline tag.
                FontData previousFont = defaultFont;
                writeFontAttribute(TAG_FONT, defaultFont, null, null, false, false);
                // Tracks whether an inline font element is currently open; it is threaded through
                // every writeFontAttribute call and checked after the loop.
                boolean inlineOpened = false;
                int cnt = element.getChildCount();
                for (int i = 0; i < cnt; i++) {
                    Element child = element.getChild(i);
                    // Children are dispatched by runtime type; a child matching none of the listed
                    // kinds is skipped and produces no output.
                    if (child instanceof Letter l) {
                        Letter letter = l;
                        char c = letter.getCharacter();
                        switch (c) {
                            // A carriage return letter is passed to writeHexData as char 10, a
                            // line feed, and does not update previousFont.
                            case '\r':
                                writeHexData((char) 10);
                                break;
                            // Tabs are written as an empty tab element; like carriage returns they
                            // leave previousFont and any open inline font element untouched.
                            case '\t':
                                openTag(TAG_TAB);
                                closeTag(TAG_TAB);
                                break;
                            default:
                                // Example: default regular, letters a(regular) b(bold) c(bold)
                                // d(regular). For a the font equals previousFont, so nothing is
                                // written. For b an inline font element opens with the bold flag
                                // and true is returned. For c the font equals previousFont, so the
                                // element stays open. For d the open element is closed and, since
                                // d matches the default, false is returned.
                                FontData font = letter.getFont();
                                inlineOpened = writeFontAttribute(TAG_FONT, font, previousFont,
                                    defaultFont, true, inlineOpened);
                                writeData(letter.getCharacter());
                                // Updating previousFont only for ordinary letters lets a run
                                // continue across tabs, line breaks and marks without reopening
                                // the inline tag.
                                previousFont = font;
                                break;
                        }
                    } else if (child instanceof ModelStartMark startMark) {
                        openTag(TAG_MODEL_START);
                        writeAttribute(ATTR_NAME, startMark.getModelName());
                        closeTag(TAG_MODEL_START);
                    } else if (child instanceof ModelEndMark) {
                        openTag(TAG_MODEL_END);
                        closeTag(TAG_MODEL_END);
                    } else if (child instanceof Variable var) {
                        openTag(TAG_VARIABLE);
                        writeAttribute(ATTR_NAME, var.getName().toMTextString());
                        writeData(var.getValue());
                        closeTag(TAG_VARIABLE);
                    } else if (child instanceof Command cmd) {
                        openTag(TAG_COMMAND);
                        writeAttribute(ATTR_DOCUMENT_OFFSET, Integer.toString(cmd.getDocumentOffset()));
                        writeAttribute(ATTR_COMMAND_VALUE, cmd.toMTextString(""));
                        closeTag(TAG_COMMAND);
                    }
                }
                // Closes a run whose font still differed from the default when the paragraph
                // ended; without this the outer close below would close the inline tag instead.
                if (inlineOpened) {
                    closeTag(TAG_FONT);
                }
            } finally {
                // Always closes the outer paragraph font element, even if writing a child threw.
                closeTag(TAG_FONT);
            }
            return ModelVisitorResult.CONTINUE;
        }

        @Override
        public ModelVisitorResult handleParagraphEnd(Paragraph element, ModelVisitorResult currentResult)
                throws ModelVisitorException {
            closeTag(TAG_PARAGRAPH);
            return ModelVisitorResult.CONTINUE;
        }

        /**
         * Only bitmap image data contributes a path, position and size; any other image data
         * yields an image element carrying only its two offsets.
         */
        @Override
        public ModelVisitorResult handleImageStart(Image image) throws ModelVisitorException {
            openTag(TAG_IMAGE);
            writeAttribute(ATTR_DOCUMENT_OFFSET, String.valueOf(image.getDocumentOffset()));
            writeAttribute(ATTR_DOCSEC_END_OFFSET, String.valueOf(image.getEndOffset()));
            ImageData imageData = image.getImageData();
            if (imageData instanceof BitmapImageData) {
                BitmapImageData bmp = (BitmapImageData) imageData;
                String name = bmp.getResolvedName();
                writeAttribute(ATTR_IMAGE_PATH, name);
                Point pos = image.getPosition();
                // Position, anchor and sizing are written as literal attribute names rather than
                // through the named constants.
                writeAttribute("isPositionRelativeX", String.valueOf(image.isPositionRelativeX()));
                writeAttribute("verticalAnchor", String.valueOf(image.getVerticalAnchor()));
                // Both coordinates are packed into one attribute separated by a semicolon, for
                // example x 10 and y 20 become "10;20".
                writeAttribute("position",
                    String.valueOf(pos.getX()) + ";" + String.valueOf(pos.getY()));
                writeAttribute("isSizeFixed", String.valueOf(image.isFix()));
                // In either branch width and height are taken from getImageSize, so both fixed and
                // unfixed images carry the same two attributes.
                if (!image.isFix()) {
                    Point size = image.getImageSize();
                    writeAttribute("width", String.valueOf(size.getX()));
                    writeAttribute("height", String.valueOf(size.getY()));
                } else {
                    Point p = image.getImageSize();
                    writeAttribute("width", String.valueOf(p.getX()));
                    writeAttribute("height", String.valueOf(p.getY()));
                }
            }
            return ModelVisitorResult.CONTINUE;
        }

        @Override
        public ModelVisitorResult handleImageEnd(Image image, ModelVisitorResult currentResult)
                throws ModelVisitorException {
            closeTag(TAG_IMAGE);
            return ModelVisitorResult.CONTINUE;
        }

        /**
         * The column header is written as a nested element immediately after the offsets, so it
         * precedes any row elements the visitor writes later.
         */
        @Override
        public ModelVisitorResult handleTableStart(Table table) throws ModelVisitorException {
            openTag(TAG_TABLE);
            writeAttribute(ATTR_DOCUMENT_OFFSET, String.valueOf(table.getDocumentOffset()));
            writeAttribute(ATTR_DOCSEC_END_OFFSET, String.valueOf(table.getEndOffset()));
            writeTableHeader("header", table.getHeader());
            return ModelVisitorResult.CONTINUE;
        }

        @Override
        public ModelVisitorResult handleTableEnd(Table table, ModelVisitorResult currentResult)
                throws ModelVisitorException {
            closeTag(TAG_TABLE);
            return ModelVisitorResult.CONTINUE;
        }

        @Override
        public ModelVisitorResult handleTableRowStart(TableRow tableRow) throws ModelVisitorException {
            openTag(TAG_TABLE_ROW);
            writeAttribute(ATTR_DOCUMENT_OFFSET, String.valueOf(tableRow.getDocumentOffset()));
            writeAttribute(ATTR_DOCSEC_END_OFFSET, String.valueOf(tableRow.getEndOffset()));
            return ModelVisitorResult.CONTINUE;
        }

        @Override
        public ModelVisitorResult handleTableRowEnd(TableRow tableRow, ModelVisitorResult currentResult)
                throws ModelVisitorException {
            closeTag(TAG_TABLE_ROW);
            return ModelVisitorResult.CONTINUE;
        }

        /**
         * The borders element is nested right after the offsets, ahead of any cell content.
         */
        @Override
        public ModelVisitorResult handleTableCellStart(TableCell tableCell) throws ModelVisitorException {
            openTag(TAG_TABLE_CELL);
            writeAttribute(ATTR_DOCUMENT_OFFSET, String.valueOf(tableCell.getDocumentOffset()));
            writeAttribute(ATTR_DOCSEC_END_OFFSET, String.valueOf(tableCell.getEndOffset()));
            writeTableCellBorders("borders", tableCell.getBorders());
            return ModelVisitorResult.CONTINUE;
        }

        @Override
        public ModelVisitorResult handleTableCellEnd(TableCell tableCell,
                ModelVisitorResult currentResult) throws ModelVisitorException {
            closeTag(TAG_TABLE_CELL);
            return ModelVisitorResult.CONTINUE;
        }
    }

    /**
     * Writes a self-contained element holding the login and presentation names; it opens and
     * closes its own tag.
     */
    private void writeDocumentUser(String tagName, DocumentUserInformation user)
            throws ModelVisitorException {
        openTag(tagName);
        writeAttribute(ATTR_DOC_USER_LOGINNAME, user.getLoginName());
        writeAttribute(ATTR_DOC_USER_PRESENTATIONNAME, user.getPresentationName());
        closeTag(tagName);
    }

    /**
     * Write out the changed attributes of the font data.<br>
     * ATTENTION:<br>
     * The tag won't be closed at this point!
     * 
     * @param tagName is the tag to write
     * @param font is the element's new FontData representation
     * @param previousFont Nothing is written when the font equals this FontData.
     * @param defaultFont Only attributes that differ from this FontData will be written.
     * @param inlineFont True when a new tag should be opened on character level for the attributes.
     * @param inlineOpened True when a tag has been opened on character level. In this case the tag
     *            will be closed when the font changed.
     * @return False when the font equals the default font, true when attributes were written,
     *         otherwise the given inlineOpened value.
     * @throws ModelVisitorException
     */
    private boolean writeFontAttribute(String tagName, FontData font, FontData previousFont,
            FontData defaultFont, boolean inlineFont, boolean inlineOpened) throws ModelVisitorException {
        // A font equal to the previous one changes nothing and the current inline state is
        // returned unchanged; with a null previous font this test always proceeds.
        if (!font.equals(previousFont)) {
            // Any inline element left open by the preceding run is closed before deciding what the
            // new font needs.
            if (inlineOpened) {
                closeTag(tagName);
            }
            // Returning to the default font ends the inline run without writing anything, which is
            // why the caller sees false and opens no tag.
            if (font.equals(defaultFont)) {
                return false;
            }
            // When inlineFont is false the caller must already have opened the tag that receives
            // these attributes.
            if (inlineFont) {
                openTag(tagName);
            }
            String fontFamily = font.getFontFamily();
            // Each valued attribute is written only when it differs from the default, or
            // unconditionally when there is no default to compare with.
            if (defaultFont == null || !defaultFont.getFontFamily().equals(fontFamily)) {
                writeAttribute(ATTR_FONT_FAMILY, fontFamily);
            }
            String fontName = font.getFontName();
            if (defaultFont == null || !defaultFont.getFontName().equals(fontName)) {
                writeAttribute(ATTR_FONT_NAME, fontName);
            }
            String fontMTextName = font.getMTextName();
            if (defaultFont == null || !defaultFont.getMTextName().equals(fontMTextName)) {
                writeAttribute(ATTR_FONT_MTEXT_NAME, fontMTextName);
            }
            // Point size, superscript size, fill density, style, color and line spacing are
            // compared with != against the default, not with equals.
            if (defaultFont == null || defaultFont.getPointSize() != font.getPointSize()) {
                writeAttribute(ATTR_FONT_SIZE, font.getPointSize() + "pt");
            }
            if (defaultFont == null
                    || defaultFont.getSuperscriptPointSize() != font.getSuperscriptPointSize()) {
                writeAttribute(ATTR_FONT_SUPERSCRIPT_SIZE, font.getSuperscriptPointSize() + "pt");
            }
            if (defaultFont == null || defaultFont.getFillDensity() != font.getFillDensity()) {
                writeAttribute(ATTR_FONT_FILL_DENSITY, font.getFillDensity() + "pt");
            }
            if (defaultFont == null || defaultFont.getStyle() != font.getStyle()) {
                writeAttribute(ATTR_FONT_STYLE, String.valueOf(font.getStyle()));
            }
            if (defaultFont == null || defaultFont.getColor() != font.getColor()) {
                writeAttribute(ATTR_FONT_COLOR, String.valueOf(font.getColor()));
            }
            if (defaultFont == null || defaultFont.getLineSpacing() != font.getLineSpacing()) {
                writeAttribute(ATTR_FONT_LINE_SPACING, String.valueOf(font.getLineSpacing()));
            }
            // The boolean flags ignore defaultFont: each is written only when true and is never
            // written as false.
            if (font.isBold()) {
                writeAttribute(ATTR_FONT_BOLD, String.valueOf(font.isBold()));
            }
            if (font.isItalic()) {
                writeAttribute(ATTR_FONT_ITALIC, String.valueOf(font.isItalic()));
            }
            if (font.isUnderlined()) {
                writeAttribute(ATTR_FONT_UNDERLINED, String.valueOf(font.isUnderlined()));
            }
            if (font.isReversed()) {
                writeAttribute(ATTR_FONT_REVERSED, String.valueOf(font.isReversed()));
            }
            if (font.isProtected()) {
                writeAttribute(ATTR_FONT_PROTECTED, String.valueOf(font.isProtected()));
            }
            if (font.isSubscript()) {
                writeAttribute(ATTR_FONT_SUBSCRIPT, String.valueOf(font.isSubscript()));
            }
            if (font.isSuperscript()) {
                writeAttribute(ATTR_FONT_SUPERSCRIPT, String.valueOf(font.isSuperscript()));
            }
            if (font.isFixedPitch()) {
                writeAttribute(ATTR_FONT_FIXED_PITCH, String.valueOf(font.isFixedPitch()));
            }
            if (font.isStrikeout()) {
                writeAttribute(ATTR_FONT_STRIKEOUT, String.valueOf(font.isStrikeout()));
            }
            if (font.isBookmark()) {
                writeAttribute(ATTR_FONT_BOOKMARK, String.valueOf(font.isBookmark()));
            }
            if (font.isHidden()) {
                writeAttribute(ATTR_FONT_HIDDEN, String.valueOf(font.isHidden()));
            }
            // Returning true tells the paragraph loop that attributes were written; with
            // inlineFont set it also means an inline element is now open.
            return true;
        }
        // Reached only when the font matched previousFont, so the caller's open or closed state
        // carries over to the next letter.
        return inlineOpened;
    }

    /**
     * Emits a one-attribute element holding the folder's name.
     */
    private void writeFolderName(String tagName, FolderName folderName) throws ModelVisitorException {
        openTag(tagName);
        writeAttribute(ATTR_FOLDER_NAME, folderName.getName());
        closeTag(tagName);
    }

    /**
     * Emits the default environment element; date format is written via toString and the
     * separators via String.valueOf.
     */
    private void writeGlobalSettings(String tagName, GlobalSettings globalSettings)
            throws ModelVisitorException {
        openTag(tagName);
        writeAttribute(ATTR_ENV_DATE_FORMAT, globalSettings.getDateFormat().toString());
        writeAttribute(ATTR_ENV_DECIMAL_SEPARATOR, String.valueOf(globalSettings.getDecimalSeparator()));
        writeAttribute(ATTR_ENV_THOUSAND_SEPARATOR, String.valueOf(globalSettings.getThousandsSeparator()));
        writeAttribute(ATTR_ENV_ENCODING, globalSettings.getEncoding());
        writeAttribute(ATTR_ENV_MODEL_CHAR, globalSettings.getModelCharString());
        closeTag(tagName);
    }

    /**
     * Writes the total width, then one column element per header column with its zero-based index
     * as id, for example three columns get ids 0, 1 and 2.
     */
    private void writeTableHeader(String tagName, TableHeader header) throws ModelVisitorException {
        openTag(tagName);
        writeAttribute("totalWidth", String.valueOf(header.getTotalWidth()));
        // The column count is re-read on every iteration, so the loop follows getColumnCount as it
        // stands at each step.
        for (int i = 0; i < header.getColumnCount(); i++) {
            openTag("column");
            TableColumn column = header.getColumn(i);
            writeAttribute("id", String.valueOf(i));
            writeAttribute("width", String.valueOf(column.getWidth()));
            closeTag("column");
        }
        closeTag(tagName);
    }

    /**
     * All four borders share the tag name "border", so a reader can only tell them apart by their
     * order.
     */
    private void writeTableCellBorders(String tagName, TableCellBorders borders)
            throws ModelVisitorException {
        openTag(tagName);
        // Fixed order is top, bottom, left, right; changing it would change which side each border
        // element describes.
        writeBorder("border", borders.getTop());
        writeBorder("border", borders.getBottom());
        writeBorder("border", borders.getLeft());
        writeBorder("border", borders.getRight());
        closeTag(tagName);
    }

    /**
     * Writes one border's color, inset and width as attributes of an empty element, with color in
     * its toString form.
     */
    private void writeBorder(String tagName, Border border) throws ModelVisitorException {
        openTag(tagName);
        writeAttribute("color", border.getColor().toString());
        writeAttribute("inset", String.valueOf(border.getInset()));
        writeAttribute("width", String.valueOf(border.getWidth()));
        closeTag(tagName);
    }
}
