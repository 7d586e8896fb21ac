package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style;

import de.dorrevia.mtext.tonic.charts.Chart;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.style.AbstractDynamicStyleRefOperation;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyle;
import de.dorrevia.mtext.tonic.dom.style.AbstractStyleOperation;
import de.dorrevia.mtext.tonic.dom.style.DynamicStyleRef;
import de.dorrevia.mtext.tonic.dom.style.IStyleElement;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.StyleCollection;
import de.dorrevia.mtext.tonic.workbench.common.Messages;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.AbstractStyleComposite;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.AbstractStylesComposite;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleMaps;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.StyleTreePath;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractInlineFieldObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.ContentElementObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.PartObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style.AbstractStylesCTabItem.StyleTabContext;
import de.dorrevia.mtext.workbench.common.resource.ResourceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class StyleViewComposite extends AbstractStylesComposite {

  private Label mElementLabel;

  /**
   * Applied tab
   */
  private AbstractStylesCTabItem mAppliedStylesTab;

  /**
   * Defined tab
   */
  private AbstractStylesCTabItem mDefinedStylesTab;

  /**
   * contains previously expanded trees
   */
  private ExpansionStorage mExpansionStorage;

  /**
   * Active style tab
   */
  private StyleTabContext mActiveTab = null;

  /**
   * CTabFolder
   */
  private CTabFolder mStyleFolder;

  /**
   * Creates a StyleViewComposite
   * 
   * @param parent
   *          the parent of the instance
   */
  public StyleViewComposite(Composite parent) {
    super(parent, SWT.V_SCROLL | SWT.H_SCROLL | SWT.DOUBLE_BUFFERED);
    init();
  }

  @Override
  protected void init() {
    super.init();
    mExpansionStorage = new ExpansionStorage();
    setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
    createMainComposite(null);
    setExpandHorizontal(true);
    setExpandVertical(true);
  }

  /**
   * Creates the main composite of this area (depends on current {@link StyleViewManager}).
   * 
   * @param manager
   *          The styleViewManager
   */
  private void createMainComposite(final StyleViewManager manager) {

    // Both tabs are cleared first so getTabByContext returns null until new tabs exist; for a part
    // the applied tab stays null.
    mAppliedStylesTab = null;
    mDefinedStylesTab = null;

    mMainComposite = new Composite(this, SWT.DOUBLE_BUFFERED);

    GridData mainCompositeLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
    mMainComposite.setLayoutData(mainCompositeLayoutData);

    GridLayout mainCompositeLayout = new GridLayout(1, false);
    mainCompositeLayout.marginWidth = 0;

    mMainComposite.setLayout(mainCompositeLayout);

    setContent(mMainComposite);

    // clear the content when the main composite is disposed
    mMainComposite.addDisposeListener(e -> setContent(null));

    if (manager != null) {

      mElementLabel = new Label(mMainComposite, SWT.NONE);
      mElementLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
      mElementLabel.setText(manager.getActiveObject().getLabel(false, false).getString());
      mElementLabel.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
      // customize style folder
      mStyleFolder = new CTabFolder(mMainComposite, SWT.FLAT | SWT.BORDER) {
        /**
         * lays out the folder while drawing of the style view is disabled
         */
        @Override
        public void layout() {
          // Drawing of the whole style view is turned off while the folder lays out, and the
          // finally block turns it back on even if layout throws.
          try {
            ((StyleViewComposite) manager.getStylesViewComposite()).disableDrawing();
            super.layout();
          } finally {
            ((StyleViewComposite) manager.getStylesViewComposite()).enableDrawing();
          }
        }
      };
      mStyleFolder.setUnselectedImageVisible(false);
      mStyleFolder.setUnselectedCloseVisible(false);
      mStyleFolder.setTabHeight(22);
      mStyleFolder.setLayoutData(mainCompositeLayoutData);

      GridLayout styleFolderLayout = new GridLayout(1, false);
      styleFolderLayout.marginWidth = 0;

      mStyleFolder.setLayout(styleFolderLayout);

      mStyleFolder.setBackground(ResourceHelper.getColor(mStyleFolder, new RGB(221, 221, 221)));
      // Two identical white stops at 100 percent give the selected tab a flat white background
      // instead of a gradient.
      mStyleFolder.setSelectionBackground(new Color[] { ResourceHelper.getColor(mStyleFolder, new RGB(255, 255, 255)),
          ResourceHelper.getColor(mStyleFolder, new RGB(255, 255, 255)) }, new int[] { 100 }, true);
      mStyleFolder.addSelectionListener(new SelectionAdapter() {

        /**
         * {@inheritDoc}
         */
        @Override
        public void widgetSelected(SelectionEvent e) {
          CTabItem selection = mStyleFolder.getSelection();
          if (selection instanceof AppliedStylesCTabItem) {
            mActiveTab = StyleTabContext.APPLIED;
          } else if (selection instanceof DefinedStylesCTabItem) {
            mActiveTab = StyleTabContext.DEFINED;
          }
          Control toolbar = mStyleFolder.getTopRight();
          // The folder only holds applied and defined tabs, so mActiveTab has been set by one of
          // the branches above before it is read here.
          boolean isDefinedActive = mActiveTab.equals(StyleTabContext.DEFINED);
          if (toolbar != null) {
            // The toolbar is shown only on the defined tab. The check skips calling
            // setVisible(true) when the toolbar is already visible.
            if (!toolbar.getVisible() || !isDefinedActive) {
              toolbar.setVisible(isDefinedActive);
            }
          }
        }

      });
      createStyleFolderToolbar(mStyleFolder, manager);

      // never create an applied tab for parts
      if (!(manager.getActiveElement() instanceof Part)) {
        mAppliedStylesTab = new AppliedStylesCTabItem(mStyleFolder, getFormToolkit(), SWT.DOUBLE_BUFFERED, manager);
      }
      mDefinedStylesTab = new DefinedStylesCTabItem(mStyleFolder, getFormToolkit(), SWT.DOUBLE_BUFFERED, manager);

      // This restores the tab that was active before the rebuild, so switching elements keeps the
      // user on the same tab.
      setTabSelection();

    }

  }

  /**
   * creates the toolbar and the buttons for each {@link CTabItem}.
   * 
   * @param styleFolder
   *          contains the {@link CTabItem}
   * 
   * @param manager
   *          {@link StyleViewManager}
   */
  private void createStyleFolderToolbar(CTabFolder styleFolder, StyleViewManager manager) {
    // The folder keeps a single top-right control, so the old toolbar is disposed before a new one
    // replaces it on each reload.
    Control topRightControl = styleFolder.getTopRight();
    if (topRightControl != null) {
      topRightControl.dispose();
    }
    final ToolBar styleFolderToolbar = new ToolBar(styleFolder, SWT.FLAT);
    AbstractObject activeObject = manager.getActiveObject();
    if (activeObject instanceof PartObject) {
      createAddStyleButton(manager, styleFolderToolbar, ((PartObject) activeObject).getElement());
    } else if (activeObject instanceof ContentElementObject || activeObject instanceof AbstractInlineFieldObject) {
      ContentElement element = (ContentElement) activeObject.getElement();
      createAddDynamicStyleRefButton(manager, styleFolderToolbar, element);
      if (element instanceof Document) {
        // A document's parent is cast to Part, so the add-style button for a document adds styles
        // to that part's collection.
        createAddStyleButton(manager, styleFolderToolbar, (Part) ((Document) element).getParent());
      }
    }
    styleFolder.setTopRight(styleFolderToolbar, SWT.RIGHT);
  }

  /**
   * creates the 'add style' button
   * 
   * @param manager
   *          {@link StyleViewManager}
   * @param styleFolderToolbar
   *          Toolbar of the {@link CTabFolder}
   * @param part
   *          Active {@link Part}
   */
  private void createAddStyleButton(StyleViewManager manager, final ToolBar styleFolderToolbar, final Part part) {

    final ToolItem addStyleButton = new ToolItem(styleFolderToolbar, SWT.DROP_DOWN);
    // Both add buttons are enabled only while the active object can be edited.
    addStyleButton.setEnabled(manager.getActiveObject().canBeEdited());
    addStyleButton.setImage(ContentDesignerPlugin.getImage("icons/insert.gif"));
    addStyleButton.setToolTipText(Messages.getString("StyleView.ADD_STYLE_COLLECTION_STYLE"));

    addStyleButton.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {

        // positions drop-down menu directly under the 'add style' button
        org.eclipse.swt.graphics.Rectangle rect = addStyleButton.getBounds();
        // This is the bottom-left corner of the button. It is converted to display coordinates
        // because Menu.setLocation expects display coordinates.
        org.eclipse.swt.graphics.Point pt = new org.eclipse.swt.graphics.Point(rect.x, rect.y + rect.height);
        pt = styleFolderToolbar.toDisplay(pt);

        Menu menu = new Menu(styleFolderToolbar);
        createStyleMenu(menu, part, manager);

        menu.setLocation(pt.x, pt.y);

        menu.setVisible(true);
      }

    });
  }

  /**
   * creates the 'add dynamic style ref.' button
   * 
   * @param manager
   *          {@link StyleViewManager}
   * @param styleFolderToolbar
   *          Toolbar of the {@link CTabFolder}
   * @param contentElement
   *          Active {@link ContentElement}
   */
  private void createAddDynamicStyleRefButton(StyleViewManager manager, final ToolBar styleFolderToolbar,
      final ContentElement contentElement) {

    final ToolItem addDynamicStyleRefButton = new ToolItem(styleFolderToolbar, SWT.FLAT);
    addDynamicStyleRefButton.setEnabled(manager.getActiveObject().canBeEdited());
    addDynamicStyleRefButton.setImage(ContentDesignerPlugin.getImage("icons/insertBlueLight.gif"));
    addDynamicStyleRefButton.setToolTipText(de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages.getString("StyleView.ADD_DYNAMIC_STYLE"));

    addDynamicStyleRefButton.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {

        DynamicStyleRef.Builder builder = DynamicStyleRef.builder();
        // the new dynamicStyleRef always gets an empty 'visibleIf' expression text
        builder.setVisibleIf("");
        builder.setContext(contentElement);

        AbstractDynamicStyleRefOperation addDynamicStyleRefOperation = contentElement
            .addDynamicStyleRef(new TreePosition(contentElement instanceof Chart ? contentElement.getParent()
                : (Element) contentElement), (DynamicStyleRef) builder.build());
        manager.executeStyleViewOperation(addDynamicStyleRefOperation, StyleTabContext.DEFINED);

      }
    });

  }

  /**
   * creates the menu for the 'add style' button<br>
   * creates a menu item for every style class known to {@link StyleMaps}, sorted by simple name
   *
   * @param menu
   *          menu to fill
   * @param activeElement
   *          active element
   * @param manager
   *          {@link StyleViewManager}
   * @see AbstractStyle
   */
  protected void createStyleMenu(Menu menu, final Part activeElement, final StyleViewManager manager) {

    // Menu items are listed alphabetically by simple class name, which is also the text shown for
    // each item.
    List<Class<? extends AbstractStyle>> sortedListstyleClasses = StyleMaps.getAllStyleClasses().stream()
        .sorted((styleClass1, styleClass2) -> styleClass1.getSimpleName().compareTo(styleClass2.getSimpleName()))
        .collect(Collectors.toList());

    for (Class<? extends AbstractStyle> styleClass : sortedListstyleClasses) {
      addMenuItem(menu, styleClass, activeElement, manager);
    }

    // set listener to dispose menu when hidden or done
    menu.addMenuListener(new MenuAdapter() {
      public void menuHidden(MenuEvent evt) {
        Runnable r = new Runnable() {
          @Override
          public void run() {
            menu.dispose();
          }
        };
        // Disposal is deferred because menuHidden fires before the chosen item's selection event
        // is delivered. Disposing at once would drop that selection.
        Display.getDefault().asyncExec(r);
      }
    });
  }

  /**
   * adds a {@link MenuItem} which represents a {@link AbstractStyle} to the {@link Menu}
   * 
   * @param menu
   *          menu to fill
   * @param styleClass
   *          the {@link AbstractStyle} class the item stands for
   * @param activeElement
   *          active {@link Element}
   * @param manager
   *          {@link StyleViewManager}
   */
  private void addMenuItem(Menu menu, Class<? extends AbstractStyle> styleClass, final Part activeElement,
      final StyleViewManager manager) {

    MenuItem menuItem = new MenuItem(menu, SWT.PUSH);
    menuItem.setText(styleClass.getSimpleName());
    // The style class is stored on the item and read back in the selection listener to find its
    // builder.
    menuItem.setData(styleClass);

    menuItem.addSelectionListener(new SelectionAdapter() {

      @SuppressWarnings("rawtypes")
      @Override
      public void widgetSelected(SelectionEvent e) {
        MenuItem selectedMenuItem = (MenuItem) e.widget;
        Object data = selectedMenuItem.getData();
        if (data != null && data instanceof Class) {
          final AbstractStyle.Builder<?, ?, ?> styleBuilder = StyleMaps.getStyleBuilder((Class) data);
          if (styleBuilder != null) {
            StyleCollection styleCollection = activeElement.getStyle();
            AbstractStyleOperation<StyleCollection> addChildStyleOperation = styleCollection.addChildStyle(
                activeElement instanceof RootPart ? ((AbstractElement) ((RootPart) activeElement).getDocument())
                    : activeElement,
                (Style) styleBuilder.build(), activeElement);
            manager.executeStyleViewOperation(addChildStyleOperation, null, StyleTabContext.DEFINED);
          }
        }
      }
    });
    menuItem.setEnabled(true);
  }

  /**
   * This method is called if the active {@link AbstractObject} is changed.
   * 
   * @param manager
   *          {@link StyleViewManager}
   */
  public void fireActiveObjectChanged(final StyleViewManager manager) {
    disableDrawing();
    try {
      // mainCompositeHasChildren determines if style view contains content
      boolean mainCompositeHasChildren = mMainComposite.getChildren().length != 0;
      if (mainCompositeHasChildren) {
        reload(manager);
      } else {
        // Disposing runs the dispose listener, which clears the scrolled content before the
        // replacement composite is set.
        mMainComposite.dispose();
        // be sure mMainComposite == null.
        mMainComposite = null;
        createMainComposite(manager);
      }
    } finally {
      enableDrawing();
    }
  }

  /**
   * Returns the AbstractStyleComposites for the requested tab (which may be found by type)
   * 
   * @param tabType
   *          {@link StyleTabContext}
   * @return List{@link AbstractStyleComposite}
   */
  public List<AbstractStyleComposite<StyleViewManager>> getStyleComposites(final StyleTabContext tabType) {
    // Returns an empty list, never null, when the requested tab does not exist, for example the
    // applied tab of a part.
    List<AbstractStyleComposite<StyleViewManager>> result = new ArrayList<>();
    AbstractStylesCTabItem tabByType = getTabByContext(tabType);
    if (tabByType != null) {
      result = tabByType.getStyleComposites();
    }
    return result;
  }

  /**
   * stores the state of the tree shown in the provided {@link StyleTabContext}
   * 
   * @param stylePart
   *          active {@link Part}
   * @param expandedTreePaths
   *          List of {@link StyleTreePath} which are already expanded
   * @param type
   *          {@link StyleTabContext}
   */
  public void storeTreeState(IStyleElement stylePart, List<StyleTreePath> expandedTreePaths, StyleTabContext type) {
    mExpansionStorage.addExpansion(stylePart, expandedTreePaths, type);
  }

  /**
   * returns previous expanded paths if existing
   * 
   * @param stylePart
   *          active {@link Part}
   * @param type
   *          {@link StyleTabContext}
   * @return null or List<StyleTreePath>
   */
  public List<StyleTreePath> getTreeState(IStyleElement stylePart, StyleTabContext type) {
    return mExpansionStorage.getExpandedPaths(stylePart, type);
  }

  /**
   * returns the {@link AbstractStylesCTabItem} matching to provided {@link StyleTabContext}
   * 
   * @param type
   *          {@link StyleTabContext}
   * @return AbstractStylesCTabItem
   */
  public AbstractStylesCTabItem getTabByContext(final StyleTabContext type) {
    AbstractStylesCTabItem result = null;
    // A null context yields null. This happens before any tab has been selected, and
    // setTabSelection then falls back to the first item.
    if (type != null) {
      switch (type) {
      case APPLIED:
        result = mAppliedStylesTab;
        break;
      case DEFINED:
        result = mDefinedStylesTab;
        break;
      }
    }
    return result;

  }

  /*
   * =================================================================================================================
   * inner classes
   * =================================================================================================================
   * *
   */

  /**
   * Class which is the container for previous expanded tree paths
   */
  public class ExpansionStorage {

    /**
     * contains previous expanded paths of the 'Applied' {@link CTabItem}
     */
    private Map<IStyleElement, List<StyleTreePath>> mAppliedStorage;
    /**
     * contains previous expanded paths of the 'Defined' {@link CTabItem}
     */
    private Map<IStyleElement, List<StyleTreePath>> mDefinedStorage;

    public ExpansionStorage() {
      mAppliedStorage = new HashMap<>();
      mDefinedStorage = new HashMap<>();
    }

    /**
     * Adds the expansion paths of the tree for later retrieval by type
     * 
     * @param styleElement
     *          active {@link Part}
     * @param expandedTreePaths
     *          List of {@link StyleTreePath} which are already expanded
     * @param type
     *          {@link StyleTabContext}
     */
    public void addExpansion(IStyleElement styleElement, final List<StyleTreePath> expandedTreePaths,
        final StyleTabContext type) {
      Map<IStyleElement, List<StyleTreePath>> storage = getStorage(type);
      // The list is stored as given. A later call for the same element and tab replaces it.
      storage.put(styleElement, expandedTreePaths);
    }

    /**
     * @param styleElement
     *          active {@link Part}
     * @param type
     *          {@link StyleTabContext}
     * @return List{@link StyleTreePath} which are already expanded
     */
    public List<StyleTreePath> getExpandedPaths(IStyleElement styleElement, final StyleTabContext type) {
      Map<IStyleElement, List<StyleTreePath>> storage = getStorage(type);
      // getStorage returns a map for APPLIED and DEFINED. A null type throws NullPointerException
      // in its switch before this check is reached.
      if (storage != null) {
        return storage.get(styleElement);
      }
      return null;
    }

    /**
     * Returns the storage matching to the provided type
     * 
     * @param type
     *          {@link StyleTabContext}
     * @return Map
     */
    private Map<IStyleElement, List<StyleTreePath>> getStorage(final StyleTabContext type) {
      Map<IStyleElement, List<StyleTreePath>> result = null;
      switch (type) {
      case APPLIED:
        result = mAppliedStorage;
        break;
      case DEFINED:
        result = mDefinedStorage;
        break;
      }
      return result;
    }
  }

  /**
   * Reloads style tabs
   * 
   * @param manager
   *          active {@link StyleViewManager}
   */
  public void reload(final StyleViewManager manager) {
    // update view
    final Label element = mElementLabel;
    // Requires a prior full build with a manager, since mElementLabel, mStyleFolder and
    // mDefinedStylesTab are only created there.
    element.setText(manager.getActiveObject().getLabel(false, false).getString());

    // The applied tab follows the element kind. It is removed when switching to a part and
    // recreated when switching back.
    if (manager.getActiveElement() instanceof Part) {
      if (mAppliedStylesTab != null) {
        mAppliedStylesTab.dispose();
        mAppliedStylesTab = null;
      }
    } else {
      if (mAppliedStylesTab == null) {
        // Index 0 puts a recreated applied tab before the defined tab, matching the order of a
        // full build.
        mAppliedStylesTab = new AppliedStylesCTabItem(mStyleFolder, getFormToolkit(), SWT.DOUBLE_BUFFERED, manager, 0);
      } else {
        mAppliedStylesTab.reload();
      }
    }

    // The defined tab exists for every element kind, so it is always reloaded.
    mDefinedStylesTab.reload();

    // The toolbar is rebuilt because its buttons depend on the type of the new active object.
    createStyleFolderToolbar(mStyleFolder, manager);

    setTabSelection();

  }

  /**
   * reloads the applied styles tab
   * 
   * @param manager
   *          active {@link StyleViewManager}
   */
  public void reloadAppliedStylesTab(final StyleViewManager manager) {
    // updating is not necessary for parts
    if (!(manager.getActiveElement() instanceof Part)) {
      // Only non-parts are handled here, and for them mAppliedStylesTab has been created by the
      // build or by reload.
      disableDrawing();
      try {
        mAppliedStylesTab.reload();
      } finally {
        enableDrawing();
      }
    }
  }

  /**
   * restores the previous selected tab
   */
  private void setTabSelection() {
    AbstractStylesCTabItem tabByType = getTabByContext(mActiveTab);
    // The defined tab always exists after a build, so item 0 is present for the fallback.
    mStyleFolder.setSelection(null != tabByType ? tabByType : mStyleFolder.getItem(0));
    // Selecting a tab in code does not fire a selection event in SWT. The event is sent explicitly
    // so the listener updates mActiveTab and toolbar visibility.
    mStyleFolder.notifyListeners(SWT.Selection, new Event());
  }
}
