/*
 * Builds undoable operations that apply a spelling correction to a selection or mark it as ignored
 * for spellchecking. A selection that starts in a Data item resolving to a Text data node is
 * handled by rewriting that node's value (replace) or by returning null (ignore). Other text is
 * edited in the DOM through ElementOperator and span operations. The builders run each step on the
 * document right away, collect it in a ComplexOperation, and undo the collected steps when a later
 * step fails. The "all" variants walk their selections from last to first.
 */
package de.dorrevia.mtext.tonic.ui.tool;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.ScriptType;
import de.dorrevia.mtext.tonic.dom.Data;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementOperator;
import de.dorrevia.mtext.tonic.dom.element.PartResolveOperator;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.DataNodeValueChangeOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HyphenationSpellcheckingProperties;
import de.dorrevia.mtext.tonic.dom.ui.IgnoreDataExceptionHandler;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;

import java.util.List;

/**
 * Computes replace and ignore operators and hides some DOM manipulation.
 */
public class ReplaceIgnoreResolveOperator
{
    /**
     * Creates an operation to replace the selected text. For normal text this will
     * be a simple ReplaceOperation, for text from data nodes it will be a
     * ReplaceDataOperation.
     */
    public Operation getReplaceOperation(Document document, TextSelection selection, String correction, Language language)
    {
        DataNode node = getTextDataNode(selection, document);
        if (node == null)
        {
            return new ReplaceOperation(document, selection, correction, language);
        }
        else
        {
            // The corrected text is spliced into the node's current string value rather than into
            // the DOM.
            String replacement = getDataTextReplacement((String)node.getValue(), correction, selection, document);
            // The node's current value is kept as the old value, so undo can restore it.
            return new ReplaceDataOperation(node, replacement, node.getValue(), new TreePosition(selection.getStartPosition()));
        }
    }

    /**
     * Retrieves a data node from the given selection. This will only work for selections
     * that cover one data expression with a single data type Text.
     */
    private DataNode getTextDataNode(TextSelection selection, Document document)
    {
        // check, whether this selection is from a data reference with text data type
        TreePosition position = selection.getStartPosition();
        AbstractPartInstance instance = selection.getStartPositionInstance();
        // The start position must resolve to a Span; the item under its offset decides whether the
        // text comes from data.
        Span span = (Span)position.resolve(document);
        Span.CharPosition cp = span.getCharPosition(position.getOffset(), position.isInclusive(), instance, position.getSpanItemId());
        SpanItem item = span.getItems().get(cp.getItemIndex());
        if (item instanceof Data)
        {
            // The pushed context is popped in finally, so it is removed on both return paths and
            // on exceptions.
            ContextRegistry.getInstance().push(PartInstancePath.class, new PartInstancePath(instance));
            IgnoreDataExceptionHandler.push();
            try
            {
                DataNode dataNode = instance.getDataContainer().resolveDataNodeReference(((Data)item).getExpression(), span, null, ScriptType.DATANODEREF);

                // Only nodes with a definition of data type TEXT qualify; any other result is
                // treated like plain text.
                if (dataNode == null || dataNode.getDefinition() == null || DataType.TEXT != dataNode.getDefinition().getDataType())
                {
                    return null;
                }
                else
                {
                    return dataNode;
                }
            }
            finally
            {
                ContextRegistry.getInstance().pop(PartInstancePath.class);
                IgnoreDataExceptionHandler.pop();
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * Splices the correction into the data value. For value "ab Helo x", item offset 3 and a
     * selection of length 4, the result is "ab " + "Hello" + " x" = "ab Hello x".
     */
    private String getDataTextReplacement(String value, String correction, TextSelection selection, Document document)
    {
        TreePosition position = selection.getStartPosition();
        AbstractPartInstance instance = selection.getStartPositionInstance();

        Span span = (Span)position.resolve(document);

        Span.CharPosition cp = span.getCharPosition(position.getOffset(), position.isInclusive(), instance, position.getSpanItemId());
        // The length is taken from the start and end offsets within the span, so both positions
        // are expected to lie in the same span.
        int length = selection.getEndPosition().getOffset() - position.getOffset();

        return value.substring(0, cp.getItemOffset()) + correction + value.substring(cp.getItemOffset() + length);
    }

    /**
     * Replace operation for selection of plain text.
     */
    private static class ReplaceOperation extends AbstractOperation
    {
        private final Document mDocument;
        private final String mCorrection;
        private final Language mLanguage;
        /**
         * Null before execute and after a failed or impossible replacement; undo and redo then do
         * nothing and return null.
         */
        Operation mDelegate; // the effective operation, computed during execute()

        public ReplaceOperation(Document document, TextSelection selection, String correction, Language language)
        {
            super(false, selection, null);
            mDocument = document;
            mCorrection = correction;
            mLanguage = language;
        }

        protected TreePosition doUndo(Element dom) throws OperationFailedException
        {
            return mDelegate == null ? null : mDelegate.undo(dom);
        }

        protected TreePosition doRedo(Element dom) throws OperationFailedException
        {
            return mDelegate == null ? null : mDelegate.redo(dom);
        }

        protected TreePosition doExecute(Element dom) throws OperationFailedException
        {
            try
            {
                // The real edits are built and run only when this operation executes, against the
                // document as it is at that moment; computeReplaceOperation may also return null.
                mDelegate = computeReplaceOperation(mDocument, getInitialTextSelection(), mCorrection, mLanguage);
            }
            catch (OperationFailedException e)
            {
                // a failed replacement leaves no delegate; the operation then does nothing
                StaticLoggerFactory.getLogger(getClass()).warn(e.getMessage(), e);
            }
            // The position is returned whether or not a delegate was created.
            return getPosition();
        }

        public TextSelection getAfterTextSelection()
        {
            // When nothing was replaced, the selection stays as it was before.
            return mDelegate == null ? getInitialTextSelection() :  mDelegate.getTextSelection();
        }
    }

    /**
     * Replace operation for data node text with single element and data expression.
     */
    private static class ReplaceDataOperation extends DataNodeValueChangeOperation
    {
        ReplaceDataOperation(DataNode dataNode, Object newValue, Object oldValue, TreePosition position)
        {
            super(dataNode, newValue, oldValue, position);
        }

        protected void changeValue(Element dom, Object value)
        {
            // The node is looked up again from the given DOM before its value is set.
            getDataNode(dom).setValue(value);
        }

        public boolean isFormattedPartially()
        {
            return false;
        }

        public boolean isInstantiationRequired()
        {
            return true;
        }

        public boolean isUndoRedoAllowed()
        {
            return true;
        }
    }

    /**
     * Compute replace operation for given text selection.
     */
    private static Operation computeReplaceOperation(Document document, TextSelection selection, String correction, Language language) throws OperationFailedException
    {
        PropertyValues values = new PropertyValues();
        // This property set is used only if the language of the corrected text has to change.
        values.put(HyphenationSpellcheckingProperties.LANGUAGE, language);

        // The span is captured before the deletion, and the correction is later inserted into this
        // same span at the selection start.
        Span span = (Span)selection.getStartPosition().resolve(document);
        AbstractPartInstance instance = selection.getStartPositionInstance();
        // dummy complex operation to encapsulate all other operations and be able to set the
        // correct text selection after execution.
        ComplexOperation operation = new ComplexOperation(false);
        operation.execute(document);

        ElementOperator operator = new ElementOperator(document);

        Operation modifyTextDelete = operator.delete(selection);

        // When no delete operation can be built, the still-empty complex operation is undone and
        // null is returned.
        if (modifyTextDelete == null)
        {
            operation.undo(document);
            return null;
        }
        else
        {
            // Each step is executed before it is added, so later steps see its changes and undoing
            // the complex operation reverts all of them.
            modifyTextDelete.execute(document);
            operation.addOperation(modifyTextDelete);
        }
        
        try
        {
            String[] userRoles = UserRolesContext.getUserRolesFromContext();
            // The user roles from the current context are passed along to the text modification.
            Operation modifyTextInsert = span.modifyText(selection.getStartPosition(), correction, instance, userRoles);

            modifyTextInsert.execute(document);
            operation.addOperation(modifyTextInsert);

            // adjust selection
            selection = new TextSelection(selection.getStartPosition(),
                    new TreePosition(span, selection.getStartPosition().getOffset() + correction.length()),
                    true,
                    selection.getStartPositionInstance(),
                    selection.getEndPositionInstance());
            // The new selection covers exactly the inserted correction: a start offset of 4 with
            // "Hello" gives an end offset of 9.
            operation.setTextSelectionAfter(selection);

            // The language changes only when one is given and it differs from the span's language.
            if (language != null && !span.getStyle().getLanguage().equals(language))
            {
                // change language
                ElementOperator operator2 = new ElementOperator(document);
                // Splitting isolates the corrected text, so the style change below reaches only
                // that text.
                Operation splitText = operator2.splitText(selection);

                if (splitText == null)
                {
                    operation.undo(document);
                    return null;
                }
                else
                {
                    operation.addOperation(splitText);
                    operation.setTextSelectionAfter(splitText.getTextSelection());
                }

                TreePosition position = splitText.getTextSelection().getStartPosition();
                // The span is resolved again because, after the split, the corrected text lies in
                // the span the split selection points to.
                span = (Span)position.resolve(document);

                Operation o3 = span.getStyleChangeOperation(values);

                if (o3 == null)
                {
                    operation.undo(document);
                    return null;
                }
                else
                {
                    o3.execute(document);
                    operation.addOperation(o3);
                }
            }
        }
        catch (OperationFailedException e)
        {
            // Every step applied so far is undone before the failure is passed on to the caller.
            operation.undo(document);
            throw e;
        }

        return operation;
    }

    /**
     * Compute replace all operator. Returns an operation describing all necessary
     * changes on the document.
     */
    public ComplexOperation getReplaceAllOperation(Document document, List<TextSelection> selections, String correction, Language language)
    {
        ComplexOperation operation = new ComplexOperation(false);
        // Selections are added from last to first, so the complex operation holds them in reverse
        // list order.
        for (int i = selections.size() - 1; i >= 0; i--)
        {
            operation.addOperation(getReplaceOperation(document, selections.get(i), correction, language));
        }
        return operation;
    }

    /**
     * Returns null for selections in Text data nodes and on any failure; otherwise splits out the
     * selected text and turns spellchecking off for it.
     */
    public ComplexOperation getIgnoreOperation(Document document, TextSelection selection)
    {
        // check, whether this selection is from a data reference and then return null without modifying any text
        DataNode dataNode = getTextDataNode(selection, document);
        if (dataNode != null)
        {
            return null;
        }

        PropertyValues values = new PropertyValues();
        // Setting SPELLCHECKING to false is what marks the text as ignored.
        values.put(HyphenationSpellcheckingProperties.SPELLCHECKING, false);
        ComplexOperation operation = new ComplexOperation(false);
        try
        {
            operation.execute(document);

            PartResolveOperator partResolveOperator = new PartResolveOperator();
            // Parts at the selection start are resolved before the split, and that step is
            // recorded first.
            Operation partResolveOperation = partResolveOperator.resolveParts(document, selection.getStartPosition(), selection);
            operation.addOperation(partResolveOperation);

            ElementOperator operator = new ElementOperator(document);

            Operation o1 = operator.splitText(selection);

            if (o1 == null)
            {
                // Undoing here reverts the part-resolve step that was already recorded.
                operation.undo(document);
                return null;
            }
            else
            {
                operation.addOperation(o1);
            }

            // The style change targets the span produced by the split, not the original one.
            Span span = (Span)o1.getTextSelection().getStartPosition().resolve(document);
            Operation o2 = span.getStyleChangeOperation(values);
            o2.execute(document);
            operation.addOperation(o2);

            operation.setTextSelectionAfter(o1.getTextSelection());
            return operation;
        }
        catch (OperationFailedException e)
        {
            StaticLoggerFactory.getLogger(getClass()).warn(e.getMessage(), e);
            // A failed rollback is only logged; the method still returns null.
            try
            {
                operation.undo(document);
            }
            catch (OperationFailedException e1)
            {
                StaticLoggerFactory.getLogger(getClass()).warn(e1.getMessage(), e1);
            }
            return null;
        }
    }

    public ComplexOperation getIgnoreAllOperation(Document document, List<TextSelection> selections)
    {
        ComplexOperation complexOperation = new ComplexOperation(false);
        try
        {
            // The container is executed before any child operations are built.
            complexOperation.execute(document);

            for (int i = selections.size() - 1; i >= 0; i--)
            {
                TextSelection selection = selections.get(i);

                complexOperation.addOperation(getIgnoreOperation(document, selection));
            }
            return complexOperation;
        }
        catch (OperationFailedException e)
        {
            // If executing the container fails, it is logged and no operation is returned.
            StaticLoggerFactory.getLogger(getClass()).warn(e.getMessage(), e);
            return null;
        }
    }
}
