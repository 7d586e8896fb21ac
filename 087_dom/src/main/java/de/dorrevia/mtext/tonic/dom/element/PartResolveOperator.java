/*
 * Resolves part refs and then for-each parts around a position or inside a text selection,
 * optionally including every part in the enclosing table, into one ComplexOperation. resolve
 * records the element at the position and the part positions of the selection ends before any
 * change. It runs resolvePartRefs and recomputes those positions, then resolveForEachParts, and
 * finally maps the positions back through TreePosition.fromPartPosition to set the caret and
 * selection that follow. mDocument is shared state: it is set at the start of resolve and
 * resolveAllPartsRef and read by the private helpers. resolveAllPartsRef resolves the document's
 * part refs, and can skip those nested inside another part ref. Each method returns null when no
 * sub-operation was added.
 */
package de.dorrevia.mtext.tonic.dom.element;

import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;

import java.util.List;

/**
 * Resolver implementation that resolves the for-each parts of a document (see
 * {@link AbstractPart#resolveForEach(boolean)}) and all part refs (see {@link PartRef#resolve()}).
 */
public class PartResolveOperator implements IResolveOperator {

    /**
     * Set by the public entry methods; the private helpers read it, so they only work after one of
     * those methods has run.
     */
    private Document mDocument;

    /**
     * Resolves all parts.
     * <p>
     * See {@link AbstractPart#resolveForEach(boolean)}, {@link PartRef#resolve()}.
     */
    public ComplexOperation resolveParts(Document document, TreePosition position, TextSelection selection) throws OperationFailedException {
        // The same position serves as caret and start, table resolving is off, for-each resolving
        // is on, and no part instance is given.
        return resolve(document, position, position, selection, false, true, null);
    }

    /**
     * Resolves all parts and part refs.
     * <p>
     * See {@link AbstractPart#resolveForEach(boolean)}, {@link PartRef#resolve()}.
     */
    @Override
    public ComplexOperation resolve(Document document, TreePosition caretPosition, TreePosition position, TextSelection selection, boolean resolveTable, boolean resolveForEach, AbstractPartInstance instance) throws OperationFailedException {
        mDocument = document;
        // Captured before anything changes, so updatePosition can later rebuild the position from
        // this element if it is still attached.
        Element element = position.resolve(document);

        // compute position that will be recomputed later on.
        // Position in resolve methods.
        TreePosition originalPartPosition = null;
        if (instance != null) {
            originalPartPosition = new TreePosition(instance.getPart());
        }

        Element selStartElement = null;
        Element selEndElement = null;

        TreePosition originalSelectionStartPartPos = null;
        TreePosition originalSelectionEndPartPos = null;

        if (selection != null) {
            selStartElement = selection.getStartPosition().resolve(document);
            selEndElement = selection.getEndPosition().resolve(document);

            originalSelectionStartPartPos = new TreePosition(selection.getStartPositionInstance().getPart());
            originalSelectionEndPartPos = new TreePosition(selection.getEndPositionInstance().getPart());
        }

        ComplexOperation operation = ComplexOperation.empty(selection, caretPosition);
        // The outer operation is executed on the document before any sub-operation is added, the
        // same pattern each helper follows for its own operation.
        operation.execute(mDocument);

        Operation subOperation = resolvePartRefs(position, selection, resolveTable);
        if (subOperation != null) {
            operation.addOperation(subOperation);

            // recompute relevant positions
            position = updatePosition(element, position);

            if (selection != null) {
                // Recorded again because resolving the refs may have changed the selection's part
                // instances.
                originalSelectionStartPartPos = new TreePosition(selection.getStartPositionInstance().getPart());
                originalSelectionEndPartPos = new TreePosition(selection.getEndPositionInstance().getPart());
            }
        }

        if (resolveForEach) {
            if (selection != null) {
                // The selection is refreshed before the for-each step so that step collects parts
                // from the adjusted range.
                selection = updateTextSelection(selection, selStartElement, selEndElement,
                        originalSelectionStartPartPos, originalSelectionEndPartPos);
            }

            subOperation = resolveForEachParts(position, selection, resolveTable);
            if (subOperation != null) {
                operation.addOperation(subOperation);
            }
        }

        if (originalPartPosition != null) {
            operation.setAfterPosition(TreePosition.fromPartPosition(originalPartPosition, updatePosition(element, position), instance));
        }

        if (selection != null) {
            // Recomputed again after the for-each step; the result becomes the selection that
            // follows the operation.
            selection = updateTextSelection(selection, selStartElement, selEndElement, originalSelectionStartPartPos, originalSelectionEndPartPos);
            operation.setTextSelectionAfter(selection);
        }
        return operation.isEmpty() ? null : operation;
    }

    private TreePosition updatePosition(Element element, TreePosition original) {
        // A detached element (null root) keeps the original position. Otherwise a new position is
        // built at the element with the original offset and inclusive flag.
        return element.getRoot() == null ? original : new TreePosition(element, original.getOffset(), original.isInclusive());
    }

    private TextSelection updateTextSelection(TextSelection selection, Element selStartElement, Element selEndElement, TreePosition originalSelectionStartPartPos, TreePosition originalSelectionEndPartPos) {
        TreePosition start = TreePosition.fromPartPosition(originalSelectionStartPartPos, updatePosition(selStartElement, selection.getStartPosition()), selection.getStartPositionInstance());
        TreePosition end = TreePosition.fromPartPosition(originalSelectionEndPartPos, updatePosition(selEndElement, selection.getEndPosition()), selection.getEndPositionInstance());
        return new TextSelection(start, end,
                selection.isForwardDirection(),
                selection.getStartPositionInstance(),
                selection.getEndPositionInstance());
    }

    private Operation resolvePartRefs(TreePosition position, TextSelection selection, boolean resolveTable) throws OperationFailedException {
        ComplexOperation operation = new ComplexOperation(false);
        operation.execute(mDocument);

        // collect all modified part refs
        List<PartRef> modified = selection == null
                ? (List<PartRef>) ElementFinder.getParts(position, mDocument, false, true)
                : ElementFinder.getPartRefs(selection, mDocument.getRoot());

        if (resolveTable) {
            Table table = ElementFinder.getParentElement(position.resolve(mDocument), Table.class);
            List<PartRef> tableRefs = (List<PartRef>) ElementFinder.getParts(table, false, true);

            // The refs of the table are merged in, and the contains check skips any that are
            // already listed.
            for (PartRef ref: tableRefs) {
                if (!modified.contains(ref)) {
                    modified.add(ref);
                }
            }
        }

        for (int i = 0; i < modified.size(); i++) {
            PartRef ref = modified.get(i);
            Operation resolveOperation = ref.resolve();
            operation.addOperation(resolveOperation);
        }
        return operation.isEmpty() ? null : operation;
    }

    private Operation resolveForEachParts(TreePosition position, TextSelection selection, boolean resolveTable) throws OperationFailedException {
        ComplexOperation operation = new ComplexOperation(false);
        operation.execute(mDocument);

        List<AbstractPart> modified = getModifiedParts(position, selection);
        // A single part ref with a dynamic reference turns on force, which is then passed to both
        // the nested resolution and each resolveForEach call.
        boolean force = false;
        for (AbstractPart p: modified) {
            if (p instanceof PartRef && ((PartRef) p).hasDynamicReference()) {
                force = true;
                break;
            }
        }

        AbstractPart.forEachOnly(modified);
        if (resolveTable) {
            Table table = ElementFinder.getParentElement(position.resolve(mDocument), Table.class);
            List<AbstractPart> parts = AbstractPart.forEachOnly((List<AbstractPart>) ElementFinder.getParts(table,
                    true, true));

            for (AbstractPart part: parts) {
                if (!modified.contains(part)) {
                    modified.add(part);
                }
            }
        }

        // The list is replaced by what resolveNestedForEachParts returns, and that call can also
        // add to the operation.
        modified = AbstractPart.resolveNestedForEachParts(modified, operation, force);
        for (AbstractPart part: modified) {
            Operation subOperation = part.resolveForEach(force);
            // Parts whose for-each resolution yields nothing are skipped.
            if (subOperation != null) {
                operation.addOperation(subOperation);
            }
        }
        return operation.isEmpty() ? null : operation;
    }

    private List<AbstractPart> getModifiedParts(TreePosition position, TextSelection selection) {
        return selection == null
                ? (List<AbstractPart>) ElementFinder.getParts(position, mDocument, true, true)
                : ElementFinder.getAbstractParts(selection, mDocument.getRoot());
    }

    /**
     * Resolves all part refs of the document. Part refs nested inside other part refs are only resolved
     * if recursive is set.
     * <p>
     * See {@link PartRef#resolve()}
     */
    public Operation resolveAllPartsRef(Document document, boolean recursive) throws OperationFailedException {
        mDocument = document;
        List<PartRef> partRefs = (List<PartRef>) ElementFinder.getParts(mDocument, false, true);

        if (!recursive) {
            // Drops every ref that has a PartRef anywhere among its ancestors, so only the
            // outermost refs are resolved.
            partRefs.removeIf(partRef -> isInModel(partRef));
        }

        ComplexOperation operation = new ComplexOperation(false);
        operation.execute(mDocument);

        for (int i = 0; i < partRefs.size(); i++) {
            PartRef ref = partRefs.get(i);
            Operation resolve = ref.resolve();
            operation.addOperation(resolve);
        }
        return operation.isEmpty() ? null : operation;
    }

    /**
     * Climbs the parents recursively; a ref inside a PartRef inside a Par returns true, and
     * reaching a null parent returns false.
     */
    private boolean isInModel(Element element) {
        Element parent = element.getParent();
        if (parent == null) {
            return false;
        }
        if (parent instanceof PartRef) {
            return true;
        }
        return isInModel(parent);
    }
}
