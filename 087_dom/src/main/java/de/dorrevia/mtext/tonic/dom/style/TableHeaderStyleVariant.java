/*
 * Describes a variant of a table header style that carries only the background and border
 * properties, not the common group's additional CSS classes. Each variant is tied to a parent
 * TableHeaderStyle, which is given to its Builder and passed on to the inherited builder code.
 * Getters read values by property key, the Builder's setters write them under the same keys on the
 * instance it builds, and new instances come only from createInstance inside this class.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.TableHeader;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;

public class TableHeaderStyleVariant
  extends AbstractStyleVariant<TableHeader, TableHeaderStyle>
  implements   BackgroundBorderPropertyGroup {

  

  @Override
    public Color getBackgroundColor() {
    // Reads the value stored under the background color key; the Builder's setBackgroundColor
    // writes to that same key, as each getter here pairs with its setter.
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
  /**
   * Private, so variants are made only through createInstance, the Builder or FACTORY.
   */
  private TableHeaderStyleVariant() {
    super();
  }

  @Override
  protected TableHeaderStyleVariant createInstance() {
    return new TableHeaderStyleVariant();
  }

  /**
   * Needs the parent style up front because the Builder's only constructor takes it.
   */
  public static TableHeaderStyleVariant.Builder builder(TableHeaderStyle parent) {
    return new TableHeaderStyleVariant.Builder(parent);
  }


  public static class Builder
    extends AbstractStyleVariant.Builder<TableHeaderStyleVariant, TableHeaderStyleVariant.Builder, TableHeader, TableHeaderStyle> {

    /**
     * Package-private, so code outside this package gets a Builder through builder(parent) or
     * FACTORY.
     */
    Builder(TableHeaderStyle parent) {
      super(parent);
    }
  
     /**
      * Stores the value on the variant being built and returns this for chaining; the other
      * setters follow the same pattern with their own keys.
      */
     public TableHeaderStyleVariant.Builder setBackgroundColor (Color value) {
      getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_COLOR, value);
      return this;
    }
  
     public TableHeaderStyleVariant.Builder setMargin (Indents value) {
      getBuiltInstance().setProperty(BackgroundBorderProperties.MARGIN, value);
      return this;
    }
  
     public TableHeaderStyleVariant.Builder setPadding (Indents value) {
      getBuiltInstance().setProperty(BackgroundBorderProperties.PADDING, value);
      return this;
    }
  
     public TableHeaderStyleVariant.Builder setBorder (Borders value) {
      getBuiltInstance().setProperty(BackgroundBorderProperties.BORDER, value);
      return this;
    }
  
     public TableHeaderStyleVariant.Builder setSpaceBefore (Spacing value) {
      getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_BEFORE, value);
      return this;
    }
  
     public TableHeaderStyleVariant.Builder setSpaceAfter (Spacing value) {
      getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_AFTER, value);
      return this;
    }
  
     public TableHeaderStyleVariant.Builder setBackgroundThroughSpacing (BackgroundThroughSpacing value) {
      getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING, value);
      return this;
    }

    

    /**
     * Creates the empty variant that the inherited builder code fills; the nested class may call
     * the private constructor.
     */
    @Override
    protected TableHeaderStyleVariant createInstance() {
      return new TableHeaderStyleVariant();
    }
  }

  /**
   * Shared factory that makes a new Builder for whichever parent is passed in.
   */
  public static final BuilderFactory FACTORY = new BuilderFactory();

  public static class BuilderFactory
    extends AbstractStyleVariant.BuilderFactory<TableHeaderStyleVariant, TableHeaderStyleVariant.Builder, TableHeader, TableHeaderStyle> {
    @Override
    public TableHeaderStyleVariant.Builder builder(TableHeaderStyle parent) {
      return new TableHeaderStyleVariant.Builder(parent);
    }
  }

 
}
