/*
 * Supplies the Properties-view page for one content designer graphical editor, with a tab folder
 * built by a PropertyAreaManager plus an extra advanced tab. The advanced tab holds a standard
 * property sheet above a style composite. createControl builds the page, starts the workbench
 * post-selection and controller listeners, and registers the page in static state. That state is a
 * map from page composites to pages, read by one display-wide FocusIn filter that records each
 * page's last focused control, and a most-recent-first list that lets at most four pages keep
 * their property areas. dispose undoes these steps in order, while the site still exists.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.editor.controller.DefaultStylesProvider;
import de.dorrevia.mtext.tonic.editor.controller.event.AbstractControllerEventListener;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.swt.Editor;
import de.dorrevia.mtext.tonic.swt.SWTDocumentEditorUI;
import de.dorrevia.mtext.tonic.swt.controls.PropertyAreaManager;
import de.dorrevia.mtext.tonic.ui.common.PropertyAreaCategory;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.common.properties.TonicActivatablePropertySheetPage;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerGraphicalEditor;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerPage;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractInlineFieldObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.StyleViewComposite;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.StyleViewManager;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.editors.IContentDesignerSelection;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.editors.UIContributionEditor;
import de.dorrevia.mtext.workbench.common.editor.EnhancedPropertySheetSorter;
import de.dorrevia.mtext.workbench.common.resource.ResourceHelper;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.commands.ActionHandler;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabFolderRenderer;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.handlers.IHandlerActivation;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.part.IPage;
import org.eclipse.ui.part.IPageSite;
import org.eclipse.ui.part.Page;
import org.eclipse.ui.views.properties.PropertySheet;

public class TonicPropertySheetPage extends Page implements ITonicPropertySheetPage
	{
	/**
	 * Only stores the collaborators; nothing is built here, and createControl builds the property
	 * area and listeners only when both swtEditor and ui are non-null.
	 */
	public TonicPropertySheetPage(Editor swtEditor, SWTDocumentEditorUI ui,
			ContentDesignerGraphicalEditor editor)
		{
		mSWTEditor = swtEditor;
		mUI = ui;
		mSelectionProvider = new TonicPropertySheetPageSelectionProvider();
		mContentDesignerGraphicalEditor = editor;
		}

	// Registers a disabled handler for the new property sheet command of this page.
	@Override
	public void init(IPageSite pageSite)
		{
		super.init(pageSite);
		// Activating a handler for the standard new-property-sheet command at this page's site
		// makes that command run this empty action while the page is active; the action is
		// disabled right after activation.
		String actionId = "org.eclipse.ui.views.properties.NewPropertySheetCommand";
		Action newViewAction = new Action()
			{
			// do nothing
			};
		newViewAction.setActionDefinitionId(actionId);
		ActionHandler actionHandler = new ActionHandler(newViewAction);
		IHandlerService handlerService = (IHandlerService) getSite().getService(IHandlerService.class);
		IHandlerActivation activation = handlerService.activateHandler(actionHandler.getAction()
			.getActionDefinitionId(), actionHandler);
		newViewAction.setEnabled(false);
		// The activation is kept so dispose can deactivate it through the same site's handler
		// service.
		mHandlerActivations.add(activation);
		}

	@Override
	public void createControl(Composite parent)
		{
		// A page builds its control only once; a second call throws because mComposite is already
		// set.
		if (mComposite != null)
			throw new UnsupportedOperationException();

		mComposite = new Composite(parent, SWT.NONE);
		mComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout compositeLayout = new GridLayout(1, false);
		SWTUtils.resetMarginsGridLayout(compositeLayout);
		mComposite.setLayout(compositeLayout);

		// Clears any active change left on the editor page's style view manager before the new
		// controls appear.
		clearStyleViewManager();

		// With a null editor or UI the page stays an empty composite: no listeners, no focus
		// tracking and no entry in the static page map.
		if (mSWTEditor != null && mUI != null)
			{
			// die SWT-Controls werden beim Anzeigen des Composites erneut angefordert
			createControls();
			// Each time the composite is shown again, createControls rebuilds the property area if
			// the four-page limit evicted it; otherwise it refocuses the last focused control.
			mShowCompositeListener = new Listener()
				{
				@Override
				public void handleEvent(Event event)
					{
					createControls();
					}
				};
			mComposite.addListener(SWT.Show, mShowCompositeListener);

			// startListening dereferences the graphical editor's page without a null check, so
			// that page must exist at this point.
			startListening();

			// (de)activate the key binding context when this page's part is (de)activated
			IPageSite pageSite = getSite();
			IWorkbenchPage page = pageSite.getPage();
			IPartListener partListener = new IPartListener()
				{
				@Override
				public void partOpened(IWorkbenchPart part)
					{
					// do nothing
					}

				@Override
				public void partDeactivated(IWorkbenchPart part)
					{
					if (isSelfPart(part))
						{
						// Taken at deactivation because FOCUS_PROPERTY_AREA later restores focus
						// to exactly this control.
						mFocusedControlBeforeDeactivated = mLastFocusedControl;
						deactivateContext();
						}
					}

				@Override
				public void partClosed(IWorkbenchPart part)
					{
					// do nothing
					}

				@Override
				public void partBroughtToTop(IWorkbenchPart part)
					{
					// do nothing
					}

				@Override
				public void partActivated(IWorkbenchPart part)
					{
					// isSelfPart is true only when the Properties view is currently showing this
					// page instance, so with several views open only the matching one activates
					// the context.
					if (isSelfPart(part))
						{
						activateContext();
						}
					}
				};
			page.addPartListener(partListener);
			// The part listener is removed from this page's own dispose listeners, which dispose
			// fires while the site and workbench page are still reachable.
			addDisposeListener(p -> page.removePartListener(partListener));
			// startPage keys the static map by getControl(), so it must run after mComposite has
			// been created above.
			startPage(this);
			}
		}

	/**
	 * No-op when the graphical editor or its page is missing; called when controls are created and
	 * again at the end of dispose.
	 */
	private void clearStyleViewManager()
		{
		if (mContentDesignerGraphicalEditor == null
				|| mContentDesignerGraphicalEditor.getPage() == null)
			return;
		ContentDesignerPage page = mContentDesignerGraphicalEditor.getPage();
		StyleViewManager styleViewManager = page.getStyleViewManager();
		styleViewManager.clearActiveChange();
		}

	public void refreshPropertyAreaSize()
		{
		if (mPropertyAreaManager != null)
			mPropertyAreaManager.refreshPropertyAreaSize();
		}

	public void focusProperty(PropertyAreaCategory category, String key, ActionCode actionCode)
		{
		if (mPropertyAreaManager != null)
			mPropertyAreaManager.focusProperty(category, key, actionCode);
		}

	/**
	 * Moves to the previous sibling group relative to the control that currently holds display
	 * focus, whereas gotoGroupPrevious starts from the control recorded by the focus filter.
	 */
	public void actionChangeParSpaceBefore()
		{
		if (mPropertyAreaManager != null)
			{
			Control control = Display.getCurrent().getFocusControl();
			mPropertyAreaManager.focusFirstControlOfSiblingGroup(control,
					PropertyAreaManager.Direction.PREVIOUS);
			}
		}

	/**
	 * Same as actionChangeParSpaceBefore but moves to the next sibling group from the current
	 * display focus.
	 */
	public void actionChangeParSpaceAfter()
		{
		if (mPropertyAreaManager != null)
			{
			Control control = Display.getCurrent().getFocusControl();
			mPropertyAreaManager.focusFirstControlOfSiblingGroup(control,
					PropertyAreaManager.Direction.NEXT);
			}
		}

	@Override
	public void dispose()
		{
		// dispose may be called again after the site is already gone
		IPageSite site = getSite();
		if (site == null)
			return;

		// Called before the dispose listeners fire; the listener added in startListening calls
		// stopListening again, which then finds nothing to remove because of its null checks.
		stopListening();
		fireDisposeListeners();
		// Disposes the property area, drops the page from the static active-page list and forgets
		// the last focused control.
		disposeControls();

		IHandlerService handlerService = (IHandlerService) site.getService(IHandlerService.class);
		for (IHandlerActivation hAct : mHandlerActivations)
			{
			handlerService.deactivateHandler(hAct);
			}
		mHandlerActivations.clear();

		super.dispose();

		// The style view manager is cleared again after super.dispose, and the collaborator fields
		// are then released.
		clearStyleViewManager();
		mSWTEditor = null;
		mUI = null;
		mSelectionProvider = null;
		}

	@Override
	public Control getControl()
		{
		return mComposite;
		}

	@Override
	public void setActionBars(IActionBars actionBars)
		{
		super.setActionBars(actionBars);
		}

	@Override
	public void setFocus()
		{
		// Nothing takes focus until createControls has built the tab folder.
		if (mTabFolder != null)
			mTabFolder.setFocus();
		}

	/**
	 * A selection has changed. Update the property view accordingly.
	 */
	public void selectionChanged(IWorkbenchPart part, ISelection selection)
		{
		// Selections are ignored before the tab folder exists and after it is disposed.
		if (mTabFolder == null || mTabFolder.isDisposed())
			return;

		// nichts tun, falls die Selektion bereits die aktuelle ist;
		// die TextSelection eines ContentDesigners wird ebenfalls ignoriert
		if (Utils.nullEqual(mActiveSelection, selection))
			return;
		if ((selection instanceof TextSelection) && part instanceof ContentDesigner)
			return;
		// Stored before forwarding so an identical later selection is dropped; the advanced page
		// receives every new selection, whatever its type.
		mActiveSelection = selection;
		mAdvancedPropertyPage.selectionChanged(part, selection);

		// The style composite is shown only for a ContentDesigner part with an
		// IContentDesignerSelection whose first element is an AbstractObject wrapping a
		// ContentElement or Part, and only if the part adapts to StyleViewManager; every other
		// selection hides it.
		boolean styleCompositeVisibility = false;
		if (part instanceof ContentDesigner && selection instanceof IContentDesignerSelection)
			{
			// The cast means every IContentDesignerSelection reaching this point must also be a
			// StructuredSelection.
			Object object = ((StructuredSelection) selection).getFirstElement();
			if (object instanceof AbstractObject)
				{
				AbstractObject abstractObject = (AbstractObject) object;
				Object element = abstractObject.getElement();
				if (element instanceof ContentElement || element instanceof Part)
					{
					// Passing false uses the part's existing adapters without activating plug-ins;
					// the result is null when no adapter exists.
					StyleViewManager styleViewManager = (StyleViewManager) Adapters.adapt(part,
							StyleViewManager.class, false);
					if (styleViewManager != null)
						{
						styleViewManager.setStylesViewComposite(mTonicStyleComposite);
						styleViewManager.setActiveObject(abstractObject);
						styleCompositeVisibility = true;
						}
					}
				}

			// Tab switching runs for every content designer selection, even when the style
			// composite stays hidden.
			mSelectionProvider.selectTabItem((IContentDesignerSelection) selection);
			}
		changeStyleCompositeVisibility(styleCompositeVisibility);
		}

	/**
	 * Needs mTabFolder to exist, so it runs from createControls after createPropertyArea; the
	 * advanced tab is appended after the property area's tabs.
	 */
	private void createAdvancedTab()
		{
		// Property Page fuer die Advanced-Tab
		mAdvancedTab = new CTabItem(mTabFolder, SWT.NONE);
		// The tab label is padded with three spaces on each side.
		mAdvancedTab.setText("   "
				+ Messages.getString("TonicPropertySheetPageAdvancedTab.Name") + "   ");
		Composite parentAdv = new Composite(mTabFolder, SWT.NONE);
		parentAdv.setLayout(new FillLayout());

		SashForm sf = new SashForm(parentAdv, SWT.VERTICAL | SWT.DOUBLE_BUFFERED);
		sf.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_GRAY));
		sf.setLayout(new FillLayout());

		mAdvancedPropertyPage = new TonicActivatablePropertySheetPage();
		// Optionen werden alphabetisch sortiert
		mAdvancedPropertyPage.setSorter(new EnhancedPropertySheetSorter(
			EnhancedPropertySheetSorter.SortType.alphabetic));
		mAdvancedPropertyPage.setListener(new DisposeListener()
			{
				@Override
				public void widgetDisposed(DisposeEvent e)
					{
					// After the advanced page disposes itself the field becomes null, which
					// getAdvancedPropertyPage then returns.
					mAdvancedPropertyPage = null;
					}
			});
		mAdvancedPropertyPage.createControl(sf);

		mTonicStyleComposite = new StyleViewComposite(sf);
		mTonicStyleComposite.setLayout(new GridLayout(1, false));

		// A tab chosen by the user locks or unlocks the selection provider: picking the advanced
		// tab keeps it selected for later selections until another tab is picked.
		mTabFolder.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
					{
					// Tab-Wechsel waehrend updatePropertyPages ignorieren
					if (mPropertyAreaManager.isUpdatingPropertyPages())
						return;

					CTabItem tabItem = mTabFolder.getSelection();
					if (tabItem == mAdvancedTab)
						{
						mSelectionProvider.lockAdvancedTab();
						// Advanced Tab ueber die Auswahl informieren
						mAdvancedTab.notifyListeners(SWT.Selection, new Event());
						}
					else
						{
						mSelectionProvider.unlockAdvancedTab();
						}
					}
			});

		// Splits the sash height 30 to 70, giving the property sheet 30% above and the style
		// composite 70% below.
		sf.setWeights(new int[] { 30, 70 });

		mAdvancedTab.setControl(parentAdv);
		}

	private void changeStyleCompositeVisibility(boolean state)
		{
		// Acts only on a real change, then relays out the sash and all its descendants so the
		// other child takes up the freed or needed space.
		if (mTonicStyleComposite.getVisible() != state)
			{
			mTonicStyleComposite.setVisible(state);
			mTonicStyleComposite.getParent().layout(true, true);
			}
		}

	private Editor mSWTEditor;
	private SWTDocumentEditorUI mUI;
	private TonicPropertySheetPageSelectionProvider mSelectionProvider;

	private CTabFolder mTabFolder;
	private TonicActivatablePropertySheetPage mAdvancedPropertyPage;
	private StyleViewComposite mTonicStyleComposite;

	private CTabItem mAdvancedTab;
	private ISelectionListener mSelectionListener;
	/**
	 * Reset to null when the property area is rebuilt, so the first selection afterwards is not
	 * skipped as unchanged.
	 */
	private Object mActiveSelection;

	/**
	 * Eclipse's ListenerList iterates over a snapshot, so listeners may be added or removed while
	 * fireDisposeListeners is running.
	 */
	private ListenerList<IDisposeListener> mDisposeListenerList = new ListenerList<IDisposeListener>();
	private ContentDesignerController mController;
	private PropertyControllerEventListener mControllerEventListener;
	private ISelectionService mSelectionService;

	private Composite mComposite;

	/**
	 * Decides which tab a content designer selection brings forward; mLastSelection remembers the
	 * last kind switched to, so repeated selections of the same kind leave any tab the user picked
	 * in place.
	 */
	private class TonicPropertySheetPageSelectionProvider
		{
		private boolean mLockAdvancedTab = false;
		private TonicPropertySheetPageSelectionType mLastSelection;

		private void selectTabItem(IContentDesignerSelection cds)
			{
			if (!mLockAdvancedTab)
				{
				// Inline Fields werden auf der Advanced Tab angezeigt
				if (cds instanceof ContentDesignerSelectionProvider.EditorPropertiesSelection
						&& !(((ContentDesignerSelectionProvider.EditorPropertiesSelection) cds)
								.getFirstElement() instanceof AbstractInlineFieldObject))
					{
					if (mLastSelection != TonicPropertySheetPageSelectionType.EDITOR)
						{
						// Index 0 is the first property area tab, since the advanced tab is
						// appended after them.
						mTabFolder.setSelection(0);
						mLastSelection = TonicPropertySheetPageSelectionType.EDITOR;
						}
					}
				else if (cds instanceof ContentDesignerSelectionProvider.StructureTreePropertiesSelection
						|| cds instanceof ContentDesignerSelectionProvider.EditorPropertiesSelection
								&& ((ContentDesignerSelectionProvider.EditorPropertiesSelection) cds)
										.getFirstElement() instanceof AbstractInlineFieldObject
						|| cds instanceof UIContributionEditor.UIContributionSelection)
					{
					if (mLastSelection != TonicPropertySheetPageSelectionType.TREE)
						{
						mTabFolder.setSelection(mAdvancedTab);
						// Advanced Tab ueber die Auswahl informieren
						mAdvancedTab.notifyListeners(SWT.Selection, new Event());
						mLastSelection = TonicPropertySheetPageSelectionType.TREE;
						}
					}
				}
			else
				{
				// While locked the kind is recorded as TREE, so after unlocking a later editor
				// selection switches back to tab 0, while a later tree selection leaves the tabs
				// alone.
				mLastSelection = TonicPropertySheetPageSelectionType.TREE;
				if (mTabFolder.getSelection() == mAdvancedTab)
					{
					return;
					}
				mTabFolder.setSelection(mAdvancedTab);
				// Advanced Tab ueber die Auswahl informieren
				mAdvancedTab.notifyListeners(SWT.Selection, new Event());
				}
			}

		public void lockAdvancedTab()
			{
			mLockAdvancedTab = true;
			}

		public void unlockAdvancedTab()
			{
			mLockAdvancedTab = false;
			}
		}

	/**
	 * Returns null before createControls has run and after the advanced page has disposed itself.
	 */
	public TonicActivatablePropertySheetPage getAdvancedPropertyPage()
		{
		return mAdvancedPropertyPage;
		}

	/**
	 * Draws the outer page's tab folder in light gray with a flat white selected tab and gives
	 * every tab an equal share of the folder width.
	 */
	public class TonicCTabRenderer extends CTabFolderRenderer
		{
		protected TonicCTabRenderer(CTabFolder parent)
			{
			super(parent);
			// init works on the outer page's mTabFolder, so that field must be assigned before the
			// renderer is constructed.
			init();
			}

		private void init()
			{
			mTabFolder.setBackground(ResourceHelper.getColor(mTabFolder,
				new RGB(221, 221, 221)));
			// Two identical white colors at 100% give a flat white selection background rather
			// than a visible gradient.
			mTabFolder.setSelectionBackground(
				new Color[] {
						ResourceHelper.getColor(mTabFolder, new RGB(255, 255, 255)),
						ResourceHelper.getColor(mTabFolder, new RGB(255, 255, 255)) },
				new int[] { 100 },
				true);
			}

		@Override
		protected Point computeSize(int part, int state, GC gc, int wHint, int hHint)
			{
			// Non-negative parts are tab item indices; each tab gets folder width divided by item
			// count, minus one, with height 25, so a 400-pixel folder with 4 tabs yields 99 by 25
			// for every tab.
			if (part >= 0)
				{
				Point p = mTabFolder.getSize();
				int x = p.x / mTabFolder.getItemCount();
				int y = 25;
				return new Point(x - 1, y);
				}
			return super.computeSize(part, state, gc, wHint, hHint);
			}
		}

	private ContentDesignerGraphicalEditor mContentDesignerGraphicalEditor;
	/**
	 * Non-null exactly while this page holds a live property area: null before the first
	 * createControls and after eviction or dispose, which is why callers check it first.
	 */
	private PropertyAreaManager mPropertyAreaManager;

	/**
	 * Can be called repeatedly; each registration is removed once and its fields are cleared.
	 */
	private void stopListening()
		{
		if (mSelectionListener != null)
			{
			// A post-selection listener registered under a part id must be removed with that same
			// id, as used in startListening.
			mSelectionService.removePostSelectionListener("org.eclipse.e4.ui.compatibility.editor",
				mSelectionListener);
			mSelectionListener = null;
			mSelectionService = null;
			}

		if (mControllerEventListener != null && mController != null)
			{
			mController.removeControllerEventListener(mControllerEventListener);
			mControllerEventListener = null;
			mController = null;
			}
		}

	protected void startListening()
		{
		// The listener object is reused when it already exists, but it is added to the selection
		// service again on every call.
		if (mSelectionListener == null)
			mSelectionListener = new ISelectionListener()
				{
					public void selectionChanged(IWorkbenchPart part, ISelection selection)
						{
						IEditorPart activeEditor = PlatformUI.getWorkbench()
							.getActiveWorkbenchWindow()
							.getActivePage()
							.getActiveEditor();
						// Forwards only when the source is the active editor and is a
						// ContentDesigner whose designer is this page's graphical editor, so pages
						// of other designers ignore its selections.
						if (part instanceof ContentDesigner && part.equals(activeEditor)
								&& Utils.nullEqual(((ContentDesigner) part).getDesigner(),
									mContentDesignerGraphicalEditor))
							{
							TonicPropertySheetPage.this.selectionChanged(part, selection);
							}
						}
				};

		mSelectionService = getSite().getWorkbenchWindow().getSelectionService();
		mSelectionService.addPostSelectionListener("org.eclipse.e4.ui.compatibility.editor", mSelectionListener);

		// Controller Event Listener
		if (mControllerEventListener == null)
			mControllerEventListener = new PropertyControllerEventListener();

		ContentDesignerPage page = mContentDesignerGraphicalEditor.getPage();
		mController = page.getController();
		mController.addControllerEventListener(mControllerEventListener);
		// If the editor page is disposed first, the controller listener is detached here and
		// stopListening later skips it.
		page.addDisposeListener(e ->
			{
			if (mControllerEventListener != null && mController != null)
				{
				mController.removeControllerEventListener(mControllerEventListener);
				mControllerEventListener = null;
				mController = null;
				}
			});
		// Runs from fireDisposeListeners during dispose.
		addDisposeListener(p -> stopListening());
		}

	/**
	 * Handles two controller actions: FOCUS_PROPERTY_AREA restores focus to the control saved at
	 * part deactivation if it is still alive, and FOCUS_PARAGRAPH_STYLE focuses the paragraph
	 * style property of the TEXT category; all other actions are ignored.
	 */
	private class PropertyControllerEventListener extends AbstractControllerEventListener
		{
		@Override
		public void editorAction(ActionCode actionCode, Object data)
			{
			switch (actionCode)
				{
				case FOCUS_PROPERTY_AREA:
					{
					if (mFocusedControlBeforeDeactivated != null
							&& !mFocusedControlBeforeDeactivated.isDisposed())
						{
						mFocusedControlBeforeDeactivated.setFocus();
						}
					break;
					}
				case FOCUS_PARAGRAPH_STYLE:
					{
					focusProperty(PropertyAreaCategory.TEXT, "PARAGRAPH_STYLE",
							ActionCode.CHANGE_PAR_STYLE);
					break;
					}
				default:
					{
					break;
					}
				}
			}
		}

	// Listener, der beim Schliessen der Page informiert wird
	public interface IDisposeListener
		{
		void disposed(TonicPropertySheetPage page);
		}

	// wird fuer FOCUS_PROPERTY_AREA benoetigt: auf dem zuletzt fokussierten Control
	// wird der Focus wieder gesetzt
	private Control mLastFocusedControl;
	/**
	 * May refer to a control that has since been disposed by eviction, so it is checked before
	 * use.
	 */
	private Control mFocusedControlBeforeDeactivated;
	// aktiver Key-Binding-Kontext der Eigenschaften-Ansicht
	private IContextActivation mContextActivation;

	private boolean isSelfPart(IWorkbenchPart part)
		{
		TonicPropertySheetPage tonicSheetPage = getTonicSheetPage(part);
		if (tonicSheetPage == this)
			return true;
		return false;
		}

	/**
	 * Returns null for parts that are not a PropertySheet and for sheets showing some other kind
	 * of page.
	 */
	public static TonicPropertySheetPage getTonicSheetPage(IWorkbenchPart part)
		{
		if (part instanceof PropertySheet)
			{
			PropertySheet propertySheet = (PropertySheet) part;
			IPage currentPage = propertySheet.getCurrentPage();
			if (currentPage instanceof TonicPropertySheetPage)
				return (TonicPropertySheetPage) currentPage;
			}
		return null;
		}

	// Key-Binding-Kontext der Eigenschaften-Ansicht
	public static final String CONTEXT_ID = "de.dorrevia.mtext.tonic.workbench.PropertiesView.context";

	private void activateContext()
		{
		// Dropping any earlier activation first means repeated part activations never stack more
		// than one context activation.
		deactivateContext();
		IContextService contextService = (IContextService) getSite()
			.getService(IContextService.class);
		mContextActivation = contextService.activateContext(CONTEXT_ID);
		}

	private void deactivateContext()
		{
		if (mContextActivation != null)
			{
			// Uses the service stored in the activation, so no site lookup is needed to undo it.
			IContextService contextService = mContextActivation.getContextService();
			contextService.deactivateContext(mContextActivation);
			mContextActivation = null;
			}
		}

	/**
	 * Starts from mLastFocusedControl, the control recorded by the focus filter, not from the
	 * control that currently holds display focus.
	 */
	public void gotoGroupPrevious()
		{
		if (mPropertyAreaManager != null)
			{
			mPropertyAreaManager.focusFirstControlOfSiblingGroup(mLastFocusedControl,
					PropertyAreaManager.Direction.PREVIOUS);
			}

		}

	public void gotoGroupNext()
		{
		if (mPropertyAreaManager != null)
			{
			mPropertyAreaManager.focusFirstControlOfSiblingGroup(mLastFocusedControl,
					PropertyAreaManager.Direction.NEXT);
			}
		}

	public void addDisposeListener(IDisposeListener disposeListener)
		{
		mDisposeListenerList.add(disposeListener);
		}

	public void removeDisposeListener(IDisposeListener disposeListener)
		{
		mDisposeListenerList.remove(disposeListener);
		}

	public void fireDisposeListeners()
		{
		for (IDisposeListener disposeListener : mDisposeListenerList)
			{
			disposeListener.disposed(this);
			}
		}

	private Listener mShowCompositeListener;
	private List<IHandlerActivation> mHandlerActivations = new ArrayList<IHandlerActivation>();

	// Mehrere TonicPropertySheetPages koennen parallel existieren; ueber die Controls
	// wird beim Focuswechsel die zugehoerige Page ermittelt
	private static int mPageCount = 0;
	/**
	 * Keyed by each page's top composite; the focus filter walks up from a focused control to find
	 * the page that owns it.
	 */
	private static final Map<Control, TonicPropertySheetPage> mPageControlMap = new HashMap<Control, TonicPropertySheetPage>();
	private static Listener mFocusListener;
	private static Display mDisplay;

	/**
	 * Only the first page, when the count goes from 0 to 1, installs the filter; later pages reuse
	 * it. finishPage runs when the composite is disposed, not when dispose is called.
	 */
	private static void startPage(TonicPropertySheetPage page)
		{
		mPageCount++;
		Control control = page.getControl();
		mPageControlMap.put(control, page);
		control.addDisposeListener(e -> finishPage(page));
		if (mPageCount == 1)
			{
			registerFocusListener(control);
			}
		}

	private static void finishPage(TonicPropertySheetPage page)
		{
		mPageCount--;
		mPageControlMap.remove(page.getControl());

		if (mPageCount == 0)
			{
			unregisterFocusListener();
			}
		}

	private static void registerFocusListener(Control control)
		{
		if (mFocusListener != null)
			{
			unregisterFocusListener();
			}

		// The upward walk stops at the parent of the composite of the page that installed the
		// filter, or at the widget root, whichever comes first.
		final Control topParent = control.getParent();

		mDisplay = control.getDisplay();
		mFocusListener = new Listener()
			{
			@Override
			public void handleEvent(Event event)
				{
				Widget w = event.widget;
				if (w instanceof Control && !w.isDisposed())
					{
					Control c = (Control) w;
					Control parent = c;
					while (parent != null && parent != topParent && !parent.isDisposed())
						{
						TonicPropertySheetPage tonicPropertySheetPage = mPageControlMap
								.get(parent);
						if (tonicPropertySheetPage != null)
							{
							// Records the focused control itself rather than the page composite,
							// so focus can later return to the exact field.
							tonicPropertySheetPage.mLastFocusedControl = c;
							break;
							}
						parent = parent.getParent();
						}
					}
				}
			};
		// A display filter sees FocusIn for every control in the display before the controls' own
		// listeners.
		mDisplay.addFilter(SWT.FocusIn, mFocusListener);
		}

	/**
	 * Does nothing when no filter is installed.
	 */
	private static void unregisterFocusListener()
		{
		if (mFocusListener != null)
			{
			mDisplay.removeFilter(SWT.FocusIn, mFocusListener);
			mFocusListener = null;
			mDisplay = null;
			}
		}

	/**
	 * Erzeugt die SWT-Controls, falls noch nicht vorhanden; sonst wird der Focus auf das
	 * zuletzt fokussierte Control gesetzt.
	 */
	private void createControls()
		{
		// nur eine begrenzte Anzahl von Pages behaelt ihre Controls
		addActivePage(this);

		// True on the first call and again after the four-page limit or dispose has disposed the
		// property area.
		if (mPropertyAreaManager == null)
			{
			// Cleared so the first selection after a rebuild is not dropped as a duplicate of the
			// old one.
			mActiveSelection = null;
			DefaultStylesProvider defProvider = new DefaultStylesProvider(mSWTEditor.getController());
			mPropertyAreaManager = new PropertyAreaManager(
					mSWTEditor.getController().getFormatterFactory(),
					defProvider);
			mTabFolder = mPropertyAreaManager.createPropertyArea(mComposite,
				mUI.getDocumentEditorUI());
			this.createAdvancedTab();
			if (mTabFolder != null)
				mTabFolder.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
			// The renderer constructor recolors mTabFolder immediately, so the field must already
			// hold the new folder here.
			mTabFolder.setRenderer(new TonicCTabRenderer(mTabFolder));
			mComposite.layout(true);
			}
		else
			{
			if (mLastFocusedControl != null && !mLastFocusedControl.isDisposed())
				{
				mLastFocusedControl.setFocus();
				}
			}
		}

	/**
	 * After this the next show event rebuilds the property area; the last focused control is
	 * dropped because it belonged to the old area.
	 */
	private void disposeControls()
		{
		if (mPropertyAreaManager != null)
			{
			mPropertyAreaManager.dispose();
			mPropertyAreaManager = null;
			removeFromActivePages(this);
			}
		mLastFocusedControl = null;
		}

	/**
	 * At most this many pages keep a live property area at once.
	 */
	private static final int MAX_COUNT_TONIC_PROPERTY_SHEET_PAGE = 4;
	private static final LinkedList<TonicPropertySheetPage> mActiveTonicPropertySheetPages = new LinkedList<TonicPropertySheetPage>();

	/**
	 * Moves the page to the front as the most recently shown; for example, with [D,C,B,A] and E
	 * shown, the list becomes [E,D,C,B,A], A's controls are disposed, and disposeControls removes
	 * A, which shrinks the list and ends the loop.
	 */
	private static void addActivePage(TonicPropertySheetPage page)
		{
		removeFromActivePages(page);
		mActiveTonicPropertySheetPages.addFirst(page);
		while (mActiveTonicPropertySheetPages.size() > MAX_COUNT_TONIC_PROPERTY_SHEET_PAGE)
			{
			TonicPropertySheetPage last = mActiveTonicPropertySheetPages.getLast();
			last.disposeControls();
			}
		}

	private static void removeFromActivePages(TonicPropertySheetPage page)
		{
		// Removes the first matching entry and does nothing when the page is not listed.
		mActiveTonicPropertySheetPages.remove(page);
		}
	}
