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
 * Table style whose child-element lookups and cache resets also reach the table's headers, footers
 * and columns.
 */
public abstract class AbstractTableStyle extends AbstractStyle<Table> {

    @Override
    public void resetCachedChildElementStyleProperties() {
        // The table's own caches are reset first, then those of the header, footer and column
        // styles. A table property change can alter the values those styles resolve for child
        // elements.
        super.resetCachedChildElementStyleProperties();

        // Also reset child property caches in table header, table footer and column styles
        if (mElement instanceof Table) {
            DefaultElementList<TableHeader> headers = ((Table) mElement).getHeaders();
            for (TableHeader header : headers)
                reset((AbstractStyle<?>) header.getStyle());

            DefaultElementList<TableFooter> footers = ((Table) mElement).getFooters();
            for (TableFooter footer : footers)
                reset((AbstractStyle<?>) footer.getStyle());

            ElementList<Column> columns = ((Table) mElement).getColumns();
            if (columns != null) {
                for (Column column : columns)
                    reset((AbstractStyle<?>) column.getStyle());
            }
        }
    }

    /**
     * Elements without a style are skipped.
     */
    private void reset(AbstractStyle<?> style) {
        if (style != null)
            style.resetCachedChildElementStyleProperties();
    }

    /**
     * Precedence comes from call order: column values are collected first and then overwritten by
     * the table and header/footer values from super.
     */
    @Override
    public <Y extends ContentElement, SE extends AbstractElement> void findInChildElementStyles(PropertyValues values, Y element,
                                                                                               SE styleElement) {
        // Collect properties defined in own and inherited child element styles
        Cell parentCell = element instanceof Cell ? (Cell) element : ElementFinder.getParentCell(element);

        if (parentCell != null) {
            if (!parentCell.hasComputedIndex()) {
                // If the cell index is not yet computed, the cell column is not yet known,
                // so the collected values must not be cached
                setNotCachable(values);
            }

            // The column can be null, for example when no column matches the cell, and then column
            // styles contribute nothing.
            Column column = AbstractCellStyle.getColumn(parentCell);
            if (column != null)
                getColumnChildElementStyleProperties(values, column, element, styleElement);
        }

        // Then table and table header/footer properties overwrite properties from column styles
        super.findInChildElementStyles(values, element, styleElement);
    }

    /**
     * Collect the child element properties from the visible dynamic styles and the style of a column.
     *
     * @param values       the PropertyValues object to fill
     * @param parent       the column
     * @param element      the current element
     * @param styleElement the StyleElement which the style belongs to
     * @param <PE>         the parent element type
     * @param <X>          the element type
     * @param <SE>         the style element type
     */
    protected static <PE extends Column, X extends ContentElement, SE extends AbstractElement> void getColumnChildElementStyleProperties(PropertyValues values,
                                                                                                                                        PE parent, X element, SE styleElement) {
        // A null column leaves values untouched.
        if (parent != null) {
            // First look up properties in the column's visible dynamic styles
            findInDynamicStyles(values, parent.getAllVisibleDynamicStyleReferences(), element, styleElement);

            // Then look up the column's own style
            Style<?> style = parent.getStyle();
            if (style != null)
                style.findInChildElementStyles(values, element, styleElement);
        }
    }
}
