/*
 * Shows, as a tree, how workspace projects depend on each other, starting from the projects
 * selected in the Project Explorer. The viewer input is a set of IProject. The content provider
 * wraps each project in a root ProjectNode, and that node builds its whole subtree at once by
 * following either referenced or referencing projects, as mDependencyType says. A
 * path-of-ancestors set stops the recursion at cycles. A selection listener, toolbar actions and a
 * context action replace the input and rebuild the tree. The link flag and the dependency type are
 * stored in the memento, and init must run before createPartControl so that the restored values
 * reach the listener and the actions.
 */
package de.dorrevia.mtext.workbench.controlcenter.views;

import de.dorrevia.mtext.workbench.common.views.actions.RefreshAction;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.Messages;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.navigator.resources.ProjectExplorer;
import org.eclipse.ui.part.ViewPart;

public class ProjectDependenciesView extends ViewPart {
	
	/**
	 * Both keys are written in saveState and read back in init.
	 */
	private final String LINK_WITH_SELECTION_MEMENTO_KEY = "linkWithSelectionPDW";
	private final String DEPENDENCY_TYPE_MEMENTO_KEY = "hierarchyTypePDW";
	
	/**
	 * Passed to the selection service in createPartControl to read the Project Explorer's current
	 * selection as the initial input.
	 */
	private final String PROJECT_EXPLORER_ID = "org.eclipse.ui.navigator.ProjectExplorer";
	
	// different hierarchy types
	private final int DEPENDENCY_TYPE_REFERENCES = 0;
	/**
	 * The two legal values of mDependencyType, also stored as an integer in the memento. Any other
	 * restored value hits the default branch in getProjectChildren, so accessible projects get no
	 * children.
	 */
	private final int DEPENDENCY_TYPE_REFERENCING = 1;
	
	/**
	 * ProjectNode reads this only while it builds its subtree, so a change shows only after
	 * setInput or refresh rebuilds the nodes.
	 */
	private int mDependencyType = DEPENDENCY_TYPE_REFERENCES;
	
	private Messages mMessages;
	
	private ISelectionService mSelectionService;
	
	/**
	 * The root projects. This set object is itself the viewer input, and the selection listener
	 * replaces it with a new set rather than filling the old one.
	 */
	private Set<IProject> mSelection;
	
	private ISelectionListener mSelectionListener;

	private TreeViewer mProjectDependenciesViewer;
	
	private IAction mExpandAllAction;
	private IAction mCollapseAllAction;
	private IAction mRefreshAction;
	private IAction mLinkSelectionAction;
	/**
	 * Defaults to true, may be overwritten from the memento in init, and is then used for both the
	 * listener registration and the checkbox state.
	 */
	private boolean mLinkSelectionInitValue = true;
	
	private Action mShowReferencesAction;
	private Action mShowReferencingAction;
	private Action mShowDependenciesAction;
	
	
	/**
	 * Only creates the listener here; it is registered in createPartControl, once the site's
	 * selection service is available.
	 */
	public ProjectDependenciesView() {
		mSelectionListener = getSelectionListener();
		mSelection = new HashSet<IProject>();
		
		mMessages = new Messages();
	}
	
	/**
	 * Puts the projects of every resource in the selection in place of the current roots, then
	 * expands the whole tree.
	 */
	public void setViewerInput(ISelection initSel) {
		mSelection.clear();
		mSelection.addAll(getSelectedProjects(initSel));
		mProjectDependenciesViewer.setInput(mSelection);
		mProjectDependenciesViewer.expandAll();
	}
	
	/**
	 * Makes the given project the only root; used by the context-menu action.
	 */
	public void setViewerInput(IProject input) {
		mSelection.clear();
		mSelection.add(input);
		mProjectDependenciesViewer.setInput(mSelection);
		mProjectDependenciesViewer.expandAll();
	}
	
	/**
	 * The order matters: makeActions must run before fillLocalToolBar and hookContextMenu, which
	 * add the action fields it creates. The initial Project Explorer selection is read whether or
	 * not linking is enabled.
	 */
	public void createPartControl(Composite parent) {
		mProjectDependenciesViewer = new TreeViewer(parent);
		mProjectDependenciesViewer.setContentProvider(new ITreeContentProvider() {

			public void inputChanged(Viewer viewer, Object oldInput,
					Object newInput) {
			}

			public void dispose() {
			}

			// Answers from the children array the node built when it was constructed, so no
			// workspace query happens here.
			public boolean hasChildren(Object element) {
				if (element instanceof ProjectNode) 
					if ( ((ProjectNode)element).getChildren().length > 0 )
						return true;
					else
						return false;
				else
					return false;
			}

			public Object getParent(Object element) {
				if (element instanceof ProjectNode)
					return ((ProjectNode)element).getParent();
				else
					return null;
			}

			// Builds fresh root nodes on every call, so each setInput or refresh walks the
			// workspace again. Each root starts with an empty ancestor set. A project whose tree
			// throws CoreException is logged and left out, and input that is not a Set gives no
			// roots.
			public Object[] getElements(Object inputElement) {
				if (inputElement instanceof Set) {

					Set<ProjectNode> result = new HashSet<ProjectNode>();
					for (Object element : (Set<?>) inputElement) {
						if (element instanceof IProject) {
							try {
								result.add(new ProjectNode((IProject)element, null, new HashSet<IProject>()));
							} 
							catch (CoreException e) {
								ControlCenterPlugin.logError(this.getClass(), e.getLocalizedMessage(), e);
							}
						}
					}
					// The roots come from a HashSet, so their display order is not defined.
					return result.toArray();
				}
				else {
					return new Object[0];
				}
			}

			// Returns null for anything that is not a ProjectNode.
			public Object[] getChildren(Object parentElement) {
				if (parentElement instanceof ProjectNode)
					return ((ProjectNode)parentElement).getChildren();
				else
					return null;
			}
			
		});
		
		mProjectDependenciesViewer.setLabelProvider(new ProjectDependenciesLabelProvider());
		
		mSelectionService =  (ISelectionService) getSite().getService(ISelectionService.class);
		setSelectionListener(mLinkSelectionInitValue);
		
		ISelection initialSelection = mSelectionService.getSelection(PROJECT_EXPLORER_ID);
		mSelection.addAll(getSelectedProjects(initialSelection));
		mProjectDependenciesViewer.setInput(mSelection);
		mProjectDependenciesViewer.expandAll();
		
		makeActions();
		IActionBars bars = getViewSite().getActionBars();
		fillLocalToolBar(bars.getToolBarManager());
		// Routes the workbench's global Refresh command to this view's refresh action.
		bars.setGlobalActionHandler(ActionFactory.REFRESH.getId(), mRefreshAction);
		
		hookContextMenu();
	}
	
	private void hookContextMenu() {
		// The menu holds only the show-dependencies action. registerContextMenu also lets other
		// contributions be added to it.
		MenuManager menuMgr = new MenuManager((String) null);
		menuMgr.add(mShowDependenciesAction);
		Menu menu = menuMgr.createContextMenu(mProjectDependenciesViewer.getControl());
		mProjectDependenciesViewer.getControl().setMenu(menu);
		getSite().registerContextMenu(menuMgr, mProjectDependenciesViewer);
	}

	@SuppressWarnings("unchecked")
	private Set<IProject> getSelectedProjects(ISelection selection) {
		Set<IProject> projects = new HashSet<IProject>();
		if (selection != null && !selection.isEmpty() &&  selection instanceof IStructuredSelection) {
			IStructuredSelection ssel = (IStructuredSelection) selection;
			for (Iterator it = ssel.iterator(); it.hasNext();) {
				Object obj = (Object) it.next();
				if (obj instanceof IResource) {
					IProject prj = ((IResource) obj).getProject();
					projects.add(prj);
				}
			}
			return projects;
		}
		else 
			return projects;
	}
	
	private void setSelectionListener(boolean state) {
		if (state)
			mSelectionService.addSelectionListener(mSelectionListener);
		else
			mSelectionService.removeSelectionListener(mSelectionListener);
	}
	private void fillLocalToolBar(IToolBarManager manager) {
		manager.add(mShowReferencesAction);
		manager.add(mShowReferencingAction);
		manager.add(new Separator());
		manager.add(mRefreshAction);
		manager.add(new Separator());
		manager.add(mExpandAllAction);
		manager.add(mCollapseAllAction);
		manager.add(new Separator());
		manager.add(mLinkSelectionAction);
	}

	/**
	 * On a first open the memento is null. Keys that are absent keep the field defaults.
	 */
	public void init(IViewSite site, IMemento memento) throws PartInitException {
		super.init(site, memento);
		if (memento != null) {
			Boolean linkSelection = memento.getBoolean(LINK_WITH_SELECTION_MEMENTO_KEY);
			if (linkSelection != null) {
				mLinkSelectionInitValue = linkSelection.booleanValue();
			}
			Integer dependency = memento.getInteger(DEPENDENCY_TYPE_MEMENTO_KEY);
			if (dependency != null) {
				mDependencyType = dependency.intValue();
			}
		}
	}

	/**
	 * Saves the checkbox's live state rather than mLinkSelectionInitValue, so a change made during
	 * the session persists. This relies on makeActions having run.
	 */
	public void saveState(IMemento memento) {
		if (memento != null) {
			memento.putBoolean(LINK_WITH_SELECTION_MEMENTO_KEY, mLinkSelectionAction.isChecked());
			memento.putInteger(DEPENDENCY_TYPE_MEMENTO_KEY, mDependencyType);
		}
		super.saveState(memento);
	}

	public void setFocus() {
		mProjectDependenciesViewer.getTree().setFocus();
	}
	
	/**
	 * Unregisters the listener so it no longer updates the disposed viewer.
	 */
	public void dispose() {
		setSelectionListener(false);
		super.dispose();
	}
	
	/**
	 * The two radio actions start checked according to the dependency type restored in init.
	 */
	private void makeActions() {

		// ac_show_references
		mShowReferencesAction = new Action(Messages.getString("ProjectDependenciesView.ac_show_references"), 
				Action.AS_RADIO_BUTTON) {
			public void run() {
				changeDependencyType(DEPENDENCY_TYPE_REFERENCES);
			}
		};
		mShowReferencesAction.setToolTipText(Messages.getString("ProjectDependenciesView.ac_show_references_tooltip"));
		mShowReferencesAction.setImageDescriptor(mMessages.getImageDescriptor("icons/superhierarchy.gif")); //$NON-NLS-1$
		if (mDependencyType == DEPENDENCY_TYPE_REFERENCES)
			mShowReferencesAction.setChecked(true);
		
		// ac_show_referencing
		mShowReferencingAction = new Action(Messages.getString("ProjectDependenciesView.ac_show_referencing"), 
				Action.AS_RADIO_BUTTON) {
			public void run() {
				changeDependencyType(DEPENDENCY_TYPE_REFERENCING);
			}
		};
		mShowReferencingAction.setToolTipText(Messages.getString("ProjectDependenciesView.ac_show_referencing_tooltip"));
		mShowReferencingAction.setImageDescriptor(mMessages.getImageDescriptor("icons/subhierarchy.gif")); //$NON-NLS-1$
		if (mDependencyType == DEPENDENCY_TYPE_REFERENCING)
			mShowReferencingAction.setChecked(true);
		
		// ac_expandall
		mExpandAllAction = new Action () {
			public void run() {
				mProjectDependenciesViewer.expandAll();
			}
		};
		mExpandAllAction.setText(Messages.getString("Common.ac_expandall_text"));
		mExpandAllAction.setToolTipText(Messages.getString("Common.ac_expandall_tooltip"));
		mExpandAllAction.setImageDescriptor(mMessages.getImageDescriptor(Messages.getString("Common.ac_expandall_icon"))); //$NON-NLS-1$
		
		// ac_collapseall
		mCollapseAllAction = new Action () {
			public void run() {
				mProjectDependenciesViewer.collapseAll();
			}
		};
		mCollapseAllAction.setText(Messages.getString("Common.ac_collapseall_text"));
		mCollapseAllAction.setToolTipText(Messages.getString("Common.ac_collapseall_tooltip"));
		mCollapseAllAction.setImageDescriptor(mMessages.getImageDescriptor(Messages.getString("Common.ac_collapseall_icon"))); //$NON-NLS-1$
		
		// ac_refresh
		mRefreshAction = new RefreshAction() {
			public void run() {
				mProjectDependenciesViewer.refresh();
			}
		};
		
		// ac_linkwithselection
		mLinkSelectionAction = new Action(
				Messages.getString("Common.ac_linkwithselection_text"), 
				Action.AS_CHECK_BOX) {
			// Keeps the listener's registration in step with the checkbox, the same way
			// setSelectionListener does.
			public void run() {
				if (mLinkSelectionAction.isChecked()) {
					mSelectionService.addSelectionListener(mSelectionListener);
				} 
				else {
					mSelectionService.removeSelectionListener(mSelectionListener);
				}
			}
		};
		mLinkSelectionAction.setToolTipText(Messages.getString("Common.ac_linkwithselection_tooltip"));
		mLinkSelectionAction.setImageDescriptor(new ImageDescriptor() {
			// Fetches the shared synced image each time image data is requested, so this
			// descriptor owns no image of its own.
			public ImageData getImageData() {
				return PlatformUI.getWorkbench().getSharedImages().getImage("IMG_ELCL_SYNCED").getImageData();
			}
		});
		
		mLinkSelectionAction.setChecked(mLinkSelectionInitValue);
		
		// ac_show_dependencies
		mShowDependenciesAction = new Action() {
			public void run() {
				ISelection sel = mProjectDependenciesViewer.getSelection();
				Object element = ((IStructuredSelection)sel).getFirstElement();
				if (!(element instanceof ProjectNode))
					return;
				IProject prj = ((ProjectNode)element).getProject();
				setViewerInput(prj);
			}
		};
		mShowDependenciesAction.setText(Messages.getString("ProjectDependenciesView.show_dependencies"));
		mShowDependenciesAction.setToolTipText(Messages.getString("ProjectDependenciesView.show_dependencies_tooltip"));
	}
	
	private ISelectionListener getSelectionListener() {
		return new ISelectionListener() {

			// Last selection handled. A repeated, equal selection is skipped so the tree is not
			// rebuilt for nothing.
			private ISelection previous;
			
			public void selectionChanged(IWorkbenchPart part,
					ISelection selection) {
			
				// handle selections coming from project explorer only
				if (part instanceof ProjectExplorer &&
						!selection.equals(previous)) {
					mSelection.clear();
					previous = selection;
					// A selection with no resources still replaces the roots, leaving the tree
					// empty.
					mSelection = getSelectedProjects(selection);
					mProjectDependenciesViewer.setInput(mSelection);
					mProjectDependenciesViewer.expandAll();
				}
			}
		};
	}
	
	private class ProjectDependenciesLabelProvider 
	implements ILabelProvider {

		
		/**
		 * The shared workbench images are not disposed here. Only the recursive image, which this
		 * provider creates itself, is released in dispose.
		 */
		Image project = PlatformUI.getWorkbench().getSharedImages().getImage("IMG_OBJ_PROJECT");
		Image closed_project = PlatformUI.getWorkbench().getSharedImages().getImage("IMG_OBJ_PROJECT_CLOSED");
		Image recursive_project = null;
		
		
		/**
		 * Created once, on first need, from this plugin's icon.
		 */
		private Image getRecursiveImage() {
			if (recursive_project == null) { 
				ImageDescriptor dsc = ControlCenterPlugin.imageDescriptorFromPlugin(
						"de.dorrevia.mtext.workbench.controlcenter", "icons/recursiveProject.gif");
				recursive_project = dsc.createImage();
			}
			return recursive_project;
		}
		
		public void addListener(ILabelProviderListener listener) {
		}

		public void dispose() {
			if (recursive_project != null)
				recursive_project.dispose();
		}

		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		public void removeListener(ILabelProviderListener listener) {
		}

		/**
		 * Checks are made in this order: an inaccessible node gets the closed icon, an accessible
		 * node on a cycle gets the recursive icon, and any other node gets the plain project icon.
		 * A cycle node never ran the accessibility check, so its mAccessible stays true and it
		 * always shows the recursive icon.
		 */
		public Image getImage(Object element) {
			if (element instanceof ProjectNode) {
				ProjectNode node = (ProjectNode)element;
				if (node.isAccessible())
					if (node.hasCircularDependency())
						return getRecursiveImage(); 
					else
						return project;
				else
					return closed_project;
				
			}
			else {
				return null;
			}
		}
		
		public String getText(Object element) {
			if (element instanceof ProjectNode)
				return ((ProjectNode)element).getProject().getName();
			else 
				return null;
		}
	}
	
	/*
	 * Changes between different dependency types (see constants above)
	 */
	private void changeDependencyType (int type) {
		// Stores the type before calling setInput, so the rebuilt nodes follow the new direction.
		mDependencyType = type;
		
		mProjectDependenciesViewer.setInput(mSelection);
		mProjectDependenciesViewer.expandAll();
		
	}
	
	
	/**
	 * Each node holds its full subtree, built when the node is constructed, plus the set of
	 * projects on the path from its root to itself.
	 */
	private class ProjectNode {

		private IProject mProject;
		private ProjectNode mParent;
		private ProjectNode[] mChildren;
		private Set<IProject> mAncestors; // needed to trace recursive project dependencies
		private boolean mAccessible = true; // false = project closed or not existing
		private boolean mCircle; // true = project node is part of a circular dependency
		
		public ProjectNode(IProject project, ProjectNode parent, Set<IProject> ancestors)
			throws CoreException {
			mParent = parent;
			mProject = project;
			// Copies the set so that sibling branches do not share one path.
			mAncestors = new HashSet<IProject>();
			mAncestors.addAll(ancestors);
			// add fails only if the project is already on this node's path, which makes the node a
			// leaf marked circular. Example: A references B and B references A. The root A has the
			// path {A}, its child B has {A,B}, and B's child A fails the add and shows the
			// recursive icon. For A→B, A→C, B→D, C→D, D appears twice and neither copy is
			// circular, since only the path is checked.
			if (!mAncestors.add(project)) {
				mCircle = true;
				mChildren = new ProjectNode[0];
			}
			else {
				mCircle = false;
				mChildren = getProjectChildren(project, mAncestors);
			}
		}
		
		/**
		 * Also sets mAccessible to false for a closed or missing project, as a side effect. It is
		 * called only from the constructor.
		 */
		private ProjectNode[] getProjectChildren(IProject project, Set<IProject> ancestors) throws CoreException {
			ProjectNode[] refNodes;
			if (project.isAccessible()) {
				IProject[] refs;
				// Uses the view's current mDependencyType, so every node in one build follows the
				// same direction.
				switch (mDependencyType) {
					case DEPENDENCY_TYPE_REFERENCES:
						refs = project.getReferencedProjects();
						break;
					case DEPENDENCY_TYPE_REFERENCING:
						refs = project.getReferencingProjects();
						break;
					default: 
						refs = new IProject[0];
						break;
				}
				
				refNodes = new ProjectNode[refs.length];
				for (int i = 0; i< refs.length; i++) {
					// Each child gets this node as its parent and a path that already contains
					// this project.
					refNodes[i] = new ProjectNode(refs[i], this, ancestors);
				}
			}
			else {
				mAccessible = false;
				refNodes = new ProjectNode[0];
			}
			return refNodes;
		}
		
		public IProject getProject() {
			return mProject;
		}
		
		public ProjectNode getParent() {
			return mParent;
		}
		
		public ProjectNode[] getChildren () {
			return  mChildren;
		}
		
		public boolean isAccessible() {
			return mAccessible;
		}
		
		public boolean hasCircularDependency() {
			return mCircle;
		}
	}
}
