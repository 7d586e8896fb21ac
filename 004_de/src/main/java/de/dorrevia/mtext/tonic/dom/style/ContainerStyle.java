/*
 * Defines the style applied to Container elements, built from ten property groups covering
 * borders, page breaks, content flow, regions, columns, accessibility, overflow and positioning.
 * Values are written through the fluent nested Builder, which calls setProperty with a group's
 * property key on the instance it is building. The matching getter reads that same key back
 * through getProperty, so each setter and getter pair shares one key. The static PROPERTY_GROUPS
 * set answers the questions about which groups are supported. The constructor is private, so new
 * instances come only from code inside this class, such as the createInstance overrides.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ColumnProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ColumnPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HorizontalPositionProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HorizontalPositionPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.OverflowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.OverflowPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PageBreakBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PageBreakBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.RegionProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.RegionPropertyGroup;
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
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Region;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Rotation;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.VerticalOverflow;

import java.util.HashSet;
import java.util.Set;

/**
 * Each implemented group interface contributes getters, and every getter here is a one-line
 * getProperty lookup. A group added to this implements list also needs its name added to
 * PROPERTY_GROUPS, or the support checks will report it as unsupported.
 */
public class ContainerStyle extends AbstractStyle<Container> implements CommonPropertyGroup,
        BackgroundBorderPropertyGroup, PageBreakBorderPropertyGroup, ContentFlowPropertyGroup, RegionPropertyGroup,
        ColumnPropertyGroup, AccessibilityPropertyGroup, OverflowPropertyGroup, VerticalAlignmentPropertyGroup,
        HorizontalPositionPropertyGroup {

    /**
     * Holds the simple names of the ten implemented group interfaces as plain strings. Lookups are
     * exact and case-sensitive, so "CommonPropertyGroup" matches but "commonPropertyGroup" or a
     * fully qualified name does not.
     */
    private static final Set<String> PROPERTY_GROUPS = new HashSet<>();

    static {
        // The set is filled once when the class initialises. Because a HashSet has no order, the
        // order of these add calls has no effect on the results.
        PROPERTY_GROUPS.add("CommonPropertyGroup");
        PROPERTY_GROUPS.add("BackgroundBorderPropertyGroup");
        PROPERTY_GROUPS.add("PageBreakBorderPropertyGroup");
        PROPERTY_GROUPS.add("ContentFlowPropertyGroup");
        PROPERTY_GROUPS.add("RegionPropertyGroup");
        PROPERTY_GROUPS.add("ColumnPropertyGroup");
        PROPERTY_GROUPS.add("AccessibilityPropertyGroup");
        PROPERTY_GROUPS.add("OverflowPropertyGroup");
        PROPERTY_GROUPS.add("VerticalAlignmentPropertyGroup");
        PROPERTY_GROUPS.add("HorizontalPositionPropertyGroup");
    }

    /**
     * Creates a new Builder on every call, so two callers never share one builder's state.
     */
    public static class BuilderFactory
            extends AbstractStyle.BuilderFactory<ContainerStyle, Builder, Container> {

        @Override
        public Builder builder() {
            return new Builder();
        }

    }

    /**
     * Each setter stores its argument under a single property key and returns this, so calls
     * chain, for example builder().setMargin(m).setPadding(p). No setter checks its value or
     * clears any other key.
     */
    public static class Builder extends AbstractStyle.Builder<ContainerStyle, Builder, Container> {

        @Override
        protected ContainerStyle createInstance() {
            return new ContainerStyle();
        }

        public Builder setAdditionalCssClasses(String value) {
            // The class string is stored as given, with no splitting into separate names or checks
            // on its content.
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

        /**
         * The top and bottom page-break borders are separate LineStyle keys, so setting one leaves
         * the other as it was.
         */
        public Builder setTopBorderAtPageBreak(LineStyle value) {
            getBuiltInstance().setProperty(PageBreakBorderProperties.TOP_BORDER_AT_PAGE_BREAK, value);
            return this;
        }

        public Builder setBottomBorderAtPageBreak(LineStyle value) {
            getBuiltInstance().setProperty(PageBreakBorderProperties.BOTTOM_BORDER_AT_PAGE_BREAK, value);
            return this;
        }

        /**
         * The three keep flags are boxed Booleans stored under independent keys, so a style may
         * set any combination of them.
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
         * This setter and setHorizontalPosition both take AlignmentInParent but write keys from
         * different groups, ContentFlowProperties and HorizontalPositionProperties. Setting one
         * never affects the other.
         */
        public Builder setVerticalPosition(AlignmentInParent value) {
            getBuiltInstance().setProperty(ContentFlowProperties.VERTICAL_POSITION, value);
            return this;
        }

        /**
         * The region reference string and the Region object use separate keys. Setting one does
         * not clear the other, so both can be present on the same style.
         */
        public Builder setRegionRef(String value) {
            getBuiltInstance().setProperty(RegionProperties.REGION_REF, value);
            return this;
        }

        public Builder setRegion(Region value) {
            getBuiltInstance().setProperty(RegionProperties.REGION, value);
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
         * Height is stored in the overflow group together with the overflow modes and content
         * rotation, not in a sizing group of its own.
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

        /**
         * Vertical alignment uses the Alignment type and a different key from setVerticalPosition.
         * Setting one has no effect on the other.
         */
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
     * A single shared factory instance. Each call to its builder() still returns a new Builder,
     * the same as calling the static builder() method.
     */
    public static final BuilderFactory FACTORY = new BuilderFactory();

    /**
     * Gives the same answer as isPropertyGroupSupported but needs no instance. For example,
     * "RegionPropertyGroup" gives true and "TextPropertyGroup" gives false, because only the ten
     * names above are in the set.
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
        return (contentElement instanceof Container);
    }

    @Override
    public Iterable<Style<?>> getChildElementsStyles() {
        return super.getChildElementsStyles();
    }

    @Override
    public Iterable<ContainerStyleVariant> getVariants() {
        return super.getVariants();
    }

    @Override
    public String getAdditionalCssClasses() {
        // Every getter below follows the same pattern: it returns what getProperty gives for the
        // same key the matching Builder setter wrote. The result for a key that was never set is
        // decided in AbstractStyle, not here.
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

    @Override
    public Boolean getKeepWithNext() {
        // Returns the boxed Boolean exactly as getProperty gives it. Callers that unbox it to a
        // primitive take on whatever getProperty returns for a key that was never set.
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
        // Reads the content-flow key. getHorizontalPosition reads a different group's key, even
        // though both return the same AlignmentInParent type.
        return getProperty(ContentFlowProperties.VERTICAL_POSITION);
    }

    @Override
    public String getRegionRef() {
        // Reads only the reference string. A Region object set through setRegion is not consulted
        // here.
        return getProperty(RegionProperties.REGION_REF);
    }

    @Override
    public Region getRegion() {
        return getProperty(RegionProperties.REGION);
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
        // Height is read from the overflow group, the same group as getVerticalOverflow,
        // getHorizontalOverflow and getContentRotation.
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

    @Override
    protected ContainerStyle createInstance() {
        return new ContainerStyle();
    }

    /**
     * Being private, this keeps outside code from calling new ContainerStyle(). Instances must be
     * made through builder(), FACTORY or the createInstance hooks.
     */
    private ContainerStyle() {
    }

    /**
     * Works the same as FACTORY.builder(). Each call starts a new Builder around its own new
     * instance.
     */
    public static Builder builder() {
        return new Builder();
    }

}
