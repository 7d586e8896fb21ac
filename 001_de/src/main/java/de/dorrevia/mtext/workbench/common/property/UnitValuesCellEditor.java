/*
 * Edits a list of unit values (lengths) in a dialog table whose column widths mirror the values,
 * converted between centimetres and screen pixels using the screen's DPI. Without left offsets
 * each value is the width of one column. With left offsets each value is a right edge measured
 * from zero, the input begins with shifted entries that the table does not show, and each table
 * column spans the gap between neighbouring edges. Dragging a column, editing a cell and loading
 * the input all write through setColumnWidth and into the input array, while the shared mUpdating
 * flag stops the resize listener from reacting to widths the code sets itself. On OK the dialog
 * drops the shifted entries and returns a new UnitValues.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.syntax.UnitValues;
import de.dorrevia.mtext.workbench.common.syntax.Values;

import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class UnitValuesCellEditor extends DeletableDialogCellEditor
{
    private final String mDialogTitle;
    /**
     * True when the values are cumulative right edges rather than independent widths; it makes the
     * dialog use a column shift of 1 and switches every width calculation below.
     */
    private final boolean mLeftOffsets;
    /**
     * Set while the code changes column widths itself, so ColumnResizeListener ignores the resize
     * events this causes instead of writing them back into the values.
     */
    private boolean mUpdating;
    private ISyntaxElement mSyntaxElement;

    public UnitValuesCellEditor(final Composite parent,
            final String dialogTitle, boolean leftOffsets,
            ISyntaxElement syntaxElement)
    {
        super(parent);
        mDialogTitle = dialogTitle;
        mLeftOffsets = leftOffsets;
        mSyntaxElement = syntaxElement;
    }

    @Override
    protected Object openDialogBox(final Control cellEditorWindow)
    {
        // The value is expected to be a UnitValues; the cast below fails for any other type.
        Object value = getValue();
        UnitValuesDialog dialog = new UnitValuesDialog(
                cellEditorWindow.getShell(), (UnitValues) value);
        if (dialog.open() == Window.OK)
        {
            return dialog.getResult();
        }
        // null tells DialogCellEditor that no value came back, so it applies none.
        return null;
    }

    private class UnitValuesDialog extends ColumnValuesDialog
    {
        /**
         * Screen resolution in pixels per inch; centimetres become pixels by dividing by INCH (cm
         * per inch) and multiplying by this, and pixels become centimetres the reverse way.
         */
        private final int dpi = Toolkit.getDefaultToolkit().getScreenResolution();
        private final static double INCH = 2.54;
        /** The initial column width for new columns */
        private final static double DEFAULT_COLUMN_WIDTH = 2;
        /**
         * At 96 dpi: 2 / 2.54 * 96 = 75.59, rounded to 76 pixels.
         */
        private final int defaultPixelWidth = (int) Math.round(DEFAULT_COLUMN_WIDTH / INCH * dpi);
        /**
         * Last known pixel width of each table column, kept only with left offsets; resize
         * handling compares against it to find how far an edge moved, and updateNextValues sums it
         * to rebuild edges.
         */
        private List<Integer> mTableColumnsWidths;

        public UnitValuesDialog(Shell shell, Values input)
        {
            super(shell, input, mSyntaxElement, mLeftOffsets ? 1 : 0);
        }

        @Override
        public String getDialogTitle()
        {
            return mDialogTitle;
        }

        /**
         * Converts the value behind a table column to pixels, or returns the default width when
         * there is no value yet. With left offsets the width is the gap to the previous edge: with
         * edges at 2 and 5 cm and 96 dpi, the second column gets 3 / 2.54 * 96 = 113 pixels.
         */
        @Override
        public int getPreferredColumnWidth(int columnIndex)
        {
            Object[] input = getInput();
            if (mLeftOffsets)
            {
                // mColumnShift column was inserted, so input is shifted in indices by one column
                columnIndex += mColumnShift;
            }
            if (columnIndex < input.length && input[columnIndex] != null)
            {
                double cm = ((UnitValue) input[columnIndex]).getValue(UnitValue.CM);
                if (mLeftOffsets && columnIndex > mColumnShift)
                {
                    cm -= ((UnitValue) input[columnIndex - mColumnShift]).getValue(UnitValue.CM);
                }
                return (int) Math.round(cm / INCH * dpi);
            }
            return defaultPixelWidth;
        }

        /**
         * Writes a width the user drags back into the input values; the table column's index is
         * stored as its data so the handler can find it later.
         */
        private class ColumnResizeListener implements ControlListener
        {
            TableColumn mColumn;

            public ColumnResizeListener(TableColumn column, int index)
            {
                column.setData(index);
                mColumn = column;
            }

            @Override
            public void controlMoved(ControlEvent e)
            {
                // Nothing to do
            }

            @Override
            public void controlResized(ControlEvent e)
            {
                // Widths set by setColumnWidth or by the content provider must not be fed back as
                // user edits.
                if (mUpdating)
                {
                    return;
                }
                int columnIndex = ((Integer) mColumn.getData()).intValue();
                UnitValue[] values = (UnitValue[]) getInput();
                if (mLeftOffsets && columnIndex + mColumnShift >= values.length)
                {
                    // Last column displays the remaining width - nothing to do because
                    // it is only specified implicitly
                    return;
                }
                Table table = getTable();
                int width = table.getColumn(columnIndex).getWidth();
                int diff = 0;
                if (mLeftOffsets)
                {
                    // Determine width difference before updating
                    diff = width - mTableColumnsWidths.get(columnIndex).intValue();
                    // The record is updated before the early return, so the next event measures
                    // its difference from this width.
                    mTableColumnsWidths.remove(columnIndex);
                    mTableColumnsWidths.add(columnIndex, Integer.valueOf(width));
                    if (diff == 0)
                    {
                        return;
                    }
                }
                // Without left offsets a zero width is not stored, so a collapsed column keeps its
                // previous value.
                if (width > 0 || mLeftOffsets)
                {
                    double left = 0;
                    // Here values[columnIndex] is the right edge of the previous column, which is
                    // this column's left edge; the first column starts at 0.
                    if (mLeftOffsets && columnIndex > 0)
                    {
                        left = values[columnIndex].getValue(UnitValue.CM);
                    }
                    // Example at 96 dpi: a left edge of 2 cm and a width of 113 px give 2 + 113 /
                    // 96 * 2.54 = 4.99 cm, stored as 5.0.
                    double size = left + width / (double) dpi * INCH;
                    // Round to single digit to display more realistic values
                    double roundedSize = Math.round(size * 10) / 10d;
                    UnitValue unitValue = new UnitValue(roundedSize, UnitValue.CM);
                    if (mLeftOffsets)
                    {
                        // The moved edge is stored one slot to the right of the table column. The
                        // next table column, which has that same index, shrinks by the same
                        // difference so the edges after it stay where they were.
                        int rightIndex = columnIndex + mColumnShift;
                        getInput()[rightIndex] = unitValue;
                        int currentWidth = table.getColumn(rightIndex).getWidth();
                        int newWidth = currentWidth - diff;
                        mUpdating = true;
                        try
                        {
                            // If the next column would shrink to nothing, or no column follows it
                            // to take up the change, the later edges are recomputed from the new
                            // edge plus their recorded widths.
                            if (newWidth > 0 && rightIndex + 1 < values.length)
                            {
                                setColumnWidth(rightIndex, newWidth);
                            }
                            else
                            {
                                // Remaining columns do not have width - update values
                                // starting at next column
                                updateNextValues(rightIndex + 1, size);
                            }
                        }
                        finally
                        {
                            mUpdating = false;
                        }
                    }
                    else
                    {
                        getInput()[columnIndex] = unitValue;
                    }
                    // Avoids re-entering the viewer while it is busy with another update.
                    if (!tableViewer.isBusy())
                    {
                        tableViewer.refresh();
                    }
                }
            }
        }

        private class UnitValueCellModifier implements ICellModifier
        {
            @Override
            public boolean canModify(Object element, String property)
            {
                return true;
            }

            @Override
            public Object getValue(Object element, String property)
            {
                // The row element is the input array itself; the property string is the array
                // index to read.
                if (element instanceof UnitValue[])
                {
                    int column = Integer.parseInt(property);
                    return ((UnitValue[]) element)[column];
                }
                return null;
            }

            @Override
            public void modify(Object element, String property, Object value)
            {
                // JFace passes the TableItem here, so the value is written straight into the input
                // array rather than into the element.
                if (element instanceof TableItem)
                {
                    UnitValue newVal = (UnitValue) value;
                    // A null value changes nothing.
                    if (newVal != null)
                    {
                        double newValue = newVal.getValue(UnitValue.CM);
                        int column = Integer.parseInt(property);
                        double left = 0;
                        UnitValue[] values = (UnitValue[]) getInput();
                        mUpdating = true;
                        try
                        {
                            if (mLeftOffsets)
                            {
                                // With left offsets an edge may not move left of the previous
                                // edge; the value is raised to that edge, so the column's width
                                // becomes zero.
                                if (column - mColumnShift > 0)
                                {
                                    left = values[column - mColumnShift].getValue(UnitValue.CM);
                                    if (newValue < left)
                                    {
                                        // Do not allow new left value exceeding right one
                                        newValue = left;
                                        newVal = new UnitValue(newValue, UnitValue.CM);
                                    }
                                }
                                if (column + 1 < values.length)
                                {
                                    // When the shift is 1 this is column + 1, the next edge; table
                                    // column `column` lies between the edited edge and that edge
                                    // and gets the remaining gap. Example: with edges 2, 5 and 9
                                    // cm and the middle edge set to 6, that column gets 3 cm and
                                    // the edited column gets 6 - 2 = 4 cm.
                                    int rightIndex = column - mColumnShift + 2;
                                    double right = values[rightIndex].getValue(UnitValue.CM);
                                    double size = right - newValue;
                                    if (size < 0)
                                    {
                                        // The edit passes the next edge: that column collapses to
                                        // zero and every later edge is rebuilt from the new value.
                                        setColumnWidth(column, 0);
                                        updateNextValues(rightIndex, newValue);
                                    }
                                    else
                                    {
                                        setColumnWidth(column,
                                                (int) Math.round(size * dpi / INCH));
                                    }
                                }
                            }
                            // The table column left of the edited edge gets the distance from the
                            // previous edge; without left offsets left stays 0, so the value
                            // itself is the width.
                            double pixels = (newValue - left) * dpi / INCH;
                            setColumnWidth(column - mColumnShift, (int) Math.round(pixels));
                            values[column] = newVal;
                            tableViewer.refresh();
                        }
                        finally
                        {
                            mUpdating = false;
                        }
                    }
                }
            }
        }

        /**
         * Before returning the elements, sizes every table column from the input, so opening the
         * dialog shows the stored values as widths.
         */
        private class UnitValueTableContentProvider extends ColumnValuesContentProvider
                implements IStructuredContentProvider
        {
            @Override
            public Object[] getElements(Object inputElement)
            {
                if (inputElement instanceof UnitValue[])
                {
                    mUpdating = true;
                    try
                    {
                        UnitValue[] values = (UnitValue[]) inputElement;
                        double left = 0;
                        for (int i = mColumnShift; i < values.length; i++)
                        {
                            // The pixel width is truncated here rather than rounded: 3 cm at 96
                            // dpi gives 113.39, which is set as 113.
                            double pixelWidth = (values[i].getValue(UnitValue.CM) - left) / INCH * dpi;
                            if (mLeftOffsets)
                            {
                                // With left offsets the value at i closes table column i - 1 and
                                // becomes the left edge of the next column.
                                setColumnWidth(i - 1, (int) pixelWidth);
                                left = values[i].getValue(UnitValue.CM);
                            }
                            else
                            {
                                setColumnWidth(i, (int) pixelWidth);
                            }
                        }
                    }
                    finally
                    {
                        mUpdating = false;
                    }
                }
                return super.getElements(inputElement);
            }
        }

        /**
         * Rebuilds the edges from startIndex on by adding each column's recorded pixel width,
         * converted to cm, to a running total that starts at size. Each stored edge is rounded to
         * one decimal, but the running total is not. Only the left-offset branches call this, and
         * only there does mTableColumnsWidths exist.
         */
        private void updateNextValues(int startIndex, double size)
        {
            UnitValue[] values = (UnitValue[]) getInput();
            double tmpValue = size;
            for (int i = startIndex; i < values.length; i++)
            {
                tmpValue += mTableColumnsWidths.get(i - mColumnShift).intValue() / (double) dpi * INCH;
                values[i] = new UnitValue(Math.round(tmpValue * 10) / 10d, UnitValue.CM);
            }
        }

        /**
         * Every width change the code makes goes through here, so the recorded widths and the
         * table stay in step; if there is no table yet, only the record is updated.
         */
        private void setColumnWidth(int column, int width)
        {
            if (mLeftOffsets)
            {
                mTableColumnsWidths.remove(column);
                mTableColumnsWidths.add(column, Integer.valueOf(width));
            }
            Table table = getTable();
            if (table != null)
            {
                TableColumn col = table.getColumn(column);
                col.setWidth(width);
            }
        }

        @Override
        public ControlListener getColumnControlListener(final TableColumn column,
                final int columnIndex)
        {
            return new ColumnResizeListener(column, columnIndex);
        }

        @Override
        public CellEditor getCellEditor(Composite parent)
        {
            UnitValueCellEditor editor = new UnitValueCellEditor(parent);
            // Accepts values from 0 cm up to Integer.MAX_VALUE cm, so negative sizes are rejected.
            editor.setValidator(new UnitValueCellEditorValidator(new UnitValue(0d, UnitValue.CM),
                    new UnitValue(Integer.MAX_VALUE, UnitValue.CM)));
            return editor;
        }

        @Override
        public ICellModifier getCellModifier()
        {
            return new UnitValueCellModifier();
        }

        @Override
        public Values getResult()
        {
            // Drops the leading shifted entries: input [x, 2, 5, 9] with a shift of 1 yields [2,
            // 5, 9].
            UnitValue[] result = (UnitValue[]) getInput();
            if (mColumnShift > 0)
            {
                UnitValue[] copy = new UnitValue[result.length - mColumnShift];
                System.arraycopy(result, mColumnShift, copy, 0, copy.length);
                result = copy;
            }
            return new UnitValues(result);
        }

        @Override
        public IContentProvider getContentProvider()
        {
            return new UnitValueTableContentProvider();
        }

        @Override
        public Object[] getInputTypeArray(int length)
        {
            return new UnitValue[length];
        }

        /**
         * New columns default to 2 cm; with left offsets the new edge is placed 2 cm to the right
         * of the previous edge, e.g. at 7 cm after an edge at 5 cm.
         */
        @Override
        public Object createNewValue(int columnIndex)
        {
            double width = DEFAULT_COLUMN_WIDTH;
            if (mLeftOffsets)
            {
                if (columnIndex > mColumnShift)
                {
                    Object[] input = getInput();
                    width += ((UnitValue) input[columnIndex - 1]).getValue(UnitValue.CM);
                }
            }
            return new UnitValue(width, UnitValue.CM);
        }

        /**
         * Records the new column's current width at its index, creating the list on first use.
         */
        @Override
        public void hookColumnCreated(int index)
        {
            if (mLeftOffsets)
            {
                if (mTableColumnsWidths == null)
                {
                    mTableColumnsWidths = new ArrayList<Integer>();
                }
                mTableColumnsWidths.add(index, Integer.valueOf(getTable().getColumn(
                        index).getWidth()));
            }
        }

        /**
         * With left offsets, a deleted column's width is given to the column that follows, so the
         * total width stays the same.
         */
        @Override
        public void hookColumnDeleted(int index)
        {
            if (mLeftOffsets)
            {
                // Add the width of the deleted column to the following one
                if (index >= mColumnShift && index < getInput().length)
                {
                    int left = index - mColumnShift;
                    int oldWidth = mTableColumnsWidths.get(left);
                    mTableColumnsWidths.remove(left);
                    // After the removal, the following column's width sits at index left; an entry
                    // must exist there.
                    int newWidth = mTableColumnsWidths.get(left) + oldWidth;
                    mTableColumnsWidths.set(left, newWidth);
                    setColumnWidth(left, newWidth);
                    tableViewer.refresh();
                }
            }
        }
    }
}
