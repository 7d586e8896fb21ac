/*
 * Records and restores the designer's selection as pre-order positions in the edit-part tree under
 * the root edit part's first child, rather than as model references. generateIndexes maps each
 * selected model to its position with findIndex. selectIndexes maps positions back to models with
 * findUIElement and asks the editor to select them. The undo list mIndexes and the redo list
 * mRedoIndexes are held between calls; clearIndexes sets both to null, so their getters return
 * null until new lists are stored.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.property;

import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.editors.UIContributionEditor;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.parts.AbstractPart;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.RootEditPart;
import org.eclipse.jface.viewers.StructuredSelection;

public class UIContributionSelectionManager {

    private UIContributionEditor mEditor;
    private List<Integer> mIndexes = new ArrayList<>();
    private List<Integer> mRedoIndexes = new ArrayList<>();

    public UIContributionSelectionManager(UIContributionEditor editor) {
        mEditor = editor;
    }

    /**
     * Expects the editor's selection to be a StructuredSelection, and non-BasicModel entries are
     * skipped. A result of 0 (the top part itself) or -1 (not found) is dropped, so only
     * descendants of the top part are recorded.
     */
    public List<Integer> generateIndexes() {
        List<Integer> resultList = new ArrayList<Integer>();
        List selectedModels = ((StructuredSelection) mEditor.getSelectionProvider().getSelection()).toList();
        RootEditPart rootEditPart = mEditor.getViewer().getRootEditPart();
        for (Object o : selectedModels) {
            if (o instanceof BasicModel) {
                BasicModel model = (BasicModel) o;
                int index = -1;
                IndexResult result = new IndexResult();
                findIndex((AbstractPart) rootEditPart.getChildren().get(0), model, index, result);
                if (result.getResult() > 0) {
                    resultList.add(result.getResult());
                }
            }
        }
        return resultList;
    }

    // Depth-first traversal; the index counts visited parts in pre-order
    private int findIndex(AbstractPart parent, BasicModel model, int index, IndexResult result) {
        // The value passed in is one less than this node's own position, so a match adds one. For
        // a top part R with children A (holding A1) and B, this gives R 0, A 1, A1 2, B 3.
        if (parent.getModel().equals(model)) {
            index++;
            result.setFound(true);
            result.setResult(index);
            return index;
        }
        for (Object o : parent.getChildren()) {
            if (o instanceof AbstractPart) {
                AbstractPart child = (AbstractPart) o;
                index++;
                index = findIndex(child, model, index, result);
                // The shared found flag stops the walk as soon as any branch matches, so the value
                // returned up the stack is then the match's position.
                if (result.isFound()) {
                    return index;
                }
            }
        }
        return index;
    }

    /**
     * Returns the stored list itself, which is null after clearIndexes.
     */
    public List<Integer> getIndexes() {
        return mIndexes;
    }

    private int findUIElement(int index, int targetIndex, AbstractPart parent, UIElementResult result) {
        // Uses the same numbering as findIndex: index is one less than this part's position, so
        // the part matches when targetIndex equals index + 1. A targetIndex of 0 therefore selects
        // the top part itself.
        if (targetIndex == index + 1) {
            result.setFound(true);
            result.setResult((BasicModel) parent.getModel());
            return index;
        }
        for (Object o : parent.getChildren()) {
            if (o instanceof AbstractPart) {
                AbstractPart child = (AbstractPart) o;
                index++;
                index = findUIElement(index, targetIndex, child, result);
                if (result.isFound()) {
                    return index;
                }
            }
        }
        return index;
    }

    private class UIContributionSelectionResult {
        private boolean mFound = false;

        public boolean isFound() {
            return mFound;
        }

        public void setFound(boolean mFound) {
            this.mFound = mFound;
        }
    }

    private class IndexResult extends UIContributionSelectionResult {
        private int mResult = -1;

        public int getResult() {
            return mResult;
        }

        public void setResult(int mResult) {
            this.mResult = mResult;
        }
    }

    private class UIElementResult extends UIContributionSelectionResult {
        private BasicModel mResult = null;

        public BasicModel getResult() {
            return mResult;
        }

        public void setResult(BasicModel mResult) {
            this.mResult = mResult;
        }
    }

    public void selectIndexes(List<Integer> indexes) {
        if (Utils.isEmpty(indexes)) {
            return;
        }
        List<BasicModel> uiElements = new ArrayList<>();
        RootEditPart rootEditPart = mEditor.getViewer().getRootEditPart();
        for (Integer targetIndex : indexes) {
            int index = -1;
            UIElementResult result = new UIElementResult();
            findUIElement(index, targetIndex, (AbstractPart) rootEditPart.getChildren().get(0), result);
            // When no part has the requested position the result stays null, and that null is
            // still added to the list.
            uiElements.add(result.getResult());
        }
        if (!uiElements.isEmpty()) {
            mEditor.selectElements(uiElements);
        }
    }

    /**
     * Captures the current selection as the undo list, replacing any earlier one.
     */
    public void storeUndoSelectionIndexes() {
        mIndexes = generateIndexes();
    }

    public void storeRedoIndexes(List<Integer> redoIndexes) {
        mRedoIndexes = redoIndexes;
    }

    public void storeUndoIndexes(List<Integer> undoIndexes) {
        mIndexes = undoIndexes;
    }

    public List<Integer> getRedoIndexes() {
        return mRedoIndexes;
    }

    public void clearIndexes() {
        mIndexes = null;
        mRedoIndexes = null;
    }
}
