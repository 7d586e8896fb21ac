/*
 * Shows an outline tree for an AFP viewer input, using one of two outline handlers, SimpleDOM or
 * XDom, chosen by a preference and swapped at runtime. createControl builds the toolbar (charset
 * combo, link, switch, expand and collapse actions) and registers listeners through a
 * ListenerManager so that dispose can detach them. It then calls updateTree, which clears old
 * error markers, lets the handler process the input and installs the handler's content and label
 * providers. Structure errors raised while the tree is built become error markers on the input.
 * Preference changes to font, handler or charset refresh the tree, and tree selections update
 * three node actions.
 */
package de.dorrevia.mtext.workbench.afpviewer.views.outline;

import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.workbench.afpviewer.AFPViewerPlugin;
import de.dorrevia.mtext.workbench.afpviewer.Messages;
import de.dorrevia.mtext.workbench.afpviewer.editors.AFPViewerInput;
import de.dorrevia.mtext.workbench.afpviewer.editors.AFPViewerPage;
import de.dorrevia.mtext.workbench.afpviewer.editors.AFPViewerResourceChangeListener;
import de.dorrevia.mtext.workbench.afpviewer.preferences.AFPViewerPreferences;
import de.dorrevia.mtext.workbench.afpviewer.views.outline.actions.ActionOutlineDelete;
import de.dorrevia.mtext.workbench.afpviewer.views.outline.actions.ActionOutlineExtractObjectData;
import de.dorrevia.mtext.workbench.afpviewer.views.outline.actions.ActionOutlineSaveSelection;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.SFAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.SFTypeAdapter;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.StructureErrorHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ControlContribution;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;

/**
 * The constructor runs before the tree viewer exists, so createControl must run before anything
 * that uses getTreeViewer, such as switchOutLine, updateTree or setTreeSelection.
 */
public class AFPOutlinePage extends ContentOutlinePage {
	/**
	 * Context ID activated through the site's IContextService in createControl.
	 */
	private static final String CONTEXT_OUTLINE = "de.dorrevia.mtext.workbench.afpviewer.outline";
	/**
	 * Passed to setAutoExpandLevel, so each new input starts expanded three levels deep.
	 */
	private static final int EXPAND_TREE_LEVEL = 3;
	/**
	 * ID of the toolbar contribution that holds the charset combo.
	 */
	private static final String COMBO_ID = "charestCombo";
	private Combo mCharsetCombo;
	private Action mActionLink;
	private Action mActionCollapse;
	private Action mActionExpand;
	private Action mActionSwitchOutline;
	private ActionOutlineSaveSelection mActionOutlineSaveSelection;
	private ActionOutlineExtractObjectData mActionExtractObjectData;
	private ActionOutlineDelete mActionOutlineDelete;
	private OutlineHandler mOutlineHandler;
	private AFPViewerInput mInput;
	/**
	 * Image path for the icon of the outline switch action.
	 */
	private static final String XDOM_ICON = "xdom/filter_ps.gif";

	private ResourceManager mResourceManager;
	/**
	 * Listeners are installed here with paired add and remove method references, and dispose calls
	 * its dispose before the superclass does.
	 */
	private final ListenerManager mListenerManager = new ListenerManager();
	/**
	 * Replaced on every updateTree call, after the markers of the previous handler are cleared.
	 */
	private OutlineErrorHandler mErrorHandler;
	private ISelectionListener mOutlinePageSelectionListener;
	/**
	 * Holds listeners passed to addDisposeListener before the viewer exists; createControl
	 * attaches them to the tree control and then sets this to null.
	 */
	private ArrayList<DisposeListener> mDisposeListeners;

	/**
	 * ContentOutlinePage creates its viewer only in createControl, so the handler chosen here
	 * cannot attach or remove a context menu yet; createControl sets the menu later.
	 */
	public AFPOutlinePage(AFPViewerInput input,
			ISelectionListener outlinePageSelectionListener) {
		mInput = input;
		mOutlineHandler = createOutlineHandler();
		mOutlinePageSelectionListener = outlinePageSelectionListener;
	}

	/**
	 * Receives structure errors from the handler's content provider and turns each one into an
	 * IMarker on the input; mAFPNode holds the structured field last reported as the current
	 * parent and supplies the marker location.
	 */
	private class OutlineErrorHandler implements StructureErrorHandler {
		public AFPNode mAFPNode;

		@Override
		public void handleStructureError(String message, Object invalidElement,
				Throwable e) {

			try {
				final Throwable[] suppressed = e.getSuppressed();
				IMarker marker = mInput
						.createMarker("de.dorrevia.mtext.workbench.afpviewer.AFPStructureError");
				// Example: message "Bad field", a null invalidElement and an IOException whose
				// first suppressed throwable is an AFPException give "Bad field (unspecified): "
				// followed by the AFPException's string form.
				message = String.format(
						"%s (%s): %s",
						message,
						invalidElement == null ? "unspecified"
								: invalidElement,
						isSuppressedExceptionMoreRelevant(e, suppressed) ? suppressed[0]
								: e);

				// The location is set only after setCurrentParentSF has given a node, and shows
				// the type ID's abbreviation and name.
				if (mAFPNode != null) {
					marker.setAttribute(IMarker.LOCATION,
							String.format(
									"%s (%s)",
									SFTypeAdapter.getAbbrev(mAFPNode
											.getTypeID()),
									SFTypeAdapter.getTypeIDName(mAFPNode
											.getTypeID())));
				}

				marker.setAttribute(IMarker.MESSAGE, message);
				marker.setAttribute(IMarker.PRIORITY, IMarker.PRIORITY_HIGH);
				marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);

				// Every reported error is also written to the plugin log, not only to the marker.
				AFPViewerPlugin.logError(this.getClass(), message, e);
			} catch (CoreException e1) {
				// If the marker cannot be created or updated, the error is only logged, with the
				// exception's own message.
				AFPViewerPlugin.logError(this.getClass(), e.getMessage(), e);
			}
		}

		/**
		 * True only when e is not an AFPException but its first suppressed throwable is, so the
		 * more specific AFP cause appears in the message.
		 */
		private boolean isSuppressedExceptionMoreRelevant(Throwable e,
				final Throwable[] suppressed) {
			return (!(e instanceof AFPException) && suppressed.length > 0 && suppressed[0] instanceof AFPException);
		}

		@Override
		public void setCurrentParentSF(AFPNode afpNode) {
			// Nothing resets this; the node stays in effect for every later error until the next
			// call.
			mAFPNode = afpNode;
		}

		/**
		 * Deletes markers of the structure-error type through the input; a CoreException is logged
		 * rather than thrown.
		 */
		public void clearMarkers() {
			try {
				mInput.deleteMarkers("de.dorrevia.mtext.workbench.afpviewer.AFPStructureError");
			} catch (CoreException e) {
				AFPViewerPlugin.logError(this.getClass(), e.getMessage(), e);
			}
		}
	}

	@Override
	protected int getTreeStyle() {
		// FULL_SELECTION highlights the whole row instead of just the label.
		return super.getTreeStyle() | SWT.FULL_SELECTION;
	}

	/**
	 * Brings the action's check state in line with the preference, then attaches or detaches the
	 * outside selection listener on the workbench page.
	 */
	private void handleLinkButtonPress() {
		mActionLink.setChecked(AFPViewerPlugin.getPreferences()
				.isLinkOutlineWithPagesEnabled());

		if (mOutlinePageSelectionListener != null
				&& AFPViewerPlugin.getPreferences()
						.isLinkOutlineWithPagesEnabled()) {
			mListenerManager.install(
					mOutlinePageSelectionListener,
					getSite().getPage()::addSelectionListener,
					getSite().getPage()::removeSelectionListener);
			// Pushes the current outline selection straight away, so the linked listener catches
			// up without waiting for the next change.
			mOutlinePageSelectionListener
					.selectionChanged(getSite().getPage().getActivePart(),
							getSelection());
		} else {
			mListenerManager.uninstall(mOutlinePageSelectionListener);
		}
	}

	/**
	 * Called from createControl before the toolbar is filled and before updateTree, which reads
	 * mActionSwitchOutline.
	 */
	public void createActions() {
		mActionLink = new Action() {
			@Override
			public void run() {
				// Toggles the stored preference and then syncs the listener and check state
				// through handleLinkButtonPress.
				final boolean linkOutlineWithPagesEnabled = AFPViewerPlugin
						.getPreferences().isLinkOutlineWithPagesEnabled();
				AFPViewerPlugin.getPreferences().setLinkOutlineWithPages(
						!linkOutlineWithPagesEnabled);
				handleLinkButtonPress();
			}
		};

		// Each time actions are created, the link preference is set to enabled, so linking starts
		// on no matter how it was left before.
		AFPViewerPlugin.getPreferences().setLinkOutlineWithPages(true);
		handleLinkButtonPress();

		mActionLink.setImageDescriptor(PlatformUI.getWorkbench()
				.getSharedImages()
				.getImageDescriptor(ISharedImages.IMG_ELCL_SYNCED));
		mActionLink.setToolTipText(Messages
				.getString("AFPViewer.Outline.EnableLinkOutlineButton"));

		mActionExpand = new Action() {
			@Override
			public void run() {
				// The actions can outlive the tree control, so both a missing viewer and a
				// disposed control are checked.
				if (getTreeViewer() != null
						&& !getTreeViewer().getControl().isDisposed()) {
					getTreeViewer().expandAll();
				}

			}
		};
		mActionExpand.setImageDescriptor(AFPViewerPlugin
				.getImageDescriptor("iconExpandAll.gif"));
		mActionExpand.setToolTipText(Messages
				.getString("AFPViewer.Outline.ExpandAll"));

		mActionCollapse = new Action() {
			@Override
			public void run() {
				if (getTreeViewer() != null
						&& !getTreeViewer().getControl().isDisposed()) {
					getTreeViewer().collapseAll();
				}
			}
		};
		mActionCollapse.setImageDescriptor(AFPViewerPlugin
				.getImageDescriptor("iconCollapseAll.gif"));
		mActionCollapse.setToolTipText(Messages
				.getString("AFPViewer.Outline.CollapseAll"));

		mActionSwitchOutline = new Action() {
			@Override
			public void run() {
				// Flips the current XDom preference; switchOutLine stores the new value and
				// rebuilds the tree.
				switchOutLine(!AFPViewerPlugin.getPreferences()
						.isShowXDomOutlineEnabled());
			}
		};
		mActionSwitchOutline.setImageDescriptor(AFPViewerPlugin
				.getImageDescriptor(XDOM_ICON));
		mActionSwitchOutline.setToolTipText(Messages
				.getString("AFPViewer.Outline.EnableXDomOutlineButton"));

		// These actions take the page and are updated on every outline selection change.
		mActionOutlineSaveSelection = new ActionOutlineSaveSelection(this);
		mActionExtractObjectData = new ActionOutlineExtractObjectData(this);
		mActionOutlineDelete = new ActionOutlineDelete(this);
	}

	/**
	 * The drag adapter and the context menu depend on this: both are turned off for the SimpleDOM
	 * handler.
	 */
	public boolean isSimpleDom() {
		return mOutlineHandler instanceof OutlineHandler.SimpleDOM;
	}

	/**
	 * Stores the preference and creates a new handler, which sets or removes the context menu. A
	 * placeholder provider with no elements then replaces the old one, and selection and input are
	 * cleared, so the tree is empty before updateTree installs the new handler's providers.
	 */
	public void switchOutLine(boolean showXDomOutline) {
		AFPViewerPlugin.getPreferences().setShowXDomOutline(showXDomOutline);
		mOutlineHandler = createOutlineHandler();

		getTreeViewer().setContentProvider(new ITreeContentProvider() {
			@Override
			public boolean hasChildren(Object element) {
				return false;
			}

			@Override
			public Object getParent(Object element) {
				return null;
			}

			@Override
			public Object[] getElements(Object inputElement) {
				return new Object[] {};
			}

			@Override
			public Object[] getChildren(Object parentElement) {
				return new Object[] {};
			}
		});
		getTreeViewer().setSelection(null);
		getTreeViewer().setInput(null);
		updateTree();
	}

	@Override
	public void createControl(Composite parent) {
		// The superclass creates the tree viewer; every step below depends on it.
		super.createControl(parent);

		IContextService contextService = getSite().getService(
				IContextService.class);
		contextService.activateContext(CONTEXT_OUTLINE);
		IToolBarManager toolBarManager = getSite().getActionBars()
				.getToolBarManager();
		// The toolbar creates this control itself, so mCharsetCombo is assigned only once the
		// contribution is realised.
		IContributionItem charsetComboContrib = new ControlContribution(
				COMBO_ID) {
			@Override
			protected Control createControl(Composite parent) {
				Composite container = new Composite(parent, SWT.NONE);
				FillLayout layout = new FillLayout(SWT.VERTICAL);
				layout.marginWidth = 5;
				container.setLayout(layout);
				mCharsetCombo = new Combo(container, SWT.READ_ONLY);
				mCharsetCombo.setToolTipText(Messages
						.getString("AFPViewer.Preferences.CharsetDefaultButton"));
				mCharsetCombo
						.setItems(AFPViewerPreferences.getAvailableCharsetNames());
				mCharsetCombo.setText(AFPViewerPlugin.getPreferences()
						.getOutlineCharset());

				// Writes the chosen charset to the preferences; the charset listener below then
				// refreshes the tree.
				mCharsetCombo.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						AFPViewerPlugin
								.getPreferences()
								.setOutlineCharset(mCharsetCombo.getText());
					}
				});
				return container;
			}
		};

		createActions();
		toolBarManager.add(charsetComboContrib);
		toolBarManager.add(mActionLink);
		toolBarManager.add(mActionSwitchOutline);
		toolBarManager.add(mActionExpand);
		toolBarManager.add(mActionCollapse);

		getTreeViewer().setAutoExpandLevel(EXPAND_TREE_LEVEL);

		// Flushes listeners queued by addDisposeListener while the viewer did not exist yet.
		if (mDisposeListeners != null) {
			mDisposeListeners.forEach(l -> getTreeViewer().getControl()
					.addDisposeListener(l));
		}

		mDisposeListeners = null;

		// A LocalResourceManager bound to parent frees the fonts it created when parent is
		// disposed or when dispose is called.
		mResourceManager = new LocalResourceManager(JFaceResources
				.getResources(), parent);
		getTreeViewer().getTree().setFont(getOutlineFont());

		// The constructor could not set the context menu because no viewer existed then, so the
		// XDom case sets it here.
		if (!isSimpleDom()) {
			setTreeViewControls();
		}

		// Registers the page itself, so selectionChanged below runs for every tree selection.
		mListenerManager.install(this,
				getTreeViewer()::addSelectionChangedListener,
				getTreeViewer()::removeSelectionChangedListener);

		updateTree();

		IPropertyChangeListener fontChangeListener = event -> {
			final String property = event.getProperty();
			if (property.equals("outlineFont")) {
				if (!getTreeViewer().getTree().isDisposed()) {
					getTreeViewer().refresh();
				}
				getTreeViewer().getTree().setFont(getOutlineFont());
			}
		};

		mListenerManager.install(fontChangeListener, AFPViewerPlugin
				.getDefault().getPreferenceStore()::addPropertyChangeListener,
				AFPViewerPlugin.getDefault().getPreferenceStore()::removePropertyChangeListener);

		// The new value is converted with getBooleanValue, and true selects the XDom handler.
		IPropertyChangeListener outlineSwitchListener = event -> {
			final String property = event.getProperty();
			if (property.equals("outlineHandler")) {
				switchOutLine(AFPViewerPreferences.getBooleanValue(event
						.getNewValue()));
			}
		};

		mListenerManager.install(outlineSwitchListener, AFPViewerPlugin
				.getDefault().getPreferenceStore()::addPropertyChangeListener,
				AFPViewerPlugin.getDefault().getPreferenceStore()::removePropertyChangeListener);

		IPropertyChangeListener charsetChangeListener = event -> {
			if (event.getProperty().equals("outlineCharset")) {
				if (!getTreeViewer().getTree().isDisposed()) {
					getTreeViewer().refresh();
				}
				if (!mCharsetCombo.isDisposed()) {
					mCharsetCombo.setText(event.getNewValue().toString());
				}
			}
		};

		mListenerManager.install(charsetChangeListener, AFPViewerPlugin
				.getDefault().getPreferenceStore()::addPropertyChangeListener,
				AFPViewerPlugin.getDefault().getPreferenceStore()::removePropertyChangeListener);

		// add drag and drop support
		Transfer[] types = new Transfer[] { LocalSelectionTransfer
				.getTransfer() };
		// Dragging is stopped by ViewerDragAdapter unless the XDom handler is active; drops go to
		// a TreeNodeActionAdapter, which is given reloadTree as its callback.
		getTreeViewer().addDragSupport(18, types,
				new ViewerDragAdapter());
		getTreeViewer().addDropSupport(
				18,
				types,
				new TreeNodeActionAdapter(getTreeViewer(),
						() -> reloadTree()));
	}

	/**
	 * Builds a context menu from the three node actions; a null view is ignored.
	 */
	private void setTreeContextMenu(TreeViewer view) {

		if (view != null) {
			MenuManager menuManager = new MenuManager();
			menuManager.add(mActionOutlineSaveSelection);
			menuManager.add(mActionExtractObjectData);
			menuManager.add(mActionOutlineDelete);

			Menu menu = menuManager.createContextMenu(view.getControl());
			view.getTree().setMenu(menu);
		}
	}

	/**
	 * Walks every ancestor starting from child's parent. Example: for A > B > C, both (A, C) and
	 * (B, C) give true, while (C, C) gives false.
	 */
	static boolean isGrandparent(AFPNode parent, AFPNode child) {
		for (AFPNode node = child.getParent(); node != null; node = node
				.getParent()) {
			if (node.equals(parent)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Saves which nodes are expanded, reports the DOM change for the input, rebuilds and
	 * refreshes. It then restores expansion for elements that are equal to the saved ones.
	 */
	public void reloadTree() {
		TreeViewer treeViewer = getTreeViewer();

		if (treeViewer != null && !treeViewer.getControl().isDisposed()) {
			Object[] expanded = treeViewer.getExpandedElements();
			AFPViewerResourceChangeListener.notifyDomChange(mInput);

			updateTree();
			treeViewer.refresh();
			treeViewer.setExpandedElements(expanded);
		}
	}

	/**
	 * FontData(String) parses the string form produced by FontData.toString, so the preference
	 * must hold that form.
	 */
	private Font getOutlineFont() {
		String fontName = AFPViewerPlugin.getPreferences().getOutlineFont();
		return this.mResourceManager
				.createFont(FontDescriptor.createFrom(new FontData(fontName)));
	}

	/**
	 * The order matters: old markers are cleared, a new error handler is created, the handler
	 * processes the input, and only then are the providers built from it.
	 */
	private void updateTree() {
		try {
			if (mErrorHandler != null) {
				mErrorHandler.clearMarkers();
			}

			mErrorHandler = new OutlineErrorHandler();
			mOutlineHandler.processMetadata(mInput);

			ITreeContentProvider contentProvider = mOutlineHandler
					.getContentProvider(mErrorHandler);

			getTreeViewer().setContentProvider(contentProvider);
			getTreeViewer().setLabelProvider(
					new DelegatingStyledCellLabelProvider(mOutlineHandler
							.getLabelProvider()));

			// A constant input object; the content provider's getElements receives this value.
			getTreeViewer().setInput("root");
		} catch (CoreException | IOException e) {
			AFPViewerPlugin.logError(this.getClass(), e.getMessage(), e);
			if (mErrorHandler != null) {
				mErrorHandler
						.handleStructureError(
								Messages.getString("AFPViewer.Outline.ErrorInitializingOutline"),
								null, e);
			}
		}

		// Runs after a failure as well, keeping the switch action's check state in line with the
		// preference.
		mActionSwitchOutline.setChecked(AFPViewerPlugin.getPreferences()
				.isShowXDomOutlineEnabled());
	}

	/**
	 * Besides choosing the handler, this sets or removes the tree's context menu when the viewer
	 * exists.
	 */
	private OutlineHandler createOutlineHandler() {
		if (AFPViewerPlugin.getPreferences().isShowXDomOutlineEnabled()) {
			setTreeViewControls();
			return new OutlineHandler.XDom();
		} else {
			removeTreeViewControls();
			return new OutlineHandler.SimpleDOM();
		}
	}

	private void setTreeViewControls() {
		if (getTreeViewer() != null) {
			setTreeContextMenu(getTreeViewer());
		}
	}

	private void removeTreeViewControls() {
		if (getTreeViewer() != null) {
			getTreeViewer().getTree().setMenu(null);
		}
	}

	/**
	 * The linked listener first gets an empty selection, so views it drives can clear. Then all
	 * installed listeners are removed, markers deleted and fonts released, before the superclass
	 * disposes.
	 */
	@Override
	public void dispose() {
		if (mOutlinePageSelectionListener != null) {
			mOutlinePageSelectionListener
			.selectionChanged(getSite().getPage().getActivePart(), StructuredSelection.EMPTY);
		}
		mListenerManager.dispose();
		mOutlinePageSelectionListener = null;

		if (mErrorHandler != null) {
			mErrorHandler.clearMarkers();
			mErrorHandler = null;
		}

		mResourceManager.dispose();
		mResourceManager = null;
		super.dispose();
	}

	/**
	 * Plugged into the tree viewer's drag support; dragStart cancels any drag while the SimpleDOM
	 * handler is active.
	 */
	class ViewerDragAdapter extends DragSourceAdapter {
		@Override
		public void dragStart(DragSourceEvent event) {
			// dragging is only supported in the XDom outline
			if (isSimpleDom()) {
				event.doit = false;
			}
		}

		@Override
		public void dragFinished(DragSourceEvent event) {
			super.dragFinished(event);
		}

		@Override
		public void dragSetData(DragSourceEvent event) {
			super.dragSetData(event);
		}
	}

	/**
	 * Each node is turned into its tree item by expanding the path down to it; an empty set clears
	 * the selection.
	 */
	public void setTreeSelection(Set<AFPViewerPage.AFPNodeWithPageNumber> selectedNodes) {
		final Tree tree = getTreeViewer().getTree();

		tree.setSelection(
				selectedNodes.stream().map(AFPViewerPage.AFPNodeWithPageNumber::getAFPNode)
						.map(node -> expandPathInTree(node, tree)).toArray(i -> new TreeItem[i]));
	}

	/**
	 * Starts at the tree's first item, which is not part of the path. Example: for Root > A > B >
	 * C, getPath pushes C, B and A, so the loop pops A, B, C, and each step finds the child whose
	 * node matches.
	 */
	private static TreeItem expandPathInTree(AFPNode node, final Tree tree) {
		Stack<AFPNode> path = getPath(node);
		// skip root
		TreeItem treeItem = tree.getItem(0);
		while (!path.isEmpty()) {
			AFPNode nodeToFind = path.pop();
			TreeItem child = findChild(treeItem, nodeToFind);
			if (child == null) {
				throw new IllegalStateException(
						"Corrupetd code: SWT and AFP trees do not match");
			}
			Event expansion = new Event();
			expansion.item = child;

			// Sending an SWT.Expand event makes the viewer create the child items of the item, so
			// the next findChild has items to search.
			tree.notifyListeners(SWT.Expand, expansion);
			treeItem = child;
		}
		return treeItem;
	}

	/**
	 * Only children whose data is an SFAdapter are compared, by equality of their AFPNode; it
	 * returns null when none matches.
	 */
	private static TreeItem findChild(TreeItem treeItem,
			AFPNode nodeToFind) {
		TreeItem[] children = treeItem.getItems();
		for (TreeItem child : children) {
			Object itemData = child.getData();
			if (itemData instanceof SFAdapter) {
				SFAdapter adapter = (SFAdapter) itemData;
				AFPNode modelNode = adapter.getAFPNode();
				if (Objects.equals(modelNode, nodeToFind)) {
					return child;
				}
			}
		}
		return null;
	}

	/**
	 * Stops at the first node without a parent, so the root is left out and the node itself sits
	 * deepest on the stack.
	 */
	private static Stack<AFPNode> getPath(AFPNode node) {
		Stack<AFPNode> parents = new Stack<>();
		AFPNode parent = node;
		while (parent.getParent() != null) {
			parents.push(parent);
			parent = parent.getParent();
		}
		return parents;
	}

	/**
	 * Before createControl the viewer is null, so the listener is queued and added to the tree
	 * control later.
	 */
	public void addDisposeListener(DisposeListener listener) {
		TreeViewer treeViewer = getTreeViewer();
		if (treeViewer != null) {
			treeViewer.getControl().addDisposeListener(listener);
		} else {
			if (mDisposeListeners == null) {
				mDisposeListeners = new ArrayList<>();
			}
			mDisposeListeners.add(listener);
		}
	}

	@Override
	/**
	 * Notifies this listener that the given selection has changed.
	 * 
	 * @param event
	 *            the selection changed event
	 */
	public void selectionChanged(SelectionChangedEvent event) {
		super.selectionChanged(event); // (fire an event)
		// Each node action gets update called after every outline selection change.
		mActionOutlineSaveSelection.update();
		mActionExtractObjectData.update();
		mActionOutlineDelete.update();
	}
}
