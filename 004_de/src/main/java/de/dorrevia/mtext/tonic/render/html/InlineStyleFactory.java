package de.dorrevia.mtext.tonic.render.html;

import de.dorrevia.mtext.css.CssGroupBuilder;
import de.dorrevia.mtext.css.CssStyleBuilder;
import de.dorrevia.mtext.css.tonic.CssFiller;
import de.dorrevia.mtext.css.tonic.PropertyGroupFiller;
import de.dorrevia.mtext.css.tonic.TypesConverter;
import de.dorrevia.mtext.css.tonic.fill.AlignIndentPropertyGroupFiller;
import de.dorrevia.mtext.css.tonic.fill.BackgroundBorderPropertyGroupFiller;
import de.dorrevia.mtext.css.tonic.fill.CSSFontFamilyMapper;
import de.dorrevia.mtext.css.tonic.fill.ContentWrappingPropertyGroupFiller;
import de.dorrevia.mtext.css.tonic.fill.NumberingLevelFiller;
import de.dorrevia.mtext.css.tonic.fill.NumberingPropertyGroupFiller;
import de.dorrevia.mtext.css.tonic.fill.OverflowPropertyGroupFiller;
import de.dorrevia.mtext.css.tonic.fill.PDFTextFieldPropertyGroupFiller;
import de.dorrevia.mtext.css.tonic.fill.PropertyGroupAdapters;
import de.dorrevia.mtext.css.tonic.fill.StretchPropertyGroupFiller;
import de.dorrevia.mtext.css.tonic.fill.TextFontPropertyGroupFiller;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.InlineImage;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.AbstractTableHeaderFooterStyle;
import de.dorrevia.mtext.tonic.dom.style.AbstractTableStyle;
import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AlignIndentPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentWrappingPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.OverflowPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFTextFieldPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.StretchProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.StretchPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.TextFontPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tab;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TabType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.ImageDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Level;
import de.dorrevia.mtext.tonic.responsive.PixelValue;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.fop.render.svg.NewLineRemoverOutputStream;
import org.apache.xmlgraphics.image.loader.ImageException;
import org.apache.xmlgraphics.util.io.Base64EncodeStream;

/**
 * Creates inline style to be used for child elements.
 */
public class InlineStyleFactory {

    /**
     * Width value used by default by field elements that defines its width
     * relative to its container:
     */
    static final UnitValue DEFAULT_FIELD_WIDTH = UnitValue.valueOf(1.0, UnitValue.Unit.RELATIVE);

    /**
     * Char used as placeholder for dynamically defining the css selector.
     * The char resides in the Unicode private use area.
     */
    private static final char CLASS_SELECTOR_PLACEHOLDER_CHAR = '\uf020';

    private final HTMLRendererDOMVisitorState mState;

    private final InlineStyleFormatter mCSSFormatter = new InlineStyleFormatter();

    private final boolean mProduceAll;

    /**
     * Font mapper used to map names referenced by any CSS font-related property.
     */
    private final CSSFontFamilyMapper mFontMapper;

    /**
     * @param produceAll If set no checks for non-default values will be made for
     *        all properties; products all properties. Otherwise creates an inline
     *        style only for the local properties of a style element and only puts
     *        a property into the inline style if the property value is different
     *        to the default value.
     */
    public InlineStyleFactory(HTMLRendererDOMVisitorState state, boolean produceAll, CSSFontFamilyMapper fontMapper) {
        mState = state;
        mProduceAll = produceAll;
        mFontMapper = fontMapper;
    }

    /**
     *
     * @param additionalFillers Additional fillers to apply: can be used for custom property groups.
     * @return Creates a separate or inline style attribute for the given style object and current
     *         margin element. The style does not contain the outer class="" attribute but only the style
     *         properties themselves.
     */
    public String getInlineStyle(ContentElement element, AbstractStyle<?> style,
            PropertyGroupFiller... additionalFillers) throws IOException {

        // Hack for inline images attached to spans to be scaled to the height of the parent span:
        Property fixFontSize = null;
        // When an inline image sets neither height nor width, its height is temporarily set to the
        // parent span's font size, so the image scales with the surrounding text. The finally
        // block removes this HEIGHT again, even if style creation throws. Because HEIGHT was null
        // before, clearing it restores the style as it was.
        if (element instanceof InlineImage && style.getProperty(StretchProperties.HEIGHT) == null &&
                style.getProperty(StretchProperties.WIDTH) == null) {
            Span span = ((InlineImage)element).getParent();
            FontSize fontSize  = span.getStyle().getFontSize();
            style.setProperty(StretchProperties.HEIGHT, fontSize);
            fixFontSize = StretchProperties.HEIGHT;
        }

        try {
            // In produceAll mode there is no group, and the builder's empty selector yields bare
            // properties. Otherwise rules use the placeholder char as their selector, which
            // replacePlaceholder later swaps for the real one.
            CssGroupBuilder group = mProduceAll ? null : new CssGroupBuilder(
                    "", CssGroupBuilder.Type.LOGICAL, mCSSFormatter);
            CssStyleBuilder builder = group == null ? new CssStyleBuilder(
                    mCSSFormatter, "", 0) : group.startStyle(
                    String.valueOf(CLASS_SELECTOR_PLACEHOLDER_CHAR), 0);
            getInlineStyle(group, builder, style, false, null, additionalFillers);
            if (group != null) {
                // An empty result is returned as null rather than as an empty string.
                return group.isEmpty() ? null : group.toString();
            }
            return builder.isEmpty() ? null : builder.toString();
        } finally {
            if (fixFontSize != null) {
                style.clearProperty(fixFontSize);
            }
        }
    }

    /**
     * Creates a separate or inline style attribute for the given style object.
     *
     * @param group Optional group builder used to record more specific style rules for current margin element.
     * @param builder Inline style builder used to record local properties for current margin element.
     * @param includeParentSelector Set if style selectors shall be prefixed with parent margin element.
     * @param parentSelector Optional parent selector used to prefix child selectors.
     * @param additionalFillers Additional fillers to apply: can be used for custom property groups.
     */
    private void getInlineStyle(CssGroupBuilder group, CssStyleBuilder builder,
            AbstractStyle<?> style, boolean includeParentSelector, String parentSelector,
            PropertyGroupFiller... additionalFillers)
            throws IOException {
        PropertyValues localProps = new PropertyValues();
        Constants.StyleConstantsContext styleConstantsContext;
        if (!mProduceAll) {
            // In case no style constants context is defined all properties are used as they are found
            // in the style object:
            PropertyValues original = style.getLocalPropertyValues();
            styleConstantsContext =
                    ContextRegistry.getInstance().get(Constants.StyleConstantsContext.class);
            if (styleConstantsContext != null) {
                // Values that do not support constants are copied unchanged. A failed resolution
                // is rethrown as an IOException.
                for (Property p : original.keysIterable()) {
                    Object v = original.get(p);
                    // First resolve constants, if any:
                    if (v instanceof Constants.SupportsConstants) {
                        try {
                            v = ((Constants.SupportsConstants)v).resolve(styleConstantsContext.getConstants());
                        } catch (SerializationException e) {
                            throw new IOException(e);
                        }
                    }
                    localProps.put(p, v);
                }
            }
            else {
                // No constants context->use all properties:
                localProps.addAll(original);
            }
        }
        // Fillers are skipped entirely when the style has no local properties, unless all
        // properties are wanted.
        if (mProduceAll || !localProps.isEmpty()) {
            tryApply(mProduceAll, builder, style, localProps, additionalFillers);
        }
        if (!mProduceAll) {
            // Only nested table and table header/footer styles reset the parent selector to
            // "placeholder + element name". Their child rules therefore chain from the table part
            // rather than from the outer element.
            if (includeParentSelector &&
                    (style instanceof AbstractTableHeaderFooterStyle || style instanceof AbstractTableStyle)) {
                // Here we are creating concrete selectors like margin element >  cell style/>table row style > table style,>table header style
                parentSelector = CLASS_SELECTOR_PLACEHOLDER_CHAR + " " + CssFiller.styleToElementName(style, true);
            }
            // Sub style types:
            List<Style<?>> childElementStylesByPriority = sortChildStyles(style);
            // Yes, we must run backwards to respect the result produced by childElementStylesByPriority():
            for (int i = childElementStylesByPriority.size()-1; i>=0; i--) {
                Style<?> childStyle = childElementStylesByPriority.get(i);
                if (childStyle.getName() == null) {
                    // Styles that define a name are skipped here:
                    String styleName = null;
                    // If no selector can be built, the child style's properties are merged into
                    // the parent's builder.
                    CssStyleBuilder childBuilder = builder;
                    if (group != null) {
                        styleName = CssFiller.styleToElementName(childStyle, true);
                        // In case the style defines specific runtime class names (e.g. if a table part style
                        // is defined more specific, the child element matcher is considered as well:
                        if (childStyle.getElementMatcher() != null) {
                            String rule = childStyle.getElementMatcher().asCssSelector(
                                    s -> s);
                            if (rule != null) {
                                // The matcher selector is appended without a space, so it forms a
                                // compound selector on the same element rather than a descendant.
                                styleName = styleName == null ? rule : styleName + rule;
                            }
                        }
                        // A separate child rule is only started if a selector could be built:
                        if (styleName != null) {
                            String childSelector = parentSelector != null ?
                                    parentSelector + " " + styleName :
                                    CLASS_SELECTOR_PLACEHOLDER_CHAR + " "+ styleName;
                            // Nested rules get priority 1 and top-level child rules priority 0.
                            childBuilder = group.startStyle(childSelector, includeParentSelector ? 1 : 0);
                        }
                    }
                    getInlineStyle(group, childBuilder, (AbstractStyle<?>)childStyle, true,
                            parentSelector, additionalFillers);
                }
            }
            // Only if the builder has a selector style variants are added:
            if (!Utils.isEmpty(builder.getSelector())) {
                // First register all style variants associated with given style:
                AbstractStyleVariant prev = null;
                // Each variant is bounded above by the next variant in iteration order, so every
                // media rule covers a width range up to where the next one starts. The last
                // variant gets no upper bound.
                for (AbstractStyleVariant v: style.getVariants()) {
                    if (prev != null) {
                        appendStyleVariant(group, prev, v, builder.getSelector());
                    }
                    prev = v;
                }
                if (prev != null) {
                    appendStyleVariant(group, prev, null, builder.getSelector());
                }
            }
        }
    }

    /**
     * When the style already returns a List, that same list is returned without copying, so
     * callers must not modify it.
     */
    private List<Style<?>> sortChildStyles(AbstractStyle<?> style) {
        Iterable<Style<?>> sorted = style.childElementsStylesByPriority();
        if (sorted instanceof List) {
            return (List<Style<?>>)sorted;
        }
        ArrayList<Style<?>> result = new ArrayList<>();
        for (Style<?> s: sorted) {
            result.add(s);
        }
        return result;
    }

    /**
     * Fills styles into <code>builder</code>.
     *
     * @param produceAll If set all property groups from style are used to fill style related
     *                   properties. Otherwise only local properties from style are used.
     * @param builder Builder used to fill relevant style properties.
     * @param style Style object that defines properties to be transferred into builder.
     * @param localProps All non-default values.
     * @param additionalFillers Optional fillers (also not part of a default property group)
     *                          to be applied to the styles defined 'style'.
     */
    private void tryApply(boolean produceAll, CssStyleBuilder builder, Object style,
            PropertyValues localProps, PropertyGroupFiller... additionalFillers) {

        // The group checks are independent; a style implementing several property groups is filled
        // by each matching filler. Outside produceAll, the fillers see adapters over localProps,
        // not the style.
        if (style instanceof BackgroundBorderPropertyGroup) {
            BackgroundBorderPropertyGroupFiller filler = new BackgroundBorderPropertyGroupFiller(produceAll);
            filler.fill(null, builder, produceAll ? (BackgroundBorderPropertyGroup)style :
                    new PropertyGroupAdapters.BackgroundBorderPropertiesAdapter(localProps));
        }

        if (style instanceof AlignIndentPropertyGroup) {
            AlignIndentPropertyGroupFiller filler = new AlignIndentPropertyGroupFiller();
            filler.fill(null, builder, produceAll ? (AlignIndentPropertyGroup)style : filler.adapt(localProps));
        }

        if (style instanceof TextFontPropertyGroup) {
            TextFontPropertyGroupFiller filler = new TextFontPropertyGroupFiller('"', mFontMapper, produceAll);
            filler.fill(null, builder, produceAll ?  (TextFontPropertyGroup)style : filler.adapt(localProps));
        }

        boolean widthSet = false;
        if (style instanceof StretchPropertyGroup) {
            StretchPropertyGroupFiller filler = new StretchPropertyGroupFiller(mState.getCurrentWidth());
            StretchPropertyGroup stretchStyle = produceAll ?
                    (StretchPropertyGroup)style : filler.adapt(localProps);
            filler.fill(null, builder, stretchStyle);
            // This is a reference comparison, so widthSet stays false only when the width is the
            // DEFAULT_FIELD_WIDTH instance itself. An equal but separate UnitValue counts as a set
            // width.
            widthSet = stretchStyle.getWidth() != DEFAULT_FIELD_WIDTH;
        }

        if (style instanceof ContentWrappingPropertyGroup) {
            ContentWrappingPropertyGroupFiller filler =
                    new ContentWrappingPropertyGroupFiller();
            filler.fill(null, builder, produceAll ? (ContentWrappingPropertyGroup)style :
                    filler.adapt(localProps));
        }
        if (style instanceof OverflowPropertyGroup) {
            OverflowPropertyGroupFiller filler = new OverflowPropertyGroupFiller();
            filler.fill(null, builder, produceAll ? (OverflowPropertyGroup)style :
                    filler.adapt(localProps));
        }

        // The text field filler runs only when the stretch group did not produce a non-default
        // width. This relies on the stretch block running before this one.
        if (style instanceof PDFTextFieldPropertyGroup && !widthSet) {
            PDFTextFieldPropertyGroupFiller fieldFiller = new PDFTextFieldPropertyGroupFiller(mState.getCurrentWidth());
            fieldFiller.fill(null, builder, produceAll ? (PDFTextFieldPropertyGroup)style :
                    fieldFiller.adapt(localProps));
        }

        if (additionalFillers != null) {
            for(PropertyGroupFiller filler: additionalFillers) {
                // In produceAll mode the style itself is cast, so it must be a PropertyGroup
                // whenever additional fillers are given. Otherwise a ClassCastException is thrown.
                // A filler is applied only if its target type accepts the group.
                PropertyGroup pg = produceAll ? (PropertyGroup)style : filler.adapt(localProps);
                if (filler.getTarget().isInstance(pg)) {
                    filler.fill(null, builder, pg);
                }
            }
        }
    }

    /**
     * Register a media query rule in groupBuilder based on given (current) variant
     * and next variant (optional).
     */
    private void appendStyleVariant(CssGroupBuilder groupBuilder,
            AbstractStyleVariant variant,
            AbstractStyleVariant nextVariant, String style,
            PropertyGroupFiller... additionalFillers) {
        if (variant.isEmpty()) {
            // Nothing to add:
            return;
        }
        PixelValue maxWidth = null;
        if (nextVariant != null) {
            // The max width is one pixel below the next variant's min width, so neighbouring
            // ranges do not overlap. For example, a next min width of 768 gives a max width of
            // 767.
            maxWidth = new PixelValue(nextVariant.getMediaQuery().getMinMediaWidth().getValue() - 1.0);
        }
        String rule = CssFiller.getMediaQueryRule(maxWidth, variant.getMediaQuery());
        if (!rule.isEmpty()) {
            groupBuilder = groupBuilder.startAtRule(rule);
        }
        CssStyleBuilder styleBuilder = groupBuilder.startStyle(style, 0);
        // Here we re-use this method with produceAll set to true to write all properties that defined
        // in the variant:
        tryApply(true, styleBuilder, variant, null, additionalFillers);
    }

    /**
     * Returns inline style description for the given numbering level or null.
     * @param imageManager Used to handle (potential) image bullets to write image data.
     */
    public String getInlineStyle(Numbering numbering, Level level, AttachmentManager imageManager)
            throws ImageException, IOException {
        NumberingLevelFiller filler = new NumberingLevelFiller();
        CssGroupBuilder group = mProduceAll ? null : new CssGroupBuilder(
                "", CssGroupBuilder.Type.LOGICAL, mCSSFormatter);
        CssStyleBuilder builder = group == null ? new CssStyleBuilder(mCSSFormatter,
                "", 0) : group.startStyle(String.valueOf(CLASS_SELECTOR_PLACEHOLDER_CHAR), 0);
        filler.fill(builder, numbering, level, mProduceAll);
        // Non-simple numbering formats suppress the native marker with "none". A null list style
        // type adds no property.
        String style = NumberingPropertyGroupFiller.isSimpleFormat(level.getDefinition()) ?
                NumberingPropertyGroupFiller.getListStyleType(level) : "none";
        if (style != null) {
            builder.addProperty("list-style-type", style);
        }
        // Image bullets are produced only in group mode, as a separate rule for the "li" elements
        // below the placeholder selector.
        if (group != null && level.getDefinition() instanceof ImageDefinition) {
            builder = group.startStyle(
                    CLASS_SELECTOR_PLACEHOLDER_CHAR + " li", 0);
            produceListItemBullet(level, imageManager, builder);
        }
        if (group != null) {
            return group.isEmpty() ? null : group.toString();
        }
        return builder.isEmpty() ? null : builder.toString();
    }

    public void produceListItemBullet(Level level, AttachmentManager imageManager,
            CssStyleBuilder builder) throws ImageException, IOException,
            UnsupportedEncodingException {
        // The level definition must be an ImageDefinition; otherwise the cast throws.
        ImageDefinition im = (ImageDefinition) level.getDefinition();
        String uri = im.getUri();
        // The image is either written as base64 data or referenced:
        final StringBuilder reference = new StringBuilder();
        final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        // Base64 output is written without line breaks so the data URI stays on one line.
        final OutputStream outStream = new Base64EncodeStream(
                new NewLineRemoverOutputStream(byteStream));
        // The image manager either opens a stream, which yields a "data:<mime>;base64," URI, or
        // supplies a reference. Both paths append to the same reference buffer.
        imageManager.writeImageStream(uri, null, new AttachmentManager.WriteImageTarget() {

            @Override
            public OutputStream createStream(String mime) throws IOException {
                reference.append("data:").append(mime).append(
                        ";base64,");
                return outStream;
            }

            @Override
            public void createRef(String ref) throws IOException {
                reference.append(ref);
            }
        });
        // If neither callback was used, no bullet properties are written at all.
        if (reference.length() > 0) {
            // Was a stream output:
            if (byteStream.size() > 0) {
                // Base64 output is ASCII only, so ISO-8859-1 decoding maps each byte to exactly
                // one char.
                reference.append(byteStream.toString(StandardCharsets.ISO_8859_1.name()));
            }
            builder.addProperty("list-style", "none");
            builder.addProperty("background-image", "url(" + reference.toString() + ")");
            builder.addProperty("background-repeat", "no-repeat");
            builder.addProperty("background-position", "left top");
            builder.addProperty("background-size", "1.0em");
            String paddingLeft = "1.0em";
            // Check whether our padding requires to 'overwrite'
            // numbering definition indent and/or tab:
            UnitValue indent = level.getIndent();
            int indentMpt = 0;
            // The padding is the larger of a positive indent and a left tab position, both in mpt.
            if (indent != null && indent.getMpt() > 0) {
                indentMpt = indent.getMpt();
            }
            Tab tab = level.getTab();
            if (tab != null && tab.getTabType() == TabType.LEFT) {
                indentMpt = Math.max(indentMpt, tab.getPosition().getMpt());
            }

            // For example, an indent of 5000 mpt with a left tab at 18000 mpt gives 18000 mpt,
            // which replaces the "1.0em" padding. At most 11000 mpt (11 pt) keeps "1.0em".
            if (indentMpt > 11000) {
                // Only larger indents replace the 1.0em default padding
                paddingLeft = TypesConverter.convert(UnitValue.valueOf(indentMpt,
                        UnitValue.Unit.MPT));
            }
            builder.addProperty("padding-left", paddingLeft);
        }
    }

    /**
     * @return Replaces the selector placeholder char in css with selector string and returns the result.
     */
    public static String replacePlaceholder(String css, String selector) {
        // Every occurrence is replaced, not just the first. For example, "P li {…}" with
        // placeholder P and selector ".n1" becomes ".n1 li {…}". Without any placeholder, the
        // input string itself is returned.
        int pos = css.indexOf(CLASS_SELECTOR_PLACEHOLDER_CHAR);
        if (pos < 0) {
            // None found->we are done:
            return css;
        }
        StringBuilder result = new StringBuilder();
        int prev = 0;
        while (pos > -1) {
            result.append(css.substring(prev, pos));
            result.append(selector);
            prev = pos+1;
            pos = css.indexOf(CLASS_SELECTOR_PLACEHOLDER_CHAR, prev);
        }
        // This appends text after the last placeholder; if the placeholder is the final char,
        // nothing remains.
        if (prev < css.length()) {
            result.append(css.substring(prev));
        }
        return result.toString();
    }
}
