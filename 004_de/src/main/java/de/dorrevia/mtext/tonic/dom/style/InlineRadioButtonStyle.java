/*
 * Holds the style settings for an InlineRadioButton as values stored under property keys from six
 * groups: common, background and border, stretch, PDF events, PDF field and HTML events. The
 * nested Builder writes each value into the instance it is building through setProperty, and the
 * getters on the style read the same keys back through getProperty, so a setter and the getter of
 * the same name share one key. Group support is answered by name lookup in a static set whose
 * entries match the six implemented interfaces. The constructor is private, so instances come only
 * from a Builder, reached through the static builder() method or FACTORY.builder().
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.InlineRadioButton;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HTMLEventsProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HTMLEventsPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFEventsProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFEventsPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFFieldProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFFieldPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.StretchProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.StretchPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Stretch;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;

import java.util.HashSet;
import java.util.Set;

/**
 * Style containing all properties for an {@link de.dorrevia.mtext.tonic.dom.InlineRadioButton}.
 */
public class InlineRadioButtonStyle extends AbstractStyle<InlineRadioButton>
        implements CommonPropertyGroup,
                   BackgroundBorderPropertyGroup,
                   StretchPropertyGroup,
                   PDFEventsPropertyGroup,
                   PDFFieldPropertyGroup,
                   HTMLEventsPropertyGroup {

    /**
     * Fluent builder in which each setter stores its argument under one property key on the
     * instance returned by getBuiltInstance and then returns this, so calls can be chained in any
     * order before the base class finishes the build.
     */
    public static class Builder
            extends AbstractStyle.Builder<InlineRadioButtonStyle,Builder,InlineRadioButton> {

        /**
         * Gives the base builder a fresh, empty style to fill; as a nested class it can call the
         * private constructor, which code outside this file cannot.
         */
        @Override
        protected InlineRadioButtonStyle createInstance() {
            return new InlineRadioButtonStyle();
        }

        /**
         * The string is stored as given; nothing here splits, trims or checks it as a list of
         * class names.
         */
        public Builder setAdditionalCssClasses(String value) {
            getBuiltInstance().setProperty(CommonProperties.ADDITIONAL_CSS_CLASSES, value);
            return this;
        }

        /**
         * This setter and the six after it fill the BackgroundBorderProperties keys that
         * getBackgroundColor through getBackgroundThroughSpacing read back on the style.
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

        public Builder setBackgroundThroughSpacing(
                BackgroundThroughSpacing value) {
            getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING, value);
            return this;
        }

        /**
         * This setter through setHorizontalAlignment write the StretchProperties keys; width and
         * height share the UnitValue type but are stored under separate keys.
         */
        public Builder setWidth(UnitValue value) {
            getBuiltInstance().setProperty(StretchProperties.WIDTH, value);
            return this;
        }

        public Builder setHeight(UnitValue value) {
            getBuiltInstance().setProperty(StretchProperties.HEIGHT, value);
            return this;
        }

        /**
         * Takes a boxed Boolean, so null can be passed as well as true or false; how null is
         * stored is left to setProperty.
         */
        public Builder setFillContainerWidth(Boolean value) {
            getBuiltInstance().setProperty(StretchProperties.FILL_CONTAINER_WIDTH, value);
            return this;
        }

        public Builder setFillContainerHeight(Boolean value) {
            getBuiltInstance().setProperty(StretchProperties.FILL_CONTAINER_HEIGHT, value);
            return this;
        }

        public Builder setStretch(Stretch value) {
            getBuiltInstance().setProperty(StretchProperties.STRETCH, value);
            return this;
        }

        public Builder setVerticalAlignment(AlignmentInParent value) {
            getBuiltInstance().setProperty(StretchProperties.VERTICAL_ALIGNMENT, value);
            return this;
        }

        public Builder setHorizontalAlignment(AlignmentInParent value) {
            getBuiltInstance().setProperty(StretchProperties.HORIZONTAL_ALIGNMENT, value);
            return this;
        }

        /**
         * The PDF event setters through setPdfOnFormat store their script strings unchanged; no
         * syntax is checked at this point.
         */
        public Builder setPdfOnBlur(String value) {
            getBuiltInstance().setProperty(PDFEventsProperties.PDF_ON_BLUR, value);
            return this;
        }

        public Builder setPdfOnFocus(String value) {
            getBuiltInstance().setProperty(PDFEventsProperties.PDF_ON_FOCUS, value);
            return this;
        }

        public Builder setPdfOnValidate(String value) {
            getBuiltInstance().setProperty(PDFEventsProperties.PDF_ON_VALIDATE, value);
            return this;
        }

        public Builder setPdfOnMousePressed(String value) {
            getBuiltInstance().setProperty(PDFEventsProperties.PDF_ON_MOUSE_PRESSED, value);
            return this;
        }

        public Builder setPdfOnMouseReleased(String value) {
            getBuiltInstance().setProperty(PDFEventsProperties.PDF_ON_MOUSE_RELEASED, value);
            return this;
        }

        public Builder setPdfOnModify(String value) {
            getBuiltInstance().setProperty(PDFEventsProperties.PDF_ON_MODIFY, value);
            return this;
        }

        public Builder setPdfOnClick(String value) {
            getBuiltInstance().setProperty(PDFEventsProperties.PDF_ON_CLICK, value);
            return this;
        }

        public Builder setPdfOnFormat(String value) {
            getBuiltInstance().setProperty(PDFEventsProperties.PDF_ON_FORMAT, value);
            return this;
        }

        /**
         * This setter through setRequired fill the PDFFieldProperties keys, which the style reads
         * back through getFieldBorderColor and the is... getters.
         */
        public Builder setFieldBorderColor(Color value) {
            getBuiltInstance().setProperty(PDFFieldProperties.FIELD_BORDER_COLOR, value);
            return this;
        }

        public Builder setFieldBackgroundColor(Color value) {
            getBuiltInstance().setProperty(PDFFieldProperties.FIELD_BACKGROUND_COLOR, value);
            return this;
        }

        public Builder setHidden(Boolean value) {
            getBuiltInstance().setProperty(PDFFieldProperties.HIDDEN, value);
            return this;
        }

        public Builder setReadOnly(Boolean value) {
            getBuiltInstance().setProperty(PDFFieldProperties.READ_ONLY, value);
            return this;
        }

        public Builder setPrintable(Boolean value) {
            getBuiltInstance().setProperty(PDFFieldProperties.PRINTABLE, value);
            return this;
        }

        public Builder setTransparent(Boolean value) {
            getBuiltInstance().setProperty(PDFFieldProperties.TRANSPARENT, value);
            return this;
        }

        public Builder setRequired(Boolean value) {
            getBuiltInstance().setProperty(PDFFieldProperties.REQUIRED, value);
            return this;
        }

        /**
         * The whole HTMLEvents value is stored under a single key rather than split into one key
         * per event.
         */
        public Builder setHTMLEvents(HTMLEvents value) {
            getBuiltInstance().setProperty(HTMLEventsProperties.HTMLEVENTS, value);
            return this;
        }

    }

    /**
     * Each call to builder() returns a new Builder, so builders obtained from the shared FACTORY
     * do not share a style under construction.
     */
    public static class BuilderFactory extends AbstractStyle.BuilderFactory<InlineRadioButtonStyle,Builder,InlineRadioButton> {
        @Override
        public Builder builder() {
            return new Builder();
        }
    }

    /**
     * Group names as plain strings that match the simple names of the six interfaces in the
     * implements clause; a group interface added there must also be added here, or both support
     * checks will answer false for it.
     */
    private static final Set<String> PROPERTY_GROUPS = new HashSet<>();

    static {
        PROPERTY_GROUPS.add("CommonPropertyGroup");
        PROPERTY_GROUPS.add("BackgroundBorderPropertyGroup");
        PROPERTY_GROUPS.add("StretchPropertyGroup");
        PROPERTY_GROUPS.add("PDFEventsPropertyGroup");
        PROPERTY_GROUPS.add("PDFFieldPropertyGroup");
        PROPERTY_GROUPS.add("HTMLEventsPropertyGroup");
    }

    /**
     * Static check for callers that hold no instance; the match is exact and case sensitive, so
     * "StretchPropertyGroup" gives true while "stretchPropertyGroup" or "Stretch" gives false, and
     * a HashSet answers false for null.
     */
    public static boolean supportsPropertyGroup(String groupId) {
        return PROPERTY_GROUPS.contains(groupId);
    }

    /**
     * Per-instance form of the same lookup; for any groupId it answers exactly as
     * supportsPropertyGroup does.
     */
    @Override
    public boolean isPropertyGroupSupported(String groupId) {
        return PROPERTY_GROUPS.contains(groupId);
    }

    /**
     * Uses instanceof, so any subclass of InlineRadioButton also matches and a null argument
     * yields false.
     */
    @Override
    public <T extends ContentElement> boolean isFor(T contentElement) {
        return contentElement instanceof InlineRadioButton;
    }


    /** Factory to create instances of this type. */
    public static final BuilderFactory FACTORY = new BuilderFactory();

    /**
     * {@inheritDoc}
     * @return All styles of the child elements for this style, may be <code>null</code> (if the style
     * does not support options for child styles)
     */
    public Iterable<Style<?>> getChildElementsStyles() {
        // Passes the base result through unchanged.
        return super.getChildElementsStyles();
    }

    /**
     * {@inheritDoc}
     * @return All {@link InlineRadioButtonStyleVariant}s available for
     * this style
     */
    public Iterable<InlineRadioButtonStyleVariant> getVariants() {
        // Returns the base class's variants unchanged, typed as InlineRadioButtonStyleVariant.
        return super.getVariants();
    }

    /**
     * Each getter from here on reads back the key written by the Builder setter of the matching
     * name; a key that was never set returns whatever getProperty gives for a missing entry.
     */
    @Override
    public String getAdditionalCssClasses() {
        // Returns the stored string exactly as it was passed to setAdditionalCssClasses.
        return getProperty(CommonProperties.ADDITIONAL_CSS_CLASSES);
    }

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
     * Width and height are read from separate keys, so setting one does not change the other.
     */
    @Override
    public UnitValue getWidth() {
        return getProperty(StretchProperties.WIDTH);
    }

    @Override
    public UnitValue getHeight() {
        return getProperty(StretchProperties.HEIGHT);
    }

    /**
     * Returns a boxed Boolean as stored, not a primitive default.
     */
    @Override
    public Boolean getFillContainerWidth() {
        return getProperty(StretchProperties.FILL_CONTAINER_WIDTH);
    }

    @Override
    public Boolean getFillContainerHeight() {
        return getProperty(StretchProperties.FILL_CONTAINER_HEIGHT);
    }

    @Override
    public Stretch getStretch() {
        return getProperty(StretchProperties.STRETCH);
    }

    @Override
    public AlignmentInParent getVerticalAlignment() {
        return getProperty(StretchProperties.VERTICAL_ALIGNMENT);
    }

    @Override
    public AlignmentInParent getHorizontalAlignment() {
        return getProperty(StretchProperties.HORIZONTAL_ALIGNMENT);
    }

    /**
     * The PDF event getters through getPdfOnFormat return the script strings exactly as stored.
     */
    @Override
    public String getPdfOnBlur() {
        return getProperty(PDFEventsProperties.PDF_ON_BLUR);
    }

    @Override
    public String getPdfOnFocus() {
        return getProperty(PDFEventsProperties.PDF_ON_FOCUS);
    }

    @Override
    public String getPdfOnValidate() {
        return getProperty(PDFEventsProperties.PDF_ON_VALIDATE);
    }

    @Override
    public String getPdfOnMousePressed() {
        return getProperty(PDFEventsProperties.PDF_ON_MOUSE_PRESSED);
    }

    @Override
    public String getPdfOnMouseReleased() {
        return getProperty(PDFEventsProperties.PDF_ON_MOUSE_RELEASED);
    }

    @Override
    public String getPdfOnModify() {
        return getProperty(PDFEventsProperties.PDF_ON_MODIFY);
    }

    @Override
    public String getPdfOnClick() {
        return getProperty(PDFEventsProperties.PDF_ON_CLICK);
    }

    @Override
    public String getPdfOnFormat() {
        return getProperty(PDFEventsProperties.PDF_ON_FORMAT);
    }

    @Override
    public Color getFieldBorderColor() {
        return getProperty(PDFFieldProperties.FIELD_BORDER_COLOR);
    }

    @Override
    public Color getFieldBackgroundColor() {
        return getProperty(PDFFieldProperties.FIELD_BACKGROUND_COLOR);
    }

    /**
     * Returns a boxed Boolean; if the value is null, using it directly in a condition auto-unboxes
     * it and throws NullPointerException, so callers should compare it against Boolean.TRUE
     * instead.
     */
    @Override
    public Boolean isHidden() {
        return getProperty(PDFFieldProperties.HIDDEN);
    }

    @Override
    public Boolean isReadOnly() {
        return getProperty(PDFFieldProperties.READ_ONLY);
    }

    @Override
    public Boolean isPrintable() {
        return getProperty(PDFFieldProperties.PRINTABLE);
    }

    @Override
    public Boolean isTransparent() {
        return getProperty(PDFFieldProperties.TRANSPARENT);
    }

    /**
     * Same boxed-value rule as isHidden applies to this flag and to isReadOnly, isPrintable and
     * isTransparent above it.
     */
    @Override
    public Boolean isRequired() {
        return getProperty(PDFFieldProperties.REQUIRED);
    }

    /**
     * Returns the single HTMLEvents object stored by setHTMLEvents, not one value per event.
     */
    @Override
    public HTMLEvents getHTMLEvents() {
        return getProperty(HTMLEventsProperties.HTMLEVENTS);
    }

    /**
     * The style's own factory method, separate from the builder's; both return a new, empty
     * InlineRadioButtonStyle.
     */
    @Override
    protected InlineRadioButtonStyle createInstance() {
        return new InlineRadioButtonStyle();
    }

    /** Instance may only be created in Builder methods. */
    private InlineRadioButtonStyle() {
    }

    /**
     * Same result as FACTORY.builder(): a new Builder wrapping its own new style instance on every
     * call.
     */
    public static Builder builder() {
        return new Builder();
    }

}
