package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.dom.AbstractInlineField;
import de.dorrevia.mtext.tonic.dom.OutputSettingsHolder;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.oms.InsertTargetOperation;
import de.dorrevia.mtext.tonic.dom.oms.Target;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.OperationContext;
import de.dorrevia.mtext.tonic.dom.operation.UIContributionComplexOperation;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.style.AbstractDynamicStyleRefOperation;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyleOperation;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.IInsertChildStyleOperation;
import de.dorrevia.mtext.tonic.dom.style.IInsertStyleVariantOperation;
import de.dorrevia.mtext.tonic.dom.style.IStylePropertyOperation;
import de.dorrevia.mtext.tonic.dom.style.StyleCollection;
import de.dorrevia.mtext.tonic.dom.style.StyleVariantOperation;
import de.dorrevia.mtext.tonic.editor.controller.UndoManager;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.swt.CaretFocusContext;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.common.operation.OperationUtils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.IActionListener;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.DataViewOperation;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.DataViewProvider;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractElementObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractInlineFieldObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.DynamicPartObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.IReferenceObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.ModelObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.OutputSettingsObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.OutputSettingsRefObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.PartObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.RootPartObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.TargetObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.UIContributionObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.ContentDesignerSelectionProvider;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.DynamicStyleRefPropertiesNames;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.StyleViewComposite;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.StyleViewManager;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerEditor;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerModelLockingManager;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.editors.UIContributionEditor;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.UIContributionModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.property.UIContributionSelectionManager;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.composites.ISearchableTreeDataProvider;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * Page of the content designer editor that turns completed operations into view updates. It also
 * listens to lock state and editor actions, and feeds the searchable tree.
 */
public class ContentDesignerPage extends ContentDesignerComposite implements IActionListener,
        ContentDesignerModelLockingManager.ILockStateListener, ISearchableTreeDataProvider {
    /**
     * The parent editor.
     */
    private ContentDesignerGraphicalEditor mParentEditor;
    /**
     * The structure tree viewer.
     */
    private TreeViewer mStructureTree;
    /**
     * The editor of the currently active content.
     */
    private ContentDesignerEditor mContentDesignerEditor;
    /**
     * The active page panel.
     */
    private PagePanel mActivePagePanel;
    /**
     * The root object.
     */
    private AbstractElementObject mRootObject;
    /**
     * The uicontribution editor for the input area.
     */
    private UIContributionEditor mUIContributionEditorInput;
    /**
     * The uicontribution editor for the guide.
     */
    private UIContributionEditor mUIContributionEditorGuide;
    /**
     * Manager, which is responsible for showing and manipulating styles and additional properties.
     */
    private StyleViewManager mStyleViewManager;

    /**
     * Flags that controls a state of the editor
     */
    private ContentDesignerEditorStateFlags mEditorStateFlags = null;
    /**
     * The operation context.
     */
    private OperationContext mOperationContext = new OperationContext();

    /**
     * The affected referenced files. Only for undo/redo operations.
     */
    private Set<String> mUndoAffectedResources;

    /**
     * The related undo manager. Only for undo/redo operations.
     */
    private UndoManager mUndoManager;

    /**
     * Returns the runnable that updates the structure tree, selection, data view, UI contribution
     * editors and style view after an operation. Tree redraw and styles view drawing are suspended
     * for the whole update and restored in the final finally block.
     */
    protected Runnable createOperationRunnable(final Operation operation, final TreePosition position,
            final boolean pagesChanged) {
        // These three values are captured when the runnable is created, not when it runs. The
        // focus control in particular reflects focus at creation time, and that later decides
        // whether the caret is shown after empty regions are filled.
        final Object element = getElementToSelect(operation, position);
        final Control focusControl = Display.getDefault().getFocusControl();
        final Operation baseOperation = getBaseOperation(operation);

        return new Runnable() {
            public void run() {
                // Nothing else runs when the tree is missing or disposed, so the flag resets and
                // redraw re-enable in the outer finally block are skipped too.
                if (mStructureTree == null || mStructureTree.getTree().isDisposed()) {
                    return;
                }

                ContentDesignerController controller = getController();
                StyleViewComposite stylesViewComposite = (StyleViewComposite) mStyleViewManager.getStylesViewComposite();

                // Don't redraw the tree while the views are updated.
                mStructureTree.getTree().setRedraw(false);
                try {
                    if (stylesViewComposite != null && !stylesViewComposite.isDisposed()) {
                        stylesViewComposite.disableDrawing();
                    }

                    // Ignore-editor-selection stays set for the whole view update and is always
                    // cleared in the matching finally block. The only exception is the text
                    // selection step, which lifts it briefly.
                    mEditorStateFlags.setIgnoreEditorSelection(true);
                    try {
                        // The changed elements are read and then cleared at once, so the next
                        // operation starts with an empty list. This snapshot is what
                        // handleModified receives, never the live list.
                        Element[] rootElements = mOperationContext.getChangedElements();
                        mOperationContext.clearChangedElements();

                        if (needRecreateTemporaryRegions(operation) || pagesChanged) {
                            boolean showCaret = mContentDesignerEditor.getControl().equals(focusControl);
                            // The caret focus context is pushed only around the region fill and
                            // popped in finally. That keeps the registry balanced even if filling
                            // throws.
                            ContextRegistry.getInstance().push(CaretFocusContext.class, CaretFocusContext.INSTANCE);
                            try {
                                controller.fillEmptyRegions(mRootObject.getElement(), showCaret);
                            } finally {
                                ContextRegistry.getInstance().pop(CaretFocusContext.class);
                            }
                        }

                        // data operations only refresh the data related views
                        if (mEditorStateFlags.isDataOperationInProgress()) {
                            reloadStructureTree(null);
                            mParentEditor.dataModified();
                            // The changed elements are only handled for data definition and parameter operations.
                            DataViewProvider.DataViewProviderOperationDecorator dataViewProviderOperationDecorator = null;
                            if (operation instanceof DataViewOperation) {
                                Operation dataViewBaseOperation = ((DataViewOperation) operation).getOperation();
                                if (dataViewBaseOperation instanceof DataViewProvider.DataViewProviderOperationDecorator) {
                                    dataViewProviderOperationDecorator =
                                        (DataViewProvider.DataViewProviderOperationDecorator) dataViewBaseOperation;
                                }
                            }

                            // Only data definition decorators, parameter decorators, or data
                            // definition change operations report modified content. Other data
                            // operations refresh the data views without calling handleModified.
                            boolean runHandleModified =
                                (dataViewProviderOperationDecorator != null)
                                        && ((dataViewProviderOperationDecorator instanceof DataViewProvider.AbstractDataDefinitionDataViewProviderOperationDecorator)
                                                || (dataViewProviderOperationDecorator.isParam()));

                            runHandleModified |= (operation instanceof Part.IChangeDataDefinitionOperation);

                            if (runHandleModified) {
                                handleModified(operation, rootElements);
                            }

                            // Parameter operations leave the caret where it is. Every other data
                            // operation reapplies the stored caret position inside the caret focus
                            // context.
                            if (!isParamOperation(operation)) {
								ContextRegistry.getInstance().push(CaretFocusContext.class, CaretFocusContext.INSTANCE);
								try {
									controller.applyCaretPositionInfo();
								} finally {
									ContextRegistry.getInstance().pop(CaretFocusContext.class);
								}
                            }

                            // The last data view operation may affect the selected element,
                            // so current data view instance has to be refreshed always.
                            changeDataViewCurrentInstance(true);

                            // Here we can select data item in the data view tree
                            if (dataViewProviderOperationDecorator != null) {
                                AbstractDataNodeDef definition = dataViewProviderOperationDecorator.getDefinition();
                                if (definition != null) {
                                    if (dataViewProviderOperationDecorator instanceof DataViewProvider.AddMultiValueItemOperationDecorator) {
                                        selectDataViewLastItem(definition);
                                    }
                                    else {
                                        selectDataViewItem(definition);
                                    }
                                }

                            }
                            // Data operations end here. The return still runs the inner finally
                            // block, which clears ignore-editor-selection, and the outer finally
                            // block, which redraws and updates actions. Structure, property and
                            // style view selection below are skipped. The data-operation flag is
                            // cleared here and again in the outer finally block.
                            mEditorStateFlags.setDataOperationInProgress(false);
                            return;
                        }
                        else {
                            // Non-data operations reapply the caret position without pushing the
                            // caret focus context.
                            controller.applyCaretPositionInfo();
                        }
                        
                        if (element instanceof Element) {
                            updatePartElemTypesAfterLogicInsertion((Element) element, operation);
                        }

                        boolean undoRedo = false;
                        if (baseOperation instanceof AbstractOperation) {
                            AbstractOperation aOperation = (AbstractOperation) baseOperation;

                            AbstractOperation.OperationState stateBeforeLastExecution = aOperation.getStateBeforeLastExecution();
                            boolean executed = aOperation.isExecuted();
                            boolean undone = aOperation.isUndone();
                            // Undo or redo is detected from the operation state. A first execution
                            // has a prior state of INITIAL and gives false. An undo leaves
                            // isUndone true. A redo is executed with a prior state of UNDONE. The
                            // last two give true.
                            undoRedo = undone || (executed && stateBeforeLastExecution == AbstractOperation.OperationState.UNDONE);
                        }

                        // The current node is expanded only on a first execution of an operation
                        // that is not an insert. Undo, redo and inserts reload the tree without
                        // that expansion.
                        boolean expansionOfCurrentNode = !undoRedo && !isInsertOperation(baseOperation); 
                        reloadStructureTree(element, expansionOfCurrentNode);
                        handleModified(operation, rootElements);
                        mStructureTree.refresh();

                        // For output settings inserts, extracts and property changes, the position
                        // resolves to the holder. Each output settings child of that holder is
                        // passed to the structure tree selection in turn. The holder must have a
                        // tree object.
                        if (isInsertOutputSettingsRefOperation(operation)
                                || isInsertOutputSettingsOperation(operation)
                                || isExtractOutputSettingsOperation(operation)
                                || isOutputSettingsSetPropertyOperation(operation)
                                || isSetOutputSettingsRefUriPropertyOperation(operation)) {
                            Element parentElement = position.resolve(mRootObject.getElement());
                            if (parentElement instanceof OutputSettingsHolder) {
                                AbstractObject parentObject = mRootObject.findByElement(parentElement);
                                for (AbstractObject child : parentObject.getChildren()) {
                                    if (child instanceof OutputSettingsObject
                                            || child instanceof OutputSettingsRefObject) {
                                        setStructureTreeSelectionInternal(child);
                                    }
                                }
                            }
                            contentUpdated();
                        }
                        else if (isDeleteOutputSettingsRefOperation(operation)
                                || isDeleteOutputSettingsOperation(operation)) {
                            // After deleting output settings or a ref, the holder itself is
                            // selected.
                            Element parentElement = position.resolve(mRootObject.getElement());
                            if (parentElement instanceof OutputSettingsHolder) {
                                setStructureTreeSelectionInternal(mRootObject.findByElement(parentElement));
                            }
                        }
                        else if (isDeleteTargetOperation(operation)) {
                            Element parentElement = position.resolve(mRootObject.getElement());
                            if (parentElement instanceof OutputSettingsHolder) {
                                AbstractObject parent = mRootObject.findByElement(parentElement);

                                for (AbstractObject child : parent.getChildren()) {
                                    if (child instanceof OutputSettingsObject
                                            || child instanceof OutputSettingsRefObject) {
                                        setStructureTreeSelectionInternal(child);
                                    }

                                    // Refs under the holder are reprocessed because a target
                                    // inside them changed.
                                    if (child instanceof OutputSettingsRefObject) {
                                        processModifiedOutputSettingsRef((OutputSettingsRefObject) child);
                                    }
                                }
                            }
                        }
                        else if (isInsertTargetOperation(baseOperation)) {
                            // The cast relies on isInsertTargetOperation having matched the base
                            // operation as an InsertTargetOperation.
                            InsertTargetOperation insertTargetOperation = (InsertTargetOperation) baseOperation;

                            Element parentElement = position.resolve(mRootObject.getElement());
                            if (parentElement instanceof OutputSettingsHolder) {
                                AbstractObject parentObject = mRootObject.findByElement(parentElement);
                                for (AbstractObject child : parentObject.getChildren()) {
                                    if (child instanceof OutputSettingsObject
                                            || child instanceof OutputSettingsRefObject) {
                                        if (child instanceof OutputSettingsRefObject) {
                                            processModifiedOutputSettingsRef((OutputSettingsRefObject) child);
                                        }

                                        List<AbstractObject> targets = child.getChildren();
                                        // The operation's target index is used on the children of
                                        // every output settings child. That index must exist there
                                        // and point at a TargetObject, or the get or the cast
                                        // throws.
                                        TargetObject target = (TargetObject)targets.get(insertTargetOperation.getTargetIndex());
                                        setStructureTreeSelectionInternal(target);
                                    }
                                }
                            }
                        }
                        else if (isSetTargetPropertyOperation(baseOperation)) {
                            // This is the same base operation as above, fetched again for the
                            // cast.
                            Target.SetTargetPropertyOperation targetPropertyOperation =
                                (Target.SetTargetPropertyOperation) getBaseOperation(operation);

                            Element parentElement = position.resolve(mRootObject.getElement());
                            if (parentElement instanceof OutputSettingsHolder) {
                                AbstractObject parentObject = mRootObject.findByElement(parentElement);
                                for (AbstractObject child : parentObject.getChildren()) {
                                    if (child instanceof OutputSettingsRefObject) {
                                        processModifiedOutputSettingsRef((OutputSettingsRefObject) child);
                                    }
                                    if (child instanceof OutputSettingsRefObject
                                            || child instanceof OutputSettingsObject) {
                                        List<AbstractObject> targets = child.getChildren();
                                        TargetObject target = (TargetObject)targets.get(targetPropertyOperation.getTargetIndex());
                                        setStructureTreeSelectionInternal(target);
                                    }
                                }
                            }
                        }
                        else if (isInsertUIContributionOperation(baseOperation)) {
                            // Unlike the output settings branches, this branch resolves the
                            // operation's own position, not the position passed to the method.
                            Element parentElement = ((Operation)baseOperation).getPosition().resolve(mRootObject.getElement());
                            AbstractObject abstractObject = mRootObject.findByElement(parentElement);
                            // Every UI contribution child of a part or the root part is selected
                            // and made active in both the input area editor and the guide editor.
                            if ((abstractObject instanceof PartObject) || (abstractObject instanceof RootPartObject)) {                                
                                for (AbstractObject child : abstractObject.getChildren()) {
                                    if (child instanceof UIContributionObject) {
                                        List<BasicModel> uiElements = new ArrayList<BasicModel>();
                                        List<UIContributionModel> activeUIContributions = new ArrayList<UIContributionModel>();
                                        uiElements.add((BasicModel)child.getElement());
                                        activeUIContributions.add(((UIContributionObject)child).getUIContributionModel());
                                        mUIContributionEditorInput.selectElements(uiElements);
                                        mUIContributionEditorInput.setActiveUIContributions(activeUIContributions);                                        
                                        mUIContributionEditorGuide.selectElements(uiElements);
                                        mUIContributionEditorGuide.setActiveUIContributions(activeUIContributions);                                                                          
                                    }                                                   
                                }                                                                                     
                            }                            
                        }                        
                        else if (isUIContributionOperation(baseOperation)) {
                            Part.ChangeUIContributionOperation changeUIContributionOperation = null;                            
                            // This is for multiple operations on different editor
                            if (isUIContributionMultipleEditorOperation(baseOperation)) {
                                // this is to get the undo/redo operation indexes in the complex UI contribution operations list 
                                List<Integer> inputAreaIndexes = new ArrayList<Integer>();
                                List<Integer> guideIndexes = new ArrayList<Integer>();
                                
                                List<Operation> multipleEditorOperationList = ((ComplexOperation)baseOperation).getOperationList();
                                for (Operation op : multipleEditorOperationList) {
                                    if (op instanceof UIContributionComplexOperation) {
                                        UIContributionComplexOperation uiComplexOperation = (UIContributionComplexOperation)op;
                                        // The undo or redo index list is chosen from the
                                        // controller's last-executed-undo flag. That flag is
                                        // cleared only after all selections are made, further
                                        // down, so this read must stay before that reset.
                                        List<Integer> fromUIComplexOperationIndexes = controller.isLastExecutedUndo() ? uiComplexOperation.getUndoIndexes() : uiComplexOperation.getRedoIndexes();
                                        
                                        // Only the first operation of each UI contribution complex
                                        // operation decides the target editor. That first
                                        // operation must unwrap to a
                                        // ChangeUIContributionOperation, because the helper
                                        // returns null otherwise and the next line dereferences
                                        // the result.
                                        changeUIContributionOperation = getChangeUiContributionOperation((Operation) uiComplexOperation.getOperationList().get(0));
                                        if (changeUIContributionOperation.getEditorIndicator()) {
                                            inputAreaIndexes.addAll(fromUIComplexOperationIndexes);
                                        } else {
                                            guideIndexes.addAll(fromUIComplexOperationIndexes);
                                        }
                                    }
                                }                                
                                
                                // Both selections are handled together as one multiple editor selection.
                                ContentDesignerController.MultipleEditorUIContributionOperationHandler multipleEditorUIContributionOperationHandler =
                                        getController().getMultipleEditorUIContributionOperationHandler();
                                // The start and end calls bracket both selections, with end in
                                // finally, so the handler always leaves multiple-editor mode even
                                // if a selection throws.
                                multipleEditorUIContributionOperationHandler.startMultipleEditorSelection();

                                try {
                                    // select the input list
                                    if (!inputAreaIndexes.isEmpty()) {
                                        mUIContributionEditorInput.getSelectionManager().selectIndexes(inputAreaIndexes);
                                    }
                                    
                                    // select the guide list
                                    if (!guideIndexes.isEmpty()) {                                        
                                        mUIContributionEditorGuide.getSelectionManager().selectIndexes(guideIndexes);
                                    }

                                    multipleEditorUIContributionOperationHandler.handleMultipleEditorSelection();
                                } finally {
                                    multipleEditorUIContributionOperationHandler.endMultipleEditorSelection();
                                }
                            
                            }
                            // single operation on one editor
                            else {
                                List<Integer> indexes = new ArrayList<Integer>();                            
                                // Support tracking of changing elements in UIComplex operations
                                if (baseOperation instanceof UIContributionComplexOperation) {
                                	UIContributionComplexOperation uiComplexOperation = (UIContributionComplexOperation) baseOperation;
                                	changeUIContributionOperation = getChangeUiContributionOperation((Operation) uiComplexOperation.getOperationList().get(0));
                                	indexes = controller.isLastExecutedUndo() ? uiComplexOperation.getUndoIndexes() : uiComplexOperation.getRedoIndexes();                            
                                }
                                // a single change operation
                                else {                                                   
                                    changeUIContributionOperation = getChangeUiContributionOperation(baseOperation);
                                    indexes = controller.isLastExecutedUndo() ? changeUIContributionOperation.getUndoIndexes() : changeUIContributionOperation.getRedoIndexes();
                                }
                                // An editor indicator of true selects in the input area editor,
                                // and false selects in the guide editor.
                                UIContributionEditor editor = changeUIContributionOperation.getEditorIndicator() ?
                                        mUIContributionEditorInput : mUIContributionEditorGuide;
                                UIContributionSelectionManager selectionManager = editor.getSelectionManager();
                                selectionManager.selectIndexes(indexes);
                            }                                

                            // reset the undo flag
                            controller.clearLastExecuteUndoFlag();
                                                        
                        }
                        else if (isCreateNewConstantOperation(operation)) {
                            handleNewConstantCreated();
                        }
                        else if (isElementOperation(baseOperation) || isSpanItemOperation(baseOperation)) {
                            // The text selection is read from the base operation before the
                            // element is selected, and it is applied only when present.
                            TextSelection selection = baseOperation.getTextSelection();
                            if (element instanceof Element || element instanceof SpanItem) {
                                selectElement(element, false);
                            }

                            if (selection != null) {
                                // Ignore-editor-selection is lifted only for this call so the
                                // restored text selection is processed. It is then set again until
                                // the finally block.
                                mEditorStateFlags.setIgnoreEditorSelection(false);
                                controller.getTextSelectionHandler().handleTextSelection(selection);
                                mEditorStateFlags.setIgnoreEditorSelection(true);
                            }
                        }
                    }
                    finally {
                        mEditorStateFlags.setIgnoreEditorSelection(false);
                    }

                    try {
                        Property selectedProperty = getPropertyToSelect(operation, element);

                        if (getSelectedObject() instanceof AbstractInlineFieldObject) {
                            fireContentDesignerInlineFieldSelection();
                        }
                        else if (!(mActivePagePanel == PagePanel.EDITOR && (isChangePropertyOperation(operation) || selectedProperty != null))) {
                            fireContentDesignerSelectionChanged();
                        }
                        else {
                            // Reselect the selected object if it differs from the element at the caret.
                            AbstractObject selectedObject = getSelectedObject();
                            // The selected object is reselected only when its element differs from
                            // the element at the caret. Objects without an element are left alone.
                            Element caretPosition = controller.getCaretPosition().resolve(mRootObject.getElement());
                            if (selectedObject != null && selectedObject.getElement() != null && !selectedObject.getElement().equals(caretPosition)) {
                                setStructureTreeSelection(selectedObject, false);
                            }

                            // Update the properties view
                            ISelectionProvider selectionProvider = mParentEditor.getSite().getSelectionProvider();
                            if (selectionProvider instanceof ContentDesignerSelectionProvider) {
                                ((ContentDesignerSelectionProvider) selectionProvider).fireStructureTreeChange();
                            }
                        }

                        if (selectedProperty != null) {
                            mParentEditor.selectProperty(selectedProperty);
                        }

                        // The base operation must not be null here, since isInstantiationRequired
                        // is called on it directly.
                        if (isDataDefOperation(operation) || isParamOperation(operation) ||
                                isMultiDataNodeOperation(operation) || baseOperation.isInstantiationRequired()) {
                            // A forced data view reload is requested for data definition,
                            // parameter and multi data node operations, and for any operation that
                            // requires instantiation.
                            mEditorStateFlags.setForceDataViewReload(true);
                        }
                        
                        changeDataViewCurrentInstance(mEditorStateFlags.isForceDataViewReload());
                    }
                    finally {
                        // The force flag is reset in finally so a forced reload never carries over
                        // to the next operation.
                        mEditorStateFlags.setForceDataViewReload(false);
                    }

                    // update the style view if needed
                    if (operation instanceof StyleViewManager.AbstractStyleViewOperation) {
                        if (isStyleViewStyleOperation(operation)) {
                            StyleViewManager.StyleViewStyleOperation styleViewOperation = (StyleViewManager.StyleViewStyleOperation) operation;
                            StyleCollection defaultStyleCollection = styleViewOperation.getDefaultStyleCollection();
                            if (defaultStyleCollection != null) {
                                // default styles have been changed -> refresh editor
                                // default styles can have impact on the whole dom
                                mParentEditor.contentModified(defaultStyleCollection);
                            }

                            AbstractStyleOperation abstractStyleOperation = styleViewOperation.getOperation();
                            if (abstractStyleOperation instanceof IInsertChildStyleOperation) {
                                // show the insertion of the new child style
                                mStyleViewManager.scrollToStyleComposite(
                                    (AbstractStyle)((IInsertChildStyleOperation) abstractStyleOperation).getChildStyle());
                            } else if (abstractStyleOperation instanceof IInsertStyleVariantOperation) {
                                // show the insertion of the new variant
                                mStyleViewManager.scrollToStyleComposite(
                                    ((IInsertStyleVariantOperation) abstractStyleOperation).getStyleVariant());
                            } else if (abstractStyleOperation instanceof AbstractStyle.StyleOperation) {
                                // select a style property
                                AbstractStyle.StyleOperation styleOperation = (AbstractStyle.StyleOperation) abstractStyleOperation;

                                if (styleOperation instanceof IStylePropertyOperation) {
                                    // The cell editor is activated only on a first execution,
                                    // where the prior state is INITIAL. Undo and redo of an
                                    // inserted property select it without opening the value
                                    // editor.
                                    boolean firstExecution =
                                        styleOperation.getStateBeforeLastExecution().equals(
                                            AbstractOperation.OperationState.INITIAL);
                                    // activate the value edit field if an insertion of a new property is performed
                                    boolean activateCellEditor =
                                        (OperationUtils.isInsertStylePropertyOperation(styleOperation) || OperationUtils.isSwitchToConstantValueOperation(styleOperation))
                                                && firstExecution;

                                    // A source value path is passed only for change-property
                                    // operations and is null otherwise. The cast goes through
                                    // Object because the two types are unrelated at compile time.
                                    List<Integer> sourceValuePath =
                                        OperationUtils.isChangeStylePropertyOperation(styleOperation) ? ((AbstractStyle.ChangeStylePropertyOperation) (Object) styleOperation).getSourceValuePath()
                                                : null;
                                    mStyleViewManager.selectProperty(styleOperation.getStyle(),
                                        ((IStylePropertyOperation) styleOperation).getProperty(), sourceValuePath,
                                            activateCellEditor, firstExecution, styleViewOperation.getType());
                                } else {
                                    String additionalPropertyName =
                                        OperationUtils.getAdditionalPropertyNameToSelect(styleOperation);
                                    if (additionalPropertyName != null) {
                                        mStyleViewManager.selectAdditionalProperty(additionalPropertyName,
                                                styleOperation.getStyle(), styleViewOperation.getType());
                                    }
                                }
                            }
                        }
                        else if (operation instanceof StyleViewManager.StyleViewDynamicStyleRefOperation) {
                            StyleViewManager.StyleViewDynamicStyleRefOperation styleViewDynamicStyleOperation =
                                (StyleViewManager.StyleViewDynamicStyleRefOperation) operation;

                            AbstractDynamicStyleRefOperation dynamicStyleRefOperation =
                                styleViewDynamicStyleOperation.getOperation();

                            // The operation is matched by its type name string, so renaming the
                            // operation class breaks this branch without a compile error.
                            if (OperationUtils.isOperationType(dynamicStyleRefOperation, "AddDynamicStyleRefOperation")) {
                                // show the insertion of the new child style
                                mStyleViewManager.scrollToStyleComposite(dynamicStyleRefOperation.getDynamicStyleRef());
                            }
                            else {
                                // select the dynamic ref property or parent of the dynamic ref
                                String dynamicStyleRefPropertyName;
                                
                                // A parent change selects the "Parent" property. Every other
                                // dynamic style ref operation selects the visible-if property.
                                if (OperationUtils.isOperationType(dynamicStyleRefOperation, "DynamicStyleRef.ChangeDynamicStyleRefParentOperation")) {
                                    dynamicStyleRefPropertyName = "Parent";
                                } else {
                                    dynamicStyleRefPropertyName = DynamicStyleRefPropertiesNames.VISIBLEIF_DYNAMIC_STYLE_REF_PROPERTY;
                                }
                                
                                mStyleViewManager.selectDynamicRefProperty(dynamicStyleRefOperation.getDynamicStyleRef(), dynamicStyleRefPropertyName, 
                                    styleViewDynamicStyleOperation.getType());
                            }
                        } else if (isStyleViewStyleVariantOperation(operation)) {
                            StyleViewManager.StyleViewStyleVariantOperation styleViewVariantStyleOperation =
                                (StyleViewManager.StyleViewStyleVariantOperation) operation;
                            
                            StyleVariantOperation abstractStyleVariantOperation = styleViewVariantStyleOperation.getOperation();
                         
                            if (abstractStyleVariantOperation instanceof IStylePropertyOperation) {                                
                                boolean firstExecution =
                                    abstractStyleVariantOperation.getStateBeforeLastExecution().equals(
                                        AbstractOperation.OperationState.INITIAL);
                                // activate the value edit field if an insertion of a new property is performed
                                boolean activateCellEditor =
                                    OperationUtils.isInsertStyleVariantPropertyOperation(abstractStyleVariantOperation) && firstExecution;

                                List<Integer> sourceValuePath =
                                    OperationUtils.isChangeStyleVariantPropertyOperation(abstractStyleVariantOperation) ? ((AbstractStyleVariant.ChangeStyleVariantPropertyOperation) (Object) abstractStyleVariantOperation).getSourceValuePath()
                                            : null;
                                mStyleViewManager.selectProperty(abstractStyleVariantOperation.getStyleVariant(),
                                    ((IStylePropertyOperation) abstractStyleVariantOperation).getProperty(), sourceValuePath,
                                        activateCellEditor, firstExecution, styleViewVariantStyleOperation.getType());
                            } else {                                
                                String additionalPropertyName =
                                    OperationUtils.getAdditionalPropertyNameToSelect(abstractStyleVariantOperation);
                                if (additionalPropertyName != null) {
                                    mStyleViewManager.selectAdditionalProperty(additionalPropertyName,
                                            abstractStyleVariantOperation.getStyleVariant(), styleViewVariantStyleOperation.getType());
                                }                             
                            }
                                                    
                            

                        }

                        // This runs for every style view operation, whichever branch above
                        // matched.
                        mStyleViewManager.editNewPropertyIfRequired(((StyleViewManager.AbstractStyleViewOperation) operation).getType());
                    }
                }
                finally {
                    // Cleanup order: delayed refresh first, then the in-progress flags are
                    // cleared, redraw is turned back on, actions are updated, and drawing in the
                    // styles view is re-enabled last.
                    handleDelayedRefresh();
                    mEditorStateFlags.setOperationInProgress(false);
                    mEditorStateFlags.setDataOperationInProgress(false);
                    mStructureTree.getTree().setRedraw(true);
                    updateEditorActions();
                    updateTreeActions();
                    updateGlobalActions();

                    // The captured composite is checked, but drawing is re-enabled on the one the
                    // manager returns now.
                    if (stylesViewComposite != null && !stylesViewComposite.isDisposed()) {
                        ((StyleViewComposite) mStyleViewManager.getStylesViewComposite()).enableDrawing();
                    }
                }
            }

            // Builds the list of modified tree objects for the editor. Changes from output
            // settings refs into referenced output settings files are skipped. Changes to default
            // styles, which can appear as root elements, are also skipped. Inline fields are
            // reported through their parent element, and elements with no tree object are dropped.
            private void handleModified(Operation op, Element[] rootElements) {
                Root root = mRootObject.getElement().getRoot();
                List<AbstractElementObject> modifiedObjects = new ArrayList<AbstractElementObject>();
                for (Element rootElement : rootElements) {
                    // Skip changes in output settings refs to referenced output settings files
                    if (!isOnReferencedOutputSettingsOperation(op, rootElement)) {
                        // Skip changes on default styles which may appear as root elements
                        if (!isStyleViewStyleOperation(op) || ((StyleViewManager.StyleViewStyleOperation) op).getDefaultStyleCollection() == null) {
                            Element element = rootElement;
                            if (element instanceof AbstractInlineField) {
                                // for inline fields the parent is reported as modified
                                element = (Element)((AbstractInlineField)element).getParent();
                            }
                            AbstractElementObject elementObject = (AbstractElementObject) mRootObject.findByElement(element);
                            if (elementObject != null) {
                                modifiedObjects.add(elementObject);
                            }
                        }
                    }
                }
                mParentEditor.contentModified(root, modifiedObjects);

                // Undo-affected resources are handled once per run and then set to null in
                // finally, even if handling fails. A resource is processed only when it is no
                // longer in the undo stack and the first undo state is the saved state. Each
                // matching referenced file buffer is then reverted.
                if (mUndoAffectedResources != null) {
                    try {
                        for (String resourceUri : mUndoAffectedResources) {
                            if (!mUndoManager.isResourceInUndoStack(resourceUri)
                                    && mUndoManager.firstUndoSavedState()) {
                                List<IReferenceObject> referencedChildren = getRootObject().getReferencedChildren();
                                for (IReferenceObject iReferenceObject : referencedChildren) {
                                    // Resources are matched by comparing the referenced file's
                                    // location URI string with the stored resource string.
                                    if (iReferenceObject.getReferencedFile() != null
                                            && iReferenceObject.getReferencedFile().getLocationURI() != null
                                            && iReferenceObject.getReferencedFile().getLocationURI().toString()
                                                    .contentEquals(resourceUri)) {
                                        try {
                                            handleReferencedEditors(iReferenceObject);
                                        }
                                        catch (CoreException e) {
                                            // A failure on one referenced file is logged, and the
                                            // loop goes on with the remaining references.
                                            CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    finally {
                        mUndoAffectedResources = null;
                    }
                }
                handleMultipleReferencedModel(modifiedObjects);

            }

            // Does nothing when no content designer is active. The pending buffer change is
            // registered before the revert, and the dirty state change is fired after it.
            private void handleReferencedEditors(IReferenceObject iReferenceObject) throws CoreException {
                ContentDesigner editor = ContentDesignerSaveableManager.INSTANCE.getActiveContentDesigner();
                if (editor != null) {
                    editor.addPendingFileBufferChange(iReferenceObject.getReferencedDocumentName());
                    ITextFileBuffer referencedFileBuffer = iReferenceObject.getReferencedFileBuffer();
                    if (referencedFileBuffer != null) {
                        referencedFileBuffer.revert(new NullProgressMonitor());
                    }
                    editor.fireDirtyPropertyChange();
                }
            }

            // Finds other part refs that show the same referenced file as a changed object, so
            // they can be refreshed. Only ModelObject or DynamicPartObject change targets count,
            // and only files referenced by more than one part ref. Part refs without children, and
            // the part ref holding the change, are excluded. Duplicates are added once.
            private void handleMultipleReferencedModel(List<AbstractElementObject> elementObjects) {
                Map<IFile, List<PartRef>> iFilePartRefsMap = getFilePartRefMap();
                List<PartRef> partRefToResolve = new ArrayList<PartRef>();

                for (AbstractElementObject abstractElementObject : elementObjects) {
                    IReferenceObject selectedElementParentReferenceObject =
                        abstractElementObject.getChangesTargetReferenceObject();
                    if (selectedElementParentReferenceObject != null
                            && (selectedElementParentReferenceObject instanceof ModelObject || selectedElementParentReferenceObject instanceof DynamicPartObject)) {
                        IFile selectedElementReferencedFile = selectedElementParentReferenceObject.getReferencedFile();

                        if (selectedElementReferencedFile != null) {
                            List<PartRef> iFilePartRefs = iFilePartRefsMap.get(selectedElementReferencedFile);
                            if (iFilePartRefs != null && iFilePartRefs.size() > 1) {
                                if (selectedElementParentReferenceObject instanceof DynamicPartObject) {
                                    // A dynamic part is replaced by its parent, which must be a
                                    // ModelObject for this cast to succeed.
                                    selectedElementParentReferenceObject =
                                        (ModelObject) ((DynamicPartObject) selectedElementParentReferenceObject).getParent();
                                }
                                for (PartRef referencingPartRef : iFilePartRefs) {
                                    if (referencingPartRef.getChildCount() > 0
                                            && !referencingPartRef.equals(((ModelObject) selectedElementParentReferenceObject).getElement())) {
                                        if (!partRefToResolve.contains(referencingPartRef)) {
                                            partRefToResolve.add(referencingPartRef);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                if (Utils.isNotEmpty(partRefToResolve)) {
                    // A plugin preference decides whether the other part refs are refreshed at
                    // once or an info bar offers the refresh.
                    if (ContentDesignerPlugin.getDefault().isAutomaticRefreshOfMultipleReferencedModels()) {
                        getController().handleMultiReferencedModel(partRefToResolve);
                    }
                    else {
                        mParentEditor.showRefreshMultipleReferencedModelInfoBar(true);
                    }
                }
            }
            
            // Unwraps the operation first and returns null when the result is not a
            // ChangeUIContributionOperation.
            private Part.ChangeUIContributionOperation getChangeUiContributionOperation(Operation op) {
                op = getBaseOperation(op);
                Part.ChangeUIContributionOperation changeUIContributionOperation = null;
                if (op instanceof Part.ChangeUIContributionOperation) {
                    changeUIContributionOperation = (Part.ChangeUIContributionOperation) op;                                        
                }
                return changeUIContributionOperation;
            }
        };
    }

}
