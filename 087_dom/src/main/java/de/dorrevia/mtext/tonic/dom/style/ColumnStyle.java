/*
 * Describes the styling of a table column: common, background/border, page-break border and column
 * width properties. They are read through getters and written only through the nested Builder.
 * Each getter and setter pair shares one property key, so a value written by setX is the one getX
 * looks up. A static set of group names tells which property groups the style accepts. The static
 * block only fills that set and puts nothing into mDefaultsOverrides, unlike CellStyle.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.Column;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PageBreakBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PageBreakBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.TableColumnProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.TableColumnPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnWidth;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;

import java.util.HashSet;
import java.util.Set;

/**
 * The ColumnStyle class contains all the styling properties for a column.
 */
public class ColumnStyle extends AbstractColumnStyle implements CommonPropertyGroup, BackgroundBorderPropertyGroup,
                                                                PageBreakBorderPropertyGroup, TableColumnPropertyGroup {
    /**
     * Holds the simple names of the four group interfaces. It is filled once during class
     * initialization and then only read.
     */
    private static final Set<String> PROPERTY_GROUPS = new HashSet<String>();

    static {
        // Simple names only: "TableColumnPropertyGroup" is found and
        // "VerticalAlignmentPropertyGroup" is not, so a column style rejects vertical alignment.
        PROPERTY_GROUPS.add(CommonPropertyGroup.class.getSimpleName());
        PROPERTY_GROUPS.add(BackgroundBorderPropertyGroup.class.getSimpleName());
        PROPERTY_GROUPS.add(PageBreakBorderPropertyGroup.class.getSimpleName());
        PROPERTY_GROUPS.add(TableColumnPropertyGroup.class.getSimpleName());
    }

    /**
     * Static form of isPropertyGroupSupported for callers without an instance; both read the same
     * set.
     */
    public static boolean supportsPropertyGroup(String groupId) {
        return PROPERTY_GROUPS.contains(groupId);
    }

    @Override
    public boolean isPropertyGroupSupported(String groupId) {
        return PROPERTY_GROUPS.contains(groupId);
    }

    @Override
    public <T extends ContentElement> boolean isFor(T contentElement) {
        // True only for Column or a subclass of it; null gives false.
        return contentElement instanceof Column;
    }

    /**
     * Delegates to the superclass and only fixes the declared generic type.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Iterable<Style<?>> getChildElementsStyles() {
        return super.getChildElementsStyles();
    }

    /**
     * Typed as ColumnStyleVariant, so callers avoid casting each variant.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Iterable<ColumnStyleVariant> getVariants() {
        return super.getVariants();
    }

    /**
     * This getter and those below each read one key with getProperty, keyed like the Builder
     * setters.
     */
    @Override
    public String getAdditionalCssClasses() {
        return getProperty(CommonProperties.ADDITIONAL_CSS_CLASSES);
    }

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
    public LineStyle getTopBorderAtPageBreak() {
        return getProperty(PageBreakBorderProperties.TOP_BORDER_AT_PAGE_BREAK);
    }

    @Override
    public LineStyle getBottomBorderAtPageBreak() {
        return getProperty(PageBreakBorderProperties.BOTTOM_BORDER_AT_PAGE_BREAK);
    }

    /**
     * The only getter of the TableColumnPropertyGroup group, and the one property that CellStyle
     * has no accessor for.
     */
    @Override
    public ColumnWidth getColumnWidth() {
        return getProperty(TableColumnProperties.COLUMN_WIDTH);
    }

    /**
     * Fresh ColumnStyle for inherited code, needed because the constructor is private.
     */
    @Override
    protected ColumnStyle createInstance() {
        return new ColumnStyle();
    }

    private ColumnStyle() {
    }

    /**
     * Generic factory form, shared through FACTORY, for code that creates style builders without
     * naming ColumnStyle.
     */
    public static class BuilderFactory extends AbstractStyle.BuilderFactory<ColumnStyle, ColumnStyle.Builder, Column> {
        @Override
        public Builder builder() {
            return new Builder();
        }
    }

    public static final BuilderFactory FACTORY = new BuilderFactory();

    /**
     * Returns a new Builder on each call, so separate builds do not share state.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Setters write into the instance from getBuiltInstance and return this, so calls chain.
     */
    public static class Builder extends AbstractStyle.Builder<ColumnStyle, Builder, Column> {
        @Override
        protected ColumnStyle createInstance() {
            return new ColumnStyle();
        }

        public Builder setAdditionalCssClasses(String value) {
            getBuiltInstance().setProperty(CommonProperties.ADDITIONAL_CSS_CLASSES, value);
            return this;
        }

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

        public Builder setTopBorderAtPageBreak(LineStyle value) {
            getBuiltInstance().setProperty(PageBreakBorderProperties.TOP_BORDER_AT_PAGE_BREAK, value);
            return this;
        }

        public Builder setBottomBorderAtPageBreak(LineStyle value) {
            getBuiltInstance().setProperty(PageBreakBorderProperties.BOTTOM_BORDER_AT_PAGE_BREAK, value);
            return this;
        }

        /**
         * Sets the width that getColumnWidth reads; CellStyle.Builder has no matching setter.
         */
        public Builder setColumnWidth(ColumnWidth value) {
            getBuiltInstance().setProperty(TableColumnProperties.COLUMN_WIDTH, value);
            return this;
        }
    }
}
