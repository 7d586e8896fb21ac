/*
 * Turns the styles of a TONIC DOM tree into CSS rules written through a CssBuilder. The first fill
 * writes a layout block and a block of fixed default rules, and opens a block for the root part's
 * default style collections. Every fill then walks the tree with a DOM visitor and emits id rules
 * for elements and class rules for named styles. Each emitted style is expanded recursively:
 * unnamed child styles become descendant selectors, each PropertyGroupFiller whose target type
 * matches writes its properties, and style variants are wrapped in media at-rules bounded by the
 * next variant's minimum width.
 */
package de.dorrevia.mtext.css.tonic;

import de.dorrevia.mtext.css.CssBuilder;
import de.dorrevia.mtext.css.CssGroupBuilder;
import de.dorrevia.mtext.css.CssStyleBuilder;
import de.dorrevia.mtext.css.tonic.fill.AlignIndentPropertyGroupFiller;
import de.dorrevia.mtext.css.tonic.fill.BackgroundBorderPropertyGroupFiller;
import de.dorrevia.mtext.css.tonic.fill.CSSFontFamilyMapper;
import de.dorrevia.mtext.css.tonic.fill.ColumnPropertyGroupFiller;
import de.dorrevia.mtext.css.tonic.fill.ContentWrappingPropertyGroupFiller;
import de.dorrevia.mtext.css.tonic.fill.HyperlinkStylePropertyGroupFiller;
import de.dorrevia.mtext.css.tonic.fill.NumberingPropertyGroupFiller;
import de.dorrevia.mtext.css.tonic.fill.OverflowPropertyGroupFiller;
import de.dorrevia.mtext.css.tonic.fill.PDFTextFieldPropertyGroupFiller;
import de.dorrevia.mtext.css.tonic.fill.StretchPropertyGroupFiller;
import de.dorrevia.mtext.css.tonic.fill.TextFontPropertyGroupFiller;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.AttachmentSectionStyle;
import de.dorrevia.mtext.tonic.dom.style.CellStyle;
import de.dorrevia.mtext.tonic.dom.style.ColumnStyle;
import de.dorrevia.mtext.tonic.dom.style.ContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.DocumentStyle;
import de.dorrevia.mtext.tonic.dom.style.EndnoteContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.FootnoteContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.ImageStyle;
import de.dorrevia.mtext.tonic.dom.style.OptionalContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.style.RowStyle;
import de.dorrevia.mtext.tonic.dom.style.SectionStyle;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.StaticContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.StyleCollection;
import de.dorrevia.mtext.tonic.dom.style.TableFooterStyle;
import de.dorrevia.mtext.tonic.dom.style.TableHeaderStyle;
import de.dorrevia.mtext.tonic.dom.style.TableStyle;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.responsive.MediaQuery;
import de.dorrevia.mtext.tonic.responsive.PixelValue;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.util.escapers.CSSEscaper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * An instance keeps state across fill calls: the defaults are written only once, and the default
 * style collection block opened then is reused by every later call.
 */
public class CssFiller {
    /**
     * Applied in this order to each style and each variant; the first entry is the same object as
     * mFontFiller.
     */
    private final List<PropertyGroupFiller<?>> mFillers;
    private final CssBuilder cssBuilder;
    private final CssLayout mCssLayout;
    /**
     * Gives the CSS class name for a style in the context of its element; when null, the style's
     * own name is used instead, and a null name means the style gets no class rule of its own.
     */
    private final BiFunction<Element<?, ?>, Style<?>, String> mStyleNameMapper;
    /**
     * Set by the first fill so the layout and default blocks are written once per instance.
     */
    private boolean defaultStylesWritten = false;
    /**
     * Block for the root part's default style collections; null until the first fill opens it, and
     * reused by every later fill.
     */
    private CssGroupBuilder stylesCollection;
    /**
     * Kept separately so it can also map the default font family for the universal default rule.
     */
    private TextFontPropertyGroupFiller mFontFiller;
    /**
     * When true, every content element with a non-empty id except the Document gets an id rule;
     * when false, only Numbering elements do.
     */
    private final boolean mProduceStylesForIds;

    public CssFiller(CssBuilder builder, CSSFontFamilyMapper fontFamilyMapper, boolean allowComplexStyles,
                     BiFunction<Element<?, ?>, Style<?>, String> styleNameMapper, boolean produceStylesForIDs) {
        // Delegates with a CssLayoutPrintOnly as the layout.
        this(builder, new CssLayoutPrintOnly(), fontFamilyMapper, allowComplexStyles, styleNameMapper,
                produceStylesForIDs);
    }

    @SuppressWarnings("all")
    public CssFiller(CssBuilder builder, CssLayout layout, CSSFontFamilyMapper fontFamilyMapper,
                     boolean allowComplexStyles, BiFunction<Element<?, ?>, Style<?>, String> styleNameMapper,
                     boolean produceStylesForIds) {
        // Checked only when assertions are enabled; otherwise a null builder or layout fails at
        // the first fill, when the layout block is written.
        assert builder != null;
        assert layout != null;
        this.cssBuilder = builder;
        this.mCssLayout = layout;
        this.mStyleNameMapper = styleNameMapper;
        this.mProduceStylesForIds = produceStylesForIds;
        mFontFiller = new TextFontPropertyGroupFiller('"', fontFamilyMapper, false);
        // Arrays.asList gives a fixed-size list, so the set and order of fillers is fixed once the
        // instance is built.
        mFillers = Arrays.asList(mFontFiller,
                new AlignIndentPropertyGroupFiller(),
                new BackgroundBorderPropertyGroupFiller(false),
                new ColumnPropertyGroupFiller(),
                new HyperlinkStylePropertyGroupFiller(),
                new NumberingPropertyGroupFiller(allowComplexStyles),
                new ContentWrappingPropertyGroupFiller(),
                new OverflowPropertyGroupFiller(),
                new PDFTextFieldPropertyGroupFiller(-1),
                new StretchPropertyGroupFiller(-1));
    }

    public void fill(Element root) throws DOMVisitorException {
        // No defaults prefix and empty class prefixes, so default rules use bare element selectors
        // and named-style classes start at the top level.
        fill(root, null, "", "");
    }

    @SuppressWarnings("all")
    public void fill(Element root, String defaultsPrefix, String styleCollectionPrefix, String namedStylePrefix) throws DOMVisitorException {
        // Started before the template block; on later calls this does nothing and defaultsPrefix
        // is ignored.
        fillDefaultStyles(root, defaultsPrefix);

        CssGroupBuilder builder = cssBuilder.startLogicalBlock("Styles from templates");
        DOMVisitorAdapter domVisitor = new DOMVisitorAdapter(false, new PartInstancePath()) {
            @Override
            protected DOMVisitorResult contentElementStart(DOMVisitor visitor, ContentElement element, Map userData) {
                // An id rule needs either the id flag or a Numbering element, plus a non-Document
                // element with a non-empty id.
                if ((mProduceStylesForIds || element instanceof Numbering)
                    && !(element instanceof Document) && !Utils.isEmpty(element.getId())) {
                    // The id is escaped by CSSEscaper before use, so an element with id intro gets
                    // a rule under the selector #intro.
                    String className = "#" + CSSEscaper.normalizeCSSId(element.getId());
                    // root is true, so the element's own style goes onto the id rule at level 0
                    // and only its unnamed child styles become descendant rules.
                    appendStyles(builder, builder.startStyle(className, 0), new ArrayList<>(), element.getStyle(),
                        true, 0);
                }
                // Runs for every content element, so named styles nested in element styles get
                // class rules under namedStylePrefix.
                convertNamedStyles(builder, element, element.getStyle(), namedStylePrefix, false);
                return DOMVisitorResult.CONTINUE;
            }

            @Override
            protected DOMVisitorResult partStart(DOMVisitor visitor, Part element, Map userData) {
                // Only the root part carries default style collections; their named styles go into
                // the block opened by fillDefaultStyles, with styleCollectionPrefix and no parent
                // element.
                if (element instanceof RootPart) {
                    Iterable<StyleCollection> defaultStyles = ((RootPart) element).getDefaultStyles();
                    for (StyleCollection styleCollection : defaultStyles) {
                        styleCollection.forEach(defaultStyle -> convertNamedStyles(stylesCollection, null, defaultStyle, styleCollectionPrefix, false));
                    }
                }
                StyleCollection style = element.getStyle();
                // Part styles, unlike the default collections, go into the template block under
                // namedStylePrefix.
                style.forEach(childStyle -> convertNamedStyles(builder, element, childStyle, namedStylePrefix, false));
                return DOMVisitorResult.CONTINUE;
            }
        };
        // The visitor handles the whole tree from root, emitting rules in visit order; no user
        // data is passed.
        root.accept(domVisitor, null);
    }

    /**
     * <p>write TONIC default CSS style classes e.g. for TABLE elements</p>
     */
    private void fillDefaultStyles(Element root, String defaultsPrefix) {
        if (!defaultStylesWritten) {
            defaultStylesWritten = true;

            mCssLayout.fill(cssBuilder.startLogicalBlock("Layout"), root);
            fillTonicDefault(cssBuilder.startLogicalBlock("TONIC default styles"), defaultsPrefix);
            stylesCollection = cssBuilder.startLogicalBlock("Styles from Default.styleCollection");
        }
    }

    @SuppressWarnings("all")
    private void fillTonicDefault(CssGroupBuilder builder, String defaultsPrefix) {
        // Normalizes the prefix to end in a space so it acts as an ancestor selector: null becomes
        // empty, and body becomes body followed by a space, giving rules like body * and body
        // table.
        if (defaultsPrefix == null) {
            defaultsPrefix = "";
        } else if (defaultsPrefix.length() > 0 && !defaultsPrefix.endsWith(" ")) {
            defaultsPrefix += " ";
        }

        // Universal rule under the prefix that resets fonts, spacing and word wrapping for every
        // element.
        CssStyleBuilder allStyle = builder.startStyle(defaultsPrefix + "*", 0);
        // font-family is set only when the mapper yields a non-empty name for the default family;
        // otherwise the property is left out.
        String fontFamily = mFontFiller.mapFontFamily(TextFontPropertyGroupFiller.DEFAULT_FONT_FAMILY);
        if (fontFamily != null && fontFamily.length()>0)
            allStyle.addProperty("font-family", fontFamily);

        allStyle
                .addProperty("font-size", "12pt")
                .addProperty("font-style", "normal")
                .addProperty("font-weight", "normal")
                .addProperty("text-decoration", "none")
                .addProperty("margin", "0pt")
                .addProperty("padding", "0pt")
                .addProperty("column-gap", "0pt")
                .addProperty("overflow-wrap", "break-word");

        builder.startStyle(defaultsPrefix + "table", 0)
                .addProperty("width", "100%")
                .addProperty("margin", "10pt 0pt 10pt 0pt")
                .addProperty("border-collapse", "collapse");

        builder.startStyle(defaultsPrefix + "td", 0)
                .addProperty("vertical-align", "top")
                .addProperty("padding", "2.83pt 8.5pt 2.83pt 8.5pt")
                .addProperty("border", "0.5pt solid black");

        builder.startStyle(defaultsPrefix + "a", 0)
                .addProperty("text-decoration", "none")
                .addProperty("color", "inherit")
                .addProperty("font-family", "inherit")
                .addProperty("font-size", "inherit")
                .addProperty("font-weight", "inherit")
                .addProperty("font-style", "inherit");

        // The prefix goes in front of the :is list, so with prefix body the selector is body
        // :is(p, h1, h2, h3, h4, h5, h6).
        builder.startStyle(defaultsPrefix + ":is(p, h1, h2, h3, h4, h5, h6)", 0)
                .addProperty("margin-bottom", "0px");

        builder.startStyle(defaultsPrefix + "img", 0)
                .addProperty("max-width", "100%")
                .addProperty("display", "block");
        // More specific than the img rule, so images inside paragraphs stay inline-block instead
        // of block.
        builder.startStyle(defaultsPrefix + "p img", 0)
                .addProperty("display", "inline-block");

        builder.startStyle(defaultsPrefix + "input", 0)
                .addProperty("display", "inline-block")
                .addProperty("font", "inherit");

        builder.startStyle(defaultsPrefix + "select", 0)
                .addProperty("display", "inline-block")
                .addProperty("font", "inherit");

        // Defines a counter style that generates asterisks.
        // two asterisks "**" for level 2, three asterisks "***" for level 3 and so on.
        builder.startStyle("@counter-style asterisks", 0)
                .addProperty("system", "cyclic")
                .addProperty("symbols", "\"*\" \"**\" \"***\" \"****\" \"*****\" \"******\" \"*******\" \"********\" \"*********\"")
                .addProperty("suffix", "\" \"");
    }

    @SuppressWarnings("all")
    public static String styleToElementName(Style<?> style, boolean forStyleSelector) {
        // An empty matcher means the selector form is the bare :where list, e.g. :where(td) for a
        // CellStyle.
        return styleToElementName(style, forStyleSelector, "");
    }

    /**
     * Return the HTML element name of the specific style.
     *<br>
     * For a style selector the element name is wrapped into <code>:where(...)</code> and the element matcher
     * clause is appended to every element name.
     *
     * @param style the style to map
     * @param forStyleSelector true, if in format for CSS style selector like <code>:where(td)</code>, false if only element name is expected like <code>td</code>
     * @param elementMatcher CSS selector clause to append to each element name, may be null or empty
     * @return element name; if the style has no dedicated element, null for a style selector, else the simple class name without the "Style" suffix.
     */
    static String styleToElementName(Style<?> style, boolean forStyleSelector, String elementMatcher) {
        String elementName = null;
        // Only the part after the last dot of the runtime class name is used, so matching is by
        // exact class name and a subclass with another name falls to the default case.
        String className = style.getClass().getName();
        int lastDot = className.lastIndexOf('.');
        className = className.substring(lastDot + 1);

        switch (className) {
            case "ParStyle":
                // In selector form a paragraph style also matches headings, because paragraphs may
                // be rendered as h1 to h6.
                elementName = forStyleSelector ? "p, h1, h2, h3, h4, h5, h6" : "p";
                break;

            case "SpanStyle":
                elementName = "span";
                break;

            case "TableStyle":
                elementName = "table";
                break;

            case "TableHeaderStyle":
                elementName = "thead";
                break;

            case "TableFooterStyle":
                elementName = "tfoot";
                break;

            case "CellStyle":
                elementName = "td";
                break;

            case "RowStyle":
                elementName = "tr";
                break;

            case "ChartStyle":
            case "InlineImageStyle":
            case "ImageStyle":
                elementName = "img";
                break;

            case "StaticContainerStyle":
                elementName = "div";
                break;

            case "ContainerStyle":
                elementName = "div";
                break;

            case "SectionStyle":
                elementName = "section";
                break;

            default:
                break;
        }
        if (elementName != null) {
            if (forStyleSelector) {
                StringBuilder result = new StringBuilder();
                result.append(":where(");
                // Appends the matcher after each comma-separated name. Example: ParStyle with
                // matcher .x gives p.x, then the remaining names keep their leading space, ending
                // in :where(p.x, h1.x, h2.x, h3.x, h4.x, h5.x, h6.x).
                if (elementMatcher != null && !elementMatcher.isEmpty()) {
                    int comma = elementName.indexOf(',');
                    int prevComma = 0;
                    while (comma > -1) {
                        result.append(elementName.substring(prevComma, comma));
                        result.append(elementMatcher);
                        result.append(',');
                        prevComma = comma + 1;

                        comma = elementName.indexOf(',', prevComma);
                    }
                    // Appends the last name, which has no trailing comma after it.
                    if (prevComma < elementName.length()) {
                        result.append(elementName.substring(prevComma));
                        result.append(elementMatcher);
                    }
                } else {
                    result.append(elementName);
                }
                result.append(")");
                elementName = result.toString();
            }
        } else {
            // Unmapped styles yield null in selector form, so callers add no element selector;
            // otherwise the simple name minus Style is returned, e.g. DocumentStyle gives
            // Document.
            if (!forStyleSelector) {
                String type = style.getClass().getSimpleName();
                type = type.endsWith("Style") ? type.substring(0, type.length() - "Style".length()) : type;
                // fallback: simple class name without the "Style" suffix
                elementName = type;
            }
        }
        return elementName;
    }

    @SuppressWarnings("rawtypes")
    private void convertNamedStyles(CssGroupBuilder builder, Element<?, ?> parentElement, Style<?>
            style, String currentRule, boolean namedStyle) {
        // The mapper, when present, decides the name even if the style has its own name.
        String styleName = mStyleNameMapper != null ? mStyleNameMapper.apply(parentElement, style) :
                style.getName();
        if (styleName != null) {
            // style with a name of a collection shall be stored as separate CSS class
            namedStyle = true;
            String className = ("." + CSSEscaper.normalizeCSSId(styleName));
            // Nested named styles chain as descendant classes: a style named Heading under an
            // empty prefix gives .Heading, and a named child Emph then gives .Heading .Emph.
            currentRule = currentRule.length() == 0 ? className : currentRule + " " + className;
            // A fresh selectors list and root set to true, so the style's own properties go onto
            // the class rule itself at the priority of its style class.
            appendStyles(builder, builder.startStyle(currentRule, getStylePriority(style)),
                    new ArrayList<>(), style, true, 0);
        }

        // check recursively if sub-styles of style have a name or not for saving them with this name.
        if (style instanceof AbstractStyle) {
            AbstractStyle<?> abstractStyle = (AbstractStyle<?>) style;
            // Recurses into all child styles, named or not, with the extended rule, so a named
            // style anywhere below gets its own class rule nested under the names above it.
            for (Style<?> child : abstractStyle.getChildElementsStyles()) {
                convertNamedStyles(builder, parentElement, child, currentRule, namedStyle);
            }
        }
    }

    /**
     * Levels rise by 100 from outer to inner elements: Document 100, sections 200, table 300,
     * header and footer 400, row 500, cell 600, containers and columns 700, paragraph and image
     * 800, span 900.
     */
    private static final HashMap<Class<? extends Style>, Integer> STYLE_PRIORITY = new HashMap<>();
    static {
        int priority = 100;
        STYLE_PRIORITY.put(DocumentStyle.class, priority);
        priority += 100;
        STYLE_PRIORITY.put(SectionStyle.class, priority);
        STYLE_PRIORITY.put(AttachmentSectionStyle.class, priority);
        priority += 100;
        STYLE_PRIORITY.put(TableStyle.class, priority);
        priority += 100;
        STYLE_PRIORITY.put(TableHeaderStyle.class, priority);
        STYLE_PRIORITY.put(TableFooterStyle.class, priority);
        priority += 100;
        STYLE_PRIORITY.put(RowStyle.class, priority);
        priority += 100;
        STYLE_PRIORITY.put(CellStyle.class, priority);
        priority += 100;
        STYLE_PRIORITY.put(ContainerStyle.class, priority);
        STYLE_PRIORITY.put(EndnoteContainerStyle.class, priority);
        STYLE_PRIORITY.put(FootnoteContainerStyle.class, priority);
        STYLE_PRIORITY.put(StaticContainerStyle.class, priority);
        STYLE_PRIORITY.put(OptionalContainerStyle.class, priority);
        STYLE_PRIORITY.put(ColumnStyle.class, priority);
        priority += 100;
        STYLE_PRIORITY.put(ParStyle.class, priority);
        STYLE_PRIORITY.put(ImageStyle.class, priority);
        priority += 100;
        STYLE_PRIORITY.put(SpanStyle.class, priority);
    }

    int getStylePriority(Style<?> style) {
        // Looked up by exact runtime class; any class not listed gets the span level 900.
        Integer priority = STYLE_PRIORITY.get(style.getClass());
        if (priority == null)
            priority = STYLE_PRIORITY.get(SpanStyle.class);
        return priority;
    }

    /**
     * Writes one style onto styleBuilder. selectors is the stack of element selectors from the
     * base rule down to this style, and priority the level for rules built from it; a call leaves
     * the stack as it found it.
     */
    private void appendStyles(CssGroupBuilder groupBuilder, CssStyleBuilder styleBuilder, List<String> selectors,
                              Style<?> style, boolean root, int priority) {
        String sel = null;
        // The root style is written onto the base rule itself and adds no element selector.
        if (!root) {
            if (style.getElementMatcher() != null) {
                // if an element matcher is available proceed with it
                sel = style.getElementMatcher().asCssSelector(matcher -> styleToElementName(style, true, matcher));
                if (sel != null) {
                    // The level rises by 1 for a matcher selector and by 10 more below, so a
                    // first-level child with a matcher gets 11 and one without gets 10, and each
                    // deeper level adds again.
                    priority++;
                }
            } else {
                sel = styleToElementName(style, true);
            }
            if (sel != null) {
                priority += 10; // emphasize this over style-sub levels
                // Pushed so nested calls and the fillers below extend the base selector; popped at
                // the end of this call.
                selectors.add(sel);
            }
        }

        if (style instanceof AbstractStyle) {
            AbstractStyle<?> abstractStyle = (AbstractStyle<?>) style;
            for (Style<?> child : abstractStyle.getChildElementsStyles()) {
                if (child.getName() == null) {  // styles with a name are applied separately on their corresponding DOM element
                    appendStyles(groupBuilder, styleBuilder, selectors, child, false, priority);
                }
            }
        }

        // Runs after the recursion into children, so rules for children are started before those
        // for this style.
        for (PropertyGroupFiller<?> filler : mFillers) {
            tryApply(filler, style, groupBuilder, styleBuilder, selectors, priority);
        }

        if (style instanceof AbstractStyle) {
            // each variant is bounded by the minimum width of the following variant
            AbstractStyleVariant prev = null;
            // Variants are paired with their successor: with minimum widths 600 and 900, the first
            // gets an upper bound of 899 and the last stays unbounded.
            for (AbstractStyleVariant v : ((AbstractStyle<?>)style).getVariants()) {
                if (prev != null) {
                    appendStyleVariant(groupBuilder, prev, v, styleBuilder, selectors, priority);
                }
                prev = v;
            }
            if (prev != null) {
                appendStyleVariant(groupBuilder, prev, null, styleBuilder, selectors, priority);
            }
        }

        if (sel != null) {
            selectors.remove(selectors.size() - 1);
        }
    }

    @SuppressWarnings("all")
    public static String getMediaQueryRule(PixelValue maxWidth, MediaQuery mediaQuery) {
        // Returns the at-rule text without the leading at sign, e.g. media only screen and
        // (min-width: 600px) and (max-width: 899px) when the values print that way; empty if
        // neither bound exists.
        String rule = "";
        if (mediaQuery != null && mediaQuery.getMinMediaWidth() != null) {
            rule = "media only screen and (min-width: " + mediaQuery.getMinMediaWidth() + ")";
            if (maxWidth != null) {
                rule += " and (max-width: " + maxWidth + ")";
            }
        } else if (maxWidth != null) {
            rule = "media only screen and (max-width: " + maxWidth + ")";
        }
        return rule;
    }

    private void appendStyleVariant(CssGroupBuilder groupBuilder, AbstractStyleVariant variant, AbstractStyleVariant nextVariant,
                                    CssStyleBuilder styleBuilder, List<String> selectors, int level) {
        // An empty variant emits no rule and no at-rule.
        if (variant.isEmpty()) {
            return;
        }
        PixelValue maxWidth = null;
        if (nextVariant != null) {
            // Requires the next variant to have a media query with a minimum width; the bound is
            // one pixel less, so a next minimum of 768 gives a maximum of 767 and the ranges do
            // not overlap.
            maxWidth = new PixelValue(nextVariant.getMediaQuery().getMinMediaWidth().getValue() - 1.0);
        }
        String rule = getMediaQueryRule(maxWidth, variant.getMediaQuery());
        if (!rule.isEmpty()) {
            // Rules started from here on go inside the at-rule group.
            groupBuilder = groupBuilder.startAtRule(rule);
        }

        if (selectors.isEmpty()) {
            // With no selector stack, a new rule with the base selector is started in the current
            // group at level 0, so the variant's properties go inside the media block instead of
            // onto the outer rule.
            styleBuilder = groupBuilder.startStyle(styleBuilder.getSelector(), selectors.size());
        }
        for (PropertyGroupFiller<?> filler : mFillers) {
            tryApply(filler, variant, groupBuilder, styleBuilder, selectors, level);
        }
    }

    private <F extends PropertyGroup, S extends ContentElement> void tryApply(PropertyGroupFiller<F> filler,
                                                                              Object style, CssGroupBuilder groupBuilder, CssStyleBuilder builder, List<String> selectors, int level) {
        // While the stack is non-empty, each call starts a fresh rule at the given level, whether
        // or not the filler matches the style.
        if (!selectors.isEmpty()) {
            StringBuilder newSelector = new StringBuilder(builder.getSelector());

            for (int i = 0; i < selectors.size(); i++) {
                String selector = selectors.get(i);
                newSelector.append(" ");
                // Only the first selector can get a child combinator: base .Heading with stack
                // :where(span) gives .Heading > :where(span), while deeper selectors join with a
                // plain space.
                if (i == 0 && selector.contains("span")) {
                    newSelector.append("> ");
                }
                newSelector.append(selector);
            }

            builder = groupBuilder.startStyle(newSelector.toString(), level);
        }

        // style may be a style or a style variant; only a filler whose target type it is an
        // instance of writes any properties.
        if (filler.getTarget().isInstance(style)) {
            @SuppressWarnings("ConstantConditions") // as we learned from above instanceof
            F typedStyle = filler.getTarget().cast(style);
            filler.fill(groupBuilder, builder, typedStyle);
        }
    }
}
