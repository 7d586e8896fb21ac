/*
 * Builds a three-column tree editor (property, raw value, evaluated value) for host and repository
 * configuration entries, along with the actions that add, remove and reorder those entries. The
 * constructor creates the TreeViewer and every action up front, and getViewContent later lays out
 * the composite and wires in the columns, listeners and context menu. Each selection change
 * recomputes which actions are enabled, based on whether the view is active and what kind of
 * element is selected, and the context menu is rebuilt from the same tests each time it opens.
 * Actions change data only through the content provider (addData, removeData, swapData), then
 * refresh the viewer and mark the view dirty.
 */
package de.dorrevia.mtext.workbench.common.views.vcsconfig;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.VCSConfigVariableResolver;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.dialogs.IConfigView;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.model.EnumDependentTreeItem;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.model.GitHostTreeItem;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.model.GitRepositoryTreeItem;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.model.VCSConfigListTreeItem;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.wizard.VCSConfigAddHostWizard;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.wizard.VCSConfigAddRepoWizard;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.wizard.VCSConfigWizardDialog;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.wizard.VCSConfigWizardUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.bindings.keys.ParseException;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.keys.IBindingService;

public class VCSConfigViewCreator {
	/**
	 * Holds one action per ActionType except SEPARATOR, filled once by initMap. SEPARATOR has no
	 * entry, so every lookup first checks for it. EnumMap iterates in enum declaration order.
	 */
	private EnumMap<ActionType, Action> mActionsMap = new EnumMap<>(ActionType.class);

	private final IConfigView mView;
	private final VCSConfigContentProvider mProvider;
	private final boolean mGlobal;
	private final Composite mComposite;
	private final TreeViewer mTreeViewer;
	/**
	 * Passed on to the editing support, the evaluated-value label provider, both wizards and each
	 * newly created item.
	 */
	private VCSConfigVariableResolver mResolver;
	private VCSConfigWizardUtils.VCSConfigMUserResolverInfo mResolverInfo;

	private static final Log LOG = LogFactory.getLog(VCSConfigViewCreator.class);

	/**
	 * When globalOnly is false, no actions are exposed and the context menu stays empty. initMap
	 * runs before mResolver and mResolverInfo are assigned, but the actions read those fields only
	 * when they run, so they still see the assigned values.
	 */
	public VCSConfigViewCreator(Composite composite, boolean globalOnly, VCSConfigContentProvider provider,
			IConfigView view, VCSConfigVariableResolver resolver,
			VCSConfigWizardUtils.VCSConfigMUserResolverInfo resolverInfo) {
		super();
		mComposite = composite;
		// The viewer is created here, not in getViewContent, because the actions built by initMap
		// read it when they run.
		mTreeViewer = new TreeViewer(composite,
				SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION | SWT.HIDE_SELECTION | SWT.BORDER);
		this.mGlobal = globalOnly;
		mProvider = provider;
		this.mView = view;
		initMap();
		this.mResolver = resolver;
		this.mResolverInfo = resolverInfo;
	}

	/**
	 * Passes true for all three flags, so the list always holds the full set: UP, DOWN, separator,
	 * ADD_HOST, REMOVE_HOST, separator, ADD_REPO, REMOVE_REPO. Each call builds new contribution
	 * items around the same Action instances.
	 */
	public List<ContributionItem> getActionContributionItemsList() {
		if (mGlobal) {
			ActionType[] acts = ActionType.getGlobalActions(true, true, true);
			List<ContributionItem> ret = new ArrayList<>();
			for (ActionType a : acts) {
				if (a == ActionType.SEPARATOR) {
					ret.add(new Separator());
				} else {
					ret.add(new ActionContributionItem(mActionsMap.get(a)));
				}
			}
			return ret;
		} else {
			return Collections.emptyList();
		}
	}
	
	/**
	 * Drops the separators, so the result is the six actions in menu order: UP, DOWN, ADD_HOST,
	 * REMOVE_HOST, ADD_REPO, REMOVE_REPO.
	 */
	public List<IAction> getActionsList() {
		return getActionContributionItemsList().stream().filter(ActionContributionItem.class::isInstance)
				.map(act -> ((ActionContributionItem) act).getAction()).collect(Collectors.toList());
	}

	/**
	 * Each call adds three more columns and another copy of every listener and menu, so it is
	 * called once per creator.
	 */
	public TreeViewer getViewContent() {
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Preferred size hints only; FILL with grab lets the composite grow beyond 800 by 600.
		layoutData.widthHint = 800;
		layoutData.heightHint = 600;
		mComposite.setLayoutData(layoutData);
		GridLayout layout = new GridLayout(1, false);
		mComposite.setLayout(layout);

		Tree tree = mTreeViewer.getTree();
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		tree.setHeaderVisible(true);
		tree.setLinesVisible(true);

		mTreeViewer.setContentProvider(mProvider);

		// Refreshes are queued with asyncExec so they run after the expand or collapse event has
		// finished, not in the middle of it.
		mTreeViewer.addTreeListener(new ITreeViewerListener() {

			@Override
			public void treeCollapsed(TreeExpansionEvent event) {
				Display.getCurrent().asyncExec(mTreeViewer::refresh);
				// Collapses every descendant as well, so reopening a node shows only its direct
				// children again, not the previously open subtree.
				mTreeViewer.collapseToLevel(event.getElement(), TreeViewer.ALL_LEVELS);
			}

			@Override
			public void treeExpanded(TreeExpansionEvent event) {
				Display.getCurrent().asyncExec(mTreeViewer::refresh);
			}

		});

		mTreeViewer.addDoubleClickListener((this::handleDoubleClick));

		mTreeViewer.addSelectionChangedListener(e -> {
			activateButtons();
		});

		// Starts cell editing from the keyboard; see beginEdit.
		tree.addListener(SWT.KeyDown, this::beginEdit);

		TreeViewerColumn mainColumn = new TreeViewerColumn(mTreeViewer, SWT.NONE);
		mainColumn.getColumn().setWidth(275);
		mainColumn.getColumn().setText(Messages.getString("ContentHubConfigUtils.Property"));
		mainColumn.setLabelProvider(new VCSConfigPropertyLabelProvider(mProvider));

		TreeViewerColumn dataColumn = new TreeViewerColumn(mTreeViewer, SWT.NONE);
		dataColumn.getColumn().setWidth(250);
		dataColumn.getColumn().setText(Messages.getString("ContentHubConfigUtils.Value"));
		dataColumn.setLabelProvider(new VCSConfigValueLabelProvider(mProvider));
		// Only the value column, index 1, has editing support; beginEdit targets the same index.
		dataColumn.setEditingSupport(
				new VCSConfigEditingSupport(mTreeViewer, mView, this.mProvider, mGlobal, this.mResolver));

		TreeViewerColumn evaluatedColumn = new TreeViewerColumn(mTreeViewer, SWT.NONE);
		evaluatedColumn.getColumn().setWidth(250);
		evaluatedColumn.getColumn().setText(Messages.getString("ContentHubConfigUtils.EvaluatedValue"));
		// The evaluated label provider is given the viewer's expanded-state lookup, so its labels
		// can depend on expansion, which is why expand, collapse and double-click all queue a
		// refresh.
		evaluatedColumn.setLabelProvider(new VCSConfigEvaluatedLabelProvider(mProvider, mGlobal, this.mResolver,
				mTreeViewer::getExpandedState));

		// Enables tooltips for the whole viewer, so any column label provider that supplies
		// tooltip text gets them shown.
		ColumnViewerToolTipSupport.enableFor(evaluatedColumn.getViewer());

		createContextMenu();

		// When input is set, nodes are shown expanded down to six levels deep.
		mTreeViewer.setAutoExpandLevel(6);
		// The viewer itself serves as the input object; what appears depends on how mProvider
		// answers for it.
		mTreeViewer.setInput(mTreeViewer);
		mTreeViewer.refresh();

		return mTreeViewer;
	}

	/**
	 * Looks up the formatted key binding for the edit command; when there is none, key presses are
	 * ignored. Only the natural key is compared, so modifiers are not checked: a binding like
	 * Ctrl+E also fires on a plain E press. A binding string that KeyStroke cannot parse, such as
	 * a multi-stroke sequence, is logged and ignored.
	 */
	public void beginEdit(Event e) {
		IBindingService bindingService = PlatformUI.getWorkbench().getAdapter(IBindingService.class);
		String editKeybind = bindingService
				.getBestActiveBindingFormattedFor("de.dorrevia.mtext.workbench.common.editContentHubVCSConfig");
		if (editKeybind == null) {
			return;
		}
		try {
			if (e.keyCode == KeyStroke.getInstance(editKeybind).getNaturalKey()) {
				Object elem = mTreeViewer.getStructuredSelection().getFirstElement();
				if (elem != null) {
					// Opens the editor on column 1, the value column, for the first selected
					// element only.
					mTreeViewer.editElement(elem, 1);
				}
			}
		} catch (ParseException e1) {
			LOG.error("Error during keybind parsing", e1);
		}
	}

	/**
	 * Only nodes that have children react. Collapsing closes all levels below, while expanding
	 * opens just one level.
	 */
	private void handleDoubleClick(DoubleClickEvent e) {
		IStructuredSelection selection = (IStructuredSelection) e.getSelection();
		if (selection != null && !selection.isEmpty()) {
			Object selectedItem = selection.getFirstElement();
			if (mProvider.hasChildren(selectedItem)) {
				if (mTreeViewer.getExpandedState(selectedItem)) {
					mTreeViewer.collapseToLevel(selectedItem, TreeViewer.ALL_LEVELS);
				} else {
					mTreeViewer.expandToLevel(selectedItem, 1);
				}
				Display.getCurrent().asyncExec(mTreeViewer::refresh);
			}
		}
	}

	/**
	 * Every action is disabled while the view is inactive. Otherwise, REMOVE_REPO needs a
	 * repository entry or something inside one, UP and DOWN need a host or repository entry
	 * itself, REMOVE_HOST and ADD_REPO need any selection other than the host list, and ADD_HOST
	 * needs nothing more.
	 */
	private void activateButtons() {
		for (Map.Entry<ActionType, Action> action : mActionsMap.entrySet()) {
			if (action.getKey() == ActionType.REMOVE_REPO) {
				action.getValue().setEnabled(mView.isActive() && isRepoChildSeleced());
			} else if (action.getKey() == ActionType.UP_HOST || action.getKey() == ActionType.DOWN_HOST) {
				action.getValue().setEnabled(mView.isActive() && isHostOrRepoSelected());
			} else if (action.getKey() == ActionType.REMOVE_HOST || action.getKey() == ActionType.ADD_REPO) {
				action.getValue().setEnabled(mView.isActive() && !isHostListSelected());
			} else {
				action.getValue().setEnabled(mView.isActive());
			}
		}
	}

	/**
	 * True only when the first selected element is a list whose element type is GitHostTreeItem;
	 * an empty selection gives false, which leaves REMOVE_HOST and ADD_REPO enabled.
	 */
	private boolean isHostListSelected() {
		Object element = mTreeViewer.getStructuredSelection().getFirstElement();
		if (element instanceof VCSConfigListTreeItem
				&& ((VCSConfigListTreeItem<?>) element).getType().equals(GitHostTreeItem.class)) {
			return true;
		}
		return false;
	}

	/**
	 * Repositories appear as EnumDependentTreeItem wrappers whose selected item is a
	 * GitRepositoryTreeItem, so both shapes count here, but only when selected directly.
	 */
	private boolean isHostOrRepoSelected() {
		Object element = mTreeViewer.getStructuredSelection().getFirstElement();
		if (element instanceof GitHostTreeItem || (element instanceof EnumDependentTreeItem
				&& ((EnumDependentTreeItem) element).getSelectedItem() instanceof GitRepositoryTreeItem)) {
			return true;
		}
		return false;
	}

	/**
	 * Walks up through the provider's parents until one is a repository wrapper or the parent is
	 * null. It uses an exact class comparison, so subclasses of EnumDependentTreeItem do not
	 * match, unlike the instanceof test in isHostOrRepoSelected.
	 */
	private boolean isRepoChildSeleced() {
		Object elem = mTreeViewer.getStructuredSelection().getFirstElement();
		while (elem != null) {
			if (elem.getClass() == EnumDependentTreeItem.class
					&& ((EnumDependentTreeItem) elem).getSelectedItem() instanceof GitRepositoryTreeItem) {
				return true;
			}
			elem = mProvider.getParent(elem);
		}
		return false;
	}

	protected void createContextMenu() {
		MenuManager contextMenu = new MenuManager("#ViewerMenu"); //$NON-NLS-1$
		// The menu is emptied before each showing so fillContextMenu can rebuild it for the
		// current selection.
		contextMenu.setRemoveAllWhenShown(true);
		contextMenu.addMenuListener(this::fillContextMenu);
		Menu menu = contextMenu.createContextMenu(mTreeViewer.getControl());
		mTreeViewer.getControl().setMenu(menu);
	}

	private void initMap() {
		Action addHostAction = new Action() {
			@Override
			public void run() {
				// The step function climbs to the parent, so the search walks up from the
				// selection until it reaches a list of hosts. With no selection, addAction starts
				// at the root list.
				addAction(mTreeViewer.getStructuredSelection().getFirstElement(), GitHostTreeItem.class,
						(deque, item) -> {
							deque.add(mProvider.getParent(item));
						});
			}
		};
		addHostAction.setText(Messages.getString("ContentHubConfigViewCreator.AddHost"));
		addHostAction.setToolTipText(Messages.getString("ContentHubConfigViewCreator.AddHostTooltip"));
		addHostAction.setImageDescriptor(CommonPlugin.getImageDescriptor("icons/vcs/server-add.png")); //$NON-NLS-1$
		addHostAction.setEnabled(false);
		mActionsMap.put(ActionType.ADD_HOST, addHostAction);

		Action addRepoAction = new Action() {
			@Override
			public void run() {
				// First finds the enclosing host. The step function then descends into children,
				// so the search goes down from the host to its repository list. With no host above
				// the selection, the search starts at the root list.
				Object host = getParent(mTreeViewer.getStructuredSelection().getFirstElement(), GitHostTreeItem.class);
				addAction(host, GitRepositoryTreeItem.class, (deque, item) -> {
					deque.addAll(Arrays.asList(mProvider.getChildren(item)));
				});

			}
		};
		addRepoAction.setText(Messages.getString("ContentHubConfigViewCreator.AddRepo"));
		addRepoAction.setToolTipText(Messages.getString("ContentHubConfigViewCreator.AddRepoTooltip"));
		addRepoAction.setImageDescriptor(CommonPlugin.getImageDescriptor("icons/vcs/repo-add.png")); //$NON-NLS-1$
		addRepoAction.setEnabled(false);
		mActionsMap.put(ActionType.ADD_REPO, addRepoAction);

		Action moveUpAction = new Action() {
			@Override
			public void run() {
				// Moves the selected entry one place up (-1); the down action below uses +1.
				moveAction(mTreeViewer.getStructuredSelection().getFirstElement(), -1);
			}
		};
		moveUpAction.setText(Messages.getString("ContentHubConfigViewCreator.MoveUp"));
		moveUpAction.setToolTipText(Messages.getString("ContentHubConfigViewCreator.MoveUpTooltip"));
		moveUpAction.setImageDescriptor(CommonPlugin.getImageDescriptor("icons/arrow_up.gif")); //$NON-NLS-1$
		moveUpAction.setEnabled(false);
		mActionsMap.put(ActionType.UP_HOST, moveUpAction);

		Action moveDownAction = new Action() {
			@Override
			public void run() {
				moveAction(mTreeViewer.getStructuredSelection().getFirstElement(), 1);
			}
		};
		moveDownAction.setText(Messages.getString("ContentHubConfigViewCreator.MoveDown"));
		moveDownAction.setToolTipText(Messages.getString("ContentHubConfigViewCreator.MoveDownTooltip"));
		moveDownAction.setImageDescriptor(CommonPlugin.getImageDescriptor("icons/arrow_down.gif")); //$NON-NLS-1$
		moveDownAction.setEnabled(false);
		mActionsMap.put(ActionType.DOWN_HOST, moveDownAction);

		Action removeRepoAction = new Action() {
			@Override
			public void run() {
				// false restricts deletion to repository entries; the host action passes true.
				deleteAction(mTreeViewer.getStructuredSelection().getFirstElement(), false);
			}
		};
		removeRepoAction.setText(Messages.getString("ContentHubConfigViewCreator.DeleteRepo"));
		removeRepoAction.setToolTipText(Messages.getString("ContentHubConfigViewCreator.DeleteRepoTooltip"));
		removeRepoAction.setImageDescriptor(CommonPlugin.getImageDescriptor("icons/vcs/repo-remove.png")); //$NON-NLS-1$
		removeRepoAction.setEnabled(false);
		mActionsMap.put(ActionType.REMOVE_REPO, removeRepoAction);

		Action removeHostAction = new Action() {
			@Override
			public void run() {
				deleteAction(mTreeViewer.getStructuredSelection().getFirstElement(), true);
			}
		};
		removeHostAction.setText(Messages.getString("ContentHubConfigViewCreator.DeleteHost"));
		removeHostAction.setToolTipText(Messages.getString("ContentHubConfigViewCreator.DeleteHostTooltip"));
		removeHostAction.setImageDescriptor(CommonPlugin.getImageDescriptor("icons/vcs/server-remove.png")); //$NON-NLS-1$
		removeHostAction.setEnabled(false);
		mActionsMap.put(ActionType.REMOVE_HOST, removeHostAction);

	}

	/**
	 * Returns the element itself or its nearest ancestor whose class is exactly clazz, or null if
	 * none is found before the top of the tree.
	 */
	protected Object getParent(Object elem, Class<?> clazz) {
		while (elem != null) {
			if (elem.getClass() == clazz) {
				return elem;
			}
			elem = mProvider.getParent(elem);
		}
		return null;
	}

	/**
	 * Unlike the toolbar list, which shows everything and disables what does not apply, this menu
	 * lists only actions that apply. Example: a selected host gives false, true, true, so the menu
	 * shows UP, DOWN, separator, ADD_HOST, REMOVE_HOST, separator, ADD_REPO.
	 */
	protected void fillContextMenu(IMenuManager contextMenu) {
		if (mGlobal) {
			ActionType[] acts = ActionType.getGlobalActions(isRepoChildSeleced(), isHostOrRepoSelected(),
					!isHostListSelected());
			for (ActionType a : acts) {
				if (a == ActionType.SEPARATOR) {
					contextMenu.add(new Separator());
				} else {
					contextMenu.add(mActionsMap.get(a));
				}
			}
		}
	}

	/**
	 * Only a host or an EnumDependentTreeItem that sits directly in a list can move. The target
	 * index must stay inside the list: index 0 with -1 gives -1, and the last index with +1 gives
	 * size, so both return without change.
	 */
	protected void moveAction(Object item, int moveIndexBy) {
		if (!(item instanceof GitHostTreeItem) && !(item instanceof EnumDependentTreeItem)) {
			return;
		}
		
		Object parent = mProvider.getParent(item);
		if (!(parent instanceof VCSConfigListTreeItem)) {
			return;
		}
		
		VCSConfigListTreeItem<?> itemList = (VCSConfigListTreeItem<?>) parent;
		int itemIndex = itemList.indexOf(item);
		if (itemIndex + moveIndexBy < 0 || itemIndex + moveIndexBy >= itemList.size()) {
			return;
		}

		// The expanded nodes are captured before the swap and restored after the queued refresh,
		// so reordering does not change what the user had open.
		Object[] expanded = mTreeViewer.getExpandedElements();
		mProvider.swapData(itemList, itemIndex, itemIndex + moveIndexBy);

		Display.getCurrent().asyncExec(() -> {
			mTreeViewer.refresh();
			mTreeViewer.setExpandedElements(expanded);
			this.mView.setDirty(true);
		});

	}

	/**
	 * Climbs from the selection to the nearest entry of the requested kind. For example, with host
	 * false, a field inside a repository resolves to that repository's wrapper. It returns false
	 * on null input, on a declined confirmation, or on reaching the top without a match.
	 */
	private boolean deleteAction(Object item, boolean host) {
		
		Object newSelection = null;
		
		if (item == null) {
			return false;
		}
		while (true) {
			Object parent = mProvider.getParent(item);
			if (!host && item instanceof EnumDependentTreeItem
					&& ((EnumDependentTreeItem) item).getSelectedItem() instanceof GitRepositoryTreeItem) {
		 
				@SuppressWarnings("unchecked")
				VCSConfigListTreeItem<EnumDependentTreeItem> itemList = (VCSConfigListTreeItem<EnumDependentTreeItem>) parent;
				int selectionIndex = itemList.indexOf(item);
				// Only an explicit FALSE cancels; a true or null answer goes ahead with the
				// removal.
				if (!Boolean.FALSE.equals(CommonPlugin.questionYesNoMessage(
						Messages.getString("VCSConfigViewCreator.DeleteRepoConfirmationTitle"), //$NON-NLS-1$
						Messages.getString("VCSConfigViewCreator.DeleteRepoConfirmationDescription")))) { //$NON-NLS-1$
					mProvider.removeData(itemList, item);
					if (!itemList.isEmpty()) {
						// Selects the entry that moved into the removed slot, or the new last
						// entry. Example: removing index 2 from three entries leaves size 2, so
						// min(2, 1) selects index 1.
						newSelection = itemList.get(Math.min(selectionIndex, itemList.size() - 1));
					} else {
						// When the list becomes empty, the list node itself is selected instead.
						newSelection = itemList;
					}
				} else {
					return false;
				}
				break;
			} else if (host && item instanceof GitHostTreeItem) {
		 
				@SuppressWarnings("unchecked")
				VCSConfigListTreeItem<GitHostTreeItem> itemList = (VCSConfigListTreeItem<GitHostTreeItem>) parent;
				int selectionIndex = itemList.indexOf(item);
				if (!Boolean.FALSE.equals(CommonPlugin.questionYesNoMessage(
						Messages.getString("VCSConfigViewCreator.DeleteHostConfirmationTitle"), //$NON-NLS-1$
						Messages.getString("VCSConfigViewCreator.DeleteHostConfirmationDescription")))) { //$NON-NLS-1$
					mProvider.removeData(itemList, item);
					if (!itemList.isEmpty()) {
						newSelection = itemList.get(Math.min(selectionIndex, itemList.size() - 1));
					} else {
						newSelection = itemList;
					}
				} else {
					return false;
				}
				break;
			}
			// Neither kind matched at this level, so the check is repeated one level up.
			item = parent;
			if (item == null) {
				return false;
			}
		}
	
		if (newSelection != null) {
			mTreeViewer.setSelection(new StructuredSelection(newSelection));
		}
		mView.setDirty(true);
		// Unlike add and move, this refresh runs synchronously, right after the selection is set.
		mTreeViewer.refresh();
		return true;
	}

	// Searches from the start node, following "next", for a list of the requested item type and adds a new item to it.
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private boolean addAction(Object originalNode, Class<?> clazz, BiConsumer<Deque<Object>, Object> next) {
		// add appends at the tail and pop takes from the head, so nodes are visited first-in,
		// first-out, giving a breadth-first search when next adds several children.
		Deque<Object> nodes = new ArrayDeque<>();
		if (originalNode == null) {
			nodes.add(mProvider.getRootList());
		} else {
			nodes.add(originalNode);
		}

		do {
			// Runs at least once, so the start node, or the root list when none is given, is
			// always examined.
			Object item = nodes.pop();
			if (item instanceof VCSConfigListTreeItem) {
				VCSConfigListTreeItem<Object> element = (VCSConfigListTreeItem<Object>) item;
				Object itemToExpandTo;
				// When adding a repository, the target is the list whose element type is
				// EnumDependentTreeItem, and that list's parent is taken to be the owning host.
				if (clazz == GitRepositoryTreeItem.class && (Class<?>) element.getType() == EnumDependentTreeItem.class) {
					GitHostTreeItem host = (GitHostTreeItem) mProvider.getParent(item);
					VCSConfigAddRepoWizard wizard = new VCSConfigAddRepoWizard(
							host,
							(VCSConfigListTreeItem) element,
							mResolver,
							mResolverInfo);
					VCSConfigWizardDialog wizardDialog = new VCSConfigWizardDialog(mComposite.getShell(), wizard);
					if (wizardDialog.open() == Window.OK) {
						// The configured repository is wrapped together with its host and the
						// resolver before being added to the list.
						EnumDependentTreeItem newRepo = new EnumDependentTreeItem(wizard.getConfiguredRepo(), host, mResolver, true, true);
						mProvider.addData(element, newRepo);
						itemToExpandTo = newRepo;
					} else {
						// A cancelled wizard ends the whole search and adds nothing.
						return false;
					}
				} else if (element.getType() == clazz && clazz == GitHostTreeItem.class) {
					VCSConfigAddHostWizard wizard = new VCSConfigAddHostWizard(
							(VCSConfigListTreeItem) element,
							mResolver,
							mResolverInfo);
					VCSConfigWizardDialog wizardDialog = new VCSConfigWizardDialog(mComposite.getShell(), wizard);
					if (wizardDialog.open() == Window.OK) {
						GitHostTreeItem newHost = new GitHostTreeItem(wizard.getConfiguredHost(), mResolver, true, true);
						mProvider.addData(element, newHost);
						itemToExpandTo = newHost;
					} else {
						return false;
					}
				} else {
					// A list that is not the target is stepped past like any other node, so the
					// search continues from it.
					next.accept(nodes, item);
					continue;
				}

				// Refresh, expansion of the new item and marking dirty are queued together so they
				// run after the wizard dialog has closed.
				Display.getCurrent().asyncExec(() -> {
					  mTreeViewer.refresh();
					  mTreeViewer.expandToLevel(itemToExpandTo, TreeViewer.ALL_LEVELS);
					 this.mView.setDirty(true);
				});
				return true;
			} else {
				next.accept(nodes, item);
			}
		} while (!nodes.isEmpty());
		// Reached when the search runs out of nodes without finding a matching list.
		return false;
	}
	
	private enum ActionType {
		ADD_HOST,
		ADD_REPO,
		SEPARATOR,
		REMOVE_HOST,
		REMOVE_REPO,
		UP_HOST,
		DOWN_HOST;

		/**
		 * Builds the action order used by both the toolbar list and the context menu. Example: all
		 * flags false gives just ADD_HOST, while all true gives UP, DOWN, separator, ADD_HOST,
		 * REMOVE_HOST, separator, ADD_REPO, REMOVE_REPO.
		 */
		public static ActionType[] getGlobalActions(boolean includeRemoveRepo, boolean includeUpDown, boolean includeRemoveHost) {
			List<ActionType> tmpList = new ArrayList<>();
			if (includeUpDown) {
				tmpList.add(UP_HOST);
				tmpList.add(DOWN_HOST);	
				tmpList.add(SEPARATOR);	
			}
			tmpList.add(ADD_HOST);
			if (includeRemoveHost) {
				tmpList.add(REMOVE_HOST);
				tmpList.add(SEPARATOR);
				tmpList.add(ADD_REPO);
			}

			if (includeRemoveRepo) {
				tmpList.add(REMOVE_REPO);
			}
			
			return tmpList.toArray(new ActionType[0]);
		}
	}

}
