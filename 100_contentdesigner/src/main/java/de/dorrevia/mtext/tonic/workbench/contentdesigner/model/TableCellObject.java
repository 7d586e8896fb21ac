/*
 * Adapts a table cell element to property editing in the content designer: column span, row span
 * and header cell ids are read and written here, and all other properties go to the parent class.
 * Spans are shown with one surrounding pair of double quotes removed, and an empty entry is stored
 * as null. Each change is built as an Operation by a private modify helper and handed to
 * changePropertyValue. Reset writes the single-quoted default span back, and isPropertySet
 * compares the displayed span against that default. The cell also accepts ContainerObject children
 * and finds its table column by computed index.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Column;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.style.CellStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;

public class TableCellObject extends NonLeafContentElementObject<Cell>
{
    /**
     * These are the default span values that resetPropertyValue writes back, with their single
     * quotes included.
     */
    public static final String DEFAULT_ROWSPAN_VALUE = "'1'";
    public static final String DEFAULT_COLSPAN_VALUE = "'1'";

    /**
     * A stored span must have this double-quote character at both ends before the quotes are
     * removed for display.
     */
    public static final String QUOTE = "\"";

    public TableCellObject(Cell element, AbstractObject parent, ContentDesigner editor)
    {
        super(element, parent, editor);
    }

    @Override
    protected PropertyDescriptorInfo[] getPropertyDescriptorInfos()
    {
        return PropertyDescriptors.TableCellPropertyDescriptors.INSTANCE.getPropertyDescriptors();
    }

    @Override
    public Class<? extends Style> getStyleClass()
    {
        return CellStyle.class;
    }

    @Override
    public boolean canAcceptChild(AbstractObject child)
    {
        // Unlike the other wrappers, this check tests the child wrapper's own class rather than
        // its element, and all other children go through the inherited rule.
        if (child instanceof ContainerObject)
        {
            return true;
        }
        return super.canAcceptChild(child);
    }

    @Override
    public Object getPropertyValue(Object propertyId)
    {
        if (PropertyDescriptors.COLSPAN_PROPERTY.equals(propertyId))
        {
            // Display value without quotes
            String colSpan = mElement.getColSpan();
            // A missing span is shown as an empty string rather than null.
            if (colSpan == null)
            {
                return "";
            }

            // Only one surrounding pair of double quotes is removed. For example, a stored "3" in
            // double quotes displays as 3, while the default '1' in single quotes is shown
            // unchanged.
            if (colSpan.startsWith(QUOTE) && colSpan.endsWith(QUOTE))
            {
                return colSpan.substring(1, colSpan.length() - 1);
            }
            return colSpan;
        }

        if (PropertyDescriptors.ROWSPAN_PROPERTY.equals(propertyId))
        {
            // Display value without quotes
            String rowSpan = mElement.getRowSpan();
            if (rowSpan == null)
            {
                return "";
            }

            if (rowSpan.startsWith(QUOTE) && rowSpan.endsWith(QUOTE))
            {
                return rowSpan.substring(1, rowSpan.length() - 1);
            }
            return rowSpan;
        }

        if (PropertyDescriptors.HEADERS_PROPERTY.equals(propertyId))
        {
            String[] ids = getElement().getHeaderCellIds();
            // A cell without header ids yields an empty array, so the property editor is not
            // handed null.
            if (ids == null)
            {
                return new String[0];
            }
            return ids;
        }
        return super.getPropertyValue(propertyId);
    }

    @Override
    public void applyPropertyValue(Object id, Object value)
    {
        if (PropertyDescriptors.COLSPAN_PROPERTY.equals(id))
        {
            String colSpan = (String) value;
            // Values that Utils.isEmpty reports as empty are stored as null, which the getter
            // later shows as an empty string.
            if (Utils.isEmpty(colSpan))
            {
                colSpan = null;
            }

            changePropertyValue(modifyColSpan(colSpan));
        }
        else if (PropertyDescriptors.ROWSPAN_PROPERTY.equals(id))
        {
            String rowSpan = (String) value;
            if (Utils.isEmpty(rowSpan))
            {
                rowSpan = null;
            }

            changePropertyValue(modifyRowSpan(rowSpan));
        }
        else if (PropertyDescriptors.HEADERS_PROPERTY.equals(id))
        {
            // The cast expects the headers editor to supply a String array.
            String[] ids = (String[]) value;
            changePropertyValue(modifyHeaderCellIds(ids));
        }
        // The inherited handler runs for every id, including the three handled above, after any
        // cell-specific operation has been passed on.
        super.applyPropertyValue(id, value);
    }

    public Column getColumnElement()
    {
        // Retrieve column element based on computed index
        return (Column) mElement.getParentTable().getColumns().get(mElement.getComputedIndex());
    }

    /**
     * Each helper returns the Operation produced by the cell's setter, and the callers hand that
     * Operation to changePropertyValue.
     */
    private Operation modifyColSpan(String colSpan)
    {
        return mElement.setColSpan(colSpan);
    }

    private Operation modifyRowSpan(String rowSpan)
    {
        return mElement.setRowSpan(rowSpan);
    }

    private Operation modifyHeaderCellIds(String[] ids)
    {
        return mElement.setHeaderCellIds(ids);
    }

    @Override
    public boolean isPropertySet(Object id)
    {
        if (PropertyDescriptors.COLSPAN_PROPERTY.equals(id))
        {
            // The displayed value, with double quotes stripped, is compared with the default
            // including its single quotes. A stored '1' therefore counts as not set, while a
            // missing span displays as an empty string and counts as set.
            return !DEFAULT_COLSPAN_VALUE.toString().equals(getPropertyValue(id));
        }

        if (PropertyDescriptors.ROWSPAN_PROPERTY.equals(id))
        {
            return !DEFAULT_ROWSPAN_VALUE.toString().equals(getPropertyValue(id));
        }
        return super.isPropertySet(id);
    }

    @Override
    public void resetPropertyValue(Object id)
    {
        // Reset writes the quoted default through the same operation path as an edit, and other
        // ids are left to the parent class.
        if (PropertyDescriptors.COLSPAN_PROPERTY.equals(id))
        {
            changePropertyValue(modifyColSpan(DEFAULT_COLSPAN_VALUE));
        }
        else if (PropertyDescriptors.ROWSPAN_PROPERTY.equals(id))
        {
            changePropertyValue(modifyRowSpan(DEFAULT_ROWSPAN_VALUE));
        }
        else
        {
            super.resetPropertyValue(id);
        }
    }
}
