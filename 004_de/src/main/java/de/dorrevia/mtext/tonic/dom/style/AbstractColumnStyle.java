/*
 * Column styles resolve values for columns and for the cells inside them. A property is looked up
 * first in the dynamic styles referenced by the styled column, then in this style's local value,
 * then along the parent chain. Recursive calls pass resolveDynamicStyles as false, so dynamic
 * styles are consulted only at the first level. When a cached-property reset reaches a Column, the
 * cells at that column's index are reset, and the base reset is not called.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Column;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.TableElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;

import java.util.List;

public abstract class AbstractColumnStyle extends AbstractStyle<Column>
{
  @Override
  public <Y extends ContentElement> boolean matchesElement(Y element)
  {
    // A cell also matches if the base check accepts the column the cell falls in, as found by
    // AbstractCellStyle.getColumn.
    if (super.matchesElement(element))
      return true;
    else if (element instanceof Cell)
    {
      Column column = AbstractCellStyle.getColumn((Cell)element);
      return super.matchesElement(column);
    }
    else
      return false;
  }

  public <T, X extends PropertyGroup> T getColumnPropertyValue(Property<T, X> property)
  {
    return getColumnPropertyValue(property, true);
  }

  public <T, X extends PropertyGroup> T getColumnPropertyValue(Property<T, X> property, boolean resolveDynamicStyles)
  {
    checkPropertyValid(property);

    T result = null;

    // Only the outermost call follows dynamic references; the calls below pass false, so a dynamic
    // style's own dynamic references are not followed.
    if(resolveDynamicStyles)
      result = getDynamicStylesPropertyValue(property);

    if (result == null)
    {
      result = getLocalProperty(property);
      if (result == null)
      {
        Style<Column> parent = getParent();
        if(parent != null)
        {
          // Compares names, not identity: a parent with the same non-null name as this style is
          // reported as a self-reference.
          if(getName() != null && parent.getName() != null && getName().equals(parent.getName()))
            throw new IllegalArgumentException("Style " + getName() + " cannot be referenced by itself");
          else
            result = ((AbstractColumnStyle) parent).getColumnPropertyValue(property, false);
        }
      }
    }
    return result;
  }

  protected <T, X extends PropertyGroup> T getDynamicStylesPropertyValue(Property<T, X> property)
  {
    if(mElement != null)
    {
      List<DynamicStyleRef> visibleDynamicReferences = mElement.getAllVisibleDynamicStyleReferences();
      // The first dynamic style that yields a non-null value wins, so the list order sets
      // priority.
      for(DynamicStyleRef dynamicStyleRef : visibleDynamicReferences)
      {
        Style<Column> style = dynamicStyleRef.getStyle();
        if(style != null)
        {
          if(getName() != null && style.getName() != null && getName().equals(style.getName()))
            throw new IllegalArgumentException("Style " + getName() + " cannot be referenced by itself");
          else
          {
            T result = ((AbstractColumnStyle)style).getColumnPropertyValue(property, false);
            if(result != null)
              return result;
          }
        }
      }
      return null;
    }
    else
      return null;
  }

  @Override
  protected void resetElementCachedProps(Element<?, ?> element)
  {
    if (element instanceof Column)
    {
      // Cells are found by the column's index within the column's parent table element, and each
      // cell's style then drops its cached child-element properties.
      List<Cell> cells = ElementFinder.getCellsByColumnIndex((TableElement<?, ?>)((Column)element).getParent(), ((Column)element).getIndex());
      for (Cell cell : cells)
        cell.getStyle().resetCachedChildElementStyleProperties();
    }
    else
      super.resetElementCachedProps(element);
  }
}
