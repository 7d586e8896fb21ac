/*
 * Defines the style variant for images: a typed view over property keys from seven property
 * groups, with a builder that fills it in. Each getter reads one key through the inherited
 * getProperty. Each Builder setter writes the same key through setProperty on the instance that
 * getBuiltInstance returns, so a value given to setX is what getX reads back on that instance. The
 * constructor is private, so instances come only from builder(parent), FACTORY.builder(parent) or
 * the createInstance hooks, and each Builder is tied to the ImageStyle passed in as its parent.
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
 * The generic arguments bind the variant to Image elements and ImageStyle parents. Each
 * implemented group interface is satisfied by the getters below, whose keys come from the matching
 * *Properties class.
 */
public class ImageStyleVariant extends AbstractStyleVariant<Image, ImageStyle>
                               implements BackgroundBorderPropertyGroup,
                                          ContentFlowPropertyGroup,
                                          StretchPropertyGroup,
                                          AccessibilityPropertyGroup,
                                          HiddenPropertyGroup,
                                          ContentWrappingPropertyGroup,
                                          HorizontalPositionPropertyGroup
{
    /**
     * The seven background and border getters return whatever is stored under their
     * BackgroundBorderProperties key; no defaulting or merging happens in this class.
     */
    @Override
    public Color getBackgroundColor()
    {
        return getProperty(BackgroundBorderProperties.BACKGROUND_COLOR);
    }

    @Override
    public Indents getMargin()
    {
        return getProperty(BackgroundBorderProperties.MARGIN);
    }

    @Override
    public Indents getPadding()
    {
        return getProperty(BackgroundBorderProperties.PADDING);
    }

    @Override
    public Borders getBorder()
    {
        return getProperty(BackgroundBorderProperties.BORDER);
    }

    @Override
    public Spacing getSpaceBefore()
    {
        return getProperty(BackgroundBorderProperties.SPACE_BEFORE);
    }

    @Override
    public Spacing getSpaceAfter()
    {
        return getProperty(BackgroundBorderProperties.SPACE_AFTER);
    }

    @Override
    public BackgroundThroughSpacing getBackgroundThroughSpacing()
    {
        return getProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING);
    }

    /**
     * The content flow getters use Boolean wrappers rather than primitives, so the declared type
     * can carry null as well as true or false.
     */
    @Override
    public Boolean getKeepWithNext()
    {
        return getProperty(ContentFlowProperties.KEEP_WITH_NEXT);
    }

    @Override
    public Boolean getKeepWithPrevious()
    {
        return getProperty(ContentFlowProperties.KEEP_WITH_PREVIOUS);
    }

    @Override
    public Boolean getKeepTogether()
    {
        return getProperty(ContentFlowProperties.KEEP_TOGETHER);
    }

    @Override
    public BreakType getBreakBefore()
    {
        return getProperty(ContentFlowProperties.BREAK_BEFORE);
    }

    @Override
    public BreakType getBreakAfter()
    {
        return getProperty(ContentFlowProperties.BREAK_AFTER);
    }

    /**
     * VERTICAL_POSITION belongs to ContentFlowProperties and is a different key from
     * StretchProperties.VERTICAL_ALIGNMENT read by getVerticalAlignment, although both hold an
     * AlignmentInParent; setting one leaves the other untouched.
     */
    @Override
    public AlignmentInParent getVerticalPosition()
    {
        return getProperty(ContentFlowProperties.VERTICAL_POSITION);
    }

    /**
     * The width and height values and the fill-container flags are stored under separate keys, and
     * nothing here reconciles them, so a variant can hold an explicit width and
     * FILL_CONTAINER_WIDTH at the same time.
     */
    @Override
    public UnitValue getWidth()
    {
        return getProperty(StretchProperties.WIDTH);
    }

    @Override
    public UnitValue getHeight()
    {
        return getProperty(StretchProperties.HEIGHT);
    }

    @Override
    public Boolean getFillContainerWidth()
    {
        return getProperty(StretchProperties.FILL_CONTAINER_WIDTH);
    }

    @Override
    public Boolean getFillContainerHeight()
    {
        return getProperty(StretchProperties.FILL_CONTAINER_HEIGHT);
    }

    @Override
    public Stretch getStretch()
    {
        return getProperty(StretchProperties.STRETCH);
    }

    @Override
    public AlignmentInParent getVerticalAlignment()
    {
        return getProperty(StretchProperties.VERTICAL_ALIGNMENT);
    }

    /**
     * HORIZONTAL_ALIGNMENT (stretch group) and HORIZONTAL_POSITION (read by getHorizontalPosition)
     * are distinct keys of the same AlignmentInParent type.
     */
    @Override
    public AlignmentInParent getHorizontalAlignment()
    {
        return getProperty(StretchProperties.HORIZONTAL_ALIGNMENT);
    }

    @Override
    public RoleType getRole()
    {
        return getProperty(AccessibilityProperties.ROLE);
    }

    @Override
    public Boolean getHidden()
    {
        return getProperty(HiddenProperties.HIDDEN);
    }

    @Override
    public WrapText getWrapText()
    {
        return getProperty(ContentWrappingProperties.WRAP_TEXT);
    }

    /**
     * The shift offsets are part of the content wrapping group, next to WRAP_TEXT, rather than the
     * stretch or position groups.
     */
    @Override
    public UnitValue getShiftX()
    {
        return getProperty(ContentWrappingProperties.SHIFT_X);
    }

    @Override
    public UnitValue getShiftY()
    {
        return getProperty(ContentWrappingProperties.SHIFT_Y);
    }

    @Override
    public AlignmentInParent getHorizontalPosition()
    {
        return getProperty(HorizontalPositionProperties.HORIZONTAL_POSITION);
    }

    /**
     * Hook for the inherited code to get a new, empty ImageStyleVariant of the concrete type. It
     * does not copy any properties from this instance.
     */
    @Override
    protected ImageStyleVariant createInstance()
    {
        return new ImageStyleVariant();
    }

    /**
     * Lets generic code that only knows the base factory type get a Builder for an ImageStyle
     * parent; it gives the same result as the static builder method.
     */
    public static class BuilderFactory
                    extends AbstractStyleVariant.BuilderFactory<ImageStyleVariant, Builder, Image, ImageStyle>
    {
        @Override
        public Builder builder(ImageStyle parent)
        {
            return new Builder(parent);
        }
    }

    /**
     * Holds no fields of its own, and each builder call returns a new Builder, so one shared
     * instance serves every caller.
     */
    public static final BuilderFactory FACTORY = new BuilderFactory();

    /**
     * Private, so only code in this class and its nested Builder and BuilderFactory can create
     * variants.
     */
    private ImageStyleVariant()
    {
        super();
    }

    /**
     * Entry point for code outside the package, since the Builder constructor is package-private.
     */
    public static Builder builder(ImageStyle parent)
    {
        return new Builder(parent);
    }

    /**
     * Setters write straight into the instance under construction instead of collecting values
     * first, and each returns this so calls chain.
     */
    public static class Builder
                    extends AbstractStyleVariant.Builder<ImageStyleVariant, Builder, Image, ImageStyle>
    {
        /**
         * Package-private; outside callers reach it through builder(parent) or FACTORY.
         */
        Builder(ImageStyle parent)
        {
            super(parent);
        }

        /**
         * The builder's own creation hook, separate from the variant's createInstance but
         * returning the same kind of fresh, empty instance.
         */
        @Override
        protected ImageStyleVariant createInstance()
        {
            return new ImageStyleVariant();
        }

        /**
         * A chain such as builder(parent).setBackgroundColor(c).setMargin(m) works because every
         * setter returns this same Builder, so both values land on the one built instance. Values
         * are passed on unchecked, null included.
         */
        public Builder setBackgroundColor(Color value)
        {
            getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_COLOR, value);
            return this;
        }

        public Builder setMargin(Indents value)
        {
            getBuiltInstance().setProperty(BackgroundBorderProperties.MARGIN, value);
            return this;
        }

        public Builder setPadding(Indents value)
        {
            getBuiltInstance().setProperty(BackgroundBorderProperties.PADDING, value);
            return this;
        }

        public Builder setBorder(Borders value)
        {
            getBuiltInstance().setProperty(BackgroundBorderProperties.BORDER, value);
            return this;
        }

        public Builder setSpaceBefore(Spacing value)
        {
            getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_BEFORE, value);
            return this;
        }

        public Builder setSpaceAfter(Spacing value)
        {
            getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_AFTER, value);
            return this;
        }

        public Builder setBackgroundThroughSpacing(BackgroundThroughSpacing value)
        {
            getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING, value);
            return this;
        }

        /**
         * Content flow setters take Boolean and BreakType objects as given; what an unset or null
         * key means is decided by the inherited property handling, not here.
         */
        public Builder setKeepWithNext(Boolean value)
        {
            getBuiltInstance().setProperty(ContentFlowProperties.KEEP_WITH_NEXT, value);
            return this;
        }

        public Builder setKeepWithPrevious(Boolean value)
        {
            getBuiltInstance().setProperty(ContentFlowProperties.KEEP_WITH_PREVIOUS, value);
            return this;
        }

        public Builder setKeepTogether(Boolean value)
        {
            getBuiltInstance().setProperty(ContentFlowProperties.KEEP_TOGETHER, value);
            return this;
        }

        public Builder setBreakBefore(BreakType value)
        {
            getBuiltInstance().setProperty(ContentFlowProperties.BREAK_BEFORE, value);
            return this;
        }

        public Builder setBreakAfter(BreakType value)
        {
            getBuiltInstance().setProperty(ContentFlowProperties.BREAK_AFTER, value);
            return this;
        }

        /**
         * Writes ContentFlowProperties.VERTICAL_POSITION, which setVerticalAlignment does not
         * touch.
         */
        public Builder setVerticalPosition(AlignmentInParent value)
        {
            getBuiltInstance().setProperty(ContentFlowProperties.VERTICAL_POSITION, value);
            return this;
        }

        /**
         * Stretch group setters, each writing one StretchProperties key. Width and fill-container
         * flags are set independently and not checked against each other.
         */
        public Builder setWidth(UnitValue value)
        {
            getBuiltInstance().setProperty(StretchProperties.WIDTH, value);
            return this;
        }

        public Builder setHeight(UnitValue value)
        {
            getBuiltInstance().setProperty(StretchProperties.HEIGHT, value);
            return this;
        }

        public Builder setFillContainerWidth(Boolean value)
        {
            getBuiltInstance().setProperty(StretchProperties.FILL_CONTAINER_WIDTH, value);
            return this;
        }

        public Builder setFillContainerHeight(Boolean value)
        {
            getBuiltInstance().setProperty(StretchProperties.FILL_CONTAINER_HEIGHT, value);
            return this;
        }

        public Builder setStretch(Stretch value)
        {
            getBuiltInstance().setProperty(StretchProperties.STRETCH, value);
            return this;
        }

        public Builder setVerticalAlignment(AlignmentInParent value)
        {
            getBuiltInstance().setProperty(StretchProperties.VERTICAL_ALIGNMENT, value);
            return this;
        }

        /**
         * Writes StretchProperties.HORIZONTAL_ALIGNMENT, which setHorizontalPosition does not
         * touch.
         */
        public Builder setHorizontalAlignment(AlignmentInParent value)
        {
            getBuiltInstance().setProperty(StretchProperties.HORIZONTAL_ALIGNMENT, value);
            return this;
        }

        /**
         * Writes the accessibility role under AccessibilityProperties.ROLE, read back by getRole.
         */
        public Builder setRole(RoleType value)
        {
            getBuiltInstance().setProperty(AccessibilityProperties.ROLE, value);
            return this;
        }

        /**
         * Writes HiddenProperties.HIDDEN as a Boolean wrapper, matching the getter's return type.
         */
        public Builder setHidden(Boolean value)
        {
            getBuiltInstance().setProperty(HiddenProperties.HIDDEN, value);
            return this;
        }

        /**
         * Content wrapping setters; WRAP_TEXT and the two shift offsets are stored under separate
         * keys.
         */
        public Builder setWrapText(WrapText value)
        {
            getBuiltInstance().setProperty(ContentWrappingProperties.WRAP_TEXT, value);
            return this;
        }

        public Builder setShiftX(UnitValue value)
        {
            getBuiltInstance().setProperty(ContentWrappingProperties.SHIFT_X, value);
            return this;
        }

        public Builder setShiftY(UnitValue value)
        {
            getBuiltInstance().setProperty(ContentWrappingProperties.SHIFT_Y, value);
            return this;
        }

        /**
         * Last group setter, writing HorizontalPositionProperties.HORIZONTAL_POSITION, the key
         * that getHorizontalPosition reads.
         */
        public Builder setHorizontalPosition(AlignmentInParent value)
        {
            getBuiltInstance().setProperty(HorizontalPositionProperties.HORIZONTAL_POSITION, value);
            return this;
        }
    }
}
