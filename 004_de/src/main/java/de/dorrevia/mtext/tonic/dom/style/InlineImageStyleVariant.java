/*
 * Defines a style variant for inline images whose values are held under property keys from five
 * groups: background and border, stretch, accessibility, hidden, and content wrapping. A Builder
 * is obtained from the static builder(parent) method or from FACTORY. Each of its setters writes
 * one value into the variant it is building through setProperty and returns the builder, so calls
 * chain. The matching getter on the finished variant reads the same key back with getProperty, so
 * what setWidth stores is what getWidth returns. The constructor is private, so instances come
 * only from the two createInstance overrides.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.InlineImage;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentWrappingProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentWrappingPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HiddenProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HiddenPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.StretchProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.StretchPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Stretch;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.WrapText;

/** Style variant for inline images. */
public class InlineImageStyleVariant
        extends AbstractStyleVariant<InlineImage, InlineImageStyle>
        implements BackgroundBorderPropertyGroup, StretchPropertyGroup, AccessibilityPropertyGroup,
                HiddenPropertyGroup, ContentWrappingPropertyGroup {

    /**
     * Holds no state and returns a new Builder bound to the given parent style on every call. Code
     * that knows only the generic AbstractStyleVariant.BuilderFactory type can still reach this
     * concrete builder through the shared FACTORY instance.
     */
    public static class BuilderFactory
            extends AbstractStyleVariant.BuilderFactory<InlineImageStyleVariant, Builder, InlineImage, InlineImageStyle> {
        @Override
        public Builder builder(InlineImageStyle parent) {
            return new Builder(parent);
        }
    }

    /**
     * Fluent builder for one variant. Every setter stores its argument under exactly one property
     * key on the instance from getBuiltInstance and returns this builder. Calling the same setter
     * twice writes that same key again.
     */
    public static class Builder
            extends AbstractStyleVariant.Builder<InlineImageStyleVariant, Builder, InlineImage, InlineImageStyle> {

        /**
         * Package-private, so callers outside this package must go through builder(parent) or
         * FACTORY. The parent is handed to the superclass builder unchanged.
         */
        Builder(InlineImageStyle parent) {
            super(parent);
        }

        /**
         * Supplies the empty variant that the setters below fill. As a nested class, Builder may
         * call the private constructor.
         */
        @Override
        protected InlineImageStyleVariant createInstance() {
            return new InlineImageStyleVariant();
        }

        /**
         * The seven setters up to setBackgroundThroughSpacing all use BackgroundBorderProperties
         * keys. Each pairs one-to-one with the getter of the same name further down.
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
         * Stretch group, with all seven keys from StretchProperties. Width and height take
         * UnitValue, the two fill flags take Boolean, and the two alignments take
         * AlignmentInParent.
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
         * Role and hidden each come from a group with its own key class, AccessibilityProperties
         * and HiddenProperties respectively.
         */
        public Builder setRole(RoleType value) {
            getBuiltInstance().setProperty(AccessibilityProperties.ROLE, value);
            return this;
        }

        public Builder setHidden(Boolean value) {
            getBuiltInstance().setProperty(HiddenProperties.HIDDEN, value);
            return this;
        }

        /**
         * The wrap mode and the two shifts share ContentWrappingProperties. The shift setters take
         * UnitValue, the same type as setWidth and setHeight, but write different keys, so
         * swapping them still compiles.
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
    }

    /**
     * Each getter reads back the key its builder setter writes, and getProperty's result is
     * returned at the declared type. This class adds no default of its own, so whatever
     * getProperty yields for an unset key reaches the caller as is.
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
     * Width and height read stretch-group keys. getShiftX and getShiftY below also return
     * UnitValue but read wrapping-group keys, so the two pairs never share a value.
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

    @Override
    public AlignmentInParent getHorizontalAlignment() {
        return getProperty(StretchProperties.HORIZONTAL_ALIGNMENT);
    }

    @Override
    public RoleType getRole() {
        return getProperty(AccessibilityProperties.ROLE);
    }

    @Override
    public Boolean getHidden() {
        return getProperty(HiddenProperties.HIDDEN);
    }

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

    /**
     * Returns a new, empty variant of this exact type, the same result Builder.createInstance
     * gives. Because the method is protected and overridden, the abstract superclass can obtain a
     * concrete instance without naming this class.
     */
    @Override
    protected InlineImageStyleVariant createInstance() {
        return new InlineImageStyleVariant();
    }

    /**
     * A single shared factory serves all callers, since BuilderFactory has no fields to keep
     * apart.
     */
    public static final BuilderFactory FACTORY = new BuilderFactory();

    /**
     * Private, so a variant can only be created through the Builder's or this class's
     * createInstance.
     */
    private InlineImageStyleVariant() {
    }

    /**
     * Does the same as FACTORY.builder(parent): it returns a new Builder bound to the given parent
     * style.
     */
    public static Builder builder(InlineImageStyle parent) {
        return new Builder(parent);
    }
}
