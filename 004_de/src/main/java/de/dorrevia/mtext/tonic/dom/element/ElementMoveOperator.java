package de.dorrevia.mtext.tonic.dom.element;

import de.dorrevia.mtext.tonic.dom.AbstractSection;
import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Column;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.DocumentChild;
import de.dorrevia.mtext.tonic.dom.IColumnOperation;
import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TableElement;
import de.dorrevia.mtext.tonic.dom.TableFooter;
import de.dorrevia.mtext.tonic.dom.TableHeader;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.DocumentPart;
import de.dorrevia.mtext.tonic.dom.part.PartInstanceIndex;
import de.dorrevia.mtext.tonic.dom.part.PartOperation;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.dom.visitor.DocumentPartVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Class used to perform complex move operations on DOM elements.
 *
 */
public class ElementMoveOperator {
    /**
     * Moves the passed element to the passed position.
     *
     * @param newPosition the new position
     * @param toMove      the element to move
     * @return the new document operation or null if an error occurred
     */
    public Operation moveElement(TreePosition newPosition, Element toMove) {
        // Only AbstractElement instances can be moved; any other Element yields null rather than
        // an exception.
        if (toMove instanceof AbstractElement) {
            return ((AbstractElement) toMove).moveElement(newPosition);
        } else {
            return null;
        }
    }

    /**
     * Moves the passed element to the passed position or add it as next sibling if move operation is not allowed at passed old position.
     *
     * @param oldPosition the old position pointing to the element to move
     * @param toMove      the element to move
     * @return the new document operation or null if an error occurred
     */
    public Operation moveElementOrAddAsSibling(TreePosition oldPosition, Element toMove) {
        if (toMove instanceof AbstractElement) {
            // The position passed in is changed in place: it is advanced to the next sibling
            // before use, so the caller's object no longer points at the element.
            oldPosition.nextSibling();
            return ((AbstractElement) toMove).moveElementOrAdd(oldPosition);
        } else {
            return null;
        }
    }

    /**
     * Moves the passed element to the passed DOM
     *
     * @param toMove the element to move
     * @param dom    the DOM
     * @return the new document operation or null if an error occurred
     */
    public Operation moveElementToDom(Element toMove, Element dom) {
        if (toMove instanceof AbstractElement) {
            return ((AbstractElement) toMove).moveElementToDom(dom);
        } else {
            return null;
        }
    }

    /**
     * Moves the passed element to the passed position optionally aligning the involved document parts afterwards.
     *
     * @param newPosition  the new position
     * @param toMove       the element to move
     * @param resolveParts if true parts will be aligned after moving the element, if false no aligning will be done
     * @return the new document operation or null if an error occurred
     * @throws OperationFailedException
     */
    public Operation moveElement(TreePosition newPosition, Element toMove, boolean resolveParts) throws OperationFailedException {
        // When parts are resolved, the operation comes from the resolving path and may already
        // have been executed; without resolving, it is the plain move operation.
        return resolveParts ? moveElementWithResolving(newPosition, toMove) : moveElement(newPosition, toMove);
    }

    /**
     * Moves the passed document child up or down considering surrounding document parts.
     * Intended to be used to move document children up or down within the currently active editable document part
     * or to insert children inside of editable document parts.
     *
     * @param toMove the document child to move
     * @param down   passed true if child should be moved down
     * @return the new document operation or null if an error occurred
     * @throws OperationFailedException
     */
    public Operation moveDocumentChild(DocumentChild toMove, boolean down) throws OperationFailedException {
        // Candidate targets are every section plus every empty document part the current roles may
        // edit, ordered by tree position. The loop walks this list from the moved child's first
        // section (up) or last section (down).
        String[] roles = UserRolesContext.getUserRolesFromContext();

        List<AbstractElement> consideredChildren = new ArrayList<>();
        consideredChildren.addAll(ElementFinder.findSections(toMove.getRoot(), true));
        new DocumentPartVisitor().getDocumentParts(toMove.getRoot()).stream()
                .filter(dp -> dp.getChildCount() == 0 && dp.isAllowed(roles, PartOperation.EDIT))
                .forEach(consideredChildren::add);
        Collections.sort(consideredChildren, new TreePosition.ElementPositionComparator());

        List<AbstractSection> movePositions = ElementFinder.findSections(toMove, true);
        // At least one section must be found below toMove, otherwise get throws. If that section
        // is not among the candidates, nothing is moved and null is returned.
        int idx = consideredChildren.indexOf(movePositions.get(down ? movePositions.size() - 1 : 0));
        if (idx != -1) {
            // Alternates on every step, starting as the move direction.
            boolean checkInside = down;
            int step = down ? 1 : -1;
            for (int i = idx + step; i >= 0 && i < consideredChildren.size(); i += step) {
                AbstractElement child = consideredChildren.get(i);
                // An empty document part takes the element as its first child, so it can be filled
                // from either side.
                if (child.getChildCount() == 0 && (child instanceof DocumentPart)) {
                    TreePosition insertPosition = new TreePosition(child);
                    insertPosition.firstChild();
                    return moveElementWithResolving(insertPosition, toMove);
                } else if (ElementFinder.getEditableDocumentPart(child, roles) != null ||
                           toMove.getRoot().getRootPart().isAllowed(roles, PartOperation.EDIT)) {
                    TreePosition insertPosition = DocumentPartVisitor.getParentTreeInsertPosition(child, checkInside, roles);
                    if (insertPosition != null) {
                        // Only when moving down under the same parent is the insert position taken
                        // one sibling back.
                        if (down && toMove.getParent() == insertPosition.resolveParent(toMove)) {
                            insertPosition.prevSibling();
                        }
                        return moveElementWithResolving(insertPosition, toMove);
                    }
                }
                checkInside = !checkInside;
            }
        }

        // Reached when no candidate in the walking direction offers an insert position.
        return null;
    }

    /**
     * Resolves parts around the old and the new parent before moving. If any resolving happened,
     * the move is executed here and wrapped together with it. Otherwise the unexecuted plain move
     * is returned. Requires toMove to be an AbstractElement, or the cast below fails.
     */
    private Operation moveElementWithResolving(TreePosition newPosition, Element toMove) throws OperationFailedException {
        Element currentParent = toMove.getParent();
        Element newParent = newPosition.resolveParent(toMove);
        // Captured before anything changes, so it still describes the old parent's location.
        TreePosition currentParentPosition = new TreePosition(currentParent);

        Document document = ElementFinder.getParentElement(toMove, Document.class);
        ComplexOperation resolveOperation = null;

        if (currentParent == newParent) {
            resolveOperation = new PartResolveOperator().resolveParts(document, currentParentPosition, null);
        } else {
            PartResolveOperator operator = new PartResolveOperator();
            TreePosition newParentPosition = new TreePosition(newParent);
            // The later of the two positions is resolved first, so changes there cannot shift the
            // earlier position still to be resolved.
            boolean forward = newParentPosition.compareTo(currentParentPosition) > 0;
            ComplexOperation first = operator.resolveParts(document, forward ? newParentPosition : currentParentPosition, null);
            ComplexOperation second = operator.resolveParts(document, forward ? currentParentPosition : newParentPosition, null);
            // Either side may be null; they are wrapped only when both exist.
            resolveOperation = first == null ? second : (second == null ? first : ComplexOperation.wrap(first, second));
        }

        if (resolveOperation != null) {
            Operation toMoveOperation = moveElement(newPosition, toMove);
            AbstractOperation abstractToMoveOperation = (AbstractOperation) toMoveOperation;
            // Executed against the old parent, after the resolve operations were built.
            abstractToMoveOperation.execute(currentParent);
            return ComplexOperation.wrap(resolveOperation, abstractToMoveOperation, new TreePosition(toMove));
        } else {
            return moveElement(newPosition, toMove);
        }
    }

    /**
     * Moves the complete column of cells to a new position.
     *
     * @param position position of the table containing the cells to move
     * @param dom      the document in which to search of the table
     * @param selection the selection to use for calculating column location
     * @param colIndex the index of the column
     * @param right    specifies the direction of the move
     * @param columnReference reference for which the column to move should be searched
     * @return the new document operation or null if an error occurred
     * @throws OperationFailedException
     */
    public Operation moveColumn(TreePosition position, Document dom, TextSelection selection, int colIndex, boolean right, AbstractPartInstance columnReference)
            throws OperationFailedException {
        // Cells of the body, every header and every footer are moved with the original column
        // index. Only afterwards is the column definition's target index derived from it.
        ComplexOperation resultOperation = ComplexOperation.empty(selection, position);
        Table table = ElementFinder.getParentElement(position.resolve(dom), Table.class);

        String[] userRolesFromContext = UserRolesContext.getUserRolesFromContext();
        // Fails with access denied before any operation is collected.
        if (!table.canBeEdited(userRolesFromContext)) {
            throw new OperationFailedException(DOMMessagesService.Instance.get().elementModification_AccessDenied());
        }

        moveCells(resultOperation, colIndex, right, table, columnReference);

        DefaultElementList<TableHeader> headers = table.getHeaders();
        for (TableHeader header : headers) {
            moveCells(resultOperation, colIndex, right, header, columnReference);
        }

        DefaultElementList<TableFooter> footers = table.getFooters();
        for (TableFooter footer : footers) {
            moveCells(resultOperation, colIndex, right, footer, columnReference);
        }

        ElementList<Column> columns = table.getColumns();
        if (columns != null && !columns.isEmpty()) {
            Column toCopy = columns.get(colIndex);
            if (toCopy != null) {
                if (right) {
                    // Target is the neighbouring index, e.g. column 2 goes to 3 when moving right
                    // and to 1 when moving left.
                    colIndex++;
                } else {
                    colIndex--;
                }
                resultOperation.addOperation(table.moveColumn(colIndex, toCopy));
            }
        }

        return resultOperation;
    }

    /**
     * Class used for complex column move operations.
     *
     */
    private static class MoveColumnComplexOperation extends ComplexOperation implements IColumnOperation {

        private Column mColumn;

        public MoveColumnComplexOperation(Column column) {
            super(false);
            this.mColumn = column;
        }

        @Override
        public AbstractElement getElement() {
            return mColumn;
        }
    }

    /**
     * Moves the cells of the column passed by column position to the new column position.
     *
     * @param columnToMove the column to move
     * @param moveUp       determines the direction of the move
     * @param includeCells determines if the cells should move too
     * @param columnReference reference for which the column to move should be searched
     * @return the operation which moved the column or null if moving failed
     */
    public Operation moveColumn(Column columnToMove, boolean moveUp, boolean includeCells, AbstractPartInstance columnReference) {
        // Moving up means moving the cells left, hence the negated flag passed as "right".
        MoveColumnComplexOperation resultOperation = new MoveColumnComplexOperation(columnToMove);

        Table table = columnToMove.getParent();
        // Read before anything moves. Cells and the column definition both use this original
        // index.
        int colIndex = columnToMove.getIndex();

        if (includeCells) {
            moveCells(resultOperation, colIndex, !moveUp, table, columnReference);

            DefaultElementList<TableHeader> headers = table.getHeaders();
            for (TableHeader header : headers) {
                moveCells(resultOperation, colIndex, !moveUp, header, columnReference);
            }

            DefaultElementList<TableFooter> footers = table.getFooters();
            for (TableFooter footer : footers) {
                moveCells(resultOperation, colIndex, !moveUp, footer, columnReference);
            }
        }

        ElementList<Column> columns = table.getColumns();
        if (columns != null && !columns.isEmpty()) {
            Column toCopy = columns.get(colIndex);
            if (toCopy != null) {
                if (!moveUp) {
                    colIndex++;
                } else {
                    colIndex--;
                }
                resultOperation.addOperation(table.moveColumn(colIndex, columnToMove));
            }
        }

        return resultOperation;
    }

    /**
     * Moves, within its own row, the cell found at colIndex in every row of the given table
     * element. A null element, such as an absent header or footer, is skipped.
     */
    private void moveCells(ComplexOperation operation, int colIndex, boolean right,
                           TableElement element, AbstractPartInstance columnReference) {
        if (element == null) {
            return;
        }
        int rows = ElementFinder.getElementCount(element, Row.class);
        for (int i = 0; i < rows; i++) {
            Cell toCopy = Table.getCellAt(colIndex, i, element, columnReference);
            if (toCopy != null) {
                TreePosition cellPosition = new TreePosition(toCopy.getParent());
                TreePosition targetCellPosition = new TreePosition(cellPosition, calculateInsertIndex(toCopy, right));

                int colspan = toCopy.getColSpan(columnReference);
                boolean activeCell = true;
                // ignore cells which are part of a colspan
                if (colspan > 1) {
                    // A spanning cell is moved only from its first column; if the same cell also
                    // sits at colIndex - 1, it starts further left.
                    if (colIndex > 0) {
                        Cell spancell = Table.getCellAt(colIndex - 1, i, element, columnReference);
                        if (spancell.equals(toCopy)) {
                            activeCell = false;
                        }
                    }
                }

                if (activeCell) {
                    Operation cellMove = toCopy.moveElement(targetCellPosition);
                    operation.addOperation(cellMove);
                }

                int rowspan = toCopy.getRowSpan(columnReference);
                // Rows covered by a row span are skipped, e.g. rowspan 3 found at row 1 continues
                // with row 4.
                if (rowspan > 1) {
                    i += rowspan - 1;
                }
            }
        }
    }

    /**
     * Target index inside the cell's own row. Right: index + 1, except the last cell keeps its
     * index. Left: index - 1, held at 0. E.g. index 2 gives 3 or 1.
     */
    private int calculateInsertIndex(Cell toCopy, boolean right) {
        if (right) {
            ElementList<Cell> row = toCopy.getParent().getChildren();
            if (row.indexOf(toCopy) == row.size() - 1) {
                return toCopy.getIndex();
            }
            return toCopy.getIndex() + 1;
        } else {
            return toCopy.getIndex() == 0 ? 0 : toCopy.getIndex() - 1;
        }
    }

    /**
     * Sorts selected part instances. Used when moving in the list wasn't possible.
     *
     * @param parts the selected parts
     * @return if successful the new operation otherwise null if nothing has changed
     * @throws OperationFailedException
     */
    public Operation sortPartInstances(List<AbstractPart> parts) throws OperationFailedException {
        // Null or empty input yields null.
        if (!Utils.isEmpty(parts)) {
            Map<TreePosition, List<AbstractPartInstance>> toMove = getPartInstancesToMove(parts);
            if (toMove.isEmpty()) {
                return null;
            }
            List<TreePosition> positions = new ArrayList<>(toMove.keySet());
            // Parents are handled from the last tree position to the first, so reordering one
            // subtree does not shift the stored positions of earlier ones.
            positions.sort(null);

            ComplexOperation move = new ComplexOperation(false);
            // Every child move is executed right away, so the returned operation contains changes
            // already applied to the tree.
            move.execute(parts.get(0));
            for (int i = positions.size() - 1; i >= 0; i--) {
                TreePosition entry = positions.get(i);
                // Resolved from the first part after getPartInstancesToMove has sorted the list in
                // place.
                AbstractPartInstance parent = (AbstractPartInstance) entry.resolve(parts.get(0));
                List<AbstractPartInstance> children = toMove.get(entry);
                // Exactly two misordered children need only one move; more require a full sort of
                // the parent.
                if (children.size() == 2) {
                    int pos0 = parent.getChildElementIndex(children.get(0));
                    int pos1 = parent.getChildElementIndex(children.get(1));
                    moveWithinParent(parent, pos0, pos1, move);
                } else {
                    sortSelectedPartInstances(parent, children, move);
                }
            }

            return move;
        } else {
            return null;
        }
    }

    /**
     * Sorts the caller's list in place by tree position. Then compares each pair of consecutive
     * instances that belong to different parts. If their tree order differs from their parts'
     * order, the two children of the closest common parent that contain them are recorded under
     * that parent. Fewer than two instances give an empty map.
     */
    private Map<TreePosition, List<AbstractPartInstance>> getPartInstancesToMove(List<AbstractPart> parts) {
        Comparator<Element> comparator = (o1, o2) -> new TreePosition(o1).compareTo(new TreePosition(o2));
        parts.sort(comparator);
        PartInstanceIndex index = parts.get(0).getPartInstanceIndex();
        List<AbstractPartInstance> instances = parts.stream().flatMap(part -> index.getPartInstanceList(part).stream())
                .collect(Collectors.toList());

        Map<TreePosition, List<AbstractPartInstance>> toMove = new HashMap<>();
        for (int i = 0; i < instances.size() - 1; i++) {
            AbstractPartInstance instance0 = instances.get(i);
            AbstractPartInstance instance1 = instances.get(i + 1);
            if (instance0.getPart() == instance1.getPart()) {
                continue;
            }
            TreePosition pos0 = new TreePosition(instance0);
            TreePosition pos1 = new TreePosition(instance1);
            boolean forward = pos0.compareTo(pos1) > 0;
            boolean partforward = comparator.compare(instance0.getPart(), instance1.getPart()) > 0;
            if (forward != partforward) {
                TreePosition entry = TreePosition.getClosestCommonParent(pos0, pos1);
                // The common parent's depth; the path entry at that depth is the index of the
                // child below it.
                int pos = entry.length();
                List<AbstractPartInstance> children = toMove.getOrDefault(entry, new ArrayList<>());
                children.add((AbstractPartInstance) entry.resolve(instance0).resolveChildElement(pos0.getPosition(pos)));
                children.add((AbstractPartInstance) entry.resolve(instance0).resolveChildElement(pos1.getPosition(pos)));
                // Only the first list per parent is stored; later pairs are appended to that same
                // list, so a parent may collect more than two (possibly repeated) entries.
                toMove.putIfAbsent(entry, children);
            }
        }
        return toMove;
    }

    private void sortSelectedPartInstances(AbstractPartInstance parent, List<AbstractPartInstance> children,
                                           ComplexOperation parentOperation) throws OperationFailedException {
        // Works on a copy ordered by the tree position of each instance's part. Instances without
        // a part sort to the end.
        List<AbstractPartInstance> appendedChildren = new ArrayList<>(parent.getChildren().asList());
        appendedChildren.sort((instance0, instance1) -> {
            AbstractPart part0 = instance0.getPart();
            AbstractPart part1 = instance1.getPart();
            if (part0 == null) return 1;
            if (part1 == null) return -1;
            return new TreePosition(part0).compareTo(new TreePosition(part1));
        });
        for (int j = 0; j < appendedChildren.size(); j++) {
            AbstractPartInstance children1 = appendedChildren.get(j);
            if (children.contains(children1)) {
                // Looked up again on every pass because earlier moves in this loop already
                // reordered the parent.
                int pp = parent.getChildElementIndex(children1);
                moveWithinParent(parent, pp, j, parentOperation);
            }
        }
    }

    private void moveWithinParent(AbstractVisitableParent parent, int oldPos, int newPos, ComplexOperation move) throws OperationFailedException {
        Operation pOperation = parent.moveChildElement(oldPos, newPos);
        // Null means nothing to move. Otherwise the move is executed at once, so later index
        // lookups see the new order, and is then recorded.
        if (pOperation != null) {
            pOperation.execute(parent);
            move.addOperation(pOperation);
        }
    }
}
