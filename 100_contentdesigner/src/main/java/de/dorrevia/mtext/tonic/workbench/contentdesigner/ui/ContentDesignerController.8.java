package de.dorrevia.mtext.tonic.workbench.contentdesigner.ui;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.PartInstanceIndex;
import de.dorrevia.mtext.tonic.editor.controller.Controller;
import de.dorrevia.mtext.tonic.exception.PriorityExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionCollector;
import de.dorrevia.mtext.tonic.view.proptypes.Point;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerPage;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractElementObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.OperationExecutor;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Edits go through this controller as an OperationExecutor and are grouped by the nested handler
 * when several editors change together.
 */
public class ContentDesignerController extends Controller implements OperationExecutor {
    private ContentDesigner mContentDesigner;

    private static class ExceptionCollector extends ContextExceptionCollector implements PriorityExceptionHandler {
        public ExceptionCollector() {}
    }

    /**
     * A non-static inner class, because selection handling reads the enclosing controller's
     * mContentDesigner.
     */
    public class MultipleEditorUIContributionOperationHandler {
        private ChangeUIContributionMultipleEditorOperation mOperation;
        private boolean mMultipleEditorExecutionActive;
        private boolean mMultipleEditorSelectionActive;
        private List<BasicModel> mModelsToSelect = new ArrayList<>();

        /**
         * Private, so only the enclosing controller can create a handler; each starts with an
         * empty, non-inverted operation.
         */
        private MultipleEditorUIContributionOperationHandler() {
            initOperation();
        }

        private void initOperation() {
            mOperation = new ChangeUIContributionMultipleEditorOperation(false);
        }

        /**
         * Does not reset the operation, so operations added before the start still belong to the
         * batch.
         */
        private void startMultipleEditorExecution() {
            mMultipleEditorExecutionActive = true;
        }

        public void endMultipleEditorExecution() {
            mMultipleEditorExecutionActive = false;
            // A fresh operation replaces the finished batch so that later additions do not join
            // it.
            initOperation();
        }

        public void startMultipleEditorSelection() {
            mMultipleEditorSelectionActive = true;
        }

        public void endMultipleEditorSelection() {
            mMultipleEditorSelectionActive = false;
            // Clearing here means handleMultipleEditorSelection must run before this call, or it
            // selects nothing.
            mModelsToSelect.clear();
        }

        public ChangeUIContributionMultipleEditorOperation getOperation() {
            return mOperation;
        }

        public void addOperation(Operation operation) {
            mOperation.addOperation(operation);
        }

        public boolean isMultipleEditorExecutionActive() {
            return mMultipleEditorExecutionActive;
        }

        public boolean isMultipleEditorSelectionActive() {
            return mMultipleEditorSelectionActive;
        }

        /**
         * Returns the live list, so callers' changes affect the pending selection.
         */
        public List<BasicModel> getModelsToSelect() {
            return mModelsToSelect;
        }

        /**
         * Duplicates are kept; a null list throws.
         */
        public void addModelsToSelect(List<BasicModel> modelsToselect) {
            mModelsToSelect.addAll(modelsToselect);
        }

        public void handleMultipleEditorSelection() {
            AbstractElementObject rootObject = mContentDesigner.getDesignerPage().getRootObject();
            // Copies the pending models into an array of the same size for the page's selection
            // call.
            BasicModel[] modelsToSelectArray = mModelsToSelect.toArray(new BasicModel[mModelsToSelect.size()]);
            mContentDesigner.getDesignerPage().selectUIContributionObjects(modelsToSelectArray, rootObject);
        }
    }

    public static class ChangeUIContributionMultipleEditorOperation extends ComplexOperation {
        public static final String NAME = "ChangeUIContributionMultipleEditorOperation.Name";

        public ChangeUIContributionMultipleEditorOperation(boolean inverted) {
            super(inverted);
        }

        @Override
        public String name() {
            return NAME;
        }
    }

    public static class CaretPositionInfo {
        private Element mSelectedElement;
        private TreePosition mCaretPosition;
        private Stack<Part> mPartPath = new Stack<Part>();
        private int mInstanceIndex;
        private Point mCaretPositionMpt;
        private ContentDesignerPage.ContextType mContextType;

        public CaretPositionInfo(TreePosition caretPosition, AbstractPartInstance instance, Point caretScreenPosition,
                                 ContentDesignerPage.ContextType contextType) {
            // If the caret position cannot be resolved against the instance root, any exception
            // leaves the selected element null.
            try {
                mSelectedElement = caretPosition.resolve((Element) instance.getRoot());
            } catch (Exception e) {
                mSelectedElement = null;
            }
            mCaretPosition = caretPosition;
            mCaretPositionMpt = caretScreenPosition;
            mContextType = contextType;

            PartInstanceIndex partInstanceIndex = instance.getPartInstanceIndex();
            AbstractPart part = instance.getPart();
            List<AbstractPartInstance> list = partInstanceIndex.getPartInstanceList(part);
            // Set to -1 both when the part has no instance list and when this instance is not in
            // it.
            mInstanceIndex = list != null ? list.indexOf(instance) : -1;

            // Collect the part and all enclosing parts, innermost first
            Element element = (Element) part;
            // Ancestors that are not parts are skipped, so the top of the stack is the outermost
            // part.
            while (element != null) {
                if (element instanceof Part) {
                    mPartPath.push((Part) element);
                }
                element = element.getParent();
            }
        }
    }

}
