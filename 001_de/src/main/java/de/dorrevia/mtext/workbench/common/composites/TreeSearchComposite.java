/*
 * Search bar shown above a TreeViewer. Each edit of the text walks the whole tree through the
 * viewer's content provider and counts case-insensitive matches in the labels that the
 * ISearchableTreeDataProvider returns. It records, for each matching item, the index of its first
 * match. Previous and next move a single current index, and updateLabelAndButtons selects the item
 * holding that match. While the text field has focus, a context and handler activations for the
 * three actions are active; focus loss and dispose undo them. close restores the label provider
 * saved by setLabelProvider, notifies the data provider and disposes the composite.
 */
package de.dorrevia.mtext.workbench.common.composites;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.actions.AbstractAction;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.commands.ActionHandler;
import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.handlers.IHandlerActivation;
import org.eclipse.ui.handlers.IHandlerService;

/**
 * Simple composite with input field, labels and buttons to selected the next
 * similar item in the tree and its label in the tree viewer.
 */
public class TreeSearchComposite extends Composite {

	/**
	 * Context activated only while the search text has focus.
	 */
	private static final String SEARCH_TREE_CONTEXT = "de.dorrevia.mtext.workbench.common.tree.search.context";

	protected FormToolkit mFormToolkit;
	protected TreeViewer mTreeViewer;
	private Text mSearchText;
	private Label mSearchCountLabel;

	private SimpleActionToolItem mNextOccurenceButton;
	private SimpleActionToolItem mPrevOccurenceButton;
	private SimpleActionToolItem mCloseButton;
	private CloseSearchCompositeAction mCloseButtonAction;
	private AbstractAction mPrevOccurenceAction;
	private AbstractAction mNextOccurenceAction;

	/**
	 * Zero-based index of the current match across the whole tree; valid range is 0 to mMaxIndex -
	 * 1 when matches exist.
	 */
	private int mCurrentIndex = 0;
	/**
	 * Total match count, which is not the number of matching items: labels "abab" and "xab"
	 * searched for "ab" give 3.
	 */
	private int mMaxIndex = 0;
	/**
	 * Maps each matching item to the running match count before it; for the example above, the
	 * first item maps to 0 and the second to 2.
	 */
	private final Map<Object, Integer> mOccurenceMap = new HashMap<>();
	/**
	 * Label provider the viewer had before setLabelProvider, put back by close.
	 */
	protected IBaseLabelProvider mLabelProvider;
	protected ISearchableTreeDataProvider mSearchableTreeDataProvider;
	private IWorkbenchPartSite mSite;
	/**
	 * Current context activation, or null when none is active.
	 */
	protected IContextActivation mContext;

	/**
	 * Actions registered as handlers each time the text gains focus.
	 */
	private Set<AbstractAction> mActions = new HashSet<>();
	/**
	 * Handler activations currently held; deactivateHandlers releases and clears them.
	 */
	private Set<IHandlerActivation> mHandlers = new HashSet<>();

	/**
	 * Tool item that runs an action when selected and keeps the action's enabled state equal to
	 * its own.
	 */
	static class SimpleActionToolItem extends ToolItem {
		AbstractAction action;

		public SimpleActionToolItem(ToolBar parent, int style) {
			super(parent, style);
		}

		public void setupAction(AbstractAction action) {
			this.action = action;

			// The action is disabled before it runs; for previous and next, updateLabelAndButtons
			// then enables it again from the new index.
			addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Disable the action during
					// the run to prevent actions
					// from being run twice
					if (action.isEnabled()) {
						action.setEnabled(false);
						action.run();
					}
				}
			});
		}

		/**
		 * SWT rejects widget subclasses outside its own package unless checkSubclass is
		 * overridden.
		 */
		@Override
		protected void checkSubclass() {
			// Empty
		}

		/**
		 * Mirrors the state onto the action, so the handler service and the Enter key see the same
		 * state. setupAction must run first, because action is null until then.
		 */
		@Override
		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			action.setEnabled(enabled);
		}
	}

	/**
	 * Creates a search composite. A text input field, a search count label,
	 * buttons to navigate up and down and a close button.
	 */
	public TreeSearchComposite(Composite parent, FormToolkit formToolkit,
			IWorkbenchPartSite site, TreeViewer structureTree,
			ISearchableTreeDataProvider searchableTreeProvider) {
		super(parent, SWT.NONE);
		this.mFormToolkit = formToolkit;
		this.mTreeViewer = structureTree;
		this.mSearchableTreeDataProvider = searchableTreeProvider;
		this.mSite = site;
		initialize();
	}

	private void initialize() {

		// Four columns: search text, count label, previous/next toolbar and close toolbar.
		final GridLayout gridLayout = new GridLayout(4, false);
		SWTUtils.resetMarginsGridLayout(gridLayout);
		gridLayout.marginLeft = 6;
		gridLayout.marginTop = 3;
		gridLayout.marginBottom = 2;
		setLayout(gridLayout);
		setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		mSearchText = new Text(this, SWT.BORDER);
		final GridData textGridData = new GridData(GridData.FILL_HORIZONTAL);
		textGridData.widthHint = 150;
		mSearchText.setLayoutData(textGridData);
		// Every keystroke reruns the full search and resets the position to the first match.
		mSearchText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				searchTextModified(mSearchText.getText());
			}
		});

		// Limits the context and handlers to the time the search field has focus.
		FocusListener focusListener = new FocusListener() {

			@Override
			public void focusLost(FocusEvent e) {
				deactivateContext();
			}

			@Override
			public void focusGained(FocusEvent e) {
				activateContext();
			}
		};

		KeyListener keyListener = new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
					// Exact comparison, so only plain Shift+Enter goes back; Shift combined with
					// another modifier falls through to next.
					if (e.stateMask == SWT.SHIFT) {
						// previous result
						if (mPrevOccurenceAction.isEnabled()) {
							mPrevOccurenceAction.run();
						}
					} else {
						// next result
						if (mNextOccurenceAction.isEnabled()) {
							mNextOccurenceAction.run();
						}
					}
				}
			}
		};

		mSearchText.addFocusListener(focusListener);
		mSearchText.addKeyListener(keyListener);

		mSearchCountLabel = new Label(this, SWT.FLAT);
		// Placeholder until updateLabelAndButtons at the end of the previous/next setup replaces
		// it.
		mSearchCountLabel.setText("   0/0   ");
		final GridData labelGridData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		labelGridData.widthHint = 50;
		mSearchCountLabel.setLayoutData(labelGridData);

		final ToolBar toolbar = new ToolBar(this, SWT.FLAT);
		final GridData toolbarGridData = new GridData(
				GridData.FILL_HORIZONTAL);
		toolbar.setLayoutData(toolbarGridData);

		mPrevOccurenceButton = new SimpleActionToolItem(toolbar, SWT.FLAT);
		mPrevOccurenceButton.setImage(CommonPlugin.getImage("icons/up.gif"));
		mPrevOccurenceButton.setToolTipText(Messages
				.getString("TreeSearchComposite.PreviousAction"));
		// Only decrements; the lower bound comes from the button being disabled at index 0.
		mPrevOccurenceAction = new AbstractAction() {
			@Override
			public void run() {
				BusyIndicator.showWhile(getShell().getDisplay(),
						new Runnable() {
							@Override
							public void run() {
								mCurrentIndex--;
								updateLabelAndButtons();
							}
						});
			}
		};
		mPrevOccurenceAction
				.setActionDefinitionId("org.eclipse.ui.edit.findPrevious");
		mPrevOccurenceAction.setId("FindPrevious");
		mPrevOccurenceButton.setupAction(mPrevOccurenceAction);
		mActions.add(mPrevOccurenceAction);

		mNextOccurenceButton = new SimpleActionToolItem(toolbar, SWT.FLAT);
		mNextOccurenceButton.setImage(CommonPlugin.getImage("icons/down.gif"));
		mNextOccurenceButton.setToolTipText(Messages
				.getString("TreeSearchComposite.NextAction"));
		mNextOccurenceAction = new AbstractAction() {
			@Override
			public void run() {
				BusyIndicator.showWhile(getShell().getDisplay(),
						new Runnable() {
							@Override
							public void run() {
								mCurrentIndex++;
								updateLabelAndButtons();
							}
						});
			}
		};
		mNextOccurenceAction.setActionDefinitionId("org.eclipse.ui.edit.findNext");
		mNextOccurenceAction.setId("FindNext");
		mNextOccurenceButton.setupAction(mNextOccurenceAction);
		mActions.add(mNextOccurenceAction);

		// Must run after both navigation buttons exist, because it sets their enabled state. With
		// no matches yet this shows " 0/0 " and disables both.
		updateLabelAndButtons();

		final ToolBar toolbarClose = new ToolBar(this, SWT.FLAT);
		final GridData toolbarCloseGridData = new GridData(GridData.HORIZONTAL_ALIGN_END);
		toolbarClose.setLayoutData(toolbarCloseGridData);
		mCloseButton = new SimpleActionToolItem(toolbarClose, SWT.FLAT);
		mCloseButton.setImage(CommonPlugin.getImage("icons/close.gif"));
		mCloseButton.setToolTipText(Messages
				.getString("TreeSearchComposite.CloseAction"));
		mCloseButtonAction = new CloseSearchCompositeAction(this);
		mCloseButton.setupAction(mCloseButtonAction);
		mActions.add(mCloseButtonAction);
	}

	private void activateContext() {
		// Clears any earlier activation first, so repeated focus gains do not stack activations.
		deactivateContext();
		activateHandlers();

		IContextService contextService = mSite
				.getService(IContextService.class);
		// Without a context service no context is activated and mContext stays null.
		if (contextService != null) {
			mContext = contextService
					.activateContext(SEARCH_TREE_CONTEXT);
		}
	}

	private void deactivateContext() {
		deactivateHandlers();
		if (mContext != null) {
			// Deactivated through the service that created it, then cleared so a second call does
			// nothing.
			mContext.getContextService().deactivateContext(mContext);
			mContext = null;
		}
	}

	private void activateHandlers() {
		deactivateHandlers();

		IHandlerService handlerService = mSite
				.getService(IHandlerService.class);
		if (handlerService != null) {
			// One activation per action under its definition id, so the findNext, findPrevious and
			// close commands reach these actions.
			for (AbstractAction action : mActions) {
				String actionDefinitionId = action.getActionDefinitionId();
				ActionHandler actionHandler = action.getActionHandler();
				IHandlerActivation activateHandler = handlerService
						.activateHandler(actionDefinitionId, actionHandler);
				mHandlers.add(activateHandler);
			}
		}
	}

	private void deactivateHandlers() {
		for (IHandlerActivation handlerActivation : mHandlers) {
			handlerActivation.getHandlerService().deactivateHandler(
					handlerActivation);
		}
		// Cleared after deactivation so the next activateHandlers starts empty.
		mHandlers.clear();
	}

	@Override
	public void dispose() {
		super.dispose();
		// Releases the context and handlers along with the widget, so they do not stay active
		// after disposal.
		deactivateContext();
	}

	/**
	 * Updates the label and enable or disable the buttons.
	 */
	private void updateLabelAndButtons() {
		if (mMaxIndex > 0) {
			// Shows a 1-based position: index 0 of 3 matches reads " 1/3 ".
			mSearchCountLabel.setText(" " + (mCurrentIndex + 1) + "/"
					+ mMaxIndex + " ");
		} else {
			mSearchCountLabel.setText(" 0/0 ");
		}

		// Previous is enabled above index 0 and next below the last match; with mMaxIndex 0 both
		// are disabled.
		mPrevOccurenceButton.setEnabled(mCurrentIndex > 0);
		mNextOccurenceButton.setEnabled(mCurrentIndex < mMaxIndex - 1);

		// select current node
		if (!mOccurenceMap.isEmpty()) {
			// Picks the item with the largest first-match index that is not above the current
			// index, which is the item holding the current match. With {A:0, B:2}, index 1 selects
			// A (its second match) and index 2 selects B. HashMap order does not matter because
			// the maximum wins.
			Iterator<Object> iterator = mOccurenceMap.keySet().iterator();
			int maxIndex = 0;
			Object toSelect = null;

			while (iterator.hasNext()) {
				Object next = iterator.next();
				Integer index = mOccurenceMap.get(next);
				if (index <= mCurrentIndex && index >= maxIndex) {
					maxIndex = index;
					toSelect = next;
				}
			}

			if (toSelect != null) {
				// Painting is suspended while the selection is set and revealed, and restored in
				// finally even if setSelection throws.
				mTreeViewer.getTree().setRedraw(false);
				try {
					List selection = new ArrayList<>();
					selection.add(toSelect);
					mTreeViewer.setSelection(new StructuredSelection(selection),
							true);
				} finally {
					mTreeViewer.getTree().setRedraw(true);
				}
			}
		}

		// relayout the viewer for repainting the item labels
		mTreeViewer.refresh();

		// set focus for easier typing
		mSearchText.setFocus();
	}

	/**
	 * A new text to search is set.
	 * 
	 * @param textToSearch
	 *            can be null
	 */
	protected void searchTextModified(String textToSearch) {
		// Resets before every search; null or empty text ends with " 0/0 " and both buttons
		// disabled.
		mCurrentIndex = 0;
		mMaxIndex = 0;
		mOccurenceMap.clear();

		if (textToSearch == null || textToSearch.isEmpty()) {
			updateLabelAndButtons();
			return;
		}

		// Assumes the viewer's content provider is an ITreeContentProvider. Each root is searched
		// depth-first, so match indices follow the tree's top-to-bottom order.
		ITreeContentProvider contentProvider = (ITreeContentProvider) mTreeViewer
				.getContentProvider();
		for (Object c : contentProvider.getElements(mTreeViewer.getInput())) {
			countOccurence(c, contentProvider);
		}

		updateLabelAndButtons();
	}

	/**
	 * @return the text to search, never null but can be empty
	 */
	public String getTextToSearch() {
		// Lowercased so it pairs with the lowercased labels for case-insensitive matching.
		return mSearchText.getText() != null ? mSearchText.getText()
				.toLowerCase() : "";
	}

	/**
	 * Counts the occurrences in the given item and all its children.
	 */
	private void countOccurence(Object item,
			ITreeContentProvider contentProvider) {

		// The data provider must return a non-null label, since toLowerCase is called on it
		// directly.
		String label = mSearchableTreeDataProvider.getItemLabel(item)
				.toLowerCase();
		if (label.contains(getTextToSearch())) {
			// count occurrence in the text, may be more than 1
			int index = label.indexOf(getTextToSearch(), 0);
			int occurenceInLine = 0;
			while (index > -1) {
				occurenceInLine++;
				index = label.indexOf(getTextToSearch(),
						index + getTextToSearch().length());
			}
			// The item gets the running total before its own matches are added, which makes that
			// total its first match's index.
			mOccurenceMap.put(item, mMaxIndex);
			mMaxIndex += occurenceInLine;
		}

		// Children are visited after their parent, so a parent's indices come before its
		// descendants'.
		Object[] children = contentProvider.getChildren(item);
		for (int i = 0; i < children.length; i++) {
			countOccurence(children[i], contentProvider);
		}
	}

	/**
	 * @return the map of all found items to the index of their first
	 *         occurrence (an item may contain more than one occurrence)
	 */
	public Map<Object, Integer> getOccurenceMap() {
		// Returns the live field, which every search clears and refills.
		return mOccurenceMap;
	}

	/**
	 * @return current index of found occurrences
	 */
	public int getCurrentIndex() {
		return mCurrentIndex;
	}

	/**
	 * Set a searchable label provider to the tree viewer to highlight the found
	 * occurrences in the labels of the tree.
	 */
	public void setLabelProvider(BaseLabelProvider searchableLabelProvider) {
		// Saves the viewer's current provider so close can put it back.
		mLabelProvider = mTreeViewer.getLabelProvider();
		mTreeViewer.setLabelProvider(searchableLabelProvider);
	}

	/**
	 * Close the search panel, reset the label provider and dispose the panel.
	 */
	public void close() {
		BusyIndicator.showWhile(getShell().getDisplay(), new Runnable() {

			@Override
			public void run() {
				// Hides the composite and excludes it from the grid layout, then relayouts the
				// parent so the tree takes back the space before disposal.
				setVisible(false);
				((GridData) getLayoutData()).exclude = true;
				getParent().layout(true, true);

				// reset label provider, notify the provider and dispose the
				// panel
				mTreeViewer.setLabelProvider(mLabelProvider);
				mTreeViewer.refresh();
				mSearchableTreeDataProvider.compositeSearchTreeClosed();
				dispose();
			}
		});
	}

	/**
	 * Find the next occurrence of this search
	 */
	public void findNext() {
		// Runs only when the action is enabled, that is, while a later match exists.
		if (mNextOccurenceAction.isEnabled()) {
			mNextOccurenceAction.run();
		}
	}

	/**
	 * Find the previous occurrence of this search
	 */
	public void findPrevious() {
		if (mPrevOccurenceAction.isEnabled()) {
			mPrevOccurenceAction.run();
		}
	}
}
