/*
 * Replaces a single column in a container's columns definition and returns the result as a value
 * for the columns-definition property. evaluateStyle passes the container and grid parameter given
 * at construction to changeColumnDefinition. That method copies the current columns in order, puts
 * the parameter's value in place of one of them, and builds a new definition through the factory.
 */
package de.dorrevia.mtext.tonic.editor.controller.action;

import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ColumnProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ColumnPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnsDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PropertiesFactory;
import de.dorrevia.mtext.tonic.ui.common.GridActionParameter;

import java.util.ArrayList;
import java.util.List;

public class ColumnDefinitionStyleChange extends AbstractStyleChange<ColumnsDefinition, ColumnPropertyGroup> {

  private final Container mContainer;

  private final GridActionParameter mParameter;

  public ColumnDefinitionStyleChange(Container container, GridActionParameter parameter) {
    super(ColumnProperties.COLUMNS_DEFINITION);
    mContainer = container;
    mParameter = parameter;
  }

  @Override
  public PropertyValues evaluateStyle() {
    return changeColumnDefinition(mContainer, mParameter);
  }

  private PropertyValues changeColumnDefinition(Container container,
      GridActionParameter parameter) {

    ColumnsDefinition oldColumnsDefinition = container.getStyle().getColumnsDefinition();
    List<ColumnDefinition> newColumns = new ArrayList<>();
    for (int i = 0; i < oldColumnsDefinition.getColumnsCount(); i++) {
      // The column count never changes, and a key outside 0..count-1 matches no index, so every
      // old column is copied. For example, with 3 columns and key 1 the result is old column 0,
      // the new column, then old column 2.
      if (i == parameter.getKey()) {
        newColumns.add((ColumnDefinition) parameter.getParameter());

      } else {
        newColumns.add(oldColumnsDefinition.getColumn(i));
      }
    }
    return createPropertyValue(PropertiesFactory.createColumnsDefinition(newColumns));
  }

}
