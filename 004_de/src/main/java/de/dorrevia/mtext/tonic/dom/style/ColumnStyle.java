/*
 * Defines the style object for table columns. Typed getters read single properties from a store
 * held through AbstractColumnStyle, and the nested Builder writes the same keys into the instance
 * it builds. The supported property group names live in a static set, consulted by both the static
 * and the instance check. Compared with CellStyle, it adds column width but has no vertical
 * alignment or accessibility group. Instances are made only by createInstance, the Builder or the
 * shared FACTORY, because the constructor is private.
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
 * Only silences compiler warnings about unused members. It has no effect at runtime.
 */
@SuppressWarnings("unused")
public class ColumnStyle extends AbstractColumnStyle
        implements CommonPropertyGroup, BackgroundBorderPropertyGroup, PageBreakBorderPropertyGroup,
        TableColumnPropertyGroup {

    // region Property Group IDs
    private static final Set<String> PROPERTY_GROUPS = new HashSet<>();
    static {
        // Four names, one for each implemented group interface. A group missing from this set is
        // reported as unsupported even if getters for it exist.
        PROPERTY_GROUPS.add("CommonPropertyGroup");
        PROPERTY_GROUPS.add("BackgroundBorderPropertyGroup");
        PROPERTY_GROUPS.add("PageBreakBorderPropertyGroup");
        PROPERTY_GROUPS.add("TableColumnPropertyGroup");
    }

    /**
     * Static check from the same set. For example, "VerticalAlignmentPropertyGroup" gives false
     * for columns but true for CellStyle. A null id gives false.
     */
    public static boolean supportsPropertyGroup(final String propGroupId) {
        return PROPERTY_GROUPS.contains(propGroupId);
    }

    @Override
    public boolean isPropertyGroupSupported(String propGroupId) {
        // Uses the same set as supportsPropertyGroup, so both checks always agree.
        return PROPERTY_GROUPS.contains(propGroupId);
    }

    // endregion

    // region ContentElementStyle
    @Override
    public <T extends ContentElement> boolean isFor(T contentElement) {
        // True only for Column and its subclasses. A null element gives false, because instanceof
        // is false for null.
        return contentElement instanceof Column;
    }

    // region Hierarchical Access
    @Override
    public Iterable<Style<?>> getChildElementsStyles() {
        // Delegates unchanged to the superclass, with no column-specific filtering.
        return super.getChildElementsStyles();
    }

    @Override
    public Iterable<ColumnStyleVariant> getVariants() {
        // Exposes the superclass variants typed as ColumnStyleVariant, so callers need no cast.
        return super.getVariants();
    }

    // endregion
    // endregion

    // region CommonPropertyGroup
    @Override
    public String getAdditionalCssClasses() {
        // Each getter returns what getProperty yields for its constant, and the Builder setter of
        // the same name writes that constant. A renamed or swapped key would break the pairing
        // silently.
        return getProperty(CommonProperties.ADDITIONAL_CSS_CLASSES);
    }
    // endregion

    // region BackgroundBorderProperties Group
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
    // endregion

    // region PageBreakBorderPropertyGroup Group
    @Override
    public LineStyle getTopBorderAtPageBreak() {
        // Page-break borders are supported here as in CellStyle, and are read through the same
        // constants.
        return getProperty(PageBreakBorderProperties.TOP_BORDER_AT_PAGE_BREAK);
    }

    @Override
    public LineStyle getBottomBorderAtPageBreak() {
        return getProperty(PageBreakBorderProperties.BOTTOM_BORDER_AT_PAGE_BREAK);
    }
    // endregion

    // region TableColumnProperties Group
    @Override
    public ColumnWidth getColumnWidth() {
        // The only property here that CellStyle lacks. It is read like the others, so an unset
        // width comes back as whatever getProperty gives for a key never written.
        return getProperty(TableColumnProperties.COLUMN_WIDTH);
    }
    // endregion

    // region Construction
    @Override
    protected ColumnStyle createInstance() {
        // Overrides the base creation hook so that it yields a concrete, empty ColumnStyle.
        return new ColumnStyle();
    }

    /**
     * Private, so only this class and its nested Builder can create instances.
     */
    private ColumnStyle() {
    }
    // endregion

    // region Builder
    public static Builder builder() {
        // Returns a new builder on each call, so separate build chains never touch the same
        // instance.
        return new Builder();
    }

    /**
     * Fluent builder: each setter writes one property on the instance from getBuiltInstance and
     * returns this for chaining.
     */
    public static class Builder extends AbstractStyle.Builder<ColumnStyle, Builder, Column> {

        @Override
        protected ColumnStyle createInstance() {
            // Gives the base builder the concrete ColumnStyle to fill.
            return new ColumnStyle();
        }

        // region CommonProperties
        public Builder setAdditionalCssClasses(final String value) {
            // Values are stored exactly as passed, with no null or range check in this class.
            getBuiltInstance().setProperty(CommonProperties.ADDITIONAL_CSS_CLASSES, value);
            return this;
        }
        // endregion

        // region BackgroundBorderProperties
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
        // endregion

        // region PageBreakBorderProperties
        public Builder setTopBorderAtPageBreak(final LineStyle value) {
            getBuiltInstance().setProperty(PageBreakBorderProperties.TOP_BORDER_AT_PAGE_BREAK, value);
            return this;
        }

        public Builder setBottomBorderAtPageBreak(final LineStyle value) {
            getBuiltInstance().setProperty(PageBreakBorderProperties.BOTTOM_BORDER_AT_PAGE_BREAK, value);
            return this;
        }
        // endregion

        // region TableColumnProperties
        public Builder setColumnWidth(final ColumnWidth value) {
            // Width is written under the same constant that getColumnWidth reads.
            getBuiltInstance().setProperty(TableColumnProperties.COLUMN_WIDTH, value);
            return this;
        }
        // endregion

    }
    // endregion

    // region Factory
    public static class BuilderFactory
            extends AbstractStyle.BuilderFactory<ColumnStyle, Builder, Column> {

        @Override
        public Builder builder() {
            // Returns a new Builder on each call, so the shared FACTORY hands out independent
            // builders.
            return new Builder();
        }

    }
    // endregion

    // region Constants
    public static final BuilderFactory FACTORY = new BuilderFactory();
    // endregion

}
