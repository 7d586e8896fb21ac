package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;
import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.dom.AttachmentSection;
import de.dorrevia.mtext.tonic.dom.Comment;
import de.dorrevia.mtext.tonic.dom.IColumnOperation;
import de.dorrevia.mtext.tonic.dom.SetSpanItemPropertyOperation;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.Text;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ItemList;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.expression.ParamExpressionChangeOperation;
import de.dorrevia.mtext.tonic.dom.marker.AbstractMarkerRef;
import de.dorrevia.mtext.tonic.dom.marker.Marker;
import de.dorrevia.mtext.tonic.dom.marker.MarkerInsertionOperation;
import de.dorrevia.mtext.tonic.dom.operation.AbstractMultiValueNodeItemOperation;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperationDecorator;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.DataNodeValueChangeOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.part.ref.SectionPartRef;
import de.dorrevia.mtext.tonic.editor.controller.FieldValueChangeOperation;
import de.dorrevia.mtext.tonic.workbench.common.operation.OperationUtils;
import de.dorrevia.mtext.tonic.workbench.common.properties.CellEditorActivationHandler;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.IActionListener;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.DataView;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractElementObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractPartObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.OutputSettingsRefObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyOperation;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.StyleViewManager;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerModelLockingManager;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.IInsertLogicOperation;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.workbench.common.composites.ISearchableTreeDataProvider;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.properties.PropertySheet;

public class ContentDesignerPage extends ContentDesignerComposite implements IActionListener,
		ContentDesignerModelLockingManager.ILockStateListener, ISearchableTreeDataProvider {

	private ContentDesignerGraphicalEditor mParentEditor;

	private TreeViewer mStructureTree;

	private AbstractElementObject mRootObject;

	private ContentDesignerEditorStateFlags mEditorStateFlags = null;

	private static volatile int[] $SWITCH_TABLE$de$dorrevia$mtext$tonic$workbench$contentdesigner$model$AbstractPartObject$PartObjectType;

	private void processModifiedOutputSettingsRef(OutputSettingsRefObject ref) {
		mParentEditor.contentModified(ref);
		mStructureTree.refresh();
	}

	private void setStructureTreeSelectionInternal(AbstractObject selectedObject) {
		setStructureTreeSelection(selectedObject, true);
	}

	/**
	 * Turning redraw off hides the intermediate states of selecting and refreshing. The finally
	 * block turns it back on even if selecting throws, and puts the internal-selection flag back
	 * to the value returned when it was set, so nested calls leave an outer setting in place.
	 */
	protected void setStructureTreeSelection(AbstractObject selectedObject, boolean internalSelection) {
		List<AbstractObject> singletonList = Collections.singletonList(selectedObject);
		mStructureTree.getTree().setRedraw(false);
		boolean setInternalTreeSelection = false;
		if (internalSelection)
			setInternalTreeSelection = mEditorStateFlags.setInternalTreeSelection(true);
		try {
			setStructureTreeSelection(singletonList);
			mStructureTree.refresh();
		} finally {
			mStructureTree.getTree().setRedraw(true);
			if (internalSelection)
				mEditorStateFlags.setInternalTreeSelection(setInternalTreeSelection);
		}
	}

	/**
	 * A locked object is replaced by its first unlocked parent, so locked content is never
	 * selected. Several locked children of one parent add that parent more than once. The
	 * selection is revealed in the tree.
	 */
	protected void setStructureTreeSelection(List<AbstractObject> selectedObjects) {
		List<AbstractObject> selection = new ArrayList<AbstractObject>();
		ContentDesignerModelLockingManager modelLockingManager = getController().getModelLockingManager();
		for (AbstractObject selectedObject : selectedObjects) {
			if (modelLockingManager.isLocked(selectedObject)) {
				selection.add(modelLockingManager.getFirstUnlockedParent(selectedObject));
			} else {
				selection.add(selectedObject);
			}
		}
		StructuredSelection sel = new StructuredSelection((List<?>) selection);
		mStructureTree.setSelection(sel, true);
	}

	/**
	 * Re-sends the editor's current selection to the Properties view so it rebuilds its pages.
	 * This does nothing if there is no active page, the view is not open, or no editor is active.
	 */
	public void refreshPropertyView() {
		IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		if (activePage != null) {
			PropertySheet view = (PropertySheet) activePage.findView("org.eclipse.ui.views.PropertySheet");
			if (view != null) {
				IEditorPart activeEditor = activePage.getActiveEditor();
				if (activeEditor != null) {
					ISelectionProvider selectionProvider = mParentEditor.getSite().getSelectionProvider();
					view.selectionChanged(activeEditor, selectionProvider.getSelection());
				}
			}
		}
	}

	/**
	 * activePart is read before any focus change, so the part that was active before the data view
	 * was activated gets the focus back.
	 */
	public void refreshDataView(AbstractDataNodeDef nodeToSelect) {
		IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		if (activePage != null) {
			DataView view = (DataView) activePage.findView("de.dorrevia.mtext.tonic.workbench.contentdesigner.dataview.DataView");
			if (view != null) {
				IEditorPart activeEditor = activePage.getActiveEditor();
				IWorkbenchPart activePart = activePage.getActivePart();
				if (activeEditor != null) {
					activeEditor.setFocus();
					activePage.activate(view);
					if (nodeToSelect != null)
						view.selectItem(nodeToSelect);
					activePart.setFocus();
				}
			}
		}
	}

	/**
	 * This does nothing if the data view is not open.
	 */
	public void selectDataViewItem(AbstractDataNodeDef def) {
		IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		if (activePage != null) {
			DataView view = (DataView) activePage.findView("de.dorrevia.mtext.tonic.workbench.contentdesigner.dataview.DataView");
			if (view != null)
				view.selectItem(def);
		}
	}

	public void selectDataViewLastItem(AbstractDataNodeDef def) {
		IWorkbenchPage activePage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		if (activePage != null) {
			DataView view = (DataView) activePage.findView("de.dorrevia.mtext.tonic.workbench.contentdesigner.dataview.DataView");
			if (view != null)
				view.selectLastItem(def);
		}
	}

	protected boolean isUIContributionOperation(Operation operation) {
		return OperationUtils.isOperationType(operation, "ChangeUIContributionOperation.Name");
	}

	protected boolean isUIContributionMultipleEditorOperation(Operation operation) {
		return OperationUtils.isOperationType(operation, "ChangeUIContributionMultipleEditorOperation.Name");
	}

	/**
	 * Picks the property that should get focus after an operation: the logic property of the part
	 * type being inserted, the URL of an inserted attachment section, or the name of an inserted
	 * marker. Null selects nothing.
	 */
	protected Property getPropertyToSelect(final Operation operation, Object object) {
		Property result = null;
		if (object instanceof Element) {
			Element element = (Element) object;
			// This runs for every element, whatever kind of operation it is.
			updatePartElemTypesAfterLogicInsertion(element, operation);
			if (element instanceof Part && isInsertLogicOperation(operation)) {
				AbstractPartObject.PartObjectType supposedPartType = getSupposedPartType(operation);
				result = getPropertyFromPartType(supposedPartType);
			} else if (element instanceof AttachmentSection && isInsertOperation(operation))
				result = PropertyDescriptors.URL_PROPERTY;
		} else if ((object instanceof Marker || object instanceof AbstractMarkerRef) && isMarkerInsertionOperation(operation)) {
			result = PropertyDescriptors.NAME_PROPERTY;
		}
		return result;
	}

	/**
	 * Part types without a case here map to null, so no property is focused for them.
	 */
	private Property getPropertyFromPartType(final AbstractPartObject.PartObjectType partType) {
		Property result = null;
		switch ($SWITCH_TABLE$de$dorrevia$mtext$tonic$workbench$contentdesigner$model$AbstractPartObject$PartObjectType()[partType.ordinal()]) {
		case 1:
			result = PropertyDescriptors.FOR_EACH_PROPERTY;
			break;
		case 2:
			result = PropertyDescriptors.VISIBLE_IF_PROPERTY;
			break;
		case 5:
			result = PropertyDescriptors.FOR_EACH_MARKER_PROPERTY;
			break;
		case 6:
			result = PropertyDescriptors.VISIBLE_IF_MARKER_PROPERTY;
			break;
		case 8:
			result = PropertyDescriptors.SWITCH_PROPERTY;
			break;
		case 9:
			result = PropertyDescriptors.CASE_PROPERTY;
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * The checks run in a fixed order and the first match wins. Reordering them changes what gets
	 * selected after compound operations. Null means the selection stays as it is.
	 */
	private Object getElementToSelect(final Operation operation, TreePosition position) {
		Operation baseOperation = AbstractOperationDecorator.getBaseOperation(operation);
		// A compound operation with no selectable marker and no comment move falls through to the
		// checks below, using the same base operation.
		if (baseOperation instanceof ComplexOperation) {
			ComplexOperation complexOperation = (ComplexOperation) baseOperation;
			List<Operation> operationList = complexOperation.getOperationList();
			for (Operation subOperation : operationList) {
				if (subOperation instanceof MarkerInsertionOperation) {
					MarkerInsertionOperation markerInsertOperation = (MarkerInsertionOperation) subOperation;
					// A marker insertion that cannot select its object does not end the loop.
					// Later sub-operations are still checked.
					if (markerInsertOperation.canSelectObject())
						return markerInsertOperation.getInsertedObject();
				} else if (subOperation instanceof AbstractElement.MoveCommentOperation && position != null) {
					AbstractElement.MoveCommentOperation moveCommentOperation = (AbstractElement.MoveCommentOperation) subOperation;
					// The comment is taken from the moved-to index in the resolved parent's
					// comment list.
					Element parentElement = position.resolve((Element) getRoot());
					if (parentElement instanceof AbstractElement) {
						ItemList<Comment> comments = ((AbstractElement) parentElement).getComments();
						return comments.get(moveCommentOperation.getCommentIndex());
					}
				}
			}
		}
		if (baseOperation instanceof Span.AbstractSpanItemOperation) {
			Object element = position.resolve(mRootObject.getElement());
			if (element instanceof Span
					&& shouldUseSpanItemPosition((Span.AbstractSpanItemOperation) baseOperation, (Span) element)) {
				int spanItemId = ((Span.AbstractSpanItemOperation) baseOperation).getSpanItemIdToSelect();
				// An id of -1 means there is no item to select. The span is returned instead.
				if (spanItemId != -1) {
					SpanItem item = ((Span) element).findSpanItemById(spanItemId, false);
					if (item != null)
						return (Object) item;
				}
			}
			return element;
		}

		if (baseOperation instanceof IColumnOperation)
			return ((IColumnOperation) baseOperation).getElement();

		if (baseOperation instanceof AbstractElement.SetCommentOperation)
			return ((AbstractElement.SetCommentOperation) baseOperation).getCurrentValue();

		if (isChangePropertyOperation(operation) && position != null) {
			Object element = null;
			Operation wrappedOperation = ((PropertyOperation) operation).getWrapped();
			if (wrappedOperation instanceof SetSpanItemPropertyOperation) {
				SetSpanItemPropertyOperation setSpanItemPropertyOperation = (SetSpanItemPropertyOperation) wrappedOperation;
				Element resolvedElement = setSpanItemPropertyOperation.getPosition().resolve(mRootObject.getElement());
				if (resolvedElement instanceof SpanItemParent)
					element = setSpanItemPropertyOperation.getSpanItem((SpanItemParent) resolvedElement);
			} else if (wrappedOperation instanceof IColumnOperation)
				return ((IColumnOperation) wrappedOperation).getElement();
			else {
				element = position.resolve(mRootObject.getElement());
				// A root part is never selected itself. Its first child is used instead.
				if (element instanceof RootPart)
					element = (((RootPart) element).getChildren().get(0));
			}
			return element;
		}

		if (baseOperation instanceof StyleViewManager.AbstractStyleViewOperation) {
			Operation styleOperation = ((StyleViewManager.AbstractStyleViewOperation) baseOperation).getOperation();
			if (styleOperation instanceof IColumnOperation)
				return ((IColumnOperation) styleOperation).getElement();
			return position == null ? null : position.resolve(mRootObject.getElement());
		}

		// An undone insertion is not selected. It falls through to the position lookup at the end.
		if (baseOperation instanceof AbstractElement.InsertSectionPartRefOperation
				&& !((AbstractElement.InsertOperation) baseOperation).isUndone()) {
			Element element = ((AbstractElement.InsertOperation) baseOperation).getElement();
			if (element instanceof SectionPartRef)
				return (Object) element;
		}

		// UI contribution changes leave the selection unchanged
		if (baseOperation instanceof Part.ChangeUIContributionOperation) {
			return null;
		} else {
			if (position == null)
				return null;
			Element result = position.resolve(mRootObject.getElement(), true);
			return (Object) result;
		}
	}

	/**
	 * Item positions matter only when the span holds more than one item or a single item that is
	 * not Text. A span with just one Text item is selected as a whole.
	 */
	private boolean shouldUseSpanItemPosition(final Span.AbstractSpanItemOperation operation, Span span) {
		if (span.getItemCount() > 1 || (span.getItemCount() == 1 && !(span.getItems().get(0) instanceof Text))) {
			// When undo or redo removes items, the item id may point to an item that is gone, so
			// the span itself is selected instead.
			if (operation instanceof Span.InsertOperation
					&& ((operation.isInverted() && !operation.isUndone()) || (!operation.isInverted() && operation.isUndone()))) // undo of a normal insertion or execution of an inverted one
				return false;
			return true;
		}
		return false;
	}

	/**
	 * Decorators are unwrapped first, so a wrapped operation is classified by its base operation.
	 */
	protected boolean isDataOperation(Operation operation) {
		Operation baseOperation = getBaseOperation(operation);
		if (baseOperation instanceof DataNodeValueChangeOperation || baseOperation instanceof AbstractMultiValueNodeItemOperation) {
			return true;
		}
		return false;
	}

	private Operation getBaseOperation(Operation operation) {
		return OperationUtils.getBaseOperation(operation);
	}

	protected boolean isDataDefOperation(Operation operation) {
		Operation baseOperation = getBaseOperation(operation);
		return baseOperation instanceof Part.IDataDefinitionOperation;
	}

	protected boolean isFieldOperation(Operation operation) {
		Operation baseOperation = getBaseOperation(operation);
		return baseOperation instanceof FieldValueChangeOperation;
	}

	protected boolean isParamOperation(Operation operation) {
		Operation baseOperation = getBaseOperation(operation);
		return baseOperation instanceof ParamExpressionChangeOperation;
	}

	protected boolean isMultiDataNodeOperation(Operation operation) {
		Operation baseOperation = getBaseOperation(operation);
		return baseOperation instanceof AbstractMultiValueNodeItemOperation;
	}

	/**
	 * A direct marker insertion always counts. Inside a compound operation, only insertions that
	 * can select their object count.
	 */
	private boolean isMarkerInsertionOperation(Operation operation) {
		Operation baseOperation = AbstractOperationDecorator.getBaseOperation(operation);
		if (baseOperation instanceof MarkerInsertionOperation) {
			return true;
		} else if (baseOperation instanceof ComplexOperation) {
			ComplexOperation complexOperation = (ComplexOperation) baseOperation;
			List<Operation> operationList = complexOperation.getOperationList();
			for (Operation subOperation : operationList) {
				if (subOperation instanceof MarkerInsertionOperation && ((MarkerInsertionOperation) subOperation).canSelectObject())
					return true;
			}
		}
		return false;
	}

	/**
	 * Re-applying the current selection makes selection listeners run again. A missing or disposed
	 * tree is skipped.
	 */
	protected void forceTreeSelectionChange() {
		if (mStructureTree == null || mStructureTree.getTree().isDisposed())
			return;
		ISelection selection = mStructureTree.getSelection();
		mStructureTree.setSelection(selection);
	}

	/**
	 * A null property does nothing. The tree is focused before the parent editor selects the
	 * property.
	 */
	protected void selectProperty(final Property selectedProperty) {
		if (selectedProperty != null) {
			forceTreeSelectionChange();
			mStructureTree.getTree().setFocus();
			mParentEditor.selectProperty(selectedProperty);
		}
	}

	protected void selectProperty(final Property selectedProperty, final CellEditorActivationHandler cellEditorSelectionHandler) {
		if (selectedProperty != null) {
			forceTreeSelectionChange();
			mStructureTree.getTree().setFocus();
			mParentEditor.selectProperty(selectedProperty, cellEditorSelectionHandler);
		}
	}

	/**
	 * Nested compound operations are searched depth-first, and the first non-null type wins. Any
	 * other operation yields null.
	 */
	private AbstractPartObject.PartObjectType getSupposedPartType(final Operation operation) {
		if (operation instanceof IInsertLogicOperation)
			return ((IInsertLogicOperation) operation).getSupposedPartType();
		else if (operation instanceof ComplexOperation) {
			for (Iterator<Operation> iterator = ((ComplexOperation) operation).getOperationList().iterator(); iterator.hasNext();) {
				Operation o = iterator.next();
				AbstractPartObject.PartObjectType result = getSupposedPartType(o);
				if (result != null)
					return result;
			}
			return null;
		}
		return null;
	}

}
