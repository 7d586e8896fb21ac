/*
 * Holds the style properties an image can carry and supplies a fluent builder that fills them. The
 * properties are split across seven property-group interfaces, and each group contributes its own
 * keys. To get a Builder, call either the shared FACTORY or the static builder method; both pass
 * the parent ImageStyle to the base builder unchanged. Each setter stores its value under a group
 * key in the instance from getBuiltInstance, and each getter reads the same key back through
 * getProperty. Variants are created only through the two createInstance overrides, because the
 * constructor is private.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderPropertyGroup;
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

/**
 * The ImageStyleVariant contains all style definitions available
 * for an image.
 */
public class ImageStyleVariant extends AbstractStyleVariant<Image, ImageStyle>
        implements BackgroundBorderPropertyGroup, ContentFlowPropertyGroup, StretchPropertyGroup,
        AccessibilityPropertyGroup, HiddenPropertyGroup, ContentWrappingPropertyGroup,
        HorizontalPositionPropertyGroup {

    /**
     * Binds the base factory's four type parameters to the variant, builder, element and parent
     * style types for images, so generic code can make image builders without naming this class's
     * static method.
     */
    public static class BuilderFactory extends AbstractStyleVariant.BuilderFactory<
            ImageStyleVariant, ImageStyleVariant.Builder, Image, ImageStyle> {

        /**
         * Each call builds a new Builder around the given parent and returns it, the same as the
         * static builder method at the end of the class.
         */
        @Override
        public Builder builder(ImageStyle parent) {
            return new Builder(parent);
        }
    }

    /**
     * Collects property values for one ImageStyleVariant. None of its setters checks or converts
     * its argument: each passes the value, null included, straight to setProperty on the built
     * instance.
     */
    public static class Builder extends AbstractStyleVariant.Builder<
            ImageStyleVariant, ImageStyleVariant.Builder, Image, ImageStyle> {

        /**
         * Package-private, so code outside this package can reach a Builder only through FACTORY
         * or the static builder method; the parent goes to the base constructor as is.
         */
        Builder(ImageStyle parent) {
            super(parent);
        }

        /**
         * Supplies the base builder with the empty variant that the setters fill. As a nested
         * class, Builder may call the variant's private constructor.
         */
        @Override
        protected ImageStyleVariant createInstance() {
            return new ImageStyleVariant();
        }

        /**
         * Like every setter here, it writes under a key from the group interface it belongs to and
         * returns this, so calls chain, for example
         * builder(parent).setBackgroundColor(c).setMargin(m).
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

        /**
         * Background-through-spacing is the seventh key of the background and border group,
         * alongside colour, margin, padding, border and the two spacings.
         */
        public Builder setBackgroundThroughSpacing(BackgroundThroughSpacing value) {
            getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING, value);
            return this;
        }

        /**
         * The three keep flags take Boolean objects rather than boolean, so null can be passed as
         * well as true or false, and it is stored without change.
         */
        public Builder setKeepWithNext(Boolean value) {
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

        /**
         * Break before and break after are separate keys of type BreakType, so each side of the
         * image is set on its own.
         */
        public Builder setBreakBefore(BreakType value) {
            getBuiltInstance().setProperty(ContentFlowProperties.BREAK_BEFORE, value);
            return this;
        }

        public Builder setBreakAfter(BreakType value) {
            getBuiltInstance().setProperty(ContentFlowProperties.BREAK_AFTER, value);
            return this;
        }

        /**
         * Stored under the content-flow key, which differs from the stretch-group key used by
         * setVerticalAlignment even though both take an AlignmentInParent; each must be set
         * through its own method.
         */
        public Builder setVerticalPosition(AlignmentInParent value) {
            getBuiltInstance().setProperty(ContentFlowProperties.VERTICAL_POSITION, value);
            return this;
        }

        /**
         * Width and height go to the stretch group along with the two fill-container flags and
         * Stretch; this builder stores each independently and does not reconcile them, for example
         * a width together with setFillContainerWidth(true).
         */
        public Builder setWidth(UnitValue value) {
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

        public Builder setVerticalAlignment(AlignmentInParent value) {
            getBuiltInstance().setProperty(StretchProperties.VERTICAL_ALIGNMENT, value);
            return this;
        }

        /**
         * Horizontal alignment here is a stretch-group key, distinct from the horizontal-position
         * key written by setHorizontalPosition at the end of the builder.
         */
        public Builder setHorizontalAlignment(AlignmentInParent value) {
            getBuiltInstance().setProperty(StretchProperties.HORIZONTAL_ALIGNMENT, value);
            return this;
        }

        public Builder setRole(RoleType value) {
            getBuiltInstance().setProperty(AccessibilityProperties.ROLE, value);
            return this;
        }

        public Builder setHidden(Boolean value) {
            getBuiltInstance().setProperty(HiddenProperties.HIDDEN, value);
            return this;
        }

        /**
         * Wrap text and the two shifts all belong to the content-wrapping group; the shifts are
         * UnitValue offsets stored apart from width and height.
         */
        public Builder setWrapText(WrapText value) {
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

        /**
         * The only key of the horizontal-position group, and the last setter; like the rest it
         * returns the same Builder.
         */
        public Builder setHorizontalPosition(AlignmentInParent value) {
            getBuiltInstance().setProperty(HorizontalPositionProperties.HORIZONTAL_POSITION, value);
            return this;
        }
    }

    /**
     * Every getter returns what getProperty yields for the key its matching setter writes, typed
     * by the group interface it overrides; there are twenty-six such pairs.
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

    @Override
    public Boolean getKeepWithNext() {
        return getProperty(ContentFlowProperties.KEEP_WITH_NEXT);
    }

    @Override
    public Boolean getKeepWithPrevious() {
        return getProperty(ContentFlowProperties.KEEP_WITH_PREVIOUS);
    }

    @Override
    public Boolean getKeepTogether() {
        return getProperty(ContentFlowProperties.KEEP_TOGETHER);
    }

    @Override
    public BreakType getBreakBefore() {
        return getProperty(ContentFlowProperties.BREAK_BEFORE);
    }

    @Override
    public BreakType getBreakAfter() {
        return getProperty(ContentFlowProperties.BREAK_AFTER);
    }

    /**
     * Reads the content-flow key, not the stretch-group vertical alignment returned by
     * getVerticalAlignment.
     */
    @Override
    public AlignmentInParent getVerticalPosition() {
        return getProperty(ContentFlowProperties.VERTICAL_POSITION);
    }

    /**
     * Width and height come back as the UnitValue objects stored, with no conversion in this
     * class.
     */
    @Override
    public UnitValue getWidth() {
        return getProperty(StretchProperties.WIDTH);
    }

    @Override
    public UnitValue getHeight() {
        return getProperty(StretchProperties.HEIGHT);
    }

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

    /**
     * Reads the stretch-group alignment; getHorizontalPosition reads a different key.
     */
    @Override
    public AlignmentInParent getHorizontalAlignment() {
        return getProperty(StretchProperties.HORIZONTAL_ALIGNMENT);
    }

    @Override
    public RoleType getRole() {
        return getProperty(AccessibilityProperties.ROLE);
    }

    /**
     * Boolean, not boolean, so the result can be null as well as true or false.
     */
    @Override
    public Boolean getHidden() {
        return getProperty(HiddenProperties.HIDDEN);
    }

    /**
     * The three content-wrapping getters return the same keys the wrap-text and shift setters
     * write.
     */
    @Override
    public WrapText getWrapText() {
        return getProperty(ContentWrappingProperties.WRAP_TEXT);
    }

    @Override
    public UnitValue getShiftX() {
        return getProperty(ContentWrappingProperties.SHIFT_X);
    }

    @Override
    public UnitValue getShiftY() {
        return getProperty(ContentWrappingProperties.SHIFT_Y);
    }

    @Override
    public AlignmentInParent getHorizontalPosition() {
        return getProperty(HorizontalPositionProperties.HORIZONTAL_POSITION);
    }

    /**
     * The variant supplies its own fresh-instance method to the base class, separate from the one
     * in Builder; both return a new empty ImageStyleVariant.
     */
    @Override
    protected ImageStyleVariant createInstance() {
        return new ImageStyleVariant();
    }

    /**
     * One shared factory for all callers; BuilderFactory declares no fields, so sharing it carries
     * no state between calls.
     */
    public static final BuilderFactory FACTORY = new BuilderFactory();

    /**
     * Private, so variants can come only from the two createInstance overrides.
     */
    private ImageStyleVariant() {
    }

    /**
     * Gives the same result as FACTORY.builder(parent): a new Builder tied to the given parent
     * style.
     */
    public static Builder builder(ImageStyle parent) {
        return new Builder(parent);
    }
}
