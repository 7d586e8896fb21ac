/*
 * Resolves style properties for a table cell and consults the style of the cell's column between
 * the cell's own value and the inherited lookup. getProperty first tries the locally set value.
 * Next it tries the column style, but only if that style supports the property's group. Only after
 * both does it fall back to the base style resolution.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Column;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.element.ElementList;
import de.dorrevia.mtext.tonic.dom.style.propgroup.PropertyGroup;

public abstract class AbstractCellStyle extends AbstractStyle<Cell>
{
  @Override
  public <T, X extends PropertyGroup> T getProperty(Property<T, X> property)
  {
    T result = getLocalProperty(property);
    if (result == null)
      result = getColumnStyleProperty(property);

    if (result != null)
      return result;

    return super.getProperty(property);
  }


  private Column getColumn()
  {
    return getColumn(mElement);
  }

  /**
   * Finds a cell's column by the cell's computed index and returns null for a null cell. For
   * example, a cell at index 3 in a table with columns 0 to 2 gets a newly built column that
   * carries only index 3 and no existing style.
   */
  public static Column getColumn(Cell cell)
  {
    if(cell != null)
    {
      // The cast assumes getParentTable returns a Table.
      Table table = (Table)cell.getParentTable();
      ElementList<Column> columns = table.getColumns();
      int cellIndex = cell.getComputedIndex();
      // Cells beyond the declared columns get a transient column carrying only the index
      if (columns == null || cellIndex >= columns.size())
        return Column.builder(table, false).setIndex(cellIndex).build();
      else
        return columns.get(cellIndex);
    }
    return null;
  }

  private ColumnStyle getColumnStyle()
  {
    Column column = getColumn();
    return column == null ? null : column.getStyle();
  }

  private <T, X extends PropertyGroup> T getColumnStyleProperty(Property<T, X> property)
  {
    // Skips the column lookup entirely for property groups that a column style cannot hold.
    if(!ColumnStyle.supportsPropertyGroup(property.getGroup()))
      return null;

    ColumnStyle columnStyle = getColumnStyle();
    if (columnStyle != null)
      return columnStyle.getColumnPropertyValue(property);
    else
      return null;
  }
}
