/*
 * Defines the style object for table cells. Each typed getter reads one property key from a store
 * inherited through AbstractCellStyle, and the nested Builder setter of the same name writes that
 * key into the instance being built. The five supported property group names sit in a static set,
 * which answers both a static check, usable before any instance exists, and a per-instance check.
 * Instances come only from createInstance, the Builder or the shared FACTORY, because the
 * constructor is private. When the class initialises, cell defaults overrides are put into
 * mDefaultsOverrides under the key CellStyle.class.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PageBreakBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PageBreakBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.VerticalAlignmentProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.VerticalAlignmentPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Alignment;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;

import java.util.HashSet;
import java.util.Set;

/**
 * Each implemented group interface pairs with one name in PROPERTY_GROUPS. If an interface is
 * added here without adding its name to the set, isPropertyGroupSupported still reports that group
 * as unsupported.
 */
public class CellStyle extends AbstractCellStyle implements CommonPropertyGroup, BackgroundBorderPropertyGroup,
        PageBreakBorderPropertyGroup, VerticalAlignmentPropertyGroup, AccessibilityPropertyGroup {

    // region Property Group IDs
    private static final Set<String> PROPERTY_GROUPS = new HashSet<>();
    static {
        // The names are plain strings compared with equals, so a caller's group id must match
        // exactly, including case. The set is filled once in this static block, and nothing in
        // this class changes it afterwards.
        PROPERTY_GROUPS.add("CommonPropertyGroup");
        PROPERTY_GROUPS.add("BackgroundBorderPropertyGroup");
        PROPERTY_GROUPS.add("PageBreakBorderPropertyGroup");
        PROPERTY_GROUPS.add("VerticalAlignmentPropertyGroup");
        PROPERTY_GROUPS.add("AccessibilityPropertyGroup");
    }

    /**
     * Static form of the check, for when only the class is known. For example,
     * "TableColumnPropertyGroup" gives false here, while ColumnStyle accepts it. A null id gives
     * false, because no null was added to the set.
     */
    public static boolean supportsPropertyGroup(final String propGroupId) {
        return PROPERTY_GROUPS.contains(propGroupId);
    }

    /**
     * Answers from the same set as supportsPropertyGroup, so the static and instance checks cannot
     * disagree.
     */
    @Override
    public boolean isPropertyGroupSupported(String propGroupId) {
        return PROPERTY_GROUPS.contains(propGroupId);
    }

    // endregion

    // region ContentElementStyle
    @Override
    public <T extends ContentElement> boolean isFor(T contentElement) {
        // True for Cell and any subclass of Cell. A null element gives false, since instanceof is
        // false for null.
        return contentElement instanceof Cell;
    }

    // region Hierarchical Access
    @Override
    public Iterable<Style<?>> getChildElementsStyles() {
        // Delegates unchanged to the superclass, with no cell-specific filtering of child styles.
        return super.getChildElementsStyles();
    }

    @Override
    public Iterable<CellStyleVariant> getVariants() {
        // Returns the superclass variants typed as CellStyleVariant, so callers iterate them
        // without casting.
        return super.getVariants();
    }
    // endregion
    // endregion

    // region CommonPropertyGroup
    @Override
    public String getAdditionalCssClasses() {
        // Each getter returns what getProperty yields for its constant. The matching Builder
        // setter writes through the same constant, so a getter and setter pair must keep using one
        // identical key.
        return getProperty(CommonProperties.ADDITIONAL_CSS_CLASSES);
    }
    // endregion

    // region BackgroundBorderProperties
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

    // region PageBreakBorderProperties
    @Override
    public LineStyle getTopBorderAtPageBreak() {
        // The page-break border group is not implemented by CellStyleVariant, so a variant has no
        // setter for these two values; only the style itself carries them.
        return getProperty(PageBreakBorderProperties.TOP_BORDER_AT_PAGE_BREAK);
    }

    @Override
    public LineStyle getBottomBorderAtPageBreak() {
        return getProperty(PageBreakBorderProperties.BOTTOM_BORDER_AT_PAGE_BREAK);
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

    // region Construction
    @Override
    protected CellStyle createInstance() {
        // Overrides the superclass creation hook so that it yields a concrete, empty CellStyle
        // rather than a base type.
        return new CellStyle();
    }

    /**
     * Private, so only this class and its nested Builder (which as a nested class may call it) can
     * create instances.
     */
    private CellStyle() {}
    // endregion

    // region Builder
    public static Builder builder() {
        // Returns a new builder on each call, so chained setters from separate calls never act on
        // the same instance.
        return new Builder();
    }

    /**
     * Fluent builder: each setter stores one property on the instance from getBuiltInstance and
     * returns this, so calls can be chained.
     */
    public static class Builder
            extends AbstractStyle.Builder<CellStyle, Builder, Cell> {

        @Override
        protected CellStyle createInstance() {
            // Supplies the base builder with the concrete CellStyle that the setters below fill.
            return new CellStyle();
        }

        // region CommonProperties
        public Builder setAdditionalCssClasses(final String value) {
            // Values are passed on exactly as given. No null or range check is made here.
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

        // region VerticalAlignmentProperties
        public Builder setVerticalAlignment(final Alignment value) {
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
            extends AbstractStyle.BuilderFactory<CellStyle, CellStyle.Builder, Cell> {

        /**
         * Returns a new Builder on each call, so the single shared FACTORY can hand out builders
         * that do not interfere with each other.
         */
        @Override
        public CellStyle.Builder builder() {
            return new CellStyle.Builder();
        }

    }
    // endregion

    // region Constants
    static {
        // add defaults overrides
        mDefaultsOverrides.put(CellStyle.class, new CellStyleDefaultsOverrides().createDefaultsOverrides());
    }

    /**
     * Static initialisers run in textual order, so the defaults-overrides registration in the
     * block above has already run when FACTORY is assigned. The factory holds no state of its own
     * in this class.
     */
    public static final BuilderFactory FACTORY = new BuilderFactory();
    // endregion

}
