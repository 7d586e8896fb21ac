/*
 * Builds a structure-tree action that inserts one kind of logic part, fixed by the PartObjectType
 * given to the constructor, which also sets the label and command id. run() works inside a busy
 * indicator and, by type and selection, does one of three things: it adds an else or case to an
 * existing part, it wraps the editor's text selection, or it wraps the selected tree elements.
 * When no element is selected, wrapSelection can instead turn a run of adjacent span items into a
 * TextSelection through computeTextSelection. updateAction applies matching selection rules to
 * recompute enablement on the display thread.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.StructureTreeUtils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractElementObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractPartObject.PartObjectType;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractSpanItemObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.SpanObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;

/**
 * Action that handles all "insert logic" requests coming from the structure
 * tree.
 *
 */
public class TreeInsertLogicAction extends AbstractAction {

    /**
     * Command ids, one per PartObjectType handled in setupAction; setActionDefinitionId ties the
     * action to the command with that id so key bindings can trigger it.
     */
    private static final String FOREACH_ACTION_DEFINITION_ID = "de.kwoft.mtext.tonic.workbench.contentdesigner.tree.foreach"; //$NON-NLS-1$
    private static final String CONDITION_ACTION_DEFINITION_ID = "de.kwoft.mtext.tonic.workbench.contentdesigner.tree.condition"; //$NON-NLS-1$
    private static final String ELSE_ACTION_DEFINITION_ID = "de.kwoft.mtext.tonic.workbench.contentdesigner.tree.else"; //$NON-NLS-1$
    private static final String FOREACH_MARKER_ACTION_DEFINITION_ID = "de.kwoft.mtext.tonic.workbench.contentdesigner.tree.foreachMarker"; //$NON-NLS-1$
    private static final String BLOCK_ACTION_DEFINITION_ID = "de.kwoft.mtext.tonic.workbench.contentdesigner.tree.block"; //$NON-NLS-1$
    private static final String VISIBLE_IF_MARKER_ACTION_DEFINITION_ID = "de.kwoft.mtext.tonic.workbench.contentdesigner.tree.visibleIfMarker"; //$NON-NLS-1$
    private static final String PART_SELECTOR_ACTION_DEFINITION_ID = "de.kwoft.mtext.tonic.workbench.contentdesigner.tree.partSelector"; //$NON-NLS-1$
    private static final String SWITCH_ACTION_DEFINITION_ID = "de.kwoft.mtext.tonic.workbench.contentdesigner.tree.switch"; //$NON-NLS-1$
    private static final String CASE_ACTION_DEFINITION_ID = "de.kwoft.mtext.tonic.workbench.contentdesigner.tree.case"; //$NON-NLS-1$
    private static final String SWITCH_ELSE_ACTION_DEFINITION_ID = "de.kwoft.mtext.tonic.workbench.contentdesigner.tree.switchElse"; //$NON-NLS-1$

    /**
     * Fixed at construction; it selects the label and id, the branch taken in run() and the
     * enablement rule in updateAction.
     */
    private PartObjectType mType;
    /**
     * The tree whose current selection is read anew on every run() and updateAction call; nothing
     * is cached between calls.
     */
    private TreeViewer mStructureTree;

    /**
     * Constructor
     *
     * @param structureTree the structure tree
     * @param type the type of the logic-action that represents this action
     * @param shell the shell
     */
    @SuppressWarnings("hiding")
    public TreeInsertLogicAction(TreeViewer structureTree, PartObjectType type, Shell shell) {
        super(shell);
        mStructureTree = structureTree;
        mType = type;
        // Must come after mType is assigned, because setupAction switches on it.
        setupAction();
    }

    /**
     * Sets the label and command id for mType. The switch has no default, so a type not listed
     * here leaves both unset.
     */
    private void setupAction() {
        switch (mType) {
            case FOREACH:
                setText(Messages.getString("TreeInsertLogicAction.ForEach.Label")); //$NON-NLS-1$
                setActionDefinitionId(FOREACH_ACTION_DEFINITION_ID);
                break;
            case IF:
                setText(Messages.getString("TreeInsertLogicAction.Condition.Label")); //$NON-NLS-1$
                setActionDefinitionId(CONDITION_ACTION_DEFINITION_ID);
                break;
            case ELSE:
                setText(Messages.getString("TreeInsertLogicAction.Else.Label")); //$NON-NLS-1$
                setActionDefinitionId(ELSE_ACTION_DEFINITION_ID);
                break;
            case BLOCK:
                setText(Messages.getString("TreeInsertElementAction.Block.Label")); //$NON-NLS-1$
                setActionDefinitionId(BLOCK_ACTION_DEFINITION_ID);
                break;
            case FOREACH_MARKER:
                setText(Messages.getString("TreeInsertLogicAction.ForEachMarker.Label")); //$NON-NLS-1$
                setActionDefinitionId(FOREACH_MARKER_ACTION_DEFINITION_ID);
                break;
            case VISIBLE_IF_MARKER:
                setText(Messages.getString("TreeInsertLogicAction.VisibleIfMarker.Label")); //$NON-NLS-1$
                setActionDefinitionId(VISIBLE_IF_MARKER_ACTION_DEFINITION_ID);
                break;
            case PART_SELECTOR:
                setText(Messages.getString("TreeInsertLogicAction.PartSelector.Label")); //$NON-NLS-1$
                setActionDefinitionId(PART_SELECTOR_ACTION_DEFINITION_ID);
                break;
            case SWITCH:
                setText(Messages.getString("TreeInsertLogicAction.Switch.Label")); //$NON-NLS-1$
                setActionDefinitionId(SWITCH_ACTION_DEFINITION_ID);
                break;
            case CASE:
                setText(Messages.getString("TreeInsertLogicAction.Case.Label")); //$NON-NLS-1$
                setActionDefinitionId(CASE_ACTION_DEFINITION_ID);
                break;
            case SWITCH_ELSE:
                setText(Messages.getString("TreeInsertLogicAction.SwitchElse.Label")); //$NON-NLS-1$
                setActionDefinitionId(SWITCH_ELSE_ACTION_DEFINITION_ID);
                break;
        }
    }

    @Override
    public void run() {
        Tree tree = mStructureTree.getTree();
        // BusyIndicator.showWhile runs the runnable synchronously on the display thread, showing a
        // busy cursor until it returns.
        BusyIndicator.showWhile(tree.getShell().getDisplay(), new Runnable() {

            public void run() {
                try {
                    ContentDesignerController controller = getController();
                    // ELSE and SWITCH_ELSE either attach an else to the single selected part or
                    // fall back to wrapping the selection.
                    if (PartObjectType.ELSE.equals(mType) || PartObjectType.SWITCH_ELSE.equals(mType)) {
                        List<Element> selection = getSelectedElements(StructureTreeUtils
                                .getSelectedObjects(mStructureTree));
                        // Assumes a non-empty selection; updateAction disables both else types
                        // when nothing is selected.
                        Element element = selection.get(0);
                        // Only a lone selected part can receive an else. If that part is neither a
                        // switch (for SWITCH_ELSE) nor a condition (for ELSE), nothing is
                        // inserted.
                        if (element instanceof AbstractPart && selection.size() == 1) {
                            if (element instanceof Part && PartObjectType.SWITCH_ELSE.equals(mType)
                                    && StructureTreeUtils.isSwitch((Part)element)) {
                                // The flag is true for a switch else and false for the condition
                                // else below.
                                controller.insertElseCondition(element, true);
                            }
                            else if (PartObjectType.ELSE.equals(mType)
                                    && StructureTreeUtils.isCondition((AbstractPart)element)) {
                                controller.insertElseCondition(element, false);
                            }
                        }
                        else {
                            wrapSelection(controller);
                        }
                    }
                    else if (PartObjectType.CASE.equals(mType)) {
                        List<Element> caseSelection = getSelectedElements(StructureTreeUtils
                                .getSelectedObjects(mStructureTree));
                        // Unlike the else branch, an empty selection is tolerated here and yields
                        // null.
                        Element element = caseSelection.isEmpty() ? null : caseSelection.get(0);
                        // A case is appended only to a part whose switch has a non-empty script.
                        // Otherwise the code tries the editor text selection, but only when no
                        // tree element is selected.
                        if (element instanceof Part && ((Part)element).getSwitch() != null
                                && Utils.isNotEmpty(((Part)element).getSwitch().getScript())) {
                            controller.insertCase((Part)element);
                        }
                        else if (element == null && controller.getTextSelectionHandler().getTextSelection() != null
                                && controller.canWrapTextSelection()) {
                            controller.wrapTextSelection(mType);
                        }
                        else {
                            wrapSelection(controller);
                        }
                    }
                    else {
                        // For all other types the editor's text selection is preferred when it can
                        // be wrapped. PART_SELECTOR always wraps the tree selection instead.
                        if (controller.getTextSelectionHandler().getTextSelection() != null
                                && controller.canWrapTextSelection()
                                && !PartObjectType.PART_SELECTOR.equals(mType)) {
                            controller.wrapTextSelection(mType);
                        }
                        else {
                            wrapSelection(controller);
                        }
                    }
                }
                catch (OperationFailedException e) {
                    // Any operation failure in the branches above ends here as an error dialog;
                    // the exception is not rethrown.
                    CommonPlugin.errorMessage(this.getClass(), Messages.getString("ContentDesigner.ErrorMsgTitle"), Messages //$NON-NLS-1$
                            .getString("InsertElementAction.error")); //$NON-NLS-1$
                }
            }
        });
    }

    /**
     * Wraps the selected elements or text selection.
     *
     * @param controller the content designer controller
     * @throws OperationFailedException thrown when wrapping failed
     */
    public void wrapSelection(ContentDesignerController controller) throws OperationFailedException {
        // Tree elements take priority. The span-item path is used only when no selected object
        // yields an element.
        List<AbstractObject> selection = StructureTreeUtils.getSelectedObjects(mStructureTree);
        List<Element> elements = getSelectedElements(selection);
        if (!elements.isEmpty()) {
            controller.wrapElements(elements, mType);
        }
        else {
            TextSelection textSelection = computeTextSelection(selection, controller.getCurrentInstance());
            if (textSelection != null) {
                controller.wrapTextSelection(textSelection, mType, false);
            }
        }
    }

    /**
     * Returns a selection spanning from the first selected span item's start to the last one's
     * end. It requires that every selected object is a span item, that their common parent is a
     * span, and that their child indices are consecutive. In every other case it returns null.
     */
    private TextSelection computeTextSelection(List<AbstractObject> selection, AbstractPartInstance partInstance) {
        AbstractElementObject commonParent = StructureTreeUtils.getCommonParent(selection, true);
        if (commonParent instanceof SpanObject) {
            Span span = (Span)commonParent.getElement();
            // make sure only SpanItem objects are contained in selection:
            List<SpanItem> items = new ArrayList<SpanItem>();
            for (AbstractObject spanItemObject : selection) {
                if (spanItemObject instanceof AbstractSpanItemObject) {
                    items.add(((AbstractSpanItemObject)spanItemObject).getElement());
                }
                else {
                    // A single non-span-item object anywhere in the selection rejects the whole
                    // selection.
                    return null;
                }
            }
            // sort elements based on their index:
            items.sort((s1, s2) -> {
                int i1 = span.getChildItemIndex(s1);
                int i2 = span.getChildItemIndex(s2);
                return (i1 - i2);
            });
            // Offsets are computed within partInstance, so the same span can yield different
            // positions for different instances.
            int start = span.getItemTextStartPosition(items.get(0), partInstance);
            SpanItem lastItem = items.get(items.size() - 1);
            int startIndex = span.getItemTextStartPosition(lastItem, partInstance);
            // The end offset is the last item's start plus its length. For example, a last item
            // starting at 10 with length 5 gives end 15.
            int end = startIndex + lastItem.length(partInstance, null);
            int previousItemIndex = -1;
            // Rejects gaps: indices 2,3,4 pass, but 2,4 return null. A duplicate item also fails,
            // because its index equals the previous one instead of being one more.
            for (SpanItem item : items) {
                int index = span.getChildItemIndex(item);
                if (previousItemIndex > -1 && previousItemIndex + 1 != index) {
                    return null;
                }
                previousItemIndex = index;
            }
            // Both positions lie in the same span, so the selection never crosses span boundaries.
            return new TextSelection(new TreePosition(span, start), new TreePosition(span, end), true, partInstance,
                    partInstance);
        }
        return null;
    }

    /**
     * Return the elements represented by the selected objects given as parameter.
     *
     * @param selectedObjects the selected objects
     * @return the list of elements
     */
    protected List<Element> getSelectedElements(List<AbstractObject> selectedObjects) {
        // Returns the model elements behind the selected tree objects in selection order, skipping
        // objects that are not element objects.
        List<Element> result = new ArrayList<>();
        AbstractElement previousElement = null;
        for (AbstractObject object : selectedObjects) {
            if (object instanceof AbstractElementObject) {
                AbstractElement element = ((AbstractElementObject)object).getElement();
                // -> check that previously added parts are not contained in selectedObjects, so each part is only added
                // once:
                if (previousElement == null || !isParentOf(previousElement, element)) {
                    result.add(element);
                    previousElement = element;
                }
            }
        }
        return result;
    }

    /**
     * Walks up from child and returns true if expectedParent is any ancestor, not only the direct
     * parent. An element is never its own parent here, so passing the same element twice returns
     * false.
     */
    private boolean isParentOf(Element expectedParent, Element child) {
        while (child != null) {
            if (child.getParent() == expectedParent) {
                return true;
            }
            child = child.getParent();
        }
        return false;
    }

    public void updateAction() {
        // Display.getCurrent() is non-null only on the UI thread, so this must be called from
        // there. asyncExec defers the check until the current event has been handled, so the tree
        // selection is read after it settles.
        Display.getCurrent().asyncExec(new Runnable() {

            public void run() {
                ContentDesignerController controller = getController();
                List<AbstractObject> selection = StructureTreeUtils.getSelectedObjects(mStructureTree);
                if (PartObjectType.ELSE.equals(mType)) {
                    // Both else types are disabled on an empty selection and otherwise follow the
                    // tree utilities' own insert rules.
                    setEnabled(selection.isEmpty() ? false : StructureTreeUtils.canInsertConditionElse(selection));
                    return;
                }
                else if (PartObjectType.SWITCH_ELSE.equals(mType)) {
                    setEnabled(selection.isEmpty() ? false : StructureTreeUtils.canInsertSwitchElse(selection));
                    return;
                }
                boolean enabled = false;
                // The part selector ignores text selections, matching run(), and needs a common
                // parent of the selected objects.
                if (PartObjectType.PART_SELECTOR.equals(mType)) {
                    AbstractElementObject commonParent = StructureTreeUtils.getCommonParent(selection, true);
                    if (commonParent != null) {
                        enabled = StructureTreeUtils.canInsertPartSelectorLogic(commonParent, selection);
                    }
                    setEnabled(enabled);
                    return;
                }
                // Other types are enabled if the editor text selection can be wrapped. Failing
                // that, they are enabled if the tree structure allows the logic or the selection
                // forms a run of span items that computeTextSelection accepts.
                if (controller.getTextSelectionHandler().getTextSelection() != null) {
                    enabled = controller.canWrapTextSelection();
                }
                if (!enabled) {
                    AbstractElementObject commonParent = StructureTreeUtils.getCommonParent(selection, true);
                    enabled = StructureTreeUtils.canInsertPartLogic(commonParent, selection);
                    // This mirrors the fallback in wrapSelection, so the action is enabled exactly
                    // when that path would produce a text selection.
                    enabled |= commonParent instanceof SpanObject
                            && computeTextSelection(selection, controller.getCurrentInstance()) != null;
                }
                setEnabled(enabled);
            }
        });
    }
}
