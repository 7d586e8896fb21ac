/*
 * Reads a ResponsiveLayouts model from an XML storage input and shows one graphical designer page
 * per layout in a tab folder, then writes the model back through SerializationHelper on save. All
 * edits run on one CommandStack that wraps each command in a RestorePageCommand. A listener on
 * that stack reacts to add and remove layout commands by creating or removing the matching page
 * and refreshing the Add menu actions. Pages are ordered by minimum media width. The editor also
 * closes itself when its project is about to close, and it moves its part listener whenever its
 * site changes.
 */
package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.editors;

import de.dorrevia.mtext.tonic.responsive.MediaQuery;
import de.dorrevia.mtext.tonic.responsive.ResponsiveLayout;
import de.dorrevia.mtext.tonic.responsive.ResponsiveLayoutType;
import de.dorrevia.mtext.tonic.responsive.ResponsiveLayouts;
import de.dorrevia.mtext.tonic.serialize.Reader;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamReaderInput;
import de.dorrevia.mtext.tonic.workbench.common.editors.BaseMultiPageEditor;
import de.dorrevia.mtext.tonic.workbench.common.properties.ResourceLoaderHelper;
import de.dorrevia.mtext.tonic.workbench.core.editor.SerializationHelper;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.actions.AddResponsiveLayoutAction;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.actions.RemoveResponsiveLayoutAction;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.command.AddResponsiveLayoutCommand;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.command.RemoveResponsiveLayoutCommand;
import de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.command.RestorePageCommand;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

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
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CommandStackEvent;
import org.eclipse.gef.commands.CommandStackEventListener;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Rectangle;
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
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartConstants;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.dialogs.SaveAsDialog;
import org.eclipse.ui.part.FileEditorInput;

public class ResponsiveLayoutDesigner extends BaseMultiPageEditor implements IResourceChangeListener, IPartListener
{
	/**
	 * Handed to every designer page in createPage and exposed through getAdapter; its save
	 * location is marked only after a successful save.
	 */
	private CommandStack mCommandStack;
	/**
	 * Set in updateContents and stays null when the input is not a storage input or the first read
	 * failed; updateResponsiveLayouts replaces it with a new instance instead of changing it.
	 */
	private ResponsiveLayouts mResponsiveLayouts;
	/**
	 * Holds one item per ResponsiveLayoutType, filled into the Add menu;
	 * updateResponsiveLayoutsActions refreshes their enabled state.
	 */
	private final ArrayList<ActionContributionItem> mAddLayoutActions = new ArrayList<>();
	private RemoveResponsiveLayoutAction mRemoveLayoutAction;

	public ResponsiveLayoutDesigner()
	{
		// The stack must exist before any page is created, because createPage passes it to each
		// designer.
		initCommandStack();
		// The listener is removed again in dispose.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this);
	}

	private void initCommandStack()
	{
		// Non-null commands are wrapped before execution, so every command on this stack is a
		// RestorePageCommand; a null command is silently ignored.
		mCommandStack = new CommandStack()
		{
			@Override
			public void execute(Command command)
			{
				if (command != null)
				{
					RestorePageCommand restorePageWrapper = new RestorePageCommand(ResponsiveLayoutDesigner.this,
						command);
					super.execute(restorePageWrapper);
				}
			}
		};

		// Only wrapped commands are looked at, and the delegate decides what happens. For an add
		// command, a page is created after execute or redo and removed after undo. A remove
		// command does the reverse.
		mCommandStack.addCommandStackEventListener(new CommandStackEventListener()
		{
			public void stackChanged(CommandStackEvent event)
			{
				Command command = event.getCommand();
				if (command instanceof RestorePageCommand)
				{
					command = ((RestorePageCommand)command).getDelegate();
					if (command instanceof AddResponsiveLayoutCommand)
					{
						if ((event.getDetail() == CommandStack.POST_EXECUTE) ||
							(event.getDetail() == CommandStack.POST_REDO))
						{
							responsiveLayoutAdded(((AddResponsiveLayoutCommand)command).getAddedLayout());
						}
						else if (event.getDetail() == CommandStack.POST_UNDO)
						{
							responsiveLayoutRemoved(((AddResponsiveLayoutCommand)command).getAddedLayout());
						}
					}
					else if (command instanceof RemoveResponsiveLayoutCommand)
					{
						if ((event.getDetail() == CommandStack.POST_EXECUTE) ||
							(event.getDetail() == CommandStack.POST_REDO))
						{
							responsiveLayoutRemoved(((RemoveResponsiveLayoutCommand)command).getRemovedLayout());
						}
						else if (event.getDetail() == CommandStack.POST_UNDO)
						{
							responsiveLayoutAdded(((RemoveResponsiveLayoutCommand)command).getRemovedLayout());
						}
					}
				}
			}
		});
	}

	// ***************************************************************************
	// @Override
	// ***************************************************************************

	@Override
	protected void setInput(IEditorInput input)
	{
		// setInput is also called by doSaveAs after a successful save, so the part name and the
		// model are then re-read from the new file.
		super.setInput(input);
		setPartName(input.getName());

		updateContents(input);
	}

	/**
	 * Builds the Add button in the tab row, one page per model layout in model order (createPage
	 * sorts them by width), and a tab context menu holding the remove action.
	 */
	protected void createPages()
	{
		CTabFolder tabFolder = (CTabFolder)getContainer();

		// Panel for button
		final Composite panel = new Composite(tabFolder, SWT.FLAT);
		GridLayout panelLayout = new GridLayout();
		panelLayout.marginHeight = 0;
		panelLayout.marginLeft = 10;
		panel.setLayout(panelLayout);

		// Add new layout button
		Button addButton = new Button(panel, SWT.PUSH | SWT.FLAT);
		addButton.setText("Add...");
		final Menu responsiveLayoutMenu = new Menu(addButton);
		// Every type gets a menu item, CUSTOM included; the enabled state of the non-custom items
		// is set later by updateResponsiveLayoutsActions.
		for (ResponsiveLayoutType type : ResponsiveLayoutType.values())
		{
			createAddLayoutMenuItem(responsiveLayoutMenu, type);
		}

		addButton.setMenu(responsiveLayoutMenu);
		// Without a model (the file could not be read) no layout can be added.
		addButton.setEnabled(mResponsiveLayouts != null);
		addButton.addSelectionListener(new SelectionListener()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// Pressing the button opens its menu instead of running an action.
				responsiveLayoutMenu.setVisible(true);
			}

			public void widgetDefaultSelected(SelectionEvent e)
			{
				widgetSelected(e);
			}
		});

		tabFolder.setTopRight(panel, SWT.FILL);

		// Fill tab folder with document content
		if (mResponsiveLayouts != null)
		{
			List<ResponsiveLayout> layouts = mResponsiveLayouts.getLayouts();
			for (ResponsiveLayout responsiveLayout : layouts)
			{
				createPage(responsiveLayout);
			}
		}

		// Runs after the menu items exist, so types already present in the loaded model start out
		// disabled.
		updateResponsiveLayoutsActions();

		// Context menu on tab folder
		Menu removeLayoutMenu = new Menu(tabFolder);
		mRemoveLayoutAction = new RemoveResponsiveLayoutAction(this);
		ActionContributionItem removeItem = new ActionContributionItem(mRemoveLayoutAction);
		// An index of -1 appends the item to the menu.
		removeItem.fill(removeLayoutMenu, -1);
		tabFolder.setMenu(removeLayoutMenu);
		mRemoveLayoutAction.update();

		tabFolder.addMouseListener(new MouseListener()
		{
			public void mouseUp(MouseEvent e)
			{
			}

			public void mouseDown(MouseEvent e)
			{
				CTabItem item = null;
				// SWT reports the right mouse button as 3. The tab under the pointer becomes the
				// selected page; a click outside all tabs leaves the selection as it is.
				if (e.button == 3)
				{
					CTabItem[] items = tabFolder.getItems();
					for (int i = 0; i < items.length; i++)
					{
						final Rectangle bounds = items[i].getBounds();
						if (bounds.contains(e.x, e.y))
						{
							item = items[i];
						}
					}
					if (item != null)
					{
						tabFolder.setSelection(item);
					}
				}
			}

			public void mouseDoubleClick(MouseEvent e)
			{
			}
		});

	}

	/**
	 * Returns the index where the page was inserted, or -1 if the designer could not be
	 * initialised. Only ResponsiveLayoutDesignerGraphicalEditor pages are added in this class,
	 * which the casts below rely on. Example: with pages of min width 768 and 1024, a new 900
	 * layout stops at the 1024 page (index 1). A layout without a min width stops at the first
	 * page (index 0). An equal width, such as 768, goes after the existing page because only a
	 * larger width stops the scan.
	 */
	private int createPage(ResponsiveLayout responsiveLayout)
	{
		final ResponsiveLayoutDesignerGraphicalEditor designer = new ResponsiveLayoutDesignerGraphicalEditor(mCommandStack);
		int index = 0;
		try
		{
			// Find the target position of the new page.
			// A page with a min media width goes before the first page without one or with a larger min width,
			// a page without a min media width goes before the first page with one.
			MediaQuery mediaQuery = responsiveLayout.getMediaQuery();
			if (mediaQuery != null && mediaQuery.getMinMediaWidth() != null)
			{
				for (int i = 0; i < getPageCount(); i++)
				{
					ResponsiveLayoutDesignerGraphicalEditor pageEditor = (ResponsiveLayoutDesignerGraphicalEditor)getEditor(i);
					ResponsiveLayout editorResponsiveLayout = (ResponsiveLayout) pageEditor.getAdapter(ResponsiveLayout.class);
					MediaQuery editorMediaQuery = editorResponsiveLayout.getMediaQuery();
					if (editorMediaQuery == null || editorMediaQuery.getMinMediaWidth() == null ||
						editorMediaQuery.getMinMediaWidth().getValue() > mediaQuery.getMinMediaWidth().getValue())
					{
						break;
					}
					index++;
				}
			}
			else
			{
				for (int i = 0; i < getPageCount(); i++)
				{
					ResponsiveLayoutDesignerGraphicalEditor pageEditor = (ResponsiveLayoutDesignerGraphicalEditor)getEditor(i);
					ResponsiveLayout editorResponsiveLayout = (ResponsiveLayout) pageEditor.getAdapter(ResponsiveLayout.class);
					MediaQuery editorMediaQuery = editorResponsiveLayout.getMediaQuery();
					if (editorMediaQuery != null && editorMediaQuery.getMinMediaWidth() != null)
					{
						break;
					}
					index++;
				}
			}

			// Without a workspace file the page input takes the name of this editor's input.
			IFile currentFile = getCurrentFile();
			// The layout is set only after the page is added, and the tab text is read from the
			// designer's part name after setLayout.
			addPage(index, designer, new NullEditorInput(currentFile != null ? currentFile.getName() : getEditorInput().getName()));
			designer.setLayout(responsiveLayout);
			setPageText(index, designer.getPartName());
			designer.addPropertyListener(new IPropertyListener()
			{
				public void propertyChanged(Object source, int propId)
				{
					// Keep the page text in sync with the part name of the active designer
					if (propId == IWorkbenchPartConstants.PROP_PART_NAME)
					{
						// Only the active page's tab is renamed, using the active page index, so a
						// name change on an inactive designer is not shown.
						if (getActiveEditor().equals(designer))
						{
							setPageText(getActivePage(), designer.getPartName());
						}
					}
				}
			});
		}
		catch (PartInitException e)
		{
			CommonPlugin.logError(getClass(), "Error creating editor content", e);
			// The -1 tells responsiveLayoutAdded not to activate any page.
			return -1;
		}
		return index;
	}

	/**
	 * The contribution item is kept so its action's enabled state can be refreshed when layouts
	 * are added or removed.
	 */
	private void createAddLayoutMenuItem(Menu popupMenu, ResponsiveLayoutType type)
	{
		AddResponsiveLayoutAction action = new AddResponsiveLayoutAction(this, type);
		ActionContributionItem item = new ActionContributionItem(action);
		item.fill(popupMenu, -1);
		mAddLayoutActions.add(item);
	}

	// ***************************************************************************
	// @Override
	// ***************************************************************************

	public void doSave(IProgressMonitor monitor)
	{
		IEditorInput editorInput = getEditorInput();
		doSave(monitor, editorInput);
	}

	/**
	 * Each page saves first, then the whole model is serialised to the given input. The save
	 * location is marked and true returned only when serialisation succeeds; doSaveAs uses the
	 * result to decide whether to switch inputs.
	 */
	private boolean doSave(IProgressMonitor monitor, IEditorInput editorInput)
	{
		for (int i = 0; i < getPageCount(); ++i)
		{
			IEditorPart editor = getEditor(i);
			editor.doSave(monitor);
		}

		if (SerializationHelper.doSave(editorInput, mResponsiveLayouts, monitor))
		{
			mCommandStack.markSaveLocation();
			return true;
		}
		return false;
	}

	public void doSaveAs()
	{
		IProgressMonitor progressMonitor = getProgressMonitor();
		doSaveAs(progressMonitor);
	}

	/**
	 * Falls back to a NullProgressMonitor, so callers always get a non-null monitor.
	 */
	protected IProgressMonitor getProgressMonitor()
	{
		IProgressMonitor pm = null;
		IStatusLineManager manager = getEditorSite().getActionBars().getStatusLineManager();
		if (manager != null)
		{
			pm = manager.getProgressMonitor();
		}
		return pm != null ? pm : new NullProgressMonitor();
	}

	/**
	 * A file input presets the dialog with its file; any other input presets only its name.
	 * Cancelling the dialog, or getting no path, marks the monitor canceled and saves nothing.
	 * After the save, the canceled flag reflects failure and the dirty state is re-announced
	 * whether or not it succeeded.
	 */
	protected void doSaveAs(IProgressMonitor progressMonitor)
	{
		Shell shell = getSite().getShell();
		final IEditorInput input = getEditorInput();
		SaveAsDialog dialog = new SaveAsDialog(shell);
		IFile original = input instanceof IFileEditorInput ? ((IFileEditorInput)input).getFile() : null;
		if (original != null)
		{
			dialog.setOriginalFile(original);
		}
		else
		{
			dialog.setOriginalName(input.getName());
		}

		dialog.create();
		if (dialog.open() == SaveAsDialog.CANCEL)
		{
			if (progressMonitor != null)
			{
				progressMonitor.setCanceled(true);
			}
			return;
		}
		IPath filePath = dialog.getResult();
		if (filePath == null)
		{
			if (progressMonitor != null)
			{
				progressMonitor.setCanceled(true);
			}
			return;
		}

		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		// getFile returns a workspace handle whether or not the file exists yet.
		IFile file = workspace.getRoot().getFile(filePath);
		final IEditorInput newInput = new FileEditorInput(file);
		boolean success = doSave(progressMonitor, newInput);
		if (success)
		{
			setInput(newInput);
		}
		if (progressMonitor != null)
		{
			progressMonitor.setCanceled(!success);
		}
		firePropertyChange(IEditorPart.PROP_DIRTY);
	}

	public boolean isSaveAsAllowed()
	{
		return true;
	}

	// ***************************************************************************
	// implements IResourceChangeListener
	// ***************************************************************************

	public void resourceChanged(final IResourceChangeEvent event)
	{
		// PRE_CLOSE arrives before a project closes. Only FileEditorInput is handled because the
		// runnable casts to it to find the project. Closing an editor must happen on the UI
		// thread, hence asyncExec.
		if (event.getType() == IResourceChangeEvent.PRE_CLOSE && getEditorInput() instanceof FileEditorInput)
		{
			Display.getDefault().asyncExec(new Runnable()
			{
				public void run()
				{
					IWorkbenchPartSite site = getSite();
					IEditorInput editorInput = getEditorInput();
					// By the time the runnable runs, the editor may already have lost its site or
					// input.
					if (site == null || editorInput == null)
					{
						return;
					}
					IWorkbenchPage[] pages = site.getWorkbenchWindow().getPages();
					IProject project = ((FileEditorInput)editorInput).getFile().getProject();
					for (int i = 0; i < pages.length; i++)
					{
						// Closes the editor on each window page only when the closing resource is
						// this file's project; passing true lets the workbench save contents if
						// needed.
						if (project.equals(event.getResource()))
						{
							IEditorPart editorPart = pages[i].findEditor(editorInput);
							pages[i].closeEditor(editorPart, true);
						}
					}
				}
			});
		}
	}

	// ***************************************************************************
	// implements IPartListener
	// ***************************************************************************

	public void partClosed(IWorkbenchPart part)
	{
		if (equals(part))
		{
			// nothing to do when this editor is closed
		}
	}

	public void partActivated(IWorkbenchPart part)
	{
	}
	
	public void partBroughtToTop(IWorkbenchPart part)
	{
	}

	public void partDeactivated(IWorkbenchPart part)
	{
	}

	public void partOpened(IWorkbenchPart part)
	{
	}

	// ***************************************************************************
	// other methods
	// ***************************************************************************

	@Override
	protected void setSite(IWorkbenchPartSite site)
	{
		// The old registration is removed before the site changes and a new one is added
		// afterwards, so the listener always sits on the current site's page and is never
		// registered twice.
		removePartListener();
		super.setSite(site);
		addPartListener();
	}

	@Override
	public void dispose()
	{
		// Undoes both listener registrations made in the constructor and in setSite.
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		removePartListener();
		super.dispose();
	}

	private void removePartListener()
	{
		IEditorSite editorSite = getEditorSite();
		if (editorSite != null)
		{
			IWorkbenchPage page = editorSite.getPage();
			if (page != null)
			{
				page.removePartListener(this);
			}
		}
	}

	private void addPartListener()
	{
		IEditorSite editorSite = getEditorSite();
		if (editorSite != null)
		{
			IWorkbenchPage page = editorSite.getPage();
			if (page != null)
			{
				page.addPartListener(this);
			}
		}
	}

	@SuppressWarnings("resource")
	private void updateContents(IEditorInput input)
	{
		if (input instanceof IStorageEditorInput)
		{
			ContextRegistry.getInstance().push(ResourceLoaderContext.class,
				ResourceLoaderHelper.getResourceLoaderContext(input));
			try
			{
				IStorage storage;
				try
				{
					storage = ((IStorageEditorInput)input).getStorage();
				}
				catch (CoreException e)
				{
					CommonPlugin.errorMessage(getClass(),
						Messages.getString("ResponsiveLayoutDesigner.ErrorTitle"),
						MessageFormat.format(Messages.getString("ResponsiveLayoutDesigner.OpenError"), input.getName(),
							e.getLocalizedMessage()));
					return;
				}
				try
				{
					try (InputStream contents = storage.getContents())
					{
						XMLInputFactory inputFactory = XMLInputFactory.newInstance();
						// Do not resolve external entities
						inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
						XMLStreamReader streamReader = inputFactory.createXMLStreamReader(contents);
						try
						{
							Reader reader = new Reader();
							// The model is assigned only after a complete read, so a failed read
							// never leaves a partial model in the field.
							mResponsiveLayouts = reader.read(new XMLStreamReaderInput(streamReader), ResponsiveLayouts.class);
						}
						finally
						{
							// The stream reader is closed here, before try-with-resources closes
							// the underlying input stream.
							streamReader.close();
						}
					}
					catch (IOException e)
					{
						// In this block only closing the input stream throws IOException. The
						// model has already been read at that point, so the error is only logged.
						CommonPlugin.logError(getClass(), "Error closing editor content", e);
					}
				}
				catch (CoreException | SerializationException | XMLStreamException | FactoryConfigurationError e)
				{
					CommonPlugin.errorMessage(getClass(),
						Messages.getString("ResponsiveLayoutDesigner.ErrorTitle"),
						MessageFormat.format(Messages.getString("ResponsiveLayoutDesigner.OpenError"),
							storage.getFullPath(), e.getLocalizedMessage()));
				}
			}
			finally
			{
				ContextRegistry.getInstance().pop(ResourceLoaderContext.class);
			}
		}
	}

	/**
	 * Tries adapting the input to IFile first (allowing the adapter's plug-in to load). Otherwise,
	 * for storage inputs, it maps the storage's full path to a workspace file handle. It returns
	 * null when neither works or the storage has no path.
	 */
	public IFile getCurrentFile()
	{
		IEditorInput input = getEditorInput();
		if (input != null)
		{
			IFile file = Adapters.adapt(input, IFile.class, true);
			if (file != null)
			{
				return file;
			}
		}
		if (input instanceof IStorageEditorInput)
		{
			try
			{
				IStorageEditorInput storageInput = (IStorageEditorInput)input;
				IPath path = storageInput.getStorage().getFullPath();
				if (path == null)
				{
					return null;
				}
				return ResourcesPlugin.getWorkspace().getRoot().getFile(path);
			}
			catch (CoreException e)
			{
				return null;
			}
		}
		return null;
	}

	// ***************************************************************************
	// implementation of ResponsiveLayoutDesignerEditorInput
	// ***************************************************************************

	/**
	 * Editor input of the designer pages, giving access to the responsive layouts and the
	 * current file of this editor.
	 */
	private class NullEditorInput implements ResponsiveLayoutDesignerEditorInput
	{
		private final String mName;

		NullEditorInput(String name)
		{
			// A null name becomes "(no name)", so getName and getToolTipText never return null.
			mName = name == null ? "(no name)" : name;
		}

		@SuppressWarnings("unchecked")
		public Object getAdapter(@SuppressWarnings("rawtypes") Class adapter)
		{
			// Returns the outer field at call time, so pages see the new model after
			// updateResponsiveLayouts replaces it.
			if (ResponsiveLayouts.class.equals(adapter))
			{
				return mResponsiveLayouts;
			}
			if (IFile.class.equals(adapter))
			{
				return getCurrentFile();
			}
			return null;
		}

		public boolean exists()
		{
			return false;
		}

		public ImageDescriptor getImageDescriptor()
		{
			// Pages show the image of this editor's own input.
			return getEditorInput().getImageDescriptor();
		}

		public String getName()
		{
			return mName;
		}

		public IPersistableElement getPersistable()
		{
			return null;
		}

		public String getToolTipText()
		{
			return mName;
		}

		@Override
		public void updateResponsiveLayout(ResponsiveLayout targetLayout, ResponsiveLayout updatedLayout)
		{
			// Lets a designer page change its layout in the shared model without a reference to
			// this editor.
			updateResponsiveLayouts(targetLayout, updatedLayout);
		}
	}

	// ***************************************************************************
	// responsive layouts handling
	// ***************************************************************************

	public void updateResponsiveLayouts(ResponsiveLayout targetLayout, ResponsiveLayout updatedLayout)
	{
		List<ResponsiveLayout> responsiveLayoutsList = new ArrayList<>(mResponsiveLayouts.getLayouts());
		ResponsiveLayouts.Builder responsiveLayoutsBuilder = ResponsiveLayouts.builder();
		for (ResponsiveLayout responsiveLayout : responsiveLayoutsList)
		{
			if (responsiveLayout.equals(targetLayout))
			{
				responsiveLayoutsBuilder.addLayout(updatedLayout);
			}
			else
			{
				responsiveLayoutsBuilder.addLayout(responsiveLayout);
			}
		}
		mResponsiveLayouts = responsiveLayoutsBuilder.build();
	}

	private void responsiveLayoutAdded(ResponsiveLayout addedLayout)
	{
		// Only pages and actions change here; the model field is not touched.
		int index = createPage(addedLayout);
		if (index > -1)
		{
			setActivePage(index);
		}
		updateResponsiveLayoutsActions();
	}

	private void responsiveLayoutRemoved(ResponsiveLayout removedLayout)
	{
		// The page is found by layout equality; if no page shows the layout, nothing is removed
		// but the actions are still refreshed.
		int pageIndex = getPageIndexByLayout(removedLayout);
		if (pageIndex > -1)
		{
			removePage(pageIndex);
		}
		updateResponsiveLayoutsActions();
	}

	private int getPageIndexByLayout(ResponsiveLayout layout)
	{
		for (int i = 0; i < getPageCount(); i++)
		{
			ResponsiveLayoutDesignerGraphicalEditor pageEditor = (ResponsiveLayoutDesignerGraphicalEditor)getEditor(i);
			ResponsiveLayout editorResponsiveLayout = (ResponsiveLayout) pageEditor.getAdapter(ResponsiveLayout.class);
			if (editorResponsiveLayout.equals(layout))
			{
				return i;
			}
		}
		// -1 means no page shows an equal layout.
		return -1;
	}

	private void updateResponsiveLayoutsActions()
	{
		for (ActionContributionItem item : mAddLayoutActions)
		{
			AddResponsiveLayoutAction action = (AddResponsiveLayoutAction)item.getAction();
			ResponsiveLayoutType layoutType = action.getLayoutType();
			// CUSTOM actions keep whatever enabled state they have, since any number of custom
			// layouts may exist; every item is still updated so its menu entry redraws.
			if (!layoutType.equals(ResponsiveLayoutType.CUSTOM))
			{
				action.setEnabled(!containsLayoutType(layoutType));
			}
			item.update();
		}
	}

	/**
	 * A layout with a min width matches any type except MOBILE_PORTRAIT whose value equals that
	 * width. A layout without a media query or min width counts as MOBILE_PORTRAIT. Example:
	 * layouts [none, 768] return true for MOBILE_PORTRAIT and for a type whose value is 768. With
	 * no model, nothing is contained, so every type stays addable.
	 */
	private boolean containsLayoutType(ResponsiveLayoutType layoutType)
	{
		if (mResponsiveLayouts == null)
		{
			return false;
		}
		List<ResponsiveLayout> layouts = mResponsiveLayouts.getLayouts();
		for (ResponsiveLayout responsiveLayout : layouts)
		{
			MediaQuery mediaQuery = responsiveLayout.getMediaQuery();
			if (mediaQuery != null && mediaQuery.getMinMediaWidth() != null)
			{
				if (!layoutType.equals(ResponsiveLayoutType.MOBILE_PORTRAIT) &&
					mediaQuery.getMinMediaWidth().getValue() == layoutType.getValue().getValue())
				{
					return true;
				}
			}
			else if (layoutType.equals(ResponsiveLayoutType.MOBILE_PORTRAIT))
			{
				return true;
			}
		}
		return false;
	}

	// ***************************************************************************
	// page handling
	// ***************************************************************************
	@Override
	public void setActivePage(int pageIndex)
	{
		// Out-of-range indices are ignored, including the -1 that createPage returns on failure.
		if (pageIndex >= 0 && pageIndex < getPageCount())
		{
			super.setActivePage(pageIndex);
		}
	}

	// ***************************************************************************
	// implementation of interface IAdaptable
	// ***************************************************************************

	@SuppressWarnings("unchecked")
	public <T> T getAdapter(Class<T> adapter)
	{
		if (adapter == CommandStack.class)
		{
			return (T)mCommandStack;
		}
		if (adapter == ResponsiveLayouts.class)
		{
			return (T)mResponsiveLayouts;
		}
		return super.getAdapter(adapter);
	}

	@Override
	protected IEditorPart getEditor(int pageIndex)
	{
		// Returns null instead of delegating for an index outside the current pages.
		if (pageIndex >= 0 && pageIndex < getPageCount())
		{
			return super.getEditor(pageIndex);
		}
		return null;
	}

}
