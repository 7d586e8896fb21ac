package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataValidator;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelector;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelectorChild;
import de.dorrevia.mtext.tonic.dom.part.selector.PartSelectorConstraint;
import de.dorrevia.mtext.tonic.dom.style.StyleCollection;
import de.dorrevia.mtext.tonic.editor.controller.event.AbstractControllerEventListener;
import de.dorrevia.mtext.tonic.exception.PriorityExceptionHandler;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionCollector;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.EditorInsertModelAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.IActionListener;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.InsertActionHelper;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.actions.ShowTreeSearchAction;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.DataViewProvider;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.dialog.ModelParametersDialog;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.dialog.ModelParametersDialogContent;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractElementObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractPartObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.PartSelectorChildObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.PartSelectorObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerModelLockingManager;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.composites.ISearchableTreeDataProvider;
import de.dorrevia.mtext.workbench.common.composites.TreeSearchComposite;
import de.dorrevia.mtext.workbench.common.dialogs.IFileDialogFilter;
import de.dorrevia.mtext.workbench.common.util.EclipseUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.ui.views.properties.PropertySheet;

@SuppressWarnings("restriction")
public class ContentDesignerPage extends ContentDesignerComposite implements IActionListener, ContentDesignerModelLockingManager.ILockStateListener, ISearchableTreeDataProvider
{
	// ---------------------------------------------------------------------------------------------

	public enum PagePanel
	{	STRUCTURE_TREE
	,	EDITOR
	,	UI_CONTRIBUTOR_EDITOR_GUIDE
	,	UI_CONTRIBUTOR_EDITOR_INPUT
	,	INLINE_FIELD
	};

	// ---------------------------------------------------------------------------------------------

	private ContentDesignerGraphicalEditor    mParentEditor;

	private FormToolkit						  mFormToolkit;

	private TreeViewer                        mStructureTree;
	private TreeSearchComposite               mStructureTreeSearchComposite;
	private ShowTreeSearchAction              mTreeSearchAction;
	private Composite							mTreeParent;
	
	private Composite                         mTreeComposite;

	private EditorInsertModelAction           mEditorInsertModelAction;

	private AbstractElementObject             mRootObject;

	private DataViewProvider                  mDataViewProvider;

	private ContentDesignerEditorStateFlags   mEditorStateFlags = null;

	private ImageHyperlink mResponsiveLayoutTypeHyperlink;

	// ---------------------------------------------------------------------------------------------

	public PropertySheet activatePropertyView()
	{
		// Activates the standard property sheet by its view id. The cast assumes the activated
		// view is a PropertySheet.
		return (PropertySheet) EclipseUtils.activateView("org.eclipse.ui.views.PropertySheet", true);
	}

	// ---------------------------------------------------------------------------------------------

	public ImageHyperlink getResponsiveLayoutTypeHyperlink()
	{
		return mResponsiveLayoutTypeHyperlink;
	}

	// ---------------------------------------------------------------------------------------------

	@Override
	public void showTreeSearchComposite()
	{
		// The search composite is created lazily and reused until compositeSearchTreeClosed()
		// clears the field, so the next call builds a new one.
		if (mStructureTreeSearchComposite == null)
		{
			mStructureTreeSearchComposite = new TreeSearchComposite(mTreeParent, mFormToolkit, mParentEditor.getSite(),
					mStructureTree, this);
			mStructureTreeSearchComposite.setLabelProvider(new TreeSearchableLabelProvider(SWT.NONE, this, mStructureTreeSearchComposite));
			// A deep relayout is needed so the newly added composite gets space in the tree area.
			mStructureTreeSearchComposite.getParent().layout(true, true);
		}
		mStructureTreeSearchComposite.setFocus();
	}

	// ---------------------------------------------------------------------------------------------

	public String getItemLabel(Object item)
	{
		// Items that are not AbstractObject get an empty label, so the search never sees a null
		// label.
		if (item instanceof AbstractObject)
			return ((AbstractObject) item).getLabel(true, true).toString();
		else
			return ""; //$NON-NLS-1$
	}

	// ---------------------------------------------------------------------------------------------

	@Override
	public void compositeSearchTreeClosed()
	{
		// Re-enables the action so the search can be opened again after the composite closes.
		mTreeSearchAction.setEnabled(true);
		mStructureTreeSearchComposite = null;
	}

	// ---------------------------------------------------------------------------------------------

	public boolean isOperationInProgress()
	{
		// mEditorStateFlags starts as null, so it must be set before this is called.
		return mEditorStateFlags.isOperationInProgress();
	}

	// ---------------------------------------------------------------------------------------------

	public ModelParametersDialogContent handleParametersDialog(AbstractPartInstance partInstance, Language language)
	{
		ModelParametersDialog dialog = new ModelParametersDialog(getShell(), partInstance, language);
		// Returns null when the dialog has nothing to show, so callers must handle null. Otherwise
		// the content is built once open() returns, without checking the dialog's return code.
		if (dialog.shouldOpen())
		{
			dialog.open();
			return new ModelParametersDialogContent(dialog);
		}
		return null;
	}

	// ---------------------------------------------------------------------------------------------

	private void handlePartSelectorChildrenVisibilities(PartSelectorChild partSelectorChild)
	{
		Element parent = partSelectorChild.getParent();
		if (parent instanceof PartSelector)
		{
			if (((PartSelector) parent).getConstraint() != null
					&& PartSelectorConstraint.ONE_OF.equals(((PartSelector) parent).getConstraint()))
			{
				AbstractObject elementObject = mRootObject.findByElement(partSelectorChild);
				if (elementObject instanceof PartSelectorChildObject)
				{
					PartSelectorChildObject partSelectorChildElementObject = (PartSelectorChildObject) elementObject;
					if (partSelectorChildElementObject.hasVisibleInstance() && !partSelectorChildElementObject.isMandatory())
					{
						AbstractObject parentObject = elementObject.getParent();
						if (parentObject instanceof PartSelectorObject)
						{
							List<AbstractObject> partSelectorObjectChildren = parentObject.getChildren();
							for (AbstractObject child : partSelectorObjectChildren)
							{
								if (child instanceof PartSelectorChildObject && !child.equals(elementObject))
								{
									PartSelectorChildObject partSelectorChildObject = (PartSelectorChildObject) child;
									if (!partSelectorChildObject.isMandatory())
									{
										Boolean childForsedVisible = ((PartSelectorChildObject) child).isVisible();
										if (childForsedVisible == null && ((PartSelectorChildObject) child).hasVisibleInstance())
											setPartVisibility((PartSelectorChildObject) child, false);
										else if (childForsedVisible != null && Boolean.TRUE.equals(childForsedVisible))
											setPartVisibility((PartSelectorChildObject) child, null);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	// ---------------------------------------------------------------------------------------------

	private void handlePartSelectorConstraintChanged(PartSelector partSelector)
	{
		if (partSelector.getConstraint() != null && PartSelectorConstraint.ONE_OF.equals(partSelector.getConstraint()))
		{
			AbstractObject elementObject = mRootObject.findByElement(partSelector);
			if (elementObject instanceof PartSelectorObject)
			{
				PartSelectorObject partSelectorObject = (PartSelectorObject) elementObject;
				List<AbstractObject> partSelectorObjectChildren = partSelectorObject.getChildren();
				
				boolean selectorChildSelected = false;
				for (AbstractObject child : partSelectorObjectChildren)
				{
					if (child instanceof PartSelectorChildObject)
					{
						PartSelectorChildObject partSelectorChildObject = (PartSelectorChildObject) child;
						if (!partSelectorChildObject.isMandatory())
						{
							Boolean childForsedVisible = ((PartSelectorChildObject) child).isVisible();
							if (childForsedVisible == null && ((PartSelectorChildObject) child).hasVisibleInstance())
							{
								// The first match only sets the flag, so that child keeps its
								// visibility.
								if(selectorChildSelected)
									setPartVisibility((PartSelectorChildObject) child, false);
								else
									selectorChildSelected = true;
							}
							else if (childForsedVisible != null && Boolean.TRUE.equals(childForsedVisible))
								setPartVisibility((PartSelectorChildObject) child, null);
						}
					}
				}
			}
		}
	}

	// ---------------------------------------------------------------------------------------------

	void testCaseManagerChanged()
	{
		mDataViewProvider.testCaseManagerChanged();
	}

	// ---------------------------------------------------------------------------------------------

	public void handleNewConstantCreated()
	{
		RootPart rootPart = getRoot().getRootPart();
		Iterable<StyleCollection> defaultStyles = rootPart.getDefaultStyles();
		// Only the first default style collection is reported as modified. If the styles are not a
		// List, or the list is empty, nothing is reported.
		if(defaultStyles instanceof List<?>) {
			List<StyleCollection> stylesList = (List<StyleCollection>) defaultStyles;
			if(!stylesList.isEmpty()) {
				StyleCollection styleCollection = stylesList.get(0);
				mParentEditor.contentModified(styleCollection);
			}
		}

	}


	// ---------------------------------------------------------------------------------------------

	private Map<IFile, List<PartRef>> getFilePartRefMap()
	{
		return getContentDesigner().getFilePartRefMap();
	}

	// ---------------------------------------------------------------------------------------------

	private Map<Element, AbstractPartObject.PartObjectType> getPartElementTypes()
	{
		return getContentDesigner().getPartElementTypes();
	}

	// ---------------------------------------------------------------------------------------------

	public static class ValidationManagerContext implements Context
	{
		private final ContentDesignerValidationManager mManager;

		// -----------------------------------------------------------------------------------------

		public ValidationManagerContext(ContentDesignerValidationManager manager)
		{
			mManager = manager;
		}

		// -----------------------------------------------------------------------------------------

		public boolean hasValidationError(DataNode dataNode)
		{
			// Reading the value while a validator is pushed is what validates a node that has not
			// been checked yet. The pop in the finally keeps push and pop balanced if getValue
			// throws.
			if (!mManager.isValidated(dataNode))
			{
				mManager.pushValidator();
				try
				{
					dataNode.getValue();
				}
				finally
				{
					mManager.popValidator();
				}
			}
			return mManager.hasValidationError(dataNode);
		}

		// -----------------------------------------------------------------------------------------

		public String getErrorMessage(DataNode dataNode)
		{
			DataValidator.Error error = mManager.getValidator().getError(dataNode);
			return error != null ? error.getMessage() : null;
		}
	}

	// ---------------------------------------------------------------------------------------------

	public static class SimpleActionToolItem extends ToolItem
	{
		Action			action;

		/**
		 * Left empty because SWT refuses subclasses of its widgets unless checkSubclass is
		 * overridden.
		 */
		protected void checkSubclass()
		{
		};

		public SimpleActionToolItem(ToolBar parent, int style)
		{
			super(parent, style);
		}

		public void setupAction(final Action a)
		{
			action = a;
			addSelectionListener(new SelectionListener()
			{
				public void widgetSelected(SelectionEvent e)
				{
					// SWT sends a selection event to the radio item being deselected as well as to
					// the newly selected one. Only the item that ends up selected runs the action.
					if (!action.isEnabled())
						return;

					int style = action.getStyle();
					if (style == IAction.AS_RADIO_BUTTON)
					{
						if (!((SimpleActionToolItem) e.widget).getSelection())
							return; // don't run action
					}
					action.run();
				}

				public void widgetDefaultSelected(SelectionEvent e)
				{
				}

			});
		}
	}

	// ---------------------------------------------------------------------------------------------

	private static class ExceptionCollector extends ContextExceptionCollector implements PriorityExceptionHandler
	{
		public ExceptionCollector()
		{
		}
	} // class ExceptionCollector

	// ---------------------------------------------------------------------------------------------

	private class DropListener implements IContentDesignerDNDResultListener, IContentDesignerDNDValidator
	{
		@Override
		public boolean eventOccured(Element targetElement, int location, IFile file)
		{
			// validateDrop rejects a null target before this runs. Any location other than ON,
			// BEFORE or AFTER yields null here.
			Element parent = getDNDTargetElement(targetElement, location);

			// -1 is passed both for LOCATION_ON and when the position would fall past the last
			// child. For example, with three children, dropping after the child at index 2 gives
			// 3, which is at least size 3, so -1 is used.
			int index = -1;

			if(location != ViewerDropAdapter.LOCATION_ON) {
				index = parent.getChildElementIndex(targetElement);
				if(ViewerDropAdapter.LOCATION_AFTER == location) {
					++index;
					if(index >= parent.getChildren().size()) {
						index = -1;
					}
				}
			}

			mEditorInsertModelAction.run(file, parent, index);

			return true;
		}

		// -----------------------------------------------------------------------------------------

		@Override
		public boolean elementDropped(AbstractObject[] objects, Object target, int operation, int position)
		{
			try
			{
				// The drop counts as a move only for DND.DROP_MOVE. Every other operation is
				// passed as a non-move.
				getController().pasteOperation(objects, target, position, DND.DROP_MOVE == operation);
			}
			catch (OperationFailedException e)
			{
				CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
				return false;
			}
			return true;
		}

		// -----------------------------------------------------------------------------------------

		@Override
		public boolean isReadOnly()
		{
			return getController().isReadOnly();
		}

		// -----------------------------------------------------------------------------------------

		@Override
		public boolean validateDrop(Element targetElement, int location, IFile file)
		{
			// A read-only controller rejects every drop before the file type or target is
			// examined.
			if(getController().isReadOnly()) {
				return false;
			}

			final WorkbenchResourceType resourceType = WorkbenchResourceType.getResourceType(file);
			if(!WorkbenchResourceType.TONIC_MODEL.equals(resourceType))
			{
				return false;
			}

			Element dndElement = getDNDTargetElement(targetElement, location);
			if(dndElement == null)
			{
				return false;
			}
			// Only the model class belonging to the drop parent is allowed, so the file filter
			// accepts only models that fit that parent.
			Class modelClassByParent = getModelClassByParent(dndElement);
			List<Class> allowedModelClasses = new ArrayList<Class>(Arrays.asList(modelClassByParent));

			final Shell shell = mStructureTree.getControl().getShell();
			final ContentDesigner editor = mParentEditor.getParentEditor();

			final InsertActionHelper helper = new InsertActionHelper(editor, shell, allowedModelClasses);
			final IFileDialogFilter modelDialogFilter = helper.createModelDialogFilter();

			if(!modelDialogFilter.accept(file))
			{
				return false;
			}


			return true;
		}

		private Element getDNDTargetElement(Element targetElement, int location) {
			Element result = null;

			if(location == ViewerDropAdapter.LOCATION_ON) {
				result = targetElement;
			} else if(location == ViewerDropAdapter.LOCATION_BEFORE || location == ViewerDropAdapter.LOCATION_AFTER) {
				result = targetElement.getParent();
			}

			return result;
		}

	} // class DropListener

	// ---------------------------------------------------------------------------------------------

	public enum ContextType {
		EDITOR,
		TREE,
		GLOBAL
	}

	// ---------------------------------------------------------------------------------------------

	private class ContentDesignerTaskRunner implements Runnable {
		private List<Runnable> mRunnables = new ArrayList<>();

		private boolean mExecuted = false;

		@Override
		public void run() {
			// Set before anything is posted, so isExecuted() is true even if posting fails. It
			// only means run() was called, not that the runnables have finished.
			mExecuted = true;
			try {
				// Every step is posted with asyncExec, so the runnables run later on the UI thread
				// in posting order, between the redraw-off and redraw-on steps. The tree therefore
				// repaints once after all of them, not after each one.
				Display.getDefault().asyncExec(new Runnable() {public void run() {mTreeComposite.setRedraw(false);}});
				for(Runnable runnable : mRunnables) {
					Display.getDefault().asyncExec(runnable);
				}
			} finally {
				Display.getDefault().asyncExec(new Runnable() {public void run() {mTreeComposite.setRedraw(true);}});
			}
		}

		public void addRunnable(Runnable runnable) {
			mRunnables.add(runnable);
		}

		public boolean isExecuted() {
			return mExecuted;
		}
	}

	// ---------------------------------------------------------------------------------------------

	private class ContentDesignerPageMarkerUpdateInfoHandler extends AbstractControllerEventListener {

		private boolean mMarkerWarningShown = false;

		@Override
		public void editorAction(ActionCode actionCode, Object data)
		{
			switch(actionCode) {
				case CONTENT_CHANGED: {
					// The status-line notice is shown once per series of content changes, not on
					// every change.
					if(!mMarkerWarningShown) {
						showMarkerUpdateInfo();
						mMarkerWarningShown = true;
					}
					break;
				}
				default: {
					break;
				}
			}
			// The superclass always receives the event, whatever the action code.
			super.editorAction(actionCode, data);
		}

		public void reformattingFinished(boolean complete)
		{
			// The notice is cleared only after a complete reformat. An incomplete one leaves it in
			// place and keeps the flag set.
			if(complete && mMarkerWarningShown) {
				hideMarkerUpdateInfo();
				mMarkerWarningShown = false;
			}
		}

		private void showMarkerUpdateInfo()
		{
			final IStatusLineManager statusLineManager = getContentDesigner().getEditorSite().getActionBars().getStatusLineManager();
			statusLineManager.setMessage(Messages.getString("ContentDesignerController.MarkersNotUpdated")); //$NON-NLS-1$
		}

		private void hideMarkerUpdateInfo() {
			final IStatusLineManager statusLineManager = getContentDesigner().getEditorSite().getActionBars().getStatusLineManager();
			statusLineManager.setMessage(null);
		}
	} // class ContentDesignerPageMarkerUpdateInfoHandler

	// ---------------------------------------------------------------------------------------------

} // class ContentDesignerPage
