/*
 * Defines the style for StaticContainer elements: a typed property store whose keys come from nine
 * property groups. A Builder gets a fresh instance through createInstance, and each setter writes
 * one key into it through setProperty on getBuiltInstance, then returns itself for chaining. The
 * style's getters read the same keys back through getProperty, so each setter/getter pair shares
 * one property constant. A static set of group names, filled once when the class initialises,
 * answers both the static supportsPropertyGroup and the instance isPropertyGroupSupported.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.StaticContainer;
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
import de.dorrevia.mtext.tonic.dom.style.proptypes.Region;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Rotation;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.VerticalOverflow;

import java.util.HashSet;
import java.util.Set;

/**
 * Implements nine group interfaces, and the static block registers one name for each of them,
 * using the interface's simple name. A new group needs all three steps: implement its interface,
 * add a getter and a Builder setter for each key, and register its name below. If the name is left
 * out, the support checks report false even though the getters work.
 */
public class StaticContainerStyle extends AbstractStyle<StaticContainer> implements CommonPropertyGroup,
        BackgroundBorderPropertyGroup, ContentFlowPropertyGroup, RegionPropertyGroup, ColumnPropertyGroup,
        AccessibilityPropertyGroup, OverflowPropertyGroup, VerticalAlignmentPropertyGroup,
        HorizontalPositionPropertyGroup
{
    /**
     * Each builder() call returns a new Builder, so callers sharing FACTORY never share builder
     * state.
     */
    public static class BuilderFactory extends AbstractStyle.BuilderFactory<StaticContainerStyle, Builder, StaticContainer>
    {
        @Override
        public Builder builder()
        {
            return new Builder();
        }
    }

    /**
     * Every setter writes straight into the instance from getBuiltInstance and returns this, so
     * calls can be chained. A later call for the same key goes to setProperty again with the new
     * value.
     */
    public static class Builder extends AbstractStyle.Builder<StaticContainerStyle, Builder, StaticContainer>
    {
        @Override
        protected StaticContainerStyle createInstance()
        {
            return new StaticContainerStyle();
        }

        /**
         * The string is stored exactly as given; this method neither splits nor checks it.
         */
        public Builder setAdditionalCssClasses(String value)
        {
            getBuiltInstance().setProperty(CommonProperties.ADDITIONAL_CSS_CLASSES, value);
            return this;
        }

        public Builder setBackgroundColor(Color value)
        {
            getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_COLOR, value);
            return this;
        }

        /**
         * Margin and padding take the same Indents type but are stored under separate keys, so
         * setting one leaves the other unchanged.
         */
        public Builder setMargin(Indents value)
        {
            getBuiltInstance().setProperty(BackgroundBorderProperties.MARGIN, value);
            return this;
        }

        public Builder setPadding(Indents value)
        {
            getBuiltInstance().setProperty(BackgroundBorderProperties.PADDING, value);
            return this;
        }

        public Builder setBorder(Borders value)
        {
            getBuiltInstance().setProperty(BackgroundBorderProperties.BORDER, value);
            return this;
        }

        /**
         * Space before and after are independent keys with the same Spacing type, mirroring the
         * margin/padding pair above.
         */
        public Builder setSpaceBefore(Spacing value)
        {
            getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_BEFORE, value);
            return this;
        }

        public Builder setSpaceAfter(Spacing value)
        {
            getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_AFTER, value);
            return this;
        }

        public Builder setBackgroundThroughSpacing(BackgroundThroughSpacing value)
        {
            getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING, value);
            return this;
        }

        /**
         * The keep flags take a Boolean object rather than a primitive, so a caller can also pass
         * null here.
         */
        public Builder setKeepWithNext(Boolean value)
        {
            getBuiltInstance().setProperty(ContentFlowProperties.KEEP_WITH_NEXT, value);
            return this;
        }

        public Builder setKeepWithPrevious(Boolean value)
        {
            getBuiltInstance().setProperty(ContentFlowProperties.KEEP_WITH_PREVIOUS, value);
            return this;
        }

        public Builder setKeepTogether(Boolean value)
        {
            getBuiltInstance().setProperty(ContentFlowProperties.KEEP_TOGETHER, value);
            return this;
        }

        /**
         * Breaks before and after are separate BreakType keys; setting both is allowed at this
         * level.
         */
        public Builder setBreakBefore(BreakType value)
        {
            getBuiltInstance().setProperty(ContentFlowProperties.BREAK_BEFORE, value);
            return this;
        }

        public Builder setBreakAfter(BreakType value)
        {
            getBuiltInstance().setProperty(ContentFlowProperties.BREAK_AFTER, value);
            return this;
        }

        /**
         * Vertical position belongs to the content-flow group, even though it shares the
         * AlignmentInParent type with setHorizontalPosition, which uses its own group.
         */
        public Builder setVerticalPosition(AlignmentInParent value)
        {
            getBuiltInstance().setProperty(ContentFlowProperties.VERTICAL_POSITION, value);
            return this;
        }

        /**
         * The region reference string and the Region object are distinct keys; setting one does
         * not clear or change the other.
         */
        public Builder setRegionRef(String value)
        {
            getBuiltInstance().setProperty(RegionProperties.REGION_REF, value);
            return this;
        }

        public Builder setRegion(Region value)
        {
            getBuiltInstance().setProperty(RegionProperties.REGION, value);
            return this;
        }

        public Builder setColumnsDefinition(ColumnsDefinition value)
        {
            getBuiltInstance().setProperty(ColumnProperties.COLUMNS_DEFINITION, value);
            return this;
        }

        public Builder setRole(RoleType value)
        {
            getBuiltInstance().setProperty(AccessibilityProperties.ROLE, value);
            return this;
        }

        /**
         * Height is filed under the overflow group, next to the overflow modes and content
         * rotation.
         */
        public Builder setHeight(ElementSize value)
        {
            getBuiltInstance().setProperty(OverflowProperties.HEIGHT, value);
            return this;
        }

        public Builder setVerticalOverflow(VerticalOverflow value)
        {
            getBuiltInstance().setProperty(OverflowProperties.VERTICAL_OVERFLOW, value);
            return this;
        }

        public Builder setHorizontalOverflow(HorizontalOverflow value)
        {
            getBuiltInstance().setProperty(OverflowProperties.HORIZONTAL_OVERFLOW, value);
            return this;
        }

        public Builder setContentRotation(Rotation value)
        {
            getBuiltInstance().setProperty(OverflowProperties.CONTENT_ROTATION, value);
            return this;
        }

        public Builder setVerticalAlignment(Alignment value)
        {
            getBuiltInstance().setProperty(VerticalAlignmentProperties.VERTICAL_ALIGNMENT, value);
            return this;
        }

        public Builder setHorizontalPosition(AlignmentInParent value)
        {
            getBuiltInstance().setProperty(HorizontalPositionProperties.HORIZONTAL_POSITION, value);
            return this;
        }

    }

    /**
     * Holds the group names this style answers for. Lookups are exact, case-sensitive string
     * matches: "RegionPropertyGroup" is found, but "regionPropertyGroup" is not. The set is only
     * written in the static block at the end of the class.
     */
    private static final Set<String> PROPERTY_GROUPS = new HashSet<>();

    /**
     * Shared factory instance; it is stateless, so one instance serves every caller.
     */
    public static final BuilderFactory FACTORY = new BuilderFactory();

    /**
     * Lets a caller ask about a group before any style instance exists. It consults the same set
     * as isPropertyGroupSupported, so the two always agree. A null argument returns false, because
     * HashSet.contains accepts null.
     */
    public static boolean supportsPropertyGroup(String groupId)
    {
        return PROPERTY_GROUPS.contains(groupId);
    }

    @Override
    public boolean isPropertyGroupSupported(String groupId)
    {
        return PROPERTY_GROUPS.contains(groupId);
    }

    /**
     * Relies on instanceof, so subclasses of StaticContainer also match and a null element yields
     * false.
     */
    @Override
    public <T extends ContentElement> boolean isFor(T contentElement)
    {
        return contentElement instanceof StaticContainer;
    }

    /**
     * Delegates to the superclass unchanged.
     */
    @Override
    public Iterable<Style<?>> getChildElementsStyles()
    {
        return super.getChildElementsStyles();
    }

    /**
     * Delegates to the superclass, but declares the element type as StaticContainerStyleVariant,
     * so callers need no cast.
     */
    @Override
    public Iterable<StaticContainerStyleVariant> getVariants()
    {
        return super.getVariants();
    }

    /**
     * Each getter reads the key that the matching Builder setter writes and returns it with the
     * type bound to that property constant.
     */
    @Override
    public String getAdditionalCssClasses()
    {
        return getProperty(CommonProperties.ADDITIONAL_CSS_CLASSES);
    }

    @Override
    public Color getBackgroundColor()
    {
        return getProperty(BackgroundBorderProperties.BACKGROUND_COLOR);
    }

    @Override
    public Indents getMargin()
    {
        return getProperty(BackgroundBorderProperties.MARGIN);
    }

    @Override
    public Indents getPadding()
    {
        return getProperty(BackgroundBorderProperties.PADDING);
    }

    @Override
    public Borders getBorder()
    {
        return getProperty(BackgroundBorderProperties.BORDER);
    }

    @Override
    public Spacing getSpaceBefore()
    {
        return getProperty(BackgroundBorderProperties.SPACE_BEFORE);
    }

    @Override
    public Spacing getSpaceAfter()
    {
        return getProperty(BackgroundBorderProperties.SPACE_AFTER);
    }

    @Override
    public BackgroundThroughSpacing getBackgroundThroughSpacing()
    {
        return getProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING);
    }

    /**
     * Returns the Boolean object, not a primitive, matching the type the setter accepts.
     */
    @Override
    public Boolean getKeepWithNext()
    {
        return getProperty(ContentFlowProperties.KEEP_WITH_NEXT);
    }

    @Override
    public Boolean getKeepWithPrevious()
    {
        return getProperty(ContentFlowProperties.KEEP_WITH_PREVIOUS);
    }

    @Override
    public Boolean getKeepTogether()
    {
        return getProperty(ContentFlowProperties.KEEP_TOGETHER);
    }

    @Override
    public BreakType getBreakBefore()
    {
        return getProperty(ContentFlowProperties.BREAK_BEFORE);
    }

    @Override
    public BreakType getBreakAfter()
    {
        return getProperty(ContentFlowProperties.BREAK_AFTER);
    }

    /**
     * Reads the content-flow key; the horizontal counterpart is read through a different group's
     * key in getHorizontalPosition.
     */
    @Override
    public AlignmentInParent getVerticalPosition()
    {
        return getProperty(ContentFlowProperties.VERTICAL_POSITION);
    }

    @Override
    public String getRegionRef()
    {
        return getProperty(RegionProperties.REGION_REF);
    }

    @Override
    public Region getRegion()
    {
        return getProperty(RegionProperties.REGION);
    }

    @Override
    public ColumnsDefinition getColumnsDefinition()
    {
        return getProperty(ColumnProperties.COLUMNS_DEFINITION);
    }

    @Override
    public RoleType getRole()
    {
        return getProperty(AccessibilityProperties.ROLE);
    }

    /**
     * Reads the same overflow-group key that setHeight writes.
     */
    @Override
    public ElementSize getHeight()
    {
        return getProperty(OverflowProperties.HEIGHT);
    }

    @Override
    public VerticalOverflow getVerticalOverflow()
    {
        return getProperty(OverflowProperties.VERTICAL_OVERFLOW);
    }

    @Override
    public HorizontalOverflow getHorizontalOverflow()
    {
        return getProperty(OverflowProperties.HORIZONTAL_OVERFLOW);
    }

    @Override
    public Rotation getContentRotation()
    {
        return getProperty(OverflowProperties.CONTENT_ROTATION);
    }

    @Override
    public Alignment getVerticalAlignment()
    {
        return getProperty(VerticalAlignmentProperties.VERTICAL_ALIGNMENT);
    }

    @Override
    public AlignmentInParent getHorizontalPosition()
    {
        return getProperty(HorizontalPositionProperties.HORIZONTAL_POSITION);
    }

    /**
     * Mirrors the Builder's createInstance. Both produce a new, empty style, which the private
     * constructor only allows from inside this class.
     */
    @Override
    protected StaticContainerStyle createInstance()
    {
        return new StaticContainerStyle();
    }

    /**
     * Private, so outside code can only obtain instances through builder() or FACTORY. The nested
     * Builder may still call it.
     */
    private StaticContainerStyle()
    {
    }

    /**
     * Behaves like FACTORY.builder(): each call returns a new, independent Builder.
     */
    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Static initialisers run in textual order, so PROPERTY_GROUPS is already created by its field
     * initializer before these adds run. The nine names listed here are the full set that both
     * support checks accept.
     */
    static
    {
        PROPERTY_GROUPS.add("CommonPropertyGroup");
        PROPERTY_GROUPS.add("BackgroundBorderPropertyGroup");
        PROPERTY_GROUPS.add("ContentFlowPropertyGroup");
        PROPERTY_GROUPS.add("RegionPropertyGroup");
        PROPERTY_GROUPS.add("ColumnPropertyGroup");
        PROPERTY_GROUPS.add("AccessibilityPropertyGroup");
        PROPERTY_GROUPS.add("OverflowPropertyGroup");
        PROPERTY_GROUPS.add("VerticalAlignmentPropertyGroup");
        PROPERTY_GROUPS.add("HorizontalPositionPropertyGroup");
    }
}
