/*
 * Describes the style that applies to Image elements. The nested Builder writes each value into
 * the style it is filling via setProperty, keyed by a constant from one of the property groups.
 * The getters read the value back with getProperty under the same constant. PROPERTY_GROUPS holds
 * the simple names of the eight group interfaces this class implements, and both support checks
 * answer from that set. The constructor is private, so instances come from code inside this class,
 * such as Builder.createInstance, reached through FACTORY or the static builder() method.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentWrappingProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentWrappingPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HiddenProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HiddenPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HorizontalPositionProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HorizontalPositionPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.StretchProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.StretchPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Stretch;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.WrapText;

import java.util.HashSet;
import java.util.Set;

/**
 * Any &lt;code&gt;Style&lt;/code&gt; type affects a kind
 * of &lt;code&gt;ContentElement&lt;/code&gt;, image style
 * affects images ({@link Image}).
 *
 * Variants of this style are given as &lt;code&gt;ImageStyleVariant&lt;/code&gt;.
 */
public class ImageStyle extends AbstractStyle<Image>
        implements CommonPropertyGroup, BackgroundBorderPropertyGroup, ContentFlowPropertyGroup,
        StretchPropertyGroup, AccessibilityPropertyGroup, HiddenPropertyGroup,
        ContentWrappingPropertyGroup, HorizontalPositionPropertyGroup {

    /**
     * Hands out builders for ImageStyle through the shared FACTORY constant declared further down.
     */
    public static class BuilderFactory extends AbstractStyle.BuilderFactory<ImageStyle, Builder, Image> {

        @Override
        public Builder builder() {
            // A new Builder on every call, so two callers of the same factory never fill the same
            // style instance.
            return new Builder();
        }
    }

    /**
     * Every setter follows one pattern: store the argument under one property constant on the
     * instance returned by getBuiltInstance, then return this so calls can be chained. No setter
     * here checks or converts its value.
     */
    public static class Builder extends AbstractStyle.Builder<ImageStyle, Builder, Image> {

        @Override
        protected ImageStyle createInstance() {
            // Being nested, the builder may call the private ImageStyle constructor; the new style
            // starts with no properties set by this class.
            return new ImageStyle();
        }

        /* CommonPropertyGroup **/
        public Builder setAdditionalCssClasses(String value) {
            // The string is stored exactly as passed; this class does not split or parse it.
            getBuiltInstance().setProperty(CommonProperties.ADDITIONAL_CSS_CLASSES, value);
            return this;
        }

        /* BackgroundBorderPropertyGroup **/
        public Builder setBackgroundColor(Color value) {
            getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_COLOR, value);
            return this;
        }

        /**
         * Margin and padding share the Indents type but go under two different keys, so swapping
         * these two calls still compiles and silently changes the layout.
         */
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

        /**
         * Space before and space after are separate Spacing values under separate keys.
         */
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

        /* ContentFlowPropertyGroup **/
        public Builder setKeepWithNext(Boolean value) {
            // Boolean is boxed here and in the matching getter, so the stored type and the read
            // type stay the same.
            getBuiltInstance().setProperty(ContentFlowProperties.KEEP_WITH_NEXT, value);
            return this;
        }

        public Builder setKeepWithPrevious(Boolean value) {
            getBuiltInstance().setProperty(ContentFlowProperties.KEEP_WITH_PREVIOUS, value);
            return this;
        }

        public Builder setKeepTogether(Boolean value) {
            getBuiltInstance().setProperty(ContentFlowProperties.KEEP_TOGETHER, value);
            return this;
        }

        public Builder setBreakBefore(BreakType value) {
            getBuiltInstance().setProperty(ContentFlowProperties.BREAK_BEFORE, value);
            return this;
        }

        public Builder setBreakAfter(BreakType value) {
            getBuiltInstance().setProperty(ContentFlowProperties.BREAK_AFTER, value);
            return this;
        }

        /**
         * Three setters take AlignmentInParent: this one writes VERTICAL_POSITION from the content
         * flow group, setVerticalAlignment writes VERTICAL_ALIGNMENT from the stretch group, and
         * setHorizontalPosition writes HORIZONTAL_POSITION. The compiler cannot tell them apart,
         * so pick the setter by the key it writes.
         */
        public Builder setVerticalPosition(AlignmentInParent value) {
            getBuiltInstance().setProperty(ContentFlowProperties.VERTICAL_POSITION, value);
            return this;
        }

        /* StretchPropertyGroup **/
        public Builder setWidth(UnitValue value) {
            // Width and height, and below them shiftX and shiftY, all take UnitValue; each pair
            // goes under its own group's keys.
            getBuiltInstance().setProperty(StretchProperties.WIDTH, value);
            return this;
        }

        public Builder setHeight(UnitValue value) {
            getBuiltInstance().setProperty(StretchProperties.HEIGHT, value);
            return this;
        }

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

        /**
         * Stretch-group alignment; separate from the content-flow vertical position set above,
         * even though the type is the same.
         */
        public Builder setVerticalAlignment(AlignmentInParent value) {
            getBuiltInstance().setProperty(StretchProperties.VERTICAL_ALIGNMENT, value);
            return this;
        }

        public Builder setHorizontalAlignment(AlignmentInParent value) {
            getBuiltInstance().setProperty(StretchProperties.HORIZONTAL_ALIGNMENT, value);
            return this;
        }

        /* AccessibilityPropertyGroup **/
        public Builder setRole(RoleType value) {
            getBuiltInstance().setProperty(AccessibilityProperties.ROLE, value);
            return this;
        }

        /* HiddenPropertyGroup **/
        public Builder setHidden(Boolean value) {
            getBuiltInstance().setProperty(HiddenProperties.HIDDEN, value);
            return this;
        }

        /* ContentWrappingPropertyGroup **/
        public Builder setWrapText(WrapText value) {
            // Wrapping mode and the two shift offsets together make up the content wrapping group.
            getBuiltInstance().setProperty(ContentWrappingProperties.WRAP_TEXT, value);
            return this;
        }

        public Builder setShiftX(UnitValue value) {
            getBuiltInstance().setProperty(ContentWrappingProperties.SHIFT_X, value);
            return this;
        }

        public Builder setShiftY(UnitValue value) {
            getBuiltInstance().setProperty(ContentWrappingProperties.SHIFT_Y, value);
            return this;
        }

        /* HorizontalPositionPropertyGroup **/
        public Builder setHorizontalPosition(AlignmentInParent value) {
            // The only setter of the horizontal position group; it writes a different key from
            // setHorizontalAlignment.
            getBuiltInstance().setProperty(HorizontalPositionProperties.HORIZONTAL_POSITION, value);
            return this;
        }
    }

    /**
     * Filled once in the static block and never changed afterwards in this class. Lookups are
     * exact, case-sensitive string matches.
     */
    private static final Set<String> PROPERTY_GROUPS = new HashSet<>();

    static {
        // Each entry must equal the simple name of a group interface in the implements clause. A
        // group added there without a matching string here makes both support checks return false
        // for it.
        PROPERTY_GROUPS.add("CommonPropertyGroup");
        PROPERTY_GROUPS.add("BackgroundBorderPropertyGroup");
        PROPERTY_GROUPS.add("ContentFlowPropertyGroup");
        PROPERTY_GROUPS.add("StretchPropertyGroup");
        PROPERTY_GROUPS.add("AccessibilityPropertyGroup");
        PROPERTY_GROUPS.add("HiddenPropertyGroup");
        PROPERTY_GROUPS.add("ContentWrappingPropertyGroup");
        PROPERTY_GROUPS.add("HorizontalPositionPropertyGroup");
    }

    /**
     * Shared factory. Each builder() call on it still returns a separate Builder.
     */
    public static final BuilderFactory FACTORY = new BuilderFactory();

    /**
     * Example: "StretchPropertyGroup" returns true, while "stretchPropertyGroup" or
     * "StretchProperties" returns false. A null id goes straight to HashSet.contains, which
     * accepts null and returns false.
     */
    public static boolean supportsPropertyGroup(String propertyGroupId) {
        return PROPERTY_GROUPS.contains(propertyGroupId);
    }

    /**
     * Answers from the same static set as supportsPropertyGroup, so the result never depends on
     * which ImageStyle it is called on.
     */
    public boolean isPropertyGroupSupported(String propertyGroupId) {
        return PROPERTY_GROUPS.contains(propertyGroupId);
    }

    /**
     * True for Image and any subtype of it. A null argument gives false, because instanceof is
     * false for null. The type parameter only requires a ContentElement, so any element can be
     * tested.
     */
    public <T extends ContentElement> boolean isFor(T contentElement) {
        return contentElement instanceof Image;
    }

    @Override
    public Iterable<Style<?>> getChildElementsStyles() {
        // Delegates unchanged to AbstractStyle; the override adds no behaviour here.
        return super.getChildElementsStyles();
    }

    @Override
    public Iterable<ImageStyleVariant> getVariants() {
        // Narrows the declared element type to ImageStyleVariant, so callers can iterate variants
        // without casting; the values come unchanged from the superclass.
        return super.getVariants();
    }

    /* CommonPropertyGroup **/

    public String getAdditionalCssClasses() {
        // Each getter reads the same constant that the matching Builder setter writes. Changing a
        // key on one side only breaks the round trip without any compile error.
        return getProperty(CommonProperties.ADDITIONAL_CSS_CLASSES);
    }

    /* BackgroundBorderPropertyGroup **/

    public Color getBackgroundColor() {
        return getProperty(BackgroundBorderProperties.BACKGROUND_COLOR);
    }

    /**
     * Reads MARGIN, not PADDING, even though both return Indents.
     */
    public Indents getMargin() {
        return getProperty(BackgroundBorderProperties.MARGIN);
    }

    public Indents getPadding() {
        return getProperty(BackgroundBorderProperties.PADDING);
    }

    public Borders getBorder() {
        return getProperty(BackgroundBorderProperties.BORDER);
    }

    public Spacing getSpaceBefore() {
        return getProperty(BackgroundBorderProperties.SPACE_BEFORE);
    }

    public Spacing getSpaceAfter() {
        return getProperty(BackgroundBorderProperties.SPACE_AFTER);
    }

    public BackgroundThroughSpacing getBackgroundThroughSpacing() {
        return getProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING);
    }

    /* ContentFlowPropertyGroup **/

    public Boolean getKeepWithNext() {
        // Content flow getters return the same boxed types the setters accept.
        return getProperty(ContentFlowProperties.KEEP_WITH_NEXT);
    }

    public Boolean getKeepWithPrevious() {
        return getProperty(ContentFlowProperties.KEEP_WITH_PREVIOUS);
    }

    public Boolean getKeepTogether() {
        return getProperty(ContentFlowProperties.KEEP_TOGETHER);
    }

    public BreakType getBreakBefore() {
        return getProperty(ContentFlowProperties.BREAK_BEFORE);
    }

    public BreakType getBreakAfter() {
        return getProperty(ContentFlowProperties.BREAK_AFTER);
    }

    /**
     * Reads the content flow key VERTICAL_POSITION; the stretch-group value comes from
     * getVerticalAlignment.
     */
    public AlignmentInParent getVerticalPosition() {
        return getProperty(ContentFlowProperties.VERTICAL_POSITION);
    }

    /* StretchPropertyGroup **/

    public UnitValue getWidth() {
        // Width and height as stored by setWidth and setHeight; they are kept apart from the
        // wrapping offsets getShiftX and getShiftY.
        return getProperty(StretchProperties.WIDTH);
    }

    public UnitValue getHeight() {
        return getProperty(StretchProperties.HEIGHT);
    }

    public Boolean getFillContainerWidth() {
        return getProperty(StretchProperties.FILL_CONTAINER_WIDTH);
    }

    public Boolean getFillContainerHeight() {
        return getProperty(StretchProperties.FILL_CONTAINER_HEIGHT);
    }

    /**
     * The single Stretch value of the stretch group, stored apart from the two fill-container
     * flags.
     */
    public Stretch getStretch() {
        return getProperty(StretchProperties.STRETCH);
    }

    public AlignmentInParent getVerticalAlignment() {
        return getProperty(StretchProperties.VERTICAL_ALIGNMENT);
    }

    public AlignmentInParent getHorizontalAlignment() {
        return getProperty(StretchProperties.HORIZONTAL_ALIGNMENT);
    }

    /* AccessibilityPropertyGroup **/

    public RoleType getRole() {
        // The role read back from the accessibility group's ROLE key.
        return getProperty(AccessibilityProperties.ROLE);
    }

    /* HiddenPropertyGroup **/

    public Boolean getHidden() {
        // Boxed Boolean, just as setHidden stores it.
        return getProperty(HiddenProperties.HIDDEN);
    }

    /* ContentWrappingPropertyGroup **/

    public WrapText getWrapText() {
        // Wrapping mode from the content wrapping group; the shift getters below read that group's
        // SHIFT_X and SHIFT_Y keys.
        return getProperty(ContentWrappingProperties.WRAP_TEXT);
    }

    public UnitValue getShiftX() {
        return getProperty(ContentWrappingProperties.SHIFT_X);
    }

    public UnitValue getShiftY() {
        return getProperty(ContentWrappingProperties.SHIFT_Y);
    }

    /* HorizontalPositionPropertyGroup **/

    public AlignmentInParent getHorizontalPosition() {
        // Reads HORIZONTAL_POSITION, which is different from the stretch group's
        // HORIZONTAL_ALIGNMENT.
        return getProperty(HorizontalPositionProperties.HORIZONTAL_POSITION);
    }

    @Override
    protected ImageStyle createInstance() {
        // Returns a new empty ImageStyle rather than a copy of this one; the result is the same as
        // Builder.createInstance.
        return new ImageStyle();
    }

    /**
     * Private, so instances can only be created by code inside ImageStyle, including its nested
     * Builder.
     */
    private ImageStyle() {
    }

    public static Builder builder() {
        // Same result as FACTORY.builder(): a fresh Builder that shares no state with earlier
        // ones.
        return new Builder();
    }
}
