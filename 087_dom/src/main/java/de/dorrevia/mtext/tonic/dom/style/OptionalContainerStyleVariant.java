/*
 * Holds one variant of an optional container's style. It covers background and border, content
 * flow, columns, accessibility role, overflow, vertical alignment and horizontal position, and
 * each getter reads one key constant from its property-group class through the inherited
 * getProperty. Only code inside this class can create an instance, so callers get a Builder from
 * builder(parent) or FACTORY, and that Builder is tied to a parent OptionalContainerStyle. Each
 * Builder setter writes one key onto the instance being built and returns the builder for
 * chaining. The matching getter then reads that same key back.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.OptionalContainer;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ColumnProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ColumnPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HorizontalPositionProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HorizontalPositionPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.OverflowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.OverflowPropertyGroup;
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
import de.dorrevia.mtext.tonic.dom.style.proptypes.RoleType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Rotation;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.VerticalOverflow;

/**
 * The seven interfaces decide which getters must exist here, and every getter has a setter in
 * Builder that uses the same key constant. To add a property, add the getter and the setter
 * together and give both the identical key.
 */
public class OptionalContainerStyleVariant extends
                                           AbstractStyleVariant<OptionalContainer, OptionalContainerStyle>
    implements BackgroundBorderPropertyGroup, ContentFlowPropertyGroup, ColumnPropertyGroup,
               AccessibilityPropertyGroup, OverflowPropertyGroup, VerticalAlignmentPropertyGroup,
               HorizontalPositionPropertyGroup {

  /**
   * How a key that was never set is answered is decided by the inherited getProperty; these
   * getters only choose the key and pass the result through unchanged.
   */
  @Override
  public Color getBackgroundColor() {
    return getProperty(BackgroundBorderProperties.BACKGROUND_COLOR);
  }

  /**
   * Margin and padding both use Indents, so swapping the MARGIN and PADDING keys here or in
   * Builder would still compile. Check that each key matches the method name.
   */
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

  /**
   * SPACE_BEFORE and SPACE_AFTER are both Spacing, so the same risk of a silent key swap applies
   * as with margin and padding.
   */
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

  /**
   * The result is a boxed Boolean. If getProperty returns null, a caller that unboxes it directly,
   * as in if (getKeepWithNext()), throws NullPointerException.
   */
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

  /**
   * Break before and break after are separate keys of the same BreakType, so a value can be set on
   * one side, on both, or on neither.
   */
  @Override
  public BreakType getBreakBefore() {
    return getProperty(ContentFlowProperties.BREAK_BEFORE);
  }

  @Override
  public BreakType getBreakAfter() {
    return getProperty(ContentFlowProperties.BREAK_AFTER);
  }

  /**
   * Vertical position is stored under ContentFlowProperties, not VerticalAlignmentProperties. It
   * shares the AlignmentInParent type with getHorizontalPosition but uses a different key.
   */
  @Override
  public AlignmentInParent getVerticalPosition() {
    return getProperty(ContentFlowProperties.VERTICAL_POSITION);
  }

  @Override
  public ColumnsDefinition getColumnsDefinition() {
    return getProperty(ColumnProperties.COLUMNS_DEFINITION);
  }

  @Override
  public RoleType getRole() {
    return getProperty(AccessibilityProperties.ROLE);
  }

  /**
   * Height is kept in the overflow group next to the two overflow modes and content rotation.
   */
  @Override
  public ElementSize getHeight() {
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

  /**
   * Returns Alignment, which is a different type and key from the AlignmentInParent returned by
   * getVerticalPosition.
   */
  @Override
  public Alignment getVerticalAlignment() {
    return getProperty(VerticalAlignmentProperties.VERTICAL_ALIGNMENT);
  }

  @Override
  public AlignmentInParent getHorizontalPosition() {
    return getProperty(HorizontalPositionProperties.HORIZONTAL_POSITION);
  }


  /**
   * Returns a new, empty variant for the inherited machinery in AbstractStyleVariant to use.
   */
  @Override
  protected OptionalContainerStyleVariant createInstance() {
    return new OptionalContainerStyleVariant();
  }

  /**
   * Lets generic code get a Builder for this variant type from a parent style without naming the
   * Builder class.
   */
  public static class BuilderFactory
      extends
      AbstractStyleVariant.BuilderFactory<OptionalContainerStyleVariant, Builder, OptionalContainer, OptionalContainerStyle> {

    @Override
    public Builder builder(OptionalContainerStyle parent) {
      return new Builder(parent);
    }
  }

  /**
   * A single shared instance. BuilderFactory declares no fields of its own, so each builder call
   * only returns a new Builder.
   */
  public static final BuilderFactory FACTORY = new BuilderFactory();


  /**
   * Because the constructor is private, only this class and its nested Builder and BuilderFactory
   * can make instances.
   */
  private OptionalContainerStyleVariant() {
  }

  /**
   * Does the same as FACTORY.builder(parent): each call returns a new Builder bound to the given
   * parent style.
   */
  public static Builder builder(OptionalContainerStyle parent) {
    return new Builder(parent);
  }


  /**
   * The setters change the instance returned by getBuiltInstance and then return this. That allows
   * chains such as builder(p).setHeight(h).setRole(r).
   */
  public static class Builder
      extends AbstractStyleVariant.Builder<OptionalContainerStyleVariant, Builder, OptionalContainer, OptionalContainerStyle> {


    /**
     * The constructor is package-private, so code outside this package must use builder(parent) or
     * FACTORY to get a Builder.
     */
    Builder(OptionalContainerStyle parent) {
      super(parent);
    }

    /**
     * The Builder overrides the creation hook from its base class separately from the variant's
     * own override, and also returns an empty variant.
     */
    @Override
    protected OptionalContainerStyleVariant createInstance() {
      return new OptionalContainerStyleVariant();
    }

    /**
     * Each setter passes its value to setProperty unchanged, with no check here, including null.
     * The same pattern repeats for every setter below.
     */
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
     * Takes a boxed Boolean, so null can be passed here as well as true or false.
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
     * Writes ContentFlowProperties.VERTICAL_POSITION, the key getVerticalPosition reads, not the
     * vertical alignment key.
     */
    public Builder setVerticalPosition(AlignmentInParent value) {
      getBuiltInstance().setProperty(ContentFlowProperties.VERTICAL_POSITION, value);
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

    public Builder setVerticalAlignment(Alignment value) {
      getBuiltInstance().setProperty(VerticalAlignmentProperties.VERTICAL_ALIGNMENT, value);
      return this;
    }

    /**
     * Writes the horizontal-position key, which is separate from the vertical position set by
     * setVerticalPosition.
     */
    public Builder setHorizontalPosition(AlignmentInParent value) {
      getBuiltInstance().setProperty(HorizontalPositionProperties.HORIZONTAL_POSITION, value);
      return this;
    }
  }
}
