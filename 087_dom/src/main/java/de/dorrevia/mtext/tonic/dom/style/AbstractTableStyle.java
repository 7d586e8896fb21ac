/*
 * Extends the table style so that clearing cached style properties also reaches the styles of the
 * table's headers, footers and columns. It also makes property lookups for content inside a cell
 * collect values from that cell's column. The column contributions, its dynamic style references
 * first and then its own style, are added to the values before the base table lookup runs.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Column;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TableFooter;
import de.dorrevia.mtext.tonic.dom.TableHeader;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.DefaultElementList;
import de.dorrevia.mtext.tonic.dom.element.ElementList;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;

/**
 * Extension point for user defined table styles
 */
public abstract class AbstractTableStyle extends AbstractStyle<Table> {

  @Override
  public void resetCachedChildElementStyleProperties() {
    // The base reset runs first, then the cascade to header, footer and column styles.
    super.resetCachedChildElementStyleProperties();

    // Reset properties of headers, footers and columns
    if (mElement instanceof Table) {
      DefaultElementList<TableHeader> headers = mElement.getHeaders();
      for(TableHeader h: headers) {
        reset((AbstractStyle<?>) h.getStyle());
      }

      DefaultElementList<TableFooter> footers = mElement.getFooters();
      for(TableFooter f: footers) {
        reset((AbstractStyle<?>) f.getStyle());
      }

      ElementList<Column> columns = mElement.getColumns();
      // The column list may be null and is then skipped; each style found is null-checked in
      // reset.
      if (columns != null) {
        for(Column c: columns) {
          reset((AbstractStyle<?>) c.getStyle());
        }
      }
    }
  }

  private void reset(AbstractStyle<?> style) {
    if (style != null) {
      style.resetCachedChildElementStyleProperties();
    }
  }

  @Override
  public <Y extends ContentElement, SE extends AbstractElement> void findInChildElementStyles(PropertyValues values, Y element, SE styleElement) {
    // A Cell element is its own parent cell; for any other element the enclosing cell is looked up
    // through ElementFinder, and content outside a cell gets no column values.
    Cell parentCell = element instanceof Cell ? (Cell)element : ElementFinder.getParentCell(element);
    if (parentCell != null) {
      // When the cell's index is not yet computed, the collected values are marked not cachable,
      // but the column lookup still goes ahead.
      if (!parentCell.hasComputedIndex()) {
        setNotCachable(values);
      }

      Column column = AbstractCellStyle.getColumn(parentCell);
      if (column != null) {
        getColumnChildElementStyleProperties(values, column, element, styleElement);
      }
    }

    // The base table lookup runs after the column contributions are already in values.
    super.findInChildElementStyles(values, element, styleElement);
  }

  /**
   * Searches the column's visible dynamic style references before its own style; a null column
   * adds nothing.
   */
  protected static <PE extends Column, X extends ContentElement, SE extends AbstractElement> void getColumnChildElementStyleProperties(PropertyValues values, PE parent, X element, SE styleElement) {
    if (parent != null) {
      findInDynamicStyles(values, parent.getAllVisibleDynamicStyleReferences(), element, styleElement);

      Style<?> style = parent.getStyle();
      if (style != null) {
        style.findInChildElementStyles(values, element, styleElement);
      }
    }
  }
}
