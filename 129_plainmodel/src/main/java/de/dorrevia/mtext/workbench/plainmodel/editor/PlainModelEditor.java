/*
 * Multi-page editor for plain model files that keeps a visual page, a source text page, a metadata
 * page and an overview page consistent with one shared text document. Edits on either side only
 * set out-of-sync flags, and each page is brought up to date when it becomes active, or when a
 * delayed task queued on DelayedExecuteScheduler runs. The syntax tree is rebuilt from the source
 * text and merged into the existing tree, and each rebuild re-runs plain-model validation to
 * update the content description. On save, invalid content can have its .MODEL header rewritten,
 * and the file is then reopened in its default editor.
 */
package de.dorrevia.mtext.workbench.plainmodel.editor;

import de.dorrevia.mtext.editor.model.AbstractMTextDocumentSyntaxHandler;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.MTextDocumentSyntaxParser;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.MTextModelSingletonType;
import de.dorrevia.mtext.editor.model.MTextModelType;
import de.dorrevia.mtext.format.datamapping.MetadataNode;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.source.ISourceCodeListener;
import de.dorrevia.mtext.util.source.SingleLineSourceSnippet;
import de.dorrevia.mtext.util.source.SourceCodeEvent;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.DelayedExecuteScheduler;
import de.dorrevia.mtext.workbench.common.DocumentReader;
import de.dorrevia.mtext.workbench.common.editor.ITextFrameContentEditorInput;
import de.dorrevia.mtext.workbench.common.editor.MTextDesignerEditor;
import de.dorrevia.mtext.workbench.common.editor.MTextSourceEditor;
import de.dorrevia.mtext.workbench.common.property.ModelProperties;
import de.dorrevia.mtext.workbench.common.property.ModelPropertyChangeAdapter;
import de.dorrevia.mtext.workbench.common.property.ModelPropertyChangeListener;
import de.dorrevia.mtext.workbench.common.property.Scenario;
import de.dorrevia.mtext.workbench.common.property.ScenariosModel;
import de.dorrevia.mtext.workbench.common.provider.CommonResourceChangeListener;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.syntax.AtomModelSyntax;
import de.dorrevia.mtext.workbench.common.syntax.DocumentSourceCode;
import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;
import de.dorrevia.mtext.workbench.common.syntax.MTextSyntaxTreeFactory;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;
import de.dorrevia.mtext.workbench.common.views.IDataBindingScenarioProvider;
import de.dorrevia.mtext.workbench.datadictionary.overview.ITestDocumentChangeListener;
import de.dorrevia.mtext.workbench.datamapping.editors.metadata.MetadataEditor;
import de.dorrevia.mtext.workbench.modeldesigner.editor.AbstractModelDataBindingScenarioProvider;
import de.dorrevia.mtext.workbench.plainmodel.Messages;
import de.dorrevia.mtext.workbench.plainmodel.PlainModelValidation;
import de.dorrevia.mtext.workbench.plainmodel.PlainModelValidationResult;

import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.texteditor.IDocumentProvider;

/**
 * Multi page editor for plain models.
 */
public class PlainModelEditor
	extends MTextDesignerEditor
{
	/**
	 * Returned unchanged by getEditorUserObjects.
	 */
	private static final int USER_OBJECTS = 204;

	/**
	 * Page indexes follow the order in which createPages adds pages for a workspace file: visual,
	 * source, metadata, overview.
	 */
	private static final int OVERVIEW_PAGE = 3;
	private static final int SOURCE_EDITOR_PAGE = 1;
	private static final int VISUAL_EDITOR_PAGE = 0;

	private PlainModelVisualEditor mVisualEditor;
	private DocumentSourceCode mSourceCode;
	private OverviewPage mOverviewPage;
	private final Runnable mRefreshRunnable = createRefreshRunnable();
	/**
	 * Set whenever the source text or model properties change; the visual page reloads from the
	 * text only when this is true.
	 */
	private boolean mVisualEditorOutOfSync;
	/**
	 * Set when the visual editor changes content; the source page pulls the visual editor's text
	 * only when this is true.
	 */
	private boolean mSourceEditorOutOfSync;
	/**
	 * True while the syntax tree lags behind the text; recreateModel clears it, and the overview
	 * page checks it before refreshing.
	 */
	private boolean mSourceBaseModified;
	/**
	 * Nesting counter rather than a flag, so nested beginUpdate/endUpdate pairs stay balanced;
	 * while it is above zero, source change events are ignored.
	 */
	private int mUpdating;
	private ModelProperties mModelProperties;
	private ModelPropertyChangeListener mModelPropertyChangeListener;
	/**
	 * False for text-frame inputs, whose source editor is never added as a page; validate then
	 * skips its check and dialog.
	 */
	private boolean mSourcePageVisible;
	private TestDocumentChangeListener mTestDocumentChangeListener = new TestDocumentChangeListener();
	private MetadataEditor mMetadataPage;
	private int mMetadataPageIndex;
	private TestDataBindingScenarioProvider mScenarioProvider;

	/**
	 * Outcome of the save-time check: OK saves as is, CANCEL aborts the save, MODIFY and
	 * MODIFY_PLAIN rewrite the model header with the normal or plain type.
	 */
	private enum ValidationResult {
		OK, CANCEL, MODIFY, MODIFY_PLAIN
	};
	
	/**
	 * The listener is registered here, before any input is set, and is removed in dispose.
	 */
	public PlainModelEditor()
	{
		ResourcesPlugin.getWorkspace().addResourceChangeListener(mTestDocumentChangeListener);
	}

	/**
	 * Refreshes the model and flags the visual page out of sync; it does nothing once the editor
	 * is disposed, because the delayed scheduler may run it after closing.
	 */
	Runnable createRefreshRunnable()
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				if (!isDisposed())
					recreateModel(true);
			}
		};
	}

	@Override
	protected void createPages()
	{
		// Without a workspace file only the source page is built, so no visual, metadata or
		// overview page exists and mVisualEditor stays null.
		IFile currentFile = getCurrentFile();
		if (currentFile == null)
		{
			createSourceCodePage();
			createModelFromText();
			return;
		}

		createVisualEditorPage();
		createSourceCodePage();
		createModelFromText();
		createMetadataPage();
		createOverviewPage();
	}

	/**
	 * Asks the user what to do when the source text is not a valid plain model. Yes returns the
	 * modify variant, No returns OK, and any other dialog result returns CANCEL; a read failure is
	 * logged and treated as OK.
	 */
	private ValidationResult validate() {
		if (!mSourcePageVisible)
			return ValidationResult.OK;

		PlainModelValidation validation = new PlainModelValidation();
		DocumentReader reader = new DocumentReader(mSourceCode.getDocument());
		try {
			PlainModelValidationResult result = validation.validate(reader);
			if (!result.isValid()) {
				String message = Messages.getString("PlainModelEditor.CONFIRM_NOT_PLAIN"); //$NON-NLS-1$
				
				ValidationResult modifyResult = ValidationResult.MODIFY;
				// A missing model type is the only problem here, so the header is offered as a
				// plain model rather than switched to the normal type.
				if (result.isModelTypeMissing() && result.getProblemCount() == 1) {
					message = Messages.getString("PlainModelEditor.MODEL_TYPE_MISSING"); //$NON-NLS-1$
					modifyResult = ValidationResult.MODIFY_PLAIN;
				}
				
				MessageDialog dlg = new MessageDialog(CommonPlugin.getActiveShell(), Messages.getString("PlainModelEditor.ERROR_TITLE"), null, //$NON-NLS-1$
						message, MessageDialog.ERROR, new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL, IDialogConstants.CANCEL_LABEL }, 0); //$NON-NLS-1$
				int res = dlg.open();
				switch (res) {
				case 0:
					return modifyResult;

				case 1:
					return ValidationResult.OK;

				default:
					return ValidationResult.CANCEL;
				}
			}
		}
		catch (IOException e) {
			CommonPlugin.logError(PlainModelEditor.class, e.getMessage(), e);
		}
		return ValidationResult.OK;
	}

	private void updateModelType(IDocument document, MTextModelType modelType) throws BadLocationException
	{
		int len = document.getLength();

		boolean found = false;
		int line = 0;
		int i = 0;
		while (i < len)
		{
			int lineLen = document.getLineLength(line);
			String lineText = document.get(i, lineLen);
			// The line text read here still includes its delimiter, so the parser and replace
			// below use lineLen - delimLen to leave the line break untouched.
			if (lineText.startsWith(".MODEL"))
			{
				String lineDelim = document.getLineDelimiter(line);
				int delimLen = lineDelim == null ? 0 : lineDelim.length();
				
				ModelTypeHandler handler = new ModelTypeHandler();
				MTextDocumentSyntaxParser parser = new MTextDocumentSyntaxParser(handler);
				// Parsing the existing header keeps its singleton type, title and static flag, so
				// only the model type changes when the line is rebuilt.
				parser.parseCommand(MTextCommand.MODEL, lineText.substring(0, lineLen - delimLen));

				AtomModelSyntax modelLine = new AtomModelSyntax(null, new SingleLineSourceSnippet(null), modelType, handler.mSingletonType, handler.mTitle,
						handler.mStaticModel);
				lineText = modelLine.toString();
				document.replace(i, lineLen - delimLen, lineText);
				found = true;
				break;
			}

			++line;
			i += lineLen;
		}
		if (!found)
		{
			// The new header ends with the first line's delimiter. When that line has none,
			// the document's default delimiter is used.
			String lineDelimiter = document.getLineDelimiter(0);
			if (lineDelimiter == null)
				lineDelimiter = TextUtilities.getDefaultLineDelimiter(document);
			document.replace(0, 0, ".MODEL type=" + modelType.toString()+lineDelimiter); //$NON-NLS-1$
		}
	}

	/**
	 * The save order matters: the header is rewritten first, visual changes are then pushed into
	 * the text, and only after that the source editor saves the shared document.
	 */
	@Override
	public void doSave(IProgressMonitor monitor)
	{
		// While the visual editor is editing in place, it saves on its own and skips validation
		// and source syncing.
		if (getActiveEditor() == mVisualEditor && mVisualEditor.isInplaceEditing())
		{
			mVisualEditor.doSave(monitor);
			firePropertyChange(PROP_DIRTY);
			return;
		}

		boolean reopenInModelEditor = false;
		switch (validate()) {
		case CANCEL:
			monitor.setCanceled(true);
			return;

		case MODIFY:
			try {
				updateModelType(mSourceCode.getDocument(), MTextModelType.NORMAL);
				reopenInModelEditor = true;
			}
			catch (BadLocationException e) {
				CommonPlugin.errorMessage(PlainModelEditor.class, Messages.getString("PlainModelEditor.ERROR_UPDATING_CONTENT"), e.getLocalizedMessage()); //$NON-NLS-1$
			}
			break;

		case MODIFY_PLAIN:
			try {
				updateModelType(mSourceCode.getDocument(), MTextModelType.PLAIN);
				reopenInModelEditor = true;
			}
			catch (BadLocationException e) {
				CommonPlugin.errorMessage(PlainModelEditor.class, Messages.getString("PlainModelEditor.ERROR_UPDATING_CONTENT"), e.getLocalizedMessage()); //$NON-NLS-1$
			}
			break;

		default:
			break;
		}

		// Pushes pending visual edits into the text before saving; on the source page they have
		// already been pulled in by pageChange.
		if (SOURCE_EDITOR_PAGE != getActivePage())
			updateEditorContent(SOURCE_EDITOR_PAGE);
		getSourceEditor().doSave(monitor);
		if (mVisualEditor != null)
			mVisualEditor.setDirty(false);
		if (mMetadataPage != null && mMetadataPage.isDirty())
			mMetadataPage.doSave(monitor);
		super.doSave(monitor);
		firePropertyChange(PROP_DIRTY);

		// A rewritten header is saved first; the editor is then closed, and the file is reopened
		// in its default editor in a later UI run, after the close has finished.
		if (reopenInModelEditor)
		{
			IEditorInput input = getEditorInput();
			final IFile file = (IFile) input.getAdapter(IFile.class);
			if (file != null)
			{
				close(false);
				CommonPlugin.asyncExec(new Runnable()
				{
					@Override
					public void run()
					{
						WorkspaceResourceUtils.openFileInDefaultEditor(file);
					}
				});
			}
		}
	}

	/**
	 * Failure to create the visual page only shows an error dialog, leaving mVisualEditor null,
	 * and most sync paths check for that.
	 */
	void createVisualEditorPage()
	{
		try
		{									   
			mVisualEditor = new PlainModelVisualEditor();
			mVisualEditor.addContentModifiedListener(new DocumentContentModifiedListener()
			{
				@Override
				public void contentModified()
				{
					// Both flags are set at once, so the source text is pulled from the visual
					// editor and the syntax tree is rebuilt once the delayed task runs.
					mSourceEditorOutOfSync = true;
					mSourceBaseModified = true;
					DelayedExecuteScheduler.getInstance().add(PlainModelEditor.this, new Runnable()
					{
						@Override
						public void run()
						{
							updateEditorContent(SOURCE_EDITOR_PAGE);
							// Passing false avoids marking the visual page out of sync with text
							// that it has just produced itself.
							recreateModel(false);
						}
					});
				}
			});
			int index = addPage(mVisualEditor, getEditorInput());
			setPageText(index, Messages.getString("PlainModelEditor.VisualEditor")); //$NON-NLS-1$
		}
		catch (PartInitException e)
		{
			ErrorDialog.openError(getSite().getShell(), Messages.getString("PlainModelEditor.ERROR_CREATING_WYSIWYG_EDITOR"), null, e.getStatus()); //$NON-NLS-1$
		}
	}

	void createSourceCodePage()
	{
		try
		{
			PlainModelSourceEditor sourceEditor = new PlainModelSourceEditor();
			setSourceEditor(sourceEditor);
			IEditorInput editorInput = getEditorInput();
			// A text-frame input gets an initialized but hidden source editor, which still
			// provides the document that every other page reads.
			if (editorInput instanceof ITextFrameContentEditorInput)
			{
				sourceEditor.init(getEditorSite(), editorInput);
				mSourcePageVisible = false;
			}
			else
			{
				int index = addPage(sourceEditor, editorInput);
				setPageText(index, Messages.getString("PlainModelEditor.SourceCode")); //$NON-NLS-1$
				mSourcePageVisible = true;
			}
		}
		catch (PartInitException e)
		{
			ErrorDialog.openError(getSite().getShell(), Messages.getString("PlainModelEditor.ERROR_CREATING_SOURCECODE_EDITOR"), null, e.getStatus()); //$NON-NLS-1$
		}
	}

	/**
	 * No overview page is added for text-frame inputs or when the source editor has no file.
	 */
	void createOverviewPage()
	{
		if (!(getEditorInput() instanceof ITextFrameContentEditorInput))
		{
			Composite container = getContainer();
			IFile file = getSourceEditor().getCurrentFile();
			if (file != null)
			{
				mOverviewPage = new OverviewPage(container, getSyntaxTreeProvider(), file, getDataBindingScenarioProvider());
				mOverviewPage.addTestDocumentChangeListener(new ITestDocumentChangeListener()
				{
					@Override
					public void testDocumentContentChanged() {
						updateVisualEditor();
					}
					
					@Override
					public void testDocumentChanged()
					{
						updateVisualEditor();
					}
				});
				int index = addPage(mOverviewPage);
				setPageText(index, Messages.getString("PlainModelEditor.OverviewPage")); //$NON-NLS-1$
			}
		}
	}
	
	private void updateVisualEditor() 
	{
		updateVisualEditor(false);
	}
	
	/**
	 * Always marks the visual page stale, but reloads it at once only when forced or already
	 * active; otherwise the reload happens on the next switch to it.
	 */
	private void updateVisualEditor(boolean forceUpdate) 
	{
		mVisualEditorOutOfSync = true;
		if (forceUpdate || getActiveEditor() instanceof PlainModelVisualEditor)
			updateEditorContent(VISUAL_EDITOR_PAGE);
	}

	/**
	 * Releases the shared source document, the model property listener and the workspace listener
	 * that the constructor added, and each is nulled so nothing is released twice.
	 */
	@Override
	public void dispose()
	{
		if (mOverviewPage != null)
		{
			mOverviewPage.dispose();
			mOverviewPage = null;
		}
		
		if (mSourceCode != null)
		{
			mSourceCode.dispose();
			mSourceCode = null;
		}
		if (mModelProperties != null)
		{
			mModelProperties.removeModelPropertyChangeListener(mModelPropertyChangeListener);
			mModelProperties.release();
			mModelProperties = null;
		}
		
		if (mTestDocumentChangeListener != null) {
			ResourcesPlugin.getWorkspace().removeResourceChangeListener(mTestDocumentChangeListener);
			mTestDocumentChangeListener = null;
		}

		super.dispose();
	}

	/**
	 * A changed input drops the old source wrapper so createModelFromText builds a new one for the
	 * new document.
	 */
	@Override
	protected void setInput(IEditorInput input)
	{
		IEditorInput previousInput = getEditorInput();
		super.setInput(input);
		if (input != null && !input.equals(previousInput))
		{
			mSourceCode = null;
			createModelFromText();
		}
		// For text-frame inputs, any property change on the owning model file marks the visual
		// page stale, as those properties affect its rendering.
		if (input instanceof ITextFrameContentEditorInput)
		{
			IFile modelFile = ((ITextFrameContentEditorInput) input).getModelFile();
			mModelProperties = ModelProperties.getModelProperties(modelFile);
			mModelPropertyChangeListener = new ModelPropertyChangeAdapter()
			{
				@Override
				public void propertyChange(String propertyName, String value, String oldValue)
				{
					mVisualEditorOutOfSync = true;
				}
			};
			mModelProperties.addModelPropertyChangeListener(mModelPropertyChangeListener);
		}
	}
	
	@Override
	protected void setInputWithNotify(IEditorInput input) {
		IEditorInput previousInput = getEditorInput();
		super.setInputWithNotify(input);
		if (input != null && !input.equals(previousInput)) {
			mSourceCode = null;
			createModelFromText();
		}		
	}
	
	/**
	 * Runs only once per input, because mSourceCode stays non-null until setInput resets it. It
	 * sets the title from validation, wraps the document, builds the first syntax tree, and then
	 * starts listening for text changes.
	 */
	private void createModelFromText()
	{
		if (getSourceEditor() != null && mSourceCode == null)
		{
			IDocumentProvider documentProvider = getSourceEditor().getDocumentProvider();
			IDocument document = documentProvider.getDocument(getEditorInput());
			PlainModelValidation validation = new PlainModelValidation();
			try
			{
				PlainModelValidationResult valid = validation.validate(new DocumentReader(document));
				updateTitle(valid.isValid(), valid.isModelTypeMissing());
			}
			catch (IOException e)
			{
			}

			mSourceCode = new DocumentSourceCode(document);
			recreateModel(true);

			mSourceCode.addSourceCodeListener(new ISourceCodeListener()
			{
				@Override
				public void sourceModified(SourceCodeEvent event)
				{
					// Changes made while updateEditorContent pulls text from the visual editor are
					// skipped, so they do not loop back into a visual reload.
					if (!isUpdating())
					{
						// Events of type 5 queue a delayed model rebuild; every other event only
						// marks the visual page stale.
						if (event.getEventType() == 5)
						{
							mSourceBaseModified = true;
							DelayedExecuteScheduler.getInstance().add(PlainModelEditor.this, mRefreshRunnable);
						}
						else
							updateVisualEditor(false);
					}
				}

				@Override
				public void sourceDisposed(SourceCodeEvent event)
				{
				}
			});
		}
	}
	
	/**
	 * The target page is synced before the base class switches to it, so it never shows stale
	 * content.
	 */
	@Override
	protected void pageChange(int newPageIndex)
	{
		updateEditorContent(newPageIndex);
		super.pageChange(newPageIndex);
	}

	/**
	 * A valid model clears the content description; an invalid one names the problem and adds a
	 * note that the visual editor is read-only.
	 */
	private void updateTitle(boolean valid, boolean modelTypeMissing)
	{
		String title;
		if (valid)
			title = ""; //$NON-NLS-1$
		else
		{
			if (getEditorInput() instanceof ITextFrameContentEditorInput)
				title = Messages.getString("PlainModelEditor.WINDOW_TITLE_FRAME_INVALID"); //$NON-NLS-1$
			else if (modelTypeMissing)
				title = Messages.getString("PlainModelEditor.WINDOW_TITLE_PLAIN_TYPE_MISSING"); //$NON-NLS-1$
			else
				title = Messages.getString("PlainModelEditor.WINDOW_TITLE_INVALID"); //$NON-NLS-1$
			title += " " + Messages.getString("PlainModelEditor.VISUAL_EDITOR_READ_ONLY"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		setContentDescription(title);
	}

	/**
	 * Brings a single page up to date, and only if its flag says it is stale. Nothing happens
	 * without a visual editor, or while it is editing in place.
	 */
	private void updateEditorContent(int pageIndex)
	{
		if (mVisualEditor == null || mVisualEditor.isInplaceEditing())
			return;

		try
		{
			switch (pageIndex)
			{
				case VISUAL_EDITOR_PAGE:
					if (mVisualEditorOutOfSync)
					{
						PlainModelValidation validation = new PlainModelValidation();
						PlainModelValidationResult valid = validation.validate(new DocumentReader(mSourceCode.getDocument()));
						updateTitle(valid.isValid(), valid.isModelTypeMissing());
						// The validity flag is passed on, so for invalid text the visual editor
						// gets the reload with valid set to false.
						mVisualEditor.reloadDocument(new DocumentReader(mSourceCode.getDocument()), valid.isValid());
						mVisualEditorOutOfSync = false;
					}
					break;
	
				case SOURCE_EDITOR_PAGE:
					if (mSourceEditorOutOfSync)
					{
						// The update bracket keeps the text written by updateSource from firing
						// the source listener.
						beginUpdate();
						try
						{
							mVisualEditor.updateSource();
							mSourceEditorOutOfSync = false;
						}
						finally
						{
							endUpdate();
						}
					}
					break;
					
				// The overview page is refreshed on every visit, but the tree is rebuilt only when
				// the text changed since the last rebuild.
				case OVERVIEW_PAGE: 
					if (mSourceBaseModified) {
						recreateModel(false);
					}
	        		mOverviewPage.refresh(false);			
					break;
					
				default:
					break;
			}
		}
		catch (CoreException e)
		{
			CommonPlugin.logError(PlainModelEditor.class, e.getMessage(), e);
			CommonPlugin.errorMessage(PlainModelEditor.class, Messages.getString("PlainModelEditor.ERROR_TITLE"), e.getLocalizedMessage()); //$NON-NLS-1$
		}
		catch (IOException e)
		{
			CommonPlugin.logError(PlainModelEditor.class, e.getMessage(), e);
			CommonPlugin.errorMessage(PlainModelEditor.class, Messages.getString("PlainModelEditor.ERROR_TITLE"), e.getLocalizedMessage()); //$NON-NLS-1$
		}
	}

	/**
	 * Rebuilds the syntax tree from the current text and merges it into the existing one, then
	 * updates the title. Read errors and runtime errors are logged rather than thrown, so a broken
	 * source never breaks the page switch or save that called this.
	 */
	private void recreateModel(boolean updateVisualEditor)
	{
		if (mVisualEditor != null && mVisualEditor.isInplaceEditing())
			return;

		MTextSyntaxTreeFactory syntaxFactory = new MTextSyntaxTreeFactory();
		try
		{
			// Cleared before the build, so a failed rebuild is not retried on the next overview
			// visit.
			mSourceBaseModified = false;			
			IEditorInput input = getEditorInput();
			DocumentName documentName = null;
			// The document name comes from the storage's workspace path when it can be read;
			// otherwise it falls back to the input's name.
			if (input instanceof IStorageEditorInput)
			{
				IStorageEditorInput storageInput = (IStorageEditorInput) input;
				try
				{
					IStorage storage = storageInput.getStorage();
					if (storage != null && storage.getFullPath() != null)
						documentName = PathUtil.toDocumentName(storage.getFullPath());
				}
				catch (CoreException e)
				{
				}
			}
			if (documentName == null)
				documentName = DocumentName.fromPath(input.getName());

			MTextDocumentSyntax changedSyntaxTree = syntaxFactory.buildSyntaxTree(documentName, mSourceCode);

			MTextDocumentSyntax syntaxTree = getSyntaxTree();

			// The first build installs the tree directly; later builds merge into it, so holders
			// of the existing tree keep their reference.
			if (syntaxTree == null)
				setSyntaxTree(changedSyntaxTree);
			else
			{
				// The loading flag is reset in finally, so an exception during the merge never
				// leaves the tree marked as loading.
				syntaxTree.setLoading(true);
				try
				{
					syntaxTree.mergeChanges(changedSyntaxTree);
				}
				finally
				{
					syntaxTree.setLoading(false);
				}

				if (updateVisualEditor)
					mVisualEditorOutOfSync = true;

				PlainModelValidation validation = new PlainModelValidation();
				PlainModelValidationResult valid = validation.validate(new DocumentReader(mSourceCode.getDocument()));
				updateTitle(valid.isValid(), valid.isModelTypeMissing());

				// When the visual page is hidden, only its flag is set, and it reloads on the next
				// switch to it.
				if (updateVisualEditor && getActiveEditor() == mVisualEditor)
					updateEditorContent(VISUAL_EDITOR_PAGE);
			}
		}
		catch (IOException e)
		{
			CommonPlugin.logError(PlainModelEditor.class, "Error reading object model from source", e); //$NON-NLS-1$
		}
		catch (RuntimeException e)
		{
			CommonPlugin.logError(PlainModelEditor.class, "Error reading object model from source", e); //$NON-NLS-1$
		}
	}

	/**
	 * Every call must be paired with endUpdate in a finally block, or source events stay ignored
	 * for good.
	 */
	void beginUpdate()
	{
		++mUpdating;
	}

	void endUpdate()
	{
		--mUpdating;
	}

	boolean isUpdating()
	{
		if (mUpdating > 0)
			return true;
		return false;
	}

	/**
	 * During in-place editing, dirtiness comes from the visual editor alone.
	 */
	@Override
	public boolean isDirty()
	{
		if (mVisualEditor != null && mVisualEditor.isInplaceEditing())
			return mVisualEditor.isDirty();
		return super.isDirty();
	}
	
	private void createMetadataPage() {
		mMetadataPage = new MetadataEditor(MetadataNode.METADATA_RESOURCETYPE_MODEL);
		try {
			mMetadataPageIndex = addPage(mMetadataPage, getEditorInput());
		}
		catch (PartInitException e) {
			ErrorDialog.openError(getSite().getShell(), "Error creating metadata editor pane.", null, e.getStatus());
		}		
		setPageText(mMetadataPageIndex, Messages.getString("PlainModelEditor.MetadataPage.title")); //$NON-NLS-1$
	}

	/**
	 * Scenario provider for test data binding that is tied to this editor's visual editor and
	 * model properties.
	 */
	private class TestDataBindingScenarioProvider extends AbstractModelDataBindingScenarioProvider {
		@Override
		public void executeScenario(Scenario activeScenario) {
			// A scenario runs only when a scenarios model exists. The matching scenario by name
			// takes over the serial start index, the name is stored in the model properties, and
			// the model is rebuilt.
			ScenariosModel scenariosModel = getScenariosModel();
			if (scenariosModel != null) {
				String name = activeScenario.getName();
				Scenario scenario = scenariosModel.getScenario(name);
				if (scenario != null)
					scenario.setSerialInitialIndex(activeScenario.getSerialInitialIndex());
				mModelProperties.setTestScenarioName(name);
				recreateModel(true);
				fireChangedEvent();
			}
		}
		
		@Override
		protected void setScenariosModel(ScenariosModel model) {
			mVisualEditor.setScenariosModel(model);
		}
		
		@Override
		public boolean canChangeSerialLetterInstance() {
			// Caches whether the loaded document has a serial definition. The first call forces a
			// visual reload so that the check sees current content.
			if (mHasSerial == null) {
				updateVisualEditor(true);
				Document document = mVisualEditor.getEditor().getDocument();
				mHasSerial = (document != null && document.getSerialDef() != null);
			}
			return mHasSerial == null ? false : mHasSerial;
		}		
		
		@Override
		protected MTextSourceEditor getSourceEditor() {
			return PlainModelEditor.this.getSourceEditor();
		}
	}
	
	/**
	 * Collects the title, static flag and singleton type from a parsed .MODEL line, so that
	 * updateModelType can rebuild the line with only its type changed.
	 */
	private static class ModelTypeHandler extends AbstractMTextDocumentSyntaxHandler {
		private String mTitle;
		private boolean mStaticModel;
		private MTextModelSingletonType mSingletonType;
		
		@Override
		public String resolveVariables(MTextCommand command, String line) throws MTextFormatException {
			return line;
		}
		
		@Override
		public void handleModel(MTextModelType modelType, MTextModelSingletonType singletonType, String title, boolean staticModel) {
			mTitle = title;
			mStaticModel = staticModel;
			mSingletonType = singletonType;
		}		
	}
	
	/**
	 * Reloads the visual editor when the test document it shows is changed or evicted in the
	 * workspace; other evictions go to the base handling.
	 */
	private class TestDocumentChangeListener extends CommonResourceChangeListener implements IResourceChangeListener {
		
		public TestDocumentChangeListener() {
		}
		
		@Override
		protected void resourceChanged(DocumentName resourceName) {
			if (mVisualEditor != null && resourceName.equals(mVisualEditor.getTestDocumentName()))
				updateVisualEditor();						
		}
		
		@Override
		protected void evictResource(IResource resource) {
			if (resource != null && mVisualEditor != null && resource.equals(mVisualEditor.getTestDocumentFile()))
				updateVisualEditor();
			else
				super.evictResource(resource);
		}
	}
	
	public int getEditorUserObjects() {
		return USER_OBJECTS;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.part.WorkbenchPart#getAdapter(java.lang.Class)
	 */
	@Override
	public Object getAdapter(Class adapter) {
		// The scenario provider is created lazily and shared, so adapters and the overview page
		// see the same instance.
		if (IDataBindingScenarioProvider.class.equals(adapter))
			return getDataBindingScenarioProvider();			
		return super.getAdapter(adapter);
	}
	
	private TestDataBindingScenarioProvider getDataBindingScenarioProvider() {
		if (mScenarioProvider == null) {
			mScenarioProvider = new TestDataBindingScenarioProvider();
		}
		return mScenarioProvider;
	}
	
	/**
	 * The refreshing flag on the visual editor is reset in finally, even when the base refresh
	 * throws.
	 */
	@Override
	public void refresh() {
		mVisualEditor.setRefreshing(true);
		try {
			super.refresh();
		} finally {
			mVisualEditor.setRefreshing(false);			
		}				
	}
	
}
