/*
 * Defines the style variant for inline label containers: a property store whose typed getters and
 * builder setters each map to one key from the property-group constant classes. A builder is
 * obtained from the static builder method or from the shared FACTORY and is bound to a parent
 * InlineLabelContainerStyle, which it hands to the superclass builder. Each setter writes one key
 * into the instance returned by getBuiltInstance and returns the same builder, so calls can be
 * chained before the superclass finishes the build. Each getter reads back through getProperty
 * with the same key its setter wrote, so a setter and its getter must name the same constant.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.InlineLabelContainer;
import de.dorrevia.mtext.tonic.dom.InlineLabelPosition;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.InlineLabelContainerProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.InlineLabelContainerPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.OverflowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.OverflowPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.VerticalAlignmentProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.VerticalAlignmentPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Alignment;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ElementSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.HorizontalOverflow;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Rotation;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.VerticalOverflow;

/**
 * Implements five property-group interfaces, and every getter below overrides one of their
 * methods. Supporting a new property therefore needs a constant, a builder setter and a getter
 * that all use the same key.
 */
public class InlineLabelContainerStyleVariant
        extends AbstractStyleVariant<InlineLabelContainer, InlineLabelContainerStyle>
        implements InlineLabelContainerPropertyGroup, BackgroundBorderPropertyGroup, AccessibilityPropertyGroup,
        OverflowPropertyGroup, VerticalAlignmentPropertyGroup
{
  /**
   * Creates builders for generic code that only knows the AbstractStyleVariant builder-factory
   * type. It produces the same kind of builder as the static builder method, bound to the given
   * parent.
   */
  public static class BuilderFactory
          extends AbstractStyleVariant.BuilderFactory<InlineLabelContainerStyleVariant, InlineLabelContainerStyleVariant.Builder,
                InlineLabelContainer, InlineLabelContainerStyle>
  {
    @Override
    public InlineLabelContainerStyleVariant.Builder builder(InlineLabelContainerStyle parent)
    {
      return new InlineLabelContainerStyleVariant.Builder(parent);
    }
  }

  /**
   * The constructor is package-private, so code outside this package has to get a builder through
   * the static builder method or through FACTORY.
   */
  public static class Builder
          extends AbstractStyleVariant.Builder<InlineLabelContainerStyleVariant, InlineLabelContainerStyleVariant.Builder,
                  InlineLabelContainer, InlineLabelContainerStyle>
  {
    Builder(InlineLabelContainerStyle parent)
    {
      super(parent);
    }

    /**
     * Gives the superclass builder the fresh instance that getBuiltInstance returns to the setters
     * below.
     */
    @Override
    protected InlineLabelContainerStyleVariant createInstance()
    {
      return new InlineLabelContainerStyleVariant();
    }

    /**
     * Stores the value under POSITION, the key that getPosition reads.
     */
    public InlineLabelContainerStyleVariant.Builder setPosition(InlineLabelPosition value)
    {
      this.getBuiltInstance().setProperty(InlineLabelContainerProperties.POSITION, value);
      return this;
    }

    /**
     * The six setters from here through setBackgroundThroughSpacing all write keys from
     * BackgroundBorderProperties, each matching one getter in the outer class.
     */
    public InlineLabelContainerStyleVariant.Builder setBackgroundColor(Color value)
    {
      this.getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_COLOR, value);
      return this;
    }

    public InlineLabelContainerStyleVariant.Builder setMargin(Indents value)
    {
      this.getBuiltInstance().setProperty(BackgroundBorderProperties.MARGIN, value);
      return this;
    }

    public InlineLabelContainerStyleVariant.Builder setPadding(Indents value)
    {
      this.getBuiltInstance().setProperty(BackgroundBorderProperties.PADDING, value);
      return this;
    }

    public InlineLabelContainerStyleVariant.Builder setBorder(Borders value)
    {
      this.getBuiltInstance().setProperty(BackgroundBorderProperties.BORDER, value);
      return this;
    }

    public InlineLabelContainerStyleVariant.Builder setSpaceBefore(Spacing value)
    {
      this.getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_BEFORE, value);
      return this;
    }

    public InlineLabelContainerStyleVariant.Builder setSpaceAfter(Spacing value)
    {
      this.getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_AFTER, value);
      return this;
    }

    public InlineLabelContainerStyleVariant.Builder setBackgroundThroughSpacing(BackgroundThroughSpacing value)
    {
      this.getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING, value);
      return this;
    }

    /**
     * Writes the accessibility role key, which getRole reads.
     */
    public InlineLabelContainerStyleVariant.Builder setRole(RoleType value)
    {
      this.getBuiltInstance().setProperty(AccessibilityProperties.ROLE, value);
      return this;
    }

    /**
     * The four setters from here through setContentRotation write keys from OverflowProperties.
     * Height is grouped with the overflow settings, not with the background and border ones.
     */
    public InlineLabelContainerStyleVariant.Builder setHeight(ElementSize value)
    {
      this.getBuiltInstance().setProperty(OverflowProperties.HEIGHT, value);
      return this;
    }

    public InlineLabelContainerStyleVariant.Builder setVerticalOverflow(VerticalOverflow value)
    {
      this.getBuiltInstance().setProperty(OverflowProperties.VERTICAL_OVERFLOW, value);
      return this;
    }

    public InlineLabelContainerStyleVariant.Builder setHorizontalOverflow(HorizontalOverflow value)
    {
      this.getBuiltInstance().setProperty(OverflowProperties.HORIZONTAL_OVERFLOW, value);
      return this;
    }

    public InlineLabelContainerStyleVariant.Builder setContentRotation(Rotation value)
    {
      this.getBuiltInstance().setProperty(OverflowProperties.CONTENT_ROTATION, value);
      return this;
    }

    /**
     * Writes the single key from VerticalAlignmentProperties, which getVerticalAlignment reads.
     */
    public InlineLabelContainerStyleVariant.Builder setVerticalAlignment(Alignment value)
    {
      this.getBuiltInstance().setProperty(VerticalAlignmentProperties.VERTICAL_ALIGNMENT, value);
      return this;
    }
  }

  /**
   * Each getter here returns whatever getProperty yields for its key. Any resolution against the
   * parent style passed to the builder is left to the superclass.
   */
  @Override
  public InlineLabelPosition getPosition()
  {
    return this.getProperty(InlineLabelContainerProperties.POSITION);
  }

  @Override
  public Color getBackgroundColor()
  {
    return this.getProperty(BackgroundBorderProperties.BACKGROUND_COLOR);
  }

  @Override
  public Indents getMargin()
  {
    return this.getProperty(BackgroundBorderProperties.MARGIN);
  }

  @Override
  public Indents getPadding()
  {
    return this.getProperty(BackgroundBorderProperties.PADDING);
  }

  @Override
  public Borders getBorder()
  {
    return this.getProperty(BackgroundBorderProperties.BORDER);
  }

  @Override
  public Spacing getSpaceBefore()
  {
    return this.getProperty(BackgroundBorderProperties.SPACE_BEFORE);
  }

  @Override
  public Spacing getSpaceAfter()
  {
    return this.getProperty(BackgroundBorderProperties.SPACE_AFTER);
  }

  @Override
  public BackgroundThroughSpacing getBackgroundThroughSpacing()
  {
    return this.getProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING);
  }

  @Override
  public RoleType getRole()
  {
    return this.getProperty(AccessibilityProperties.ROLE);
  }

  @Override
  public ElementSize getHeight()
  {
    return this.getProperty(OverflowProperties.HEIGHT);
  }

  @Override
  public VerticalOverflow getVerticalOverflow()
  {
    return this.getProperty(OverflowProperties.VERTICAL_OVERFLOW);
  }

  @Override
  public HorizontalOverflow getHorizontalOverflow()
  {
    return this.getProperty(OverflowProperties.HORIZONTAL_OVERFLOW);
  }

  @Override
  public Rotation getContentRotation()
  {
    return this.getProperty(OverflowProperties.CONTENT_ROTATION);
  }

  @Override
  public Alignment getVerticalAlignment()
  {
    return this.getProperty(VerticalAlignmentProperties.VERTICAL_ALIGNMENT);
  }

  /**
   * Supplies the superclass with a new instance of this concrete type when it needs one. No
   * properties are copied here.
   */
  @Override
  protected InlineLabelContainerStyleVariant createInstance()
  {
    return new InlineLabelContainerStyleVariant();
  }

  /**
   * The factory declares no fields, so this one shared instance serves every caller.
   */
  public final static InlineLabelContainerStyleVariant.BuilderFactory FACTORY = new InlineLabelContainerStyleVariant.BuilderFactory();

  /**
   * The constructor is private, so instances come from the createInstance methods, which the
   * superclass and builder call.
   */
  private InlineLabelContainerStyleVariant()
  {
    super();
  }

  /**
   * Create a new builder for an instance of this class.
   *
   * @param parent Link to a parent instance to inherit properties from.
   * @return Builder to use.
   */
  public static InlineLabelContainerStyleVariant.Builder builder(InlineLabelContainerStyle parent)
  {
    // Behaves the same as FACTORY.builder(parent); both construct a builder bound to the given
    // parent.
    return new InlineLabelContainerStyleVariant.Builder(parent);
  }
}
