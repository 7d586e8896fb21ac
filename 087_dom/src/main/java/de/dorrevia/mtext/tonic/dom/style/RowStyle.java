/*
 * Holds the style properties that apply to a Row and exposes each one through a typed getter.
 * Values are stored and read through the inherited setProperty and getProperty, keyed by constants
 * from the four property-group classes this type implements. Instances are built through the
 * nested Builder, reached via builder() or the shared FACTORY. Each builder setter writes straight
 * into the instance being built and returns the builder for chaining. The static set of group
 * names lets callers ask, by name, whether a row style carries a group before reading its
 * properties.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PageBreakBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PageBreakBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;

import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"EnhancedSwitchMigration" })
public class RowStyle
    extends AbstractStyle<Row>
    implements CommonPropertyGroup, BackgroundBorderPropertyGroup, PageBreakBorderPropertyGroup, ContentFlowPropertyGroup
{
  // Simple names of the property-group interfaces this class implements. A group added to the
  // implements clause but not here would still be reported as unsupported by both lookup methods.
  private static final Set<String> PROPERTY_GROUPS = new HashSet<>();

  // Filled once during class initialisation, so the set is complete before either lookup can run.
  // It is private, and nothing else in the shown code adds to it.
  static
  {
    PROPERTY_GROUPS.add("CommonPropertyGroup");
    PROPERTY_GROUPS.add("BackgroundBorderPropertyGroup");
    PROPERTY_GROUPS.add("PageBreakBorderPropertyGroup");
    PROPERTY_GROUPS.add("ContentFlowPropertyGroup");
  }

  // Static form of the check, usable without an instance. For example, "ContentFlowPropertyGroup"
  // gives true while "SectionPropertyGroup" gives false. Matching is exact and case-sensitive, and
  // a null name gives false.
  public static boolean supportsPropertyGroup(String propertyGroup)
  {
    return PROPERTY_GROUPS.contains(propertyGroup);
  }

  // Instance form that answers from the same set, so it and the static check always agree.
  @Override
  public boolean isPropertyGroupSupported(String propertyGroup)
  {
    return PROPERTY_GROUPS.contains(propertyGroup);
  }

  // Matches any Row, including subclasses. A null element gives false, because instanceof is false
  // for null.
  @Override
  public <T extends ContentElement> boolean isFor(T contentElement)
  {
    return (contentElement instanceof Row);
  }

  @Override
  public Iterable<Style<?>> getChildElementsStyles()
  {
    return super.getChildElementsStyles();
  }

  // Delegates to the inherited list. The declared element type RowStyleVariant lets callers use
  // the variant's typed getters without casting.
  @Override
  public Iterable<RowStyleVariant> getVariants()
  {
    return super.getVariants();
  }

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

  @Override
  public LineStyle getTopBorderAtPageBreak()
  {
    return getProperty(PageBreakBorderProperties.TOP_BORDER_AT_PAGE_BREAK);
  }

  @Override
  public LineStyle getBottomBorderAtPageBreak()
  {
    return getProperty(PageBreakBorderProperties.BOTTOM_BORDER_AT_PAGE_BREAK);
  }

  // Returned boxed, as are the other two keep flags below. Callers that unbox must check for null
  // first.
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

  // Produces a new RowStyle of this concrete type. It can reach the private constructor because it
  // is declared in this class.
  @Override
  protected RowStyle createInstance()
  {
    return new RowStyle();
  }

  // Factory form of builder(), for code that obtains builders through the generic
  // AbstractStyle.BuilderFactory type. Each call returns a new, independent Builder.
  public static class BuilderFactory extends AbstractStyle.BuilderFactory<RowStyle, RowStyle.Builder, Row>
  {
    @Override
    public RowStyle.Builder builder()
    {
      return new RowStyle.Builder();
    }
  }

  // One shared factory. It has no fields of its own, so a single instance serves every caller.
  public static final RowStyle.BuilderFactory FACTORY = new RowStyle.BuilderFactory();

  // Private, so RowStyle objects come only from createInstance in this class or in its nested
  // Builder.
  @SuppressWarnings({"NullableProblems" })
  private RowStyle()
  {
  }

  public static RowStyle.Builder builder()
  {
    return new RowStyle.Builder();
  }

  // Accumulates properties into the RowStyle it is building. Each setter stores its value under
  // the same key constant that the matching getter reads.
  public static class Builder extends AbstractStyle.Builder<RowStyle, RowStyle.Builder, Row>
  {
    /**
     * Creates the RowStyle this builder fills. Being nested, it may call the private constructor.
     */
    @Override
    protected RowStyle createInstance()
    {
      return new RowStyle();
    }

    /**
     * Returns this builder so calls chain, for example
     * builder().setAdditionalCssClasses(...).setKeepTogether(true).
     */
    public RowStyle.Builder setAdditionalCssClasses(String value)
    {
      getBuiltInstance().setProperty(CommonProperties.ADDITIONAL_CSS_CLASSES, value);
      return this;
    }

    public RowStyle.Builder setBackgroundColor(Color value)
    {
      getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_COLOR, value);
      return this;
    }

    public RowStyle.Builder setMargin(Indents value)
    {
      getBuiltInstance().setProperty(BackgroundBorderProperties.MARGIN, value);
      return this;
    }

    public RowStyle.Builder setPadding(Indents value)
    {
      getBuiltInstance().setProperty(BackgroundBorderProperties.PADDING, value);
      return this;
    }

    public RowStyle.Builder setBorder(Borders value)
    {
      getBuiltInstance().setProperty(BackgroundBorderProperties.BORDER, value);
      return this;
    }

    public RowStyle.Builder setSpaceBefore(Spacing value)
    {
      getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_BEFORE, value);
      return this;
    }

    public RowStyle.Builder setSpaceAfter(Spacing value)
    {
      getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_AFTER, value);
      return this;
    }

    public RowStyle.Builder setBackgroundThroughSpacing(BackgroundThroughSpacing value)
    {
      getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING, value);
      return this;
    }

    /**
     * The page-break border settings exist only on RowStyle. RowStyleVariant has no getter or
     * setter for them.
     */
    public RowStyle.Builder setTopBorderAtPageBreak(LineStyle value)
    {
      getBuiltInstance().setProperty(PageBreakBorderProperties.TOP_BORDER_AT_PAGE_BREAK, value);
      return this;
    }

    public RowStyle.Builder setBottomBorderAtPageBreak(LineStyle value)
    {
      getBuiltInstance().setProperty(PageBreakBorderProperties.BOTTOM_BORDER_AT_PAGE_BREAK, value);
      return this;
    }

    public RowStyle.Builder setKeepWithNext(Boolean value)
    {
      getBuiltInstance().setProperty(ContentFlowProperties.KEEP_WITH_NEXT, value);
      return this;
    }

    public RowStyle.Builder setKeepWithPrevious(Boolean value)
    {
      getBuiltInstance().setProperty(ContentFlowProperties.KEEP_WITH_PREVIOUS, value);
      return this;
    }

    public RowStyle.Builder setKeepTogether(Boolean value)
    {
      getBuiltInstance().setProperty(ContentFlowProperties.KEEP_TOGETHER, value);
      return this;
    }

    public RowStyle.Builder setBreakBefore(BreakType value)
    {
      getBuiltInstance().setProperty(ContentFlowProperties.BREAK_BEFORE, value);
      return this;
    }

    public RowStyle.Builder setBreakAfter(BreakType value)
    {
      getBuiltInstance().setProperty(ContentFlowProperties.BREAK_AFTER, value);
      return this;
    }

    /**
     * Last setter. Any further property needs a key constant, a getter above and a setter here,
     * plus its group name in PROPERTY_GROUPS if the group is new.
     */
    public RowStyle.Builder setVerticalPosition(AlignmentInParent value)
    {
      getBuiltInstance().setProperty(ContentFlowProperties.VERTICAL_POSITION, value);
      return this;
    }

  }
}
