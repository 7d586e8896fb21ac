/*
 * Defines the style attached to Span elements and lets callers read, build and check support for
 * its properties. The style implements eleven property group interfaces, and each of their getters
 * reads one key through getProperty. The nested Builder writes the same keys through setProperty
 * on the instance that getBuiltInstance returns, and each setter returns the builder so calls can
 * be chained. A static set of group names answers whether a group applies to span styles.
 * resetElementCachedProps walks a span's items to clear their cached style properties when the
 * span's flag asks for it.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BidiProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BidiPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HiddenProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HiddenPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HyperlinkStyleProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HyperlinkStylePropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HyphenationSpellcheckingProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HyphenationSpellcheckingPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.MarkerProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.MarkerPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.SpanWrapProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.SpanWrapPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.TextCorrectionProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.TextCorrectionPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.TextFontProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.TextFontPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BaseFontSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.CharHeight;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.DecimalFormatSymbols;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontFamily;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyleValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.NextCaseCorrection;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.SpanWrap;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TextDirection;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingFormat;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingPattern;

import java.util.HashSet;
import java.util.Set;

/**
 * Binds the generic base style to Span and takes on eleven group interfaces; each interface getter
 * is met by one getProperty call whose key comes from that group's properties holder.
 */
public class SpanStyle
    extends AbstractStyle<Span>
    implements CommonPropertyGroup, BackgroundBorderPropertyGroup, TextFontPropertyGroup, TextCorrectionPropertyGroup,
               HyphenationSpellcheckingPropertyGroup, AccessibilityPropertyGroup, HyperlinkStylePropertyGroup,
               SpanWrapPropertyGroup, MarkerPropertyGroup, HiddenPropertyGroup, BidiPropertyGroup {

    /**
     * Holds the names of the groups a span style accepts; it is filled once in the static block
     * below and only read after that, through the two lookup methods.
     */
    private static final Set<String> PROPERTY_GROUPS = new HashSet<>();

    static {
        // Names are taken from getSimpleName, so a lookup string must match the interface's simple
        // name exactly and case-sensitively; renaming an interface changes the accepted string.
        PROPERTY_GROUPS.add(CommonPropertyGroup.class.getSimpleName());
        PROPERTY_GROUPS.add(BackgroundBorderPropertyGroup.class.getSimpleName());
        PROPERTY_GROUPS.add(TextFontPropertyGroup.class.getSimpleName());
        PROPERTY_GROUPS.add(TextCorrectionPropertyGroup.class.getSimpleName());
        PROPERTY_GROUPS.add(HyphenationSpellcheckingPropertyGroup.class.getSimpleName());
        PROPERTY_GROUPS.add(AccessibilityPropertyGroup.class.getSimpleName());
        PROPERTY_GROUPS.add(HyperlinkStylePropertyGroup.class.getSimpleName());
        PROPERTY_GROUPS.add(SpanWrapPropertyGroup.class.getSimpleName());
        PROPERTY_GROUPS.add(MarkerPropertyGroup.class.getSimpleName());
        PROPERTY_GROUPS.add(HiddenPropertyGroup.class.getSimpleName());
        PROPERTY_GROUPS.add(BidiPropertyGroup.class.getSimpleName());
        // This entry is added as a literal and has no matching interface on this class, so a
        // lookup for it returns true even though no getter here belongs to it.
        PROPERTY_GROUPS.add("DOMDiffPropertyGroup");
    }

    /**
     * Gives the same answer as isPropertyGroupSupported but needs no instance; a null or unknown
     * name yields false because the set never holds null.
     */
    public static boolean supportsPropertyGroup(String propertyGroup) {
        return PROPERTY_GROUPS.contains(propertyGroup);
    }

    /**
     * Instance form of the lookup; it checks the same shared set, so every span style instance
     * answers the same way.
     */
    @Override
    public boolean isPropertyGroupSupported(String propertyGroup) {
        return PROPERTY_GROUPS.contains(propertyGroup);
    }

    /**
     * Any Span, including a subclass of it, matches; null fails the instanceof test and gives
     * false.
     */
    @Override
    public <T extends ContentElement> boolean isFor(T contentElement) {
        return contentElement instanceof Span;
    }

    /**
     * Does nothing unless the span's flag asks for a child reset. When it does, it clears the
     * cached child style properties on each styled content item, then the span's own caches, and
     * finally clears the flag, so a second call is a no-op until the flag is set again. Because of
     * the casts, the element must be both an AbstractElement and a Span, or a ClassCastException
     * is thrown.
     */
    @Override
    protected void resetElementCachedProps(Element<?, ?> element) {
        if (((AbstractElement)element).needResetChildElementStyleProperties()) {
            // The cast to Span assumes this style is only applied to spans, which isFor guarantees
            // for callers that check it first.
            final ItemList<SpanItem> children = ((Span)element).getItems();
            // For an empty item list the loop is skipped and control goes straight to resetting
            // the span's own caches.
            if (!children.isEmpty()) {
                for (SpanItem child : children) {
                    // Items that are not content elements carry no style to reset, so they are
                    // passed over.
                    if (child instanceof ContentElement) {
                        Style style = ((ContentElement)child).getStyle();
                        // The instanceof test also filters out a null style, as well as styles not
                        // derived from AbstractStyle that lack the reset method.
                        if (style instanceof AbstractStyle) {
                            ((AbstractStyle)style).resetCachedChildElementStyleProperties();
                        }
                    }
                }
            }
            
            // The span's own caches are reset only after every child style, and only when the
            // element is also a ContentElement.
            if (element instanceof ContentElement) {
                ((ContentElement)element).resetCaches();
            }

            ((AbstractElement)element).setNeedResetChildElementStyleProperties(false);
        }
    }

    /**
     * Delegates to the base class; the override adds no behaviour.
     */
    @Override
    public Iterable<Style<?>> getChildElementsStyles() {
        return super.getChildElementsStyles();
    }

    /**
     * Narrows the base return type to span style variants and otherwise returns what the base
     * class gives.
     */
    @Override
    public Iterable<SpanStyleVariant> getVariants() {
        return super.getVariants();
    }

    /**
     * Each getter from here on returns getProperty for a single key, and the key's declared type
     * sets the return type; this one reads the common group's extra CSS class string.
     */
    @Override
    public String getAdditionalCssClasses() {
        return getProperty(CommonProperties.ADDITIONAL_CSS_CLASSES);
    }

    /**
     * The background-and-border group's getters start here: colour, margin, padding, border,
     * spacing before and after, and background through spacing.
     */
    @Override
    public Color getBackgroundColor() {
        return getProperty(BackgroundBorderProperties.BACKGROUND_COLOR);
    }

    @Override
    public Indents getMargin() {
        return getProperty(BackgroundBorderProperties.MARGIN);
    }

    @Override
    public Indents getPadding() {
        return getProperty(BackgroundBorderProperties.PADDING);
    }

    @Override
    public Borders getBorder() {
        return getProperty(BackgroundBorderProperties.BORDER);
    }

    @Override
    public Spacing getSpaceBefore() {
        return getProperty(BackgroundBorderProperties.SPACE_BEFORE);
    }

    @Override
    public Spacing getSpaceAfter() {
        return getProperty(BackgroundBorderProperties.SPACE_AFTER);
    }

    @Override
    public BackgroundThroughSpacing getBackgroundThroughSpacing() {
        return getProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING);
    }

    /**
     * The text and font group's getters start here; each reads its own key, so font size, base
     * font size and character height are looked up independently of each other.
     */
    @Override
    public FontSize getFontSize() {
        return getProperty(TextFontProperties.FONT_SIZE);
    }

    @Override
    public FontFamily getFontFamily() {
        return getProperty(TextFontProperties.FONT_FAMILY);
    }

    @Override
    public FontStyleValue getFontStyle() {
        return getProperty(TextFontProperties.FONT_STYLE);
    }

    @Override
    public Color getTextColor() {
        return getProperty(TextFontProperties.TEXT_COLOR);
    }

    @Override
    public BaseFontSize getBaseFontSize() {
        return getProperty(TextFontProperties.BASE_FONT_SIZE);
    }

    @Override
    public CharHeight getCharHeight() {
        return getProperty(TextFontProperties.CHAR_HEIGHT);
    }

    /**
     * Both case-correction getters read keys from the text correction group.
     */
    @Override
    public NextCaseCorrection getNextCaseCorrection() {
        return getProperty(TextCorrectionProperties.NEXT_CASE_CORRECTION);
    }

    @Override
    public Boolean getIgnoreCaseCorrection() {
        return getProperty(TextCorrectionProperties.IGNORE_CASE_CORRECTION);
    }

    /**
     * Hyphenation, spellchecking, language, decimal formats and blank reduction all read from the
     * same group, so isPropertyGroupSupported answers for all five together.
     */
    @Override
    public Boolean getHyphenation() {
        return getProperty(HyphenationSpellcheckingProperties.HYPHENATION);
    }

    @Override
    public Boolean getSpellchecking() {
        return getProperty(HyphenationSpellcheckingProperties.SPELLCHECKING);
    }

    @Override
    public Language getLanguage() {
        // Language is a data-layer type rather than a style property type, yet it is read the same
        // way as the others.
        return getProperty(HyphenationSpellcheckingProperties.LANGUAGE);
    }

    @Override
    public DecimalFormatSymbols getDecimalFormats() {
        return getProperty(HyphenationSpellcheckingProperties.DECIMAL_FORMATS);
    }

    @Override
    public Boolean getReduceMultipleBlanks() {
        return getProperty(HyphenationSpellcheckingProperties.REDUCE_MULTIPLE_BLANKS);
    }

    /**
     * The accessibility group has a single key, the role.
     */
    @Override
    public RoleType getRole() {
        return getProperty(AccessibilityProperties.ROLE);
    }

    /**
     * The two hyperlink getters read the hyperlink style group's underline flag and colour.
     */
    @Override
    public Boolean getHyperlinkUnderline() {
        return getProperty(HyperlinkStyleProperties.HYPERLINK_UNDERLINE);
    }

    @Override
    public Color getHyperlinkColor() {
        return getProperty(HyperlinkStyleProperties.HYPERLINK_COLOR);
    }

    /**
     * The wrap group has a single key.
     */
    @Override
    public SpanWrap getWrap() {
        return getProperty(SpanWrapProperties.WRAP);
    }

    /**
     * The marker group holds a name plus a pattern and a format each for the page number and the
     * page count.
     */
    @Override
    public String getMarkerName() {
        return getProperty(MarkerProperties.MARKER_NAME);
    }

    @Override
    public NumberingPattern getPageNumberPattern() {
        return getProperty(MarkerProperties.PAGE_NUMBER_PATTERN);
    }

    @Override
    public NumberingFormat getPageNumberFormat() {
        return getProperty(MarkerProperties.PAGE_NUMBER_FORMAT);
    }

    @Override
    public NumberingPattern getPageCountPattern() {
        return getProperty(MarkerProperties.PAGE_COUNT_PATTERN);
    }

    @Override
    public NumberingFormat getPageCountFormat() {
        return getProperty(MarkerProperties.PAGE_COUNT_FORMAT);
    }

    /**
     * The hidden flag is read from its own group, separate from the text and font properties.
     */
    @Override
    public Boolean getHidden() {
        return getProperty(HiddenProperties.HIDDEN);
    }

    /**
     * The direction is the only key in the bidi group.
     */
    @Override
    public TextDirection getDirection() {
        return getProperty(BidiProperties.DIRECTION);
   }

    /**
     * Supplies a new empty SpanStyle through this overridden hook; the private constructor can be
     * called here because the method is inside the class.
     */
    @Override
    protected SpanStyle createInstance() {
        return new SpanStyle();
    }

    /**
     * Keeping the constructor private means instances come only from inside this class, namely
     * from this createInstance and from the nested Builder.
     */
    private SpanStyle() {
        // default constructor is prohibited
    }

    /**
     * Returns a new Builder on each call, so two builders never share a style under construction.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * A single shared factory; it holds no fields and its builder method returns a new Builder
     * each time, so callers can share it.
     */
    public static final BuilderFactory FACTORY = new BuilderFactory();

    /**
     * Ties the factory base type to SpanStyle, its Builder and Span, so generic code can get span
     * style builders without naming this class.
     */
    public static class BuilderFactory extends AbstractStyle.BuilderFactory<SpanStyle, Builder, Span> {

        @Override
        public Builder builder() {
            return new Builder();
        }
    }

    /**
     * Each setter writes one key on the instance from getBuiltInstance and returns this so calls
     * can be chained; the value, null included, is handed to setProperty unchanged.
     */
    public static class Builder
        extends AbstractStyle.Builder<SpanStyle, Builder, Span> {

        /**
         * Gives the builder its own way to create the style it fills in, using the same private
         * constructor.
         */
        @Override
        protected SpanStyle createInstance() {
            return new SpanStyle();
        }


        /**
         * Sets the common group's extra CSS class string, the value that getAdditionalCssClasses
         * reads.
         */
        public Builder setAdditionalCssClasses(String value) {
            getBuiltInstance().setProperty(CommonProperties.ADDITIONAL_CSS_CLASSES, value);
            return this;
        }


        /**
         * The background-and-border setters start here and mirror the getters of the same group
         * key for key.
         */
        public Builder setBackgroundColor(Color value) {
            getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_COLOR, value);
            return this;
        }

        public Builder setMargin(Indents value) {
            getBuiltInstance().setProperty(BackgroundBorderProperties.MARGIN, value);
            return this;
        }

        public Builder setPadding(Indents value) {
            getBuiltInstance().setProperty(BackgroundBorderProperties.PADDING, value);
            return this;
        }

        public Builder setBorder(Borders value) {
            getBuiltInstance().setProperty(BackgroundBorderProperties.BORDER, value);
            return this;
        }

        public Builder setSpaceBefore(Spacing value) {
            getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_BEFORE, value);
            return this;
        }

        public Builder setSpaceAfter(Spacing value) {
            getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_AFTER, value);
            return this;
        }

        public Builder setBackgroundThroughSpacing(BackgroundThroughSpacing value) {
            getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING, value);
            return this;
        }


        /**
         * The text and font setters start here; each writes only its own key, so setting font size
         * leaves base font size and character height as they were.
         */
        public Builder setFontSize(FontSize value) {
            getBuiltInstance().setProperty(TextFontProperties.FONT_SIZE, value);
            return this;
        }

        public Builder setFontFamily(FontFamily value) {
            getBuiltInstance().setProperty(TextFontProperties.FONT_FAMILY, value);
            return this;
        }

        public Builder setFontStyle(FontStyleValue value) {
            getBuiltInstance().setProperty(TextFontProperties.FONT_STYLE, value);
            return this;
        }

        public Builder setTextColor(Color value) {
            getBuiltInstance().setProperty(TextFontProperties.TEXT_COLOR, value);
            return this;
        }

        public Builder setBaseFontSize(BaseFontSize value) {
            getBuiltInstance().setProperty(TextFontProperties.BASE_FONT_SIZE, value);
            return this;
        }

        public Builder setCharHeight(CharHeight value) {
            getBuiltInstance().setProperty(TextFontProperties.CHAR_HEIGHT, value);
            return this;
        }


        /**
         * The case-correction setters write the text correction group's two keys.
         */
        public Builder setNextCaseCorrection(NextCaseCorrection value) {
            getBuiltInstance().setProperty(TextCorrectionProperties.NEXT_CASE_CORRECTION, value);
            return this;
        }

        public Builder setIgnoreCaseCorrection(Boolean value) {
            getBuiltInstance().setProperty(TextCorrectionProperties.IGNORE_CASE_CORRECTION, value);
            return this;
        }


        /**
         * The hyphenation and spellchecking setters start here, covering the same five keys as
         * their getters.
         */
        public Builder setHyphenation(Boolean value) {
            getBuiltInstance().setProperty(HyphenationSpellcheckingProperties.HYPHENATION, value);
            return this;
        }

        public Builder setSpellchecking(Boolean value) {
            getBuiltInstance().setProperty(HyphenationSpellcheckingProperties.SPELLCHECKING, value);
            return this;
        }

        public Builder setLanguage(Language value) {
            getBuiltInstance().setProperty(HyphenationSpellcheckingProperties.LANGUAGE, value);
            return this;
        }

        public Builder setDecimalFormats(DecimalFormatSymbols value) {
            getBuiltInstance().setProperty(HyphenationSpellcheckingProperties.DECIMAL_FORMATS, value);
            return this;
        }

        public Builder setReduceMultipleBlanks(Boolean value) {
            getBuiltInstance().setProperty(HyphenationSpellcheckingProperties.REDUCE_MULTIPLE_BLANKS, value);
            return this;
        }


        /**
         * Writes the accessibility role, the only key in that group.
         */
        public Builder setRole(RoleType value) {
            getBuiltInstance().setProperty(AccessibilityProperties.ROLE, value);
            return this;
        }


        /**
         * The hyperlink setters write the underline flag and the colour of the hyperlink style
         * group.
         */
        public Builder setHyperlinkUnderline(Boolean value) {
            getBuiltInstance().setProperty(HyperlinkStyleProperties.HYPERLINK_UNDERLINE, value);
            return this;
        }

        public Builder setHyperlinkColor(Color value) {
            getBuiltInstance().setProperty(HyperlinkStyleProperties.HYPERLINK_COLOR, value);
            return this;
        }


        /**
         * Writes the span wrap value, the only key in its group.
         */
        public Builder setWrap(SpanWrap value) {
            getBuiltInstance().setProperty(SpanWrapProperties.WRAP, value);
            return this;
        }


        /**
         * The marker setters start here; the name, patterns and formats are set separately, so any
         * one can be left out.
         */
        public Builder setMarkerName(String value) {
            getBuiltInstance().setProperty(MarkerProperties.MARKER_NAME, value);
            return this;
        }

        public Builder setPageNumberPattern(NumberingPattern value) {
            getBuiltInstance().setProperty(MarkerProperties.PAGE_NUMBER_PATTERN, value);
            return this;
        }

        public Builder setPageNumberFormat(NumberingFormat value) {
            getBuiltInstance().setProperty(MarkerProperties.PAGE_NUMBER_FORMAT, value);
            return this;
        }

        public Builder setPageCountPattern(NumberingPattern value) {
            getBuiltInstance().setProperty(MarkerProperties.PAGE_COUNT_PATTERN, value);
            return this;
        }

        public Builder setPageCountFormat(NumberingFormat value) {
            getBuiltInstance().setProperty(MarkerProperties.PAGE_COUNT_FORMAT, value);
            return this;
        }


        /**
         * Writes the hidden flag of the hidden group.
         */
        public Builder setHidden(Boolean value) {
            getBuiltInstance().setProperty(HiddenProperties.HIDDEN, value);
            return this;
        }

        /**
         * Writes the bidi direction, the last key this builder covers.
         */
        public Builder setDirection(TextDirection value) {
            getBuiltInstance().setProperty(BidiProperties.DIRECTION, value);
            return this;
        }

    }

}
