/*
 * Defines a variant of a cell style: a separate property holder tied to a parent CellStyle. It is
 * read through typed getters and written through a nested Builder that receives the parent when it
 * is constructed. It covers the background and border, vertical alignment and accessibility
 * properties. It omits the common and page-break border groups that CellStyle offers. Instances
 * come only from createInstance or the Builder, reached through builder(parentStyle) or the shared
 * FACTORY, since the constructor is private.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.VerticalAlignmentProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.VerticalAlignmentPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Alignment;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;

public class CellStyleVariant extends AbstractStyleVariant<Cell, CellStyle>
        implements BackgroundBorderPropertyGroup, VerticalAlignmentPropertyGroup, AccessibilityPropertyGroup {

    // region BackgroundBorderProperties
    @Override
    public Color getBackgroundColor() {
        // Getters read the variant's own stored value, using the same constants as CellStyle, so a
        // variant and its parent keep each property under one identical key.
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
    // endregion

    // region VerticalAlignmentProperties
    @Override
    public Alignment getVerticalAlignment() {
        return getProperty(VerticalAlignmentProperties.VERTICAL_ALIGNMENT);
    }
    // endregion

    // region AccessibilityProperties
    @Override
    public RoleType getRole() {
        return getProperty(AccessibilityProperties.ROLE);
    }
    // endregion

    // region Build Instance
    @Override
    protected CellStyleVariant createInstance() {
        // Overrides the base creation hook so that it yields a concrete, empty CellStyleVariant.
        return new CellStyleVariant();
    }


    /**
     * Private, so only this class and its nested Builder create variants.
     */
    private CellStyleVariant() {
    }
    // endregion

    // region Builder
    public static Builder builder(CellStyle parentStyle) {
        // Every variant builder needs its parent style, which is handed straight to the base
        // builder. Nothing in this class checks it for null.
        return new Builder(parentStyle);
    }

    public static class Builder
            extends AbstractStyleVariant.Builder<CellStyleVariant, Builder, Cell, CellStyle> {

        /**
         * Package-private, so code outside this package must use builder(parentStyle) or FACTORY
         * to get a builder.
         */
        Builder(CellStyle parentStyle) {
            super(parentStyle);
        }

        /**
         * Gives the base variant builder the concrete instance that the setters fill.
         */
        @Override
        protected CellStyleVariant createInstance() {
            return new CellStyleVariant();
        }

        // region BackgroundBorderProperties
        public Builder setBackgroundColor(final Color value) {
            // Setters store the value unchecked on the variant being built and return this, so
            // calls can be chained.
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
        // endregion

        // region VerticalAlignmentProperties
        public Builder setVerticalAlignment(final Alignment value) {
            // Vertical alignment can be set per variant. Column variants cannot set it, because
            // ColumnStyle does not support this group.
            getBuiltInstance().setProperty(VerticalAlignmentProperties.VERTICAL_ALIGNMENT, value);
            return this;
        }
        // endregion

        // region AccessibilityProperties
        public Builder setRole(final RoleType value) {
            getBuiltInstance().setProperty(AccessibilityProperties.ROLE, value);
            return this;
        }
        // endregion

    }
    // endregion

    // region Factory
    public static class BuilderFactory
            extends AbstractStyleVariant.BuilderFactory<CellStyleVariant, CellStyleVariant.Builder,
                Cell, CellStyle> {

        @Override
        public CellStyleVariant.Builder builder(CellStyle parentStyle) {
            // Forwards the parent style to a new Builder on each call, so separately built
            // variants never share an instance.
            return new CellStyleVariant.Builder(parentStyle);
        }

    }
    // endregion

    // region Constants
    public static final BuilderFactory FACTORY = new BuilderFactory();
    // endregion

}
