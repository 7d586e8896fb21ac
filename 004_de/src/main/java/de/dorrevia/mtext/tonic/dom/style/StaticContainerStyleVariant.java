/*
 * Defines the style variant for StaticContainer elements: a set of typed values keyed by constants
 * from seven property groups (background and border, content flow, columns, accessibility,
 * overflow, vertical alignment, horizontal position). Values are written only through the nested
 * Builder, whose setters store each value on the instance under construction via setProperty and
 * return the builder for chaining. Values are read back through the group interfaces' getters,
 * each calling getProperty with the same constant its setter used. Builders come from the static
 * builder method or from FACTORY, both bound to a parent StaticContainerStyle, so adding a
 * property means adding a setter and a getter sharing one constant.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.StaticContainer;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ColumnProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ColumnPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HorizontalPositionProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HorizontalPositionPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.OverflowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.OverflowPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.VerticalAlignmentProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.VerticalAlignmentPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Alignment;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnsDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ElementSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.HorizontalOverflow;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Rotation;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.VerticalOverflow;

/**
 * Implementing the seven group interfaces lets callers read this variant through any of those
 * group views; each interface getter below is backed by the matching property constant.
 */
public class StaticContainerStyleVariant extends AbstractStyleVariant<StaticContainer, StaticContainerStyle> implements BackgroundBorderPropertyGroup,
        ContentFlowPropertyGroup, ColumnPropertyGroup, AccessibilityPropertyGroup, OverflowPropertyGroup,
        VerticalAlignmentPropertyGroup, HorizontalPositionPropertyGroup {

    /**
     * Factory form of the builder entry point, for code that is generic over AbstractStyleVariant
     * types and must create builders without naming this concrete class.
     */
    public static class BuilderFactory extends AbstractStyleVariant.BuilderFactory<StaticContainerStyleVariant, Builder, StaticContainer, StaticContainerStyle> {
        @Override
        public Builder builder(StaticContainerStyle parent) {
            return new Builder(parent);
        }
    }

    public static class Builder extends AbstractStyleVariant.Builder<StaticContainerStyleVariant, Builder, StaticContainer, StaticContainerStyle> {
        /**
         * Package-private, so code outside this package obtains a builder through builder(parent)
         * or FACTORY instead of this constructor.
         */
        Builder(StaticContainerStyle parent) {
            super(parent);
        }

        @Override
        protected StaticContainerStyleVariant createInstance() {
            return new StaticContainerStyleVariant();
        }

        /**
         * Each setter writes one key on the instance under construction and returns this, so calls
         * chain, for example builder(parent).setMargin(m).setPadding(p).setBorder(b).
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
         * The keep and break setters take object types, so a null argument is passed to
         * setProperty unchanged and its meaning is decided there.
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

        public Builder setBreakBefore(BreakType value) {
            getBuiltInstance().setProperty(ContentFlowProperties.BREAK_BEFORE, value);
            return this;
        }

        public Builder setBreakAfter(BreakType value) {
            getBuiltInstance().setProperty(ContentFlowProperties.BREAK_AFTER, value);
            return this;
        }

        /**
         * Vertical position is stored under the content-flow group key, while horizontal position
         * below uses its own group; getVerticalPosition mirrors this, so moving either key means
         * changing setter and getter together.
         */
        public Builder setVerticalPosition(AlignmentInParent value) {
            getBuiltInstance().setProperty(ContentFlowProperties.VERTICAL_POSITION, value);
            return this;
        }

        public Builder setColumnsDefinition(ColumnsDefinition value) {
            getBuiltInstance().setProperty(ColumnProperties.COLUMNS_DEFINITION, value);
            return this;
        }

        public Builder setRole(RoleType value) {
            getBuiltInstance().setProperty(AccessibilityProperties.ROLE, value);
            return this;
        }

        /**
         * Height belongs to the overflow group along with the two overflow modes and content
         * rotation, so it is reported through OverflowPropertyGroup.
         */
        public Builder setHeight(ElementSize value) {
            getBuiltInstance().setProperty(OverflowProperties.HEIGHT, value);
            return this;
        }

        public Builder setVerticalOverflow(VerticalOverflow value) {
            getBuiltInstance().setProperty(OverflowProperties.VERTICAL_OVERFLOW, value);
            return this;
        }

        public Builder setHorizontalOverflow(HorizontalOverflow value) {
            getBuiltInstance().setProperty(OverflowProperties.HORIZONTAL_OVERFLOW, value);
            return this;
        }

        public Builder setContentRotation(Rotation value) {
            getBuiltInstance().setProperty(OverflowProperties.CONTENT_ROTATION, value);
            return this;
        }

        public Builder setVerticalAlignment(Alignment value) {
            getBuiltInstance().setProperty(VerticalAlignmentProperties.VERTICAL_ALIGNMENT, value);
            return this;
        }

        public Builder setHorizontalPosition(AlignmentInParent value) {
            getBuiltInstance().setProperty(HorizontalPositionProperties.HORIZONTAL_POSITION, value);
            return this;
        }
    }

    /**
     * Getters read through getProperty with the constants the builder writes; what comes back for
     * a property never set is decided by getProperty, not here.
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
     * Reads the content-flow key, matching what setVerticalPosition writes.
     */
    @Override
    public AlignmentInParent getVerticalPosition() {
        return getProperty(ContentFlowProperties.VERTICAL_POSITION);
    }

    @Override
    public ColumnsDefinition getColumnsDefinition() {
        return getProperty(ColumnProperties.COLUMNS_DEFINITION);
    }

    @Override
    public RoleType getRole() {
        return getProperty(AccessibilityProperties.ROLE);
    }

    @Override
    public ElementSize getHeight() {
        return getProperty(OverflowProperties.HEIGHT);
    }

    @Override
    public VerticalOverflow getVerticalOverflow() {
        return getProperty(OverflowProperties.VERTICAL_OVERFLOW);
    }

    @Override
    public HorizontalOverflow getHorizontalOverflow() {
        return getProperty(OverflowProperties.HORIZONTAL_OVERFLOW);
    }

    @Override
    public Rotation getContentRotation() {
        return getProperty(OverflowProperties.CONTENT_ROTATION);
    }

    @Override
    public Alignment getVerticalAlignment() {
        return getProperty(VerticalAlignmentProperties.VERTICAL_ALIGNMENT);
    }

    @Override
    public AlignmentInParent getHorizontalPosition() {
        return getProperty(HorizontalPositionProperties.HORIZONTAL_POSITION);
    }

    /**
     * Same creation hook as in Builder, declared on the variant itself; both return a new variant
     * with no properties set by this class.
     */
    @Override
    protected StaticContainerStyleVariant createInstance() {
        return new StaticContainerStyleVariant();
    }

    /**
     * The factory holds no fields, so this single shared instance serves every caller.
     */
    public static final BuilderFactory FACTORY = new BuilderFactory();

    /**
     * Private so instances come only from createInstance, that is, through a Builder.
     */
    private StaticContainerStyleVariant() {
    }

    /**
     * Static entry point that does the same as FACTORY.builder(parent); the parent style is handed
     * on to the base builder.
     */
    public static Builder builder(StaticContainerStyle parent) {
        return new Builder(parent);
    }
}
