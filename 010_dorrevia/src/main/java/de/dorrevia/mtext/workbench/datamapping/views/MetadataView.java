/*
 * Shows a tree of workspace resources that a MetadataContentProvider filters down to the project
 * and referenced files of the resource active in the workbench. Part activations and
 * single-resource selections feed setActiveResource. That method maps a template to its
 * data-binding file and passes the project and references to setActiveFilter, which lets the
 * provider refilter, expands the tree and selects the active resource asynchronously. A data
 * dictionary index listener repeats this path while linking is on. The toolbar state (resource
 * type, link toggle, existing-metadata toggle) is read from the memento in init, applied to the
 * provider when the toolbar combo is created, and written back in saveState.
 */
package de.dorrevia.mtext.workbench.datamapping.views;

import de.dorrevia.mtext.format.datamapping.MetadataNode;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.property.TemplateProperties;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.datadictionary.DataDictionary;
import de.dorrevia.mtext.workbench.datadictionary.indexer.IndexChangeListener;
import de.dorrevia.mtext.workbench.datamapping.DataMappingPlugin;
import de.dorrevia.mtext.workbench.datamapping.Messages;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ControlContribution;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.CloseResourceAction;
import org.eclipse.ui.actions.OpenFileAction;
import org.eclipse.ui.actions.OpenResourceAction;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.views.navigator.ResourceComparator;

/**
 * View for displaying a list of project resources associated with 
 * a selection in the navigation.
 */
public class MetadataView extends ViewPart {

	/**
	 * Memento key for the combo index of the resource type (0 Template, 1 Model, 2 Datasource),
	 * written by saveState and read back in init.
	 */
	private static final String RESOURCE_TYPE_MEMENTO_KEY = "resourceType";

	/**
	 * Memento key for the link-with-selection toggle, stored as a boolean.
	 */
	private static final String LINK_WITH_SELECTION_MEMENTO_KEY = "linkWithSelection";
	
	/**
	 * Memento key for the show-only-existing-metadata toggle; stored states must use this exact
	 * capitalised spelling.
	 */
	private static final String SHOW_EXISTING_METADATA_ONLY_KEY = "ShowExistingMetadataOnly";

	public static final String ID = "de.dorrevia.mtext.workbench.datamapping.views.MetadataView";

	/**
	 * Created on Display.getCurrent() at construction, which is only non-null on the UI thread; it
	 * is disposed in dispose.
	 */
	private final FormToolkit mtoolkit = new FormToolkit(Display.getCurrent());

	private Action mSaveAction;

	/**
	 * Read-only toolbar combo whose index maps to a ResourceType through resourceTypeFromIdx; it
	 * stays null until the toolbar contribution builds its control.
	 */
	private Combo mStyleSelectionCombo;

	private TreeViewer mViewer;

	private Action mDoubleClickAction;

	/**
	 * Holds the filter, link, existing-only and resource type state; the view reads these flags
	 * back from it instead of keeping its own copies.
	 */
	private MetadataContentProvider mViewContentProvider;

	/**
	 * Created in the constructor, registered with the site's selection service in
	 * createPartControl and removed in dispose.
	 */
	private final ISelectionListener mSelectionListener;

	/**
	 * Created in the constructor, registered with the site's part service in createPartControl and
	 * removed in dispose.
	 */
	private final IPartListener mPartListener;
	
	/**
	 * Defaults for the three toggles, overridden by init from the memento and handed to the
	 * provider once when the toolbar combo is created.
	 */
	private ResourceType mInitialResourcetype = ResourceType.DOCUMENT_DATA_BINDING;
	
	private boolean mInitialLinkWithSelection = true;
	
	private boolean mInitialShowExistingMetadataOnly = false;

	/**
	 * Label above the tree; updateTitle sets its text.
	 */
	private Label mTitle;

	/**
	 * Active resource used for linking the view with the selection.
	 */
	private IResource mActiveResource;
	
	/**
	 * Registered with the dictionary indexer in the constructor and removed in dispose.
	 */
	private IndexChangeListener mIndexChangeListener;

	private Action mLinkWithSelection;

	private Action mExpandAllAction;

	private Action mCollapseAllAction;

	private Action mShowExistingMetadataOnlyAction;

	/**
	 * Releases the toolkit and unregisters all three listeners; the part listener is only removed
	 * while the site is still available.
	 */
	@Override
	public void dispose() {
		super.dispose();
		mtoolkit.dispose();
		ISelectionService selectionService = (ISelectionService)Workbench.getInstance().getService(ISelectionService.class);
		if (selectionService != null) {
			selectionService.removeSelectionListener(mSelectionListener);
		}
		IWorkbenchPartSite site = getSite();
		if (site != null) {
			IPartService partService = (IPartService)site.getService(IPartService.class);
			partService.removePartListener(mPartListener);
		}
		DataDictionary.getDefault().getIndexer().removeIndexChangeListener(mIndexChangeListener);
	}
	
	/**
	 * Null, empty, non-structured and multi-element selections are ignored, and so is a single
	 * element that is not an IResource, so only one selected resource changes the active resource
	 * and anything else keeps the current one.
	 */
	private ISelectionListener createSelectionListener() {
		return new ISelectionListener() {
			public void selectionChanged(IWorkbenchPart part, ISelection sel) {
				if (sel == null) {
					return;
				}
				if (sel.isEmpty() == false && sel instanceof IStructuredSelection) {					
					IStructuredSelection ssel = (IStructuredSelection) sel;
					if (ssel.size() > 1) {
						return;
					}
					Object obj = ssel.getFirstElement();
					if (obj instanceof IResource) {
						setActiveResource((IResource) obj);
					}
				}

			}			
		};
	}

	
	/**
	 * Create the part listener required for some views.
	 *
	 * @return the part listener
	 */
	private IPartListener createPartListener() {
		// Reacts only to activation: the other four callbacks are empty.
		return new IPartListener() {

			// The resource comes first from an IFileEditorInput's file, then from the part
			// adapting to IResource. Without one, an editor input that adapts to IStorage filters
			// on that storage in the project found via the part or the input; an input without
			// storage clears the filter. A part with neither resource nor editor input, such as a
			// view, leaves the current state unchanged.
			public void partActivated(IWorkbenchPart part) {
				IEditorInput editorInput = (IEditorInput)part.getAdapter(IEditorInput.class);
				if (editorInput == null && part instanceof EditorPart) {
					editorInput = ((EditorPart)part).getEditorInput();
				}
				IResource resource = null;
				if (editorInput instanceof IFileEditorInput)
					resource = ((IFileEditorInput) editorInput).getFile();
				if (resource == null)
					resource = (IResource)part.getAdapter(IResource.class);
				if (resource != null) {
					setActiveResource(resource);
				} else if (editorInput != null) {
					IStorage storage = (IStorage)editorInput.getAdapter(IStorage.class);
					if (storage != null) {
						IProject project = (IProject)part.getAdapter(IProject.class);
						if (project == null) {
							project = (IProject)editorInput.getAdapter(IProject.class);
						}
						// Cleared before setActiveFilter so that no selection of the previous
						// resource is scheduled for the storage-only case.
						mActiveResource = null;
						setActiveFilter(project, new IStorage[] {storage});
					} else {
						setActiveResource(null);
					}
				}
			}

			public void partBroughtToTop(IWorkbenchPart part) {
			}

			public void partClosed(IWorkbenchPart part) {
			}

			public void partDeactivated(IWorkbenchPart part) {
			}

			public void partOpened(IWorkbenchPart part) {
			}			
		};
	}

	/**
	 * Enablement of these two workbench actions follows the viewer selection through
	 * updateActionBars; fillContextMenu adds them only when enabled.
	 */
	private OpenResourceAction mOpenProjectAction;

	private CloseResourceAction mCloseProjectAction;
	
	/**
	 * Constructor for MetadataView.
	 */
	public MetadataView() {
		mSelectionListener = createSelectionListener();
		mPartListener = createPartListener();
		// When the index changes while linking is on, the current active resource goes through
		// setActiveResource again, so the references and title are rebuilt from the updated index.
		mIndexChangeListener = new IndexChangeListener() {			
			public void indexChanged() {
				if (mViewContentProvider.isLinkWithSelection()) {
					setActiveResource(mActiveResource);
				}
			}
		};
		DataDictionary.getDefault().getIndexer().addIndexChangeListener(mIndexChangeListener);
	}

	/**
	 * The provider reports whether the filter changed, and only then is the tree expanded two
	 * levels deep. Separately, a non-null active resource is selected and revealed. Both steps run
	 * later on the UI thread and do nothing once the tree is disposed.
	 */
	protected void setActiveFilter(IProject project, IStorage[] references) {
		if (mViewContentProvider.setActiveFilter(project, references)) {
			CommonPlugin.asyncExec(new Runnable() {
				public void run() {
					if (mViewer.getTree().isDisposed()) {
						return;
					}
					mViewer.expandToLevel(2);
				}
			});
		}
		if (mActiveResource != null) {
			CommonPlugin.asyncExec(new Runnable() {
				public void run() {
					if (mViewer.getTree().isDisposed()) {
						return;
					}
					// mActiveResource is read when the runnable executes, not when it is
					// scheduled, so a later change of the active resource wins.
					mViewer.setSelection(new StructuredSelection(new Object[] { mActiveResource }), true);
				}
			});
		}
	}
	

	/**
	 * This is a callback that will allow us
	 * to create the viewer and initialize it.
	 */
	public void createPartControl(Composite parent) {
		// Builds a single-column grid: a row with a label and a combo, then the title label, then
		// the tree that takes the remaining space.
		Composite container = mtoolkit.createComposite(parent, SWT.NONE);
		mtoolkit.paintBordersFor(container);
		container.setLayout(new GridLayout(1, false));

		Composite composite = new Composite(container, SWT.NONE);
		GridLayout gl_composite = new GridLayout(3, false);
		gl_composite.marginHeight = 0;
		gl_composite.marginWidth = 0;
		composite.setLayout(gl_composite);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		mtoolkit.adapt(composite);
		mtoolkit.paintBordersFor(composite);
		
		Label lblNewLabel = new Label(composite, SWT.NONE);
		mtoolkit.adapt(lblNewLabel, true, true);
		lblNewLabel.setText(Messages.getString("MetadataView.lblNewLabel.text_1"));
		
		Combo combo = new Combo(composite, SWT.NONE);
		GridData gd_combo = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		gd_combo.minimumWidth = 150;
		combo.setLayoutData(gd_combo);
		mtoolkit.adapt(combo);
		mtoolkit.paintBordersFor(combo);
		
		mTitle = new Label(container, SWT.NONE);
		mTitle.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		mtoolkit.adapt(mTitle, true, true);

		// Every column resize writes the widths of all columns to the plugin preference store.
		mColumnUpdateListener = new ControlListener() {

			public void controlMoved(ControlEvent e) {
			}

			public void controlResized(ControlEvent e) {
				storePreferences();
			}
		};
		
		// SWT.VIRTUAL creates tree items lazily. Hash lookup speeds the mapping from elements to
		// items, which setSelection and the expand and collapse calls on resources depend on.
		mViewer = new TreeViewer(container, SWT.VIRTUAL | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI);
		Tree tree = mViewer.getTree();
		tree.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true, 1, 1));
		mViewer.setUseHashlookup(true);

		mViewer.setLabelProvider(new MetadataLabelProvider());

		// Sorts resources by name.
		mViewer.setComparator(new ResourceComparator(ResourceComparator.NAME));

		// Replaces the layout data set on the tree a few lines above, because the viewer control
		// is that same tree, so the tree fills both directions.
		mViewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));

		mViewContentProvider = new MetadataContentProvider(mViewer);
		mViewer.setContentProvider(mViewContentProvider);
		// The workspace root is the input; the content provider decides which of its descendants
		// appear.
		mViewer.setInput(ResourcesPlugin.getWorkspace().getRoot());
		// Each viewer selection change updates open/close project enablement and the title.
		mViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				updateActionBars((IStructuredSelection) event.getSelection());
			}
		});
		
		// The actions must exist before the toolbar, menu and context menu add them. The provider
		// is created above because the combo contribution and the action handlers call it.
		makeActions();
		initializeToolBar();
		initializeMenu();
		hookContextMenu();
		hookDoubleClickAction();
		// Track the active part and the selection to update the linked resource.
		IPartService partService = (IPartService)getSite().getService(IPartService.class);
		partService.addPartListener(mPartListener);
		
		ISelectionService selectionService = (ISelectionService)getSite().getService(ISelectionService.class);
		selectionService.addSelectionListener(mSelectionListener);

	}
	
	/**
	 * Inverse of resourceTypeFromIdx: DOCUMENT_DATA_BINDING 0, MODEL 1, DATA_SOURCE 2. Null or any
	 * other type gives -1, which saveState stores as it is and Combo.select ignores as out of
	 * range.
	 */
	private int idxFromResourceType(ResourceType resourcetype) {
		int idx = -1;
		
		if (resourcetype != null) {
			switch (resourcetype) {
			case MODEL:
				idx = 1;
				break;
			case DOCUMENT_DATA_BINDING:
				idx = 0;
				break;
			case DATA_SOURCE:
				idx = 2;
				break;
			default:
				break;
			}
		}		
		return idx;
	}
	
	/**
	 * Items are added in index order to match resourceTypeFromIdx. The toolbar builds the control
	 * lazily, and only then is the provider initialised with the values restored in init and the
	 * check actions and combo synchronised with it.
	 */
	private void createTypeSelectionCombo(IToolBarManager toolBarManager) {
		ControlContribution item = new ControlContribution("de.dorrevia.mtext.workbench.datamapping.resourceTypeCombo") {
			@Override
			protected Control createControl(Composite parent) {
				mStyleSelectionCombo = new Combo(parent, SWT.READ_ONLY);
				mStyleSelectionCombo.add("Template");
				mStyleSelectionCombo.add("Model");
				mStyleSelectionCombo.add("Datasource");
				mStyleSelectionCombo.addSelectionListener(new SelectionListener() {		
					public void widgetSelected(SelectionEvent e) {
						ResourceType resourcetype = null;
						// The combo is read-only, so a user selection always gives an index from 0
						// to 2 and a non-null type.
						resourcetype = resourceTypeFromIdx(mStyleSelectionCombo.getSelectionIndex());
						mViewContentProvider.setResourceType(resourcetype);
					}
					
					public void widgetDefaultSelected(SelectionEvent e) {
					}
				});
				mViewContentProvider.initialize(mInitialLinkWithSelection, mInitialShowExistingMetadataOnly, mInitialResourcetype);
				MetadataView.this.updateCommandState();
				updateTitle(null);
				return mStyleSelectionCombo;			
			}
		};
		toolBarManager.add(item);
	}
	
	protected void reload() {
	}

	/**
	 * Copies the provider's flags and type into the two check actions and the combo, for example
	 * MODEL selects index 1. It needs the actions and the combo to exist already.
	 */
	private void updateCommandState() {
		mLinkWithSelection.setChecked(mViewContentProvider.isLinkWithSelection());
		mShowExistingMetadataOnlyAction.setChecked(mViewContentProvider.isShowExistingMetadataOnly());
		int idx = idxFromResourceType(mViewContentProvider.getResourceType());
		mStyleSelectionCombo.select(idx);
	}

	/**
	 * Runs synchronously on the UI thread and returns once the label is disposed. A title appears
	 * only when linking is on and a resource is active. The key depends on whether that resource
	 * is a container and whether the first selected element is a MetadataNode, a
	 * VirtualDataModelNode or a file ending in .metadata. For example, active project P with
	 * a.metadata selected formats PROJECT_USED_METADATA_TITLE with P. Callers that pass null
	 * always get the non-metadata variant.
	 */
	public void updateTitle(final IStructuredSelection selection) {
		CommonPlugin.syncExec(new Runnable() {
			public void run() {
				if (mTitle.isDisposed()) {
					return;
				}
				if (mViewContentProvider.isLinkWithSelection() && mActiveResource != null) {
					boolean isMeta = false;
					if (selection != null) {
						Object elem = selection.getFirstElement();
						isMeta = elem instanceof MetadataNode || elem instanceof VirtualDataModelNode ||
								(elem instanceof IFile && ((IFile) elem).getName().endsWith(".metadata"));
					}
					if (mActiveResource instanceof IContainer) {
						if (isMeta) {
							mTitle.setText(Messages.format("DataModelView_PROJECT_USED_METADATA_TITLE", mActiveResource.getName()));
						} else {
							mTitle.setText(Messages.format("DataModelView_PROJECT_MODELS_TITLE", mActiveResource.getName()));
						}
					} else {
						if (isMeta) {
							mTitle.setText(Messages.format("DataModelView_REFERENCED_MODELS_METADATA_TITLE", 
									mActiveResource.getName()));
						} else {
							mTitle.setText(Messages.format("DataModelView_REFERENCED_MODELS_TITLE", 
									mActiveResource.getName()));
						}
					}
				} else {
					mTitle.setText("");
				}
			}
		});
	}
	
	/**
	 * Updates the provider first, then resynchronises the check actions and combo from it and
	 * resets the title.
	 */
	public void setLinkWithSelection(boolean value) {
		mViewContentProvider.setLinkWithSelection(value);
		updateCommandState();
		updateTitle(null);
	}
	
	public void setShowExistingMetadataOnly(boolean value) {
		mViewContentProvider.setShowExistingMetadataOnly(value);
		updateCommandState();
		updateTitle(null);
	}

	/**
	 * Shared by viewer selection changes and the context menu, so menu enablement and title match
	 * the current selection.
	 */
	protected void updateActionBars(IStructuredSelection selection) {
		mCloseProjectAction.selectionChanged(selection);
		mOpenProjectAction.selectionChanged(selection);
		updateTitle(selection);
	}

	protected void makeActions() {
		// Saving here only refreshes the viewer through doSave.
		mSaveAction = new Action() {
			public void run() {
				doSave();
			}
		};
		mSaveAction.setText(Messages.getString("StylesLayoutsComposite.Save"));
		mSaveAction.setToolTipText(Messages.getString("StylesLayoutsComposite.SaveChagedResources"));
		mSaveAction.setImageDescriptor(DataMappingPlugin.getImageDescriptor("icons/save.gif"));
		
		// JFace toggles a check-box action before calling run, so isChecked already gives the new
		// value.
		mLinkWithSelection = new Action(Messages.getString("StylesLayoutsComposite.LinkWithEditor"), Action.AS_CHECK_BOX) {
			@Override
			public void run() {
				setLinkWithSelection(mLinkWithSelection.isChecked());		
			}					
		};
		mLinkWithSelection.setToolTipText(Messages.getString("StylesLayoutsComposite.LinkWithEditorTip"));
		// The image data is fetched from the workbench shared images each time it is requested.
		mLinkWithSelection.setImageDescriptor(new ImageDescriptor() {			
			@Override
			public ImageData getImageData() {
				return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_ELCL_SYNCED).getImageData();
			}
		});
		mShowExistingMetadataOnlyAction = new Action("Show only existing metadata", Action.AS_CHECK_BOX) {
			@Override
			public void run() {
				setShowExistingMetadataOnly( mShowExistingMetadataOnlyAction.isChecked() );
			}
		};		
		mShowExistingMetadataOnlyAction.setText("Show only existing metadata");				
		mExpandAllAction = new Action(Messages.getString("DataModelPage.EXPAND_ALL_SIBLING_NODES")) {
			@Override
			public void run() {
				mViewer.expandAll();
			}
		};
		mExpandAllAction.setImageDescriptor(DataMappingPlugin.getImageDescriptor("icons/expand_all.gif"));

		mCollapseAllAction = new Action(Messages.getString("DataModelPage.COLLAPSE_ALL_SIBLING_NODES")) {
			@Override
			public void run() {
				mViewer.collapseAll();
			}
		};
		mCollapseAllAction.setImageDescriptor(DataMappingPlugin.getImageDescriptor("icons/collapse_all.gif"));

		mCloseProjectAction = new CloseResourceAction(getSite());
		mOpenProjectAction = new OpenResourceAction(getSite());

		// Acts on the first selected element only. A file opens through OpenFileAction if it
		// enables for the selection, a folder toggles its expansion, a project goes to
		// projectClick, and other resource types or non-resources do nothing.
		mDoubleClickAction = new Action() {
			public void run() {
				IStructuredSelection selection = (IStructuredSelection) mViewer.getSelection();
				Object obj = selection.getFirstElement();
				if (obj instanceof IResource) {
					IResource node = (IResource) obj;
					switch (node.getType()) {
						case IResource.FILE : {
							OpenFileAction ora = new OpenFileAction(getSite().getPage());
							ora.selectionChanged(selection);
							if (ora.isEnabled())
								ora.run();
							break;
						}
	
						case IResource.FOLDER : {
							dirClick(node);
							break;
						}
						case IResource.PROJECT: {
							projectClick((IProject) node);
							break;
						}
	
						default :
							break;
					}
	
				}
			}
		};

	}

	protected void doSave() {
		mViewer.refresh();
	}
	
	/**
	 * Toolbar order: type combo, link and existing-only toggles, collapse and expand, then save,
	 * with separators between the groups.
	 */
	private void initializeToolBar() {
		IToolBarManager tbm = getViewSite().getActionBars().getToolBarManager();
		createTypeSelectionCombo(tbm);
		tbm.add(new Separator());
		tbm.add(mLinkWithSelection);
		tbm.add(mShowExistingMetadataOnlyAction);
		tbm.add(new Separator());		
		tbm.add(mCollapseAllAction);
		tbm.add(mExpandAllAction);
		tbm.add(new Separator());
		tbm.add(mSaveAction);
	}

	private void initializeMenu() {
		IMenuManager manager = getViewSite().getActionBars().getMenuManager();
		manager.add(mSaveAction);
	}

	/**
	 * Passing the focus request to the viewer's control.
	 */
	public void setFocus() {
		mViewer.getControl().setFocus();
	}

	/**
	 * Runs before createPartControl. Each of the three values is taken only when its key is
	 * present, so absent keys keep the defaults. A stored index outside 0 to 2, such as -1,
	 * becomes a null resource type.
	 */
	@Override
	public void init(IViewSite site, IMemento memento) throws PartInitException {
		super.init(site, memento);
		if (memento != null) {
			Integer resourceTypeIdx = memento.getInteger(RESOURCE_TYPE_MEMENTO_KEY);
			if (resourceTypeIdx != null) {
				mInitialResourcetype = resourceTypeFromIdx(resourceTypeIdx.intValue());
			}
			Boolean linkWithSelection = memento.getBoolean(LINK_WITH_SELECTION_MEMENTO_KEY);
			if (linkWithSelection != null) {
				mInitialLinkWithSelection = linkWithSelection.booleanValue();
			}
			
			Boolean showExistingMetadataOnly = memento.getBoolean(SHOW_EXISTING_METADATA_ONLY_KEY);
			if (showExistingMetadataOnly != null) {
				mInitialShowExistingMetadataOnly = showExistingMetadataOnly.booleanValue();
			}
		}
	}

	@Override
	public void saveState(IMemento memento) {
		if (memento != null) {
			memento.putInteger(RESOURCE_TYPE_MEMENTO_KEY, idxFromResourceType(mViewContentProvider.getResourceType()));
			memento.putBoolean(LINK_WITH_SELECTION_MEMENTO_KEY, mViewContentProvider.isLinkWithSelection());
			memento.putBoolean(SHOW_EXISTING_METADATA_ONLY_KEY, mViewContentProvider.isShowExistingMetadataOnly());
		}
		super.saveState(memento);
	}

	/**
	 * Indices outside 0 to 2, including -1 from a combo with no selection, give null.
	 */
	private ResourceType resourceTypeFromIdx(int idx) {
		ResourceType resourcetype = null;

		switch (idx) {
		case 0:
			resourcetype = ResourceType.DOCUMENT_DATA_BINDING;
			break;
		case 1:
			resourcetype = ResourceType.MODEL;
			break;
		case 2:
			resourcetype = ResourceType.DATA_SOURCE;
			break;
		}
		return resourcetype;		
	}

	/**
	 * @param resource The resource to set the file list for.
	 */
	public void setActiveResource(IResource resource) {
		IFile[] references = null;
		mActiveResource = resource;
		updateTitle(null);
		if (resource instanceof IFile) {
			IFile file = (IFile)resource;
			WorkbenchResourceType resourceType = WorkbenchResourceType.getResourceType((IStorage)resource);
			if (resourceType == WorkbenchResourceType.TEMPLATE) {
				String fileName = TemplateProperties.getDataBindingFileName(file);
				fileName = PathUtil.toWorkspacePath(fileName, true);
				Path path = new Path(fileName);
				IResource member;
				if (path.isAbsolute()) {
					member = ResourcesPlugin.getWorkspace().getRoot().findMember(path);					
				}
				else {
					member = file.getProject().findMember(path);
				}
				file = member instanceof IFile ? (IFile)member : null;
			}
			references = file != null ? new IFile[] {file} : null;
		}
		if (resource == null) {
			setActiveFilter(null, null);
		} else {
			setActiveFilter(resource.getProject(), references);
		}
	}

	/**
	 * The menu is emptied and rebuilt each time it opens, after action enablement has been
	 * refreshed from the current selection; registering it with the site lets other plug-ins
	 * contribute entries.
	 */
	protected void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				updateActionBars((IStructuredSelection) mViewer.getSelection());
				MetadataView.this.fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(mViewer.getControl());
		mViewer.getControl().setMenu(menu);
		getSite().registerContextMenu(menuMgr, mViewer);
	}

	private void fillContextMenu(IMenuManager manager) {
		if (mCloseProjectAction.isEnabled())
			manager.add(mCloseProjectAction);
		if (mOpenProjectAction.isEnabled())
			manager.add(mOpenProjectAction);
	}

	protected void hookDoubleClickAction() {
		mViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				mDoubleClickAction.run();
			}
		});
	}

	/*
	 * Event method when a tree node is clicked - 
	 * a folder is expanded or closed
	 */
	private void dirClick(IResource dirNode) {
		// If the folder is opened under this node - close it.
		if (mViewer.getExpandedState(dirNode)) {
			mViewer.collapseToLevel(dirNode, 1);
		} else {
			// This folder is closed - open it.
			mViewer.expandToLevel(dirNode, 1);
		}
	}

	/*
	 * Event method when a project is clicked - 
	 * open or close a project
	 */
	private void projectClick(IProject projectNode) {
		// The project is looked up again by name in the workspace root. An open project toggles
		// like a folder. A closed one is opened, and failures are shown to the user. If the node
		// still shows as expanded, it is refreshed and collapsed so the newly available children
		// load on the next expand.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectNode.getName());
		if (project.isOpen()) {
			dirClick(projectNode);
		} else {
			try {
				project.open(null);
			} catch (Exception e) {
				CommonPlugin.errorMessage(getClass(), getSite().getShell(), Messages.getString("Metadata.ERROR_TITLE"),
						e.getLocalizedMessage(), e);
				return;
			}
			if (mViewer.getExpandedState(projectNode)) {
				mViewer.refresh(projectNode);
				mViewer.collapseToLevel(projectNode, 1);
			}
		}
	}

	/**
	 * A listener that stores updates in the preferences.
	 */
	private ControlListener mColumnUpdateListener;
	
	/**
	 * The key is built from the class name and the column text. For the column with empty text the
	 * result is "de.dorrevia.mtext.workbench.datamapping.views.MetadataView__width", so columns
	 * sharing a text share one width.
	 */
	public String getColumnPreferenceKey(String columnName) {
		return getClass().getName() + "_" + columnName + "_width";
	}

	private void storePreferredColumnWidth(IPreferenceStore prefs, String columnName, int value) {
		prefs.setValue(getColumnPreferenceKey(columnName), value);
	}

	/**
	 * Writes nothing once the tree is disposed; each width is keyed by its column text through
	 * getColumnPreferenceKey.
	 */
	protected void storePreferences() {
		IPreferenceStore prefs = DataMappingPlugin.getDefault().getPreferenceStore();
		Tree tree = mViewer.getTree();
		if (tree.isDisposed() == false) {
			for (TreeColumn column : tree.getColumns()) {
				storePreferredColumnWidth(prefs, column.getText(), column.getWidth());
			}	
		}
	}
	
	/**
	 * IPreferenceStore.getInt returns 0 for a missing key, so a stored 0 and no entry both fall
	 * back to defaultValue.
	 */
	private int getPreferredColumnWidth(IPreferenceStore prefs, String columnName, int defaultValue) {
		int result = prefs.getInt(getColumnPreferenceKey(columnName));
		return result == 0 ? defaultValue : result;
	}
	
	/**
	 * Adds one untitled column whose width comes from the preferences (150 if none is stored) and
	 * is written back on resize; its editing support never allows editing.
	 */
	void createTreeColumns() {
		IPreferenceStore prefs = DataMappingPlugin.getDefault().getPreferenceStore();

		TreeColumn op = new TreeColumn(mViewer.getTree(), SWT.NONE);
		TreeViewerColumn operatorColumn = new TreeViewerColumn(mViewer, op);
		op.setText("");
		op.setWidth(getPreferredColumnWidth(prefs, op.getText(), 150));
		op.addControlListener(mColumnUpdateListener);
		operatorColumn.setEditingSupport(new EditingSupport(mViewer) {
			
			@Override
			protected void setValue(Object element, Object value) {
			}
			
			@Override
			protected Object getValue(Object element) {
				return null;
			}
			
			@Override
			protected CellEditor getCellEditor(Object element) {
				return null;
			}
			
			@Override
			protected boolean canEdit(Object element) {
				return false;
			}
		});
	}

}
