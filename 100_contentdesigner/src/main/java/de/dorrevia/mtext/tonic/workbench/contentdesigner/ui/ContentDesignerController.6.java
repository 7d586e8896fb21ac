package de.dorrevia.mtext.tonic.workbench.contentdesigner.ui;

import de.dorrevia.mtext.tonic.data.DesignModeContext;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.Column;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.ForceLoadReferenceResourcesContext;
import de.dorrevia.mtext.tonic.dom.INoteContainer;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementOperator;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.OperationContext;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.PartInstanceIndex;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.style.StyleCollection;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.editor.controller.ActionStateManager;
import de.dorrevia.mtext.tonic.editor.controller.Controller;
import de.dorrevia.mtext.tonic.editor.controller.ResponsiveReformatHandler;
import de.dorrevia.mtext.tonic.editor.controller.UndoManager;
import de.dorrevia.mtext.tonic.editor.controller.ViewFinder;
import de.dorrevia.mtext.tonic.exception.PriorityExceptionHandler;
import de.dorrevia.mtext.tonic.format.FormatterFactory;
import de.dorrevia.mtext.tonic.module.DialogCode;
import de.dorrevia.mtext.tonic.responsive.MediaQuery;
import de.dorrevia.mtext.tonic.responsive.ResponsiveLayout;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionCollector;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.swt.EditorContentRenderer;
import de.dorrevia.mtext.tonic.ui.common.ActionManager;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.propgroup.FormatterStyleProperties;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.dialog.ModelParametersDialogContent;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerDOMUtils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerPage;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ModelEditingTemplatesManager;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractElementObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.LanguageListSelectionDialog;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.OperationExecutor;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.DefaultStyleCollectionObject;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.wizards.IWizardDescriptor;

public class ContentDesignerController extends Controller implements OperationExecutor
{
	/**
	 * Pushed as the ContextExceptionHandler while the root is instantiated after a model
	 * insertion, so the handler also implements PriorityExceptionHandler.
	 */
	private static class ExceptionCollector extends ContextExceptionCollector implements
			PriorityExceptionHandler
	{
	}
	
	/*
	 * The content designer which is part of this controller
	 */
	private ContentDesigner mContentDesigner;

	/*
	 * Contains the cached DefaultStyles Resource Objects per style collection
	 */
	private Map<StyleCollection, DefaultStyleCollectionObject> mDefaultStylesResourceObjectMap = new HashMap<StyleCollection, DefaultStyleCollectionObject>();

	/*
	 * Manages the lock state of parts, elements and files.
	 */
	private ContentDesignerModelLockingManager mModelLockingManager;

	/**
	 * Checked by needReformat so that a width change seen during formatting does not trigger
	 * another reformat.
	 */
	private boolean mFormattingInProgress = false;
	private IPropertyChangeListener mPropertyChangeListener;

	private ModelEditingTemplatesManager mModelEditingTemplatesManager;
	private MultipleEditorUIContributionOperationHandler mMultipleEditorUIContributionOperationHandler;

	/**
	 * Returns silently when the designer has no current file. With no project languages, the user
	 * may run the project wizard, and the languages are read again after OK. If the wizard is not
	 * registered, the empty list goes on to the selection dialog.
	 */
	public void insertTranslations(Element element) throws OperationFailedException
	{
		// check for existing project languages
		IFile currentFile = mContentDesigner.getCurrentFile();
		if (currentFile == null)
		{
			return;
		}
		List<Locale> projectLanguages = CommonPlugin.getInstance().getProjectLanguages(
				currentFile.getProject());
		Shell shell = mContentDesigner.getDesignerPage().getShell();
		if (projectLanguages.isEmpty())
		{
			if (!CommonPlugin.questionYesNoMessage(shell, Messages.getString("AddTranslations.NoLanguagesTitle"), //$NON-NLS-1$
					Messages.getString("AddTranslations.NoLanguagesMessage") //$NON-NLS-1$
			))
			{
				return;
			}
			IWizardDescriptor descriptor = PlatformUI.getWorkbench().getNewWizardRegistry()
					.findWizard("de.dorrevia.mtext.workbench.project.wizard1"); //$NON-NLS-1$
			if (descriptor != null)
			{
				IWorkbenchWizard wizard;
				try
				{
					wizard = descriptor.createWizard();
				}
				catch (CoreException e)
				{
					// A wizard that cannot be created is reported as an OperationFailedException,
					// carrying only the localized message.
					throw new OperationFailedException(e.getLocalizedMessage());
				}
				wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(currentFile
						.getProject()));
				WizardDialog wd = new WizardDialog(shell, wizard);
				wd.setTitle(wizard.getWindowTitle());
				if (wd.open() != Window.OK) // wizard was canceled
				{
					return;
				}
				projectLanguages = CommonPlugin.getInstance().getProjectLanguages(
						currentFile.getProject());
			}
		}
		// Each Locale is passed through its toString form, so Locale.GERMANY becomes "de_DE".
		Language[] languages = new Language[projectLanguages.size()];
		for (int i = 0; i < languages.length; i++)
		{
			languages[i] = Language.fromString(projectLanguages.get(i).toString());
		}
		LanguageListSelectionDialog selectionDialog = new LanguageListSelectionDialog(shell,
				Messages.getString("AddTranslations.SelectLanguagesTitle"), //$NON-NLS-1$
				Messages.getString("AddTranslations.SelectLanguagesMessage"), languages); //$NON-NLS-1$
		if (selectionDialog.open() == Window.OK)
		{
			Language[] selected = selectionDialog.getResult();
			if (selected.length > 0)
			{
				// Inserted paragraphs get the "TRANSLATE: " prefix. A null operation means nothing
				// was inserted, and the user is told so instead.
				ElementOperator.InsertTranslationsResult insertionResult = getElementOperator().insertTranslations(
						element, "TRANSLATE: ", selected); //$NON-NLS-1$
				Operation op = insertionResult.getOperation();
				if (op != null)
				{
					executeOperation(op);
					String message;
					int count = insertionResult.getModifiedParagraphs();
					// Exactly one paragraph uses the singular message. Every other count,
					// including zero, is formatted into the plural one.
					if (count == 1)
					{
						message = Messages.getString("AddTranslations.Completed1Paragraph"); //$NON-NLS-1$
					}
					else
					{
						message = MessageFormat.format(Messages.getString("AddTranslations.CompletedMoreParagraphs"), //$NON-NLS-1$
								Integer.valueOf(count) );
					}
					CommonPlugin.displayMessage(shell, Messages.getString("AddTranslations.CompletedTitle"), //$NON-NLS-1$
							message				
					);
				}
				else
				{
					CommonPlugin.displayMessage(shell, Messages.getString("AddTranslations.NoTranslationAddedTitle"), //$NON-NLS-1$
							Messages.getString("AddTranslations.NoTranslationAddedMessage") //$NON-NLS-1$
					);
				}
			}
		}
	}

	public void insertTableColumn(Table parent, Column selectedColumn, boolean after)
			throws OperationFailedException
	{
		Operation operation = getElementOperator().insertColumn(parent, selectedColumn, after,
				getCurrentInstance());
		executeOperation(operation);
	}

	public void deriveTableColumns(Table table) throws OperationFailedException
	{
		Operation operation = getElementOperator().deriveTableColumns(table, getCurrentInstance());
		executeOperation(operation);
	}
	
	public void deleteColumn(Column selectedColumn, boolean deleteCells)
			throws OperationFailedException
	{
		Operation operation = getElementOperator().deleteColumn(selectedColumn, deleteCells,
				getCurrentInstance());
		executeOperation(operation);
	}

	@Override
	public void moveElements(boolean moveUp, List<Element> elements)
			throws OperationFailedException
	{
		// Only the first element is inspected. If it is a Column, only that column moves, and its
		// cells stay in place.
		if (!elements.isEmpty() && elements.get(0) instanceof Column)
		{
			moveColumn(moveUp, (Column) elements.get(0), false);
		}
		else
		{
			super.moveElements(moveUp, elements);
		}
	}

	public void moveColumn(boolean moveUp, Column column, boolean moveCells)
			throws OperationFailedException
	{
		Operation moveColumnOperation = getElementOperator().moveColumn(column, moveUp, moveCells,
				getCurrentInstance());
		executeOperation(moveColumnOperation);
	}

	public void insertNoteContainer(Section section, INoteContainer noteContainer)
			throws OperationFailedException
	{
		Operation insertNoteContainerOperation = getElementOperator().insertNoteContainer(section,
				noteContainer);
		executeOperation(insertNoteContainerOperation);
	}

	protected boolean handleFormattingErrors()
	{
		return false;
	}

	public void handleMultiReferencedModel(List<PartRef> partRefs)
	{
		// The contexts are popped in reverse push order. Reformatting and the tree reload happen
		// only after both are removed.
		ContextRegistry.getInstance().push(ForceLoadReferenceResourcesContext.class,
				new ForceLoadReferenceResourcesContext(partRefs));
		ContextRegistry.getInstance().push(DesignModeContext.class,
				mContentDesigner.getDesignerPage().createInstantiateListener());
		try
		{
			reinstantiateDocument();
		}
		finally
		{
			ContextRegistry.getInstance().pop(DesignModeContext.class);
			ContextRegistry.getInstance().pop(ForceLoadReferenceResourcesContext.class);
		}
		reformatDocument(true);
		// structure tree
		mContentDesigner.getDesignerPage().reloadStructureTree(null);
	}

	public boolean isPartLocked(AbstractPart abstractPart)
	{
		return mModelLockingManager.isPartLocked(abstractPart);
	}

	public boolean isElementLocked(Element element)
	{
		return mModelLockingManager.isElementLocked(element);
	}

	/**
	 * A style collection that has no cached object, or whose object has no referenced file, counts
	 * as unlocked.
	 */
	public boolean isDefaultStyleCollectionLocked(StyleCollection defaultStyleCollection)
	{
		DefaultStyleCollectionObject defaultStyleCollectionObject = mDefaultStylesResourceObjectMap
				.get(defaultStyleCollection);
		if (defaultStyleCollectionObject != null)
		{
			IFile referencedFile = defaultStyleCollectionObject.getReferencedFile();
			if (referencedFile != null)
			{
				return mModelLockingManager.isFileLocked(referencedFile);
			}
		}
		return false;
	}

	public void changeModelsLockState()
	{
		mModelLockingManager.changeModelsLockState();
	}

	public ContentDesignerModelLockingManager getModelLockingManager()
	{
		return mModelLockingManager;
	}

	protected void updateEditActionsState()
	{
		((ContentDesignerActionStateManager) mActionManager).updateEditActionsState();
	}

	protected ActionStateManager createActionStateManager(ActionManager actionManager)
	{
		return new ContentDesignerActionStateManager(actionManager, this);
	}

	/**
	 * An index of -1 appends the listener. Any other value inserts it at that position.
	 */
	public void addLockStateListener(ContentDesignerModelLockingManager.ILockStateListener lockStateListener, int index)
	{
		if (index == -1)
		{
			getModelLockingManager().addLockStateListener(lockStateListener);
		}
		else
		{
			getModelLockingManager().addLockStateListener(lockStateListener, index);
		}
	}

	public void removeLockStateListener(ContentDesignerModelLockingManager.ILockStateListener lockStateListener)
	{
		getModelLockingManager().removeLockStateListener(lockStateListener);
	}

	protected void placeCaret()
	{
		setCaretPosition(getCaret().getPosition(), mTextSelectionHandler.isSelected());
	}

	/**
	 * Does nothing when there is no undo. After undoing, the page is told which resources the
	 * undone step affected.
	 */
	protected void handleUndo()
	{
		if (mUndoManager.hasUndo())
		{
			UndoManager.OperationInfo undo = mUndoManager.popUndo();
			executeUndoRedo(undo, true);
			getContentDesigner().getDesignerPage().setUndoAffectedResources(undo, mUndoManager);
		}
	}

	/**
	 * Collects the location URIs of the files behind the part references that enclose changed
	 * elements. Changed elements outside a part reference, or without a resolvable file, are
	 * skipped. Without an OperationContext the result is an empty set.
	 */
	public Set<String> getAffectedRefResources()
	{
		OperationContext operationContext = (OperationContext) ContextRegistry.getInstance().get(
				OperationContext.class);
		Set<String> resources = new HashSet<String>();
		if (operationContext == null)
		{
			return resources;
		}
		for (Element element : operationContext.getChangedElements())
		{
			PartRef parentPartRef = ElementFinder.getParentPartRef(element);
			if (parentPartRef != null)
			{
				IFile file = ContentDesignerDOMUtils.findFile(parentPartRef,
						getContentDesigner());
				if (file != null)
				{
					String path = file.getLocationURI().toString();
					if (!resources.contains(path))
					{
						resources.add(path);
					}
				}
			}
		}
		return resources;
	}

	public void showDialog(DialogCode code, Object parameter)
	{
		showDialog(code, parameter, null);
	}

	/**
	 * Calls the onDocumentSaved method of the super class
	 */
	public void onSave()
	{
		super.onDocumentSaved();
	}

	public ResponsiveReformatHandler createResponsiveReformatHandler()
	{
		return new ResponsiveReformatHandler()
		{
			private boolean mFillEmptyContainers = false;
			private List<MediaQuery> mSizes = new ArrayList<MediaQuery>();

			// Records each page's media query before reformatting, then compares it with the query
			// at the same index afterwards. Empty regions are filled and the tree is reloaded only
			// when some page changed its layout.
			@SuppressWarnings("unchecked")
			public void handleReformat()
			{
				if (mFillEmptyContainers)
				{
					getFormatter().getConfiguration().isResponsivePageMode();
					DocumentView documentView = getDocumentView();
					if (documentView != null)
					{
						for (PageView pageView : (List<PageView>) documentView.getChildren())
						{
							ResponsiveLayout responsiveLayout = (ResponsiveLayout) pageView
									.getProperty(FormatterStyleProperties.RESPONSIVE_PAGE_LAYOUT);
							mSizes.add(responsiveLayout.getMediaQuery());
						}
					}
					// reformat entire document
					reformatDocument(true);
					Boolean fill = false;
					documentView = getDocumentView();
					if (documentView != null)
					{
						int i = 0;
						for (PageView pageView : (List<PageView>) documentView.getChildren())
						{
							ResponsiveLayout responsiveLayout = (ResponsiveLayout) pageView
									.getProperty(FormatterStyleProperties.RESPONSIVE_PAGE_LAYOUT);
							if (mSizes.get(i) != responsiveLayout.getMediaQuery())
							{
								fill = true;
								mSizes.clear();
								break;
							}
							i++;
						}
					}
					if (fill)
					{
						// fill responsive page containers in pageViews
						fillEmptyRegions((Element) getDocument(), true);
						// structure tree
						getContentDesigner().getDesignerPage().reloadStructureTree(null);
					}
				}
			}

			// Only in responsive page mode, and never while formatting is in progress. The first
			// page's width is compared with the available width in mpt; for example, 600000
			// against 500000 requests a reformat. The flag set here decides whether handleReformat
			// does any work.
			public boolean needReformat(int avaiableContentWidthMpt)
			{
				if (!mFormattingInProgress && getFormatterConfiguration().isResponsivePageMode())
				{
					PageView pageView = (PageView) ViewFinder.findFirstView(
							getDocumentView(), PageView.class);
					if (pageView != null
							&& pageView.getSize().getX() != avaiableContentWidthMpt)
					{
						mFillEmptyContainers = true;
						return true;
					}
				}
				mFillEmptyContainers = false;
				return false;
			}

		};
	}

	public EditorContentRenderer.ContentDesignerResponsiveContentSizeProvider getResponsiveContentSizeProvider()
	{
		return ((ContentDesignerEditorContentRenderer) mRenderer)
				.getResponsiveContentSizeProvider();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * de.dorrevia.mtext.tonic.editor.controller.Controller#fireInstantiationFinished()
	 */
	@Override
	public void fireInstantiationFinished()
	{
		super.fireInstantiationFinished();
	}

	protected void registerResourceLoadListeners(FormatterFactory formatterFactory)
	{
	}
	
	protected void updateValidationStateOnLoad(Document document)
	{
		// nothing here
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see de.dorrevia.mtext.tonic.editor.controller.Controller#dispose()
	 */
	@Override
	public void dispose()
	{
		// The preference listener is removed before the superclass disposes. Clearing the field
		// makes a second dispose skip this block.
		if (mPropertyChangeListener != null)
		{
			IPreferenceStore prefs = ContentDesignerPlugin.getDefault().getPreferenceStore();
			prefs.removePropertyChangeListener(mPropertyChangeListener);
			mPropertyChangeListener = null;
		}
		super.dispose();
	}

	/**
	 * Builds one composite step from an optional deletion and the insertion. The empty composite
	 * is executed quietly first. Each child is then run only if it has not already been executed,
	 * so prepared operations are never applied twice.
	 */
	public void insertModel(PartRef partRef, Element parent, int index)
	{
		Operation deleteOperation = createInsertElementDeletionOperation(partRef);
		Operation insertOperation = createInsertElementOperation(partRef, parent, index);
		// The after position is taken from the insertion if it is itself a composite. Otherwise it
		// comes from quietly executing it.
		TreePosition after = (insertOperation instanceof ComplexOperation ? ((ComplexOperation) insertOperation)
				.getAfterPosition() : null);
		ComplexOperation operation = new ComplexOperation(false);
		operation.setInstantiate(true);
		executeOperationQuietly(operation);
		if (deleteOperation != null)
		{
			if (!((AbstractOperation) deleteOperation).isExecuted())
			{
				executeOperationQuietly(deleteOperation);
			}
			operation.addOperation(deleteOperation);
		}
		if (!((AbstractOperation) insertOperation).isExecuted())
		{
			TreePosition afterInsertion = executeOperationQuietly(insertOperation);
			after = (after == null ? afterInsertion : after);
		}
		operation.addOperation(insertOperation);
		operation.setAfterPosition(after);
		ContentDesignerPage designerPage = mContentDesigner.getDesignerPage();
		AbstractElementObject rootObject = designerPage.getRootObject();
		Root root = designerPage.getRoot();
		AbstractElementObject changedElementObj = (AbstractElementObject) rootObject
				.findByElement(parent);
		getContentDesigner().contentModified(root, changedElementObj);
		// create and show the dialog for model parameters
		handleModelInsertionDialog(partRef, operation, changedElementObj);
	}

	/**
	 * Run the dialog for model parameter settings and handle user interaction
	 * @param partRef new inserted part reference 
	 * @param performedOperation the operation that has been performed for inserting this part reference
	 * @param objectForUpdate the edit object that has to be updated if user cancels dialog or <b>null</b>
	 */
	private void handleModelInsertionDialog(PartRef partRef, Operation performedOperation, AbstractElementObject objectForUpdate)
	{
		// Instantiation runs with an ExceptionCollector on the context stack. The pop is in
		// finally so the registry stays balanced even if instantiate throws.
		Root root = getRoot().getRoot();
		ContextRegistry.getInstance().push(ContextExceptionHandler.class,
				new ExceptionCollector());
		try
		{
			root.instantiate();
		}
		finally
		{
			ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
		}
		ComplexOperation operation;
		if (performedOperation instanceof ComplexOperation)
		{
			operation = (ComplexOperation) performedOperation;
		}
		else
		{
			operation = new ComplexOperation(false);
			operation.setInstantiate(true);
			executeOperationQuietly(operation);
			operation.addOperation(performedOperation);
		}
		// find part instance
		AbstractPartInstance partInstance = null;
		// The first instance registered for this reference is used. The dialog receives null when
		// there is no index or the list is empty.
		PartInstanceIndex partInstanceIndex = partRef.getPartInstanceIndex();
		if (partInstanceIndex != null)
		{
			List<AbstractPartInstance> modelInstances = partInstanceIndex
					.getPartInstanceList(partRef);
			if (!modelInstances.isEmpty())
			{
				partInstance = modelInstances.get(0);
			}
		}
		ModelParametersDialogContent dialogContent = mContentDesigner.getDesignerPage()
				.handleParametersDialog(partInstance, mContentDesigner.getLanguage());
		int dialogResult = -1;
		if (dialogContent != null)
		{
			dialogResult = dialogContent.getDialogResult();
		}
		// A result of -1 means no dialog content was returned. It takes the same path as OK, but
		// without a set operation. Only CANCEL reverts the insertion; other results do nothing
		// here.
		if (dialogResult != Window.OK && dialogResult != -1)
		{
			if (dialogResult == Window.CANCEL)
			{
				try
				{
					// Undo runs against the whole document. The root is then instantiated again so
					// the part instances match the reverted tree.
					operation.undo((Element) mDocument);
					if (objectForUpdate != null)
					{
						getContentDesigner().contentModified(root, objectForUpdate);
					}
					ContextRegistry.getInstance().push(ContextExceptionHandler.class,
							new ExceptionCollector());
					try
					{
						root.instantiate();
					}
					finally
					{
						ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
					}
				}
				catch (OperationFailedException e)
				{
					CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
				}
			}
		}
		else
		{
			// The parameter changes are executed quietly and added to the same composite, so one
			// undo step reverts both the insertion and the parameter values.
			if (dialogResult == Window.OK && dialogContent != null)
			{
				Operation setOperation = dialogContent.getSetOperation();
				executeOperationQuietly(setOperation);
				operation.addOperation(setOperation);
			}
			// The composite is registered only after it has already been executed. The
			// before/after events wrap the registration, and finally guarantees the after event
			// even when registration throws.
			fireBeforeOperationExecute();
			try
			{
				addExecutedOperation(operation, operation.getAfterPosition());
			}
			finally
			{
				fireAfterOperationExecute();
			}
		}
	}

	public ModelEditingTemplatesManager getModelEditingTemplatesManager()
	{
		return mModelEditingTemplatesManager;
	}

	/**
	 * Returns the action state manager of the content designer.
	 * @return the action state manager of the content designer
	 */
	@Override
	public ContentDesignerActionStateManager getActionManager()
	{
		return (ContentDesignerActionStateManager) mActionManager;
	}

	/**
	 * Created lazily on first request and reused afterwards.
	 */
	public MultipleEditorUIContributionOperationHandler getMultipleEditorUIContributionOperationHandler()
	{
		if (mMultipleEditorUIContributionOperationHandler == null)
		{
			mMultipleEditorUIContributionOperationHandler = new MultipleEditorUIContributionOperationHandler();
		}
		return mMultipleEditorUIContributionOperationHandler;
	}
}
