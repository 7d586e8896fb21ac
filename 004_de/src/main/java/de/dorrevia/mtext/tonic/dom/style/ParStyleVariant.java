/*
 * Holds the paragraph style settings of one variant of a ParStyle, exposing each setting as a
 * typed getter and as a chained setter on a nested builder. Builder and BuilderFactory both start
 * from a ParStyle parent and pass it to the inherited builder, which asks createInstance for an
 * empty variant. Each setter then writes one value into that instance, keyed by a constant from
 * one of the property-group classes. The getters read the same constants back through the
 * inherited getProperty, so a setter and its getter must use the same constant for a value to
 * round-trip. The implemented interfaces sort the getters by topic: background and border, content
 * flow, orphans and widows, case correction, alignment and indents, accessibility and text
 * direction.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AlignIndentProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AlignIndentPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BidiProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BidiPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.OrphanWidowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.OrphanWidowPropertyGroup;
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
import de.dorrevia.mtext.tonic.dom.style.proptypes.NextCaseCorrection;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Tabs;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TextDirection;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;

/**
 * Par and ParStyle are the element and parent types given to the generic base; Builder and
 * BuilderFactory repeat the same pair, so all three must change together.
 */
public class ParStyleVariant extends AbstractStyleVariant<Par, ParStyle> implements BackgroundBorderPropertyGroup,
        ContentFlowPropertyGroup, OrphanWidowPropertyGroup, TextCorrectionPropertyGroup, AlignIndentPropertyGroup,
        AccessibilityPropertyGroup, BidiPropertyGroup
{

    /**
     * Lets callers that only know the generic factory type create paragraph-variant builders; it
     * yields the same builder as the static builder method below.
     */
    public static class BuilderFactory
            extends AbstractStyleVariant.BuilderFactory<ParStyleVariant, ParStyleVariant.Builder, Par, ParStyle>
    {

        @Override
        public ParStyleVariant.Builder builder(ParStyle parent)
        {
            // Being nested here, the factory can call the package-private Builder constructor that
            // outside code cannot reach.
            return new ParStyleVariant.Builder(parent);
        }
    }

    public static class Builder extends AbstractStyleVariant.Builder<ParStyleVariant, ParStyleVariant.Builder, Par,
            ParStyle>
    {
        /**
         * Package-private, so code outside this package gets a builder only through
         * builder(parent) or FACTORY.
         */
        Builder(ParStyle parent)
        {
            // The parent is passed on as given; nothing here checks it for null.
            super(parent);
        }


        /**
         * Called by the base builder to get the empty instance that the setters fill; as a nested
         * class it may use the private constructor.
         */
        @Override
        protected ParStyleVariant createInstance()
        {
            return new ParStyleVariant();
        }

        /**
         * Every setter follows one pattern: write the value under one property constant on the
         * instance being built and return this, so calls chain, as in
         * builder(parent).setAlign(a).setWrap(true).
         */
        public ParStyleVariant.Builder setBackgroundColor(Color value)
        {
            getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_COLOR, value);
            return this;
        }

        public ParStyleVariant.Builder setMargin(Indents value)
        {
            getBuiltInstance().setProperty(BackgroundBorderProperties.MARGIN, value);
            return this;
        }

        public ParStyleVariant.Builder setPadding(Indents value)
        {
            getBuiltInstance().setProperty(BackgroundBorderProperties.PADDING, value);
            return this;
        }

        public ParStyleVariant.Builder setBorder(Borders value)
        {
            getBuiltInstance().setProperty(BackgroundBorderProperties.BORDER, value);
            return this;
        }

        public ParStyleVariant.Builder setSpaceBefore(Spacing value)
        {
            getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_BEFORE, value);
            return this;
        }

        public ParStyleVariant.Builder setSpaceAfter(Spacing value)
        {
            getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_AFTER, value);
            return this;
        }

        /**
         * Stored in the same background-and-border group as margin, padding and border, so it is
         * read back through BackgroundBorderPropertyGroup like them.
         */
        public ParStyleVariant.Builder setBackgroundThroughSpacing(BackgroundThroughSpacing value)
        {
            getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING, value);
            return this;
        }

        /**
         * The content-flow setters take boxed Boolean and enum values, so a caller may pass null;
         * what a stored null means is left to the inherited setProperty and getProperty.
         */
        public ParStyleVariant.Builder setKeepWithNext(Boolean value)
        {
            getBuiltInstance().setProperty(ContentFlowProperties.KEEP_WITH_NEXT, value);
            return this;
        }

        public ParStyleVariant.Builder setKeepWithPrevious(Boolean value)
        {
            getBuiltInstance().setProperty(ContentFlowProperties.KEEP_WITH_PREVIOUS, value);
            return this;
        }

        public ParStyleVariant.Builder setKeepTogether(Boolean value)
        {
            getBuiltInstance().setProperty(ContentFlowProperties.KEEP_TOGETHER, value);
            return this;
        }

        public ParStyleVariant.Builder setBreakBefore(BreakType value)
        {
            getBuiltInstance().setProperty(ContentFlowProperties.BREAK_BEFORE, value);
            return this;
        }

        public ParStyleVariant.Builder setBreakAfter(BreakType value)
        {
            getBuiltInstance().setProperty(ContentFlowProperties.BREAK_AFTER, value);
            return this;
        }

        public ParStyleVariant.Builder setVerticalPosition(AlignmentInParent value)
        {
            getBuiltInstance().setProperty(ContentFlowProperties.VERTICAL_POSITION, value);
            return this;
        }

        /**
         * Orphans and widows are plain Integer counts; no range is checked here, so zero or a
         * negative number is passed on unchanged.
         */
        public ParStyleVariant.Builder setOrphans(Integer value)
        {
            getBuiltInstance().setProperty(OrphanWidowProperties.ORPHANS, value);
            return this;
        }

        public ParStyleVariant.Builder setWidows(Integer value)
        {
            getBuiltInstance().setProperty(OrphanWidowProperties.WIDOWS, value);
            return this;
        }

        /**
         * The two case-correction settings share TextCorrectionProperties and are read back
         * through TextCorrectionPropertyGroup.
         */
        public ParStyleVariant.Builder setNextCaseCorrection(NextCaseCorrection value)
        {
            getBuiltInstance().setProperty(TextCorrectionProperties.NEXT_CASE_CORRECTION, value);
            return this;
        }

        public ParStyleVariant.Builder setIgnoreCaseCorrection(Boolean value)
        {
            getBuiltInstance().setProperty(TextCorrectionProperties.IGNORE_CASE_CORRECTION, value);
            return this;
        }

        /**
         * This and the next eight setters all write into AlignIndentProperties, including next
         * style, vertical truncation and wrap, not only alignment and indents.
         */
        public ParStyleVariant.Builder setAlign(Align value)
        {
            getBuiltInstance().setProperty(AlignIndentProperties.ALIGN, value);
            return this;
        }

        /**
         * Left, right and first indents are separate UnitValue entries; setting one leaves the
         * other two as they were.
         */
        public ParStyleVariant.Builder setLeftIndent(UnitValue value)
        {
            getBuiltInstance().setProperty(AlignIndentProperties.LEFT_INDENT, value);
            return this;
        }

        public ParStyleVariant.Builder setRightIndent(UnitValue value)
        {
            getBuiltInstance().setProperty(AlignIndentProperties.RIGHT_INDENT, value);
            return this;
        }

        public ParStyleVariant.Builder setFirstIndent(UnitValue value)
        {
            getBuiltInstance().setProperty(AlignIndentProperties.FIRST_INDENT, value);
            return this;
        }

        public ParStyleVariant.Builder setLineSpacing(LineSpacing value)
        {
            getBuiltInstance().setProperty(AlignIndentProperties.LINE_SPACING, value);
            return this;
        }

        public ParStyleVariant.Builder setTabs(Tabs value)
        {
            getBuiltInstance().setProperty(AlignIndentProperties.TABS, value);
            return this;
        }

        /**
         * The string is stored as given; nothing here validates it.
         */
        public ParStyleVariant.Builder setNextStyle(String value)
        {
            getBuiltInstance().setProperty(AlignIndentProperties.NEXT_STYLE, value);
            return this;
        }

        /**
         * The Integer is passed on without a range check.
         */
        public ParStyleVariant.Builder setAllowVerticalTruncation(Integer value)
        {
            getBuiltInstance().setProperty(AlignIndentProperties.ALLOW_VERTICAL_TRUNCATION, value);
            return this;
        }

        public ParStyleVariant.Builder setWrap(Boolean value)
        {
            getBuiltInstance().setProperty(AlignIndentProperties.WRAP, value);
            return this;
        }

        /**
         * Role and direction each have a group of their own with a single member, unlike the
         * larger groups above.
         */
        public ParStyleVariant.Builder setRole(RoleType value)
        {
            getBuiltInstance().setProperty(AccessibilityProperties.ROLE, value);
            return this;
        }

        public ParStyleVariant.Builder setDirection(TextDirection value)
        {
            getBuiltInstance().setProperty(BidiProperties.DIRECTION, value);
            return this;
        }
    }

    /**
     * Each getter reads the constant its setter writes; because getProperty is typed by the
     * property, the result needs no cast.
     */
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
     * Callers that unbox this Boolean into a boolean get a NullPointerException whenever it is
     * null.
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

    @Override
    public AlignmentInParent getVerticalPosition()
    {
        return getProperty(ContentFlowProperties.VERTICAL_POSITION);
    }

    /**
     * As with the Boolean getters, unboxing a null Integer here into an int throws a
     * NullPointerException.
     */
    @Override
    public Integer getOrphans()
    {
        return getProperty(OrphanWidowProperties.ORPHANS);
    }

    @Override
    public Integer getWidows()
    {
        return getProperty(OrphanWidowProperties.WIDOWS);
    }

    @Override
    public NextCaseCorrection getNextCaseCorrection()
    {
        return getProperty(TextCorrectionProperties.NEXT_CASE_CORRECTION);
    }

    @Override
    public Boolean getIgnoreCaseCorrection()
    {
        return getProperty(TextCorrectionProperties.IGNORE_CASE_CORRECTION);
    }

    @Override
    public Align getAlign()
    {
        return getProperty(AlignIndentProperties.ALIGN);
    }

    @Override
    public UnitValue getLeftIndent()
    {
        return getProperty(AlignIndentProperties.LEFT_INDENT);
    }

    @Override
    public UnitValue getRightIndent()
    {
        return getProperty(AlignIndentProperties.RIGHT_INDENT);
    }

    @Override
    public UnitValue getFirstIndent()
    {
        return getProperty(AlignIndentProperties.FIRST_INDENT);
    }

    @Override
    public LineSpacing getLineSpacing()
    {
        return getProperty(AlignIndentProperties.LINE_SPACING);
    }

    @Override
    public Tabs getTabs()
    {
        return getProperty(AlignIndentProperties.TABS);
    }

    @Override
    public String getNextStyle()
    {
        return getProperty(AlignIndentProperties.NEXT_STYLE);
    }

    @Override
    public Integer getAllowVerticalTruncation()
    {
        return getProperty(AlignIndentProperties.ALLOW_VERTICAL_TRUNCATION);
    }

    @Override
    public Boolean getWrap()
    {
        return getProperty(AlignIndentProperties.WRAP);
    }

    @Override
    public RoleType getRole()
    {
        return getProperty(AccessibilityProperties.ROLE);
    }

    @Override
    public TextDirection getDirection()
    {
        return getProperty(BidiProperties.DIRECTION);
    }


    /**
     * Override of the inherited factory hook on the variant itself, so the base class can obtain a
     * fresh ParStyleVariant without access to the private constructor.
     */
    @Override
    protected ParStyleVariant createInstance()
    {
        return new ParStyleVariant();
    }

    /**
     * One shared factory instance, so code that accepts an AbstractStyleVariant.BuilderFactory can
     * be handed paragraph variants without naming this class.
     */
    public final static ParStyleVariant.BuilderFactory FACTORY = new ParStyleVariant.BuilderFactory();

    /**
     * Private, so instances come only from createInstance in this class or its nested Builder.
     */
    private ParStyleVariant()
    {
    }

    /**
     * Does the same as FACTORY.builder(parent) without going through the factory object.
     */
    public static ParStyleVariant.Builder builder(ParStyle parent)
    {
        return new ParStyleVariant.Builder(parent);
    }
}
