/*
 * Builds small throwaway documents that preview a single style. The static createDocument looks up
 * a factory by the style's exact runtime class and delegates to it. Each factory creates an empty
 * document holding one section, whose page layout has a margin-free body region. It then adds
 * sample content (a table, a paragraph, a span or a numbered list) that carries a clone of the
 * given style bound to the new element, then returns the document. While a preview is built, any
 * DataValidator registered in the ContextRegistry is taken out, and it is put back afterwards.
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
import de.dorrevia.mtext.tonic.dom.SpanItemParent;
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
 * Creates documents for styles. Those documents can be used for an preview of a style.
 */
public class StyleToDocumentFactories {
    /**
     * Maps a style class to the factory that previews it, holding four entries filled by the
     * static block; lookups use the exact runtime class, so a subclass of a registered style class
     * finds no factory.
     */
    static Map<Class, DocumentFactory> mDocumentFactories;

    static {
        mDocumentFactories = new HashMap<>();
        mDocumentFactories.put(NumberingStyle.class, new DocumentNumberingFactory());
        mDocumentFactories.put(ParStyle.class, new DocumentParagraphFactory());
        mDocumentFactories.put(SpanStyle.class, new DocumentSpanFactory());
        mDocumentFactories.put(TableStyle.class, new DocumentTableFactory());
    }

    /**
     * Returns null when no factory is registered for the style's exact class, and otherwise the
     * factory's document; the pageSize point gives width (x) and height (y) in millipoints to the
     * paragraph and span factories, the numbering factory uses only its height, and the table
     * factory ignores it.
     */
    public static Document createDocument(String styleName, AbstractStyle style, Point pageSize) {
        // The validator is popped so that building the preview runs without it; the finally block
        // pushes it back on every exit path, including the null return and any exception, and
        // pushes nothing when none was registered.
        DataValidator validator = ContextRegistry.getInstance().pop(DataValidator.class);

        try {
            DocumentFactory documentFactory = mDocumentFactories.get(style.getClass());

            if (documentFactory == null) {
                return null;
            }

            return documentFactory.createDocumentFromStyle(styleName, style, pageSize);
        }

        finally {
            if (validator != null) {
                ContextRegistry.getInstance().push(DataValidator.class, validator);
            }
        }
    }

    /**
     * One implementation per supported style type; the raw map hands each factory its matching
     * style subclass.
     */
    private interface DocumentFactory<S extends AbstractStyle> {
        Document createDocumentFromStyle(String styleName, S style, Point pageSize);
    }

    /**
     * Previews a table style as a header row, ROW_COUNT body rows and a footer row, each ROW_COUNT
     * cells wide, so 6 rows of 4 centred "-" cells.
     */
    private static class DocumentTableFactory implements DocumentFactory<TableStyle> {
        /**
         * Used both as the number of body rows and as the number of cells per row.
         */
        private static final int ROW_COUNT = 4;

        @Override
        public Document createDocumentFromStyle(String styleName, TableStyle style, Point size) {
            Document document = Document.createEmptyDocument();
            Section.Builder sectionBuilder = Section.builder(document);
            SectionStyle.Builder sectionStyleBuilder = SectionStyle.builder();

            // All four anchors are 0 millipoints, so the body region fills the whole page.
            Region region = new Region("Body",
                    new RegionAnchor(UnitValue.valueOf(0, UnitValue.Unit.MPT), AnchorSide.SAME),
                    new RegionAnchor(UnitValue.valueOf(0, UnitValue.Unit.MPT), AnchorSide.SAME),
                    new RegionAnchor(UnitValue.valueOf(0, UnitValue.Unit.MPT), AnchorSide.SAME),
                    new RegionAnchor(UnitValue.valueOf(0, UnitValue.Unit.MPT), AnchorSide.SAME));

            UnitValue width = PageSize.A4.getWidth();
            PageSize pageSize;

            try {
                // A square page as wide as A4; if creating it throws, the preview falls back to
                // plain A4.
                pageSize = PageSize.newPageSize("A4WidthSquare", width, width);
            } catch (SerializationException ignore) {
                pageSize = PageSize.A4;
            }

            PageLayout pl = PageLayout.builder()
                    .setLocalPageSize(pageSize)
                    .addLocalRegion(region)
                    .build();
            // Only the fourth argument of PageLayouts carries a layout; the other three are null.
            sectionStyleBuilder.setPageLayouts(new PageLayouts(null, null, null, pl));

            sectionBuilder.setStyle(sectionStyleBuilder.build());

            Section section = sectionBuilder.build();
            Container container = Container.builder(section).build();
            Table.Builder tableBuilder = Table.builder(container);
            // The style is cloned for the table under construction so the preview never modifies
            // the caller's style object.
            style = (TableStyle) style.cloneFor(tableBuilder.getBuiltInstance());
            // Reset the spacing before and after the table.
            style.setProperty(BackgroundBorderProperties.SPACE_BEFORE, new Spacing(UnitValue.valueOf(0, UnitValue.Unit.CM)));
            // Zero spacing after the table as well, so the table starts and ends flush with the
            // page.
            style.setProperty(BackgroundBorderProperties.SPACE_AFTER, new Spacing(UnitValue.valueOf(0, UnitValue.Unit.CM)));

            tableBuilder.setStyle(style);
            // The table must be built before its header, body rows and footer can be attached to
            // it.
            Table table = tableBuilder.build();

            // Build header, rows, footer.
            buildRow(TableHeader.builder(table).build());

            for (int i = 0; i < ROW_COUNT; i++) {
                // Body rows hang directly off the table, while header and footer rows hang off
                // their own TableHeader and TableFooter elements.
                buildRow(table);
            }

            buildRow(TableFooter.builder(table).build());

            return document;
        }

        /**
         * Accepts any TableElement, which is why the table itself and its header and footer can
         * all be passed in; each cell receives its own container, a centred paragraph, a span and
         * the text "-".
         */
        private void buildRow(TableElement table) {
            Row row = Row.builder(table).build();

            for (int j = 0; j < ROW_COUNT; j++) {
                Cell cell = Cell.builder(row).build();
                Container cellContent = Container.builder(cell).build();
                ParStyle.Builder parStyleBuilder = ParStyle.builder();
                parStyleBuilder.setAlign(Align.CENTER);
                Par.Builder parBuilder = Par.builder(cellContent).setStyle(parStyleBuilder.build());
                Par par = parBuilder.build();
                Span.Builder spanBuilder = Span.builder(par);
                Span span = spanBuilder.build();
                Text.Builder textBuilder = Text.builder(span);
                textBuilder.setText("-");
                textBuilder.build();
            }
        }
    }

    /**
     * Previews a paragraph style as one paragraph whose text is the style name, using a page sized
     * from the requested point.
     */
    private static class DocumentParagraphFactory implements DocumentFactory<ParStyle> {
        @Override
        public Document createDocumentFromStyle(String styleName, ParStyle style, Point size) {
            Document document = Document.createEmptyDocument();
            Section.Builder sectionBuilder = Section.builder(document);
            SectionStyle.Builder sectionStyleBuilder = SectionStyle.builder();

            PageSize pageSize;

            try {
                // The point's x and y are taken as millipoints; if the page size cannot be
                // created, A4 is used instead.
                pageSize = PageSize.newPageSize("", UnitValue.valueOf(size.getX(), UnitValue.Unit.MPT), UnitValue.valueOf(size.getY(), UnitValue.Unit.MPT));
            } catch (SerializationException ignore) {
                pageSize = PageSize.A4;
            }

            // Body region without margins.
            Region region = new Region("Body",
                    new RegionAnchor(UnitValue.valueOf(0, UnitValue.Unit.MPT), AnchorSide.SAME),
                    new RegionAnchor(UnitValue.valueOf(0, UnitValue.Unit.MPT), AnchorSide.SAME),
                    new RegionAnchor(UnitValue.valueOf(0, UnitValue.Unit.MPT), AnchorSide.SAME),
                    new RegionAnchor(UnitValue.valueOf(0, UnitValue.Unit.MPT), AnchorSide.SAME));
            PageLayout pl = PageLayout.builder()
                    .setLocalPageSize(pageSize)
                    .addLocalRegion(region)
                    .build();

            sectionStyleBuilder.setPageLayouts(new PageLayouts(null, null, null, pl));

            sectionBuilder.setStyle(sectionStyleBuilder.build());
            Section section = sectionBuilder.build();

            Container container = Container.builder(section).build();
            Par.Builder parBuilder = Par.builder(container);

            // The clone is bound to the paragraph being built, so the layout properties below are
            // overridden only on the preview copy.
            AbstractStyle<Par> clone = style.cloneFor(parBuilder.getBuiltInstance());
            // Reduce the paragraph to its core functionality: format and background,
            // remove everything that might change the layout in unexpected ways.
            clone.setProperty(AlignIndentProperties.ALIGN, Align.LEFT);
            // Indents are set to UnitValue.NULL and breaks to NONE so the sample text starts at
            // the top-left of the page and no page break is forced.
            clone.setProperty(AlignIndentProperties.LEFT_INDENT, UnitValue.NULL);
            clone.setProperty(AlignIndentProperties.FIRST_INDENT, UnitValue.NULL);
            clone.setProperty(AlignIndentProperties.RIGHT_INDENT, UnitValue.NULL);
            clone.setProperty(ContentFlowProperties.BREAK_BEFORE, BreakType.NONE);
            clone.setProperty(ContentFlowProperties.BREAK_AFTER, BreakType.NONE);
            // Only the space before is cleared; space after and the background still come from the
            // style.
            clone.setProperty(BackgroundBorderProperties.SPACE_BEFORE, Spacing.EMPTY);
            parBuilder.setStyle(clone);

            Par par = parBuilder.build();
            Span.Builder spanBuilder = Span.builder(par);
            // Reads the child span styles from the built paragraph's style; only the first one is
            // considered.
            Iterable<SpanStyle> it = ((ParStyle) par.getStyle()).getChildElementsStyles();

            if (it.iterator().hasNext()) {
                SpanStyle existingSpanStyle = it.iterator().next();

                // An unnamed first span style is skipped, leaving the span with no style set here.
                if (existingSpanStyle.getName() != null) {
                    spanBuilder.setStyle(existingSpanStyle.cloneFor(spanBuilder.getBuiltInstance()));
                }
            }

            Span span = spanBuilder.build();
            Text.Builder textBuilder = Text.builder(span);
            // Without a style name the text falls back to the class name, which is "ParStyle" for
            // this factory.
            textBuilder.setText(styleName != null ? styleName : style.getClass().getSimpleName());
            textBuilder.build();

            // White text on a white or missing background would not be visible, so switch to black text.
            SpanStyle spanStyle = (SpanStyle) span.getStyle();
            Color textColor = spanStyle.getTextColor();

            // Black text is forced only when all three hold: the text colour is non-null and
            // white, and both the paragraph and span backgrounds are white or absent. A null text
            // colour counts as not white, so it is never replaced.
            if (isWhite(textColor, false) && isWhite(clone.getProperty(BackgroundBorderProperties.BACKGROUND_COLOR), true) &&
                    isWhite(spanStyle.getProperty(BackgroundBorderProperties.BACKGROUND_COLOR), true)) {
                spanStyle.setProperty(TextFontProperties.TEXT_COLOR, Color.fromRGBA(0, 0, 0, 255));
            }

            // The font is derived from the span style so that its size can be compared with the
            // minimum of 6000.
            Font font = Font.createFont(spanStyle);

            // Font sizes that are too small are increased to a minimum size.
            if (font.getSize() < 6000) {
                // For example, a size of 4000 is raised to 6000, while 6000 and above stay
                // unchanged.
                spanStyle.setProperty(TextFontProperties.FONT_SIZE, new FontSize(6000));
            }

            return document;
        }

        /**
         * A colour counts as white when each of R, G and B is above 249, so (250, 250, 250) is
         * white but (249, 255, 255) is not; alpha is ignored, and nullIsWhite decides the null
         * case.
         */
        private boolean isWhite(Color color, boolean nullIsWhite) {
            if (color == null) {
                return nullIsWhite;
            }

            return color.getR() > 249 && color.getG() > 249 && color.getB() > 249;
        }
    }

    /**
     * Previews a numbering style as a short list of numbered paragraphs at levels 1, 2, 2, 3 and
     * 1, each followed by a grey placeholder bar.
     */
    private static class DocumentNumberingFactory implements DocumentFactory<NumberingStyle> {
        @Override
        public Document createDocumentFromStyle(String styleName, NumberingStyle style, Point size) {
            Document document = Document.createEmptyDocument();
            Section.Builder sectionBuilder = Section.builder(document);
            SectionStyle.Builder sectionStyleBuilder = SectionStyle.builder();

            // Very wide page with the requested height for the numbering preview.
            UnitValue width = UnitValue.valueOf(999999, UnitValue.Unit.MPT);
            UnitValue height = UnitValue.valueOf(size.getY(), UnitValue.Unit.MPT);
            PageSize pageSize;

            try {
                // If this page size cannot be created, A4 is used instead.
                pageSize = PageSize.newPageSize("xx", width, height);
            } catch (SerializationException ignore) {
                pageSize = PageSize.A4;
            }

            // One zero-offset anchor is shared by all four sides of the region.
            RegionAnchor anchor = new RegionAnchor(UnitValue.valueOf(0, UnitValue.Unit.MPT), AnchorSide.SAME);
            Region region = new Region("Body", anchor, anchor, anchor, anchor);
            PageLayout pl = new PageLayout("", pageSize, Boolean.FALSE, null, null, Collections.singleton(region));
            sectionStyleBuilder.setPageLayouts(new PageLayouts(null, null, null, pl));

            sectionBuilder.setStyle(sectionStyleBuilder.build());
            Section section = sectionBuilder.build();

            Container.Builder containerBuilder = Container.builder(section);
            ContainerStyle.Builder cStyleBuilder = ContainerStyle.builder();
            // Each paragraph is placed in this container, which has a white background with alpha
            // 1 and fixed padding.
            cStyleBuilder.setBackgroundColor(Color.fromRGBA(255, 255, 255, 1));
            cStyleBuilder.setPadding(new Indents(2000, 1000, 1000, 1000));
            containerBuilder.setStyle(cStyleBuilder.build());
            Container container = containerBuilder.build();

            // A fresh random ID links the numbering element to the NumberingRef of each paragraph
            // below.
            String numberingId = UUID.uuid();
            Numbering.Builder numbBuilder = Numbering.builder(container);
            numbBuilder.setId(numberingId);
            // The preview numbering style has to be built for the numbering's instance before that
            // instance is built, because the style is cloned onto it.
            NumberingStyle previewNumberingStyle = getPreviewNumberingStyle(numbBuilder.getBuiltInstance(), style);
            numbBuilder.setStyle(previewNumberingStyle);

            // The numbering is built before any paragraph refers to it by ID.
            numbBuilder.build();
            ParStyle parStyle = ParStyle.builder().build();
            SpanStyle.Builder spanStyleBuilder = SpanStyle.builder();
            // Numbered spans use size 7200, which sets the size of the number or bullet beside
            // each line.
            spanStyleBuilder.setFontSize(new FontSize(7200));
            SpanStyle numbSpanStyle = spanStyleBuilder.build();
            spanStyleBuilder = SpanStyle.builder();
            spanStyleBuilder.setFontSize(new FontSize(3000));
            // Text and background share the same grey, so the row of M's appears as a solid
            // placeholder bar and not as readable letters.
            spanStyleBuilder.setBackgroundColor(Color.fromRGBA(184, 184, 184, 100));
            spanStyleBuilder.setTextColor(Color.fromRGBA(184, 184, 184, 100));
            SpanStyle textSpanStyle = spanStyleBuilder.build();
            // Every paragraph is added only if the style defines its level; with null levels the
            // container holds the numbering but no paragraphs.
            Par.Builder parBuilder = Par.builder(container).setStyle(parStyle);
            Levels levels = style.getLevels();
            Par par = null;

            if (levels != null && levels.hasLevel(1)) {
                parBuilder.setNumberingRef(new NumberingRef(numberingId, 1));
                par = parBuilder.build();

                Span.Builder spanBuilder = Span.builder(par).setStyle(numbSpanStyle);
                Text.builder(spanBuilder.build()).setText(" ").build();
                spanBuilder = Span.builder(par).setStyle(textSpanStyle);
                Text.builder(spanBuilder.build()).setText("MMMMMMMMMMMMMMMMMMMMMMMMM").build();
            }

            // Two consecutive level-2 paragraphs let the preview show the level-2 counter
            // advancing.
            if (levels != null && levels.hasLevel(2)) {
                parBuilder = Par.builder(container).setStyle(parStyle);
                parBuilder.setNumberingRef(new NumberingRef(numberingId, 2));
                par = parBuilder.build();

                Span.Builder spanBuilder = Span.builder(par).setStyle(numbSpanStyle);
                Text.builder(spanBuilder.build()).setText(" ").build();
                spanBuilder = Span.builder(par).setStyle(textSpanStyle);
                Text.builder(spanBuilder.build()).setText("MMMMMMMMMMMMMMMMMMMMMMMMM").build();
            }

            if (levels != null && levels.hasLevel(2)) {
                parBuilder = Par.builder(container).setStyle(parStyle);
                parBuilder.setNumberingRef(new NumberingRef(numberingId, 2));
                par = parBuilder.build();

                Span.Builder spanBuilder = Span.builder(par).setStyle(numbSpanStyle);
                Text.builder(spanBuilder.build()).setText(" ").build();
                spanBuilder = Span.builder(par).setStyle(textSpanStyle);
                Text.builder(spanBuilder.build()).setText("MMMMMMMMMMMMMMMMMMMMMMMMM").build();
            }

            // This builder is used only if level 3 exists; otherwise it is replaced below without
            // being built.
            parBuilder = Par.builder(container).setStyle(parStyle);

            if (levels != null && levels.hasLevel(3)) {
                parBuilder.setNumberingRef(new NumberingRef(numberingId, 3));
                par = parBuilder.build();

                Span.Builder spanBuilder = Span.builder(par).setStyle(numbSpanStyle);
                Text.builder(spanBuilder.build()).setText(" ").build();
                spanBuilder = Span.builder(par).setStyle(textSpanStyle);
                Text.builder(spanBuilder.build()).setText("MMMMMMMMMMMMMMMMMMMMMMMMM").build();
            }

            // The closing level-1 paragraph gets 0.1 cm space after it, unlike the others, which
            // use the default paragraph style.
            parStyle = ParStyle.builder().setSpaceAfter(new Spacing(UnitValue.valueOf(0.1, UnitValue.Unit.CM))).build();
            parBuilder = Par.builder(container).setStyle(parStyle);

            if (levels != null && levels.hasLevel(1)) {
                parBuilder.setNumberingRef(new NumberingRef(numberingId, 1));
                par = parBuilder.build();

                Span.Builder spanBuilder = Span.builder(par).setStyle(numbSpanStyle);
                Text.builder(spanBuilder.build()).setText(" ").build();
                spanBuilder = Span.builder(par).setStyle(textSpanStyle);
                Text.builder(spanBuilder.build()).setText("MMMMMMMMMMMMMMMMMMMMMMMMM").build();
            }

            return document;
        }

        /**
         * Clones the style for the numbering and replaces its levels with scaled copies: font
         * sizes, tab positions, first-line indents and indents are divided by ratio, and the other
         * level attributes are kept.
         */
        private NumberingStyle getPreviewNumberingStyle(Numbering numbering, NumberingStyle style) {
            final int ratio = 4;
            NumberingStyle result = (NumberingStyle) style.cloneFor(numbering);

            Levels definition = new Levels();
            // The levels are set first as an empty Levels object and then filled by the loop below
            // through the same reference.
            result.setProperty(NumberingProperties.LEVELS, definition);

            // In case the style is defined for ID only, we change the style to anonymous for the local
            // preview, switching to active definition, it was an ID before until here. The definition in
            // the styletable is not modified, this modification is only valid local for the preview!
            if (result.getElementMatcher() instanceof ElementIdMatcher) {
                try {
                    result.changeStyleIDProperty(null, null, null, null).execute(numbering);
                } catch (OperationFailedException ignore) {
                }
            }

            // Scale down the numbering levels with their tab and indent positions and font sizes for the preview.
            Levels levels = style.getLevels();

            if (levels != null) {
                for (Level level : levels.getLevels()) {
                    LevelDefinition levelDef = level.getDefinition(), previewLevelDef = null;

                    // Only NUMBERING and CHAR_SYMBOL levels are copied; any other type hits
                    // continue and is left out of the preview.
                    switch (levelDef.getNumberingType()) {
                        case NUMBERING:
                            TextDefinition textDef = (TextDefinition) levelDef;
                            // Pattern, format, start value and restart value are copied into a new
                            // definition, unchanged.
                            previewLevelDef = new TextDefinition(textDef.getPattern(),
                                    textDef.getFormat(), textDef.getStartValue(), textDef.getRestartValue());
                            break;

                        case CHAR_SYMBOL:
                            SymbolDefinition symDef = (SymbolDefinition) levelDef;
                            previewLevelDef = new SymbolDefinition(symDef.getBulletSymbol());
                            break;

                        default:
                            continue;
                    }

                    FontSize fs = level.getFontSize();
                    // A null font size stays null; otherwise, for example, 12000 millipoints
                    // become 3000.
                    fs = fs == null ? null : new FontSize(fs.getMpt() / ratio, UnitValue.Unit.MPT);
                    definition.addLevel(new Level(level.getNumber(), previewLevelDef, level.getSeparator(),
                            getPreviewTab(level.getTab(), ratio), computeValue(level.getFirstLineIndent(), ratio),
                            computeValue(level.getIndent(), ratio), level.getFontFamily(), fs,
                            level.getFontStyle(), level.getTextColor()));
                }
            }

            return result;
        }

        /**
         * Returns null for a null tab; otherwise a new tab with a scaled position and the same
         * type and underline style.
         */
        private Tab getPreviewTab(Tab tab, int ratio) {
            return tab == null ? null : Tab.builder().setPosition(computeValue(tab.getPosition(), ratio)).
                    setTabType(tab.getTabType()).setUnderlineStyle(tab.getUnderlineStyle()).build();
        }

        /**
         * Scales a value through millipoints, so a 20000-millipoint indent with ratio 4 becomes
         * 5000; null yields null.
         */
        private UnitValue computeValue(UnitValue value, int ratio) {
            if (value != null) {
                return UnitValue.valueOf(value.getMpt() / ratio, UnitValue.Unit.MPT);
            }

            return null;
        }
    }

    /**
     * Previews a span style as a single span holding the style name, inside an unstyled paragraph
     * on a page sized from the requested point.
     */
    private static class DocumentSpanFactory implements DocumentFactory<SpanStyle> {
        @Override
        public Document createDocumentFromStyle(String styleName, SpanStyle style, Point size) {
            Document document = Document.createEmptyDocument();
            Section.Builder sectionBuilder = Section.builder(document);
            SectionStyle.Builder sectionStyleBuilder = SectionStyle.builder();

            PageSize pageSize;

            try {
                // The point's x and y are used as millipoints, with A4 as the fallback if this
                // page size cannot be created.
                pageSize = PageSize.newPageSize("", UnitValue.valueOf(size.getX(), UnitValue.Unit.MPT), UnitValue.valueOf(size.getY(), UnitValue.Unit.MPT));
            } catch (SerializationException ignore) {
                pageSize = PageSize.A4;
            }

            Region region = new Region("Body",
                    new RegionAnchor(UnitValue.valueOf(0, UnitValue.Unit.MPT), AnchorSide.SAME),
                    new RegionAnchor(UnitValue.valueOf(0, UnitValue.Unit.MPT), AnchorSide.SAME),
                    new RegionAnchor(UnitValue.valueOf(0, UnitValue.Unit.MPT), AnchorSide.SAME),
                    new RegionAnchor(UnitValue.valueOf(0, UnitValue.Unit.MPT), AnchorSide.SAME));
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

            // The clone is bound to the span being built, so the caller's style object is not
            // attached to the preview document.
            spanBuilder.setStyle(style.cloneFor(spanBuilder.getBuiltInstance()));

            Span span = spanBuilder.build();
            Text.Builder textBuilder = Text.builder(span);

            // Without a style name the text falls back to the class name, which is "SpanStyle" for
            // this factory.
            textBuilder.setText(styleName != null ? styleName : style.getClass().getSimpleName());
            textBuilder.build();

            return document;
        }
    }

    /**
     * Matches the exact class, just as createDocument does, so true here means createDocument
     * finds a factory for that class.
     */
    public static boolean isStyleTypeSupported(Class<? extends Style> styleClass) {
        return mDocumentFactories.containsKey(styleClass);
    }
}
