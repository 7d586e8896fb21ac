/*
 * Describes a variant of a cell style that is built against a parent CellStyle and carries a
 * subset of the cell properties. It supports the background/border, vertical alignment and
 * accessibility groups, but not the common or page-break border groups. So it has no CSS class or
 * page-break border accessors. Getters and builder setters use the same property keys as
 * CellStyle, so one key names a property in both. Instances are created only through Builder,
 * which receives the parent when it is constructed.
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

/**
 * The CellStyleVariant class contains all the styling properties for a cell.
 */
public class CellStyleVariant extends AbstractStyleVariant<Cell, CellStyle>
                                      implements BackgroundBorderPropertyGroup, VerticalAlignmentPropertyGroup,
                                                 AccessibilityPropertyGroup {

    /**
     * This getter and those below each read one key via getProperty, matching the Builder setter
     * of the same name.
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
    public Alignment getVerticalAlignment() {
        return getProperty(VerticalAlignmentProperties.VERTICAL_ALIGNMENT);
    }

    @Override
    public RoleType getRole() {
        return getProperty(AccessibilityProperties.ROLE);
    }

    /**
     * Returns a fresh variant for inherited code; the private constructor leaves no other way to
     * create one.
     */
    @Override
    protected CellStyleVariant createInstance() {
        return new CellStyleVariant();
    }

    private CellStyleVariant() {
    }

    /**
     * Generic factory form; unlike CellStyle.BuilderFactory, its builder method takes the parent
     * CellStyle.
     */
    public static class BuilderFactory extends AbstractStyleVariant.BuilderFactory<CellStyleVariant,
                                                       CellStyleVariant.Builder, Cell, CellStyle> {
        @Override
        public Builder builder(CellStyle parent) {
            return new Builder(parent);
        }
    }

    public static final BuilderFactory FACTORY = new BuilderFactory();

    /**
     * Public entry point for a variant builder. The Builder constructor is package-private, so
     * code outside this package goes through here or through FACTORY.
     */
    public static Builder builder(CellStyle parent) {
        return new Builder(parent);
    }

    public static class Builder extends AbstractStyleVariant.Builder<CellStyleVariant,
                                                Builder, Cell, CellStyle> {
        /**
         * Hands the parent to AbstractStyleVariant.Builder, which decides how the parent is used.
         */
        Builder(CellStyle parent) {
            super(parent);
        }

        @Override
        protected CellStyleVariant createInstance() {
            return new CellStyleVariant();
        }

        /**
         * Setters write into the instance under construction and return this for chaining; they
         * cover only the groups the variant implements.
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

        public Builder setVerticalAlignment(Alignment value) {
            getBuiltInstance().setProperty(VerticalAlignmentProperties.VERTICAL_ALIGNMENT, value);
            return this;
        }

        public Builder setRole(RoleType value) {
            getBuiltInstance().setProperty(AccessibilityProperties.ROLE, value);
            return this;
        }
    }
}
