/*
 * Grows or shrinks a section container's column list to a new count and returns the result as a
 * value for the columns-definition property. evaluateStyle reads the current definition from the
 * container's style, compares its column count with the requested count, and lets
 * provideNewColumns build the new list. Columns that already exist keep their definitions and
 * position.
 */
package de.dorrevia.mtext.tonic.editor.controller.action;

import de.dorrevia.mtext.tonic.dom.AbstractSectionContainer;
import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.StaticContainer;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ColumnProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ColumnPropertyGroup;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnsDefinition;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PropertiesFactory;

import java.util.ArrayList;
import java.util.List;

public class ColumnsDefinitionStyleChange extends AbstractStyleChange<ColumnsDefinition, ColumnPropertyGroup> {

  /**
   * Container, dessen Spalten geändert werden sollen.
   */
  private final AbstractSectionContainer mContainer;

  /**
   * Neue Anzahl von Spalten.
   */
  private final Integer mNewColumnsCount;

  public ColumnsDefinitionStyleChange(AbstractSectionContainer container, Integer newColumnsCount) {
    super(ColumnProperties.COLUMNS_DEFINITION);
    mContainer = container;
    mNewColumnsCount = newColumnsCount;
  }

  @Override
  public PropertyValues evaluateStyle() {
    return modifyColumnsDefinition(mContainer, mNewColumnsCount);
  }

  private PropertyValues modifyColumnsDefinition(AbstractSectionContainer container, Integer newColumnsCount) {
    ColumnsDefinition oldColumnsDefinition = getColumnsDefinition(container);
    // A container whose style has no columns definition counts as having zero columns, and an
    // empty definition stands in so the old columns can still be read below.
    int oldColumnsCount = 0;
    if (oldColumnsDefinition != null) {
      oldColumnsCount = oldColumnsDefinition.getColumnsCount();
    } else {
      oldColumnsDefinition = new ColumnsDefinition();
    }
    // Unboxing throws a NullPointerException if the count is null. For example, going from 3 to 5
    // columns gives diff 2, and going from 4 to 2 gives diff -2.
    int diff = newColumnsCount.intValue() - oldColumnsCount;
    if (diff == 0) {
      // Equal counts leave the style alone, so provideNewColumns is only reached with a non-zero
      // diff.
      return PropertyValues.NO_CHANGE;
    } else {
      ItemList<ColumnDefinition> oldColumns = oldColumnsDefinition.getColumns();
      List<ColumnDefinition> newColumns = provideNewColumns(newColumnsCount, diff, oldColumns);
      return createPropertyValue(PropertiesFactory.createColumnsDefinition(newColumns));

    }

  }

  /**
   * Only Container and StaticContainer styles are read here, and any other subtype fails with an
   * AssertionError.
   */
  private ColumnsDefinition getColumnsDefinition(AbstractSectionContainer container) {
    if (container instanceof Container) {
      return ((Container) container).getStyle().getColumnsDefinition();
    } else if (container instanceof StaticContainer) {
      return ((StaticContainer) container).getStyle().getColumnsDefinition();
    }
    throw new AssertionError("Unknown container type: " + container.getClass());
  }

  private List<ColumnDefinition> provideNewColumns(Integer newColumnsCount, int diff,
      ItemList<ColumnDefinition> oldColumns) {
    List<ColumnDefinition> newColumns = new ArrayList<>();
    // es sind weniger spalten oder neue/neu zu definieren
    if (diff > 0) {
      // es sind spalten hinzu zu fuegen
      for (ColumnDefinition oldColumnDef : oldColumns) {
        newColumns.add(oldColumnDef);
      }
      // New columns only ever go on the end. With 3 old columns and diff 2, the list holds old 0
      // to 2 followed by two default columns.
      for (int i = 0; i < diff; i++) {
        newColumns.add(PropertiesFactory.createDefaultColumnDefinition());
      }
    } else if (diff < 0) {
      // es muessen spalten entfernt werden
      for (int i = 0; i < newColumnsCount; i++) {
        newColumns.add(oldColumns.get(i));
      }
    }
    return newColumns;
  }
}
