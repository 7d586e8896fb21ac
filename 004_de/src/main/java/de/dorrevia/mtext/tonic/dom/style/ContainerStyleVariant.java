package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.Container;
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
 * Style variant for a Container that combines seven property groups. Every value lives in the
 * inherited property store under a group constant, so each getter below pairs with exactly one
 * builder setter that uses the same key.
 */
public class ContainerStyleVariant extends AbstractStyleVariant<Container, ContainerStyle>
        implements BackgroundBorderPropertyGroup, ContentFlowPropertyGroup, ColumnPropertyGroup, AccessibilityPropertyGroup,
        OverflowPropertyGroup, VerticalAlignmentPropertyGroup, HorizontalPositionPropertyGroup {

    /**
     * Instances of {@link Builder} are used to create / manipulate instances of type {@link ContainerStyleVariant}. Attribute
     * value setters of the builder are used to replace the current value of a property.
     */
    public static class Builder
            extends AbstractStyleVariant.Builder<ContainerStyleVariant, ContainerStyleVariant.Builder, Container, ContainerStyle> {

        /**
         * Package-private, so code outside this package gets a builder through builder(parent) or
         * FACTORY. Both pass the owning ContainerStyle unchanged to the base builder.
         */
        Builder(ContainerStyle parent) {
            super(parent);
        }

        /**
         * Builder hook that supplies the empty instance the setters write into. The private
         * constructor means only code in this class can create one.
         */
        @Override
        protected ContainerStyleVariant createInstance() {
            return new ContainerStyleVariant();
        }

        /**
         * Sets the value of the property <code>backgroundColor</code> to the specified value.
         *
         * @param value the new value of the property <code>backgroundColor</code> or null to unset the property.
         * @return the builder instance (for fluent interface)
         */
        public ContainerStyleVariant.Builder setBackgroundColor(Color value) {
            // Each setter replaces the value stored for its key rather than merging with it, and
            // null unsets the property. Setters return this so calls can be chained in any order,
            // and the last write to a key wins.
            getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_COLOR, value);
            return this;
        }

        /**
         * Sets the value of the property <code>margin</code> to the specified value.
         *
         * @param value the new value of the property <code>margin</code> or null to unset the property.
         * @return the builder instance (for fluent interface)
         */
        public ContainerStyleVariant.Builder setMargin(Indents value) {
            getBuiltInstance().setProperty(BackgroundBorderProperties.MARGIN, value);
            return this;
        }

        /**
         * Sets the value of the property <code>padding</code> to the specified value.
         *
         * @param value the new value of the property <code>padding</code> or null to unset the property.
         * @return the builder instance (for fluent interface)
         */
        public ContainerStyleVariant.Builder setPadding(Indents value) {
            getBuiltInstance().setProperty(BackgroundBorderProperties.PADDING, value);
            return this;
        }

        /**
         * Sets the value of the property <code>border</code> to the specified value.
         *
         * @param value the new value of the property <code>border</code> or null to unset the property.
         * @return the builder instance (for fluent interface)
         */
        public ContainerStyleVariant.Builder setBorder(Borders value) {
            getBuiltInstance().setProperty(BackgroundBorderProperties.BORDER, value);
            return this;
        }

        /**
         * Sets the value of the property <code>spaceBefore</code> to the specified value.
         *
         * @param value the new value of the property <code>spaceBefore</code> or null to unset the property.
         * @return the builder instance (for fluent interface)
         */
        public ContainerStyleVariant.Builder setSpaceBefore(Spacing value) {
            getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_BEFORE, value);
            return this;
        }

        /**
         * Sets the value of the property <code>spaceAfter</code> to the specified value.
         *
         * @param value the new value of the property <code>spaceAfter</code> or null to unset the property.
         * @return the builder instance (for fluent interface)
         */
        public ContainerStyleVariant.Builder setSpaceAfter(Spacing value) {
            getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_AFTER, value);
            return this;
        }

        /**
         * Sets the value of the property <code>backgroundThroughSpacing</code> to the specified value.
         *
         * @param value the new value of the property <code>backgroundThroughSpacing</code> or null to unset the property.
         * @return the builder instance (for fluent interface)
         */
        public ContainerStyleVariant.Builder setBackgroundThroughSpacing(BackgroundThroughSpacing value) {
            getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING, value);
            return this;
        }

        /**
         * Sets the value of the property <code>keepWithNext</code> to the specified value.
         *
         * @param value the new value of the property <code>keepWithNext</code> or null to unset the property.
         * @return the builder instance (for fluent interface)
         */
        public ContainerStyleVariant.Builder setKeepWithNext(Boolean value) {
            getBuiltInstance().setProperty(ContentFlowProperties.KEEP_WITH_NEXT, value);
            return this;
        }

        /**
         * Sets the value of the property <code>keepWithPrevious</code> to the specified value.
         *
         * @param value the new value of the property <code>keepWithPrevious</code> or null to unset the property.
         * @return the builder instance (for fluent interface)
         */
        public ContainerStyleVariant.Builder setKeepWithPrevious(Boolean value) {
            getBuiltInstance().setProperty(ContentFlowProperties.KEEP_WITH_PREVIOUS, value);
            return this;
        }

        /**
         * Sets the value of the property <code>keepTogether</code> to the specified value.
         *
         * @param value the new value of the property <code>keepTogether</code> or null to unset the property.
         * @return the builder instance (for fluent interface)
         */
        public ContainerStyleVariant.Builder setKeepTogether(Boolean value) {
            getBuiltInstance().setProperty(ContentFlowProperties.KEEP_TOGETHER, value);
            return this;
        }

        /**
         * Sets the value of the property <code>breakBefore</code> to the specified value.
         *
         * @param value the new value of the property <code>breakBefore</code> or null to unset the property.
         * @return the builder instance (for fluent interface)
         */
        public ContainerStyleVariant.Builder setBreakBefore(BreakType value) {
            getBuiltInstance().setProperty(ContentFlowProperties.BREAK_BEFORE, value);
            return this;
        }

        /**
         * Sets the value of the property <code>breakAfter</code> to the specified value.
         *
         * @param value the new value of the property <code>breakAfter</code> or null to unset the property.
         * @return the builder instance (for fluent interface)
         */
        public ContainerStyleVariant.Builder setBreakAfter(BreakType value) {
            getBuiltInstance().setProperty(ContentFlowProperties.BREAK_AFTER, value);
            return this;
        }

        /**
         * Sets the value of the property <code>verticalPosition</code> to the specified value.
         *
         * @param value the new value of the property <code>verticalPosition</code> or null to unset the property.
         * @return the builder instance (for fluent interface)
         */
        public ContainerStyleVariant.Builder setVerticalPosition(AlignmentInParent value) {
            // verticalPosition and horizontalPosition share the AlignmentInParent type but use
            // keys from different groups. Swapping the constants would still compile but would
            // store the value under the wrong property.
            getBuiltInstance().setProperty(ContentFlowProperties.VERTICAL_POSITION, value);
            return this;
        }

        /**
         * Sets the value of the property <code>columnsDefinition</code> to the specified value.
         *
         * @param value the new value of the property <code>columnsDefinition</code> or null to unset the property.
         * @return the builder instance (for fluent interface)
         */
        public ContainerStyleVariant.Builder setColumnsDefinition(ColumnsDefinition value) {
            getBuiltInstance().setProperty(ColumnProperties.COLUMNS_DEFINITION, value);
            return this;
        }

        /**
         * Sets the value of the property <code>role</code> to the specified value.
         *
         * @param value the new value of the property <code>role</code> or null to unset the property.
         * @return the builder instance (for fluent interface)
         */
        public ContainerStyleVariant.Builder setRole(RoleType value) {
            getBuiltInstance().setProperty(AccessibilityProperties.ROLE, value);
            return this;
        }

        /**
         * Sets the value of the property <code>height</code> to the specified value.
         *
         * @param value the new value of the property <code>height</code> or null to unset the property.
         * @return the builder instance (for fluent interface)
         */
        public ContainerStyleVariant.Builder setHeight(ElementSize value) {
            getBuiltInstance().setProperty(OverflowProperties.HEIGHT, value);
            return this;
        }

        /**
         * Sets the value of the property <code>verticalOverflow</code> to the specified value.
         *
         * @param value the new value of the property <code>verticalOverflow</code> or null to unset the property.
         * @return the builder instance (for fluent interface)
         */
        public ContainerStyleVariant.Builder setVerticalOverflow(VerticalOverflow value) {
            getBuiltInstance().setProperty(OverflowProperties.VERTICAL_OVERFLOW, value);
            return this;
        }

        /**
         * Sets the value of the property <code>horizontalOverflow</code> to the specified value.
         *
         * @param value the new value of the property <code>horizontalOverflow</code> or null to unset the property.
         * @return the builder instance (for fluent interface)
         */
        public ContainerStyleVariant.Builder setHorizontalOverflow(HorizontalOverflow value) {
            getBuiltInstance().setProperty(OverflowProperties.HORIZONTAL_OVERFLOW, value);
            return this;
        }

        /**
         * Sets the value of the property <code>contentRotation</code> to the specified value.
         *
         * @param value the new value of the property <code>contentRotation</code> or null to unset the property.
         * @return the builder instance (for fluent interface)
         */
        public ContainerStyleVariant.Builder setContentRotation(Rotation value) {
            getBuiltInstance().setProperty(OverflowProperties.CONTENT_ROTATION, value);
            return this;
        }

        /**
         * Sets the value of the property <code>verticalAlignment</code> to the specified value.
         *
         * @param value the new value of the property <code>verticalAlignment</code> or null to unset the property.
         * @return the builder instance (for fluent interface)
         */
        public ContainerStyleVariant.Builder setVerticalAlignment(Alignment value) {
            // verticalAlignment (Alignment, vertical alignment group) is a different key from
            // verticalPosition (AlignmentInParent, content flow group).
            getBuiltInstance().setProperty(VerticalAlignmentProperties.VERTICAL_ALIGNMENT, value);
            return this;
        }

        /**
         * Sets the value of the property <code>horizontalPosition</code> to the specified value.
         *
         * @param value the new value of the property <code>horizontalPosition</code> or null to unset the property.
         * @return the builder instance (for fluent interface)
         */
        public ContainerStyleVariant.Builder setHorizontalPosition(AlignmentInParent value) {
            getBuiltInstance().setProperty(HorizontalPositionProperties.HORIZONTAL_POSITION, value);
            return this;
        }

    }

    /**
     * Each getter returns the stored value as the type its matching setter accepts. This holds
     * only while nothing else writes another type under that key; a null value is returned as null.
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
     * Returns Boolean rather than boolean, so a null result can be passed through. Callers that
     * unbox it must check for null first or get a NullPointerException.
     */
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
     * Variant-level copy hook, separate from the builder's createInstance but producing the same
     * empty instance.
     */
    @Override
    protected ContainerStyleVariant createInstance() {
        return new ContainerStyleVariant();
    }

    /**
     * Private, so instances come only from the createInstance hooks in this class.
     */
    private ContainerStyleVariant() {
        // intentionally empty
    }

    /**
     * Factory form of builder(parent), for code that is handed a BuilderFactory instead of calling
     * the static method.
     */
    public static class BuilderFactory
            extends AbstractStyleVariant.BuilderFactory<ContainerStyleVariant, ContainerStyleVariant.Builder, Container, ContainerStyle> {
        @Override
        public ContainerStyleVariant.Builder builder(ContainerStyle parent) {
            return new ContainerStyleVariant.Builder(parent);
        }
    }

    /**
     * One shared factory instance with no state of its own. Each builder(...) call still returns a
     * new Builder.
     */
    public static final ContainerStyleVariant.BuilderFactory FACTORY = new ContainerStyleVariant.BuilderFactory();

    /**
     * Returns a new Builder on every call; the parent style goes to the base builder unchanged.
     */
    public static ContainerStyleVariant.Builder builder(ContainerStyle parent) {
        return new ContainerStyleVariant.Builder(parent);
    }

}
