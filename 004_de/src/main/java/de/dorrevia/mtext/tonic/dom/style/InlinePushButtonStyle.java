/*
 * Describes the style of an inline push button as a set of keyed properties from seven property
 * groups. Callers read these through typed getters and write them only through the nested Builder.
 * Each getter and each Builder setter maps one method to one property key from a *Properties
 * class, and storage is left to getProperty and setProperty inherited from AbstractStyle. The
 * static PROPERTY_GROUPS set names the groups this style answers for, and both the static and the
 * instance support checks consult it. The constructor is private, so instances come only from the
 * createInstance overrides, and BuilderFactory hands out Builders through the static builder
 * method.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.InlinePushButton;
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
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFPushButtonProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PDFPushButtonPropertyGroup;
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
 * Each implemented interface is one property group, and its simple name is what the static block
 * adds to PROPERTY_GROUPS. A group added here without a matching entry there would still get false
 * from isPropertyGroupSupported.
 */
public class InlinePushButtonStyle extends AbstractStyle<InlinePushButton>
    implements CommonPropertyGroup, BackgroundBorderPropertyGroup,
    StretchPropertyGroup, PDFEventsPropertyGroup, PDFFieldPropertyGroup,
    PDFPushButtonPropertyGroup, HTMLEventsPropertyGroup
{
    // Fields

    private static final Set<String> PROPERTY_GROUPS = new HashSet<String>();

    /**
     * Runs once during class initialisation. PROPERTY_GROUPS is declared above, so it is assigned
     * before this block fills it, and the set is complete before any static or instance method can
     * read it.
     */
    static
    {
        // Lookups use String equality, so a caller must pass the exact, case-sensitive name:
        // "StretchPropertyGroup" is supported, while "stretchPropertyGroup" is not.
        PROPERTY_GROUPS.add("CommonPropertyGroup");
        PROPERTY_GROUPS.add("BackgroundBorderPropertyGroup");
        PROPERTY_GROUPS.add("StretchPropertyGroup");
        PROPERTY_GROUPS.add("PDFEventsPropertyGroup");
        PROPERTY_GROUPS.add("PDFFieldPropertyGroup");
        PROPERTY_GROUPS.add("PDFPushButtonPropertyGroup");
        PROPERTY_GROUPS.add("HTMLEventsPropertyGroup");
    }

    /**
     * A single shared factory whose builder method returns a new Builder on every call, so one
     * FACTORY can start any number of separate builds.
     */
    public static final BuilderFactory FACTORY = new BuilderFactory();

    // Static Methods

    public static boolean supportsPropertyGroup(String propertyGroupId) {
        // Static form of isPropertyGroupSupported, usable before any style exists. Both read the
        // same set, so they give the same answer for the same id, and a null id yields false
        // because HashSet.contains(null) finds nothing here.
        return PROPERTY_GROUPS.contains(propertyGroupId);
    }

    /**
     * Returns a separate Builder on each call. That Builder overrides createInstance to make a new
     * InlinePushButtonStyle, which outside classes cannot do because the constructor is private.
     */
    public static Builder builder()
    {
        return new Builder();
    }


    // Methods

    /* (non-Javadoc)
     * @see de.dorrevia.mtext.tonic.dom.style.Style#isPropertyGroupSupported(java.lang.String)
     */
    @Override
    public boolean isPropertyGroupSupported(String propertyGroupName)
    {
        // Instance counterpart of supportsPropertyGroup. The set is static and shared, so every
        // InlinePushButtonStyle gives the same answer for a given name.
        return PROPERTY_GROUPS.contains(propertyGroupName);
    }

    /**
     * Matches by runtime type, so subclasses of InlinePushButton also match. A null argument
     * yields false because instanceof is false for null.
     */
    @Override
    public <T extends ContentElement> boolean isFor(T contentElement)
    {
        return contentElement instanceof InlinePushButton;
    }


    /**
     * The override keeps the inherited behaviour and only restates the result AbstractStyle
     * supplies.
     */
    @Override
    public Iterable<Style<?>> getChildElementsStyles()
    {
        return super.getChildElementsStyles();
    }

    /**
     * Narrows the declared element type to InlinePushButtonStyleVariant while returning exactly
     * what AbstractStyle supplies, so callers can use the variants without a cast.
     */
    @Override
    public Iterable<InlinePushButtonStyleVariant> getVariants()
    {
        return super.getVariants();
    }

    // Property Methods

    @Override
    public String getAdditionalCssClasses() {
        // Each getter below is a single lookup. It passes the key constant from the matching
        // *Properties class to the inherited getProperty and returns the result as the group
        // interface's type, with no defaulting or conversion in this class.
        return getProperty(CommonProperties.ADDITIONAL_CSS_CLASSES);
    }


    /**
     * Margin and padding share the Indents type, and space before and after share Spacing. Only
     * the key constant keeps each pair apart, so swapping keys would still compile.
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
     * Explicit width and height are UnitValue values, kept under StretchProperties keys next to
     * the fill-container flags and the alignment values below.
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
     * Returns the Boolean wrapper rather than boolean. Callers that unbox it into boolean get a
     * NullPointerException whenever the stored value is null.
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
     * Each PDF event getter returns the String stored under its own key. The same one-key pattern
     * covers blur, focus, validate, mouse press and release, modify, click and format.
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


    /**
     * The PDF field group is two colours followed by five Boolean flags for hidden, read-only,
     * printable, transparent and required, each read from its own PDFFieldProperties key.
     */
    @Override
    public Color getFieldBorderColor() {
        return getProperty(PDFFieldProperties.FIELD_BORDER_COLOR);
    }


    @Override
    public Color getFieldBackgroundColor() {
        return getProperty(PDFFieldProperties.FIELD_BACKGROUND_COLOR);
    }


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


    @Override
    public Boolean isRequired() {
        return getProperty(PDFFieldProperties.REQUIRED);
    }


    /**
     * Three colours for the button's active state. They live under PDFPushButtonProperties keys,
     * separate from the field colours above, so each set can be given independently.
     */
    @Override
    public Color getActiveColor() {
        return getProperty(PDFPushButtonProperties.ACTIVE_COLOR);
    }


    @Override
    public Color getActiveBorderColor() {
        return getProperty(PDFPushButtonProperties.ACTIVE_BORDER_COLOR);
    }


    @Override
    public Color getActiveBackgroundColor() {
        return getProperty(PDFPushButtonProperties.ACTIVE_BACKGROUND_COLOR);
    }


    /**
     * HTMLEvents has no import, so it resolves to a type in this package. One key holds an entire
     * HTMLEvents value, unlike the PDF events, which use one key per event.
     */
    @Override
    public HTMLEvents getHTMLEvents() {
        return getProperty(HTMLEventsProperties.HTMLEVENTS);
    }

    /**
     * Override of the inherited instance hook. It returns a new InlinePushButtonStyle from the
     * empty private constructor, so no property is set by this class at creation.
     */
    @Override
    protected InlinePushButtonStyle createInstance()
    {
        return new InlinePushButtonStyle();
    }

    // Constructors

    private InlinePushButtonStyle()
    {

    }

    // Inner Classes

    public static class Builder
        extends AbstractStyle.Builder<InlinePushButtonStyle, Builder, InlinePushButton>
    {

        /**
         * Builds the same kind of instance as the style's own createInstance. The Builder needs
         * its own override because it extends AbstractStyle.Builder, and being nested here lets it
         * call the private constructor.
         */
        @Override
        protected InlinePushButtonStyle createInstance()
        {
            return new InlinePushButtonStyle();
        }

        /**
         * Each setter writes one key on the instance returned by getBuiltInstance and returns
         * this, so calls chain, as in builder().setWidth(w).setHeight(h). Each uses the same key
         * constant as the getter of the matching name.
         */
        public Builder setAdditionalCssClasses(String additionalCssClasses) {
            getBuiltInstance().setProperty(CommonProperties.ADDITIONAL_CSS_CLASSES, additionalCssClasses);
            return this;
        }


        /**
         * Uses the BackgroundBorderProperties key, the one getBackgroundColor reads, not the PDF
         * field background key set by setFieldBackgroundColor.
         */
        public Builder setBackgroundColor(Color backgroundColor) {
            getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_COLOR, backgroundColor);
            return this;
        }


        public Builder setMargin(Indents margin) {
            getBuiltInstance().setProperty(BackgroundBorderProperties.MARGIN, margin);
            return this;
        }


        public Builder setPadding(Indents padding) {
            getBuiltInstance().setProperty(BackgroundBorderProperties.PADDING, padding);
            return this;
        }


        public Builder setBorder(Borders border) {
            getBuiltInstance().setProperty(BackgroundBorderProperties.BORDER, border);
            return this;
        }


        public Builder setSpaceBefore(Spacing spaceBefore) {
            getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_BEFORE, spaceBefore);
            return this;
        }


        public Builder setSpaceAfter(Spacing spaceAfter) {
            getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_AFTER, spaceAfter);
            return this;
        }


        public Builder setBackgroundThroughSpacing(BackgroundThroughSpacing backgroundThroughSpacing) {
            getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING, backgroundThroughSpacing);
            return this;
        }


        /**
         * Width and height take UnitValue, while the fill flags below take Boolean. Each value
         * goes to its own StretchProperties key.
         */
        public Builder setWidth(UnitValue width) {
            getBuiltInstance().setProperty(StretchProperties.WIDTH, width);
            return this;
        }


        public Builder setHeight(UnitValue height) {
            getBuiltInstance().setProperty(StretchProperties.HEIGHT, height);
            return this;
        }


        public Builder setFillContainerWidth(Boolean fillContainerWidth) {
            getBuiltInstance().setProperty(StretchProperties.FILL_CONTAINER_WIDTH, fillContainerWidth);
            return this;
        }


        public Builder setFillContainerHeight(Boolean fillContainerHeight) {
            getBuiltInstance().setProperty(StretchProperties.FILL_CONTAINER_HEIGHT, fillContainerHeight);
            return this;
        }


        public Builder setStretch(Stretch stretch) {
            getBuiltInstance().setProperty(StretchProperties.STRETCH, stretch);
            return this;
        }


        public Builder setVerticalAlignment(AlignmentInParent verticalAlignment) {
            getBuiltInstance().setProperty(StretchProperties.VERTICAL_ALIGNMENT, verticalAlignment);
            return this;
        }


        public Builder setHorizontalAlignment(AlignmentInParent horizontalAlignment) {
            getBuiltInstance().setProperty(StretchProperties.HORIZONTAL_ALIGNMENT, horizontalAlignment);
            return this;
        }


        /**
         * The event setters take the handler text as a plain String and pass it to setProperty as
         * given. This class does no parsing or checking of it.
         */
        public Builder setPdfOnBlur(String pdfOnBlur) {
            getBuiltInstance().setProperty(PDFEventsProperties.PDF_ON_BLUR, pdfOnBlur);
            return this;
        }


        public Builder setPdfOnFocus(String pdfOnFocus) {
            getBuiltInstance().setProperty(PDFEventsProperties.PDF_ON_FOCUS, pdfOnFocus);
            return this;
        }


        public Builder setPdfOnValidate(String pdfOnValidate) {
            getBuiltInstance().setProperty(PDFEventsProperties.PDF_ON_VALIDATE, pdfOnValidate);
            return this;
        }


        public Builder setPdfOnMousePressed(String pdfOnMousePressed) {
            getBuiltInstance().setProperty(PDFEventsProperties.PDF_ON_MOUSE_PRESSED, pdfOnMousePressed);
            return this;
        }


        public Builder setPdfOnMouseReleased(String pdfOnMouseReleased) {
            getBuiltInstance().setProperty(PDFEventsProperties.PDF_ON_MOUSE_RELEASED, pdfOnMouseReleased);
            return this;
        }


        public Builder setPdfOnModify(String pdfOnModify) {
            getBuiltInstance().setProperty(PDFEventsProperties.PDF_ON_MODIFY, pdfOnModify);
            return this;
        }


        public Builder setPdfOnClick(String pdfOnClick) {
            getBuiltInstance().setProperty(PDFEventsProperties.PDF_ON_CLICK, pdfOnClick);
            return this;
        }


        public Builder setPdfOnFormat(String pdfOnFormat) {
            getBuiltInstance().setProperty(PDFEventsProperties.PDF_ON_FORMAT, pdfOnFormat);
            return this;
        }


        /**
         * Field colours and flags go to PDFFieldProperties keys, which are distinct from the
         * BackgroundBorderProperties background colour, so the two background colours are set
         * independently.
         */
        public Builder setFieldBorderColor(Color fieldBorderColor) {
            getBuiltInstance().setProperty(PDFFieldProperties.FIELD_BORDER_COLOR, fieldBorderColor);
            return this;
        }


        public Builder setFieldBackgroundColor(Color fieldBackgroundColor) {
            getBuiltInstance().setProperty(PDFFieldProperties.FIELD_BACKGROUND_COLOR, fieldBackgroundColor);
            return this;
        }


        public Builder setHidden(Boolean hidden) {
            getBuiltInstance().setProperty(PDFFieldProperties.HIDDEN, hidden);
            return this;
        }


        public Builder setReadOnly(Boolean readOnly) {
            getBuiltInstance().setProperty(PDFFieldProperties.READ_ONLY, readOnly);
            return this;
        }


        public Builder setPrintable(Boolean printable) {
            getBuiltInstance().setProperty(PDFFieldProperties.PRINTABLE, printable);
            return this;
        }


        public Builder setTransparent(Boolean transparent) {
            getBuiltInstance().setProperty(PDFFieldProperties.TRANSPARENT, transparent);
            return this;
        }


        public Builder setRequired(Boolean required) {
            getBuiltInstance().setProperty(PDFFieldProperties.REQUIRED, required);
            return this;
        }


        /**
         * Active-state colours for the push-button group, read back by getActiveColor,
         * getActiveBorderColor and getActiveBackgroundColor through the same keys.
         */
        public Builder setActiveColor(Color activeColor) {
            getBuiltInstance().setProperty(PDFPushButtonProperties.ACTIVE_COLOR, activeColor);
            return this;
        }


        public Builder setActiveBorderColor(Color activeBorderColor) {
            getBuiltInstance().setProperty(PDFPushButtonProperties.ACTIVE_BORDER_COLOR, activeBorderColor);
            return this;
        }


        public Builder setActiveBackgroundColor(Color activeBackgroundColor) {
            getBuiltInstance().setProperty(PDFPushButtonProperties.ACTIVE_BACKGROUND_COLOR, activeBackgroundColor);
            return this;
        }


        /**
         * Stores the whole HTMLEvents object under the single HTMLEVENTS key that getHTMLEvents
         * reads.
         */
        public Builder setHTMLEvents(HTMLEvents htmlEvents) {
            getBuiltInstance().setProperty(HTMLEventsProperties.HTMLEVENTS, htmlEvents);
            return this;
        }

    }

    /**
     * Binds the generic AbstractStyle.BuilderFactory to this style, its Builder and
     * InlinePushButton. Code that holds only a factory can then start a build of this style.
     */
    public static class BuilderFactory
    extends AbstractStyle.BuilderFactory<InlinePushButtonStyle, InlinePushButtonStyle.Builder, InlinePushButton>
    {
        @Override
        public InlinePushButtonStyle.Builder builder()
        {
            // Delegates to the static builder method, so Builders from the factory and from direct
            // calls are made the same way.
            return InlinePushButtonStyle.builder();
        }
    }

}
