/*
 * Provides the Eclipse editor page for editing one default style collection: a filter field above
 * a horizontal sash that holds a tree of style composites and a preview image. Every edit is built
 * as an operation and run through DefaultStylesManager. The OperationListener from
 * getOperationListener then pushes the collection to the owning editor's file buffer and updates,
 * scrolls and selects the matching composites. Widget rebuilds and listener reactions run with a
 * constants context, and sometimes an exception handler, pushed on ContextRegistry and popped
 * again in finally blocks. Undo and redo actions are created with the page, activated in
 * activate(), deactivated in deactivate() and disposed in dispose(). A display-wide mouse-move
 * filter shows the toolbar of the style section under the pointer and hides the one shown before.
 */
package de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.editors;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.tonic.charts.style.ChartStyle;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyleOperation;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyleVariant;
import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.IAffectParentStyleOperation;
import de.dorrevia.mtext.tonic.dom.style.IInsertChildStyleOperation;
import de.dorrevia.mtext.tonic.dom.style.IInsertStyleVariantOperation;
import de.dorrevia.mtext.tonic.dom.style.IMoveChildStyleOperation;
import de.dorrevia.mtext.tonic.dom.style.IStyleElement;
import de.dorrevia.mtext.tonic.dom.style.IStyleElementOperation;
import de.dorrevia.mtext.tonic.dom.style.IStylePropertyOperation;
import de.dorrevia.mtext.tonic.dom.style.ImageStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.StyleCollection;
import de.dorrevia.mtext.tonic.dom.style.StyleParent;
import de.dorrevia.mtext.tonic.dom.style.StyleVariantOperation;
import de.dorrevia.mtext.tonic.editor.controller.OperationListener;
import de.dorrevia.mtext.tonic.serialize.context.ContextExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.common.TonicCommonPlugin;
import de.dorrevia.mtext.tonic.workbench.common.operation.OperationUtils;
import de.dorrevia.mtext.tonic.workbench.common.properties.ConstantsEditor;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleMaps;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleSection;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleTreePath;
import de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.DefaultStylesDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.compiler.DefaultStylesDesignerExceptionHandler;
import de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.editors.actions.AbstractDefaultStylesDesignerAction;
import de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.editors.actions.DesignerRedoAction;
import de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.editors.actions.DesignerUndoAction;
import de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.style.AbstractDefaultStyleComposite;
import de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.style.DefaultStyleComposite;
import de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.style.DefaultStylesComposite;
import de.dorrevia.mtext.workbench.common.resource.ResourceHelper;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.mtext.workbench.common.swt.SystemColor;
import de.dorrevia.mtext.workbench.common.swt.custom.SashFormKW;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.commands.ActionHandler;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.handlers.IHandlerActivation;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.services.IDisposable;

public class DefaultStylesDesignerPage extends EditorPart {

	/**
	 * Created lazily by getFormToolkit on first use and disposed and cleared in dispose.
	 */
	private FormToolkit mFormToolkit;

	/**
	 * Holds the edited collection and the preview selection, and executes operations. It is built
	 * in the constructor with this page so it can call back into it.
	 */
	private DefaultStylesManager mManager;

	private DefaultStylesComposite mDefaultStylesComposite;

	/**
	 * Owning editor: supplies the exception handler, current file and project and resource
	 * provider, and receives the collection in contentModified.
	 */
	private DefaultStylesDesignerEditor mDefaultStylesDesignerEditor;

	private DesignerRedoAction mRedoAction;

	private DesignerUndoAction mUndoAction;

	/**
	 * Activations returned by the handler service while the page is active. activateHandlers
	 * treats an empty list as "not yet active", and deactivateHandlers clears it.
	 */
	private List<IHandlerActivation> mGlobalHandlerActivations = new ArrayList<IHandlerActivation>();

	/**
	 * Handlers of the undo and redo actions, filled by createGlobalActions and emptied by
	 * disposeGlobalActions.
	 */
	private List<ActionHandler> mGlobalHandlers = new ArrayList<ActionHandler>();

	/**
	 * Global actions keyed by action id, read by getAction.
	 */
	private Map<String, AbstractDefaultStylesDesignerAction> mGlobalActions = new HashMap<String, AbstractDefaultStylesDesignerAction>();

	private Composite mSectionComposite;

	/**
	 * Stays null until createSearchComposite runs, so filtering code checks it for null before
	 * reading the text.
	 */
	private Text mFilterText;

	private SashFormKW mDefaultStylesSashForm;

	private Composite mDefaultStylesPreviewComposite;

	private Label mPreviewLabel;

	/**
	 * When false, updateContents only hands the collection to the manager and leaves the
	 * composites unchanged.
	 */
	private boolean mUpdateCompositesFlag = true;

	/**
	 * Added as a display filter in createPartControl and removed when the section composite is
	 * disposed; toggled by activate and deactivate.
	 */
	private SectionTextClientsVisibilityHandler mStyleSectionTextClientsVisibilityHandler;

	/**
	 * Kept in a field so the same instance that was added to the manager can be removed again in
	 * dispose.
	 */
	private DefaultStylesManager.DefaultStylesManagerListener mPreviewChangedListener;

	/**
	 * Enabled state of both move buttons is derived from the preview selection by
	 * updateMoveButtons.
	 */
	private ToolItem mMoveStyleDownButton;

	private ToolItem mMoveStyleUpButton;

	/**
	 * The manager and global actions exist before any widget is created, so getAction already
	 * works before createPartControl.
	 */
	public DefaultStylesDesignerPage(DefaultStylesDesignerEditor defaultStylesDesignerEditor) {
		this.mDefaultStylesDesignerEditor = defaultStylesDesignerEditor;
		mManager = new DefaultStylesManager(this);
		mStyleSectionTextClientsVisibilityHandler = new SectionTextClientsVisibilityHandler();
		createGlobalActions();
	}

	/**
	 * Does nothing: isDirty always returns false, and changes reach the editor through
	 * contentModified instead.
	 */
	@Override
	public void doSave(IProgressMonitor monitor) {
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		// Only stores site and input; the input type is not checked.
		setSite(site);
		setInput(input);
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public void createPartControl(Composite parent) {
		// Builds a borderless column: a titled section, then a filter row, then a sash with the
		// styles composite on the left and the preview label on the right.
		Composite editorComposite = new Composite(parent, SWT.NONE);
		GridLayout editorCompositeLayout = new GridLayout(1, false);
		SWTUtils.resetMarginsGridLayout(editorCompositeLayout);
		editorCompositeLayout.horizontalSpacing = 0;
		editorCompositeLayout.verticalSpacing = 0;
		editorComposite.setLayout(editorCompositeLayout);
		// The title is empty, but createSection still installs the toolbar as the section's text
		// client.
		mSectionComposite = createSection(editorComposite, "", null); //$NON-NLS-1$
		GridLayout sectionLayout = new GridLayout(1, false);
		SWTUtils.resetMarginsGridLayout(sectionLayout);
		mSectionComposite.setLayout(sectionLayout);
		createSearchComposite(mSectionComposite);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		mDefaultStylesSashForm = new SashFormKW(mSectionComposite, SWT.HORIZONTAL);
		mDefaultStylesSashForm.setLayoutData(gridData);
		mDefaultStylesSashForm.setBackground(SystemColor.WIDGET_BACKGROUND);
		mDefaultStylesComposite = new DefaultStylesComposite(mDefaultStylesSashForm, mManager);
		mDefaultStylesComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		mDefaultStylesComposite.setLayout(new GridLayout(1, false));
		gridData = new GridData(GridData.FILL_BOTH);
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		// Double buffering reduces flicker when the preview label's image is replaced.
		mDefaultStylesPreviewComposite = new Composite(mDefaultStylesSashForm, SWT.DOUBLE_BUFFERED);
		mDefaultStylesPreviewComposite.setLayout(new GridLayout(1, false));
		mDefaultStylesPreviewComposite.setLayoutData(gridData);
		mPreviewLabel = new Label(mDefaultStylesPreviewComposite, SWT.DOUBLE_BUFFERED);
		mPreviewLabel.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Equal weights, so each pane starts with half of the width.
		mDefaultStylesSashForm.setWeights(new int[] { 1, 1 });
		// A display filter receives MouseMove events for every widget of the display. This lets
		// the handler follow the pointer across the nested style sections.
		mSectionComposite.getDisplay().addFilter(SWT.MouseMove, mStyleSectionTextClientsVisibilityHandler);
		// The filter belongs to the display, not to this composite, so it must be removed
		// explicitly on disposal or it would keep running after the page is gone.
		mSectionComposite.addDisposeListener(new DisposeListener() {

			@Override
			public void widgetDisposed(DisposeEvent e) {
				if (mStyleSectionTextClientsVisibilityHandler != null) {
					mSectionComposite.getDisplay().removeFilter(SWT.MouseMove,
							mStyleSectionTextClientsVisibilityHandler);
				}
			}
		});
	}

	@Override
	public void setFocus() {
		mSectionComposite.setFocus();
		// Lets the manager react once the focus has been moved to the section composite.
		mManager.handleFocus();
	}

	/**
	 * Updates the management of the given DefaultStyles.
	 */
	public void updateContents(StyleCollection styleCollection) {
		// The collection always goes to the manager; the flag only controls whether the widgets
		// are rebuilt.
		mManager.setDefaultStyleCollection(styleCollection);
		if (mUpdateCompositesFlag) {
			updateComposites();
		}
	}

	/**
	 * Updates the composites owned by this DefaultStylesDesignerPage.
	 */
	public void updateComposites() {
		// Initialises the editor's exception handler for the current file and pushes it with a
		// constants context, so style resolution during the rebuild can report errors and look up
		// constants. Both are popped in finally so an exception cannot leave them on the registry.
		// Error markers are then refreshed from what the handler collected.
		DefaultStylesDesignerExceptionHandler contentExceptionHandler = mDefaultStylesDesignerEditor
				.getContentExceptionHandler();
		contentExceptionHandler.init(mDefaultStylesDesignerEditor.getCurrentFile());
		ContextRegistry.getInstance().push(ContextExceptionHandler.class, contentExceptionHandler);
		ContextRegistry.getInstance().push(Constants.StyleConstantsContext.class, createConstantsContext());
		try {
			mDefaultStylesComposite.updateContents();
			// Rebuilding resets the tree, so a non-empty filter is applied again.
			if (mFilterText != null && Utils.isNotEmpty(mFilterText.getText())) {
				mDefaultStylesComposite.doFilter(mFilterText.getText());
			}
		} finally {
			ContextRegistry.getInstance().pop(ContextExceptionHandler.class);
			ContextRegistry.getInstance().pop(Constants.StyleConstantsContext.class);
			contentExceptionHandler.updateErrorMarkers();
		}
		// Runs after the context entries have been popped, only when the rebuild did not throw.
		mDefaultStylesComposite.reflow(true);
	}

	/**
	 * Lists the manager's other default style collections first and the edited one last. With two
	 * others A and B, the list is [A, B, edited].
	 */
	private Constants.StyleConstantsContext createConstantsContext() {
		List<StyleCollection> styles = new ArrayList<StyleCollection>();
		styles.addAll(mManager.getDefaultStyleCollections());
		styles.add(mManager.getDefaultStyleCollection());
		Constants.StyleConstantsContext constantsContext = Constants.createContext(styles);
		return constantsContext;
	}

	/**
	 * Returns the form toolkit used to create sections.
	 */
	private FormToolkit getFormToolkit() {
		// Display.getCurrent returns null off the UI thread, so the first call has to come from
		// the UI thread.
		if (mFormToolkit == null) {
			mFormToolkit = new FormToolkit(Display.getCurrent());
			mFormToolkit.setBorderStyle(SWT.BORDER);
		}
		return mFormToolkit;
	}

	/**
	 * Creates a section.
	 * 
	 * @param parent       the parent composite
	 * @param sectionTitle the section title
	 * @param gridData     the grid data for the section
	 * @return the composite in which controls can be put
	 */
	private Composite createSection(Composite parent, String sectionTitle, GridData gridData) {
		GridData sectionGridData;
		// A caller's GridData is used as-is and receives the minimum width below. The default
		// fills both directions with a minimum height of 100.
		if (gridData != null) {
			sectionGridData = gridData;
		} else {
			sectionGridData = new GridData(GridData.FILL_BOTH);
			sectionGridData.minimumHeight = 100;
		}
		// combined section style flags
		int style = 536879360;
		GridLayout gridLayout = new GridLayout();
		Section section = getFormToolkit().createSection(parent, style);
		// The same light grey is used for background, border and gradient, so the title bar is
		// drawn flat.
		Color color = ResourceHelper.getColor(section, new RGB(232, 232, 232));
		section.setTitleBarBackground(color);
		section.setTitleBarBorderColor(color);
		section.setTitleBarGradientBackground(color);
		section.setLayoutData(sectionGridData);
		section.setText(sectionTitle);
		section.titleBarTextMarginWidth = 3;
		section.clientVerticalSpacing = 0;
		section.marginHeight = 0;
		section.marginWidth = 0;
		Composite sectionComposite = getFormToolkit().createComposite(section, SWT.BORDER);
		section.setClient(sectionComposite);
		sectionComposite.setLayout(gridLayout);
		Point textSize = SWTUtils.calcTextSize(sectionComposite.getParent(), sectionTitle);
		// The minimum width is 3.6 times the title's pixel width; a title 50 pixels wide gives
		// 180.
		sectionGridData.minimumWidth = (int) (3.6 * textSize.x);
		GridLayout sectionGridLayout = createGridLayoutWithoutMargins();
		sectionComposite.setLayout(sectionGridLayout);
		// The toolbar becomes the section's text client, drawn in the title bar.
		createSectionToolbar(section);
		return sectionComposite;
	}

	private void createSearchComposite(Composite sectionComposite) {
		// A two-column row: a fixed-size label and a text field that takes the remaining width.
		Composite searchComposite = new Composite(sectionComposite, SWT.NONE);
		searchComposite.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false));
		GridLayout layout = new GridLayout(2, false);
		searchComposite.setLayout(layout);
		Label label = new Label(searchComposite, SWT.NONE);
		label.setText(Messages.getString("DefaultStylesDesigner.FilterLabel"));
		GridData labelData = new GridData(GridData.BEGINNING, GridData.CENTER, false, false);
		label.setLayoutData(labelData);
		mFilterText = new Text(searchComposite, SWT.BORDER);
		// Every modification re-filters with the full current text; there is no delay or batching.
		mFilterText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				DefaultStylesDesignerPage.this.mDefaultStylesComposite.doFilter(mFilterText.getText());
			}
		});
		GridData textData = new GridData(GridData.FILL, GridData.CENTER, true, false);
		mFilterText.setLayoutData(textData);
	}

	/**
	 * Creates a gridlayout with no muargins and spacings between components.
	 * 
	 * @return the created GridLayout
	 */
	private GridLayout createGridLayoutWithoutMargins() {
		GridLayout layout = new GridLayout();
		SWTUtils.resetMarginsGridLayout(layout);
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		return layout;
	}

	/**
	 * Creates the section tool bar of the style section.
	 * 
	 * @param section
	 */
	private void createSectionToolbar(Section section) {
		// A two-column grid with 2-pixel margins that holds only the toolbar.
		Composite sectionTextClient = new Composite(section, SWT.DOUBLE_BUFFERED);
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginHeight = 2;
		gridLayout.marginWidth = 2;
		sectionTextClient.setLayout(gridLayout);
		sectionTextClient.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		ToolBar styleFolderToolbar = new ToolBar(sectionTextClient, SWT.FLAT);
		createToolbarButtons(styleFolderToolbar);
		section.setTextClient(sectionTextClient);
	}

	private void createToolbarButtons(final ToolBar styleFolderToolbar) {
		// A DROP_DOWN item whose selection listener opens the style menu, whichever part of the
		// item was clicked.
		final ToolItem addStyleButton = new ToolItem(styleFolderToolbar, SWT.DROP_DOWN);
		addStyleButton.setEnabled(true);
		addStyleButton.setImage(TonicCommonPlugin.getImage("icons/insert.gif")); //$NON-NLS-1$
		addStyleButton.setToolTipText(
				de.dorrevia.mtext.tonic.workbench.common.Messages.getString("StyleView.ADD_STYLE_COLLECTION_STYLE")); //$NON-NLS-1$
		addStyleButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// position
				Rectangle rect = addStyleButton.getBounds();
				Point pt = new Point(rect.x, rect.y + rect.height);
				pt = styleFolderToolbar.toDisplay(pt);
				// create the Menu
				Menu menu = new Menu(styleFolderToolbar);
				createStyleMenu(menu);
				menu.setLocation(pt.x, pt.y);
				menu.setVisible(true);
			}
		});
		mMoveStyleUpButton = new ToolItem(styleFolderToolbar, SWT.FLAT);
		mMoveStyleUpButton.setEnabled(true);
		mMoveStyleUpButton.setImage(DefaultStylesDesignerPlugin.getImage("icons/up.gif")); //$NON-NLS-1$
		mMoveStyleUpButton.setToolTipText(Messages.getString("DefaultStylesDesigner.MoveUpAction"));
		mMoveStyleUpButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				moveStyleElements(false);
			}
		});
		mMoveStyleDownButton = new ToolItem(styleFolderToolbar, SWT.FLAT);
		mMoveStyleDownButton.setEnabled(true);
		mMoveStyleDownButton.setImage(DefaultStylesDesignerPlugin.getImage("icons/down.gif")); //$NON-NLS-1$
		mMoveStyleDownButton.setToolTipText(Messages.getString("DefaultStylesDesigner.MoveDownAction"));
		mMoveStyleDownButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				moveStyleElements(true);
			}
		});
		// The listener keeps the buttons in sync with later preview changes; the direct call sets
		// their initial state.
		installUpdateMoveButtonsListener();
		updateMoveButtons();
	}

	/**
	 * Installs a listener to enable/disable the move buttons.
	 */
	private void installUpdateMoveButtonsListener() {
		mManager.addDefaultStylesManagerListener(getPreviewChangedListener());
	}

	/**
	 * Moves the selected style one position up or down within its parent.
	 * 
	 * @param moveDown specifies if the styles are moved down or not
	 */
	private void moveStyleElements(boolean moveDown) {
		// Only an AbstractStyle preview with a known parent is moved. For variants or a missing
		// parent, no move happens, but parent styles are still resolved at the end.
		IStyleElement style = mManager.getPreviewStyleElement();
		if (style instanceof AbstractStyle) {
			StyleParent styleParent = mManager.getStyleParent((AbstractStyle) style);
			if (styleParent != null) {
				// Boundary guard: moving the first child up or the last child down returns without
				// creating an operation.
				if (moveDown && isLastStyleSelected() || !moveDown && isFirstStyleSelected()) {
					return;
				}
				// The target is one step from the current index; index 2 moved down gives 3, moved
				// up gives 1.
				int targetIndex = moveDown ? (mManager.getPreviewStyleIndex() + 1) : (mManager.getPreviewStyleIndex()
						- 1);
				AbstractStyleOperation moveOperation = styleParent.moveChildStyle((Style) style, targetIndex);
				// Executed through the manager so the operation listeners update the tree and the
				// move buttons.
				mManager.executeOperation(moveOperation);
			}
		}
		// Runs on every call, including when no move was made.
		mManager.getDefaultStyleCollection().resolveParentStyles(true);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void createStyleMenu(final Menu menu) {
		// Sorts all style classes by simple name so the menu is alphabetical; the raw cast lets
		// the sorted stream be collected into the typed list.
		List<Class<? extends AbstractStyle>> sortedListstyleClasses = (List) StyleMaps.getAllStyleClasses().stream().sorted((
				styleClass1,
				styleClass2) -> styleClass1.getSimpleName().compareTo(styleClass2.getSimpleName()))
				.collect(Collectors.toList());
		for (Class<? extends AbstractStyle> styleClass : sortedListstyleClasses) {
			addMenuItem(menu, styleClass);
		}
		// dispose the menu when it gets hidden
		menu.addMenuListener(new MenuAdapter() {

			public void menuHidden(final MenuEvent evt) {
				Runnable r = new Runnable() {

					public void run() {
						menu.dispose();
					}
				};
				Display.getDefault().asyncExec(r);
			}
		});
	}

	private void addMenuItem(final Menu menu, final Class<? extends AbstractStyle> styleClass) {
		// The style class is stored as item data and read back in the selection listener.
		final MenuItem menuItem = new MenuItem(menu, SWT.PUSH);
		menuItem.setText(styleClass.getSimpleName());
		menuItem.setData(styleClass);
		menuItem.addSelectionListener(new SelectionAdapter() {

			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public void widgetSelected(SelectionEvent e) {
				MenuItem selectedMenuItem = (MenuItem) e.widget;
				Object data = selectedMenuItem.getData();
				if (data != null && data instanceof Class) {
					AbstractStyle.Builder styleBuilder = StyleMaps.getStyleBuilder((Class) data);
					if (styleBuilder != null) {
						Style style = (Style) styleBuilder.build();
						// A chart style is not added directly. It is wrapped as the child element
						// style of a newly built ImageStyle, so the collection gets an image style
						// holding the chart. Without an ImageStyle builder, the bare chart style
						// is added.
						if (style instanceof ChartStyle) {
							styleBuilder = StyleMaps.getStyleBuilder(ImageStyle.class);
							if (styleBuilder != null) {
								styleBuilder.setChildElementStyle((ChartStyle) style);
								style = (Style) styleBuilder.build();
							}
						}
						StyleCollection styleCollection = mManager.getDefaultStyleCollection();
						// The new style is added to the edited default collection through an
						// operation run by the manager, so the operation listeners react to it.
						AbstractStyleOperation<StyleCollection> addChildStyleOperation = styleCollection.addChildStyle(
								null, style, null);
						mManager.executeOperation(addChildStyleOperation);
					}
				}
			}
		});
		menuItem.setEnabled(true);
	}

	/**
	 * Called from operationExecuted after every operation, so the editor's file buffer follows
	 * each change.
	 */
	public void contentModified(StyleCollection defaultStyleCollection) {
		mDefaultStylesDesignerEditor.updateFileBuffer(defaultStyleCollection);
	}

	/*
	 * dispose the editor and all global actions.
	 * 
	 * @see org.eclipse.ui.part.EditorPart#dispose()
	 */
	@Override
	public void dispose() {
		// Manager listeners are removed first so no callback reaches widgets being torn down. Then
		// the preview image is released, handlers are deactivated before their actions are
		// disposed, and the toolkit goes last before the superclass.
		mManager.removeOperationListeners();
		mManager.removeDefaultStylesManagerListener(getPreviewChangedListener());
		clearPreview();
		deactivate();
		disposeGlobalActions();
		if (mFormToolkit != null) {
			mFormToolkit.dispose();
			mFormToolkit = null;
		}
		super.dispose();
	}

	/**
	 * Creates all DefaultStyles designer global actions.
	 */
	private void createGlobalActions() {
		// Each action is registered under its own id so getAction and the handler service can find
		// it.
		mRedoAction = new DesignerRedoAction();
		registerGlobalAction(mRedoAction, mRedoAction.getId());
		mUndoAction = new DesignerUndoAction();
		registerGlobalAction(mUndoAction, mUndoAction.getId());
	}

	/**
	 * Updates all DesignerPage global actions.
	 */
	protected void updateGlobalActions() {
		// The manager is set again before the enabled state is read, so both actions work on this
		// page's manager.
		mUndoAction.setManager(mManager);
		mUndoAction.setEnabled(mManager.canUndo());
		mRedoAction.setManager(mManager);
		mRedoAction.setEnabled(mManager.canRedo());
	}

	/**
	 * Registers a global action.
	 */
	private void registerGlobalAction(AbstractDefaultStylesDesignerAction action, String actionId) {
		registerHandler(action.getActionHandler(), mGlobalHandlers);
		mGlobalActions.put(actionId, action);
	}

	/**
	 * Registers the given action handler in the given list.
	 * 
	 * @param handler  the handler to register
	 * @param handlers the handlers list to register the handler in
	 */
	private void registerHandler(ActionHandler handler, List<ActionHandler> handlers) {
		handlers.add(handler);
	}

	/**
	 * Unregister the given handler from the given list.
	 * 
	 * @param handler  the handler to unregister
	 * @param handlers the list to unregister the handler from
	 */
	private void unregisterHandler(ActionHandler handler, List<ActionHandler> handlers) {
		// Disposes the handler, then its action if that is disposable, then removes it from the
		// list.
		handler.dispose();
		IAction action = handler.getAction();
		if (action instanceof IDisposable) {
			((IDisposable) action).dispose();
		}
		handlers.remove(handler);
	}

	/**
	 * Removes all global action handlers.
	 */
	private void unregisterHandlers(List<ActionHandler> handlers) {
		// Iterates over an array copy because unregisterHandler removes from the same list;
		// iterating the list itself while removing would throw ConcurrentModificationException.
		ActionHandler[] actionHandlers = (ActionHandler[]) handlers.toArray(new ActionHandler[handlers.size()]);
		for (ActionHandler handler : actionHandlers) {
			unregisterHandler(handler, handlers);
		}
	}

	/**
	 * activate handlers when the designer page gets the focus
	 */
	public void activate() {
		// Activates undo and redo handlers, refreshes their enabled state and resumes the
		// mouse-move tracking.
		activateHandlers(mGlobalHandlers, mGlobalHandlerActivations);
		updateGlobalActions();
		mStyleSectionTextClientsVisibilityHandler.setHandlingEnabled(true);
	}

	/**
	 * deactivate handlers when the designer page loses the focus
	 */
	public void deactivate() {
		deactivateHandlers(mGlobalHandlerActivations);
		mStyleSectionTextClientsVisibilityHandler.setHandlingEnabled(false);
	}

	/**
	 * Activates the specific handlers.
	 * 
	 * @param handlers
	 * @param activations
	 */
	protected void activateHandlers(List<ActionHandler> handlers, List<IHandlerActivation> activations) {
		// Activates only when no activations are held, so repeated activate calls without
		// deactivate do not register the handlers twice.
		IHandlerService handlerService = (IHandlerService) mDefaultStylesDesignerEditor.getSite().getService(
				IHandlerService.class);
		if (activations.isEmpty()) {
			for (ActionHandler handler : handlers) {
				// Each handler is activated for its action's command definition id.
				IHandlerActivation activation = handlerService.activateHandler(handler.getAction()
						.getActionDefinitionId(), handler);
				if (!activations.contains(activation)) {
					activations.add(activation);
				}
			}
		}
	}

	protected void deactivateHandlers(List<IHandlerActivation> activations) {
		IHandlerService handlerService = (IHandlerService) mDefaultStylesDesignerEditor.getSite().getService(
				IHandlerService.class);
		for (IHandlerActivation handlerActivation : activations) {
			handlerService.deactivateHandler(handlerActivation);
		}
		// Cleared so the next activate call registers the handlers again.
		activations.clear();
	}

	/**
	 * Disposes all global actions.
	 */
	private void disposeGlobalActions() {
		unregisterHandlers(mGlobalHandlers);
	}

	/**
	 * Returns the IAction for the given actionID.
	 * 
	 * @return the IAction for the given actionID.
	 */
	public IAction getAction(String actionID) {
		// Returns null for an id that was never registered.
		return mGlobalActions.get(actionID);
	}

	protected void scrollToItem(Tree stylesTree, TreeItem item) {
		mDefaultStylesComposite.scrollToItem(stylesTree, item);
	}

	/**
	 * Returns the Treestate of StyleElement.
	 */
	public List<StyleTreePath> getTreeState(IStyleElement styleElement) {
		return mDefaultStylesComposite.getTreeState(styleElement);
	};

	/**
	 * @return the DefaultStylesDesignerOperationListener
	 */
	public OperationListener getOperationListener() {
		// A new listener instance is created on each call.
		return new OperationListener() {

			@Override
			public void operationFinished(Enum actionCode, Object actionParameter, Operation operation,
					TreePosition result) {
				// Drawing is suspended for the whole reaction and re-enabled in finally, even if
				// an update throws.
				mDefaultStylesComposite.disableDrawing();
				try {
					if (operation instanceof AbstractStyleOperation) {
						AbstractStyleOperation abstractStyleOperation = (AbstractStyleOperation) operation;
						// Insert operations scroll to the inserted style or variant. A move
						// scrolls to the moved child's composite and refreshes the move buttons,
						// because its position has changed.
						if (operation instanceof IInsertChildStyleOperation) {
							mDefaultStylesComposite
									.scrollToStyleComposite((AbstractStyle) ((IInsertChildStyleOperation) abstractStyleOperation)
											.getChildStyle());
						} else if (operation instanceof IInsertStyleVariantOperation) {
							mDefaultStylesComposite
									.scrollToStyleComposite(((IInsertStyleVariantOperation) operation).getStyleVariant());
						} else if (operation instanceof IMoveChildStyleOperation) {
							IStyleElement childStyleElement = (IStyleElement) ((IMoveChildStyleOperation) operation)
									.getChildStyle();
							AbstractDefaultStyleComposite childComposite = getStyleElementComposite(childStyleElement);
							mDefaultStylesComposite.scrollToComposite(childComposite);
							updateMoveButtons();
						} else if (operation instanceof IStyleElementOperation) {
							if (operation instanceof IStylePropertyOperation) {
								boolean isInsertPropertyOperation = (OperationUtils
										.isInsertStylePropertyOperation(abstractStyleOperation) || OperationUtils
										.isInsertStyleVariantPropertyOperation(abstractStyleOperation));
								// The cell editor opens only for an inserted property whose
								// operation was INITIAL before this execution, or for a switch to
								// a constant value. A redo of an insert, for example, was not
								// INITIAL and does not open it.
								boolean activateCellEditor = isInsertPropertyOperation
										&& abstractStyleOperation.getStateBeforeLastExecution()
												.equals(AbstractOperation.OperationState.INITIAL);
								activateCellEditor |= OperationUtils
										.isSwitchToConstantValueOperation(abstractStyleOperation);
								// Stays null unless the operation changes a style or style-variant
								// property.
								List<Integer> sourceValuePath = null;
								if (OperationUtils.isChangeStylePropertyOperation(abstractStyleOperation)) {
									sourceValuePath = ((AbstractStyle.ChangeStylePropertyOperation) abstractStyleOperation)
											.getSourceValuePath();
								} else if (OperationUtils.isChangeStyleVariantPropertyOperation(abstractStyleOperation)) {
									sourceValuePath = ((AbstractStyleVariant.ChangeStyleVariantPropertyOperation) abstractStyleOperation)
											.getSourceValuePath();
								}
								mDefaultStylesComposite.selectProperty(((IStyleElementOperation) operation)
										.getStyleElement(),
										((IStylePropertyOperation) abstractStyleOperation).getProperty(),
										sourceValuePath, activateCellEditor, isInsertPropertyOperation);
							} else {
								// Other element operations may name an additional property to
								// select; nothing is selected when the name is null.
								String additionalPropertyName = OperationUtils
										.getAdditionalPropertyNameToSelect(abstractStyleOperation);
								if (additionalPropertyName != null) {
									mDefaultStylesComposite.selectAdditionalProperty(additionalPropertyName,
											((IStyleElementOperation) operation).getStyleElement(), false);
								}
							}
						}
					} else if (ConstantsEditor.isConstantsRelatedOperation(operation)) {
						// Constants-related operations refresh constant values under a fresh
						// constants context, popped in finally.
						ContextRegistry.getInstance().push(Constants.StyleConstantsContext.class,
								createConstantsContext());
						try {
							mDefaultStylesComposite.refreshConstants();
						} finally {
							ContextRegistry.getInstance().pop(Constants.StyleConstantsContext.class);
						}
					}
				} finally {
					mDefaultStylesComposite.enableDrawing();
				}
			}

			@Override
			public void beforeExecuteOperation() {
				// do nothing
			}

			@Override
			public void afterExecuteOperation() {
				// do nothing
			}

			@Override
			public void operationExecuted(Operation operation, TreePosition result) {
				// The file buffer is updated before any widget work, so it is updated even if the
				// widget update throws.
				contentModified(mManager.getDefaultStyleCollection());
				mDefaultStylesComposite.disableDrawing();
				ContextRegistry.getInstance().push(Constants.StyleConstantsContext.class, createConstantsContext());
				try {
					if (operation instanceof AbstractStyleOperation) {
						if (operation instanceof IInsertChildStyleOperation
								|| operation instanceof IInsertStyleVariantOperation) {
							// ADD when isInverted differs from isUndone, otherwise DELETE. A plain
							// insert executed gives ADD and undone gives DELETE; an inverted
							// insert executed gives DELETE and undone gives ADD.
							UpdateType updateType = ((AbstractStyleOperation) operation).isInverted()
									^ !((AbstractStyleOperation) operation).isUndone() ? UpdateType.ADD
											: UpdateType.DELETE;
							if (operation instanceof IInsertChildStyleOperation) {
								// The parent comes from the operation's owner, a style or the
								// collection; it stays null for any other operation class.
								StyleParent parent = null;
								if (operation instanceof AbstractStyle.StyleOperation) {
									parent = ((AbstractStyle.StyleOperation) operation).getStyle();
								} else if (operation instanceof StyleCollection.StyleCollectionOperation) {
									parent = (StyleParent) ((StyleCollection.StyleCollectionOperation) operation)
											.getStyle();
								}
								// Parent styles are resolved before structureChanged, so the
								// child's composite is built against resolved parents.
								mManager.getDefaultStyleCollection().resolveParentStyles(true);

								mDefaultStylesComposite.structureChanged(parent,
										(AbstractStyle) ((IInsertChildStyleOperation) operation).getChildStyle(),
										updateType, -1);
							} else if (operation instanceof IInsertStyleVariantOperation) {
								StyleParent parent = null;
								if (operation instanceof AbstractStyle.StyleOperation) {
									parent = ((AbstractStyle.StyleOperation) operation).getStyle();
								} else if (operation instanceof StyleCollection.StyleCollectionOperation) {
									parent = (StyleParent) ((StyleCollection.StyleCollectionOperation) operation)
											.getStyle();
								}
								mDefaultStylesComposite.structureChanged(parent,
										((IInsertStyleVariantOperation) operation).getStyleVariant(), updateType, -1);
							}
							// Re-applies a non-empty filter so an inserted or restored element is
							// filtered like the rest.
							if (mFilterText != null && Utils.isNotEmpty(mFilterText.getText())) {
								mDefaultStylesComposite.doFilter(mFilterText.getText());
							}
						} else {
							// Any other style operation is treated as a property change of its
							// style or style variant.
							if (operation instanceof AbstractStyle.StyleOperation) {
								mDefaultStylesComposite
										.propertyChanged(((AbstractStyle.StyleOperation) operation).getStyle());
							} else if (operation instanceof StyleVariantOperation) {
								mDefaultStylesComposite
										.propertyChanged(((StyleVariantOperation) operation).getStyleVariant());
							}
						}
					}
					// When parent styles are affected, they are resolved again and every
					// DefaultStyleComposite whose style names a parent is refreshed, since
					// inherited values may have changed.
					if (operation instanceof IAffectParentStyleOperation
							&& ((IAffectParentStyleOperation) operation).affectParentStyles()) {
						mManager.getDefaultStyleCollection().resolveParentStyles(true);
						Collection<AbstractDefaultStyleComposite> values = mDefaultStylesComposite
								.getStyleElementStyleCompositesMap().values();
						for (AbstractDefaultStyleComposite abstractDefaultStyleComposite : values) {
							if (abstractDefaultStyleComposite instanceof DefaultStyleComposite) {
								DefaultStyleComposite defaultStyleComposite = (DefaultStyleComposite) abstractDefaultStyleComposite;
								Style compositeStyle = defaultStyleComposite.getCompositeStyle();
								if (compositeStyle.getParentName() != null) {
									mDefaultStylesComposite.propertyChanged((AbstractStyle) compositeStyle);
								}
							}
						}
					}
					if (operation instanceof IMoveChildStyleOperation) {
						UpdateType updateType = UpdateType.MOVE;
						IMoveChildStyleOperation styleOperation = (IMoveChildStyleOperation) operation;
						Style childStyle = styleOperation.getChildStyle();
						StyleParent parent = mManager.getStyleParent((AbstractStyle) childStyle);
						// The index is shifted by one only under a StyleCollection; operation
						// index 2 gives 3 there and stays 2 under a style.
						int targetIndex = (parent instanceof StyleCollection) ? (styleOperation.getIndex() + 1)
								: styleOperation.getIndex();
						mDefaultStylesComposite.structureChanged(parent, (AbstractStyle) childStyle, updateType,
								targetIndex);
					}
					// Lays out and reflows after every operation, whichever branch ran.
					mDefaultStylesComposite.layout(true, true);
					mDefaultStylesComposite.reflow(true);
				} finally {
					// Pops the constants context pushed above, then re-enables drawing.
					ContextRegistry.getInstance().pop(Constants.StyleConstantsContext.class);
					mDefaultStylesComposite.enableDrawing();
				}
			}
		};
	}

	/**
	 * Stores the visible state of a StyleElement.
	 */
	public void storeTreeState(IStyleElement styleElement, List<StyleTreePath> expandedTreePaths) {
		// Delegates to the styles composite so the expansion state can be restored later through
		// getTreeState.
		mDefaultStylesComposite.storeTreeState(styleElement, expandedTreePaths);
	}

	public List<StyleCollection> getDefaultStyleCollections() {
		return mManager.getDefaultStyleCollections();
	}

	public void setDefaultStyleCollections(List<StyleCollection> defaultStyleCollections) {
		mManager.setDefaultStyleCollections(defaultStyleCollections);
	}

	public IResourceProvider getResourceProvider() {
		return mDefaultStylesDesignerEditor.getResourceProvider();
	}

	/**
	 * The new image is shown before the old one is disposed, so the label never holds a disposed
	 * image; passing null clears the label and disposes the old image. The page takes ownership of
	 * the images passed in.
	 */
	public void setPreviewImage(Image previewImage) {
		Image image = mPreviewLabel.getImage();
		mPreviewLabel.setImage(previewImage);
		if (image != null) {
			image.dispose();
		}
	}

	/**
	 * The first position is index 0 in the parent's children.
	 */
	private boolean isFirstStyleSelected() {
		// is there a previous style?
		if (mManager.getPreviewStyleIndex() == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A style variant never counts as last. For a style, the preview index is compared with the
	 * parent's child count; with 4 children, index 3 is last.
	 */
	private boolean isLastStyleSelected() {
		IStyleElement previewStyle = mManager.getPreviewStyleElement();
		if (previewStyle instanceof AbstractStyleVariant) {
			return false;
		}
		StyleParent styleParent = mManager.getStyleParent((AbstractStyle) previewStyle);
		Iterable<Style> children = (styleParent instanceof StyleCollection) ? ((StyleCollection) styleParent)
				.getChildren() : ((AbstractStyle) styleParent).getChildElementsStyles();
		// is there a next style?
		if (mManager.getPreviewStyleIndex() == (((List<Style>) children).size() - 1)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reports the preview area 10 pixels narrower than the composite; 400x300 gives 390x300.
	 */
	public Point getPreviewSize() {
		Point size = mDefaultStylesPreviewComposite.getSize();
		return new Point(size.x - 10, size.y);
	}

	private void clearPreview() {
		// Checks for disposal because dispose may run after the widgets have already been
		// destroyed.
		if (!mPreviewLabel.isDisposed()) {
			Image image = mPreviewLabel.getImage();
			if (image != null) {
				mPreviewLabel.setImage(null);
				image.dispose();
			}
		}
	}

	public AbstractDefaultStyleComposite getStyleElementComposite(IStyleElement styleElement) {
		return mDefaultStylesComposite.getStyleElementComposite(styleElement);
	}

	public void setUpdateCompositesFlag(boolean update) {
		mUpdateCompositesFlag = update;
	}

	public boolean isUpdateCompositesFlag() {
		return mUpdateCompositesFlag;
	}

	/**
	 * Keeps at most one StyleSection's text client visible: mHiddenStyleSection holds the section
	 * most recently shown. When the pointer moves to another section, that one is shown and the
	 * previous one hidden.
	 */
	private class SectionTextClientsVisibilityHandler implements Listener {

		private StyleSection mHiddenStyleSection;

		private boolean mHandlingEnabled = true;

		@Override
		public void handleEvent(Event e) {
			// Ignores events while the page is deactivated.
			if (mHandlingEnabled) {
				Widget widget = e.widget;
				if (widget instanceof StyleSection) {
					StyleSection styleSection = (StyleSection) e.widget;
					handleStyleSectionTextClientVisibility(styleSection);
				} else if (widget instanceof ToolBar
						&& ((Composite) widget).getParent().getParent() instanceof StyleSection) {
					handleStyleSectionTextClientVisibility((StyleSection) ((Composite) widget).getParent().getParent());
				} else if (mHiddenStyleSection != null && !widget.equals(mHiddenStyleSection)) {
					if (!mHiddenStyleSection.isDisposed() && mHiddenStyleSection.isVisible()) {
						mHiddenStyleSection.hideTextClient();
					}
					mHiddenStyleSection = null;
				}
			}
		}

		private void handleStyleSectionTextClientVisibility(StyleSection styleSection) {
			// A repeated event over the section already shown does nothing.
			if (!styleSection.equals(mHiddenStyleSection)) {
				styleSection.showTextClient();
				if (mHiddenStyleSection != null && !mHiddenStyleSection.isDisposed()) {
					mHiddenStyleSection.hideTextClient();
				}
				mHiddenStyleSection = styleSection;
			}
		}

		/**
		 * Activates/Deactivates handling of mouse move events
		 * 
		 * @param handlingEnabled if <true> activate handling, otherwise deactivate
		 *                        handling
		 */
		public void setHandlingEnabled(boolean handlingEnabled) {
			mHandlingEnabled = handlingEnabled;
		}
	}

	public IProject getCurrentProject() {
		return mDefaultStylesDesignerEditor.getCurrentProject();
	}

	public IFile getCurrentFile() {
		return mDefaultStylesDesignerEditor.getCurrentFile();
	}

	public DefaultStylesManager getDefaultStylesManager() {
		return mManager;
	}

	/**
	 * Checks for circular style references.
	 */
	public void checkLoopReference() {
		mDefaultStylesComposite.checkLoopReference();
	}

	/**
	 * Collapses all nodes of the DefaultStylesTree.
	 */
	public void collapseAll() {
		mDefaultStylesComposite.collapseAll();
	}

	/**
	 * Expands all nodes of the DefaultStylesTree.
	 */
	public void expandAll() {
		mDefaultStylesComposite.expandAll();
	}

	/**
	 * @return the listener listening to a changed preview
	 */
	public DefaultStylesManager.DefaultStylesManagerListener getPreviewChangedListener() {
		// Created once and reused, so add and remove in the manager use the same instance.
		if (mPreviewChangedListener == null) {
			mPreviewChangedListener = new DefaultStylesManager.DefaultStylesManagerListener() {

				@Override
				public void previewStyleElementChanged(DefaultStylesManager.PreviewStyleElementEvent event) {
					updateMoveButtons();
				}
			};
		}
		return mPreviewChangedListener;
	}

	/**
	 * The move buttons are enabled only in case a style is selected.
	 */
	private void updateMoveButtons() {
		// Both buttons are enabled by the selected style's position; a variant, constants or no
		// selection disables both.
		IStyleElement previewStyleElement = mManager.getPreviewStyleElement();
		if (previewStyleElement instanceof AbstractStyle) {
			mMoveStyleUpButton.setEnabled(!isFirstStyleSelected());
			mMoveStyleDownButton.setEnabled(!isLastStyleSelected());
		} else {
			disableMoveButtons();
		}
	}

	private void disableMoveButtons() {
		mMoveStyleUpButton.setEnabled(false);
		mMoveStyleDownButton.setEnabled(false);
	}

	/**
	 * Selecting constants leaves no style to move, so both move buttons are disabled.
	 */
	public void constantsSelected() {
		disableMoveButtons();
	}
}
