/*
 * Defines a variant of a TableStyle: a style object tied to a parent TableStyle that carries
 * values for a subset of the table's property keys. It follows the same builder-and-getter pattern
 * as TableStyle. Each Builder setter writes into getBuiltInstance() under a group constant, and
 * the matching getter casts getProperty for that constant. A Builder cannot be made without a
 * parent style, which it passes to the base builder's constructor. Six groups are implemented; the
 * common and page-break-border groups are left out, and this class keeps no set of supported group
 * names of its own.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BidiProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BidiPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HorizontalPositionProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HorizontalPositionPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.OrphanWidowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.OrphanWidowPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TextDirection;

/**
 * Style variant for the {@link TableStyle}.
 */
public class TableStyleVariant
        extends AbstractStyleVariant<Table, TableStyle>
        implements BackgroundBorderPropertyGroup, ContentFlowPropertyGroup, OrphanWidowPropertyGroup,
        AccessibilityPropertyGroup, BidiPropertyGroup, HorizontalPositionPropertyGroup {

    /**
     * Factory form of builder creation that needs the parent TableStyle. Each call returns a new
     * Builder bound to the parent it was given.
     */
    public static class BuilderFactory extends
            AbstractStyleVariant.BuilderFactory<TableStyleVariant, Builder, Table, TableStyle> {

        @Override
        public Builder builder(final TableStyle parentStyle) {
            return new Builder(parentStyle);
        }
    }

    public static class Builder extends AbstractStyleVariant.Builder<TableStyleVariant, Builder, Table, TableStyle> {

        /**
         * Package-private, so code outside this package reaches it through the static
         * builder(parentStyle) or FACTORY. The parent is handed unchanged to the base builder.
         */
        Builder(final TableStyle parentStyle) {
            super(parentStyle);
        }

        @Override
        protected TableStyleVariant createInstance() {
            return new TableStyleVariant();
        }

        /**
         * Setters use the same key constants as TableStyle.Builder and return this for chaining.
         * There is no setAdditionalCssClasses and no page-break border setter here, matching the
         * groups the variant implements.
         */
        public Builder setBackgroundColor(final Color value) {
            getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_COLOR, value);
            return this;
        }

        public Builder setMargin(final Indents value) {
            getBuiltInstance().setProperty(BackgroundBorderProperties.MARGIN, value);
            return this;
        }

        public Builder setPadding(final Indents value) {
            getBuiltInstance().setProperty(BackgroundBorderProperties.PADDING, value);
            return this;
        }

        public Builder setBorder(final Borders value) {
            getBuiltInstance().setProperty(BackgroundBorderProperties.BORDER, value);
            return this;
        }

        public Builder setSpaceBefore(final Spacing value) {
            getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_BEFORE, value);
            return this;
        }

        public Builder setSpaceAfter(final Spacing value) {
            getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_AFTER, value);
            return this;
        }

        public Builder setBackgroundThroughSpacing(final BackgroundThroughSpacing value) {
            getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING, value);
            return this;
        }

        public Builder setKeepWithNext(final Boolean value) {
            getBuiltInstance().setProperty(ContentFlowProperties.KEEP_WITH_NEXT, value);
            return this;
        }

        public Builder setKeepWithPrevious(final Boolean value) {
            getBuiltInstance().setProperty(ContentFlowProperties.KEEP_WITH_PREVIOUS, value);
            return this;
        }

        public Builder setKeepTogether(final Boolean value) {
            getBuiltInstance().setProperty(ContentFlowProperties.KEEP_TOGETHER, value);
            return this;
        }

        public Builder setBreakBefore(final BreakType value) {
            getBuiltInstance().setProperty(ContentFlowProperties.BREAK_BEFORE, value);
            return this;
        }

        public Builder setBreakAfter(final BreakType value) {
            getBuiltInstance().setProperty(ContentFlowProperties.BREAK_AFTER, value);
            return this;
        }

        /**
         * Uses the ContentFlowProperties key, while setHorizontalPosition below writes the
         * HorizontalPositionProperties key. The two setters share the AlignmentInParent type, so
         * swapping them compiles but sets the wrong property.
         */
        public Builder setVerticalPosition(final AlignmentInParent value) {
            getBuiltInstance().setProperty(ContentFlowProperties.VERTICAL_POSITION, value);
            return this;
        }

        /**
         * The Integer is passed on unchecked, so any range rule is left to setProperty or later
         * readers.
         */
        public Builder setOrphans(final Integer value) {
            getBuiltInstance().setProperty(OrphanWidowProperties.ORPHANS, value);
            return this;
        }

        public Builder setWidows(final Integer value) {
            getBuiltInstance().setProperty(OrphanWidowProperties.WIDOWS, value);
            return this;
        }

        public Builder setRole(final RoleType value) {
            getBuiltInstance().setProperty(AccessibilityProperties.ROLE, value);
            return this;
        }

        public Builder setDirection(final TextDirection value) {
            getBuiltInstance().setProperty(BidiProperties.DIRECTION, value);
            return this;
        }

        public Builder setHorizontalPosition(final AlignmentInParent value) {
            getBuiltInstance().setProperty(HorizontalPositionProperties.HORIZONTAL_POSITION, value);
            return this;
        }
    }

    /**
     * Getters cast the raw getProperty value for their key. A value of another type under that key
     * would throw ClassCastException. Values written through this Builder's typed setters always
     * match.
     */
    @Override
    public Color getBackgroundColor() {
        return (Color) getProperty(BackgroundBorderProperties.BACKGROUND_COLOR);
    }

    @Override
    public Indents getMargin() {
        return (Indents) getProperty(BackgroundBorderProperties.MARGIN);
    }

    @Override
    public Indents getPadding() {
        return (Indents) getProperty(BackgroundBorderProperties.PADDING);
    }

    @Override
    public Borders getBorder() {
        return (Borders) getProperty(BackgroundBorderProperties.BORDER);
    }

    @Override
    public Spacing getSpaceBefore() {
        return (Spacing) getProperty(BackgroundBorderProperties.SPACE_BEFORE);
    }

    @Override
    public Spacing getSpaceAfter() {
        return (Spacing) getProperty(BackgroundBorderProperties.SPACE_AFTER);
    }

    @Override
    public BackgroundThroughSpacing getBackgroundThroughSpacing() {
        return (BackgroundThroughSpacing) getProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING);
    }

    @Override
    public Boolean getKeepWithNext() {
        return (Boolean) getProperty(ContentFlowProperties.KEEP_WITH_NEXT);
    }

    @Override
    public Boolean getKeepWithPrevious() {
        return (Boolean) getProperty(ContentFlowProperties.KEEP_WITH_PREVIOUS);
    }

    @Override
    public Boolean getKeepTogether() {
        return (Boolean) getProperty(ContentFlowProperties.KEEP_TOGETHER);
    }

    @Override
    public BreakType getBreakBefore() {
        return (BreakType) getProperty(ContentFlowProperties.BREAK_BEFORE);
    }

    @Override
    public BreakType getBreakAfter() {
        return (BreakType) getProperty(ContentFlowProperties.BREAK_AFTER);
    }

    @Override
    public AlignmentInParent getVerticalPosition() {
        return (AlignmentInParent) getProperty(ContentFlowProperties.VERTICAL_POSITION);
    }

    @Override
    public Integer getOrphans() {
        return (Integer) getProperty(OrphanWidowProperties.ORPHANS);
    }

    @Override
    public Integer getWidows() {
        return (Integer) getProperty(OrphanWidowProperties.WIDOWS);
    }

    @Override
    public RoleType getRole() {
        return (RoleType) getProperty(AccessibilityProperties.ROLE);
    }

    @Override
    public TextDirection getDirection() {
        return (TextDirection) getProperty(BidiProperties.DIRECTION);
    }

    @Override
    public AlignmentInParent getHorizontalPosition() {
        return (AlignmentInParent) getProperty(HorizontalPositionProperties.HORIZONTAL_POSITION);
    }

    /**
     * Returns a new variant from the private constructor and copies none of this variant's
     * properties.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected TableStyleVariant createInstance() {
        return new TableStyleVariant();
    }

    /**
     * Builders from FACTORY and from the static builder(parentStyle) are equivalent: both
     * construct a new Builder with the parent they were given.
     */
    public static final BuilderFactory FACTORY = new BuilderFactory();

    public static Builder builder(final TableStyle parentStyle) {
        return new Builder(parentStyle);
    }

    /**
     * Private; within this class, instances are created only by Builder.createInstance and
     * createInstance.
     */
    private TableStyleVariant() {
    }
}
