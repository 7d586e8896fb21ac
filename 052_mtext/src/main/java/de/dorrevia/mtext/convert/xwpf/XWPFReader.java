// Written from its callers (OpenXmlImport, ConvertImportFilterProvider, ImportWordOperation), XWPFReaderState and XWPFWriter.
package de.dorrevia.mtext.convert.xwpf;

import de.dorrevia.mtext.convert.ConversionException;
import de.dorrevia.mtext.convert.MTextDOMBuilder;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.FontStyle;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.Anchor;
import de.dorrevia.mtext.editor.model.BreakType;
import de.dorrevia.mtext.editor.model.BulletType;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.HyphenationMarkType;
import de.dorrevia.mtext.editor.model.ImageProperty;
import de.dorrevia.mtext.editor.model.ImagePropertyMap;
import de.dorrevia.mtext.editor.model.ParagraphAlign;
import de.dorrevia.mtext.editor.model.ParagraphPropertiesMap;
import de.dorrevia.mtext.editor.model.TabStop;
import de.dorrevia.mtext.editor.model.prop.PropertyValues;
import de.dorrevia.mtext.format.config.GlobalSettings;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.POIXMLDocumentPart;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFPicture;
import org.apache.poi.xwpf.usermodel.XWPFPictureData;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.openxmlformats.schemas.drawingml.x2006.main.CTColorScheme;
import org.openxmlformats.schemas.drawingml.x2006.main.CTFontScheme;
import org.openxmlformats.schemas.drawingml.x2006.main.CTOfficeStyleSheet;
import org.openxmlformats.schemas.drawingml.x2006.main.CTPositiveSize2D;
import org.openxmlformats.schemas.drawingml.x2006.main.ThemeDocument;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTColor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFonts;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTInd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTOnOff;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSpacing;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTStyle;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTStyles;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTabStop;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTblGridCol;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBrType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STOnOff;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STStyleType;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STTabJc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STUnderline;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STVerticalAlignRun;

/**
 * <p>
 * Reader for Open Office XML (DOCX) documents, building the M/TEXT model through the
 * MTextDOMBuilder.
 * </p>
 */
public class XWPFReader
{
    /**
     * Content type of the package part that holds the theme; readTheme uses it to pick that part
     * out of the document's relations.
     */
    private static final String THEME_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.theme+xml";

    /**
     * This field and the next four are handed to the MTextDOMBuilder unchanged, once for each call
     * of read.
     */
    private final DocumentUserInformationProvider mDocumentUserProvider;

    private final FontData mDefaultFont;

    private final GlobalSettings mGlobalSettings;

    private final String mLocalEncoding;

    private final Map<String, String> mFontNameAliases;

    /**
     * Embedded resources are referenced inside the document (compound output) instead of as
     * separate files.
     */
    private final boolean mEmbedResources;

    /**
     * Only stores its arguments, so one reader can serve many read calls; each call builds its own
     * parse state and builder.
     */
    public XWPFReader(DocumentUserInformationProvider documentUserProvider, FontData defaultFont,
        GlobalSettings globalSettings, String localEncoding, Map<String, String> fontNameAliases, boolean embedResources)
    {
        mDocumentUserProvider = documentUserProvider;
        mDefaultFont = defaultFont;
        mGlobalSettings = globalSettings;
        mLocalEncoding = localEncoding;
        mFontNameAliases = fontNameAliases;
        mEmbedResources = embedResources;
    }

    /**
     * Reads the DOCX document from the stream into a new document.
     *
     * @param base The folder the document belongs to.
     * @param documentName The name of the new document.
     * @param resourceNamePrefix Prefix of the names of the images taken from the document.
     * @param in The stream to read from.
     * @return The created document.
     * @throws IOException if the input is no readable DOCX document.
     */
    public Document read(FolderName base, DocumentName documentName, String resourceNamePrefix, InputStream in)
        throws IOException
    {
        try {
            // A stream that is not a DOCX package makes this constructor throw, and that exception
            // leaves read before any builder is made.
            XWPFDocument document = new XWPFDocument(in);
            CTStyles styles = document.getStyles() != null ? document.getStyle() : null;
            // When the package has no theme part, themeFonts and themeColors stay null, and
            // getFontName and getColor then use only the run's own values.
            CTOfficeStyleSheet theme = readTheme(document);
            CTFontScheme themeFonts = null;
            CTColorScheme themeColors = null;
            if (theme != null && theme.getThemeElements() != null) {
                themeFonts = theme.getThemeElements().getFontScheme();
                themeColors = theme.getThemeElements().getClrScheme();
            }
            // One state object goes with the whole document and is shared by every table,
            // paragraph and run read below, so styles are defined only once and the table header
            // flag can be seen.
            XWPFReaderState state = new XWPFReaderState(document, themeFonts, themeColors, styles,
                findDefaultStyle(styles), resourceNamePrefix);

            MTextDOMBuilder builder = new MTextDOMBuilder(mDocumentUserProvider, documentName, base, mDefaultFont,
                mGlobalSettings, mLocalEncoding, mFontNameAliases, mEmbedResources);
            // Section properties built from an empty array of property values.
            builder.setSectionProperties(new PropertyValues(new PropertyValues[0]));
            // The reader's default font is the starting point; the document defaults and then the
            // default style are laid over it, in that order, so the default style wins where both
            // set an attribute.
            builder.changeCurrentFont(mDefaultFont);
            // Document defaults and the default paragraph style make the base font of all text.
            if (styles != null && styles.getDocDefaults() != null && styles.getDocDefaults().getRPrDefault() != null) {
                applyRunProperties(builder, styles.getDocDefaults().getRPrDefault().getRPr(), state);
            }
            // The default paragraph style is never defined as a style of its own (readParagraph
            // and defineStyle drop it), so its run formatting is kept here by folding it into the
            // base font.
            CTStyle defaultStyle = getStyle(state, state.getDefaultStyle());
            if (defaultStyle != null) {
                applyRunProperties(builder, defaultStyle.getRPr(), state);
            }
            readBody(builder, document.getBodyElements(), state);
            return builder.getDocument();
        } catch (XmlException e) {
            // Theme or XML parsing errors surface as IOException, with the cause kept.
            throw new IOException(e.getMessage(), e);
        } catch (ConversionException e) {
            throw new IOException("Error during conversion: " + e, e);
        } catch (RuntimeException e) {
            // Any other runtime failure, for example a NumberFormatException from parseColor, is
            // reported to the debug log before being wrapped.
            Debug.reportException("Unexpected error in Word document import.", e);
            throw new IOException(e.toString(), e);
        }
    }

    private static CTOfficeStyleSheet readTheme(XWPFDocument document) throws IOException, XmlException
    {
        // Returns the first related part whose content type is the theme type; later theme parts
        // are not looked at.
        for (POIXMLDocumentPart part : document.getRelations()) {
            if (THEME_CONTENT_TYPE.equals(part.getPackagePart().getContentType())) {
                InputStream input = part.getPackagePart().getInputStream();
                try {
                    // The part's stream is closed in the finally block whether or not parsing
                    // succeeds; a parse failure goes up as XmlException.
                    return ThemeDocument.Factory.parse(input).getTheme();
                } finally {
                    input.close();
                }
            }
        }
        // No theme part found: the document is read without theme fonts or colours.
        return null;
    }

    /**
     * The paragraph style marked as default; its paragraphs get the builder's default style.
     */
    private static String findDefaultStyle(CTStyles styles)
    {
        // Null styles give null. Only a paragraph style counts, and only when its default
        // attribute is on; w:default="0" is skipped. The first match is returned.
        if (styles != null) {
            for (CTStyle style : styles.getStyleList()) {
                if (STStyleType.PARAGRAPH.equals(style.getType()) && style.isSetDefault() && isOn(style.getDefault())) {
                    return style.getStyleId();
                }
            }
        }
        return null;
    }

    /**
     * Linear search by style id; a null id or a document without styles gives null, and with
     * duplicate ids the first one wins.
     */
    private static CTStyle getStyle(XWPFReaderState state, String styleId)
    {
        if (styleId != null && state.getStyles() != null) {
            for (CTStyle style : state.getStyles().getStyleList()) {
                if (styleId.equals(style.getStyleId())) {
                    return style;
                }
            }
        }
        return null;
    }

    /**
     * Used both for the document body and for the content of each table cell, so nested tables are
     * read by recursion. Body elements that are neither paragraphs nor tables are skipped.
     */
    private void readBody(MTextDOMBuilder builder, List<IBodyElement> elements, XWPFReaderState state)
        throws ConversionException
    {
        for (IBodyElement element : elements) {
            if (element instanceof XWPFParagraph) {
                readParagraph(builder, (XWPFParagraph) element, state);
            } else if (element instanceof XWPFTable) {
                readTable(builder, (XWPFTable) element, state);
            }
        }
    }

    private void readTable(MTextDOMBuilder builder, XWPFTable table, XWPFReaderState state) throws ConversionException
    {
        // A table without a grid gets an empty width array, so each cell without its own width is
        // given width 0.
        List<CTTblGridCol> cols = table.getCTTbl().getTblGrid() != null ? table.getCTTbl().getTblGrid().getGridColList()
            : new ArrayList<CTTblGridCol>();
        int[] widths = new int[cols.size()];
        for (int i = 0; i < widths.length; i++) {
            // Grid widths are in twentieths of a point; e.g. a w:w of 2880 becomes
            // pointToTwipsI(144.0).
            widths[i] = dxaToTwips(cols.get(i).getW());
        }
        builder.startTable(widths, 0);
        for (XWPFTableRow row : table.getRows()) {
            // The flag is set per row before startTableRow reads it back, so each repeated-header
            // row is marked as a header row and the rows after it are not.
            state.setTableHeader(row.isRepeatHeader());
            builder.startTableRow(state.isTableHeader());
            List<XWPFTableCell> cells = row.getTableCells();
            for (int i = 0; i < cells.size(); i++) {
                XWPFTableCell cell = cells.get(i);
                CTTcPr tcPr = cell.getCTTc().getTcPr();
                // The cell's own width is preferred; otherwise the grid column with the same
                // index; a cell beyond the last grid column gets 0.
                int width = tcPr != null && tcPr.getTcW() != null ? dxaToTwips(tcPr.getTcW().getW())
                    : (i < widths.length ? widths[i] : 0);
                // The cell colour goes through parseColor, so "auto" or a missing colour gives
                // null.
                builder.startTableCell(width, null, parseColor(cell.getColor()));
                readBody(builder, cell.getBodyElements(), state);
                builder.endTableCell(-1);
            }
            builder.endTableRow();
        }
        // Reset after the table so content after it is never read as part of a header.
        state.setTableHeader(false);
        builder.endTable();
    }

    private void readParagraph(MTextDOMBuilder builder, XWPFParagraph paragraph, XWPFReaderState state)
        throws ConversionException
    {
        // A paragraph in the default style is started with a null style name, so the builder's
        // default style applies and the default style is never defined by defineStyle.
        String styleName = paragraph.getStyle();
        if (styleName != null && styleName.equals(state.getDefaultStyle())) {
            styleName = null;
        }
        // The style must be defined before startParagraph names it; defineStyle returns at once
        // when it is already known.
        defineStyle(builder, styleName, state);
        CTPPr ppr = paragraph.getCTP().getPPr();
        ParagraphPropertiesMap props = readParagraphProperties(ppr);
        // A numbered paragraph gets its bullet type and level; with no level given it uses level
        // 0.
        String numFmt = paragraph.getNumFmt();
        if (numFmt != null) {
            props.setBulletType(toBulletType(numFmt));
            props.setBulletLevel(paragraph.getNumIlvl() != null ? paragraph.getNumIlvl().intValue() : 0);
            String levelText = paragraph.getNumLevelText();
            // Only the "bullet" format takes a bullet character, and only the first character of
            // the level text; e.g. a level text of "o" gives 'o'.
            if ("bullet".equals(numFmt) && levelText != null && levelText.length() > 0) {
                props.setBulletChar(Character.valueOf(levelText.charAt(0)));
            }
        }
        List<TabStop> tabs = new ArrayList<TabStop>();
        if (ppr != null && ppr.getTabs() != null) {
            for (CTTabStop tab : ppr.getTabs().getTabList()) {
                // Tab positions are converted from twentieths of a point; the alignment becomes
                // the writer's tab type id.
                tabs.add(new TabStop(dxaToTwips(tab.getPos()), toTabType(tab.getVal())));
            }
        }

        // The paragraph's fonts apply to this paragraph only.
        builder.pushCurrentFont();
        // With no paragraph properties the alignment is left and the properties map is empty.
        builder.startParagraph(styleName, toAlign(ppr), props, tabs);
        for (XWPFRun run : paragraph.getRuns()) {
            readRun(builder, run, state);
        }
        builder.endParagraph();
        builder.popCurrentFont();
    }

    /**
     * Defines the style and the styles it is based on, each once per document.
     */
    private void defineStyle(MTextDOMBuilder builder, String styleName, XWPFReaderState state)
    {
        if (styleName == null || state.isStyleDefined(styleName)) {
            return;
        }
        state.addDefinedStyle(styleName);
        CTStyle style = getStyle(state, styleName);
        String parent = null;
        // A parent is defined before the child so the builder knows it when the child names it.
        // Basing on the default style yields no parent, because the default style is never defined
        // on its own.
        if (style != null && style.getBasedOn() != null && !style.getBasedOn().getVal().equals(state.getDefaultStyle())) {
            parent = style.getBasedOn().getVal();
            defineStyle(builder, parent, state);
        }
        // A style id not found in the styles part is still defined, with empty properties and no
        // parent.
        ParagraphPropertiesMap props = readParagraphProperties(style != null ? style.getPPr() : null);
        if (style != null && style.getRPr() != null) {
            // The style's run properties are applied over the builder's current font between a
            // push and a pop, so attributes the style leaves unset keep the values of the current
            // font.
            builder.pushCurrentFont();
            applyRunProperties(builder, style.getRPr(), state);
            props.setDefaultFont(builder.popCurrentFont());
        }
        builder.defineStyle(styleName, parent, props);
    }

    /**
     * Builds properties only for the attributes that are present; a null ppr gives an empty map,
     * and each absent attribute stays unset rather than being set to zero.
     */
    private static ParagraphPropertiesMap readParagraphProperties(CTPPr ppr)
    {
        ParagraphPropertiesMap props = new ParagraphPropertiesMap();
        if (ppr == null) {
            return props;
        }
        CTInd ind = ppr.getInd();
        if (ind != null) {
            // A missing left indent counts as 0 for the first-line calculation but is not itself
            // set on the map.
            int left = ind.getLeft() != null ? dxaToTwips(ind.getLeft()) : 0;
            if (ind.getLeft() != null) {
                props.setLeftIndent(left);
            }
            if (ind.getRight() != null) {
                props.setRightIndent(dxaToTwips(ind.getRight()));
            }
            // The first line is indented relative to the left indent, a hanging indent the other way.
            if (ind.getFirstLine() != null) {
                // firstLine takes precedence over hanging. Example: left 1440 and hanging 360
                // gives dxaToTwips(1440) minus dxaToTwips(360).
                props.setFirstIndent(left + dxaToTwips(ind.getFirstLine()));
            } else if (ind.getHanging() != null) {
                props.setFirstIndent(left - dxaToTwips(ind.getHanging()));
            }
        }
        CTSpacing spacing = ppr.getSpacing();
        if (spacing != null) {
            if (spacing.getBefore() != null) {
                props.setSpaceBefore(dxaToTwips(spacing.getBefore()));
            }
            if (spacing.getAfter() != null) {
                props.setSpaceAfter(dxaToTwips(spacing.getAfter()));
            }
        }
        // An element present with no value counts as on (see isOn); an explicit off value leaves
        // the property unset.
        if (ppr.getKeepLines() != null && isOn(ppr.getKeepLines())) {
            props.setBindLines(Boolean.TRUE);
        }
        if (ppr.getKeepNext() != null && isOn(ppr.getKeepNext())) {
            props.setBindWithNext(Boolean.TRUE);
        }
        if (ppr.getPageBreakBefore() != null && isOn(ppr.getPageBreakBefore())) {
            // A page break before the paragraph; no other break type is read from paragraph
            // properties.
            props.setBreakBefore(BreakType.PAGE_BREAK);
        }
        return props;
    }

    /**
     * The run's formatting is applied between a push and a pop around the current font, so it does
     * not carry over to the next run.
     */
    private void readRun(MTextDOMBuilder builder, XWPFRun run, XWPFReaderState state) throws ConversionException
    {
        builder.pushCurrentFont();
        applyRunProperties(builder, run.getCTR().getRPr(), state);
        // The run's content is taken in document order: text, tabs, breaks and soft hyphens.
        XmlCursor c = run.getCTR().newCursor();
        try {
            // Only direct children of the run element are visited; rPr and any element not named
            // below match no branch and are skipped.
            if (c.toFirstChild()) {
                do {
                    XmlObject o = c.getObject();
                    String name = c.getName().getLocalPart();
                    if ("t".equals(name)) {
                        // getTextValue gives the whole text of the w:t element.
                        builder.appendText(c.getTextValue());
                    } else if ("tab".equals(name) || "ptab".equals(name)) {
                        // Both a plain tab and a positional tab become a tab character; the
                        // position of a positional tab is not used.
                        builder.appendChar('\t');
                    } else if ("cr".equals(name)) {
                        builder.appendChar('\r');
                    } else if ("softHyphen".equals(name)) {
                        builder.appendHyphenationHint(HyphenationMarkType.HYPHENATION_HINT);
                    } else if (o instanceof CTBr) {
                        // A break of type page or column maps to that break type; a text-wrapping
                        // break, or one with no type, becomes '\r' like w:cr.
                        CTBr br = (CTBr) o;
                        if (STBrType.PAGE.equals(br.getType())) {
                            builder.appendBreak(BreakType.PAGE_BREAK);
                        } else if (STBrType.COLUMN.equals(br.getType())) {
                            builder.appendBreak(BreakType.COLUMN_BREAK);
                        } else {
                            builder.appendChar('\r');
                        }
                    }
                } while (c.toNextSibling());
            }
        } finally {
            // The cursor is released in the finally block even when the builder throws.
            c.dispose();
        }
        // Pictures are appended after all of the run's text, whatever their place among the run's
        // children.
        for (XWPFPicture picture : run.getEmbeddedPictures()) {
            readPicture(builder, picture, state);
        }
        builder.popCurrentFont();
    }

    private void readPicture(MTextDOMBuilder builder, XWPFPicture picture, XWPFReaderState state)
        throws ConversionException
    {
        // A picture without picture data is skipped silently.
        final XWPFPictureData data = picture.getPictureData();
        if (data == null) {
            return;
        }
        ImagePropertyMap props = new ImagePropertyMap();
        // Position (0, 0) with the horizontal position relative to its line.
        props.setPosition(new Point(0, 0));
        props.setPositionRelativeX(Boolean.TRUE);
        // Placed as the editor places an inserted picture: at the top of its line, with the text
        // and tables that follow below it.
        props.setVerticalAnchor(Anchor.Vertical.RELATIVE_TOP);
        props.setWrap(ImageProperty.Wrap.BETWEEN);
        // The size comes from the shape's extent in EMU; without a transform no size is set.
        if (picture.getCTPicture().getSpPr() != null && picture.getCTPicture().getSpPr().getXfrm() != null) {
            CTPositiveSize2D ext = picture.getCTPicture().getSpPr().getXfrm().getExt();
            // For example, an extent cx of 914400 EMU is one inch, giving inchToTwipsI(1.0).
            props.setSize(new Point(emuToTwips(ext.getCx()), emuToTwips(ext.getCy())));
        }
        // The resource name is the caller's prefix followed by the picture part's file name, so
        // two pictures whose parts share a file name get the same name.
        builder.appendEmbeddedImage(state.getResourceNamePrefix() + data.getFileName(), props,
            new MTextDOMBuilder.ImageStreamCallback()
            {
                // Each call wraps the picture bytes in a new stream, so the bytes are fetched only
                // when the builder asks for them.
                public InputStream getImageStream()
                {
                    return new ByteArrayInputStream(data.getData());
                }
            }, 0);
    }

    /**
     * Applies the directly set character formatting to the builder's current font. Attributes
     * that are not set stay as they are.
     */
    private static void applyRunProperties(MTextDOMBuilder builder, CTRPr rpr, XWPFReaderState state)
    {
        // A run or style without run properties leaves the current font as it is.
        if (rpr == null) {
            return;
        }
        FontData font = builder.getCurrentFont();
        String name = getFontName(rpr.getRFonts(), state);
        // w:sz counts half-points: a value of 24 gives 12.0 points. Without it the current size is
        // kept.
        double size = rpr.getSz() != null ? rpr.getSz().getVal().doubleValue() / 2.0 : font.getPointSize();
        Color color = rpr.getColor() != null ? getColor(rpr.getColor(), state) : null;
        // set and clear are bit masks of FontStyle flags that changeCurrentFont turns on and off;
        // a flag in neither mask keeps its current state.
        int set = 0;
        int clear = 0;
        int[] flags = { FontStyle.FONT_STYLE_BOLD, FontStyle.FONT_STYLE_ITALIC, FontStyle.FONT_STYLE_STRIKEOUT,
            FontStyle.FONT_STYLE_HIDDEN };
        // Indexes match flags: b, i, strike and vanish. An element with an off value, e.g. <w:b
        // w:val="0"/>, clears the flag instead of leaving it unchanged.
        CTOnOff[] values = { rpr.getB(), rpr.getI(), rpr.getStrike(), rpr.getVanish() };
        for (int i = 0; i < flags.length; i++) {
            if (values[i] != null) {
                if (isOn(values[i])) {
                    set |= flags[i];
                } else {
                    clear |= flags[i];
                }
            }
        }
        if (rpr.getU() != null) {
            // Any underline kind other than none, such as double or dotted, becomes plain
            // underline.
            if (STUnderline.NONE.equals(rpr.getU().getVal())) {
                clear |= FontStyle.FONT_STYLE_UNDERLINED;
            } else {
                set |= FontStyle.FONT_STYLE_UNDERLINED;
            }
        }
        if (rpr.getVertAlign() != null) {
            STVerticalAlignRun.Enum align = rpr.getVertAlign().getVal();
            // Both positions are cleared first and then the chosen one is set; removing set from
            // clear keeps the chosen flag out of clear. Example: superscript gives set SUPERSCRIPT
            // and clear SUBSCRIPT; baseline clears both.
            clear |= FontStyle.FONT_STYLE_SUBSCRIPT | FontStyle.FONT_STYLE_SUPERSCRIPT;
            if (STVerticalAlignRun.SUBSCRIPT.equals(align)) {
                set |= FontStyle.FONT_STYLE_SUBSCRIPT;
            } else if (STVerticalAlignRun.SUPERSCRIPT.equals(align)) {
                set |= FontStyle.FONT_STYLE_SUPERSCRIPT;
            }
            clear &= ~set;
        }
        // Unset name and colour keep the current ones; the background colour is always kept.
        builder.changeCurrentFont(name != null ? name : font.getMTextName(), size,
            color != null ? color : font.getColor(), font.getBackgroundColor(), set, clear);
    }

    /**
     * The Latin font of the run, taken from the theme where the run names a theme font.
     */
    private static String getFontName(CTFonts fonts, XWPFReaderState state)
    {
        // No w:rFonts element means the current font name stays.
        if (fonts == null) {
            return null;
        }
        // Order: explicit ASCII font, then the ASCII theme font, then the hAnsi font, which may
        // itself be null.
        if (fonts.getAscii() != null) {
            return fonts.getAscii();
        }
        if (fonts.getAsciiTheme() != null && state.getThemeFonts() != null) {
            // Theme font values that start with "major", e.g. majorHAnsi, take the major font
            // scheme; all others take the minor one.
            boolean major = fonts.getAsciiTheme().toString().startsWith("major");
            return (major ? state.getThemeFonts().getMajorFont() : state.getThemeFonts().getMinorFont()).getLatin()
                .getTypeface();
        }
        return fonts.getHAnsi();
    }

    private static Color getColor(CTColor color, XWPFReaderState state)
    {
        // A theme colour is used only when the document has a theme; otherwise, or when the scheme
        // entry has neither an sRGB nor a system colour, the literal w:val is parsed.
        if (color.getThemeColor() != null && state.getThemeColors() != null) {
            CTColorScheme scheme = state.getThemeColors();
            String theme = color.getThemeColor().toString();
            org.openxmlformats.schemas.drawingml.x2006.main.CTColor c;
            if (theme.startsWith("accent")) {
                // The digit after "accent" picks the entry: "accent3" gives charAt(6) - '1' = 2,
                // the third accent.
                c = new org.openxmlformats.schemas.drawingml.x2006.main.CTColor[] { scheme.getAccent1(),
                    scheme.getAccent2(), scheme.getAccent3(), scheme.getAccent4(), scheme.getAccent5(),
                    scheme.getAccent6() }[theme.charAt(6) - '1'];
            } else if ("hyperlink".equals(theme)) {
                c = scheme.getHlink();
            } else if ("followedHyperlink".equals(theme)) {
                c = scheme.getFolHlink();
            } else if ("dark1".equals(theme) || "text1".equals(theme)) {
                c = scheme.getDk1();
            } else if ("light1".equals(theme) || "background1".equals(theme)) {
                c = scheme.getLt1();
            } else if ("dark2".equals(theme) || "text2".equals(theme)) {
                c = scheme.getDk2();
            } else {
                // Every other theme colour name, such as light2 or background2, falls to the
                // second light colour.
                c = scheme.getLt2();
            }
            byte[] rgb = c.getSrgbClr() != null ? c.getSrgbClr().getVal()
                : (c.getSysClr() != null ? c.getSysClr().getLastClr() : null);
            if (rgb != null) {
                // The bytes are signed in Java, so masking with 0xff turns e.g. -1 into 255.
                return new Color(rgb[0] & 0xff, rgb[1] & 0xff, rgb[2] & 0xff);
            }
        }
        return parseColor(color.xgetVal() != null ? color.xgetVal().getStringValue() : null);
    }

    /**
     * Hex colours such as "FF0000"; "auto" and missing values give null.
     */
    private static Color parseColor(String hex)
    {
        // Only six-character strings are parsed; a six-character string that is not hex makes
        // parseInt throw NumberFormatException.
        if (hex == null || hex.length() != 6 || "auto".equals(hex)) {
            return null;
        }
        int rgb = Integer.parseInt(hex, 16);
        // Example: "FF8000" gives 0xFF8000, split into red 255, green 128 and blue 0.
        return new Color((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff);
    }

    private static boolean isOn(CTOnOff value)
    {
        // An element without a val attribute counts as on, so <w:b/> means bold; a null element is
        // off.
        return value != null && (!value.isSetVal() || isOn(value.getVal()));
    }

    private static boolean isOn(STOnOff.Enum value)
    {
        // Only true, on and 1 count as on; every other value, including a null one, is off.
        return STOnOff.TRUE.equals(value) || STOnOff.ON.equals(value) || STOnOff.X_1.equals(value);
    }

    private static ParagraphAlign toAlign(CTPPr ppr)
    {
        // No paragraph properties or no w:jc element means left alignment.
        if (ppr == null || ppr.getJc() == null) {
            return ParagraphAlign.ALIGN_LEFT;
        }
        String jc = ppr.getJc().getVal().toString();
        if ("center".equals(jc)) {
            return ParagraphAlign.ALIGN_CENTER;
        } else if ("right".equals(jc) || "end".equals(jc)) {
            return ParagraphAlign.ALIGN_RIGHT;
        } else if ("both".equals(jc) || "distribute".equals(jc)) {
            return ParagraphAlign.ALIGN_JUSTIFY;
        }
        return ParagraphAlign.ALIGN_LEFT;
    }

    private static BulletType toBulletType(String numFmt)
    {
        // Any format not listed, "bullet" included, becomes a plain bullet.
        if ("decimal".equals(numFmt)) {
            return BulletType.NUMBER;
        } else if ("lowerLetter".equals(numFmt) || "upperLetter".equals(numFmt)) {
            return BulletType.LETTER;
        } else if ("upperRoman".equals(numFmt)) {
            return BulletType.ROMAN;
        } else if ("lowerRoman".equals(numFmt)) {
            return BulletType.ROMAN_LOWCASE;
        }
        return BulletType.BULLET;
    }

    /**
     * Tab type ids as the writer maps them: 1 left, 2 right, 3 center, 4 decimal.
     */
    private static int toTabType(STTabJc.Enum jc)
    {
        // Every other alignment, including left, clear and bar, maps to 1, left.
        if (STTabJc.RIGHT.equals(jc)) {
            return 2;
        } else if (STTabJc.CENTER.equals(jc)) {
            return 3;
        } else if (STTabJc.DECIMAL.equals(jc)) {
            return 4;
        }
        return 1;
    }

    /**
     * Twentieths of a point, the unit of WordprocessingML indents, spacing and tab stops.
     */
    private static int dxaToTwips(BigInteger dxa)
    {
        // A null value gives 0. Example: 720 is divided by 20 to 36.0 points before conversion.
        return dxa == null ? 0 : Constants.pointToTwipsI(dxa.doubleValue() / 20.0);
    }

    private static int emuToTwips(long emu)
    {
        // 914400 EMU make one inch, so 457200 EMU is 0.5 inch before conversion.
        return Constants.inchToTwipsI(emu / 914400.0);
    }
}
