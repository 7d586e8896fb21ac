/*
 * Turns the callbacks of the clipboard reader base class into document-model elements. Text,
 * special characters, data variables and inline images go into spans; a paragraph end wraps the
 * trailing spans into a paragraph; table, row and cell callbacks nest rows, cells and cell
 * containers. Open builders sit in one list used as a stack, and its last entry decides where new
 * content goes, so a paragraph ending inside a cell lands in that cell's container. Font
 * definitions must arrive before any text that names their index. buildResult closes a dangling
 * paragraph and builds whatever is still in the list.
 */
package de.dorrevia.mtext.tonic.workbench.migration.convert.clipboard;

import de.dorrevia.mtext.config.BarcodeEngine;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.ImageData;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.AbstractClipboardObjectHandler;
import de.dorrevia.mtext.editor.model.BitmapImageData;
import de.dorrevia.mtext.editor.model.ClipboardObject;
import de.dorrevia.mtext.editor.model.FieldEvaluationException;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.ImagePropertyMap;
import de.dorrevia.mtext.editor.model.InlineImageProperties;
import de.dorrevia.mtext.editor.model.InvalidCommandVariableException;
import de.dorrevia.mtext.editor.model.InvalidVariableNameException;
import de.dorrevia.mtext.editor.model.MGrafDocumentReader;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.Paragraph;
import de.dorrevia.mtext.editor.model.ParagraphAlign;
import de.dorrevia.mtext.editor.model.ParagraphIndents;
import de.dorrevia.mtext.editor.model.ParagraphPropertiesMap;
import de.dorrevia.mtext.editor.model.TabStop;
import de.dorrevia.mtext.editor.model.TableCellBorders;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.editor.model.VectorImageData;
import de.dorrevia.mtext.editor.model.VerticalAlignment;
import de.dorrevia.mtext.editor.model.prop.PropertyValues;
import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Column;
import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.ContainerParent;
import de.dorrevia.mtext.tonic.dom.Data;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.InlineImage;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.ParElement;
import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.RowElement;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TableElement;
import de.dorrevia.mtext.tonic.dom.Text;
import de.dorrevia.mtext.tonic.dom.element.AbstractVisitableParent;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.CellStyle;
import de.dorrevia.mtext.tonic.dom.style.ColumnStyle;
import de.dorrevia.mtext.tonic.dom.style.ImageStyle;
import de.dorrevia.mtext.tonic.dom.style.InlineImageStyle;
import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.TableStyle;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AlignIndentProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HyphenationSpellcheckingProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.OrphanWidowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.StretchProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.TextFontProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnWidth;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.workbench.migration.convert.propertyconverters.FontConverter;
import de.dorrevia.mtext.tonic.workbench.migration.convert.propertyconverters.MockedFontData;
import de.dorrevia.mtext.tonic.workbench.migration.convert.propertyconverters.PropertyConverter;
import de.dorrevia.mtext.tonic.workbench.migration.convert.propertyconverters.TableStyleConverter;
import de.dorrevia.mtext.tonic.workbench.migration.convert.report.ConversionReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Output comes only from text, special characters, data variables, hyphenation hints, bitmap and
 * inline images, paragraph ends and table, row and cell callbacks; the remaining callbacks are
 * empty or return fixed values.
 */
public class JediClipboardDataHandler extends AbstractClipboardObjectHandler {
    /**
     * Works as a stack. Finished top-level items (paragraphs, images, tables, unwrapped spans)
     * stay in it in document order, while open rows and cell containers are pushed on top and
     * popped again when they end.
     */
    private final List<AbstractVisitableParent.Builder<?, ?, ?>> mElementBuilders = new ArrayList<>();
    /**
     * Position in this list is the font index that later text and variable callbacks pass in, so
     * entries are kept in arrival order.
     */
    private final List<FontData> mFonts = new ArrayList<>();
    private final FontConverter.MockedFontDataFactory mFontFactory = new FontConverter.MockedFontDataFactory();
    private final FontConverter mFontConverter = new FontConverter(new ConversionReport.DummyConverterLog());

    /**
     * Font index of the span at the end of the builder list; -1 means no span may be continued, so
     * the next text always opens a new span.
     */
    private int mLastFontIdx = -1;
    /**
     * Column widths of the most recent table, used to turn a cell width into a column span.
     */
    private int[] mCurrentColWidths;
    /**
     * Index of the next column to fill in the current row; it grows by each cell's column span.
     */
    private int mCurrentCellIndex;
    /**
     * Style of the latest cell, kept so a later borders callback for that cell can still add to
     * it.
     */
    private CellStyle mCurrentCellStyle;

    public JediClipboardDataHandler(BarcodeEngine barcodeEngine) {
        super(barcodeEngine);
    }

    /**
     * Builds the result: each entry left in the builder list becomes one element, in list order.
     */
    public List<Element> buildResult() {

        // Wurde der Absatz nicht beendet? Reine Span-Inhalte bleiben ohne Absatz.
        if (getLastBuilder() instanceof Span.Builder) {
            // Wrap the trailing spans in a paragraph only when the list also holds something other
            // than spans. For [Image, Span] a paragraph is added around the span; for [Span, Span]
            // the spans are returned bare.
            boolean addPar = false;

            for (AbstractVisitableParent.Builder<?, ?, ?> b : mElementBuilders) {
                if (b instanceof Span.Builder) {
                    continue;
                }
                addPar = true;
                break;
            }

            if (addPar) {
                // A null object leaves the paragraph without a style, so only the span-gathering
                // and placement logic runs.
                processParagraphEnd(null, null, null, -1, -1, null, null);
            }
        }

        List<Element> result = new ArrayList<>(mElementBuilders.size());

        for (AbstractVisitableParent.Builder<?, ?, ?> b : mElementBuilders) {
            result.add((Element) b.build());
        }

        return result;
    }

    @Override
    protected MGrafDocumentReader getMGrafDocumentReader() {
        // No reader is supplied.
        return null;
    }

    private AbstractVisitableParent.Builder<?, ?, ?> getLastBuilder() {
        // Returns null on an empty list, so the callers' instanceof checks are simply false there.
        return mElementBuilders.size() > 0 ? mElementBuilders.get(mElementBuilders.size() - 1) : null;
    }

    private AbstractVisitableParent.Builder<?, ?, ?> removeLastBuilder() {
        // Throws IndexOutOfBoundsException on an empty list, so every pop must pair with an
        // earlier push.
        return mElementBuilders.remove(mElementBuilders.size() - 1);
    }

    @Override
    protected void processParagraphEnd(ClipboardObject obj, String parStyleName, ParagraphAlign align,
      int bulletFontIndex, int paragraphFontIndex, HashMap<String, Object> props, ParagraphIndents indents) {
        // The paragraph builder starts without a parent; it is placed below, either in a cell
        // container or in the top-level list.
        Par.Builder parBuilder = Par.builder(null);

        // Takes every span at the end of the list, last one first, and hands each to setParent
        // with index 0, so spans become the paragraph's children and leave the stack.
        while (getLastBuilder() instanceof Span.Builder) {
            Span.Builder span = (Span.Builder) (Object) removeLastBuilder();
            span.setParent((ParElement) parBuilder.getBuiltInstance(), 0);
            span.build();
        }

        // A null object skips all styling.
        if (obj != null) {
            ParStyle.Builder parStyle = ParStyle.builder();

            parStyle.setAlign(PropertyConverter.convertParagraphAlign(align));

            // Tab stops are converted only when at least one exists; otherwise the style keeps no
            // tab setting.
            if (indents != null && indents.getTabCount() > 0) {
                List<TabStop> tabstops = new ArrayList<>();
                for (int i = 0; i < indents.getTabCount(); i++) {
                    ParagraphIndents.TabValue tab = indents.getTabulatorAt(i);
                    tabstops.add(new TabStop(tab.getPosition(), tab.getType(), tab.getUnderline()));
                }

                parStyle.setTabs(PropertyConverter.convertTabs(tabstops, null));
            }

            if (props != null) {
                ParagraphPropertiesMap prop = new ParagraphPropertiesMap(props);
                String id = prop.getId();
                if (id != null) parBuilder.setId(id);
                // The instance is written into before build is called below, so the setProperty
                // calls here end up in the style set on the paragraph.
                ParStyle style = (ParStyle) parStyle.getBuiltInstance();

                if (parStyleName != null) {
                    parStyle.setParentName(parStyleName);
                }

                // A role the converter rejects is dropped, and the paragraph gets no role.
                try {
                    setProperty(style, AccessibilityProperties.ROLE, PropertyConverter.convertRole(prop.getRole()));
                } catch (IllegalArgumentException e) {}
                // Each property falls back to its default when conversion gives null; see
                // setProperty.
                setProperty(style, AlignIndentProperties.LEFT_INDENT, PropertyConverter.convertUnitValue(prop.getLeftIndent()));
                setProperty(style, AlignIndentProperties.RIGHT_INDENT, PropertyConverter.convertUnitValue(prop.getRightIndent()));
                setProperty(style, AlignIndentProperties.FIRST_INDENT, PropertyConverter.convertUnitValue(prop.getFirstIndent()));
                setProperty(style, AlignIndentProperties.LINE_SPACING, PropertyConverter.convertLineSpacing(prop.getLineSpacing()));
                setProperty(style, BackgroundBorderProperties.BACKGROUND_COLOR, PropertyConverter.convertColor(prop.getFrameBackgroundColor(), FontInformation.DEFAULT_BACKGROUND_COLOR));
                setProperty(style, BackgroundBorderProperties.BORDER, TableStyleConverter.convertToBorders(prop.getFrameLeft(), prop.getFrameTop(), prop.getFrameRight(), prop.getFrameBottom()));
                setProperty(style, BackgroundBorderProperties.SPACE_AFTER, PropertyConverter.convertSpacing(prop.getSpaceAfter(), prop.getSpaceAfterResolution()));
                setProperty(style, BackgroundBorderProperties.SPACE_BEFORE, PropertyConverter.convertSpacing(prop.getSpaceBefore(), prop.getSpaceBeforeResolution()));
                setProperty(style, ContentFlowProperties.BREAK_AFTER, PropertyConverter.convertBreakType(prop.getBreakAfter()));
                setProperty(style, ContentFlowProperties.BREAK_BEFORE, PropertyConverter.convertBreakType(prop.getBreakBefore()));
                setProperty(style, ContentFlowProperties.KEEP_WITH_PREVIOUS, prop.getBindWithPrevious());
                setProperty(style, ContentFlowProperties.KEEP_WITH_NEXT, prop.getBindWithNext());
                setProperty(style, ContentFlowProperties.KEEP_TOGETHER, prop.getBindLines());
                setProperty(style, OrphanWidowProperties.ORPHANS, prop.getOrphans());
                setProperty(style, OrphanWidowProperties.WIDOWS, prop.getWidows());
                setProperty(style, HyphenationSpellcheckingProperties.REDUCE_MULTIPLE_BLANKS, prop.getReduceMultipleBlanks());
            }

            // The style is attached whenever an object was given, even if props was null and only
            // the alignment and tab stops were set.
            parBuilder.setStyle((Style) parStyle.build());
        }

        // Inside a table cell the last entry is that cell's container, so the paragraph becomes
        // its child and is built at once instead of being listed at top level.
        if (getLastBuilder() instanceof Container.Builder) {
            Container.Builder container = (Container.Builder) (Object) getLastBuilder();
            parBuilder.setParent((ContainerElement) container.getBuiltInstance(), -1);
            parBuilder.build();
        }
        else {
            mElementBuilders.add(parBuilder);
        }

        // Forces the next text into a new span, since spans of a finished paragraph must not be
        // continued.
        mLastFontIdx = -1;
    }

    /**
     * Writes value into the style, or the property's default when value is null; if both are null,
     * nothing is set, so the style never holds a null entry.
     */
    public <T, X extends PropertyGroup> void setProperty(AbstractStyle style, Property<T, X> prop, T value) {
        if (value == null) value = (T) prop.getDefaultValue();
        if (value != null) {
            style.setProperty(prop, value);
        }
    }

    /**
     * Section ends add nothing to the result.
     */
    @Override
    protected void processSectionEnd(ClipboardObject obj, PropertyValues pageProps) {

    }

    /**
     * Vector images add nothing to the result.
     */
    @Override
    protected void processVectorImage(ClipboardObject obj, ImagePropertyMap props, VectorImageData img) {

    }

    @Override
    protected void processFontDefinition(ClipboardObject obj, FontInformation font) {
        // Appended, not keyed, so the n-th definition received answers to font index n in
        // getSpanBuilder.
        mFonts.add(new MockedFontData(mFontFactory, font, font.getFontName(), null, font.getMTextName(), null));
    }

    @Override
    protected boolean processModel(ClipboardObject obj, String model, boolean useAdvancedVariable, boolean autoRetrieve) {
        // Models are not processed; false is returned every time.
        return false;
    }

    /**
     * Runs each character through Paragraph.filterChar. A result of 0 deletes the character and
     * any other result replaces it. The copy is made only on the first change, and the original
     * string is returned when nothing changes.
     */
    private String filterText(String text) {
        StringBuilder buffer = null;
        final int cnt = text.length();
        // i walks the original text and j the same spot in the copy; after a deletion j steps
        // back. For "xyz" where y maps to 0: at i=1, j=1 index 1 is deleted and j becomes 0, so at
        // i=2, j=1 the copy holds z.
        for (int i = 0, j = 0; i < cnt; ++i, ++j) {
            char ch = text.charAt(i);
            final char st = Paragraph.filterChar(ch);
            if (st != ch) {
                if (buffer == null) {
                    buffer = new StringBuilder(text);
                }
                if (st == 0) {
                    buffer.deleteCharAt(j);
                    --j;
                }
                else {
                    buffer.setCharAt(j, st);
                }
            }
        }
        return buffer == null ? text : buffer.toString();
    }

    @Override
    protected void processLetterSequence(ClipboardObject obj, int fontIndex, String text) {
        // Text in the same font as the current span joins it; any other font starts a new span.
        Span.Builder span = getSpanBuilder(fontIndex);

        text = filterText(text);

        Text.builder((SpanItemParent) span.getBuiltInstance()).setText(text).build();
    }

    /**
     * Reuses the last span when it is last in the list and has the same font index; otherwise
     * opens a styled span. Text in font 2, then font 2, shares one span; font 3 then opens
     * another. fontIdx must index a definition already received, or mFonts.get throws.
     */
    public Span.Builder getSpanBuilder(int fontIdx) {
        AbstractVisitableParent.Builder<?, ?, ?> last = getLastBuilder();

        // The span check also covers the case where the font index matches but a paragraph, image
        // or table was added since.
        if (fontIdx != mLastFontIdx || !(getLastBuilder() instanceof Span.Builder)) {
            Span.Builder span = Span.builder(null);
            mElementBuilders.add(span);

            mLastFontIdx = fontIdx;

            FontData fnt = mFonts.get(fontIdx);
            SpanStyle.Builder style = SpanStyle.builder();

            // The converter fills the style from the font first; text and background colors are
            // then written over it, defaulting when the font has none.
            mFontConverter.convertFont(style, fnt);

            SpanStyle styleProps = (SpanStyle) style.getBuiltInstance();

            setProperty(styleProps, TextFontProperties.TEXT_COLOR, PropertyConverter.convertColor(fnt.getColor(), FontInformation.DEFAULT_FONT_COLOR));
            setProperty(styleProps, BackgroundBorderProperties.BACKGROUND_COLOR, PropertyConverter.convertColor(fnt.getBackgroundColor(), FontInformation.DEFAULT_BACKGROUND_COLOR));

            span.setStyle((Style) style.build());

            return span;
        }

        // last was read before any change to the list, so in this branch it is the span being
        // reused.
        return (Span.Builder) (Object) last;
    }

    @Override
    protected void processBitmapImage(ClipboardObject obj, ImagePropertyMap props, ImageData img) {
        // Other image data types are ignored and add nothing.
        if (img instanceof BitmapImageData) {
            BitmapImageData bmp = (BitmapImageData) img;

            Image.Builder img2 = Image.builder(null);
            img2.setUri(bmp.getImageUri());

            String alt = props.getDescription();
            if (alt != null) {
                // The description is stored with surrounding double quotes.
                img2.setAlt("\"" + alt + "\"");
            }

            ImageStyle.Builder styleElement = ImageStyle.builder();
            ImageStyle style = (ImageStyle) styleElement.getBuiltInstance();

            Point size = props.getSize();
            // Width and height are set only when a size is given.
            if (size != null) {
                setProperty(style, StretchProperties.WIDTH, PropertyConverter.convertUnitValue(size.getX()));
                setProperty(style, StretchProperties.HEIGHT, PropertyConverter.convertUnitValue(size.getY()));
            }

            try {
                setProperty(style, AccessibilityProperties.ROLE, PropertyConverter.convertRole(props.getRole()));
            } catch (IllegalArgumentException e) {
                /* Do nothing */
            }
            Boolean hasBorder = props.getBordered();
            // A border is added only when the flag is exactly TRUE; null or false leaves the image
            // without one.
            if (Boolean.TRUE.equals(hasBorder)) {
                LineStyle defaultStyle = LineStyle.getDefaultInstance();
                setProperty(style, BackgroundBorderProperties.BORDER, new Borders(defaultStyle, defaultStyle, defaultStyle, defaultStyle));
            }

            img2.setStyle((Style) styleElement.build());
            // The image becomes its own entry in the builder list and is not placed in any span or
            // paragraph.
            mElementBuilders.add(img2);

        }
    }

    @Override
    protected void processInlineImage(InlineImageProperties propInlineImg) {
        AbstractVisitableParent.Builder<?, ?, ?> last = getLastBuilder();
        Span.Builder span;

        // An inline image joins the last span whatever its font.
        if (getLastBuilder() instanceof Span.Builder) {
            span = (Span.Builder) (Object) last;
        }
        else {
            span = Span.builder(null);
            mElementBuilders.add(span);
            // The new span has no font style, so the -1 marks it as not reusable, and the next
            // text opens a properly styled span.
            mLastFontIdx = -1;
        }

        InlineImage.Builder inlineImage = InlineImage.builder((SpanItemParent) span.getBuiltInstance());
        inlineImage.setUri((String) propInlineImg.getValue(InlineImageProperties.URL));

        String alt = (String) propInlineImg.getValue(InlineImageProperties.DESCRIPTION);
        if (alt != null) {
            inlineImage.setAlt("\"" + alt + "\"");
        }

        InlineImageStyle.Builder editor = InlineImageStyle.builder();
        InlineImageStyle style = (InlineImageStyle) editor.getBuiltInstance();
        setProperty(style, StretchProperties.WIDTH, PropertyConverter.convertUnitValue((UnitValue) propInlineImg.getValue(InlineImageProperties.WIDTH)));
        setProperty(style, StretchProperties.HEIGHT, PropertyConverter.convertUnitValue((UnitValue) propInlineImg.getValue(InlineImageProperties.HEIGHT)));

        try {
            setProperty(style, AccessibilityProperties.ROLE, PropertyConverter.convertRole((String) propInlineImg.getValue(InlineImageProperties.ROLE)));
        } catch (IllegalArgumentException e) {
            /* Do nothing */ }

        if (Boolean.TRUE.equals(propInlineImg.getValue(InlineImageProperties.BORDER))) {
            LineStyle defaultStyle = LineStyle.getDefaultInstance();
            setProperty(style, BackgroundBorderProperties.BORDER, new Borders(defaultStyle, defaultStyle, defaultStyle, defaultStyle));
        }

        // The style is attached only if at least one property was set locally; otherwise the
        // inline image keeps no style.
        if (!style.getLocalPropertyValues().isEmpty()) {
            inlineImage.setStyle((Style) editor.build());
        }

        inlineImage.build();
    }

    @Override
    protected void processCommand(ClipboardObject obj, String command) {

    }

    @Override
    protected void processVariable(ClipboardObject obj, int fontIndex, VariableName varName, String value) {
        // Only data-provider names become a data expression; other variables and their values are
        // dropped.
        if (varName.isDataProviderName()) {
            Span.Builder span = getSpanBuilder(fontIndex);
            String name = varName.getName();

            // Fixes the case of a known prefix. For "$currentuser.name" the result is
            // "$CurrentUser.name".
            name = fixStdDataModelNameCase(name, "$CurrentUser", "$Metadata");

            Data.builder((SpanItemParent) span.getBuiltInstance()).setExpression(name).build();
        }
    }

    /**
     * Checks candidates in order and fixes only the first one that value starts with, ignoring
     * case but not already in the exact case. A value that matches exactly, or matches none, is
     * returned as it was.
     */
    private String fixStdDataModelNameCase(String value, String... candidates) {
        for (String candidate : candidates) {
            // Wenn wir eine candidate mit anderer Schreibweise gefunden haben,
            // passen wir sie an und beenden die Suche für value.
            if (value.toLowerCase().startsWith(candidate.toLowerCase()) && !value.startsWith(candidate)) {
                return candidate + value.substring(candidate.length());
            }
        }
        return value;
    }

    @Override
    protected String resolveVariables(MTextCommand command, String value) throws InvalidVariableNameException, InvalidCommandVariableException, FieldEvaluationException {
        // Values are passed through without any variable resolution.
        return value;
    }

    @Override
    protected void reportMissingVariables(String varName) {

    }

    @Override
    protected void processPageBreak(ClipboardObject obj) {

    }

    @Override
    protected void processHyphenationHint(ClipboardObject obj) {
        AbstractVisitableParent.Builder<?, ?, ?> last = getLastBuilder();

        // The soft hyphen is added only to an open span; after a paragraph, image or table the
        // hint is dropped and no span is opened.
        if (last instanceof Span.Builder) {
            Span.Builder span = (Span.Builder) (Object) last;
            Text.builder((SpanItemParent) span.getBuiltInstance()).setText(String.valueOf('\u00ad')).build();
        }
    }

    @Override
    protected void processHyphenationForbid(ClipboardObject obj) {

    }

    @Override
    protected boolean processTableStart(ClipboardObject obj, int columns, int[] colWidths, Color[] colColors, String[] colParStyles) {
        // Kept by reference for the cells of this table; the next table start replaces it.
        mCurrentColWidths = colWidths;

        Table.Builder table = Table.builder(null);

        for (int i = 0; i < columns; i++) {
            Column.Builder col = Column.builder((Table) table.getBuiltInstance());

            ColumnStyle.Builder columnStyle = ColumnStyle.builder();
            // Width and color apply only when the arrays cover column i; a column without an entry
            // still gets an empty style.
            if (i < colWidths.length) {
                columnStyle.setColumnWidth(new ColumnWidth(PropertyConverter.convertUnitValue(colWidths[i])));
            }
            if (i < colColors.length) {
                columnStyle.setBackgroundColor(PropertyConverter.convertColor(colColors[i], FontInformation.DEFAULT_BACKGROUND_COLOR));
            }
            col.setStyle((Style) columnStyle.build());
            table.addColumn((Column) col.build());
        }

        TableStyle.Builder tableStyle = TableStyle.builder();
        TableStyle tableStyleProps = (TableStyle) tableStyle.getBuiltInstance();

        final int attrCount = obj.getAttributeCount();
        for (int i = 0; i < attrCount; i++) {
            ClipboardObject.Attribute attr = obj.getAttribute(i);

            String name = attr.getName();
            Object value = attr.getValue();

            // Attributes are chosen by the first letter of their name only, so names must not be
            // empty; letters not listed are ignored.
            switch (name.charAt(0)) {
                case 'a':
                    setProperty(tableStyleProps, BackgroundBorderProperties.SPACE_AFTER, PropertyConverter.convertSpacing(getIntegerValue(value), null));
                    break;
                case 'b':
                    setProperty(tableStyleProps, BackgroundBorderProperties.SPACE_BEFORE, PropertyConverter.convertSpacing(getIntegerValue(value), null));
                    break;
                case 'e':
                    try {
                        setProperty(tableStyleProps, AccessibilityProperties.ROLE, PropertyConverter.convertRole((String) value));
                    } catch (IllegalArgumentException e) {
                        /* Do nothing */
                    }
                    break;
                case 'k':
                    setProperty(tableStyleProps, ContentFlowProperties.KEEP_TOGETHER, getBooleanValue(value));
                    break;
                case 'n':
                    setProperty(tableStyleProps, ContentFlowProperties.KEEP_WITH_NEXT, getBooleanValue(value));
                    break;
                case 'p':
                    setProperty(tableStyleProps, ContentFlowProperties.KEEP_WITH_PREVIOUS, getBooleanValue(value));
                    break;
                case 'r':
                    setProperty(tableStyleProps, BackgroundBorderProperties.BACKGROUND_COLOR,
                            PropertyConverter.convertColor(getColorValue(value, null), FontInformation.DEFAULT_BACKGROUND_COLOR));
                    break;
                case 'v':
                    // Vertical alignment is stored in a cell style built with the table style as
                    // its parent element style, not on the table style itself.
                    CellStyle.Builder cellStyle = CellStyle.builder();
                    cellStyle.setParentElementStyle(tableStyleProps);
                    cellStyle.setVerticalAlignment(PropertyConverter.convertVerticalAlignment(VerticalAlignment.valueOf(((String) value).toUpperCase())));
                    cellStyle.build();
                    break;
                default:
                    break;
            }
        }

        table.setStyle((Style) tableStyle.build());
        // The table stays in the list as a top-level entry; rows are pushed above it until they
        // end.
        mElementBuilders.add(table);
        return true;
    }

    @Override
    protected void processTableEnd(ClipboardObject obj) {

    }

    @Override
    protected void processTableRowStart(ClipboardObject obj) {
        // The last entry must be the table: each row and its cell containers are popped before the
        // next row starts, or the cast fails.
        Table.Builder table = (Table.Builder) (Object) getLastBuilder();
        Row.Builder row = Row.builder((TableElement) table.getBuiltInstance());
        mElementBuilders.add(row);
        // Column counting restarts at the first column for each row.
        mCurrentCellIndex = 0;
    }

    @Override
    protected void processTableRowEnd(ClipboardObject obj) {
        // Pops and builds the row; all cell containers of the row must have been popped already so
        // the row is the last entry.
        removeLastBuilder().build();
    }

    @Override
    protected void processTableCellStart(ClipboardObject obj) {
        // Requires the current row as the last entry, which holds only once the previous cell's
        // container was popped at its cell end.
        Row.Builder row = (Row.Builder) (Object) getLastBuilder();
        Cell.Builder cell = Cell.builder((RowElement) row.getBuiltInstance());

        CellStyle.Builder cellStyle = CellStyle.builder();
        CellStyle cellStyleProps = (CellStyle) cellStyle.getBuiltInstance();

        int colSpan = 1;

        final int attrCount = obj.getAttributeCount();
        for (int i = 0; i < attrCount; i++) {
            ClipboardObject.Attribute attr = obj.getAttribute(i);
            String name = attr.getName();
            Object value = attr.getValue();

            switch (name.charAt(0)) {
                case 'c':
                    setProperty(cellStyleProps, BackgroundBorderProperties.BACKGROUND_COLOR,
                            PropertyConverter.convertColor(getColorValue(value, null), FontInformation.DEFAULT_BACKGROUND_COLOR));
                    break;
                case 's':
                    String parStyle = (String) value;

                    ParStyle.Builder parStyleEditor = ParStyle.builder();
                    // The paragraph style built here takes the cell style as its parent element
                    // style and the named style as its parent.
                    parStyleEditor.setParentElementStyle(cellStyleProps);
                    parStyleEditor.setParentName(parStyle);
                    parStyleEditor.build();
                    break;
                case 'w':
                    // Sums column widths from the current column until they reach the cell width,
                    // adding one span per extra column. Widths [1000,1000,1000], cell width 2000
                    // at column 0: 1000 < 2000 gives span 2, then 2000 >= 2000 stops, so span 2
                    // and the next cell starts at column 2.
                    int cellWidth = getTwipsValue(value);

                    if (mCurrentColWidths != null) {
                        int colWidth = 0;

                        for (int col = mCurrentCellIndex; col < mCurrentColWidths.length; col++) {
                            colWidth += mCurrentColWidths[col];
                            if (colWidth >= cellWidth) {
                                break;
                            }
                            colSpan++;
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        // Kept after build so processTableCellBorders can still add a border to this cell's style.
        mCurrentCellStyle = (CellStyle) cellStyle.build();
        cell.setStyle((Style) mCurrentCellStyle);

        if (colSpan > 1) {
            // A span of 1 is left unset.
            cell.setColSpan(Integer.toString(colSpan));
        }

        mCurrentCellIndex += colSpan;

        // The cell is built at once; its content goes into the container pushed next, which
        // paragraph ends attach to.
        cell.build();

        Container.Builder container = Container.builder((ContainerParent) cell.getBuiltInstance());
        mElementBuilders.add(container);
    }

    @Override
    protected void processTableCellEnd(ClipboardObject obj) {
        // Pops and builds the cell container; any trailing spans must already be wrapped in a
        // paragraph, or a span is popped instead.
        removeLastBuilder().build();
    }

    @Override
    protected void processSpecialCharacter(ClipboardObject obj, int fontIndex, char ch) {
        // A single character takes the same path as a letter sequence, so it is filtered and joins
        // the current span when the font matches.
        this.processLetterSequence(obj, fontIndex, String.valueOf(ch));
    }

    @Override
    protected void processTableCellBorders(ClipboardObject obj, TableCellBorders borders) {
        // Writes into the style of the latest started cell; before any cell has started
        // mCurrentCellStyle is still null.
        setProperty(mCurrentCellStyle, BackgroundBorderProperties.BORDER, TableStyleConverter.convertToBorders(borders));
    }

    @Override
    protected void processNoteReference(ClipboardObject obj, String noteInfo) {
    }

}
