/*
 * Describes the styling of a table header: it stores common and background/border properties
 * through the inherited property accessors, reports which property groups it supports, and matches
 * only TableHeader content elements. Getters read a value by its property key with getProperty,
 * and the nested Builder writes values under the same keys with setProperty on the instance it is
 * building. Instances cannot be created directly; they come from builder(), from FACTORY, or from
 * createInstance, each of which makes a fresh TableHeaderStyle.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.TableHeader;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.CommonPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;

import java.util.HashSet;
import java.util.Set;

public class TableHeaderStyle
  extends AbstractTableHeaderStyle
  implements   CommonPropertyGroup,
   BackgroundBorderPropertyGroup {

  /**
   * Group ids shared by every header style; this initializer runs before the static block below
   * because it appears earlier in the class, so the set exists when the ids are added.
   */
  private static final Set<String> PROPERTY_GROUPS = new HashSet<String>();

  /**
   * Answers without needing an instance; the lookup uses exact string equality, so
   * "commonPropertyGroup" does not match.
   */
  public static boolean supportsPropertyGroup(String groupId) {
    return PROPERTY_GROUPS.contains(groupId);
  }

  static {
    
    // These two ids match the two group interfaces the class implements; a group added to the
    // implements list without its id here would be reported as unsupported by both checks.
    PROPERTY_GROUPS.add("CommonPropertyGroup");
    PROPERTY_GROUPS.add("BackgroundBorderPropertyGroup");
  }

  @Override
  public boolean isPropertyGroupSupported(String groupId) {
    return PROPERTY_GROUPS.contains(groupId);
  }

  @Override
  public <T extends ContentElement> boolean isFor(T contentElement) {
    // True only for TableHeader instances and their subclasses; a null argument yields false, as
    // instanceof does.
    return contentElement instanceof TableHeader;
  }

   @Override
    public Iterable<Style<?>> getChildElementsStyles() {
        return super.getChildElementsStyles();
    }

   /**
    * Narrows the inherited result to header variants and only delegates to the superclass.
    */
   @Override
    public Iterable<TableHeaderStyleVariant> getVariants() {
        return super.getVariants();
    }
  
  @Override
  public String getAdditionalCssClasses() {
    // Each getter reads the value stored under its property key; the Builder setter of the same
    // name writes under the same key, so a changed key must change in both places.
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
  /**
   * Private, so instances come only from createInstance, the Builder or FACTORY.
   */
  private TableHeaderStyle() {
  }

  @Override
  protected TableHeaderStyle createInstance() {
    return new TableHeaderStyle();
  }

  /**
   * Each call returns a separate Builder.
   */
  public static TableHeaderStyle.Builder builder() {
    return new TableHeaderStyle.Builder();
  }

  public static class Builder
    extends AbstractStyle.Builder<TableHeaderStyle, TableHeaderStyle.Builder, TableHeader> {
  
     /**
      * Each setter stores its value on the instance being built and returns this, so calls chain,
      * e.g. builder().setBorder(b).setSpaceAfter(s).
      */
     public TableHeaderStyle.Builder setAdditionalCssClasses (String value) {
      getBuiltInstance().setProperty(CommonProperties.ADDITIONAL_CSS_CLASSES, value);
      return this;
    }
  
     public TableHeaderStyle.Builder setBackgroundColor (Color value) {
      getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_COLOR, value);
      return this;
    }
  
     public TableHeaderStyle.Builder setMargin (Indents value) {
      getBuiltInstance().setProperty(BackgroundBorderProperties.MARGIN, value);
      return this;
    }
  
     public TableHeaderStyle.Builder setPadding (Indents value) {
      getBuiltInstance().setProperty(BackgroundBorderProperties.PADDING, value);
      return this;
    }
  
     public TableHeaderStyle.Builder setBorder (Borders value) {
      getBuiltInstance().setProperty(BackgroundBorderProperties.BORDER, value);
      return this;
    }
  
     public TableHeaderStyle.Builder setSpaceBefore (Spacing value) {
      getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_BEFORE, value);
      return this;
    }
  
     public TableHeaderStyle.Builder setSpaceAfter (Spacing value) {
      getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_AFTER, value);
      return this;
    }
  
     public TableHeaderStyle.Builder setBackgroundThroughSpacing (BackgroundThroughSpacing value) {
      getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING, value);
      return this;
    }

    

    /**
     * Supplies the empty TableHeaderStyle that the inherited builder code fills; it can call the
     * private constructor because Builder is nested in the class.
     */
    @Override
    protected TableHeaderStyle createInstance() {
      return new TableHeaderStyle();
    }
  }

  /**
   * One shared factory; like builder(), it hands out a new Builder on each call.
   */
  public static final BuilderFactory FACTORY = new BuilderFactory();

  public static class BuilderFactory
    extends AbstractStyle.BuilderFactory<TableHeaderStyle, TableHeaderStyle.Builder, TableHeader> {
    @Override
    public TableHeaderStyle.Builder builder() {
      return new TableHeaderStyle.Builder();
    }
  }
}
