package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.editor.OperationAbortedException;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.Border;
import de.dorrevia.mtext.editor.model.Border.BorderType;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.Table;
import de.dorrevia.mtext.editor.model.TableCell;
import de.dorrevia.mtext.editor.model.TableCellBorders;
import de.dorrevia.mtext.editor.model.TableRow;
import de.dorrevia.mtext.editor.model.UndoManager;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.editor.model.VerticalAlignment;
import de.dorrevia.mtext.editor.ui.dialog.CellBordersDialogValues;
import de.dorrevia.mtext.editor.ui.dialog.CellBordersDialogValues.CellSide;
import de.dorrevia.mtext.editor.ui.dialog.CellSettings;
import de.dorrevia.mtext.editor.ui.dialog.CellSpacing;
import de.dorrevia.mtext.editor.ui.dialog.ICellBordersDialog;
import de.dorrevia.mtext.editor.ui.dialog.TriState;
import de.dorrevia.mtext.editor.view.Caret;
import de.dorrevia.mtext.editor.view.MultiSelection;
import de.dorrevia.mtext.editor.view.Selectable;
import de.dorrevia.mtext.editor.view.Selection;
import de.dorrevia.mtext.editor.view.TableCellView;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map.Entry;

public abstract class Editor extends AbstractWindow
        implements IEditorWindow, IProgressParent, IFavouritesLoadedListener {

    /**
     * Selected cells of one table row, kept in the order added. firstCell and lastCell throw if no
     * cell was added.
     */
    private static class RowSelection {
        private final int mRowIndex;
        private final ArrayList<TableCell> mCells = new ArrayList<TableCell>();

        public RowSelection(int rowIndex) {
            mRowIndex = rowIndex;
        }

        public int getRowIndex() {
            return mRowIndex;
        }

        public int count() {
            return mCells.size();
        }

        public void add(TableCell cell) {
            mCells.add(cell);
        }

        public TableCell get(int idx) {
            return mCells.get(idx);
        }


        /**
         * The first cell in the row selection.
         *
         * @return first cell
         */
        public TableCell firstCell() {
            return get(0);
        }

        /**
         * The last cell in the row selection.
         *
         * @return last cell
         */
        public TableCell lastCell() {
            return get(count() - 1);
        }
    }

    /**
     * Show the cell borders dialog and apply the chosen settings.
     *
     * @throws OperationFailedException if no table cell was found
     */
    void performSetCellBordersDialog()
        throws OperationFailedException
    {
        Document document = getDocument();
        Caret caret = getCaret();
        CellBordersDialogValues values = new CellBordersDialogValues();
        HashMap<String,Object> oldProps = new HashMap<String, Object>();
        ICellBordersDialog dialog =
            getDialogFactory().newCellBordersDialog(getWindow(),isWorkbenchMode());
        TableSelection tableSelection = new TableSelection();
        CellSpacing originalCellSpacing = new CellSpacing();
        EnumSet<CellSide> preset = EnumSet.noneOf(CellSide.class);
        boolean wholeRow = true;
        boolean wholeTable = true;
        Table table = null;

        if (caret.isSomethingSelected())
        {
            MultiSelection multiselection = caret.getSelection();

            for( int i = 0; i < multiselection.getSelectionCount(); i++ )
            {
                Selection selection = multiselection.getSelection(i);
                TableCell cell = getSelectedTableCell(document,selection);

                // Cells with zero outer width are skipped, so they never count towards the
                // selection or its border values.
                if (cell != null && cell.getOuterWidth() > 0) {
                    table = cell.getTable();
                    tableSelection.add(cell.getRow().getRowIndex(),cell);
                }
            }

            for (int i = 0; i < tableSelection.count(); i++)
            {
                RowSelection rowSelection = tableSelection.get(i);

                // wholeTable needs the first selected row to be row 0 and the last to be the
                // table's last row. These checks treat entry 0 as the top row and the final entry
                // as the bottom row, and do not look for gaps between them.
                if (i == 0 && rowSelection.getRowIndex() > 0)
                    wholeTable = false;
                if (table != null && i == tableSelection.count()-1 &&
                    rowSelection.getRowIndex() < table.getRowCount()-1)
                    wholeTable = false;

                for( int j = 0; j < rowSelection.count(); j++ )
                {
                    TableCell cell = rowSelection.get(j);

                    // wholeRow turns false once any row misses its first or last cell, and a
                    // partial row also rules out wholeTable.
                    if (wholeRow) {
                        TableRow row = cell.getRow();
                        if (j == 0 && cell.getCellIndex() > 0) {
                            wholeRow = false;
                            wholeTable = false;
                        }
                        if (j == rowSelection.count()-1 && cell.getCellIndex() < row.getCellCount()-1) {
                            wholeRow = false;
                            wholeTable = false;
                        }
                    }

                    setCellProperty(oldProps,"BACKGROUND_COLOR",cell.getBackgroundColor());
                    setCellProperty(oldProps,"VERTICAL_ALIGNMENT",cell.getVAlign());

                    // Outer edges read the cell's own side. Inner edges feed the matching CENTER
                    // entry from that cell's side, so one entry stands for all inner borders in
                    // that direction.
                    if (i == 0)
                        setBorder(values,preset,cell,CellSide.HORIZONTAL_TOP);
                    else
                        setBorder(values,preset,CellSide.HORIZONTAL_CENTER,cell.getBorders().getTop());
                    if (i == tableSelection.count()-1)
                        setBorder(values,preset,cell,CellSide.HORIZONTAL_BOTTOM);
                    else
                        setBorder(values,preset,CellSide.HORIZONTAL_CENTER,cell.getBorders().getBottom());
                    if (j == 0)
                        setBorder(values,preset,cell,CellSide.VERTICAL_LEFT);
                    else
                        setBorder(values,preset,CellSide.VERTICAL_CENTER,cell.getBorders().getLeft());
                    if (j == rowSelection.count()-1)
                        setBorder(values,preset,cell,CellSide.VERTICAL_RIGHT);
                     else
                        setBorder(values,preset,CellSide.VERTICAL_CENTER,cell.getBorders().getRight());

                    // Each cell hands its four insets to originalCellSpacing, which the dialog
                    // shows as the starting spacing.
                    setCellSpacing(originalCellSpacing,cell,CellSide.VERTICAL_LEFT);
                    setCellSpacing(originalCellSpacing,cell,CellSide.VERTICAL_RIGHT);
                    setCellSpacing(originalCellSpacing,cell,CellSide.HORIZONTAL_BOTTOM);
                    setCellSpacing(originalCellSpacing,cell,CellSide.HORIZONTAL_TOP);
                }
            }
        }
        else
        {
            // Without a selection only the caret's cell is edited, so row- and table-level writes
            // are off.
            wholeTable = false;
            wholeRow = false;

            TableCell cell = document.getTableCellAtPosition(caret.getActivePosition());
            if (cell != null)
            {
                table = cell.getTable();
                tableSelection.add(cell.getRow().getRowIndex(),cell);

                setCellProperty(oldProps,"BACKGROUND_COLOR",cell.getBackgroundColor());
                setCellProperty(oldProps,"VERTICAL_ALIGNMENT",cell.getVAlign());

                setBorder(values,preset,cell,CellSide.HORIZONTAL_TOP);
                setBorder(values,preset,cell,CellSide.HORIZONTAL_BOTTOM);
                setBorder(values,preset,cell,CellSide.VERTICAL_LEFT);
                setBorder(values,preset,cell,CellSide.VERTICAL_RIGHT);

                setCellSpacing(originalCellSpacing,cell,CellSide.VERTICAL_LEFT);
                setCellSpacing(originalCellSpacing,cell,CellSide.VERTICAL_RIGHT);
                setCellSpacing(originalCellSpacing,cell,CellSide.HORIZONTAL_BOTTOM);
                setCellSpacing(originalCellSpacing,cell,CellSide.HORIZONTAL_TOP);

                // A single cell has no inner edges, so both CENTER entries are set to NOCHANGE
                // with no border.
                values.setSingleBorderAttributes(CellSide.VERTICAL_CENTER,TriState.NOCHANGE,null);
                values.setSingleBorderAttributes(CellSide.HORIZONTAL_CENTER,TriState.NOCHANGE,null);

                oldProps.put("BACKGROUND_COLOR",cell.getBackgroundColor());
                oldProps.put("VERTICAL_ALIGNMENT",cell.getVAlign());
            }
        }

        // Raised before the dialog opens. table stays null when no selected cell with positive
        // width was found or, without a selection, when the caret is not in a cell.
        if (table == null)
            throw new OperationFailedException("No table cell found at current position.",
                formatMessage("ERROR_NO_TABLE_CELL_FOUND"));

        dialog.setValues(values);

        CellSettings cellSettings = dialog.getCellBackgroundSettings();
        cellSettings.setBackgroundColor((Color)oldProps.get("BACKGROUND_COLOR"));
        cellSettings.setVAlign((VerticalAlignment)oldProps.get("VERTICAL_ALIGNMENT"));
        cellSettings.setCellSpacing(originalCellSpacing);

        cellSettings.setHeaderRows(table.getHeaderRowCount());
        cellSettings.setFooterRows(table.getFooterRowsCount());
        cellSettings.setBindWithNext(table.getBindWithNext());
        cellSettings.setBindWithPrev(table.getBindWithPrevious());
        cellSettings.setBindLines(table.getBindLines());
        cellSettings.setOrphans(table.getOrphans());
        cellSettings.setWidows(table.getWidows());

        // Header-on-first-page comes from the first header row found from the top.
        // Footer-on-last-page below comes from the last footer row found from the bottom.
        if (table.getHeaderRowCount() > 0)
            for (int i = 0; i < table.getRowCount(); i++)
            {
                TableRow row = table.getRow(i);

                if (row.isInHeader())
                {
                    cellSettings.setHeaderOnFirstPage(row.getOnFirstLastPage());
                    break;
                }
            }

        if (table.getFooterRowsCount() > 0)
            for (int i = table.getRowCount()-1; i >= 0; i--)
            {
                TableRow row = table.getRow(i);

                if (row.isInFooter())
                {
                    cellSettings.setFooterOnLastPage(row.getOnFirstLastPage());
                    break;
                }
            }

        dialog.setCellBackgroundSettings(cellSettings);

        // Only a result of 1 applies anything; any other result leaves the document unchanged.
        if (dialog.execute() == 1)
        {
            cellSettings = dialog.getCellBackgroundSettings();
            CellSpacing cellSpacing = cellSettings.getCellSpacing();

            HashMap<String,Object> props = new HashMap<String, Object>();

            Color newBgColor = cellSettings.getBackgroundColor();
            // A null colour or alignment means no change, so props holds only the values chosen in
            // the dialog and may be empty.
            if (newBgColor != null)
                props.put("BACKGROUND_COLOR",newBgColor);

            VerticalAlignment newVAlign = cellSettings.getVAlign();
            if (newVAlign != null)
                props.put("VERTICAL_ALIGNMENT",newVAlign);

            // If the table itself holds a value for any chosen property, the row-level write is
            // dropped and the values go to the cells instead.
            if ((wholeRow) && (!props.isEmpty()))
                for (String prop : props.keySet())
                    if (table.getPropertyValue(prop) != null)
                        wholeRow = false;

            // clear is handed to getBorderValue together with each side's dialog state. A side can
            // come back null, which the neighbour passes below test for.
            Border clear = Border.getBorder(0,BorderType.NONE,Color.BLACK,Integer.MIN_VALUE);
            values = dialog.getValues();

            CellBordersDialogValues.BorderAttributes attrs =
                values.get(CellBordersDialogValues.CellSide.VERTICAL_LEFT);
            Border left = getBorderValue(attrs.getBorder(),clear,attrs.getValue(),Integer.MIN_VALUE);
            attrs = values.get(CellBordersDialogValues.CellSide.VERTICAL_CENTER);
            Border vmid = getBorderValue(attrs.getBorder(),clear,attrs.getValue(),Integer.MIN_VALUE);
            attrs = values.get(CellBordersDialogValues.CellSide.VERTICAL_RIGHT);
            Border right = getBorderValue(attrs.getBorder(),clear,attrs.getValue(),Integer.MIN_VALUE);

            attrs = values.get(CellBordersDialogValues.CellSide.HORIZONTAL_TOP);
            Border top = getBorderValue(attrs.getBorder(),clear,attrs.getValue(),Integer.MIN_VALUE);
            attrs = values.get(CellBordersDialogValues.CellSide.HORIZONTAL_CENTER);
            Border hmid = getBorderValue(attrs.getBorder(),clear,attrs.getValue(),Integer.MIN_VALUE);
            attrs = values.get(CellBordersDialogValues.CellSide.HORIZONTAL_BOTTOM);
            Border bottom = getBorderValue(attrs.getBorder(),clear,attrs.getValue(),Integer.MIN_VALUE);
            TableSelection borderSelection = tableSelection;

            // Border scope and cell-property scope are chosen separately, and either may grow to
            // every cell of the table. wholeRow and wholeTable still describe the original
            // selection.
            if (dialog.isWholeTableBorders())
            {
                borderSelection = new TableSelection();

                for( int i = 0; i < table.getRowCount(); i++ )
                {
                    TableRow row = table.getRow(i);
                    for( int j = 0; j < row.getCellCount(); j++ )
                        borderSelection.add(i,row.getCell(j));
                }
            }

            TableSelection cellSelection = tableSelection;

            if (dialog.isWholeTableCell())
            {
                cellSelection = new TableSelection();

                for( int i = 0; i < table.getRowCount(); i++ )
                {
                    TableRow row = table.getRow(i);
                    for( int j = 0; j < row.getCellCount(); j++ )
                        cellSelection.add(i,row.getCell(j));
                }
            }

            // Everything below is grouped between begin and end update on both the undo manager
            // and the document. The finally block ends both even when a setter throws.
            UndoManager um = getUndoManager();
            um.beginUpdate();
            document.beginUpdate();

            try {
                // The table-level settings are written back every time the dialog is accepted,
                // whether changed or not.
                table.setHeaderRows(cellSettings.getHeaderRows(),true);
                table.setFooterRows(cellSettings.getFooterRows(),true);
                table.setBindWithNext(cellSettings.isBindWithNext(),true);
                table.setBindWithPrevious(cellSettings.isBindWithPrev(),true);
                table.setHeaderOnFirstPage(cellSettings.isHeaderOnFirstPage(),true);
                table.setFooterOnLastPage(cellSettings.isFooterOnLastPage(),true);
                table.setBindLines(cellSettings.isBindLines(),true);
                table.setOrphans(cellSettings.getOrphans(),true);
                table.setWidows(cellSettings.getWidows(),true);

                for (int i = 0; i < borderSelection.count(); i++)
                {
                    RowSelection rowSelection = borderSelection.get(i);

                    // Outer edges of the selection take top, bottom, left and right, and inner
                    // edges take hmid and vmid. In a 2x3 block, row 0 gets top above and hmid
                    // below, and the middle cell of each row gets vmid on both sides.
                    Border rowTopBorder = (i == 0) ? top : hmid;
                    Border rowBottomBorder = (i == borderSelection.count()-1) ? bottom : hmid;

                    for( int j = 0; j < rowSelection.count(); j++ )
                    {
                        TableCell c = rowSelection.get(j);

                        // j counts selected cells, not cell indices, so any gaps within a row are
                        // treated as adjacent cells.
                        TableCellBorders newBorders = new TableCellBorders(
                            (j == 0) ? left : vmid,
                            rowTopBorder,
                            (j == rowSelection.count()-1) ? right : vmid,
                            rowBottomBorder);

                        int ofs = c.getStartOffset();
                        document.setCellBorders(ofs,ofs,newBorders,true);
                    }
                }

                // Set the top borders below the table selection
                // and the bottom borders above the table selection

                RowSelection firstRow = borderSelection.firstRow();
                // The selection is never empty here, because table is only set once a cell has
                // been added, so firstRow and lastRow always have a row to return.
                int minRow = firstRow.getRowIndex();

                // Skipped when the selection starts in row 0 or top is null, so a null border
                // leaves the shared edge above untouched.
                if (minRow > 0 && top != null)
                {
                    TableRow prevRow = table.getRow(minRow-1);

                    Point px = getSelectedCellStretch(table,minRow,
                        firstRow.firstCell(),firstRow.lastCell());

                    for( int j = 0; j < prevRow.getCellCount(); j++ )
                    {
                        TableCell c = prevRow.getCell(j);

                        // Only cells lying wholly inside the horizontal span of the first selected
                        // row take the new top as their bottom border. With a span of 100..300, a
                        // cell above at 50..150 keeps its border, while one at 120..200 gets it.
                        if (c.getOuterLeft() >= px.getX() &&
                            c.getOuterLeft()+c.getOuterWidth() <= px.getY())
                        {
                            TableCellBorders borders = c.getBorders();

                            TableCellBorders newBorders = new TableCellBorders(
                                borders.getLeft(),borders.getTop(),borders.getRight(),top);

                            int ofs = c.getStartOffset();
                            document.setCellBorders(ofs,ofs,newBorders,true);
                        }
                    }
                }

                RowSelection lastRow = borderSelection.lastRow();
                int maxRow = lastRow.getRowIndex();

                // Mirrors the pass above for the row below: matching cells take bottom as their
                // top border.
                if (maxRow < table.getRowCount()-1 && bottom != null)
                {
                    TableRow nextRow = table.getRow(maxRow+1);
                    Point px = getSelectedCellStretch(table,maxRow,
                        lastRow.firstCell(),lastRow.lastCell());

                    for( int j = 0; j < nextRow.getCellCount(); j++ )
                    {
                        TableCell c = nextRow.getCell(j);

                        if (c.getOuterLeft() >= px.getX() &&
                            c.getOuterLeft()+c.getOuterWidth() <= px.getY())
                        {
                            TableCellBorders borders = c.getBorders();

                            TableCellBorders newBorders = new TableCellBorders(
                                borders.getLeft(),bottom,borders.getRight(),borders.getBottom());

                            int ofs = c.getStartOffset();
                            document.setCellBorders(ofs,ofs,newBorders,true);
                        }
                    }
                }

                // Set the left border to the right of the selection
                // and the right border to the left of the selection

                for (int i = 0; i < borderSelection.count(); i++)
                {
                    RowSelection rowSelection = borderSelection.get(i);

                    TableRow row = table.getRow(rowSelection.getRowIndex());
                    int idx, minCol = rowSelection.firstCell().getCellIndex();

                    if (minCol > 0 && left != null)
                    {
                        idx = minCol-1;
                        TableCell c = row.getCell(idx);

                        // Zero-width cells are passed over when looking for the left neighbour. If
                        // every cell to the left has zero width, no neighbour is changed.
                        while (c.getOuterWidth() == 0)
                        {
                            if (--idx < 0)
                            {
                                c = null;
                                break;
                            }

                            c = row.getCell(idx);
                        }

                        if (c != null)
                        {
                            TableCellBorders borders = c.getBorders();

                            TableCellBorders newBorders = new TableCellBorders(
                                borders.getLeft(),borders.getTop(),left,borders.getBottom());

                            int ofs = c.getStartOffset();
                            document.setCellBorders(ofs,ofs,newBorders,true);
                        }
                    }

                    int maxCol = rowSelection.lastCell().getCellIndex();

                    if (maxCol < row.getCellCount()-1 && right != null)
                    {
                        idx = maxCol+1;
                        TableCell c = row.getCell(idx);

                        // Same walk to the right; it stops at the end of the row without changing
                        // anything.
                        while (c.getOuterWidth() == 0)
                        {
                            if (++idx >= row.getCellCount())
                            {
                                c = null;
                                break;
                            }

                            c = row.getCell(idx);
                        }

                        if (c != null)
                        {
                            TableCellBorders borders = c.getBorders();

                            TableCellBorders newBorders = new TableCellBorders(
                                right,borders.getTop(),borders.getRight(),borders.getBottom());

                            int ofs = c.getStartOffset();
                            document.setCellBorders(ofs,ofs,newBorders,true);
                        }
                    }
                }

                for (int i = 0; i < cellSelection.count(); i++)
                {
                    RowSelection rowSelection = cellSelection.get(i);

                    TableRow row = table.getRow(rowSelection.getRowIndex());

                    // A whole-table selection clears the property on each row and cell and sets it
                    // on the table. A whole-row selection sets it on the row and clears it on the
                    // cells. Otherwise each cell gets the value directly.
                    if ((!props.isEmpty()) && (wholeTable))
                        for (Entry<String,Object> e : props.entrySet())
                        {
                            String prop = e.getKey();
                            row.setPropertyValue(prop,null,true);
                        }
                    else
                    if ((!props.isEmpty()) && (wholeRow))
                        for (Entry<String,Object> e : props.entrySet())
                        {
                            String prop = e.getKey();
                            row.setPropertyValue(prop,e.getValue(),true);
                        }

                    for (int j = 0; j < rowSelection.count(); j++)
                    {
                        TableCell c = rowSelection.get(j);

                        // This runs after the border passes and reads the cell's borders at this
                        // point, so spacing is rebuilt on the borders written above. Cells outside
                        // cellSelection keep their spacing.
                        setCellSpacing(document,cellSpacing,c);

                        if (!props.isEmpty())
                            for (Entry<String,Object> e : props.entrySet())
                            {
                                String prop = e.getKey();

                                if (wholeTable || wholeRow)
                                    c.setPropertyValue(prop,null,true);
                                else
                                    c.setPropertyValue(prop,e.getValue(),true);
                            }
                    }
                }

                if ((wholeTable) && (!props.isEmpty()))
                {
                    for (Entry<String,Object> e : props.entrySet())
                    {
                        String prop = e.getKey();
                        table.setPropertyValue(prop,e.getValue(),true);
                    }

                    if (props.containsKey("BACKGROUND_COLOR"))
                        table.setPropertyValue("COLUMN_COLORS",null,true);
                    if (props.containsKey("PARAGRAPH_STYLE"))
                        table.setPropertyValue("COLUMN_PARAGRAPH_STYLES",null,true);
                }
            }
            finally
            {
                um.endUpdate();
                document.endUpdate();
            }
        }
    }

    /**
     * Rebuilds all four borders of c. Each side whose spacing is non-null gets that value in
     * INTERNAL units, truncated to int, as its inset; sides with null spacing keep their border as
     * is.
     */
    private void setCellSpacing(Document document, CellSpacing cellSpacing, TableCell c) {
        TableCellBorders borders = c.getBorders();
        UnitValue leftSpacing = cellSpacing.getLeft();
        UnitValue rightSpacing = cellSpacing.getRight();
        UnitValue topSpacing = cellSpacing.getTop();
        UnitValue bottomSpacing = cellSpacing.getBottom();

        Border newLeft = borders.getLeft();
        Border newRight = borders.getRight();
        Border newTop = borders.getTop();
        Border newBottom = borders.getBottom();

        if (leftSpacing != null)
            newLeft = Border.getBorder(borders.getLeft(),
                (int)leftSpacing.getValue(UnitValue.INTERNAL,0));

        if (rightSpacing != null)
            newRight = Border.getBorder(borders.getRight(),
                (int)rightSpacing.getValue(UnitValue.INTERNAL,0));

        if (topSpacing != null)
            newTop = Border.getBorder(borders.getTop(),
                (int)topSpacing.getValue(UnitValue.INTERNAL,0));

        if (bottomSpacing != null)
            newBottom = Border.getBorder(borders.getBottom(),
                (int)bottomSpacing.getValue(UnitValue.INTERNAL,0));

        TableCellBorders newBorders = new TableCellBorders(newLeft,newTop,newRight,newBottom);

        int ofs = c.getStartOffset();
        document.setCellBorders(ofs,ofs,newBorders,true);
    }

    /**
     * The cell must have a border on this side with a non-null inset, since the inset is unboxed.
     */
    private void setCellSpacing(CellSpacing cellSpacing, TableCell cell, CellSide cellSide) {
        Border border = getBorder(cell,cellSide);
        Integer inset = border.getInset();
        UnitValue unitValue = new UnitValue( (int) inset,UnitValue.INTERNAL);

        cellSpacing.setSpacing(cellSide,unitValue);
    }

    private void setBorder( CellBordersDialogValues values, EnumSet<CellSide> preset,
        TableCell cell, CellSide side )
    {
        Border border = getBorder(cell,side);
        setBorder(values,preset, side, border);
    }

    /**
     * The first non-null border seen for a side fixes its state (CLEAR for type NONE, SET
     * otherwise) and is recorded in preset. Later borders for the same side are only passed to
     * checkModified, and a null border is ignored.
     */
    private void setBorder(CellBordersDialogValues values, EnumSet<CellSide> preset,
                           CellSide side, Border border) {
        if (border != null)
        {
            if (!preset.contains(side))
            {
                TriState value = ((border.getType() == BorderType.NONE) ?
                    TriState.CLEAR : TriState.SET);

                values.setSingleBorderAttributes(side,value,border);

                preset.add(side);
            }
            else
                values.checkModified(side,border);
        }
    }

    /**
     * x is the outer left of firstCell and y the outer right of lastCell. Cells at 100 with width
     * 80 and at 260 with width 40 give 100..300.
     */
    private Point getSelectedCellStretch( Table table, int row, TableCell firstCell,
        TableCell lastCell )
    {
        Point px = new Point(firstCell.getOuterLeft(),
            lastCell.getOuterLeft()+lastCell.getOuterWidth());
        return px;
    }

    /**
     * A selected cell view yields its own cell. Any other selection resolves to the cell at its
     * start, which may be null outside a table, and a null selection gives null.
     */
    private TableCell getSelectedTableCell(Document document, Selection selection)
    {
        if (selection != null)
        {
            Selectable selectable = selection.getSelectedObject();
            if (selectable instanceof TableCellView)
            {
                TableCellView view = (TableCellView)selectable;
                TableCell cell = (TableCell)view.getElement();
                return cell;
            }

            return document.getTableCellAtPosition(selection.getStart());
        }

        return null;
    }

    private void performInsertPageBreak()
        throws OperationAbortedException
    {
        getEditorInput().insertPageBreak(1);
    }

    private void performInsertColumnBreak()
        throws OperationAbortedException
    {
        getEditorInput().insertColumnBreak(1);
    }

    private void performInsertProtectedBlank()
        throws OperationAbortedException
    {
        getEditorInput().insertProtectedBlankChar();
    }
}
