/*
 * Describes an alternative set of row style properties tied to a parent RowStyle, with the same
 * getter-per-key shape as RowStyle. It implements only the background/border and content-flow
 * groups, so it has no CSS-class or page-break border properties. Every builder needs the parent
 * style, which its constructor hands to the inherited builder. The static builder(parentStyle) and
 * the shared FACTORY are the ways to obtain one from outside the package. Setters write into the
 * instance being built and return the builder for chaining.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.AlignmentInParent;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;

@SuppressWarnings({"EnhancedSwitchMigration" })
public class RowStyleVariant
    extends AbstractStyleVariant<Row, RowStyle>
    implements BackgroundBorderPropertyGroup, ContentFlowPropertyGroup
{
  // Reads the same BackgroundBorderProperties key that RowStyle uses, so a variant and its parent
  // name this property by one shared key.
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

  // Boxed, as in RowStyle, so unboxing a null result throws. Check for null before use.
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

  // Takes no parent argument. In the shown code the parent reaches only the Builder constructor.
  @Override
  protected RowStyleVariant createInstance()
  {
    return new RowStyleVariant();
  }

  // Factory form for code working through AbstractStyleVariant.BuilderFactory. Unlike RowStyle's
  // factory, its builder method takes the parent RowStyle, and each call yields a new Builder.
  public static class BuilderFactory extends AbstractStyleVariant.BuilderFactory<RowStyleVariant, RowStyleVariant.Builder, Row, RowStyle>
  {
    @Override
    public RowStyleVariant.Builder builder(RowStyle parentStyle)
    {
      return new RowStyleVariant.Builder(parentStyle);
    }
  }

  // Single shared factory. It has no fields, so one instance serves every caller.
  public static final RowStyleVariant.BuilderFactory FACTORY = new RowStyleVariant.BuilderFactory();

  // Private, which leaves createInstance here and in the nested Builder as the only creators.
  @SuppressWarnings({"NullableProblems" })
  private RowStyleVariant()
  {
  }

  // Public entry point for code outside the package, because the Builder constructor is
  // package-private.
  public static RowStyleVariant.Builder builder(RowStyle parentStyle)
  {
    return new RowStyleVariant.Builder(parentStyle);
  }

  public static class Builder extends AbstractStyleVariant.Builder<RowStyleVariant, RowStyleVariant.Builder, Row, RowStyle>
  {
    /**
     * Hands the parent to the inherited builder constructor before any setter can run.
     */
    Builder(RowStyle parentStyle)
    {
      super(parentStyle);
    }

    @Override
    protected RowStyleVariant createInstance()
    {
      return new RowStyleVariant();
    }

    public RowStyleVariant.Builder setBackgroundColor(Color value)
    {
      getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_COLOR, value);
      return this;
    }

    public RowStyleVariant.Builder setMargin(Indents value)
    {
      getBuiltInstance().setProperty(BackgroundBorderProperties.MARGIN, value);
      return this;
    }

    public RowStyleVariant.Builder setPadding(Indents value)
    {
      getBuiltInstance().setProperty(BackgroundBorderProperties.PADDING, value);
      return this;
    }

    public RowStyleVariant.Builder setBorder(Borders value)
    {
      getBuiltInstance().setProperty(BackgroundBorderProperties.BORDER, value);
      return this;
    }

    public RowStyleVariant.Builder setSpaceBefore(Spacing value)
    {
      getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_BEFORE, value);
      return this;
    }

    public RowStyleVariant.Builder setSpaceAfter(Spacing value)
    {
      getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_AFTER, value);
      return this;
    }

    public RowStyleVariant.Builder setBackgroundThroughSpacing(BackgroundThroughSpacing value)
    {
      getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING, value);
      return this;
    }

    /**
     * The content-flow setters mirror RowStyle's, without the page-break border setters that
     * precede them there.
     */
    public RowStyleVariant.Builder setKeepWithNext(Boolean value)
    {
      getBuiltInstance().setProperty(ContentFlowProperties.KEEP_WITH_NEXT, value);
      return this;
    }

    public RowStyleVariant.Builder setKeepWithPrevious(Boolean value)
    {
      getBuiltInstance().setProperty(ContentFlowProperties.KEEP_WITH_PREVIOUS, value);
      return this;
    }

    public RowStyleVariant.Builder setKeepTogether(Boolean value)
    {
      getBuiltInstance().setProperty(ContentFlowProperties.KEEP_TOGETHER, value);
      return this;
    }

    public RowStyleVariant.Builder setBreakBefore(BreakType value)
    {
      getBuiltInstance().setProperty(ContentFlowProperties.BREAK_BEFORE, value);
      return this;
    }

    public RowStyleVariant.Builder setBreakAfter(BreakType value)
    {
      getBuiltInstance().setProperty(ContentFlowProperties.BREAK_AFTER, value);
      return this;
    }

    /**
     * Final setter. A new variant property needs a getter above as well, reading the same key
     * constant.
     */
    public RowStyleVariant.Builder setVerticalPosition(AlignmentInParent value)
    {
      getBuiltInstance().setProperty(ContentFlowProperties.VERTICAL_POSITION, value);
      return this;
    }

  }
}
