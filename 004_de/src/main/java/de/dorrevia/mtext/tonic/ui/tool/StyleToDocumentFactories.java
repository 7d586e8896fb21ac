/*
 * Builds small preview documents that display a paragraph, span, numbering or table style. A
 * static map links each supported style class to a factory. createDocument looks up the factory by
 * the style's exact runtime class and runs it while the DataValidator is removed from the
 * ContextRegistry. Each factory builds the same chain: an empty Document, then a Section whose
 * SectionStyle has one page layout with a "Body" region, then a Container, then content that
 * carries a clone of the given style. isStyleTypeSupported checks the same map, so it and
 * createDocument always agree on which classes are handled.
 */
package de.dorrevia.mtext.tonic.ui.tool;

import de.dorrevia.mtext.tonic.data.DataValidator;
import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TableElement;
import de.dorrevia.mtext.tonic.dom.TableFooter;
import de.dorrevia.mtext.tonic.dom.TableHeader;
import de.dorrevia.mtext.tonic.dom.Text;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.ContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.NumberingStyle;
import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.style.SectionStyle;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.TableStyle;
import de.dorrevia.mtext.tonic.dom.style.matcher.ElementIdMatcher;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AlignIndentProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.NumberingProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.TextFontProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Align;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AnchorSide;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Font;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayout;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayouts;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Region;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RegionAnchor;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tab;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Level;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.LevelDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Levels;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingRef;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.SymbolDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.TextDefinition;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.UUID;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Automatic factories that creates suitable document objects for a given style.
 */
public class StyleToDocumentFactories {

    /**
     * Factory interface for one style type. Has to be implemented for each supported style class.
     */
    private interface DocumentFactory<S extends AbstractStyle> {

        /**
         * Builds a complete standalone Document that previews style; styleName becomes the sample
         * text where the factory uses it, and size is read as millipoints (MPT), though the table
         * factory ignores it and the numbering factory uses only its Y value.
         */
        Document createDocumentFromStyle(String styleName, S style, Point size);
    }

    /**
     * Previews a paragraph style: one paragraph holding one span of text, with layout-related
     * properties reset on a clone of the style and the text made readable when it would otherwise
     * be white on white or too small.
     */
    private static class DocumentParagraphFactory implements DocumentFactory<ParStyle> {

        @Override
        public Document createDocumentFromStyle(String styleName, ParStyle style, Point size) {

            Document document = Document.createEmptyDocument();
            Section.Builder sectionBuilder = Section.builder(document);

            SectionStyle.Builder sectionStyleBuilder = SectionStyle.builder();

            // The page takes the caller's X and Y as millipoint width and height; if
            // PageSize.newPageSize throws SerializationException, A4 is used instead.
            PageSize pageSize = null;
            try {
                pageSize = PageSize.newPageSize("", UnitValue.valueOf(size.getX(), UnitValue.Unit.MPT), UnitValue.valueOf(size.getY(), UnitValue.Unit.MPT));
            } catch (SerializationException e) {
                pageSize = PageSize.A4;
            }
            // A single "Body" region whose four anchors all sit at 0 mpt with AnchorSide.SAME; the
            // span and paragraph factories build it the same way.
            Region region = new Region("Body",
                    new RegionAnchor(UnitValue.valueOf(0.0, UnitValue.Unit.MPT), AnchorSide.SAME),
                    new RegionAnchor(UnitValue.valueOf(0.0, UnitValue.Unit.MPT), AnchorSide.SAME),
                    new RegionAnchor(UnitValue.valueOf(0.0, UnitValue.Unit.MPT), AnchorSide.SAME),
                    new RegionAnchor(UnitValue.valueOf(0.0, UnitValue.Unit.MPT), AnchorSide.SAME));
            PageLayout pl = PageLayout.builder()
                    .setLocalPageSize(pageSize)
                    .addLocalRegion(region)
                    .build();
            // The built layout is passed only as the fourth PageLayouts argument; the first three
            // are null.
            sectionStyleBuilder.setPageLayouts(new PageLayouts(null, null, null, pl));

            sectionBuilder.setStyle(sectionStyleBuilder.build());
            Section section = sectionBuilder.build();

            Container container = Container.builder(section).build();

            Par.Builder parBuilder = Par.builder(container);
            // The clone is bound to the not-yet-built paragraph, and every following setProperty
            // changes the clone, not the style argument; alignment becomes left, the three indents
            // become UnitValue.NULL, breaks become NONE and space before becomes Spacing.EMPTY.
            AbstractStyle<Par> clone = style.cloneFor(parBuilder.getBuiltInstance());
            clone.setProperty(AlignIndentProperties.ALIGN, Align.LEFT);
            clone.setProperty(AlignIndentProperties.LEFT_INDENT, UnitValue.NULL);
            clone.setProperty(AlignIndentProperties.FIRST_INDENT, UnitValue.NULL);
            clone.setProperty(AlignIndentProperties.RIGHT_INDENT, UnitValue.NULL);
            clone.setProperty(ContentFlowProperties.BREAK_BEFORE, BreakType.NONE);
            clone.setProperty(ContentFlowProperties.BREAK_AFTER, BreakType.NONE);
            clone.setProperty(BackgroundBorderProperties.SPACE_BEFORE, Spacing.EMPTY);
            parBuilder.setStyle(clone);
            Par par = parBuilder.build();

            Span.Builder spanBuilder = Span.builder(par);
            // The child element styles are cast through raw Iterable to SpanStyle; only the first
            // entry is used, and only when it has a non-null name, otherwise the span is built
            // without an explicit style.
            Iterable<SpanStyle> it = (Iterable<SpanStyle>) (Iterable) par.getStyle().getChildElementsStyles();
            if (it.iterator().hasNext()) {
                SpanStyle spanStyle = it.iterator().next();
                if (spanStyle.getName() != null) {
                    spanBuilder.setStyle(spanStyle.cloneFor(spanBuilder.getBuiltInstance()));
                }
            }
            Span span = spanBuilder.build();
            Text.Builder textBuilder = Text.builder(span);
            // With styleName null the text is the simple class name of the style, e.g. "ParStyle".
            textBuilder.setText(styleName == null ? style.getClass().getSimpleName() : styleName);
            textBuilder.build();

            // The span's style is read after the span and its text are built, and the next two
            // adjustments are written into that style object.
            SpanStyle spanStyle = span.getStyle();
            Color textColor = spanStyle.getTextColor();
            // Text is forced to opaque black only when all three checks pass: the text color is
            // near-white (a null text color never counts), and the paragraph and span backgrounds
            // are each near-white or unset (null counts as white here).
            if (isWhite(textColor, false) && isWhite(clone.getProperty(BackgroundBorderProperties.BACKGROUND_COLOR), true) && isWhite(spanStyle.getProperty(BackgroundBorderProperties.BACKGROUND_COLOR), true)) {
                spanStyle.setProperty(TextFontProperties.TEXT_COLOR, Color.fromRGBA(0, 0, 0, 255));
            }

            Font font = Font.createFont(spanStyle);
            // Any font smaller than 6000, in the unit Font.getSize and FontSize(int) share, is
            // raised to exactly 6000; e.g. a size of 4000 becomes 6000, while 8000 is left alone.
            if (font.getSize() < 6000) {
                spanStyle.setProperty(TextFontProperties.FONT_SIZE, new FontSize(6000));
            }

            return document;
        }

        /**
         * A color is near-white when red, green and blue are each above 249, i.e. 250 to 255;
         * alpha is not checked. E.g. (250, 250, 250) is white, (249, 255, 255) is not; null
         * returns nullIsWhite.
         */
        private boolean isWhite(Color color, boolean nullIsWhite) {
            if (color == null)
                return nullIsWhite;
            if (color.getR() > 249 && color.getG() > 249 && color.getB() > 249)
                return true;
            return false;
        }
    }

    /**
     * Previews a numbering style: a Numbering element with a quarter-scale copy of the style's
     * levels, followed by up to five sample paragraphs that reference it by id, each showing a
     * marker, a space and a grey filler bar.
     */
    private static class DocumentNumberingFactory implements DocumentFactory<NumberingStyle> {

        @Override
        public Document createDocumentFromStyle(String styleName, NumberingStyle style, Point size) {

            Document document = Document.createEmptyDocument();
            Section.Builder sectionBuilder = Section.builder(document);

            SectionStyle.Builder sectionStyleBuilder = SectionStyle.builder();

            // The width is a fixed 999999 mpt and only size.getY() is used; size.getX() is not
            // read by this factory.
            UnitValue width = UnitValue.valueOf(999999.0, UnitValue.Unit.MPT);
            UnitValue height = UnitValue.valueOf(size.getY(), UnitValue.Unit.MPT);
            PageSize pageSize = null;
            try {
                pageSize = PageSize.newPageSize("xx", width, height);
            } catch (SerializationException e) {
                pageSize = PageSize.A4;
            }
            RegionAnchor zeroAnchor = new RegionAnchor(UnitValue.valueOf(0.0, UnitValue.Unit.MPT), AnchorSide.SAME);
            Region region = new Region("Body", zeroAnchor, zeroAnchor, zeroAnchor, zeroAnchor);
            // The same zero anchor object is used for all four sides of the region.
            PageLayout pl = new PageLayout("", pageSize, Boolean.FALSE, null, null, Collections.singleton(region));
            sectionStyleBuilder.setPageLayouts(new PageLayouts(null, null, null, pl));

            sectionBuilder.setStyle(sectionStyleBuilder.build());
            Section section = sectionBuilder.build();

            // The container gets a white background with alpha 1 and padding Indents(2000, 1000,
            // 1000, 1000), the first value differing from the other three.
            Container container = Container.builder(section)
                    .setStyle(ContainerStyle.builder()
                            .setBackgroundColor(Color.fromRGBA(255, 255, 255, 1))
                            .setPadding(new Indents(2000, 1000, 1000, 1000)).build())
                    .build();

            // A fresh id per call ties the Numbering element to the NumberingRef of every sample
            // paragraph built below.
            String numberingId = UUID.uuid();
            // getBuiltInstance is passed so the preview style is cloned for this numbering before
            // build is called.
            Numbering.Builder numberingBuilder = Numbering.builder(container);
            numberingBuilder
                    .setId(numberingId)
                    .setStyle(getPreviewNumberingStyle(numberingBuilder.getBuiltInstance(), style))
                    .build();

            Par par;
            ParStyle parStyle = ParStyle.builder().build();
            // spanStyle (size 7200) holds the single space after each marker; withBackground (size
            // 3000, grey text on grey background, both with alpha 100) holds a run of 25 'M'
            // characters as filler.
            SpanStyle spanStyle = SpanStyle.builder().setFontSize(new FontSize(7200)).build();
            SpanStyle withBackground = SpanStyle.builder()
                    .setFontSize(new FontSize(3000))
                    .setBackgroundColor(Color.fromRGBA(184, 184, 184, 100))
                    .setTextColor(Color.fromRGBA(184, 184, 184, 100))
                    .build();
            Par.Builder parBuilder = Par.builder(container).setStyle(parStyle);
            // Paragraphs are added in the order level 1, level 2, level 2, level 3, level 1, each
            // only when levels is non-null and has that level; with null levels the container
            // holds just the Numbering element and no paragraphs.
            Levels levels = style.getLevels();
            par = null;
            if (levels != null && levels.hasLevel(1)) {
                parBuilder.setNumberingRef(new NumberingRef(numberingId, 1));
                par = parBuilder.build();
                Text.builder(Span.builder(par).setStyle(spanStyle).build()).setText(" ").build();
                Text.builder(Span.builder(par).setStyle(withBackground).build()).setText("MMMMMMMMMMMMMMMMMMMMMMMMM").build();
            }
            if (levels != null && levels.hasLevel(2)) {
                parBuilder = Par.builder(container).setStyle(parStyle);
                parBuilder.setNumberingRef(new NumberingRef(numberingId, 2));
                par = parBuilder.build();
                Text.builder(Span.builder(par).setStyle(spanStyle).build()).setText(" ").build();
                Text.builder(Span.builder(par).setStyle(withBackground).build()).setText("MMMMMMMMMMMMMMMMMMMMMMMMM").build();
            }
            if (levels != null && levels.hasLevel(2)) {
                parBuilder = Par.builder(container).setStyle(parStyle);
                parBuilder.setNumberingRef(new NumberingRef(numberingId, 2));
                par = parBuilder.build();
                Text.builder(Span.builder(par).setStyle(spanStyle).build()).setText(" ").build();
                Text.builder(Span.builder(par).setStyle(withBackground).build()).setText("MMMMMMMMMMMMMMMMMMMMMMMMM").build();
            }
            // A new builder is created here, but the paragraph is built only when level 3 exists;
            // otherwise this builder is dropped without a paragraph.
            parBuilder = Par.builder(container).setStyle(parStyle);
            if (levels != null && levels.hasLevel(3)) {
                parBuilder.setNumberingRef(new NumberingRef(numberingId, 3));
                par = parBuilder.build();
                Text.builder(Span.builder(par).setStyle(spanStyle).build()).setText(" ").build();
                Text.builder(Span.builder(par).setStyle(withBackground).build()).setText("MMMMMMMMMMMMMMMMMMMMMMMMM").build();
            }
            // The closing level 1 paragraph differs from the first one only by 0.1 cm of space
            // after.
            parBuilder = Par.builder(container)
                    .setStyle(ParStyle.builder().setSpaceAfter(new Spacing(UnitValue.valueOf(0.1, UnitValue.Unit.CM))).build());
            if (levels != null && levels.hasLevel(1)) {
                parBuilder.setNumberingRef(new NumberingRef(numberingId, 1));
                par = parBuilder.build();
                Text.builder(Span.builder(par).setStyle(spanStyle).build()).setText(" ").build();
                Text.builder(Span.builder(par).setStyle(withBackground).build()).setText("MMMMMMMMMMMMMMMMMMMMMMMMM").build();
            }


            return document;
        }

        /**
         * Clones style for the numbering and gives the clone a new, initially empty Levels that is
         * filled below with preview copies of the original levels; the original style supplies the
         * levels and is not modified here.
         */
        private NumberingStyle getPreviewNumberingStyle(Numbering numbering, NumberingStyle style) {

            NumberingStyle result = (NumberingStyle) style.cloneFor(numbering);
            Levels definition = new Levels();
            // The empty Levels is set first; the later addLevel calls fill this same object, which
            // the clone already holds.
            result.setProperty(NumberingProperties.LEVELS, definition);

            // When the clone is matched by element id, changeStyleIDProperty with all-null
            // arguments is executed against the numbering; an OperationFailedException is ignored
            // and the clone is returned unchanged in that respect.
            if (result.getElementMatcher() instanceof ElementIdMatcher) {
                try {
                    result.changeStyleIDProperty(null, null, null, null).execute(numbering);
                } catch (OperationFailedException e) {
                }
            }

            // Create preview style:
            Levels levels = style.getLevels();

            if (levels != null) {
                // Only CHAR_SYMBOL and NUMBERING levels are copied: the first keeps its bullet
                // symbol, the second keeps its pattern, format, start value and restart value; any
                // other numbering type hits continue and is left out of the preview.
                for (Level level : levels.getLevels()) {
                    LevelDefinition levelDef = level.getDefinition();
                    LevelDefinition previewLevelDef;
                    switch (levelDef.getNumberingType()) {
                        case CHAR_SYMBOL:
                            SymbolDefinition symDef = (SymbolDefinition) levelDef;
                            previewLevelDef = new SymbolDefinition(symDef.getBulletSymbol());
                            break;
                        case NUMBERING:
                            TextDefinition textDef = (TextDefinition) levelDef;
                            previewLevelDef = new TextDefinition(textDef.getPattern(), textDef.getFormat(),
                                    textDef.getStartValue(), textDef.getRestartValue());
                            break;
                        default:
                            continue;
                    }

                    FontSize fs = level.getFontSize();
                    // The font size is scaled to a quarter, e.g. 12000 mpt becomes 3000 mpt; a
                    // null size stays null.
                    FontSize fontSize = (fs == null) ? null : new FontSize(fs.getMpt() / 4, UnitValue.Unit.MPT);
                    // The copy keeps the level number, separator, font family, font style and text
                    // color, while the tab position and both indents are divided by 4 like the
                    // font size.
                    definition.addLevel(
                            new Level(level.getNumber(), previewLevelDef, level.getSeparator(),

                                    getPreviewTab(level.getTab(), 4),
                                    computeValue(level.getFirstLineIndent(), 4),
                                    computeValue(level.getIndent(), 4),

                                    level.getFontFamily(),
                                    fontSize,
                                    level.getFontStyle(),
                                    level.getTextColor()
                            ));
                }
                // Both return paths hand back the same clone; when the source has no levels, its
                // LEVELS property stays the empty Levels set above.
                return result;
            }
            // numbering has no levels
            return result;
        }

        /**
         * Copies a tab with its position divided by ratio, keeping its type and underline style; a
         * null tab stays null.
         */
        private Tab getPreviewTab(Tab tab, int ratio) {
            return (tab == null) ? null : Tab.builder()
                    .setPosition(computeValue(tab.getPosition(), ratio))
                    .setTabType(tab.getTabType())
                    .setUnderlineStyle(tab.getUnderlineStyle()).build();
        }

        /**
         * Divides the millipoint value by ratio and returns it in MPT; e.g. 2000 mpt with ratio 4
         * gives 500 mpt. A null value gives null.
         */
        private UnitValue computeValue(UnitValue value, int ratio) {
            return (value != null) ? UnitValue.valueOf(value.getMpt() / ratio, UnitValue.Unit.MPT) : null;
        }

    }

    /**
     * Previews a span style: the same page setup as the paragraph factory, one default-styled
     * paragraph, and one span carrying a clone of the style with the style name as its text.
     * Unlike the paragraph factory, it does not adjust color or font size.
     */
    private static class DocumentSpanFactory implements DocumentFactory<SpanStyle> {

        @Override
        public Document createDocumentFromStyle(String styleName, SpanStyle style, Point size) {

            Document document = Document.createEmptyDocument();
            Section.Builder sectionBuilder = Section.builder(document);

            SectionStyle.Builder sectionStyleBuilder = SectionStyle.builder();

            PageSize pageSize = null;
            try {
                pageSize = PageSize.newPageSize("", UnitValue.valueOf(size.getX(), UnitValue.Unit.MPT), UnitValue.valueOf(size.getY(), UnitValue.Unit.MPT));
            } catch (SerializationException e) {
                pageSize = PageSize.A4;
            }
            Region region = new Region("Body",
                    new RegionAnchor(UnitValue.valueOf(0.0, UnitValue.Unit.MPT), AnchorSide.SAME),
                    new RegionAnchor(UnitValue.valueOf(0.0, UnitValue.Unit.MPT), AnchorSide.SAME),
                    new RegionAnchor(UnitValue.valueOf(0.0, UnitValue.Unit.MPT), AnchorSide.SAME),
                    new RegionAnchor(UnitValue.valueOf(0.0, UnitValue.Unit.MPT), AnchorSide.SAME)
            );
            PageLayout pl = PageLayout.builder()
                    .setLocalPageSize(pageSize)
                    .addLocalRegion(region)
                    .build();
            sectionStyleBuilder.setPageLayouts(new PageLayouts(null, null, null, pl));

            sectionBuilder.setStyle(sectionStyleBuilder.build());
            Section section = sectionBuilder.build();

            Container container = Container.builder(section).build();

            Par.Builder parBuilder = Par.builder(container);
            Par par = parBuilder.build();

            Span.Builder spanBuilder = Span.builder(par);
            spanBuilder.setStyle(style.cloneFor(spanBuilder.getBuiltInstance()));
            Span span = spanBuilder.build();
            Text.Builder textBuilder = Text.builder(span);
            textBuilder.setText(styleName == null ? style.getClass().getSimpleName() : styleName);
            textBuilder.build();

            return document;
        }
    }

    /**
     * Previews a table style on a square page of A4 width: a header row, ROW_COUNT body rows and a
     * footer row, each with ROW_COUNT centered "-" cells.
     */
    private static class DocumentTableFactory implements DocumentFactory<TableStyle> {

        /**
         * Sets both the number of body rows and the number of cells per row, so a value of 4 gives
         * 6 rows (header, 4 body, footer) of 4 cells each.
         */
        private static final int ROW_COUNT = 4;

        @Override
        public Document createDocumentFromStyle(String styleName, TableStyle style, Point size) {

            Document document = Document.createEmptyDocument();
            Section.Builder sectionBuilder = Section.builder(document);

            SectionStyle.Builder sectionStyleBuilder = SectionStyle.builder();

            Region region = new Region("Body",
                    new RegionAnchor(UnitValue.valueOf(0.0, UnitValue.Unit.MPT), AnchorSide.SAME),
                    new RegionAnchor(UnitValue.valueOf(0.0, UnitValue.Unit.MPT), AnchorSide.SAME),
                    new RegionAnchor(UnitValue.valueOf(0.0, UnitValue.Unit.MPT), AnchorSide.SAME),
                    new RegionAnchor(UnitValue.valueOf(0.0, UnitValue.Unit.MPT), AnchorSide.SAME)
            );

            PageSize pageSize = null;
            // The page is A4 width on both sides; the size argument is not used by this factory.
            UnitValue width = PageSize.A4.getWidth();
            try {
                pageSize = PageSize.newPageSize("A4WidthSquare", width, width);
            } catch (SerializationException e) {
                pageSize = PageSize.A4;
            }
            PageLayout pl = PageLayout.builder()
                    .setLocalPageSize(pageSize)
                    .addLocalRegion(region)
                    .build();
            sectionStyleBuilder.setPageLayouts(new PageLayouts(null, null, null, pl));

            sectionBuilder.setStyle(sectionStyleBuilder.build());
            Section section = sectionBuilder.build();

            Container container = Container.builder(section).build();

            Table.Builder tableBuilder = Table.builder(container);
            // The parameter is replaced by a clone bound to the new table, and space before and
            // after are set to 0 cm on that clone only.
            style = (TableStyle) style.cloneFor(tableBuilder.getBuiltInstance());
            style.setProperty(BackgroundBorderProperties.SPACE_BEFORE, new Spacing(UnitValue.valueOf(0.0, UnitValue.Unit.CM)));
            style.setProperty(BackgroundBorderProperties.SPACE_AFTER, new Spacing(UnitValue.valueOf(0.0, UnitValue.Unit.CM)));
            tableBuilder.setStyle(style);
            Table table = tableBuilder.build();
            // The header is built first, then the body rows directly under the table, then the
            // footer, which fixes their order in the document.
            buildRow(TableHeader.builder(table).build());
            for (int i = 0; i < ROW_COUNT; i++) {
                buildRow(table);
            }
            buildRow(TableFooter.builder(table).build());
            return document;
        }

        /**
         * Accepts any TableElement, so the same code fills the table body, the header and the
         * footer; each cell gets its own container, a centered paragraph, a span and the text "-".
         */
        private void buildRow(TableElement table) {
            Row row = Row.builder(table).build();
            for (int j = 0; j < ROW_COUNT; j++) {
                Cell cell = Cell.builder(row).build();
                Container cellContent = Container.builder(cell).build();
                Par par = Par.builder(cellContent)
                        .setStyle(ParStyle.builder().setAlign(Align.CENTER).build())
                        .build();
                Span span = Span.builder(par).build();
                Text.builder(span).setText("-").build();
            }
        }
    }

    /**
     * Keys are exact style classes, so a subclass of a registered style finds no factory; the map
     * is package-visible, mutable and filled only by the static block below.
     */
    static Map<Class, DocumentFactory> mDocumentFactories = new HashMap<Class, DocumentFactory>();

    static {
        mDocumentFactories.put(NumberingStyle.class, new DocumentNumberingFactory());
        mDocumentFactories.put(ParStyle.class, new DocumentParagraphFactory());
        mDocumentFactories.put(SpanStyle.class, new DocumentSpanFactory());
        mDocumentFactories.put(TableStyle.class, new DocumentTableFactory());
    }

    /**
     * Create a document that can be used to show the given style
     * @param styleName the name of the style. May be null.
     * @param style  the style instance
     * @param pageSize the page size in MPT.
     * @return  a document instance that contains the style preview or null
     */
    public static Document createDocument(String styleName, AbstractStyle style, Point pageSize) {
        // The DataValidator is taken out of the registry for the duration of the build and pushed
        // back in the finally block, which runs when the factory returns, returns null or throws;
        // nothing is pushed when none was popped.
        DataValidator validator = ContextRegistry.getInstance().pop(DataValidator.class);
        try {
            // The lookup uses the runtime class, so only the four registered classes get a
            // document and any other type returns null; a null style throws NullPointerException
            // before the lookup.
            DocumentFactory documentFactory = mDocumentFactories.get(style.getClass());
            if (documentFactory == null) {
                return null;
            }
            return documentFactory.createDocumentFromStyle(styleName, style, pageSize);
        } finally {
            if (validator != null)
                ContextRegistry.getInstance().push(DataValidator.class, validator);
        }
    }

    /**
     * Tests if the given style class is supported by this document factory.
     * @param styleClass the style class
     * @return true if this style is supported when using createDocument(styleName, style, pageSize).
     */
    public static boolean isStyleTypeSupported(Class<? extends Style> styleClass) {
        // Uses the same exact-class lookup as createDocument, so true here means createDocument
        // will find a factory for a style of exactly this class.
        return mDocumentFactories.containsKey(styleClass);
    }
}
