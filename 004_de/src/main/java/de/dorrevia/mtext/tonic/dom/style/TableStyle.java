/*
 * Defines the style type that applies to Table content elements. It stores each value under a
 * property key from one of eight property groups and reads it back through typed getters.
 * Instances come from the nested Builder: builder() or FACTORY.builder() returns a new Builder.
 * That Builder's createInstance makes the object, and every chained setter writes into it through
 * getBuiltInstance().setProperty. Each getter casts whatever getProperty returns for the same key
 * constant, so setters and getters pair up only through those shared constants. Class
 * initialization records the supported group names and registers the TableStyle defaults overrides
 * before any instance can be made.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BidiProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BidiPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HorizontalPositionProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HorizontalPositionPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.OrphanWidowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.OrphanWidowPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PageBreakBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PageBreakBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TextDirection;

import java.util.HashSet;
import java.util.Set;

/**
 * Style for use with the {@link Table} content element.
 */
public class TableStyle
        extends AbstractTableStyle
        implements CommonPropertyGroup, BackgroundBorderPropertyGroup, PageBreakBorderPropertyGroup,
        ContentFlowPropertyGroup, OrphanWidowPropertyGroup, AccessibilityPropertyGroup, BidiPropertyGroup,
        HorizontalPositionPropertyGroup {

    /**
     * Wraps builder creation in an object that can be passed around, as FACTORY does. Each call to
     * builder() returns a new Builder object, exactly as the static TableStyle.builder() does.
     */
    public static class BuilderFactory extends AbstractStyle.BuilderFactory<TableStyle, TableStyle.Builder, Table> {

        @Override
        public Builder builder() {
            return new Builder();
        }
    }

    /**
     * Every setter writes one property into the instance returned by getBuiltInstance() and
     * returns this, so calls can be chained. Calling the same setter twice hands both values to
     * setProperty under the same key, the later call last.
     */
    public static class Builder extends AbstractStyle.Builder<TableStyle, Builder, Table> {

        @Override
        protected TableStyle createInstance() {
            return new TableStyle();
        }

        /**
         * Writes the common group's key, read back by getAdditionalCssClasses.
         * TableStyleVariant.Builder has no counterpart, because the variant does not implement the
         * common group.
         */
        public Builder setAdditionalCssClasses(final String value) {
            getBuiltInstance().setProperty(CommonProperties.ADDITIONAL_CSS_CLASSES, value);
            return this;
        }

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

        /**
         * The two page-break border setters exist only for the table style itself.
         * TableStyleVariant does not implement the page-break border group and offers no setter
         * for these keys.
         */
        public Builder setTopBorderAtPageBreak(final LineStyle value) {
            getBuiltInstance().setProperty(PageBreakBorderProperties.TOP_BORDER_AT_PAGE_BREAK, value);
            return this;
        }

        public Builder setBottomBorderAtPageBreak(final LineStyle value) {
            getBuiltInstance().setProperty(PageBreakBorderProperties.BOTTOM_BORDER_AT_PAGE_BREAK, value);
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
         * Vertical and horizontal position share the AlignmentInParent type but go to different
         * keys. This one goes under ContentFlowProperties and setHorizontalPosition under
         * HorizontalPositionProperties. Swapping the two setters therefore compiles and sets the
         * wrong property.
         */
        public Builder setVerticalPosition(final AlignmentInParent value) {
            getBuiltInstance().setProperty(ContentFlowProperties.VERTICAL_POSITION, value);
            return this;
        }

        /**
         * Orphans and widows take a boxed Integer. No range or null check is done here; the value
         * goes straight to setProperty.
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
     * Holds the simple class names of the eight group interfaces in the implements clause. It is
     * filled only in the static block below, and both supportsPropertyGroup and
     * isPropertyGroupSupported read it.
     */
    private static final Set<String> PROPERTY_GROUPS = new HashSet<>();

    static {
        // Names are stored without their package. For example, "BidiPropertyGroup" is found, but
        // "de.dorrevia.mtext.tonic.dom.style.propgroup.BidiPropertyGroup" is not. A group added to
        // the implements clause must also be added here, or both lookups will report it as
        // unsupported.
        PROPERTY_GROUPS.add(CommonPropertyGroup.class.getSimpleName());
        PROPERTY_GROUPS.add(BackgroundBorderPropertyGroup.class.getSimpleName());
        PROPERTY_GROUPS.add(PageBreakBorderPropertyGroup.class.getSimpleName());
        PROPERTY_GROUPS.add(ContentFlowPropertyGroup.class.getSimpleName());
        PROPERTY_GROUPS.add(OrphanWidowPropertyGroup.class.getSimpleName());
        PROPERTY_GROUPS.add(AccessibilityPropertyGroup.class.getSimpleName());
        PROPERTY_GROUPS.add(BidiPropertyGroup.class.getSimpleName());
        PROPERTY_GROUPS.add(HorizontalPositionPropertyGroup.class.getSimpleName());

        // Puts this class's defaults overrides into the inherited mDefaultsOverrides map, keyed by
        // TableStyle.class. This runs once, during class initialization.
        mDefaultsOverrides.put(TableStyle.class,
                               new TableStyleDefaultsOverrides().createDefaultsOverrides());
    }

    /**
     * Static form of the check, usable without an instance. It always agrees with
     * isPropertyGroupSupported because both read the same PROPERTY_GROUPS set.
     */
    public static boolean supportsPropertyGroup(final String propertyGroup) {
        return PROPERTY_GROUPS.contains(propertyGroup);
    }

    @Override
    public boolean isPropertyGroupSupported(final String propertyGroup) {
        return PROPERTY_GROUPS.contains(propertyGroup);
    }

    /**
     * instanceof is false for null, so a null element returns false instead of throwing.
     * Subclasses of Table match as well.
     */
    @Override
    public <T extends ContentElement> boolean isFor(T contentElement) {
        return contentElement instanceof Table;
    }

    /**
     * This override and getVariants below only delegate to the superclass and add no behaviour of
     * their own.
     */
    @Override
    public Iterable<Style<?>> getChildElementsStyles() {
        return super.getChildElementsStyles();
    }

    @Override
    public Iterable<TableStyleVariant> getVariants() {
        return super.getVariants();
    }

    /**
     * Each getter casts the raw getProperty result for its key. A value of another type stored
     * under that key would make the cast throw ClassCastException. Values written through the
     * typed Builder setters always match their getter's type.
     */
    @Override
    public String getAdditionalCssClasses() {
        return (String) getProperty(CommonProperties.ADDITIONAL_CSS_CLASSES);
    }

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
    public LineStyle getTopBorderAtPageBreak() {
        return (LineStyle) getProperty(PageBreakBorderProperties.TOP_BORDER_AT_PAGE_BREAK);
    }

    @Override
    public LineStyle getBottomBorderAtPageBreak() {
        return (LineStyle) getProperty(PageBreakBorderProperties.BOTTOM_BORDER_AT_PAGE_BREAK);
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
     * Instance-level counterpart of Builder.createInstance. It returns a new TableStyle from the
     * private constructor and copies none of this instance's properties.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected TableStyle createInstance() {
        return new TableStyle();
    }

    /**
     * Private, so code outside this class gets instances through Builder or createInstance.
     */
    private TableStyle() {

    }

    /**
     * Starting point for building a table style: chain setters on the returned Builder, which
     * holds its own instance under construction.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Shared factory whose builder() returns a new Builder on each call, equivalent to calling the
     * static builder().
     */
    public static final BuilderFactory FACTORY = new BuilderFactory();
}
