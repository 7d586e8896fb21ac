package de.dorrevia.mtext.tonic.dom.element;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.AbstractContainer;
import de.dorrevia.mtext.tonic.dom.AbstractImage;
import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Column;
import de.dorrevia.mtext.tonic.dom.Comment;
import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.DocumentChild;
import de.dorrevia.mtext.tonic.dom.IColumnOperation;
import de.dorrevia.mtext.tonic.dom.INoteContainer;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.InlineImage;
import de.dorrevia.mtext.tonic.dom.LeafContentElement;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.RowParentContentElement;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.SectionElement;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.StaticContainer;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TableElement;
import de.dorrevia.mtext.tonic.dom.TableFooter;
import de.dorrevia.mtext.tonic.dom.TableHeader;
import de.dorrevia.mtext.tonic.dom.Text;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.annotations.AnnotationStart;
import de.dorrevia.mtext.tonic.dom.annotations.AnnotationType;
import de.dorrevia.mtext.tonic.dom.annotations.Message;
import de.dorrevia.mtext.tonic.dom.extensions.Extension;
import de.dorrevia.mtext.tonic.dom.extensions.TableExtensionDef;
import de.dorrevia.mtext.tonic.dom.marker.Marker;
import de.dorrevia.mtext.tonic.dom.marker.NoteRef;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.part.DocumentPart;
import de.dorrevia.mtext.tonic.dom.part.ParPart;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.PartOperation;
import de.dorrevia.mtext.tonic.dom.part.TablePart;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.dom.part.ref.DocumentPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.style.AttachmentSectionStyle;
import de.dorrevia.mtext.tonic.dom.style.ContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.NumberingStyle;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.RegionProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.TableColumnProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnWidth;
import de.dorrevia.mtext.tonic.dom.style.proptypes.ColumnWidthType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Indents;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.ui.UIContribution;
import de.dorrevia.mtext.tonic.dom.visitor.AttachmentTargetVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.DocumentPartVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.EditablePartFinder;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Computes the operations required to modify a DOM tree.
 * 
 */
public class ElementOperator {
    /**
     * Page range used by the four-argument insertAttachmentSection overload; it is null, so
     * attachment sections created through that overload get a null page range.
     */
    public static final String DEFAULT_PAGE_RANGE = null;

    /**
     * Root for ElementInsertOperator in insertElements, for the attachment target search, for the
     * DocumentPartRef depth check in insertDocumentChild, and for the tree the paste methods
     * execute against; the shorter constructors set it to document.getRoot().
     */
    private final Element mRoot;
    private final Document mDocument;
    /**
     * When true, inserts, paragraph splits and element moves resolve parts as well, and
     * insertElementWithResolving runs PartResolveOperator; the one-argument constructor leaves it
     * false.
     */
    private final boolean mResolveParts;

    public ElementOperator(final Document document) {
        this(document, false);
    }

    public ElementOperator(final Document document, final boolean resolveParts) {
        this(document, document.getRoot(), resolveParts);
    }

    /**
     * Values are stored exactly as given with no null checks; the root may be any element, not
     * only the document's root.
     */
    public ElementOperator(final Document document, final Element root, final boolean resolveParts) {
        mDocument = document;
        mRoot = root;
        mResolveParts = resolveParts;
    }

    /**
     * Called by insertElements on every insertion with the roles read from UserRolesContext, so a
     * subclass can override it to supply a different finder.
     */
    protected ModelInsertionPointFinder createModelInsertionPointFinder(String[] userRoles) {
        return new ModelInsertionPointFinder(userRoles);
    }

    /**
     * The caret end of the selection is used as the position: the end position for a forward
     * selection, the start position for a backward one. That position only matters when columns
     * are deleted.
     */
    public Operation delete(final TextSelection selection) throws OperationFailedException {
        TreePosition position;
        if (selection.isForwardDirection()) {
            position = selection.getEndPosition();
        } else {
            position = selection.getStartPosition();
        }

        return delete(selection, position);
    }

    /**
     * Picks one of three routes: a deletable table selection covering the whole table removes the
     * table, a partial one removes the selected columns around position, and any other selection
     * is handled by DeleteOperator.
     */
    public Operation delete(final TextSelection selection, final TreePosition position) throws OperationFailedException {
        if (Table.isDeletableTableSelected(selection, mDocument)) {
            if (Table.isWholeTableSelected(selection, mDocument)) {
                return deleteTable(selection);
            } else {
                return deleteColumns(position, selection);
            }
        } else {
            final DeleteOperator op = new DeleteOperator(mDocument);
            return op.compute(selection);
        }
    }

    /**
     * Returns null for a null or empty list. A single element is deleted directly. Otherwise each
     * element gets its own deletion that removes the element itself, and the results are collected
     * in a ComplexOperation sorted with ReverseOrderOperationComparator.
     */
    public Operation delete(final List<Element> elements, AbstractPartInstance instance) throws OperationFailedException {
        if (Utils.isEmpty(elements)) {
            return null;
        }

        if (elements.size() == 1) {
            final Element element = elements.get(0);
            return delete(new TreePosition(element), element, true, instance);
        } else {
            final ComplexOperation operation = new ComplexOperation(false);
            for (Element element : elements) {
                operation.addOperation(delete(new TreePosition(element), element, true, instance));
            }

            operation.sort(new AbstractOperation.ReverseOrderOperationComparator());
            return operation;
        }
    }

    /**
     * Same as the four-argument overload, with no part instance.
     */
    public Operation delete(final TreePosition position, final Element root, final boolean deleteRoot) throws OperationFailedException {
        return delete(position, root, deleteRoot, null);
    }

    /**
     * A Row is routed through deleteRows only when deleteRoot is true, so rowspans in neighbouring
     * rows get corrected. A Column always goes through deleteColumn with its cells left in place,
     * whatever deleteRoot says. Every other element uses ElementDeleteOperator.
     */
    public Operation delete(final TreePosition position, final Element root, final boolean deleteRoot, AbstractPartInstance instance)
            throws OperationFailedException {
        if (root instanceof Row && deleteRoot) {
            List<Row> rows = new ArrayList<Row>();
            rows.add((Row) root);
            return deleteRows(rows, position, null, instance);
        } else if (root instanceof Column) {
            return deleteColumn((Column) root, false, instance);
        } else {
            final ElementDeleteOperator op = new ElementDeleteOperator(position, root);
            return op.compute(deleteRoot, null, instance);
        }
    }

    public Operation deleteImage(final TreePosition position, final AbstractImage image, AbstractPartInstance instance)
            throws OperationFailedException {
        // Starts as the image itself; for an inline image it is replaced by the enclosing span
        // when that span holds nothing else.
        Element element = image;

        // get an eventually existing parent span or the image
        // to be deleted. The selected image may be an inline image
        // or the image may be included within a span item.
        if (image instanceof InlineImage) {
            final Span span = ((InlineImage) image).getParent();
            // The span has other items, so only the image item is removed from it and the span
            // stays; its index comes from indexOf on the span's items.
            if (span.getItemCount() > 1) {
                return span.deleteSpanItem(span.getItems().indexOf((SpanItem) element), instance, UserRolesContext.getUserRolesFromContext());
            }

            // The inline image is the only item of its span, so the whole span is removed,
            // together with any ancestors that become empty.
            element = span;
        }

        return deleteElementAndEmptyParent(position, element, instance);
    }

    // Deletes the specified element and its first ancestor
    // element not containing any other element than the
    // specified element to be deleted.
    public Operation deleteElementAndEmptyParent(TreePosition position, Element element, AbstractPartInstance instance)
            throws OperationFailedException {

        // Ends up holding the highest element on the climb that the current user may edit; it
        // stays null if nothing on the path is editable.
        Element toDelete = null;
        Element parent = element.getParent();
        // The top-level container is computed once from the starting parent and marks the upper
        // limit of the climb; it is never deleted itself.
        ContainerElement topContainer = ElementFinder.getTopLevelContainer(parent);
        String[] userRoles = UserRolesContext.getUserRolesFromContext();

        // Example: a span alone in a paragraph that is alone in the top container. First round:
        // toDelete is the span and the paragraph has one child, so the climb moves up. Second
        // round: toDelete is the paragraph and its parent is the top container, so the loop stops
        // and the paragraph is deleted.
        while (parent != null) {

            // The edit check runs before the stop check, so the current element can be chosen even
            // when its parent ends the climb; a non-editable ancestor leaves the last editable
            // element below it in place.
            if (((AbstractElement) element).canBeEdited(userRoles)) {
                toDelete = element;
            }

            // Stops at a parent with other children, at the top-level container, or at a part that
            // the roles may edit while its enclosing part may not.
            if (parent.getChildren().size() > 1 || parent == topContainer || isThereUserRightChange(parent, UserRolesContext.getUserRolesFromContext())) {
                break;
            }

            element = parent;
            parent = element.getParent();
        }

        if (toDelete != null) {
            // If the element to delete is a conditional part with an "else" sibling, the sibling
            // is handled together with it.
            AbstractPart elsePart = getElsePart(toDelete);
            if (elsePart != null) {
                Element deletionParent = toDelete.getParent();
                // A conditional part and its else branch that are the only two children of a
                // parent other than the top container are removed by deleting that parent instead,
                // again through this method.
                if (deletionParent != topContainer && deletionParent.getChildren().size() == 2) {
                    return deleteElementAndEmptyParent(position, deletionParent, instance);
                }
            }
            ElementDeleteOperator op = new ElementDeleteOperator(position, toDelete);
            Operation operation = op.compute(true, null, instance);

            // The else branch is deleted only if the user may edit it. A null deletion result for
            // it leaves the main deletion alone; otherwise both are combined through
            // ComplexOperation.wrap.
            if (elsePart != null && elsePart.canBeEdited(userRoles)) {
                Operation elseDeletion = new ElementDeleteOperator(position, elsePart).compute(true);
                return elseDeletion == null ? operation : ComplexOperation.wrap((AbstractOperation) elseDeletion, (AbstractOperation) operation, position);
            } else {
                return operation;
            }
        } else {
            return null;
        }
    }

    /**
     * Finds the alternative branch of a conditional part in two forms: an AbstractPart with a
     * non-empty visibleIf whose sibling has visibleIf "else", or a Part with a non-null switch
     * script whose sibling has the case script "else". Both comparisons ignore case. The sibling
     * index comes from getSiblingElementIndex(element, false), and -1 means there is no such
     * sibling. Returns null in all other cases.
     */
    private AbstractPart getElsePart(Element element) {
        if (element instanceof AbstractPart && !Utils.isEmpty(((AbstractPart) element).getVisibleIf())) {
            Element parent = element.getParent();
            int siblingIndex = parent.getSiblingElementIndex(element, false);

            if (siblingIndex != -1) {
                Element sibling = parent.resolveChildElement(siblingIndex);
                if (sibling instanceof AbstractPart && "else".equalsIgnoreCase(((AbstractPart) sibling).getVisibleIf())) {
                    return (AbstractPart) sibling;
                }
            }
        }

        if (element instanceof Part) {
            Script switchScript = ((Part) element).getSwitch();
            if (switchScript != null && !switchScript.isNull()) {
                Element parent = element.getParent();
                int siblingIndex = parent.getSiblingElementIndex(element, false);

                if (siblingIndex != -1) {
                    Element sibling = parent.resolveChildElement(siblingIndex);
                    if (sibling instanceof Part) {
                        Script caseScript = ((Part) sibling).getCase();
                        if (caseScript != null && "else".equalsIgnoreCase(caseScript.getScript())) {
                            return (AbstractPart) sibling;
                        }
                    }
                }
            }
        }

        return null;
    }


    // Returns true if the element is a part that may be edited while its parent part may not be edited
    // --> Editing part breaks into 2 or more editing parts
    public static boolean isThereUserRightChange(Element element, String[] userRoles) {
        // Only a Part can return true. The nearest part above it is looked up from its parent, and
        // a missing one counts as editable. So a top-level part always returns false, and an
        // editable part nested in a read-only part returns true.
        if (element instanceof Part) {
            Part part = (Part) element;

            boolean allowedEditPart = part.isAllowed(userRoles, PartOperation.EDIT);
            Part parentElement = ElementFinder.getParentPart(part.getParent());

            boolean allowedEditParentElement = parentElement == null ? true : parentElement.isAllowed(userRoles, PartOperation.EDIT);
            if (allowedEditPart && !allowedEditParentElement) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return false;
        }
    }

    // TODO --> maybe this could be done using "deleteRows(List<Row> rows ...)"?
    private Operation deleteTable(TextSelection selection) throws OperationFailedException {
        // The table is found from the element at the selection start. Returns null when that
        // element is not inside a table.
        Element cell = selection.getStartPosition().resolve(mDocument);
        Table table = ElementFinder.getParentElement(cell, Table.class);
        if (table != null) {
            return new ElementDeleteOperator(new TreePosition(table), table).compute(true);
        }

        return null;
    }

    /**
     * Same as the three-argument overload, with no part instance.
     */
    public Operation deleteRows(final TreePosition position, final TextSelection selection) throws OperationFailedException {
        return deleteRows(position, selection, null);
    }

    public Operation deleteRows(final TreePosition position, final TextSelection selection, AbstractPartInstance instance)
            throws OperationFailedException {
        // Rows are collected without following rowspans, so only rows that contain a selected cell
        // or the caret are deleted.
        return deleteRows(getSelectedRows(position, selection, false, instance), position, selection, instance);
    }

    /**
     * Returns null for an empty list. The table, and therefore the initial state of the
     * ComplexOperation, is taken from the first row only.
     */
    private Operation deleteRows(final List<Row> rows, final TreePosition position, final TextSelection selection, AbstractPartInstance instance)
            throws OperationFailedException {
        if (!rows.isEmpty()) {
            Table table = ElementFinder.getParentElement(rows.get(0), Table.class);
            final ComplexOperation operation = ComplexOperation.empty(selection, position, new TreePosition(table));

            // The row after the last given row decides the strategy. If it exists, cells that
            // reach below the deleted rows must be moved into it before the rows go.
            final Row next = ElementFinder.findNextElement(rows.get(rows.size() - 1), true);
            if (next != null) {
                final CellMoveOperator operator = new CellMoveOperator();
                // Runs before the row deletions are added. CellMoveOperator prepends its cell
                // moves, rowspan changes and cell deletions to the operation.
                operator.moveCells(operation, rows, next, instance);
                // Rows are deleted from last to first in tree order, so removing one row does not
                // shift the positions of rows still to be deleted.
                Collections.sort(rows, new TreePosition.ReverseOrderElementPositionComparator());
                for (Row row : rows) {
                    operation.addOperation(row.delete());
                }
            } else {
                // With no following row there is nowhere to move spanning cells, so each row is
                // removed through deleteRow, which may also remove a wrapper around it.
                Collections.sort(rows, new TreePosition.ReverseOrderElementPositionComparator());
                for (Row row : rows) {
                    operation.addOperation(deleteRow(position, row));
                }
            }

            return operation;
        } else {
            return null;
        }
    }

    /**
     * Climbs from the row toward the child of the row parent, so any wrapper elements between the
     * two are deleted with the row. The climb stops early below a TablePart or TableExtensionDef,
     * so those parents are never removed here. A row that sits directly under its row parent is
     * deleted alone.
     */
    public Operation deleteRow(final TreePosition position, final Row row) throws OperationFailedException {
        RowParentContentElement parent = ElementFinder.getRowParent(row);
        Element toDelete = row;
        while (!(toDelete.getParent() == parent)) {
            if ((toDelete.getParent() instanceof TablePart) || (toDelete.getParent() instanceof TableExtensionDef)) {
                break;
            }
            toDelete = toDelete.getParent();
        }

        final ElementDeleteOperator operator = new ElementDeleteOperator(position, toDelete);
        return operator.compute(true);
    }

    public Operation insertRow(final TreePosition position, final TextSelection selection, final boolean after) throws OperationFailedException {
        return insertRow(position, selection, after, null);
    }

    public Operation insertRow(final TreePosition position, final TextSelection selection, final boolean after, AbstractPartInstance instance)
            throws OperationFailedException {
        // Rowspans are followed here, so rows covered by a vertically merged selected cell are
        // included in the row insertion.
        final List<Row> rows = getSelectedRows(position, selection, true, instance);

        if (!rows.isEmpty()) {
            ElementInsertOperator elementInsertOperator = new ElementInsertOperator(position, mDocument);
            return elementInsertOperator.insertRow(rows, position, selection, after, instance);
        } else {
            return null;
        }
    }

    /**
     * Returns each row only once, in the order its first cell is met. It uses the selected cells
     * when there are any and otherwise falls back to the cell at the caret position. With
     * considerRowspan, rows covered by the rowspan of each selected cell are added as well.
     */
    private List<Row> getSelectedRows(final TreePosition position, final TextSelection selection, boolean considerRowspan,
            AbstractPartInstance instance) {
        final List<Row> rows = new ArrayList<Row>();

        if (selection != null) {
            final List<Cell> cells = selection.getSelectedCells(mDocument);
            if (cells != null && !cells.isEmpty()) {
                for (Cell cell: cells) {
                    Row row = ElementFinder.getParentElement(cell, Row.class);
                    if (!rows.contains(row)) {
                        rows.add(row);
                    }

                    if (considerRowspan) {
                        // add rows that are spanned by vertical merged cells
                        addSpannedRows(rows, row, cell, instance);
                    }
                }

                return rows;
            } else {
                // A selection without selected cells is treated as a plain caret at position.
                return getSelectedRows(position, null, considerRowspan, instance);
            }
        } else {
            // Without a selection, the row of the cell around the caret is used; if no row is
            // found, the list stays empty.
            final Element element = position.resolve(mDocument);
            Cell cell = ElementFinder.getParentElement(element, Cell.class);
            Row row = ElementFinder.getParentElement(cell, Row.class);
            if (row != null) {
                rows.add(row);
            }

            // The rowspan walk needs a cell, so a caret outside any cell only yields the row found
            // above, if any.
            if (considerRowspan && cell != null) {
                // if the selected cell spans any rows vertically,
                // these "virtual" merged cells must be removed
                // in subsequent rows.
                addSpannedRows(rows, row, cell, instance);
            }

            return rows;
        }
    }

    /**
     * Adds the rows below the cell's row that its rowspan covers. Example: a cell in row index 2
     * with rowspan 3 adds the rows at indices 3 and 4. Indices where getRowAt returns null are
     * skipped, and rows already in the list are not added twice.
     */
    private void addSpannedRows(List<Row> rows, Row row, Cell cell, AbstractPartInstance instance) {
        Table table = ElementFinder.getParentElement(row, Table.class);
        int index = Table.getRowIndex(row, instance);
        int rowspan = cell.getRowSpan(instance);

        for (int i = 1; i < rowspan; i++) {
            row = table.getRowAt(index + i);
            if (row != null && !rows.contains(row)) {
                rows.add(row);
            }
        }
    }

    /**
     * Inserts an empty row into the specified table element at the specified index.
     */
    public Operation insertEmptyRow(TreePosition caretPosition, TableElement parent, int index, AbstractPartInstance instance)
            throws OperationFailedException {
        return new ElementInsertOperator(caretPosition, mDocument).insertEmptyRow(caretPosition, parent, index, instance);
    }

    /**
     * The insertEmptyRow and appendEmptyRow overloads each build a fresh ElementInsertOperator at
     * the caret and pass their arguments through unchanged.
     */
    public Operation insertEmptyRow(TreePosition caretPosition, TableElement parent, TreePosition parentPosition, int index,
            AbstractPartInstance instance)
                    throws OperationFailedException {
        return new ElementInsertOperator(caretPosition, mDocument).insertEmptyRow(caretPosition, parent, parentPosition, index, instance);
    }

    public Operation insertEmptyRow(TreePosition caretPosition, TableElement parent, TreePosition parentPosition,
            int index, Table table, AbstractPartInstance instance)
                    throws OperationFailedException {
        return new ElementInsertOperator(caretPosition, mDocument).insertEmptyRow(caretPosition, parent, parentPosition, index, table, instance);
    }

    public Operation appendEmptyRow(TreePosition caretPosition, TableElement parent, AbstractPartInstance instance) throws OperationFailedException {
        return new ElementInsertOperator(caretPosition, mDocument).appendRow(caretPosition, parent, instance);
    }

    public Operation deleteColumns(final TreePosition position, final TextSelection selection) throws OperationFailedException {
        return deleteColumns(position, selection, null);
    }

    public Operation deleteColumns(final TreePosition position, final TextSelection selection, AbstractPartInstance instance)
            throws OperationFailedException {
        // The table is taken from the element at position, so the caret must be inside the table
        // whose columns are deleted.
        final Element element = position.resolve(mDocument);
        Table table = ElementFinder.getParentElement(element, Table.class);

        // Inclusive range of first and last column index.
        final int[] columnRange = getSelectedColumns(position, selection, instance);

        // Row bounds of Integer.MIN_VALUE and MAX_VALUE make getCells return the cells in the
        // column range across every row.
        Table.TablePosition start = new Table.TablePosition(columnRange[0], Integer.MIN_VALUE);
        Table.TablePosition end = new Table.TablePosition(columnRange[1], Integer.MAX_VALUE);

        // perform deletion on normal cells and table header/footer rows
        final ComplexOperation operation = ComplexOperation.empty(selection, position, new TreePosition(table));
        // Body cells, then the cells of every header and every footer, all feed the same
        // operation. Each call handles its own row grouping and rowspan correction.
        deleteColumnCells(table, Table.getCells(start, end, table), columnRange, operation, instance);

        DefaultElementList<TableHeader> headers = table.getHeaders();
        for (TableHeader header : headers) {
            deleteColumnCells(table, Table.getCells(start, end, header), columnRange, operation, instance);
        }

        DefaultElementList<TableFooter> footers = table.getFooters();
        for (TableFooter footer : footers) {
            deleteColumnCells(table, Table.getCells(start, end, footer), columnRange, operation, instance);
        }

        // No cell was deleted or shrunk, so the column definitions are left alone as well.
        if (operation.isEmpty()) {
            return null; // nothing to be done
        }

        // delete columns and return result
        final ElementList<Column> columns = table.getColumns();
        if (columns == null || columns.isEmpty()) {
            return operation;
        }

        // Column definitions are removed from the highest index down, so each removal leaves the
        // indices still to be removed unchanged. The upper end is capped at the last existing
        // column. Example: range 1 to 5 on a table with 4 columns removes 3, 2 and 1.
        for (int i = Math.min(columnRange[1], columns.size() - 1); i >= columnRange[0]; i--) {
            operation.addOperation(table.removeColumn(i));
        }

        return operation;
    }

    /**
     * Removes the column definition and, only when deleteCells is true, the cells of that single
     * column first. The returned operation reports the table as its element, or the column once
     * undone.
     */
    public Operation deleteColumn(Column column, boolean deleteCells, AbstractPartInstance instance) throws OperationFailedException {
        Table table = column.getParent();

        TableColumnsDeleteOperation operation = new TableColumnsDeleteOperation(column, table);
        if (deleteCells) {
            deleteColumnCells(table, table.getCells(column.getIndex()), new int[] { column.getIndex(), column.getIndex() }, operation, instance);
        }
        operation.addOperation(table.removeColumn(column.getIndex()));

        return operation;
    }

    /**
     * Cells are sorted in reverse tree order and then grouped by row. A cell whose colspan reaches
     * outside the range only gets a smaller colspan; every other cell is queued. When the row
     * changes, the queue is flushed, and a row whose every cell is queued is deleted as a whole.
     * Deleted rows are then passed to RowspanOperator.
     */
    private void deleteColumnCells(Table table, List<Cell> cells, final int[] columnRange, ComplexOperation operation, AbstractPartInstance instance)
            throws OperationFailedException {

        if (cells.isEmpty()) {
            return;
        }

        Collections.sort(cells, new TreePosition.ReverseOrderElementPositionComparator());
        Row row = null;
        // Placeholder count for the first round. With no previous row the queue is empty, and
        // since -1 never equals 0, the first flush deletes nothing and returns false.
        int cellCount = -1;
        TableCellCounter counter = new TableCellCounter();
        List<Cell> toDelete = new ArrayList<Cell>();
        List<Row> deletedRows = new ArrayList<Row>();

        for (Cell cell : cells) {
            Row current = ElementFinder.getParentElement(cell, Row.class);
            if (row != current) {
                // new row found --> check if row cells are marked for deletion and there are more cells included
                // in row: delete row; if there are not more cells in row, just delete cell
                if (deleteSingleRowCells(toDelete, row, cellCount, operation)) {
                    // mark row as deleted to correct row spans later on
                    deletedRows.add(row);
                }

                toDelete.clear();

                row = current;
                // The cell count covers only the cells of this row, not cells nested inside them,
                // and is compared with the queue size at flush time.
                cellCount = counter.getCount(current);
            }

            // A cell is queued for deletion only when updateColspan did not keep it by shrinking
            // its colspan.
            if (!updateColspan(cell, columnRange, operation, instance)) {
                toDelete.add(cell);
            }
        }

        // The final group is flushed here. A deleted row is added to deletedRows as well.
        if (!toDelete.isEmpty()) {
            if (deleteSingleRowCells(toDelete, row, cellCount, operation)) {
                deletedRows.add(row);
            }
        }

        // Deleted rows can cut through cells from other rows that span them, so those rowspans are
        // reduced.
        if (!deletedRows.isEmpty()) {
            // update rowspan of top cells in case multiple rows were deleted
            RowspanOperator operator = new RowspanOperator();
            operator.compute(operation, deletedRows, instance);
        }
    }

    /**
     * Same as the five-argument overload, with no cells to skip.
     */
    private boolean deleteSingleRowCells(List<Cell> toDelete, Row row, int cellCount, ComplexOperation operation) throws OperationFailedException {
        return deleteSingleRowCells(toDelete, null, row, cellCount, operation);
    }

    /**
     * Returns true only when every cell of the row is queued. In that case the row is deleted in
     * one step; otherwise each queued cell is deleted alone. Example: a row with 3 cells and 3
     * queued is deleted, and with 2 queued only those two cells go. skipCells is passed to every
     * ElementDeleteOperator created here.
     */
    private boolean deleteSingleRowCells(List<Cell> toDelete, List<Cell> skipCells, Row row, int cellCount, ComplexOperation operation)
            throws OperationFailedException {
        if (cellCount == toDelete.size()) {
            // delete row
            operation.addOperation(new ElementDeleteOperator(new TreePosition(row), row, skipCells).compute(true));
            return true;
        } else {
            // delete single cells
            for (Cell cell : toDelete) {
                ElementDeleteOperator operator = new ElementDeleteOperator(new TreePosition(cell), cell, skipCells);
                operation.addOperation(operator.compute(true));
            }

            return false;
        }
    }

    /**
     * Returns true when the cell survives with a smaller colspan, and false when it lies fully
     * inside the range, or has colspan 1, and so must be deleted.
     */
    private boolean updateColspan(Cell cell, final int[] columnRange, ComplexOperation operation, AbstractPartInstance instance)
            throws OperationFailedException {
        Table.TablePosition cellPosition = Table.getCellPosition(cell, instance);

        int column = cellPosition.getColumn();
        int colspan = cell.getColSpan(instance);

        if (colspan > 1 && (column < columnRange[0] || (column + colspan - 1) > columnRange[1])) {
            // Number of overlapping columns. Example: a cell at column 1 with colspan 4 covers
            // columns 1 to 4. With range 2 to 3, sub = min(4,3) - max(1,2) + 1 = 2, so the new
            // colspan is 2.
            int sub = Math.min(column + colspan - 1, columnRange[1]) - Math.max(column, columnRange[0]) + 1;
            operation.addOperation(cell.setColSpan(colspan - sub));
            return true;
        } else {
            return false;
        }
    }

    public Operation insertColumn(final TreePosition position, final TextSelection selection, final boolean after) throws OperationFailedException {
        return insertColumn(position, selection, after, null);
    }

    /**
     * The new column is placed relative to the last selected column when after is true, and
     * relative to the first one otherwise.
     */
    public Operation insertColumn(final TreePosition position, final TextSelection selection, final boolean after, AbstractPartInstance instance)
            throws OperationFailedException {
        final int[] columnRange = getSelectedColumns(position, selection, instance);
        final int index = after ? columnRange[1] : columnRange[0];
        final ElementInsertOperator op = new ElementInsertOperator(position, mDocument);
        return op.insertColumn(position, selection, index, after, instance);
    }

    /**
     * Uses the table itself as both position and caret, and a given column instead of a selection.
     */
    public Operation insertColumn(Table table, Column selectedColumn, boolean after, AbstractPartInstance instance) throws OperationFailedException {
        return new ElementInsertOperator(new TreePosition(table), mDocument).insertColumn(new TreePosition(table), selectedColumn, after, instance);
    }

    /**
     * Moving right uses the last column of the selected range and moving left uses the first, so a
     * range of several columns moves as a block.
     */
    public Operation moveColumn(final TreePosition position, final TextSelection selection, final boolean right, AbstractPartInstance instance)
            throws OperationFailedException {
        final int[] columnRange = getSelectedColumns(position, selection, instance);
        final int index = right ? columnRange[1] : columnRange[0];
        final ElementMoveOperator op = new ElementMoveOperator();
        return op.moveColumn(position, mDocument, selection, index, right, instance);
    }

    public Operation moveColumn(Column column, boolean moveUp, boolean moveCells, AbstractPartInstance instance) throws OperationFailedException {
        return new ElementMoveOperator().moveColumn(column, moveUp, moveCells, instance);
    }

    /**
     * Returns an inclusive range of first and last column. With only a caret it covers the cell's
     * colspan: a cell at column 2 with colspan 3 gives 2 to 4. With selected cells it runs from
     * the smallest start column to the largest end column. A selection without cells falls back to
     * the caret position.
     */
    public int[] getSelectedColumns(final TreePosition position, final TextSelection selection, AbstractPartInstance instance) {
        if (selection == null) {
            final Element element = position.resolve(mDocument);
            Cell cell = ElementFinder.getParentCell(element);
            Table.TablePosition cellPosition = Table.getCellPosition(cell, instance);
            int colspan = cell.getColSpan(instance);

            return new int[] { cellPosition.getColumn(), cellPosition.getColumn() + colspan - 1 };
        } else {
            final List<Cell> cells = selection.getSelectedCells(mDocument);
            if (cells != null && !cells.isEmpty()) {
                int min = Integer.MAX_VALUE;
                int max = Integer.MIN_VALUE;

                for (Cell cell: cells) {
                    Table.TablePosition cellPosition = Table.getCellPosition(cell, instance);
                    int column = cellPosition.getColumn();
                    if (column < min) {
                        min = column;
                    }

                    column += cell.getColSpan(instance) - 1;
                    if (column > max) {
                        max = column;
                    }
                }

                return new int[] { min, max };
            } else {
                return getSelectedColumns(position, null, instance);
            }
        }
    }

    /**
     * Joins multiple table cells. The content of all selected cells is moved into the first selected cell.
     */
    public Operation joinCells(TreePosition position, TextSelection selection, AbstractPartInstance instance)
            throws OperationFailedException {
        // Rows are collected with rowspans followed, and both rows and columns come from the
        // selection alone, so the caret plays no part in the range.
        List<Row> rows = getSelectedRows(null, selection, true, instance);
        int[] columnRange = getSelectedColumns(null, selection, instance);

        if (canBeJoined(selection, rows, columnRange, instance)) {
            // cells can be joined --> create operation
            List<Cell> cells = selection.getSelectedCells(mDocument);
            // Sorted in document order, so the first cell, the top-left of the range, becomes the
            // target that keeps its place.
            Collections.sort(cells, new TreePosition.ElementPositionComparator());

            Cell target = cells.get(0);
            ComplexOperation operation = ComplexOperation.empty(selection, position, new TreePosition(target));
            // Points just past the target's current last child; every moved child is inserted
            // there.
            TreePosition insertPosition = new TreePosition(target);
            insertPosition.addChild(target.getChildCount());
            // Row grouping starts from the row of the last cell, since the loop runs backwards.
            Row row = ElementFinder.getParentElement(cells.get(cells.size() - 1), Row.class);

            TableCellCounter counter = new TableCellCounter();
            List<Cell> toDelete = new ArrayList<Cell>();
            List<Cell> skipCells = new ArrayList<Cell>();
            List<Row> deletedRows = new ArrayList<Row>();

            // Walks from the last cell back to the second one; the target itself is never queued
            // for deletion.
            for (int i = cells.size() - 1; i > 0; i--) {
                Cell cell = cells.get(i);

                if (ElementFinder.hasContent(cell)) {
                    // move content of cell into target
                    ElementList<Container> children = cell.getChildren();
                    // Children are moved last to first to the same index, so each one lands before
                    // the one moved before it and the original order is kept.
                    for (int j = children.size() - 1; j >= 0; j--) {
                        operation.addOperation(children.get(j).moveElement(insertPosition));
                    }

                    // Cells whose content was moved are passed as skip cells to the
                    // ElementDeleteOperator instances that delete cells or rows.
                    skipCells.add(cell);
                }

                Row current = ElementFinder.getParentElement(cell, Row.class);
                // Same per-row flush as in deleteColumnCells: a row whose every cell is being
                // joined away is deleted whole and recorded for the rowspan correction.
                if (current != row) {
                    // different row reached
                    int cellCount = counter.getCount(row);
                    if (deleteSingleRowCells(toDelete, skipCells, row, cellCount, operation)) {
                        deletedRows.add(row);
                    }

                    toDelete.clear();
                    row = current;
                }

                toDelete.add(cell);
            }

            if (!toDelete.isEmpty()) {
                int cellCount = counter.getCount(row);
                if (deleteSingleRowCells(toDelete, skipCells, row, cellCount, operation)) {
                    deletedRows.add(row);
                }
            }

            // When no row was deleted, the target spans from the first to the last selected row.
            // Example: rows at indices 3 to 5 give 5 - 3 + 1 = 3. Otherwise RowspanOperator
            // adjusts the rowspans to match the deleted rows.
            if (deletedRows.isEmpty()) {
                int rowIndex = Table.getRowIndex(rows.get(rows.size() - 1), instance) - Table.getRowIndex(rows.get(0), instance);
                operation.addOperation(target.setRowSpan(rowIndex + 1));
            } else {
                // some cells have been moved because of multi-row joins
                RowspanOperator operator = new RowspanOperator();
                operator.compute(operation, deletedRows, instance);
            }

            // Width of the range minus one. Example: range 1 to 3 gives 2, so the target colspan
            // becomes 3; it is only ever increased.
            int columnCount = columnRange[1] - columnRange[0];
            int colspan = target.getColSpan(instance);
            if (colspan < columnCount + 1) {
                operation.addOperation(target.setColSpan(columnCount + 1));
            }

            return operation;
        }

        return null;
    }

    /**
     * Returns true only when more than one cell is selected and the selected cells fill the
     * rectangle of selected rows and column range exactly, with no slot empty or unselected and no
     * cell spanning below the last selected row.
     */
    private boolean canBeJoined(TextSelection selection, List<Row> rows, int[] columnRange, final AbstractPartInstance instance) {
        if (selection != null) {
            List<Cell> cells = selection.getSelectedCells(mDocument);
            if (cells != null && cells.size() > 1) {
                TableElement parent = (TableElement) ElementFinder.getRowParent(rows.get(0));
                // For a backward selection the row list, the same list joinCells uses afterwards,
                // is sorted by row index so that its first and last rows are the top and bottom.
                if (!selection.isForwardDirection()) {
                    Collections.sort(rows, new Comparator<Row>() {
                        @Override
                        public int compare(Row o1, Row o2) {
                            return Table.getRowIndex(o1, instance) - Table.getRowIndex(o2, instance);
                        }
                    });
                }

                int rowIndex = Table.getRowIndex(rows.get(0), instance);
                Cell cell;
                // Tracks cells already checked so that a cell spanning several rows, which is met
                // again in each row, is counted only once.
                List<Cell> checked = new ArrayList<Cell>(); // count multi-row cells only once
                for (int i = 0; i < rows.size(); i++) {
                    // Steps by the colspan of the cell just checked, so every slot a merged cell
                    // covers is skipped at once.
                    for (int c = columnRange[0]; c <= columnRange[1]; c += cell.getColSpan(instance)) {
                        cell = Table.getCellAt(c, rowIndex + i, parent, instance);
                        if (cell == null || !cells.contains(cell)) {
                            return false; // selected range is not a rectangle
                        }

                        if (!checked.contains(cell)) {
                            int rowspan = cell.getRowSpan(instance);
                            // Example: with 2 selected rows, a cell starting in the first of them
                            // (i = 0) with rowspan 3 gives 0 + 3 > 2, and the join is refused.
                            if (i + rowspan > rows.size()) {
                                return false; // cell spans more rows than selected
                            } else {
                                checked.add(cell);
                            }
                        }
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Splits multiple table cells.
     */
    public Operation splitCells(final TreePosition position, final TextSelection selection) throws OperationFailedException {
        // Same as the three-argument overload, with no part instance.
        return splitCells(position, selection, null);
    }

    public Operation splitCells(final TreePosition position, final TextSelection selection, AbstractPartInstance instance)
            throws OperationFailedException {

        List<Cell> cells = getSelectedCells(position, selection);

        if (Utils.isEmpty(cells)) {
            return null;
        }

        if (cells.size() > 1) {
            // Several cells are sorted with ReverseOrderTableCellPositionComparator, so later
            // cells are split before earlier ones.
            Collections.sort(cells, new Table.ReverseOrderTableCellPositionComparator());
        }

        final ComplexOperation operation = ComplexOperation.empty(selection, position);
        final ElementInsertOperator operator = new ElementInsertOperator(position, mDocument);
        for (Cell cell : cells) {
            operation.addOperation(operator.splitCell(cell, instance));
        }

        // Null when no cell produced a split.
        return operation.isEmpty() ? null : operation;
    }

    /**
     * Returns every selected cell when the selection has any; otherwise the single cell around the
     * selection start, or around the caret when there is no selection. Returns an empty list when
     * no cell is found.
     */
    private List<Cell> getSelectedCells(TreePosition position, final TextSelection selection) {
        Cell cell;

        if (selection == null) {
            final Element element = position.resolve(mDocument);
            cell = ElementFinder.getParentCell(element);
        } else {
            if (selection.getSelectedCells(mDocument) != null && !selection.getSelectedCells(mDocument).isEmpty()) {
                // if multiple table cells are selected, split all of them
                return selection.getSelectedCells(mDocument);
            } else {
                Element element = selection.getStartPosition().resolve(mDocument);
                cell = ElementFinder.getParentCell(element);
            }
        }

        return cell == null ? Collections.<Cell> emptyList() : Collections.singletonList(cell);
    }

    public Operation resizeColumn(TreePosition position, Table table, int columnIndex, int diff, int current, int min, boolean firstBorder, boolean rtl,
            List<Integer> columnsSizes) throws OperationFailedException {
        // Column count is checked before the column is fetched by index.
        table.checkColumnCount(null);
        Column column = table.getColumns().get(columnIndex);

        int value;

        ColumnWidth width = column.getStyle().getColumnWidth();
        // A column with a fixed width grows from its stored width; an AUTO or RELATIVE column has
        // no usable stored value, so the current rendered width passed in is used instead. Both
        // are in mpt.
        if (ColumnWidthType.AUTO != width.getType() && ColumnWidthType.RELATIVE != width.getType()) {
            value = width.getValue().getMpt() + diff;
        } else {
            value = current + diff;
        }

        ComplexOperation operation = new ComplexOperation(false);

        // Dragging the outer border of the first column changes the table margin: the left margin,
        // or the right one for right-to-left tables.
        if (columnIndex == 0 && firstBorder) {
            // change margin
            Indents margin = table.getStyle().getMargin();

            int newMargin = rtl ? margin.getRightMpt() : margin.getLeftMpt();
            // Margin moves against the column. If the column would fall below min, the shortfall
            // is taken from the margin as well, and the margin is clamped at 0. Example: margin
            // 1000, diff 200, value 300, min 500 gives 1000 - 200 - 200 = 600.
            newMargin -= diff;

            if (value < min) {
                newMargin -= (min - value);
            }

            if (newMargin < 0) {
                newMargin = 0;
            }

            Operation changeStylePropertyOperation = table.changeStyleProperty(position, null, BackgroundBorderProperties.MARGIN,
                    new Indents(rtl ? margin.getLeftMpt() : newMargin, margin.getTopMpt(), rtl ? newMargin : margin.getRightMpt(), margin.getBottomMpt()));

            operation.addOperation(changeStylePropertyOperation);

        } else if (columnIndex == table.getColumnCount() - 1 && Utils.isNotEmpty(columnsSizes)) {
            for (int i = 0; i < table.getColumnCount() - 1; i++) {
                Column tableColumn = table.getColumns().get(i);
                ColumnWidth columnWidth = tableColumn.getStyle().getPropertyValue(TableColumnProperties.COLUMN_WIDTH);
                if (columnWidth == null || columnWidth.getType().equals(ColumnWidthType.AUTO)) {
                    operation.addOperation(table.getChangeColumnStyleOperation(position, tableColumn, TableColumnProperties.COLUMN_WIDTH,
                            new ColumnWidth(UnitValue.valueOf(columnsSizes.get(i), UnitValue.Unit.MPT))));
                }

            }

        }

        // The new width is never below min, even when the margin absorbed part of the change.
        Operation changeColumnStylePropertyOperation = table.getChangeColumnStyleOperation(position, column, TableColumnProperties.COLUMN_WIDTH,
                new ColumnWidth(UnitValue.valueOf(Math.max(min, value), UnitValue.Unit.MPT)));
        operation.addOperation(changeColumnStylePropertyOperation);

        // Returns the result of unwind on the collected operation rather than the ComplexOperation
        // itself.
        return operation.unwind();
    }

    public Operation changeNumberingStyle(final NumberingStyle style, final List<Par> pars, final TextSelection selection, final TreePosition caretPosition) {
        final NumberingOperator op = new NumberingOperator(selection, caretPosition, pars);
        return op.compute(style);
    }

    /**
     * With start true the paragraph around position begins a new numbering; with false its
     * numbering is joined to the preceding one through joinNumberings.
     */
    public Operation startNewNumbering(final TreePosition position, final boolean start) {
        final Element element = position.resolve(mDocument);
        final Par par = ElementFinder.getParentElement(element, Par.class);
        if (start) {
            return new NumberingOperator(null, position, null).startNewNumbering(position, par);
        } else {
            return new NumberingOperator(null, position, null).joinNumberings(position, par);
        }
    }

    /**
     * Inserts the specified element(s) at the position specified.
     * 
     * @param position
     *            a position to start the resolution of the tree position where the element(s) are to be inserted.
     * @param toInsert
     *            a span item, a document part reference, a DOM element or a list of span items or DOM elements
     *            to be inserted.
     */
    public Operation insertElements(final TreePosition position, final Object toInsert, final AbstractPartInstance instance)
            throws OperationFailedException {
        final ElementInsertOperator op = new ElementInsertOperator(position, mDocument, mRoot);
        // Roles are read from UserRolesContext at call time and handed to the insertion point
        // finder.
        op.setModelInsertionPointFinder(createModelInsertionPointFinder(UserRolesContext.getUserRolesFromContext()));

        if (toInsert instanceof SpanItem) {
            return op.computeSpanItem(toInsert, instance, mResolveParts);
        } else if (toInsert instanceof DocumentPartRef) {
            return insertDocumentChild(position, null, (DocumentChild) toInsert, instance);
        } else if (toInsert instanceof Element) {
            return op.compute((Element) toInsert, instance, mResolveParts);
        } else if (toInsert instanceof List) {

            List toInsertList = (List) toInsert;
            // Only the first list entry decides the route, so mixed lists are handled by that
            // entry's type. An empty list makes get(0) throw IndexOutOfBoundsException.
            if (toInsertList.get(0) instanceof NoteRef) {
                // first element in list is a footnote/comment reference --> remove it from the list,
                // only the remaining span items are inserted
                toInsertList.remove(0);
                return op.computeSpanItem(toInsertList, instance, mResolveParts);
            } else if (toInsertList.get(0) instanceof SpanItem) {
                return op.computeSpanItem(toInsert, instance, mResolveParts);
            } else if (toInsertList.get(0) instanceof Element) {
                return op.compute((List<Element>) toInsert, instance, mResolveParts);
            }
        }

        // Null for any other type and for lists whose first entry matches none of the branches.
        return null;
    }

    /**
     * An index of -1 appends after the parent's last child.
     */
    public Operation insertElement(final TreePosition parentPosition, final Element toInsert, int index) {
        final AbstractElement parent = (AbstractElement) parentPosition.resolve(mDocument);
        return parent.insertChild(index == -1 ? parent.getChildCount() : index, toInsert);
    }

    public Operation insertElement(final TreePosition parentPosition, final TreePosition initialPosition, final Element toInsert) {
        final AbstractElement parent = (AbstractElement) parentPosition.resolve(mDocument);
        // The caller's parentPosition is extended in place with the index just past the last
        // child, so afterwards it points at the new slot.
        parentPosition.addChild(parent.getChildCount());
        return parent.insertChild(parentPosition, initialPosition, toInsert);
    }

    /**
     * Acts like {@link #insertElement(TreePosition, TreePosition, Element)} but also creates the necessary parts below the insert position
     * @param position
     * the current position
     * @param insertPosition
     * the position where the element is inserted
     * @throws OperationFailedException
     */
    public Operation insertElementWithResolving(final TreePosition position, TreePosition insertPosition, AbstractPartInstance instance,
            final Element toInsert) throws OperationFailedException {

        return insertElementWithResolving(position, insertPosition, instance, toInsert, true);
    }

    /**
     * Acts like {@link #insertElement(TreePosition, TreePosition, Element)} but also creates the necessary parts below the insert position
     * @param position
     * the current position
     * @param insertPosition
     * the position where the element is inserted
     * @param resolveForEach Controls the creation of appropriate part children based on the data for part with the given position
     * @throws OperationFailedException
     */
    public Operation insertElementWithResolving(TreePosition position, TreePosition insertPosition, AbstractPartInstance instance,
            final Element toInsert, boolean resolveForEach) throws OperationFailedException {

        // The parent of the insert position, its nearest part and that part's instance at index 0
        // are captured before any resolving, so positions can be converted to part-based ones
        // afterwards.
        final AbstractElement parent = (AbstractElement) insertPosition.resolveParent(mDocument);
        final AbstractPart parentPart = ElementFinder.getParentPart(parent);
        final AbstractPartInstance parentPartInstance = parent.getPartInstanceIndex().getPartInstance(parentPart,0);
        final TreePosition originalPartPosition = new TreePosition(parentPart);

        Operation resolveOperation = null;
        // Part resolution runs only when this operator was constructed with resolveParts set to
        // true.
        if (mResolveParts) {
            // create an operation to resolve the parent part of the position on the tree path to the parent of the inserted element 
            AbstractPartInstance parentPartInstanceOfPosition = null;
            TreePosition originalPartPositionOfPosition = null;

            // this is the parent of the position, that is not supposed to be the same as insertPosition.resolveParent(mDocument):
            // all elements inserted using this method are placed one level below the position, but even more levels below will in place in many cases
            AbstractElement parentOfPosition = (AbstractElement) position.resolveParent(mDocument); 
            AbstractPart parentPartOfPosition = ElementFinder.getParentPart(parentOfPosition);
            if (parentPartOfPosition != null) {
                parentPartInstanceOfPosition = parentOfPosition.getPartInstanceIndex().getPartInstance(parentPartOfPosition, 0);
                originalPartPositionOfPosition = new TreePosition(parentPartOfPosition);
            }

            // Resolves parts around the insertion parent, with resolveForEach deciding whether
            // children are created from the part's data.
            resolveOperation = new PartResolveOperator().resolve(mDocument, new TreePosition(parent), new TreePosition(parent), null,
                    false, resolveForEach, instance);

            // Both positions are converted only when resolving produced an operation and the caret
            // lies inside a part.
            if (resolveOperation != null && originalPartPositionOfPosition != null) {
                // convert insert postition and position to part based tree positions
                insertPosition = TreePosition.fromPartPosition(originalPartPosition, insertPosition, parentPartInstance);
                position = TreePosition.fromPartPosition(originalPartPositionOfPosition, position, parentPartInstanceOfPosition);
            }
        }

        // perform operation for inserting the element
        if (resolveOperation == null) {
            // no part resolving necessary to support correct insert position
            return parent.insertChild(insertPosition, position, toInsert);
        } else {
            // resolved tree needs to be executed before proceeding with insert operation
            final AbstractOperation operation = (AbstractOperation) parent.insertChild(insertPosition, position, toInsert);
            // The insertion is executed against the document right away and then wrapped together
            // with the resolve operation in one ComplexOperation.
            operation.execute(mDocument);
            return ComplexOperation.wrap((AbstractOperation) resolveOperation, operation, position);
        }

    }

    /**
     * Same as the full overload, with both withoutBorders and withoutPadding false.
     */
    public Operation insertTable(final TreePosition caretPosition, final int rows, final int cols, final int headers, final int footers,
            final AbstractPartInstance instance) throws OperationFailedException {
        return insertTable(caretPosition, rows, cols, headers , footers , instance, false, false);
    }
    public Operation insertTable(final TreePosition caretPosition, final int rows, final int cols, final int headers, final int footers,
    		final AbstractPartInstance instance, boolean withoutBorders, boolean withoutPadding) throws OperationFailedException 
    {
    	final ElementInsertOperator operator = new ElementInsertOperator(caretPosition, mDocument);
    	return operator.insertTable(caretPosition, rows, cols, headers, footers, instance, withoutBorders, withoutPadding);
    }

    // Inserts a child element of the document (e.g. a new page).
    // The position is searched upwards on the path to the document.
    private Operation insertDocumentChild(final TreePosition current, TreePosition insertPosition, final DocumentChild toInsert,
            final AbstractPartInstance instance) throws OperationFailedException {
        // insertElements always passes null, so the insertion position is found by
        // DocumentPartVisitor starting from the element at current.
        if (insertPosition == null) {
            final Element element = current.resolve(mDocument);
            final DocumentPartVisitor visitor = new DocumentPartVisitor();
            insertPosition = visitor.getDocumentChildInsertPosition(element);

            // check if the position is located below the DOM root
            final TreePosition rootPosition = new TreePosition(mRoot);
            // The insertion position must lie strictly below mRoot. At the same depth it is
            // accepted only when mRoot is a DocumentPartRef, and it is then moved to the end of
            // the ref's first child DocumentPart; every other case returns null. Example: root at
            // depth 2 and a position of length 2 gives the end of the part, while length 1 gives
            // null.
            if (insertPosition == null || rootPosition.length() >= insertPosition.length()) {
                if (insertPosition != null && mRoot instanceof DocumentPartRef) {
                    // check if this is the position of the document part ref and not its parent
                    if (rootPosition.length() == insertPosition.length()) {
                        // the insert position points to the document part ref
                        // --> change to child document part
                        final DocumentPart part = (DocumentPart) mRoot.getChildren().get(0);
                        insertPosition = new TreePosition(new TreePosition(part), part.getChildren().size());
                    } else {
                        // insert position points to the parent of the document part ref
                        return null;
                    }
                } else {
                    return null;
                }
            }
        }

        return insertElementWithResolving(current, insertPosition, instance, toInsert);
    }

    public Operation insertAttachmentSection(final TreePosition current, final TreePosition insertPosition, final String url,
            final AbstractPartInstance instance) throws OperationFailedException {
        // Uses no id, the null default page range, no original-page-size setting, resolveForEach
        // true and no parent style.
        return insertAttachmentSection(current, insertPosition, url, instance, null, DEFAULT_PAGE_RANGE, null, true, null);
    }

    public Operation insertAttachmentSection(final TreePosition current, TreePosition insertPosition, final String url,
            final AbstractPartInstance instance, final String attachmentSectionId, final String pageRange, Boolean originalPageSizes,
            boolean resolveForEach, String parentStyleName) throws OperationFailedException {
        // Without an explicit position, an attachment target is searched first; failing that, a
        // document child position such as a new page is used, and null is returned when neither
        // exists.
        if (insertPosition == null) {
            final AttachmentTargetVisitor attachmentTargetVisitor = new AttachmentTargetVisitor();
            insertPosition = attachmentTargetVisitor.getInsertAttachmentPosition(mRoot, current);
            if (insertPosition == null) {
                // check for document child (new page)
                final DocumentPartVisitor visitor = new DocumentPartVisitor();
                insertPosition = visitor.getDocumentChildInsertPosition(current.resolve(mDocument));
                if (insertPosition == null) {
                    return null;
                }
            }
        }

        final AttachmentSection.Builder builder = AttachmentSection.builder(null);
        final Element element = insertPosition.resolveDefaultElement(mRoot);

        // An existing empty attachment section at the target lends its settings to the new one.
        // Otherwise a fresh style is built, and the page-size flag and parent style name are
        // applied only when given.
        if (element instanceof AttachmentSection && ((AttachmentSection) element).isEmpty()) {
            builder.copyFrom((AttachmentSection) element);
        } else {
            AttachmentSectionStyle.Builder styleBuilder = AttachmentSectionStyle.builder();
            if (originalPageSizes != null) {
                styleBuilder.setOriginalPageSizes(originalPageSizes);
            }
            if (parentStyleName != null) {
                styleBuilder.setParentName(parentStyleName);
            }

            AttachmentSectionStyle style = styleBuilder.build();
            builder.setStyle(style);
        }

        // URL, page range and id are set after any copy, so they replace the copied values in both
        // branches.
        final AttachmentSection toInsert = builder
                .setURL(url)
                .setPageRange(pageRange)
                .setId(attachmentSectionId)
                .build();

        return insertElementWithResolving(current, insertPosition, instance, toInsert, resolveForEach);
    }

    /**
     * Splits the paragraph at position with the given break type; part resolution follows
     * mResolveParts.
     */
    public Operation insertParBreak(final TreePosition position, final AbstractPartInstance instance, final BreakType type)
            throws OperationFailedException {
        final ElementInsertOperator op = new ElementInsertOperator(position, mDocument);
        return op.splitPar(instance, type, mResolveParts);
    }

    public ComplexOperation insertSpan(final TreePosition position, final Span span, final AbstractPartInstance instance)
            throws OperationFailedException {
        final ElementInsertOperator op = new ElementInsertOperator(position, mDocument);
        return op.insertSpan(span, instance, mResolveParts);
    }

    public Operation insertEmptyParagraph(final TreePosition position, final AbstractPartInstance instance, final boolean down)
            throws OperationFailedException {
        final ElementInsertOperator op = new ElementInsertOperator(position, mDocument);
        // Inserts an empty paragraph next to the one at position, above or below it according to
        // down.
        return op.insertEmptyParagraph(new TreePosition(position), instance, down, mResolveParts);
    }

    public Operation insertEmptyParagraph(final TreePosition position, TreePosition insertPosition, final BreakType breakType,
            final AbstractPartInstance instance) throws OperationFailedException {
        // Position must resolve to a Span, otherwise the cast throws ClassCastException.
        final Span span = (Span) position.resolve(mDocument);
        final Par par = span.getParentContentElement();
        final Par newPar = ElementInsertOperator.createNewEmptyPar(span, par);

        // break after the new paragraph if the insert position contains the current position, otherwise break before it
        final Property property = insertPosition != null && insertPosition.isInParentTreeOf(position)
                ? ContentFlowProperties.BREAK_AFTER : ContentFlowProperties.BREAK_BEFORE;
        newPar.getStyle().setProperty(property, breakType);

        final String[] userRoles = UserRolesContext.getUserRolesFromContext();
        AbstractElement parent;
        // Without an insert position, the first editable sibling container is searched from the
        // caret. The paragraph goes first in it when the sibling comes after position, and last
        // otherwise. Null is returned when no editable sibling exists.
        if (insertPosition == null) {
            parent = findEditableSibling(position, position.resolve(mRoot), instance, userRoles);
            if (parent == null) {
                return null;
            }

            insertPosition = new TreePosition(parent);
            insertPosition.addChild(insertPosition.compareTo(position) > 0 ? 0 : parent.getChildCount());
        } else {
            parent = (AbstractElement) insertPosition.resolveParent(mDocument);
            // An explicit insert position is used only if the user may edit its parent; otherwise
            // null is returned.
            if (!parent.canBeEdited(userRoles)) {
                return null;
            }
        }

        AbstractElement toInsert;
        // A ContainerElement parent takes the paragraph directly. Any other parent gets it wrapped
        // in a new Container, and under a SectionElement that container copies the region
        // reference of the caret's top-level container.
        if (parent instanceof ContainerElement) {
            toInsert = newPar;
        } else {
            // wrap the new paragraph into a container, inside a section using the region of the current top level container
            final ContainerStyle containerStyle = ContainerStyle.builder().build();
            if (parent instanceof SectionElement) {
                final ContainerElement top = ElementFinder.getTopLevelContainer(position.resolve(mDocument));
                final String ref = (String) ((ContentElement) top).getStyle().getProperty(RegionProperties.REGION_REF);
                containerStyle.setProperty(RegionProperties.REGION_REF, ref);
            }

            toInsert = (AbstractElement) Container.builder(null).setStyle(containerStyle).build();
            // The paragraph is both added as a child and reparented, so the wrapper and the
            // paragraph refer to each other.
            toInsert.addChild(newPar);
            ((AbstractElement) newPar).reparent(toInsert);
        }

        return insertElementWithResolving(position, insertPosition, instance, toInsert);
    }

    public Operation insertSpanItem(final SpanItem spanItem, final SpanItemParent spanItemParent, final int index,
            final AbstractPartInstance currentInstance) throws OperationFailedException {
        Span parentSpan;
        // For a marker, the span it belongs to serves as the operator's position; any other parent
        // must be a Span itself.
        if (spanItemParent instanceof Marker) {
            parentSpan = ((Marker) spanItemParent).getSpan();
        } else {
            parentSpan = (Span) spanItemParent;
        }

        final ElementInsertOperator op = new ElementInsertOperator(new TreePosition(parentSpan), mDocument);
        return op.insertSpanItem(spanItem, spanItemParent, index, currentInstance);
    }

    // Returns true if the item is a text containing other characters than whitespace and non-breaking spaces.
    public static boolean isNonEmptyText(final SpanItem item) {
        if (item instanceof Text) {
            final String text = ((Text) item).getText();
            for (int i = 0; i < text.length(); i++) {
                final char c = text.charAt(i);
                if (c != '\u00a0' && !Character.isWhitespace(c)) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * True when a non-empty text occurs anywhere among the items, however deeply nested.
     */
    public static boolean hasNonEmptyText(final SpanItemParent spanItemParent) {
        return getFirstNonEmptyText(spanItemParent) != null;
    }

    // Searches the span items recursively for the first non empty text.
    public static Text getFirstNonEmptyText(final SpanItemParent spanItemParent) {
        for (SpanItem c : spanItemParent.getItems()) {
            if (isNonEmptyText(c)) {
                return (Text) c;
            }

            if (c instanceof SpanItemParent) {
                final Text firstNonEmptyText = getFirstNonEmptyText((SpanItemParent) c);
                if (firstNonEmptyText != null) {
                    return firstNonEmptyText;
                }
            }
        }

        return null;
    }

    /**
     * Holds the number of paragraphs that received at least one translation and the unwound
     * operation that adds them.
     */
    public static class InsertTranslationsResult {
        private int mModifiedParagraphs;
        private Operation mOperation;

        public int getModifiedParagraphs() {
            return mModifiedParagraphs;
        }

        public Operation getOperation() {
            return mOperation;
        }

        public void setModifiedParagraphs(int modifiedParagraphs) {
            mModifiedParagraphs = modifiedParagraphs;
        }

        public void setOperation(Operation operation) {
            mOperation = operation;
        }
    }

    // Adds translations for the specified languages to every paragraph containing any text,
    // unless the paragraph already has a translation for the language.
    public InsertTranslationsResult insertTranslations(Element<?, ?> root, final String translationPrefix, final Language... languages)
            throws OperationFailedException {

        final ComplexOperation op = new ComplexOperation(false);
        // The combined operation is marked with setInstantiate(true) before any translation is
        // added.
        op.setInstantiate(true);

        final InsertTranslationsResult result = new InsertTranslationsResult();
        // Visits every paragraph under root; returning SKIP_CHILDREN means content inside a
        // paragraph is not visited as a separate paragraph.
        DOMVisitorAdapter visitor = new DOMVisitorAdapter(false, null) {
            @Override
            public DOMVisitorResult visitParStart(Par par, Map userData) throws DOMVisitorException {
                // Only paragraphs with visible text, or a paragraph part with parameters, receive
                // translations.
                final CheckHasText checkText = new CheckHasText();
                par.accept(checkText, null);
                if (checkText.hasText()) {
                    boolean modified = false;
                    // Languages the paragraph already has are skipped. A paragraph counts once
                    // however many languages it receives. Example: two languages, one already
                    // present, gives one operation and adds 1 to the count.
                    for (Language language : languages) {
                        if (par.getTranslation(language) == null) {
                            modified = true;
                            op.addOperation(par.addTranslation(language, translationPrefix));
                        }
                    }

                    if (modified) {
                        result.setModifiedParagraphs(result.getModifiedParagraphs() + 1);
                    }
                }

                return DOMVisitorResult.SKIP_CHILDREN;
            }
        };

        try {
            root.accept(visitor, null);
        } catch (DOMVisitorException e) {
            // Visitor failures are rethrown as OperationFailedException with the same message and
            // cause.
            throw new OperationFailedException(e.getMessage(), e);
        }

        result.setOperation(op.unwind());
        return result;
    }

    /**
     * Checks a DOM part for containing any text
     */
    private static class CheckHasText extends DOMVisitorAdapter {
        private boolean mHasText;

        @Override
        public DOMVisitorResult visitSpanStart(Span element, Map userData) throws DOMVisitorException {

        	if (hasNonEmptyText(element)) {
                mHasText = true;
                return DOMVisitorResult.ABORT;
            } else {
                return DOMVisitorResult.CONTINUE;
            }
        }

        @Override
        public DOMVisitorResult visitParPartStart(final ParPart element, final Map userData) throws DOMVisitorException {
            if (element.hasParams()) {
                mHasText = true;
                return DOMVisitorResult.ABORT;
            } else {
                return DOMVisitorResult.CONTINUE;
            }
        }

        /**
         * Read after accept has returned; the flag is never reset, so each instance serves a
         * single check.
         */
        boolean hasText() {
            return mHasText;
        }
    }


    /**
     * Collects the parts each container holds within the selection. Without any parts it does a
     * plain container split; otherwise it splits within a ContainerPart that encloses both ends of
     * the selection, and returns null when no such part exists.
     */
    public ComplexOperation splitContainer(final TextSelection selection, List<AbstractContainer> containers) throws OperationFailedException {
    	ElementSplitOperator operator = new ElementSplitOperator(mDocument, UserRolesContext.getUserRolesFromContext());

    	List<Element> parts = new ArrayList<Element>();
    	containers.forEach(c -> parts.addAll(ElementFinder.getParts(selection, c)));
    	if (parts.isEmpty()) {
    		return operator.computeContainer(selection, containers);
    	}

    	ContainerPart part = null;
    	TreePosition partPosition = null;
    	// Every part enclosing both the start and the end is checked, and the last one found in
    	// the list is the one used.
    	for (Element element : parts) {
    		partPosition = new TreePosition(element);
    		if (partPosition.isInParentTreeOf(selection.getEndPosition()) && partPosition.isInParentTreeOf(selection.getStartPosition())) {
    			// only when entire selection is in the same ContainerPart, split logic for parts can be applied
    			part = (ContainerPart) element;
    		}
    	}

    	if (part != null) {
    		return operator.computeContainer(selection, containers, part, this);
    	} else {
    		// not splittable as not one part was selected
    		return null;
    	}

    }

   /**
    * Same paragraph split as insertParBreak, but with no break type.
    */
   public Operation splitPar(final TreePosition position, final AbstractPartInstance instance) throws OperationFailedException {
        final ElementInsertOperator op = new ElementInsertOperator(position, mDocument);
        return op.splitPar(instance, null, mResolveParts);
    }

    public ComplexOperation splitText(final TextSelection selection) throws OperationFailedException {
        // The text split starts at the selection's start position.
        final ElementInsertOperator op = new ElementInsertOperator(selection.getStartPosition(), mDocument);
        return op.splitText(selection);
    }

    public Operation moveElement(final TreePosition position, final Element toMove) throws OperationFailedException {
        final ElementMoveOperator op = new ElementMoveOperator();
        return op.moveElement(position, toMove);
    }

    /**
     * Moves an existing element up or down within its parent. If the specified current element cannot be moved within its parent, no
     * operation is created and null is returned.
     * 
     * @param down
     *            on true, the current element is to be moved down to the following position in the list of children of its parent
     *            or up to the previous position on FALSE. If the element already is at its lowest or upmost position, no
     *            operation is created.
     */
    public Operation moveElement(final AbstractElement toMove, final boolean down) throws OperationFailedException {
        final TreePosition current = new TreePosition(toMove);
        if (down) {
            current.nextSibling();
        } else {
            current.prevSibling();
        }

        // check if specified position is within valid range
        final AbstractElement parent = (AbstractElement) toMove.getParent();
        if (current.getLastChildIndex() < 0 || current.getLastChildIndex() >= parent.getChildCount()) {
            return null;
        }

        final ElementMoveOperator op = new ElementMoveOperator();
        return op.moveElement(current, toMove, mResolveParts);
    }

    public Operation moveDocumentChild(final DocumentChild toMove, final boolean down) throws OperationFailedException {
        final ElementMoveOperator op = new ElementMoveOperator();
        return op.moveDocumentChild(toMove, down);
    }

    public Operation moveElementToDom(final Element toMove, final Element dom) throws OperationFailedException {
        final ElementMoveOperator op = new ElementMoveOperator();
        return op.moveElementToDom(toMove, dom);
    }

    /**
     * A resolved Document uses its parent, cast to Part, and is passed as the element to select. A
     * resolved Part is used directly with nothing selected. Any other element returns null.
     */
    public Operation addUIContribution(final TreePosition position, final UIContribution uiContribution) {
        final Element element = position.resolve(mDocument);
        Part part = null;
        Element elementToSelect = null;

        if (element instanceof Document) {
            part = (Part) ((Document) element).getParent();
            elementToSelect = element;
        } else if (element instanceof Part) {
            part = (Part) element;
        }

        return part != null ? part.insertUIContribution(uiContribution, elementToSelect) : null;
    }

    // Searches for the first editable sibling of the container containing the specified span or image.
    // If the specified element is not the last or first span of its paragraph, or the caret is not positioned at
    // the start or end of the span, no sibling is searched an null is returned.
    public static AbstractElement findEditableSibling(final TreePosition position, final Element current, final AbstractPartInstance instance,
            String[] userRoles) {
        if (current instanceof Span || current instanceof Image) {
            final LeafContentElement lce = (LeafContentElement) current;
            ContentElement parent = (ContentElement) lce.getParentContentElement();

            // check if caret is at start or end of paragraph
            final boolean end = isOnParEnd(lce, parent, position.getOffset(), instance);
            final boolean onParStart = isOnParStart(lce, parent, position.getOffset());
            if (end || onParStart) {
                AbstractElement par = (lce instanceof Image) ? lce : parent;
                // search only in the enclosing static container or section
                Element root = getEditablePartFindingRoot(par);

                return new EditablePartFinder().find(par, end, true, userRoles, root);
            }
        }

        return null;
    }

    /**
     * True only at offset 0 in the first span of the parent.
     */
    public static boolean isOnParStart(final Element element, final ContentElement parent, final int offset) {
        Element el = (Element) parent;

        if (offset == 0 && ElementFinder.findFirstSpan(el) == element) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A span's end is its length in the given instance, and any other element counts as length 0.
     * Example: a 5-character span that is the parent's last element is at the end only at offset
     * 5.
     */
    public static boolean isOnParEnd(final Element element, final AbstractElement parent, final int offset,
            final AbstractPartInstance instance) {
        final int length = (element instanceof Span) ? ((Span) element).length(instance) : 0;
        Element last = ElementFinder.findLastElement((Element) parent);

        if (offset == length && last == element) {
            return true;
        }

        return false;
    }

    /**
     * Returns the element itself or its nearest StaticContainer or Section ancestor, or null when
     * there is none.
     */
    private static Element getEditablePartFindingRoot(Element element) {
        while (element != null) {
            if (element instanceof StaticContainer || element instanceof Section) {
                return element;
            } else {
                element = element.getParent();
            }
        }

        return null;
    }

    public Operation insertMarker(final Marker marker, final TextSelection selection, final AbstractPartInstance currentInstance)
            throws OperationFailedException {
        final ElementInsertOperator op = new ElementInsertOperator(selection.getStartPosition(), mDocument);
        // The operator is positioned at the selection start and receives a new TextSelection built
        // from the given one.
        return op.computeMarker(marker, new TextSelection(selection), currentInstance);
    }

    /**
     * True when the given document does not equal the one this operator was built for.
     */
    public boolean isOutDated(final Document document) {
        return !document.equals(mDocument);
    }

    /**
     * Creates the additional table columns needed to fit the widest row of the table. If the table already has enough columns
     * defined it returns null, otherwise an operation for adding columns is returned.
     */
    public Operation deriveTableColumns(final Table table, final AbstractPartInstance currentInstance) throws OperationFailedException {
        final TreePosition treePosition = new TreePosition(table);
        final ElementList<Column> columns = table.getColumns();
        final int count = Table.getMaxColumnCount(table, currentInstance);

        final ComplexOperation deriveColumnsOperation = new ComplexOperation(false, treePosition, treePosition);
        for (int i = columns.size(); i < count; i++) {
            final Column column = Column.builder(null).build();
            deriveColumnsOperation.addOperation(table.insertColumn(column, i));
        }

        return deriveColumnsOperation.isEmpty() ? null : deriveColumnsOperation;
    }

    public Operation insertNoteContainer(Section section, INoteContainer noteContainer) {
        return section.insertNoteContainer(new TreePosition(section), noteContainer);
    }
    public Operation removeNoteContainer(Section section, INoteContainer noteContainer) {
        return section.removeNoteContainer(new TreePosition(section), noteContainer);
    }
    /**
     * Counts the cells directly inside an element and skips their children, so cells of tables
     * nested inside a cell are not counted. getCount resets the counter on every call, so an
     * instance can be reused. A visitor failure is logged and the count reached so far is
     * returned.
     */
    public static class TableCellCounter extends DOMVisitorAdapter {
        private int mCounter;

        public TableCellCounter() {
            super(false, null);
        }

        public int getCount(Element element) {
            mCounter = 0;

            try {
                element.accept(this, null);
            } catch (DOMVisitorException e) {
                StaticLoggerFactory.getLogger(getClass()).warn("Failed to count table cells.", e);
            }

            return mCounter;
        }

        @Override
        public DOMVisitorResult visitCellStart(Cell element, Map userData) throws DOMVisitorException {
            mCounter++;
            return DOMVisitorResult.SKIP_CHILDREN;
        }
    }

    /**
     * Visits the row parent of the deleted rows and tracks a running row index. For cells in kept
     * rows whose rowspan reaches into deleted rows, it prepends a smaller rowspan; cells in
     * deleted rows go through visitCellToDelete, which subclasses override.
     */
    private static class RowspanOperator extends DOMVisitorAdapter {
        /**
         * Row indices of the deleted rows in ascending order; the last entry tells the visit when
         * to stop.
         */
        private List<Integer> mIndices;
        private int mRowIndex;
        private boolean mRowToDelete;

        protected ComplexOperation mOperation;
        /**
         * Headers and footers are skipped unless the deleted rows belong to one; the flag is reset
         * to true after every compute.
         */
        private boolean mIgnoreTableHeaderFooter = true;
        protected AbstractPartInstance mCurrentInstance; 

        RowspanOperator() {
            super(false, null);
        }

        void compute(ComplexOperation operation, List<Row> toDelete, AbstractPartInstance instance) throws OperationFailedException {
            mOperation = operation;
            // Starts at -1 because visitRowStart increments before use, which makes the first row
            // index 0.
            mRowIndex = -1; // row start not yet called
            mCurrentInstance = instance;

            mIndices = new ArrayList<Integer>();
            for (Row row: toDelete) {
                mIndices.add(Table.getRowIndex(row, instance));
            }

            Collections.sort(mIndices);

            try {
                // The row parent is taken from the first deleted row only, and the whole visit
                // runs within it.
                final AbstractElement rowParent = (AbstractElement) ElementFinder.getRowParent(toDelete.get(0));
                if (rowParent instanceof TableHeader || rowParent instanceof TableFooter) {
                    mIgnoreTableHeaderFooter = false;
                }

                rowParent.accept(this, null);
            } catch (DOMVisitorException e) {
                throw new OperationFailedException("Failed to compute rowspan values.", e);
            } finally {
                mIgnoreTableHeaderFooter = true;
            }
        }

        @Override
        public DOMVisitorResult visitRowStart(Row element, Map userData) throws DOMVisitorException {
            mRowIndex++;
            // Rows after the last deleted index cannot span into a deleted row, so the visit stops
            // there.
            if (mRowIndex > mIndices.get(mIndices.size() - 1)) {
                return DOMVisitorResult.ABORT;
            }

            mRowToDelete = mIndices.contains(mRowIndex);
            return super.visitRowStart(element, userData);
        }

        @Override
        public DOMVisitorResult visitCellStart(Cell element, Map userData) throws DOMVisitorException {
            if (mRowToDelete) {
                return visitCellToDelete(element);
            } else {
                return visitCell(element);
            }
        }

        // overwrite this method to define action for cells in rows that are to be deleted
        protected DOMVisitorResult visitCellToDelete(Cell element) {
            return DOMVisitorResult.CONTINUE;
        }

        // overwrite the following method to define action for cells in rows that are not to be deleted
        protected DOMVisitorResult visitCell(Cell element) {
            final int correction = getRowspanCorrection(element);

            if (correction > 0) {
                // Prepended at index 0 instead of appended.
                mOperation.addOperation(0, element.setRowSpan(element.getRowSpan(mCurrentInstance) - correction));
            }

            return DOMVisitorResult.CONTINUE;
        }

        /**
         * Returns how many rows a spanning cell must lose. A cell whose span lies entirely within
         * the deleted index range returns 0. Otherwise each deleted index up to the cell's last
         * spanned row counts once. Example: deleted rows 2 and 3, and a cell at row 1 with rowspan
         * 4 covering rows 1 to 4, gives a correction of 2 and a new rowspan of 2. The correction
         * is capped at rowspan - 1, so the rowspan never drops below 1.
         */
        protected int getRowspanCorrection(Cell cell) {
            int rowspan = cell.getRowSpan(mCurrentInstance);

            if (rowspan > 1) {
                // check if cell spans rows that are to be deleted
                int correction = 0;
                int limit = mRowIndex + rowspan - 1;

                if (mRowIndex < mIndices.get(0) || limit > mIndices.get(mIndices.size() - 1)) {
                    for (int index : mIndices) {
                        if (limit < index) {
                            break;
                        }

                        correction++;
                    }
                } else {
                    return 0;
                }

                // set new rowspan, but only up to the maximum table row count
                // e.g. a cell may initially span 4 rows, but only spans 3 rows
                // as the group it is contained in is deleted
                return Math.min(rowspan - 1, correction);
            }

            return 0;
        }

        @Override
        public DOMVisitorResult visitTableHeaderStart(TableHeader element, Map userData) throws DOMVisitorException {
            if (mIgnoreTableHeaderFooter) {
                return DOMVisitorResult.SKIP_CHILDREN;
            }

            return super.visitTableHeaderStart(element, userData);
        }

        @Override
        public DOMVisitorResult visitTableFooterStart(TableFooter element, Map userData) throws DOMVisitorException {
            if (mIgnoreTableHeaderFooter) {
                return DOMVisitorResult.SKIP_CHILDREN;
            }

            return super.visitTableFooterStart(element, userData);
        }
    }

    /**
     * Used when a row follows the deleted rows. A cell in a deleted row that spans further down is
     * moved into that next row with a reduced rowspan instead of being lost; other cells in
     * deleted rows are deleted one by one.
     */
    private static class CellMoveOperator extends RowspanOperator {
        private Row mNext;

        CellMoveOperator() {
        }

        void moveCells(ComplexOperation operation, List<Row> toDelete, Row next, AbstractPartInstance instance) throws OperationFailedException {
            mNext = next;
            compute(operation, toDelete, instance);
        }

        @Override
        protected DOMVisitorResult visitCellToDelete(Cell element) {
            // Example: deleting only row 2, a cell there with rowspan 3 covers rows 2 to 4, so the
            // correction is 1; the cell moves into the next row with rowspan 2.
            final int correction = getRowspanCorrection(element);
            if (correction > 0) {
                // cell does not need to be deleted as it spans another row that
                // will not be deleted; only update rowspan and possibly move cell
                moveCell(element);
                mOperation.addOperation(0, element.setRowSpan(element.getRowSpan(mCurrentInstance) - correction));
            } else {
                // cell can be deleted without problems
                final ElementDeleteOperator operator = new ElementDeleteOperator(new TreePosition(element), element);
                Operation operation = null;
                try {
                    // If computing the deletion fails, the error is logged and the whole visit is
                    // aborted, so cells after this one are not processed.
                    operation = operator.compute(true);
                } catch (OperationFailedException e) {
                    StaticLoggerFactory.getLogger(getClass()).error("Failed to compute table cell deletion.", e);
                    return DOMVisitorResult.ABORT;
                }

                mOperation.addOperation(0, operation);
            }

            return super.visitCellToDelete(element);
        }

        /**
         * Moves the specified cell to its correct column inside the specified next row.
         */
        private void moveCell(Cell cell) {
            // The cell is inserted before the first cell of the next row whose column index is
            // larger than its own; if none is larger, it goes after the last cell. Example: a cell
            // at column 1 and next-row cells at columns 0 and 2 give a position before the
            // column-2 cell. A next row without cells leaves the cell where it is.
            Table.TablePosition position = Table.getCellPosition(cell, mCurrentInstance);

            // find first cell that has a column index > index cell has in its row
            Cell current = ElementFinder.findFirstDomElement(mNext, Cell.class);
            TreePosition insertPosition = null;

            while (current != null) {
                if (position.getColumn() < Table.getCellPosition(current, mCurrentInstance).getColumn()) {
                    insertPosition = new TreePosition(current);
                    break;
                }

                current = ElementFinder.findNextElement(mNext, current, true);
            }

            if (insertPosition == null) {
                // move cell to last position of next row
                current = ElementFinder.findLastDomElement(mNext, Cell.class);
                if (current == null) {
                    return;
                }

                insertPosition = new TreePosition(current);
                insertPosition.nextSibling();
            }

            mOperation.addOperation(0, cell.moveElement(insertPosition));
        }
    }

    /**
     * Reports the table as its element while applied and the deleted column once undone.
     */
    private static class TableColumnsDeleteOperation extends ComplexOperation implements IColumnOperation {
        private Column mColumn;
        private Table mTable;

        public TableColumnsDeleteOperation(Column column, Table table) {
            super(false);

            mColumn = column;
            mTable = table;
        }

        @Override
        public AbstractElement getElement() {
            if (isUndone()) {
                return mColumn;
            } else {
                return mTable;
            }
        }
    }

    /**
     * Reverses the caller's list in place, then inserts every element at the same index, so the
     * first original element ends up first. Each sub-operation is executed against mRoot right
     * after it is built, and the returned operation's after position is the one reported by the
     * last execution.
     */
    public ComplexOperation pasteElements(List<AbstractElement> elements, Element parent, int position, boolean move)
            throws OperationFailedException {
        Collections.reverse(elements); // first insert later elements, so the earlier elements do
                                       // not have to be moved further down

        ComplexOperation operation = new ComplexOperation(false, elements.size() > 1);
        // The still empty combined operation is executed against mRoot before any sub-operation is
        // added.
        operation.execute(mRoot);

        TreePosition after = null;

        for (AbstractElement element : elements) {
            final Operation op;
            if (move) {
                // When moving, the index is corrected before every element because earlier moves
                // may have changed the parent's children.
                position = checkMoveTargetPosition(element, parent, position);
                op = moveElement(element, parent, position);
            } else {
                op = copyElement(element, parent, position);
            }

            after = op.execute(mRoot);
            operation.addOperation(op);
        }

        operation.setAfterPosition(after);
        return operation;
    }

    /**
     * Example: children a, b, c and moving a to index 3. The element sits at index 0, which is
     * before 3, so the target becomes 2, because a is removed first.
     */
    private int checkMoveTargetPosition(AbstractElement element, Element parent, int position) {
        if (parent.equals(element.getParent())) {
            // the element to be moved is a child of the target parent:
            // if it is currently before position, the index has to be
            // reduced by 1, as the element is to be removed first
            int index = parent.getChildElementIndex(element);
            if (index < position) {
                return position - 1;
            }
        }

        return position;
    }

    private Operation moveElement(AbstractElement element, Element parent, int position) throws OperationFailedException {
        TreePosition newPosition = new TreePosition(parent);
        newPosition.addChild(position);
        return moveElement(newPosition, element);
    }

    private Operation copyElement(AbstractElement element, Element parent, int position) {
        AbstractElement.Builder builder = element.getBuilder(null);

        // Part references are copied with copyFrom(element, false). Other elements are copied with
        // Extension's store-original behaviour disabled, and the finally block turns it back on
        // even when copying throws.
        if (builder instanceof PartRef.Builder && element instanceof PartRef) {
            ((PartRef.Builder) builder).copyFrom((PartRef) element, false);
        } else {
            Extension.disableStoreOriginal();
            try {
                builder.copyFrom(element);
            } finally {
                Extension.enableStoreOriginal();
            }
        }

        AbstractElement copiedElement = (AbstractElement) builder.build();
        // The copy gets a freshly generated element id before it is inserted.
        copiedElement.generateElementId();

        return insertElement(new TreePosition(parent), copiedElement, position);
    }

    /**
     * Items and parents are parallel lists processed from last to first, all inserted at the same
     * index so the original order results. Each sub-operation is executed against mRoot
     * immediately.
     */
    public ComplexOperation pasteSpanItems(List<SpanItem> items, List<SpanItemParent> parents, SpanItemParent newParent, int position, boolean move)
            throws OperationFailedException {
        ComplexOperation operation = new ComplexOperation(false, items.size() > 1);
        operation.execute(mRoot);

        TreePosition after = null;

        for (int i = items.size() - 1; i >= 0; i--) {
            SpanItem item = items.get(i);
            SpanItemParent oldParent = parents.get(i);

            final Operation op;
            if (move) {
                // The item's current index in its old parent, read before this move runs.
                int oldIndex = oldParent.getItems().indexOf(item);
                position = checkMoveTargetPosition(newParent, oldParent, oldIndex, position);
                op = moveSpanItem(item, newParent, oldParent, oldIndex, position);
            } else {
                op = copySpanItem(item, newParent, oldParent, position);
            }

            after = op.execute(mRoot);
            operation.addOperation(op);
        }

        operation.setAfterPosition(after);
        return operation;
    }

    /**
     * Same scheme as pasteSpanItems, for comments. A copy is added with addComment, which receives
     * no position.
     */
    public ComplexOperation pasteComments(List<Comment> comments, List<AbstractElement> parents, AbstractElement newParent, int position, boolean move)
            throws OperationFailedException {

        ComplexOperation operation = new ComplexOperation(false, comments.size() > 1);
        operation.execute(mRoot);

        TreePosition after = null;

        for (int i = comments.size() - 1; i >= 0; i--) {
            Comment comment = comments.get(i);
            AbstractElement oldParent = parents.get(i);

            final Operation op;
            if (move) {
                int oldIndex = oldParent.getComments().indexOf(comment);
                position = checkMoveTargetPosition(newParent, oldParent, oldIndex, position);
                op = oldParent.moveComment(newParent, oldIndex, position);
            } else {
                // A copy goes to newParent through addComment; the target position is not passed
                // to it.
                op = newParent.addComment(comment);
            }

            after = op.execute(mRoot);
            operation.addOperation(op);
        }

        operation.setAfterPosition(after);
        return operation;
    }


    /**
     * Parents are compared by identity. Example: moving the item at index 1 to position 4 within
     * the same parent gives 3, because the item is removed first.
     */
    private int checkMoveTargetPosition(Object newParent, Object oldParent, int oldIndex, int position) {
        if (newParent == oldParent) {
            // the target parent and the old parent are the same:
            // if the target position is behind the position of the
            // element, the target must be moved forward by 1,
            // as the old element is removed first
            if (oldIndex < position) {
                return position - 1;
            }
        }

        return position;
    }

    private Operation moveSpanItem(SpanItem spanItem, SpanItemParent newParent, SpanItemParent oldParent, int oldIndex, int position)
            throws OperationFailedException {
        // The original position is the old parent's span plus the item's span item id, which
        // identifies the item inside that span.
        TreePosition originalPosition = new TreePosition(oldParent.getSpan());
        originalPosition.setSpanItemId(spanItem.getSpanItemId());

        return newParent.moveSpanItem(spanItem, position, oldParent, oldIndex, originalPosition);
    }

    private Operation copySpanItem(SpanItem spanItem, SpanItemParent newParent, SpanItemParent oldParent, int position) throws OperationFailedException {
        TreePosition originalPosition = new TreePosition(oldParent.getSpan());
        originalPosition.setSpanItemId(spanItem.getSpanItemId());

        return newParent.copySpanItem(spanItem, position, originalPosition);
    }

    /**
     * Each annotation method builds a fresh AnnotationOperator at the position; only annotation
     * creation also receives the selection.
     */
    public Operation createAnnotation(TreePosition position, TextSelection selection, String text, AnnotationType type) throws OperationFailedException {
        return new AnnotationOperator(mDocument, position, selection).create(text, type);
    }

    public Operation createAnnotationReply(TreePosition position, AnnotationStart start, Message message, String text) throws OperationFailedException {
        return new AnnotationOperator(mDocument, position, null).createReply(start, message, text);
    }

    public Operation deleteAnnotationMessage(TreePosition position, AnnotationStart start, Message message) {
        return new AnnotationOperator(mDocument, position, null).deleteMessage(start, message);
    }

    public Operation editAnnotationMessage(TreePosition position, AnnotationStart start, Message message, String text) {
        return new AnnotationOperator(mDocument, position, null).editMessage(start, message, text);
    }

    public Operation completeAnnotationMessage(TreePosition position, AnnotationStart start, Message message) throws OperationFailedException {
        return new AnnotationOperator(mDocument, position, null).completeMessage(start, message);
    }

    public Operation reopenAnnotationMessage(TreePosition position, AnnotationStart start, Message message) {
        return new AnnotationOperator(mDocument, position, null).reopenMessage(start, message);
    }

}
