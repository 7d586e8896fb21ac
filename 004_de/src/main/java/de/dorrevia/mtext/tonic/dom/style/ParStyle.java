/*
 * Defines the paragraph style, which applies to Par elements and carries properties from nine
 * property groups. These cover background and borders, page-break borders, content flow, orphans
 * and widows, case correction, alignment and indents, accessibility role and text direction. In
 * this class, values are written through the nested Builder, where each setter stores its value
 * under a constant from the matching Properties class. Each getter on the style reads back that
 * same constant. A fixed set of group names answers whether a group applies, both statically and
 * on an instance. New instances come from Builder, builder() or FACTORY, since the constructor is
 * private.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AlignIndentProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AlignIndentPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BidiProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BidiPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.OrphanWidowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.OrphanWidowPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PageBreakBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PageBreakBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.TextCorrectionProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.TextCorrectionPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Align;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.NextCaseCorrection;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tabs;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TextDirection;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;

import java.util.HashSet;
import java.util.Set;

/**
 * The simple name of each interface implemented here is listed in PROPERTY_GROUPS. Adding or
 * removing a group interface needs the matching change to that set, or isPropertyGroupSupported
 * will disagree with the type.
 */
public class ParStyle extends AbstractParStyle implements CommonPropertyGroup, BackgroundBorderPropertyGroup,
        PageBreakBorderPropertyGroup, ContentFlowPropertyGroup, OrphanWidowPropertyGroup, TextCorrectionPropertyGroup,
        AlignIndentPropertyGroup, AccessibilityPropertyGroup, BidiPropertyGroup
{
    /**
     * Hands out a new Builder on each call. Unlike the radio-group variant factory, it takes no
     * parent argument.
     */
    public static class BuilderFactory extends AbstractStyle.BuilderFactory<ParStyle, Builder, Par> {
        @Override
        public Builder builder() {
            return new Builder();
        }
    }

    /**
     * Every setter stores its value on the instance being built and returns the same Builder, so
     * calls can be chained.
     */
    public static class Builder extends AbstractStyle.Builder<ParStyle, Builder, Par> {
        @Override
        protected ParStyle createInstance() {
            return new ParStyle();
        }

        /**
         * Takes a plain String. Nothing here splits or checks the class names before storing them.
         */
        public Builder setAdditionalCssClasses(String value) {
            getBuiltInstance().setProperty(CommonProperties.ADDITIONAL_CSS_CLASSES, value);
            return this;
        }

        public Builder setBackgroundColor(Color value) {
            getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_COLOR, value);
            return this;
        }

        /**
         * Margin and padding both take an Indents value but are stored under the separate keys
         * MARGIN and PADDING, which getMargin and getPadding read.
         */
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

        /**
         * The spacing before and after uses the Spacing type rather than UnitValue, unlike the
         * indent setters further down.
         */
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
         * The page-break border setters take a LineStyle, not Borders, and belong to
         * PageBreakBorderProperties rather than the background-border group.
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
         * The keep flags take a boxed Boolean, the same type the matching getters return.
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

        /**
         * Break before and break after share the BreakType type but are stored under separate
         * keys.
         */
        public Builder setBreakBefore(BreakType value) {
            getBuiltInstance().setProperty(ContentFlowProperties.BREAK_BEFORE, value);
            return this;
        }

        public Builder setBreakAfter(BreakType value) {
            getBuiltInstance().setProperty(ContentFlowProperties.BREAK_AFTER, value);
            return this;
        }

        public Builder setVerticalPosition(AlignmentInParent value) {
            getBuiltInstance().setProperty(ContentFlowProperties.VERTICAL_POSITION, value);
            return this;
        }

        /**
         * Orphans and widows are stored as Integer values. This setter does no range check, so
         * zero or negative values pass straight to setProperty.
         */
        public Builder setOrphans(Integer value) {
            getBuiltInstance().setProperty(OrphanWidowProperties.ORPHANS, value);
            return this;
        }

        public Builder setWidows(Integer value) {
            getBuiltInstance().setProperty(OrphanWidowProperties.WIDOWS, value);
            return this;
        }

        public Builder setNextCaseCorrection(NextCaseCorrection value) {
            getBuiltInstance().setProperty(TextCorrectionProperties.NEXT_CASE_CORRECTION, value);
            return this;
        }

        public Builder setIgnoreCaseCorrection(Boolean value) {
            getBuiltInstance().setProperty(TextCorrectionProperties.IGNORE_CASE_CORRECTION, value);
            return this;
        }

        public Builder setAlign(Align value) {
            getBuiltInstance().setProperty(AlignIndentProperties.ALIGN, value);
            return this;
        }

        /**
         * The left, right and first indents each take a UnitValue under their own key in
         * AlignIndentProperties.
         */
        public Builder setLeftIndent(UnitValue value) {
            getBuiltInstance().setProperty(AlignIndentProperties.LEFT_INDENT, value);
            return this;
        }

        public Builder setRightIndent(UnitValue value) {
            getBuiltInstance().setProperty(AlignIndentProperties.RIGHT_INDENT, value);
            return this;
        }

        public Builder setFirstIndent(UnitValue value) {
            getBuiltInstance().setProperty(AlignIndentProperties.FIRST_INDENT, value);
            return this;
        }

        public Builder setLineSpacing(LineSpacing value) {
            getBuiltInstance().setProperty(AlignIndentProperties.LINE_SPACING, value);
            return this;
        }

        public Builder setTabs(Tabs value) {
            getBuiltInstance().setProperty(AlignIndentProperties.TABS, value);
            return this;
        }

        /**
         * The next style is named by a String, not given as a ParStyle object. This setter does
         * not check that a style with that name exists.
         */
        public Builder setNextStyle(String value) {
            getBuiltInstance().setProperty(AlignIndentProperties.NEXT_STYLE, value);
            return this;
        }

        /**
         * Stored as an Integer under ALLOW_VERTICAL_TRUNCATION in the align-indent group, not as a
         * Boolean like WRAP.
         */
        public Builder setAllowVerticalTruncation(Integer value) {
            getBuiltInstance().setProperty(AlignIndentProperties.ALLOW_VERTICAL_TRUNCATION, value);
            return this;
        }

        public Builder setWrap(Boolean value) {
            getBuiltInstance().setProperty(AlignIndentProperties.WRAP, value);
            return this;
        }

        /**
         * Role and direction are the only setters for the accessibility and bidi groups, and each
         * group has a single key here.
         */
        public Builder setRole(RoleType value) {
            getBuiltInstance().setProperty(AccessibilityProperties.ROLE, value);
            return this;
        }

        public Builder setDirection(TextDirection value) {
            getBuiltInstance().setProperty(BidiProperties.DIRECTION, value);
            return this;
        }
    }

    /**
     * Holds the simple names of the property group interfaces this class implements. It is filled
     * once in the static block below, and the code here only reads it afterwards.
     */
    private static final Set<String> PROPERTY_GROUPS = new HashSet<>();

    static {
        // Nine names, one for each implemented group interface. The strings must match exactly,
        // because lookup relies on String equality and hashing.
        PROPERTY_GROUPS.add("CommonPropertyGroup");
        PROPERTY_GROUPS.add("BackgroundBorderPropertyGroup");
        PROPERTY_GROUPS.add("PageBreakBorderPropertyGroup");
        PROPERTY_GROUPS.add("ContentFlowPropertyGroup");
        PROPERTY_GROUPS.add("OrphanWidowPropertyGroup");
        PROPERTY_GROUPS.add("TextCorrectionPropertyGroup");
        PROPERTY_GROUPS.add("AlignIndentPropertyGroup");
        PROPERTY_GROUPS.add("AccessibilityPropertyGroup");
        PROPERTY_GROUPS.add("BidiPropertyGroup");
    }

    /**
     * Static form, usable before any ParStyle exists. Lookup is exact and case-sensitive:
     * "BidiPropertyGroup" gives true, while "bidiPropertyGroup" or a package-qualified name gives
     * false. Null also gives false, because HashSet.contains accepts null.
     */
    public static boolean supportsPropertyGroup(String groupId) {
        return PROPERTY_GROUPS.contains(groupId);
    }

    /**
     * Reads the same set as supportsPropertyGroup, so the instance and static answers agree for
     * every groupId.
     */
    @Override
    public boolean isPropertyGroupSupported(String groupId) {
        return PROPERTY_GROUPS.contains(groupId);
    }

    /**
     * True for a Par and for any subclass of Par. A null argument gives false, since instanceof is
     * false for null.
     */
    @Override
    public <T extends ContentElement> boolean isFor(T contentElement) {
        return contentElement instanceof Par;
    }

    @Override
    public Iterable<Style<?>> getChildElementsStyles() {
        return super.getChildElementsStyles();
    }

    /**
     * Delegates to the superclass and declares the element type as ParStyleVariant for callers
     * that hold a ParStyle.
     */
    @Override
    public Iterable<ParStyleVariant> getVariants() {
        return super.getVariants();
    }

    /**
     * The getters read the same constants that the Builder setters write. There are 31 of each,
     * and they pair one to one.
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

    /**
     * Returns the stored Integer as it is, with no default applied by this getter.
     */
    @Override
    public Integer getOrphans() {
        return getProperty(OrphanWidowProperties.ORPHANS);
    }

    @Override
    public Integer getWidows() {
        return getProperty(OrphanWidowProperties.WIDOWS);
    }

    @Override
    public NextCaseCorrection getNextCaseCorrection() {
        return getProperty(TextCorrectionProperties.NEXT_CASE_CORRECTION);
    }

    @Override
    public Boolean getIgnoreCaseCorrection() {
        return getProperty(TextCorrectionProperties.IGNORE_CASE_CORRECTION);
    }

    @Override
    public Align getAlign() {
        return getProperty(AlignIndentProperties.ALIGN);
    }

    @Override
    public UnitValue getLeftIndent() {
        return getProperty(AlignIndentProperties.LEFT_INDENT);
    }

    @Override
    public UnitValue getRightIndent() {
        return getProperty(AlignIndentProperties.RIGHT_INDENT);
    }

    @Override
    public UnitValue getFirstIndent() {
        return getProperty(AlignIndentProperties.FIRST_INDENT);
    }

    @Override
    public LineSpacing getLineSpacing() {
        return getProperty(AlignIndentProperties.LINE_SPACING);
    }

    @Override
    public Tabs getTabs() {
        return getProperty(AlignIndentProperties.TABS);
    }

    /**
     * Returns the name string given to setNextStyle, not a resolved style.
     */
    @Override
    public String getNextStyle() {
        return getProperty(AlignIndentProperties.NEXT_STYLE);
    }

    @Override
    public Integer getAllowVerticalTruncation() {
        return getProperty(AlignIndentProperties.ALLOW_VERTICAL_TRUNCATION);
    }

    @Override
    public Boolean getWrap() {
        return getProperty(AlignIndentProperties.WRAP);
    }

    @Override
    public RoleType getRole() {
        return getProperty(AccessibilityProperties.ROLE);
    }

    @Override
    public TextDirection getDirection() {
        return getProperty(BidiProperties.DIRECTION);
    }

    /**
     * Overrides the base-class hook. Like Builder.createInstance, it creates the new ParStyle
     * through the private constructor.
     */
    @Override
    protected ParStyle createInstance() {
        return new ParStyle();
    }

    /**
     * Shared factory. BuilderFactory declares no fields of its own, so one instance serves all
     * callers.
     */
    public static final BuilderFactory FACTORY = new BuilderFactory();

    /**
     * Private, so new styles come only from code in this class, such as Builder or createInstance.
     */
    private ParStyle() {
    }

    /**
     * Gives the same result as FACTORY.builder(): a fresh Builder on each call.
     */
    public static Builder builder() {
        return new Builder();
    }
}
