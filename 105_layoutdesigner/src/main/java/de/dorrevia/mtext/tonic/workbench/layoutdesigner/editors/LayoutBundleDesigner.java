/*
 * Multi-page editor for a layout bundle file. Each time the input is set, it reads the storage's
 * XML into a PageLayouts value and also reads a companion guidelines file. It shows one graphical
 * designer page per page type that has a layout, ordered by PageType, plus a source text editor
 * whose control is created but kept out of the layout. Every page shares one command stack, and
 * the editor's dirty flag follows that stack. Saving gathers guidelines from all pages and writes
 * both files, while updatePageLayout rebuilds the layouts and adds or removes pages to match.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.editors;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayout;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageLayouts;
import de.dorrevia.mtext.tonic.dom.style.proptypes.PageType;
import de.dorrevia.mtext.tonic.resource.ResourceProviderResourceLoader;
import de.dorrevia.mtext.tonic.serialize.Reader;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamReaderInput;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.common.properties.ResourceLoaderHelper;
import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.command.CreateLayoutCommand;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.command.DeleteLayoutCommand;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.command.RestorePageCommand;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.compiler.LayoutDesignerExceptionHandler;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.compiler.LayoutDesignerPageTypeExceptionHandler;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.Guideline;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.Guidelines;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.ModelPageTypeProvider;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.ModelProvider;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.PageLayoutsGuidelines;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.provider.DefaultResourceProvider;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.gef.editparts.ZoomListener;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CommandStackEvent;
import org.eclipse.gef.commands.CommandStackEventListener;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.dialogs.SaveAsDialog;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Listens to workspace changes so the editor can close itself when its project is about to close;
 * the listener is added in the constructor and removed in dispose.
 */
public class LayoutBundleDesigner extends AbstractLayoutDesignerEditor implements IResourceChangeListener {
	/**
	 * Stays null until updateContents reads a file without error; updatePageLayout replaces it
	 * with a new PageLayouts rather than changing it in place, and page indexes are computed from
	 * it.
	 */
	private PageLayouts mLayouts;
	/**
	 * Holds one item per PageType, in the order they were added to the add-layout menu;
	 * updateAddLayoutActions toggles their visibility.
	 */
	private final ArrayList<ActionContributionItem> mAddLayoutActions = new ArrayList<ActionContributionItem>();
	private Menu mAddLayoutMenu;
	private RemoveLayoutAction mRemoveLayoutAction;
	private final ZoomManagerListener mZoomListener = new ZoomManagerListener();

	/**
	 * Shared by every designer page, so each page's commands are wrapped in a RestorePageCommand
	 * bound to this editor, and undo and redo run that wrapper rather than the raw command.
	 */
	private CommandStack mCommandStack = new CommandStack() {
		@Override
		public void execute(Command command) {
			RestorePageCommand restorePageWrapper = new RestorePageCommand(LayoutBundleDesigner.this, command);
			super.execute(restorePageWrapper);
		}
	};
	private ResourceLoaderContext mResourceLoaderContext;
	private IResourceProvider mResourceProvider;
	private PageLayoutsGuidelines mLayoutsGuidelines;
	/**
	 * The designer shown before the current one; pageChange passes it to the newly shown
	 * designer's activate call.
	 */
	private LayoutDesignerGraphicalEditor mActiveLayoutDesigner;

	/**
	 * Has one handler for each PageType, and each one is built with the bundle-wide handler and
	 * its type; partClosed clears them all.
	 */
	private Map<PageType, LayoutDesignerExceptionHandler> mExceptionHandlers = new HashMap<PageType, LayoutDesignerExceptionHandler>();
	private LayoutDesignerExceptionHandler mLayoutBundleExceptionHandler = new LayoutDesignerExceptionHandler();

	/**
	 * Fills the handler map for every PageType, so getExceptionHandler never returns null for a
	 * non-null type. The stack listener fires PROP_DIRTY only after a change and only when the
	 * stack's dirty flag actually flips, starting from false.
	 */
	public LayoutBundleDesigner() {
		for (PageType type : PageType.values()) {
			mExceptionHandlers.put(type, new LayoutDesignerPageTypeExceptionHandler(mLayoutBundleExceptionHandler, type));
		}
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this);
		mCommandStack.addCommandStackEventListener(new CommandStackEventListener() {
			private boolean mDirty;

			@Override
			public void stackChanged(CommandStackEvent event) {
				if (event.isPostChangeEvent()) {
					boolean dirty = LayoutBundleDesigner.this.mCommandStack.isDirty();
					if (dirty != mDirty) {
						mDirty = dirty;
						firePropertyChange(IEditorPart.PROP_DIRTY);
					}
				}
			}
		});
	}

	@Override
	public boolean isDirty() {
		// Dirty when the stack holds commands run since the last save location, or when the base
		// editor reports dirty.
		if (mCommandStack.isDirty() || super.isDirty()) {
			return true;
		}
		return false;
	}

	/**
	 * Builds a designer on the shared stack and inserts it at the position given by counting
	 * earlier page types that have a layout. For example, if the first and third types have
	 * layouts and the second is added, the index is 1. Returns that index, or -1 after logging and
	 * showing an error when the page cannot be initialised.
	 */
	int createPage(PageType pageType, PageLayout layout) {
		LayoutDesignerGraphicalEditor designer = new LayoutDesignerGraphicalEditor(mCommandStack, new ModelProviderImpl(), getExceptionHandler(pageType));
		try {
			int index = 0;
			for (PageType t : PageType.values()) {
				if (t.equals(pageType))
					break;
				if (mLayouts.getPageLayout(t) != null)
					index++;
			}
			IFile currentFile = getCurrentFile();
			addPage(index, designer, new NullEditorInput(currentFile == null ? null : currentFile.getName()));
			// Guidelines come from the companion file read in updateContents; the background image
			// is applied even when the guideline list is empty.
			if (mLayoutsGuidelines != null && mLayoutsGuidelines.getGuidelines(pageType) != null) {
				Guidelines guidelines = mLayoutsGuidelines.getGuidelines(pageType);
				List<Guideline> pageGuidelines = guidelines.getGuidelines();
				if (!Utils.isEmpty(pageGuidelines)) {
					for (Guideline guideline : mLayoutsGuidelines.getGuidelines(pageType).getGuidelines()) {
						designer.getGuidelineHandler().createGuideline(guideline);
					}
				}
				designer.getAdditionalPropertiesProvider().setBackgroundImageUri(guidelines.getBackgroundImage());
			}

			designer.setLayout(pageType, layout);
			// The tab text is read after setLayout, so it takes the part name the designer has
			// once its layout is set.
			setPageText(index, designer.getPartName());
			// The same listener is added to every page, so a zoom change on one page is pushed to
			// all of them.
			designer.getZoomManager().addZoomListener(mZoomListener);
			return index;
		} catch (PartInitException e) {
			CommonPlugin.logError(getClass(), "Error creating editor content", e);
			CommonPlugin.errorMessage(getClass(), Messages.getString("LayoutBundleDesigner.ErrorTitle"), Messages.getString("LayoutBundleDesigner.InitErrorMessage") + e.getLocalizedMessage());
			return -1;
		}
	}

	private LayoutDesignerExceptionHandler getExceptionHandler(PageType pageType) {
		return mExceptionHandlers.get(pageType);
	}

	/**
	 * Uses the same counting as createPage, so for a type with a layout it gives that page's tab
	 * index. It does not check whether pageType itself has a layout, and it returns -1 only when
	 * pageType matches no PageType value.
	 */
	int getPageIndex(PageType pageType) {
		int index = 0;
		for (PageType t : PageType.values()) {
			if (t.equals(pageType))
				return index;
			if (mLayouts.getPageLayout(t) != null)
				index++;
		}
		return -1;
	}

	@Override
	protected void pageChange(int newPageIndex) {
		super.pageChange(newPageIndex);
		mRemoveLayoutAction.update();

		IEditorPart activeEditor = getActiveEditor();
		if (activeEditor instanceof LayoutDesignerGraphicalEditor) {
			if (mActiveLayoutDesigner != null)
				((LayoutDesignerGraphicalEditor) activeEditor).activate(mActiveLayoutDesigner);
			mActiveLayoutDesigner = (LayoutDesignerGraphicalEditor) activeEditor;
		}
	}
	
	@Override
	public void setActivePage(int pageIndex) {
		super.setActivePage(pageIndex);
	}

	@Override
	protected void createPages() {
		mSourceEditor = new SourceTextEditor();
		mListener = new IPropertyListener() {
			public void propertyChanged(Object source, int propId) {
				// A new input in the source editor is passed to setInputWithNotify, which also
				// re-reads the layouts from it.
				if (propId == PROP_INPUT) {
					IEditorInput editorInput2 = mSourceEditor.getEditorInput();
					setInputWithNotify(editorInput2);
				} else if (propId == PROP_TITLE) {
					String sourcePartName = mSourceEditor.getPartName();
					setPartName(sourcePartName);
				} else if (propId == PROP_DIRTY) {
					firePropertyChange(PROP_DIRTY);
				}
			}
		};
		mSourceEditor.setSite(createSite(mSourceEditor));
		mSourceEditor.setInput(getEditorInput());
		mSourceEditor.addPropertyListener(mListener);

		CTabFolder tabFolder = (CTabFolder) getContainer();
		Composite panel = new Composite(tabFolder, SWT.FLAT);
		GridLayout panelLayout = new GridLayout();
		panelLayout.marginHeight = 0;
		panel.setLayout(panelLayout);

		Button addButton = new Button(panel, SWT.FLAT | SWT.PUSH);
		addButton.setText(Messages.getString("AddLayoutButton"));

		mAddLayoutMenu = new Menu(addButton);
		for (PageType type : PageType.values()) {
			createAddLayoutMenuItem(mAddLayoutMenu, type);
		}
		addButton.setMenu(mAddLayoutMenu);

		addButton.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				mAddLayoutMenu.setVisible(true);
			}

			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});

		tabFolder.setTopRight(panel, SWT.FILL);

		// When reading failed, mLayouts is null, so no pages are created and
		// updateAddLayoutActions disables every add entry.
		if (mLayouts != null) {
			for (PageType type : PageType.values()) {
				PageLayout layout = mLayouts.getPageLayout(type);
				if (layout != null) {
					createPage(type, layout);
				}
			}
		}
		updateAddLayoutActions();

		Menu removeLayoutMenu = new Menu(tabFolder);
		mRemoveLayoutAction = new RemoveLayoutAction();
		ActionContributionItem removeItem = new ActionContributionItem(mRemoveLayoutAction);
		removeItem.fill(removeLayoutMenu, -1);

		tabFolder.setMenu(removeLayoutMenu);

		mRemoveLayoutAction.update();

		super.createPages();

		Composite composite = new Composite(panel, SWT.NONE);
		GridData gd = new GridData();
		// An excluded GridData keeps the source editor's composite from taking any space in the
		// button panel.
		gd.exclude = true;
		composite.setLayoutData(gd);
		mSourceEditor.createPartControl(composite);
	}

	private void updateAddLayoutActions() {
		// An add entry is enabled and visible only for a page type that has no layout yet; every
		// entry is disabled and hidden while mLayouts is null.
		for (ActionContributionItem item : mAddLayoutActions) {
			AddLayoutAction action = (AddLayoutAction) item.getAction();
			action.setEnabled(mLayouts == null ? false : mLayouts.getPageLayout(action.getPageType()) == null);
			item.setVisible(action.isEnabled());
			item.update();
		}
	}

	private void createAddLayoutMenuItem(Menu popupMenu, PageType type) {
		AddLayoutAction action = new AddLayoutAction(type);
		ActionContributionItem item = new ActionContributionItem(action);
		item.fill(popupMenu, -1);
		mAddLayoutActions.add(item);
	}

	/**
	 * Menu action for one page type, with its label key built from the type's name. It runs a
	 * CreateLayoutCommand through the shared stack, so adding a layout can be undone.
	 */
	private class AddLayoutAction extends Action {
		private final PageType mPageType;

		AddLayoutAction(PageType pageType) {
			super(Messages.getString("LayoutBundleDesigner.AddMenu." + pageType), AS_PUSH_BUTTON);
			mPageType = pageType;
		}

		public PageType getPageType() {
			return mPageType;
		}

		@Override
		public void run() {
			mCommandStack.execute(new CreateLayoutCommand(LayoutBundleDesigner.this, mPageType));
		}
	}

	/**
	 * Context-menu action on the tab folder. Its text stays empty until update runs. When run, it
	 * deletes the active page's layout through the stack, passing the layout it had, and it casts
	 * the active editor to a designer.
	 */
	private class RemoveLayoutAction extends Action {
		public RemoveLayoutAction() {
			super("", AS_PUSH_BUTTON);
		}

		@Override
		public void run() {
			IEditorPart activeEditor = getActiveEditor();
			if (activeEditor != null) {
				LayoutDesignerGraphicalEditor layoutDesigner = (LayoutDesignerGraphicalEditor) activeEditor;
				mCommandStack.execute(new DeleteLayoutCommand(LayoutBundleDesigner.this, layoutDesigner.getPageType(), layoutDesigner.getPageLayout()));
			}
		}

		/**
		 * Leaves the text and enabled state unchanged when no page is active, and it is disabled
		 * for the DEFAULT page type.
		 */
		void update() {
			IEditorPart activeEditor = getActiveEditor();
			if (activeEditor != null) {
				LayoutDesignerGraphicalEditor layoutDesigner = (LayoutDesignerGraphicalEditor) activeEditor;
				PageType pageType = layoutDesigner.getPageType();
				setText(MessageFormat.format(Messages.getString("DeleteLayoutCommand.Title"), Messages.getString("CreateLayoutCommand.PageType." + pageType)));
				setEnabled(pageType != PageType.DEFAULT);
			}
		}
	}

	@Override
	public void dispose() {
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);

		mSourceEditor.removePropertyListener(mListener);
		mSourceEditor.dispose();
		super.dispose();

		for (ActionContributionItem item : mAddLayoutActions) {
			item.dispose();
		}
	}

	/* @see org.eclipse.ui.ISaveablePart#doSave(IProgressMonitor) */
	public void doSave(IProgressMonitor monitor) {
		IEditorInput editorInput = getEditorInput();
		doSave(monitor, editorInput);
	}

	/**
	 * @param monitor
	 * @param editorInput
	 * @return true if the layouts and the guidelines were saved
	 */
	private boolean doSave(IProgressMonitor monitor, IEditorInput editorInput) {
		PageLayoutsGuidelines pageLayoutGuidelines = new PageLayoutsGuidelines();
		updateFromEditors(monitor, pageLayoutGuidelines);

		IFileEditorInput input = GuidelineUtil.createGuidelineEditorInput(editorInput);

		if (SerializationHelper.doSave(editorInput, mLayouts, monitor) && SerializationHelper.doSave(input, pageLayoutGuidelines, monitor)) {
			mCommandStack.markSaveLocation();
			return true;
		}
		return false;
	}

	private void updateFromEditors(IProgressMonitor monitor, PageLayoutsGuidelines pageLayoutGuidelines) {
		// Each page's doSave runs before its guidelines and background image are read. Entries are
		// keyed by page type, so there is one entry per page, and every page is assumed to be a
		// designer.
		for (int i = 0; i < getPageCount(); i++) {
			IEditorPart editor = getEditor(i);
			editor.doSave(monitor);
			PageType pageType = ((LayoutDesignerGraphicalEditor) editor).getPageType();
			pageLayoutGuidelines.setGuidelines(pageType,
					new Guidelines(((LayoutDesignerGraphicalEditor) editor).getLayoutGuidelines(), ((LayoutDesignerGraphicalEditor) editor).getBackgroundImage()));
		}
	}

	@Override
	public void doSaveAs() {
		IProgressMonitor progressMonitor = getProgressMonitor();
		doSaveAs(progressMonitor);
	}

	/**
	 * Uses the status line's progress monitor when there is one, and otherwise a
	 * NullProgressMonitor, so the result is never null.
	 */
	protected IProgressMonitor getProgressMonitor() {
		IProgressMonitor pm = null;
		IStatusLineManager manager = getEditorSite().getActionBars().getStatusLineManager();
		if (manager != null) {
			pm = manager.getProgressMonitor();
		}
		return pm != null ? pm : new NullProgressMonitor();
	}

	/**
	 * Offers the current file, or only the input's name when the input has no file. A cancelled
	 * dialog or an empty result marks the monitor cancelled and returns without writing. The input
	 * switches to the new file only after a successful save, and setInput then re-reads it. The
	 * monitor's cancelled flag reports failure, and PROP_DIRTY is fired in every case that reached
	 * the save.
	 */
	protected void doSaveAs(IProgressMonitor progressMonitor) {
		Shell shell = getSite().getShell();
		IEditorInput input = getEditorInput();
		SaveAsDialog dialog = new SaveAsDialog(shell);
		IFile original = (input instanceof IFileEditorInput) ? ((IFileEditorInput) input).getFile() : null;
		if (original != null)
			dialog.setOriginalFile(original);
		else
			dialog.setOriginalName(input.getName());
		dialog.create();

		if (dialog.open() == Window.CANCEL) {
			if (progressMonitor != null)
				progressMonitor.setCanceled(true);
			return;
		}

		IPath filePath = dialog.getResult();

		if (filePath == null) {
			if (progressMonitor != null)
				progressMonitor.setCanceled(true);
			return;
		}

		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IFile file = workspace.getRoot().getFile(filePath);

		IEditorInput newInput = new FileEditorInput(file);

		boolean success = doSave(progressMonitor, newInput);
		if (success) {
			setInput(newInput);
		}
		if (progressMonitor != null) {
			progressMonitor.setCanceled(!success);
		}
		firePropertyChange(IEditorPart.PROP_DIRTY);
	}

	private SourceTextEditor mSourceEditor;
	private IPropertyListener mListener;

	/**
	 * The override only calls super, but declaring it in this nested class lets the enclosing
	 * editor call the protected setSite, which TextEditor inherits from another package, in
	 * createPages.
	 */
	private static class SourceTextEditor extends TextEditor {
		@Override
		protected void setSite(IWorkbenchPartSite site) {
			super.setSite(site);
		}
	}

	@Override
	public void init(IEditorSite site, IEditorInput editorInput) throws PartInitException {
		super.init(site, editorInput);
		setPartName(editorInput.getName());
	}

	@Override
	protected void setInput(IEditorInput input) {
		setPartName(input.getName());
		super.setInput(input);
		updateContents(input);
	}

	@Override
	protected void setInputWithNotify(IEditorInput input) {
		setPartName(input.getName());
		super.setInputWithNotify(input);
		updateContents(input);
	}

	@Override
	public Object getAdapter(Class adapter) {
		if (CommandStack.class.equals(adapter))
			return mCommandStack;
		return super.getAdapter(adapter);
	}

	private void updateContents(IEditorInput input) {
		// Only storage-backed inputs are read. The exception handler and resource loader context
		// are pushed for the duration of the read and popped in reverse order in finally, which
		// also runs on the early return, and error markers are refreshed afterwards. If reading
		// throws, mLayouts keeps its previous value.
		if (input instanceof IStorageEditorInput) {
			mLayoutBundleExceptionHandler.init(getCurrentFile());
			ContextRegistry.getInstance().push(ContextExceptionHandler.class, mLayoutBundleExceptionHandler);
			ContextRegistry.getInstance().push(ResourceLoaderContext.class, ResourceLoaderHelper.getResourceLoaderContext(input));
			try {
				IStorage storage;
				try {
					storage = ((IStorageEditorInput) input).getStorage();
				} catch (CoreException e) {
					CommonPlugin.errorMessage(getClass(), Messages.getString("LayoutBundleDesigner.ErrorTitle"),
							MessageFormat.format(Messages.getString("LayoutBundleDesigner.OpenError"), input.getName(), e.getLocalizedMessage()));
					return;
				}

				try {
					InputStream contents = storage.getContents();
					try {
						XMLInputFactory factory = XMLInputFactory.newInstance();
						// Turning off external entity support means the XML reader does not load
						// entities from outside the file.
						factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
						XMLStreamReader streamReader = factory.createXMLStreamReader(contents);
						try {
							Reader reader = new Reader();
							mLayouts = reader.read(new XMLStreamReaderInput(streamReader), PageLayouts.class);
							// Resolves parent references with false, right after the read and
							// before the stream is closed.
							mLayouts.resolveParentRef(false);
						} finally {
							streamReader.close();
						}

						mLayoutsGuidelines = GuidelineUtil.getLayoutGuidelinesFromEditorInput(input, getClass(), PageLayoutsGuidelines.class);
					} finally {
						closeQuietly(contents);
					}
				} catch (CoreException | SerializationException | XMLStreamException | FactoryConfigurationError e) {
					CommonPlugin.errorMessage(getClass(), Messages.getString("LayoutBundleDesigner.ErrorTitle"),
							MessageFormat.format(Messages.getString("LayoutBundleDesigner.OpenError"), storage.getFullPath(), e.getLocalizedMessage()));
				}
			} finally {
				ContextRegistry.getInstance().pop(ResourceLoaderContext.class);
				ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
				mLayoutBundleExceptionHandler.updateErrorMarkers();
			}
		}
	}

	/**
	 * Swallows a close failure, so it cannot replace an exception already thrown by the read in
	 * the surrounding finally.
	 */
	private static void closeQuietly(InputStream in) {
		try {
			in.close();
		} catch (IOException e) {
			// nothing more can be done here
		}
	}

	@Override
	public boolean isSaveAsAllowed() {
		return true;
	}

	public void resourceChanged(final IResourceChangeEvent event) {
		// Reacts only to a project's PRE_CLOSE and only for file inputs. The closing runs later on
		// the UI thread through asyncExec, and it closes this editor in each page of the window
		// when the closing resource is its project, with save set to true.
		if (event.getType() == IResourceChangeEvent.PRE_CLOSE) {
			if (getEditorInput() instanceof FileEditorInput)
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						IWorkbenchPage pages[] = getSite().getWorkbenchWindow().getPages();
						IEditorInput editorInput = getEditorInput();
						IProject project = ((FileEditorInput) editorInput).getFile().getProject();
						for (int i = 0; i < pages.length; i++) {
							if (project.equals(event.getResource())) {
								IEditorPart editorPart = pages[i].findEditor(editorInput);
								pages[i].closeEditor(editorPart, true);
							}
						}
					}
				});
		}
	}

	public void updatePageLayout(PageType pageType, PageLayout layout) {
		// Copies every non-null layout into an EnumMap, sets the given type's entry and builds a
		// new PageLayouts. newPage is computed from the old mLayouts, before it is replaced. A
		// non-null layout for a type without one adds and activates a page. A null layout removes
		// that type's page. Replacing an existing layout with another non-null one changes only
		// mLayouts.
		Map<PageType, PageLayout> values = new EnumMap<PageType, PageLayout>(PageType.class);

		for (PageType type : PageType.values()) {
			PageLayout pageLayout = mLayouts.getPageLayout(type);
			if (pageLayout != null) {
				values.put(type, pageLayout);
			}
		}
		values.put(pageType, layout);
		boolean newPage = mLayouts.getPageLayout(pageType) == null && layout != null;
		mLayouts = new PageLayouts(values);
		if (newPage) {
			int index = createPage(pageType, layout);
			if (index > -1)
				setActivePage(index);
			updateAddLayoutActions();
		}
		if (layout == null) {
			int pageIndex = getPageIndex(pageType);
			if (pageIndex > -1)
				removePage(pageIndex);
			updateAddLayoutActions();
		}
	}

	public IFile getCurrentFile() {
		// Tries adapting the input to IFile first, then falls back to the storage's full path as a
		// workspace file handle. It returns null when there is no input, no path, or a
		// CoreException occurs.
		IEditorInput input = getEditorInput();
		if (input != null) {
			IFile file = Adapters.adapt(input, IFile.class, true);
			if (file != null)
				return file;
		}

		if (input instanceof IStorageEditorInput) {
			try {
				IPath path = ((IStorageEditorInput) input).getStorage().getFullPath();
				if (path == null)
					return null;
				return ResourcesPlugin.getWorkspace().getRoot().getFile(path);
			} catch (CoreException e) {
				return null;
			}
		}

		return null;
	}

	public ResourceLoaderContext getResourceLoaderContext() {
		// Created on the first call and reused afterwards, and it is backed by the lazily created
		// default resource provider.
		if (mResourceLoaderContext == null) {
			mResourceLoaderContext = new ResourceProviderResourceLoader(getResourceProvider());
		}
		return mResourceLoaderContext;
	}

	private IResourceProvider getResourceProvider() {
		if (mResourceProvider == null) {
			mResourceProvider = new DefaultResourceProvider(CommonPlugin.getInstance().getResourceCaches());
		}
		return mResourceProvider;
	}

	/**
	 * Per-page input. It adapts to the live mLayouts field and to the current file, and it uses
	 * "(no name)" when the bundle has no file. exists is false and there is no persistable
	 * element, so the workbench does not store it. update sends page changes back through
	 * updatePageLayout.
	 */
	private class NullEditorInput implements IEditorInput, LayoutBundleEditorInput {
		private final String mName;

		NullEditorInput(String name) {
			this.mName = name == null ? "(no name)" : name;
		}

		public Object getAdapter(Class adapter) {
			if (PageLayouts.class.equals(adapter))
				return mLayouts;
			if (IFile.class.equals(adapter))
				return getCurrentFile();
			return null;
		}

		public boolean exists() {
			return false;
		}

		public ImageDescriptor getImageDescriptor() {
			return getEditorInput().getImageDescriptor();
		}

		public String getName() {
			return mName;
		}

		public IPersistableElement getPersistable() {
			return null;
		}

		public String getToolTipText() {
			return mName;
		}

		public void update(PageType pageType, PageLayout layout) {
			updatePageLayout(pageType, layout);
		}
	}

	private class ModelProviderImpl implements ModelProvider {
		/**
		 * Returns the root model of the page that shows the provider's page type, taken from that
		 * page editor's adapter, or null when getPageIndex gives -1.
		 */
		public BasicModel getRoot(ModelPageTypeProvider pageTypeProvider) {
			PageType page = pageTypeProvider.getPageType();
			int pageIndex = getPageIndex(page);
			if (pageIndex > -1) {
				return (BasicModel) getEditor(pageIndex).getAdapter(BasicModel.class);
			}
			return null;
		}
	}

	private class ZoomManagerListener implements ZoomListener {
		ZoomManagerListener() {
		}

		public void zoomChanged(double zoom) {
			// Applies the new zoom to every page, casting each one to a designer.
			for (int i = 0; i < getPageCount(); i++)
				((LayoutDesignerGraphicalEditor) getEditor(i)).getZoomManager().setZoom(zoom);
		}
	}
	
	public void partClosed(IWorkbenchPart part){
		// Acts only when the closed part is this editor, clearing markers and recorded exceptions
		// from every page-type handler and then from the bundle-wide handler.
		if (equals(part)) {
			for (PageType pageType : mExceptionHandlers.keySet()) {
				mExceptionHandlers.get(pageType).deleteErrorMarkers();
				mExceptionHandlers.get(pageType).clearExceptions();
			}
			mLayoutBundleExceptionHandler.deleteErrorMarkers();
			mLayoutBundleExceptionHandler.clearExceptions();
		}
	}
}
