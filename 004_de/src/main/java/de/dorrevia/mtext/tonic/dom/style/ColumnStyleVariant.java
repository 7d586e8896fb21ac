/*
 * Holds the style property values for a table column in the generic property store inherited from
 * AbstractStyleVariant, under keys from the background/border and table-column property groups.
 * The getters read an entry and cast it to its property type. The nested Builder writes entries
 * into the instance it is building, and each setter returns the builder so calls can be chained.
 * Outside the class, instances come only through a Builder, obtained from the static builder
 * method or from FACTORY, and each Builder is tied to a parent ColumnStyle.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.Column;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.propgroup.TableColumnProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.TableColumnPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BackgroundThroughSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnWidth;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;

public class ColumnStyleVariant extends AbstractStyleVariant<Column, ColumnStyle>
		implements BackgroundBorderPropertyGroup, TableColumnPropertyGroup {

  /**
   * Shared factory that lets generic code get a Builder for this variant type without naming the
   * concrete class.
   */
  public static final ColumnStyleVariant.BuilderFactory FACTORY = new BuilderFactory();

  /**
   * Private, so instances come only from the createInstance methods in this class and its Builder.
   */
  private ColumnStyleVariant() {
  }

  /**
   * Supplies the concrete type wherever the base class needs a new empty instance of this variant.
   */
  @Override
  protected ColumnStyleVariant createInstance() {
    return new ColumnStyleVariant();
  }

  /**
   * The cast relies on only a Color being stored under this key; the matching Builder setter takes
   * a Color, and the same pairing holds for every getter and setter below.
   */
  public Color getBackgroundColor() {
    return (Color) getProperty(BackgroundBorderProperties.BACKGROUND_COLOR);
  }

  public Indents getMargin() {
    return (Indents) getProperty(BackgroundBorderProperties.MARGIN);
  }

  public Indents getPadding() {
    return (Indents) getProperty(BackgroundBorderProperties.PADDING);
  }

  public Borders getBorder() {
    return (Borders) getProperty(BackgroundBorderProperties.BORDER);
  }

  public Spacing getSpaceBefore() {
    return (Spacing) getProperty(BackgroundBorderProperties.SPACE_BEFORE);
  }

  public Spacing getSpaceAfter() {
    return (Spacing) getProperty(BackgroundBorderProperties.SPACE_AFTER);
  }

  public BackgroundThroughSpacing getBackgroundThroughSpacing() {
    return (BackgroundThroughSpacing) getProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING);
  }

  /**
   * Unlike the getters above, this key comes from the table-column property group rather than the
   * background/border group.
   */
  public ColumnWidth getColumnWidth() {
    return (ColumnWidth)getProperty(TableColumnProperties.COLUMN_WIDTH);
  }

  public static class BuilderFactory
      extends AbstractStyleVariant.BuilderFactory<ColumnStyleVariant, ColumnStyleVariant.Builder, Column, ColumnStyle> {
    public ColumnStyleVariant.Builder builder(ColumnStyle parent) {
      return new ColumnStyleVariant.Builder(parent);
    }
  }

  public static ColumnStyleVariant.Builder builder(ColumnStyle parent) {
    return new ColumnStyleVariant.Builder(parent);
  }

  public static class Builder
      extends AbstractStyleVariant.Builder<ColumnStyleVariant, ColumnStyleVariant.Builder, Column, ColumnStyle> {
    /**
     * Package-private; code outside this package gets a builder through builder(parent) or
     * FACTORY.
     */
    Builder(ColumnStyle parent) {
      super(parent);
    }

    @Override
    protected ColumnStyleVariant createInstance() {
      return new ColumnStyleVariant();
    }

    /**
     * Writes the value into the instance under construction as given; nothing here checks it for
     * null.
     */
    public ColumnStyleVariant.Builder setBackgroundColor(Color value) {
      getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_COLOR, value);
      return this;
    }

    public ColumnStyleVariant.Builder setMargin(Indents value) {
      getBuiltInstance().setProperty(BackgroundBorderProperties.MARGIN, value);
      return this;
    }

    public ColumnStyleVariant.Builder setPadding(Indents value) {
      getBuiltInstance().setProperty(BackgroundBorderProperties.PADDING, value);
      return this;
    }

    public ColumnStyleVariant.Builder setBorder(Borders value) {
      getBuiltInstance().setProperty(BackgroundBorderProperties.BORDER, value);
      return this;
    }

    public ColumnStyleVariant.Builder setSpaceBefore(Spacing value) {
      getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_BEFORE, value);
      return this;
    }

    public ColumnStyleVariant.Builder setSpaceAfter(Spacing value) {
      getBuiltInstance().setProperty(BackgroundBorderProperties.SPACE_AFTER, value);
      return this;
    }

    public ColumnStyleVariant.Builder setBackgroundThroughSpacing(BackgroundThroughSpacing value) {
      getBuiltInstance().setProperty(BackgroundBorderProperties.BACKGROUND_THROUGH_SPACING, value);
      return this;
    }

    public ColumnStyleVariant.Builder setColumnWidth(ColumnWidth value) {
      getBuiltInstance().setProperty(TableColumnProperties.COLUMN_WIDTH, value);
      return this;
    }
  }
}
