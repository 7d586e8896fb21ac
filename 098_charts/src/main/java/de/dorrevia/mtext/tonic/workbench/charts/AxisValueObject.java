/*
 * Adapts an Axis style property to an enumerable editor that works with integer indexes. Index i
 * stands for Axis.values()[i], the constants' declaration order.
 */
package de.dorrevia.mtext.tonic.workbench.charts;

import de.dorrevia.mtext.tonic.charts.style.proptypes.Axis;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.EnumerablePropertyObject;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.model.IStyleObject;

public class AxisValueObject extends EnumerablePropertyObject<Axis>
{
  public AxisValueObject(IStyleObject parent, Property property, Axis value)
  {
    super(parent, property, value);
  }
  
  protected Axis editorToProperty(Object value)
  {
    // The editor value must be a boxed Integer. A null value fails on unboxing, and an index
    // outside the constant range throws.
    int index = (int) value;
    return Axis.values()[index];
  }
  
  protected Object propertyToEditor(Object value)
  {
    Axis[] values = Axis.values();

    if (values == null)
      return -1;
    
    // Stays -1 when no constant equals the value. The first match ends the search.
    int index = -1;
    
    for (int i = 0; i < values.length; i++)
    {
      if (value.equals(values[i]))
      {
        index = i;
        break;
      }
    }
    
    return index;
  }

  @Override
  protected Axis[] getValues()
  {
    return Axis.values();
  }

}
