/*
 * Builds and runs the Swing form of the document list window: a split pane with a folder tree on
 * the left and a document table on the right, toolbars and menus from a layout configuration, and
 * a status bar at the bottom. The constructor installs the actions through a SwingWindowProxy,
 * which then holds the actions, menus, toolbars, cursor and focus handling. createUI must run
 * afterwards to build the components, and dispose undoes both. Folder selection flows from the
 * tree listener into setCurrentFolder, which loads the folder's document list into the shared
 * MTextDocumentListUI model and refreshes the table. Actions triggered from the UI run through
 * safePerformAction, which turns failures into error dialogs and then returns focus to the table.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.FolderOrigin;
import de.dorrevia.mtext.api.client.MTextClient;
import de.dorrevia.mtext.api.databinding.ScriptEvalException;
import de.dorrevia.mtext.api.editor.OperationAbortedException;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.editor.common.DocumentListFilterCondition;
import de.dorrevia.mtext.editor.common.IDocumentFolder;
import de.dorrevia.mtext.editor.common.IDocumentInformation;
import de.dorrevia.mtext.editor.common.IDocumentList;
import de.dorrevia.mtext.editor.common.MTextCommonException;
import de.dorrevia.mtext.editor.device.CursorShape;
import de.dorrevia.mtext.editor.device.IDialog;
import de.dorrevia.mtext.editor.device.IWindow;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.device.swing.SwingUIDialog;
import de.dorrevia.mtext.editor.model.ExtendedDocumentUserInformation;
import de.dorrevia.mtext.editor.model.IPreview;
import de.dorrevia.mtext.editor.model.ModelDialogSetupFactory;
import de.dorrevia.mtext.editor.ui.dialog.SearchDialogOptions;
import de.dorrevia.mtext.editor.ui.dialog.SwingDialogFactory;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.escapers.FilenameEscaper;
import de.dorrevia.mtext.util.options.Option;
import de.dorrevia.mtext.util.options.OptionStorage;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.RootPaneContainer;

/**
 * UI implementation of the document list window for AWT/Swing UIs.
 */
public class SwingDocumentListWindow extends DocumentListWindow implements ISwingEditorWindow
{
    /**
     * Toolbars built from the layout configuration, filled by mProxy.setupToolbar in createUI; its
     * values are read back as JToolBar when the detachable option is applied.
     */
    private HashMap mToolbars = new HashMap();
    /**
     * Printer device created on first use by getPrintDevice and then reused for every later print
     * from this window.
     */
    Graphics2DPrinterDevice mPrintDevice;

    private final SwingLocalizator mLocalizator;
    /**
     * Holds the actions, menus, toolbars and UI components of the window; it is set to null at the
     * end of dispose, so no proxy-backed method may be called afterwards.
     */
    private SwingWindowProxy mProxy;
    private JSplitPane mSplitPane;
    private SwingDocumentListTreePanel mFolderTreePanel;
    private SwingDocumentListTablePanel mDocumentListPanel;
    /**
     * Collects the listeners attached to Swing components so that dispose can detach them
     * together; the collector itself is nulled after that.
     */
    private SwingListenerCollector mListeners = new SwingListenerCollector();
    /**
     * Shared model of the current folder's documents; registered as document storage listener in
     * the constructor, removed again in dispose, and wrapped by the table panel.
     */
    private MTextDocumentListUI mDocumentListUI = null;
    private IFolderChangeListener mFolderListener;
    /**
     * A single listener instance attached to every docked toolbar and also handed to the button
     * factory.
     */
    private ComponentListener mHideToolbarListener = SwingWindowProxy.createHideToolbarListener();

    /** Flag that prevents the setCurrentFolder being called recursively. */
    private boolean mSettingFolder;
    
    /**
     * Created lazily by getButtonFactory; it needs mProxy and mListeners, so it must not be
     * requested before the constructor has created the proxy.
     */
    private UIFactory mButtonFactory;
    
    /**
     * Set by computeVisibleRoots when a document tree root is present and shown;
     * procedureExecutionFinished uses it to decide whether the document tree origin is required.
     */
    private boolean mDocumentSearchTreeNotEmpty;

    /**
     * Create a new document list window.
     *
     * @param ui user interface factory.
     * @param userInformation the user information.
     * @param client the MText client.
     */
    public SwingDocumentListWindow(
        UI ui, DocumentUserInformationProvider userInformation, MTextClient client)
    {
        // The superclass gets a dialog factory built from the UI's widget factory and help system;
        // field initialisers such as mToolbars and mListeners run only after this call returns.
        super(new SwingDialogFactory(ui.getWidgetFactory(), ui.getHelpSystem()),
            ui, userInformation, client);
        mLocalizator = SwingLocalizator.getLocalizator(
            DocumentListComponentResource.class.getName());

        // The proxy must exist before installActions, since every install call and the lazily
        // created button factory go through it.
        mProxy = new SwingWindowProxy(this, mLocalizator, getOptions());
        installActions();

        // set up document list model
        ExtendedDocumentUserInformation currentUser = getUserInformation().getCurrent();
        // The model is built from the global settings, options and the current user; the table
        // panel created later in getDocumentListPanel wraps this same instance.
        mDocumentListUI = new MTextDocumentListUI(
            ui.getGlobalSettings(client), mLocalizator, getOptions(), currentUser);
        // Registering the model with the UI lets storage changes reach it directly; dispose
        // removes it again so the disposed window is no longer notified.
        getUI().addDocumentStorageListener(mDocumentListUI);
        mDocumentListUI.setListUpdatedListener(createDocumentListUpdatedListener());

        // On any folder change reported by the UI, the window is refreshed through the REFRESH
        // action; a failing refresh is swallowed so the notification never throws back into the
        // UI.
        mFolderListener = new IFolderChangeListener()
        {
            public void folderChanged()
            {
                try
                {
                    performAction(DocumentListAction.REFRESH, null);
                }
                catch (OperationFailedException e)
                {
                    // ignore
                }
            }
        };
        // The listener is kept in a field because dispose needs the same instance to unregister
        // it.
        getUI().addFolderChangeListener(mFolderListener);
        
        // Links the CUA labels POSTBOX, GROUPPOSTBOX and DOCUMENTFOLDERS in the list scope to the
        // options that control which root folders the tree shows.
        DocumentListCuaMap.addOption(
            "POSTBOX", "list", getOptions().getOption("ShowPostBox"));
        DocumentListCuaMap.addOption(
            "GROUPPOSTBOX", "list", getOptions().getOption("ShowGroupPostBox"));
        DocumentListCuaMap.addOption(
            "DOCUMENTFOLDERS", "list", getOptions().getOption("ShowDocumentFolders"));
    }

    /**
     * Tears the window down in a fixed order: mark closing, detach the model and folder listeners
     * from the UI, let the superclass dispose, then release the frame and the menu bar. The parent
     * form is looked up while mProxy is still set, since findParentForm goes through the proxy,
     * and the proxy is unregistered before it is cleared.
     */
    void dispose() throws OperationFailedException
    {
        closing();

        getUI().removeDocumentStorageListener(mDocumentListUI);
        getUI().removeFolderChangeListener(mFolderListener);

        SwingUI swingUi = (SwingUI) getUI();

        super.dispose();
        Container container = findParentForm();
        mProxy.unregisterSwingWindow(swingUi);

        if (container instanceof RootPaneContainer)
        {
            // deactivate menubar before it is disposed in window.dispose() below
            ((RootPaneContainer) container).getRootPane().setJMenuBar(null);
        }
        // A container supplied by the caller is left alive; only a window this class created
        // itself is hidden and disposed.
        if (!isExternalFrame() && container instanceof Window)
        {
            container.setVisible(false);
            ((Window) container).dispose();
        }

        // Listener collection and proxy are released last; after this point any method that uses
        // mProxy or mListeners fails.
        mListeners.dispose();
        mListeners = null;
        mProxy = null;

        // For an embedded window the host container is only repainted, so the area left by the
        // removed content is redrawn.
        if (isExternalFrame())
        {
            container.repaint();
        }
    }

    public CursorShape getCursor()
    {
        return mProxy.getCursor();
    }
    
    /**
     * The parent form is searched from the split pane, so a useful result needs the split pane
     * that createUI builds through getSplitPane.
     */
    public Container findParentForm()
    {
        return mProxy.findParentForm(mSplitPane);
    }

    /**
     * Get the document list window's name.
     */
    public String getWindowName()
    {
        // With no current folder the name is formatted with an empty folder name rather than
        // failing.
        FolderName current = getCurrentFolder();
        String folderName = current == null ? "" : current.getName();
        String name = formatMessage("MENU_WINDOW_FORMAT", new Object[] { folderName });
        return name;
    }

    public void setCursor(CursorShape cursor)
    {
        mProxy.setCursor(cursor);
    }

    public void setFocus()
    {
        mProxy.setFocus();
    }

    /**
     * Set up popup menu used in folder tree panel.
     */
    private void setupFolderTreePopupMenu()
    {
        // Popup for the folder tree; addMenuItem skips any action that was not installed, so
        // entries can be missing from the menu.
        SwingPopupMenu result = new SwingPopupMenu();
        addMenuItem(DocumentListAction.NEW_FOLDER, "NEWFOLDER", result);
        addMenuItem(DocumentListAction.REMOVE_FOLDER, "DELFOLDER", result);
        
        getFolderTreePanel().setPopupMenu(result);
    }

    /**
     * Set up popup menu used in document list panel.
     */
    private void setupDocumentListPopupMenu()
    {
        // Items are grouped by separators into document operations, export/import, and
        // print/preview; each added item is also registered under its CUA label so it can later be
        // shown or hidden.
        SwingPopupMenu popupMenuPanel = new SwingPopupMenu();
        
        addMenuItem(DocumentListAction.NEW, "NEU", popupMenuPanel);
        addMenuItem(DocumentListAction.OPEN_SELECTED, "OPEN", popupMenuPanel);
        addMenuItem(DocumentListAction.OPEN_SELECTED_READ_ONLY, "OPENRO", popupMenuPanel);
        addMenuItem(DocumentListAction.SAVE_AS, "SAVEAS", popupMenuPanel);
        addMenuItem(DocumentListAction.RENAME, "RENAME", popupMenuPanel);
        addMenuItem(DocumentListAction.DOCUMENT_PROPERTIES_DIALOG, "EDDOCHEAD",
            popupMenuPanel);
        addMenuItem(DocumentListAction.DELETE_DOCUMENT, "DELETE", popupMenuPanel);
        popupMenuPanel.addSeparator();
        
        addMenuItem(DocumentListAction.EXPORT, "EXPO", popupMenuPanel);
        addMenuItem(DocumentListAction.IMPORT, "IMPO", popupMenuPanel);
        popupMenuPanel.addSeparator();
        
        addMenuItem(DocumentListAction.PRINT_DOCUMENT, "PRINT", popupMenuPanel);
        addMenuItem(DocumentListAction.PREVIEW_DOCUMENT, "PREVIEW", popupMenuPanel);
        
        getDocumentListPanel().setPopupMenu(popupMenuPanel);
    }

    public AbstractUIAction getActionFromName(final String actionId)
    {
        return DocumentListAction.fromName(actionId);
    }

    /**
     * Create the User Interface of the document list window.
     */
    RootPaneContainer createUI(RootPaneContainer container) throws OperationFailedException
    {
        // A null container means the window owns a new JFrame; frame stays null for an embedded
        // window and gates every frame-only step below: registration, icon, sizing, close handling
        // and caption.
        JFrame frame = null;

        if (container == null)
        {
            // external frame
            frame = new JFrame();
            container = frame;
        }
        else
        {
            // embedded in another frame
            setExternalFrame(true);
        }
        // The model receives the container as parent component only when the container is itself a
        // Component, as a JFrame is.
        if (container instanceof Component)
        {
            mDocumentListUI.setParent((Component) container);
        }
        Container pane = container.getContentPane();
        pane.setLayout(new BorderLayout());

        // Toolbar rows are stacked vertically inside one non-floating JToolBar placed at the top
        // of the content pane.
        JToolBar mainToolbarPanel = new JToolBar();
        mainToolbarPanel.setFloatable(false);
        mainToolbarPanel.setLayout(new BoxLayout(mainToolbarPanel,
            BoxLayout.Y_AXIS));
        mProxy.setMainPane(pane);
        mProxy.addToMainPane(mainToolbarPanel, BorderLayout.NORTH);

        UIConfiguration uiconf = null;

        try
        {
            // Each toolbar in the layout file is placed in the row toolbar for its row number; the
            // row gets a listener for detached toolbars, and the new toolbar is stored in
            // mToolbars. A configuration error is logged and aborts window creation with
            // OperationFailedException.
            uiconf = mProxy.getUIConfiguration("documentlist.ui.layout.xml");
            List toolbars = uiconf.getToolbars();
            ContainerListener detachToolbarListener = SwingWindowProxy.createDetachToolbarListener();
            for (Iterator iterator = toolbars.iterator(); iterator.hasNext();)
            {
                UIToolbar uiToolbar = (UIToolbar) iterator.next();
                int rowId = uiToolbar.getRow();
                JToolBar parentToolbar = mProxy.getToolbar(rowId, mainToolbarPanel);
                mListeners.setupContainerListener(parentToolbar, detachToolbarListener);
                dockToolbar(parentToolbar, mProxy.setupToolbar(mToolbars, uiToolbar));
            }
        }
        catch (UIConfigurationException ex)
        {
            Debug.message("Unable to setup user interface. Reason: "
                + ex.getMessage(), 2);
            throw new OperationFailedException(ex);
        }
        DocumentListOptions options = getOptions();

        // The stored position is turned by the UI into one that is available on screen before the
        // frame is placed.
        Point windowPosition = getUI().findAvailableScreenPosition(options.getWindowPosition());
        if (frame != null)
        {
            if (container instanceof Window && mProxy != null)
            {
                mProxy.registerSwingWindow((Window) container);
            }
        }
        // The menu bar is built from the same configuration, so it must come after the block above
        // that loaded uiconf.
        container.getRootPane().setJMenuBar(setupMainMenu(uiconf));

        // Closing goes through the CLOSE action, which is why owned frames get DO_NOTHING_ON_CLOSE
        // below; activating the window moves focus to the document table.
        if (container instanceof Window)
        {
            mListeners.setupWindowListener((Window) container, new WindowAdapter()
            {
                public void windowClosing(WindowEvent e)
                {
                    safePerformAction(DocumentListAction.CLOSE, null);
                }

                public void windowActivated(WindowEvent e)
                {
                    requestFocus();
                }
            });
        }
        if (frame != null)
        {
            // The application icon is optional; without one the frame keeps its default icon.
            ImageIcon icon = SwingUtil.getApplicationIcon(getMTextClient());
            if (icon != null)
            {
                frame.setIconImage(icon.getImage());
            }
        }

        JPanel mainPanel = new JPanel();
        mProxy.addToMainPane(mainPanel, BorderLayout.CENTER);
        mainPanel.setLayout(new BorderLayout());
        mainPanel.add(getSplitPane(), BorderLayout.CENTER);
        SwingUIDialog.configure(pane, getDialogFactory().getDialogConfiguration());

        Point p = null;
        if (frame != null)
        {
            // When both stored dimensions are positive, the panel gets that preferred size, the
            // frame is packed and then resized to exactly the stored size; a stored 800 by 600
            // yields an 800 by 600 frame, while 0 or a negative value in either dimension falls
            // back to the packed size.
            p = options.getWindowSize();
            if (p.getX() > 0 && p.getY() > 0)
            {
                Dimension d = new Dimension(p.getX(), p.getY());
                mainPanel.setPreferredSize(d);
                frame.pack();
                d = new Dimension(p.getX(), p.getY());
                frame.setSize(d);
            }
            else
            {
                frame.pack();
            }
            // Leaves closing entirely to the windowClosing handler and the CLOSE action, which can
            // then decide whether the window really closes.
            frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            SwingUtil.setInitialFrameLocation(frame, windowPosition);
            // The maximized flag saved by updateWindowSizeOptions decides the initial extended
            // state of the frame.
            if (options.isWindowMaximized())
            {
                frame.setExtendedState(Frame.MAXIMIZED_BOTH);
            }
            else
            {
                frame.setExtendedState(Frame.NORMAL);
            }

            updateCaption();
        }

        // status bar
        JPanel statusPanel = new JPanel();
        // The status bar height is 24 pixels or the minimal label panel height if that is larger;
        // the width of 100 is only a preference, as BorderLayout stretches the SOUTH slot.
        statusPanel.setPreferredSize(new Dimension(100, Math.max(24,
            SwingUtil.getMinimalPanelHeight(SwingUtil.ControlType.LABEL))));
        statusPanel.setLayout(new BorderLayout());

        // create the status bar
        SwingDocumentListStatusBar statusBar = new SwingDocumentListStatusBar(this, statusPanel);
        // The status bar must be set before setFilterOff, which writes the filter state into it.
        setStatusBar(statusBar);
        setFilterOff();
        mProxy.addToMainPane(statusPanel, BorderLayout.SOUTH);
        container.getRootPane().setRequestFocusEnabled(false);

        // set up focus traversal policy
        if (container instanceof Container)
        {
            ((Container) container).setFocusTraversalPolicy(new LayoutFocusTraversalPolicy()
            {
                private static final long serialVersionUID = -5902478721800668679L;

                // Initial focus goes to the folder tree panel.
                public Component getInitialComponent(Window window)
                {
                    return getFolderTreePanel();
                }

                // Components that should not receive focus are skipped: null, disabled components,
                // scroll bars and root panes.
                private boolean skipComponent(Component component)
                {
                    if (component == null || !component.isEnabled() 
                        || component instanceof JScrollBar || component instanceof JRootPane)
                    {
                        return true;
                    }
                    return false;
                }
                
                // Steps backwards until a component is found that is not skipped; a null from the
                // superclass makes the next pass return null, which ends the loop.
                public Component getComponentBefore(Container aContainer, Component aComponent)
                {
                    while (true)
                    {
                        if (aComponent == null)
                        {
                            return null;
                        }
                        aComponent = super.getComponentBefore(aContainer, aComponent);
                        if (!skipComponent(aComponent))
                        {
                            return aComponent;
                        }
                    }
                }

                // Forward counterpart of getComponentBefore with the same skipping rule and the
                // same null ending.
                public Component getComponentAfter(Container aContainer, Component aComponent)
                {
                    while (true)
                    {
                        if (aComponent == null)
                        {
                            return null;
                        }
                        aComponent = super.getComponentAfter(aContainer, aComponent);
                        if (!skipComponent(aComponent))
                        {
                            return aComponent;
                        }
                    }
                }
            });
        }

        // hide unsupported buttons
        showCuaItem("BTPRINT", false);
        showCuaItem("PRINTOMS", false); // no Print via Printsystem
        showCuaItem("BTPRINTOMS", false);
        showCuaItem("PRINTLOCALOMS", false);
        showCuaItem("BTPRINTLOCALOMS", false);
        
        showCuaItem("LSPREVIEWLIST", false);
        showCuaItem("LSPRINTLIST", false);
        showCuaItem("BTPREVIEW", false);
        
        showCuaItem("UNLOCK", false); // no unlock function in document list window
        showCuaItem("BTUNLOCK", false); // no unlock button in document list window
        
        // Popup menus are built after the items above are hidden and after the tree and table
        // panels exist, which getSplitPane created earlier.
        setupFolderTreePopupMenu();
        setupDocumentListPopupMenu();
        
        // The floatable state of every configured toolbar follows the UI option; mToolbars is
        // complete at this point.
        applyDetachableToolbarsOption(getUI().internalGetUIOptions().isDetachableToolbars());
        // Shortcuts are bound on the table panel, which already exists here because getSplitPane
        // created it.
        setupShortcutActions();
        mProxy.setupPrintButtonHint(DocumentListAction.PRINT, DocumentListAction.PRINT_DIALOG);
        mProxy.markDefaultActionProperties();

        if (container instanceof Component)
        {
            // Every resize stores the frame's size, position and maximized state in the options
            // through updateWindowSizeOptions.
            mListeners.setupComponentListener((Component) container, new ComponentAdapter()
            {
                public void componentResized(ComponentEvent e)
                {
                    updateWindowSizeOptions(getOptions());
                }
            });
        }
        
        return container;
    }

    /**
     * Each docked toolbar gets the shared hide listener before it is added to its row.
     */
    private void dockToolbar(JComponent parent, JToolBar toolbar)
    {
        mListeners.setupComponentListener(toolbar, mHideToolbarListener);
        parent.add(toolbar);
    }

    private void setupShortcutActions()
    {
        // "Enter" key performs open action.
        mProxy.installShortcut(mDocumentListPanel, DocumentListAction.OPEN_SELECTED, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false));
        
        // CTRL-W closes window
        mProxy.installShortcut(mDocumentListPanel, DocumentListAction.CLOSE, KeyStroke.getKeyStroke(KeyEvent.VK_W, InputEvent.CTRL_DOWN_MASK, false));
        
        // CTRL-C copies list into clipboard
        mProxy.installShortcut(mDocumentListPanel, DocumentListAction.COPY, KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK, false));

        // install function keys
        for (int i = 0; i < DefaultProcedureActionData.PF_KEYS_ACTIONS.length; i++)
        {
            int mask;
            int key;
            // Index i maps to a function key: 0 to 11 give F1 to F12 without modifier, 12 onward
            // give Shift plus F1 to F12; for example index 13 becomes Shift+F2. Action and data
            // come from the same index of the PF key tables that installActions used.
            if (i < 12)
            {
                // F1 - F12
                mask = 0;
                key = KeyEvent.VK_F1 + i;
            }
            else
            {
                // shift + F1 - F12
                mask = InputEvent.SHIFT_DOWN_MASK;
                key = KeyEvent.VK_F1 + (i - 12);
            }
            mProxy.installShortcut(mDocumentListPanel, 
                DocumentListAction.fromProcedureAction(DefaultProcedureActionData.PF_KEYS_ACTIONS[i]), 
                DefaultProcedureActionData.PF_KEYS_ACTION_DATA[i], 
                KeyStroke.getKeyStroke(key, mask, false)
            );
        }
    }

    /**
     * Registers the factory in the proxy's factory map when one is given.
     */
    public Action installAction(DocumentListAction action, UIFactory uiFactory)
    {
        if (uiFactory != null)
        {
            mProxy.getUIFactories().put(action, uiFactory);
        }
        return installAction(action, null);
    }
    
    /**
     * Stores the factory for the action if one is given, then lets the proxy create the Swing
     * action with the given parameter.
     */
    public Action installAction(DocumentListAction action, Object optionalParameter,
        UIFactory uiFactory)
    {
        if (uiFactory != null)
        {
            mProxy.getUIFactories().put(action, uiFactory);
        }
        return mProxy.installAction(action, optionalParameter);
    }
    
    /**
     * Same as the overload above, with the keystroke also passed on to the proxy's installAction.
     */
    public Action installAction(DocumentListAction action, Object optionalParameter, KeyStroke key,
        UIFactory uiFactory)
    {
        if (uiFactory != null)
        {
            mProxy.getUIFactories().put(action, uiFactory);
        }
        return mProxy.installAction(action, optionalParameter, key);
    }

    private void setupAction(final DocumentListAction action, Action result)
    {
        mProxy.setupAction(action, result);
    }

    private Action getAction(final DocumentListAction action)
    {
        return mProxy.getAction(action);
    }

    private Action getAction(final DocumentListAction action, Object parameter)
    {
        return mProxy.getAction(action, parameter);
    }

    /**
     * The default action data tables are static and shared; cloning gives each installed action
     * its own copy, so changing one parameter leaves the tables and other actions untouched. Null
     * entries stay null.
     */
    private ExecuteProcedureActionData cloneActionData(ExecuteProcedureActionData value)
    {
        return value == null ? null : (ExecuteProcedureActionData) value.clone();
    }
    
    private UIFactory getButtonFactory()
    {
        if (mButtonFactory == null)
        {
            mButtonFactory = new UIButtonFactory(mLocalizator, mProxy, mListeners,
                mHideToolbarListener, 2);
        }
        return mButtonFactory;
    }
    
    /**
     * Install all actions used for the user interface.
     */
    private void installActions()
    {
        // file menu
        installAction(DocumentListAction.NEW, null, KeyStroke.getKeyStroke(KeyEvent.VK_N,
            InputEvent.CTRL_DOWN_MASK, false), getButtonFactory());
        
        // Each loop below walks one pair of parallel tables, action i with data i, converts the
        // procedure action into a DocumentListAction and installs it with a cloned parameter.
        for (int i = 0; i < DefaultProcedureActionData.MENU_NEW_ACTIONS.length; i++)
        {
            ExecuteProcedureActionData parameter = cloneActionData(
                DefaultProcedureActionData.MENU_NEW_ACTION_DATA[i]);
            installAction(
                DocumentListAction.fromProcedureAction(DefaultProcedureActionData.MENU_NEW_ACTIONS[i]),
                parameter, null, getButtonFactory());
        }
        
        for (int i = 0; i < DefaultProcedureActionData.MENU_EXTRAS_ACTIONS.length; i++)
        {
            ExecuteProcedureActionData parameter = cloneActionData(
                DefaultProcedureActionData.MENU_EXTRAS_ACTION_DATA[i]);
            installAction(
                DocumentListAction.fromProcedureAction(DefaultProcedureActionData.MENU_EXTRAS_ACTIONS[i]),
                parameter, null, getButtonFactory());
        }

        for (int i = 0; i < DefaultProcedureActionData.APP_TOOLBAR_ACTIONS.length; i++)
        {
            ExecuteProcedureActionData parameter = cloneActionData(
                DefaultProcedureActionData.APP_TOOLBAR_ACTION_DATA[i]);
            installAction(
                DocumentListAction.fromProcedureAction(DefaultProcedureActionData.APP_TOOLBAR_ACTIONS[i]),
                parameter, null, getButtonFactory());
        }
        
        // PF key actions are also entered into the CUA map under their labels with the same cloned
        // parameter object the action was installed with.
        for (int i = 0; i < DefaultProcedureActionData.PF_KEYS_ACTIONS.length; i++)
        {
            DocumentListAction action = DocumentListAction.fromProcedureAction(
                DefaultProcedureActionData.PF_KEYS_ACTIONS[i]);
            ExecuteProcedureActionData parameter = cloneActionData(
                DefaultProcedureActionData.PF_KEYS_ACTION_DATA[i]);
            installAction(action, parameter, null, getButtonFactory());
            DocumentListCuaMap.add(DefaultProcedureActionData.PF_KEYS_LABELS[i], action, parameter);
        }
        
        installAction(DocumentListAction.EXIT, null, KeyStroke.getKeyStroke(KeyEvent.VK_F4,
            InputEvent.ALT_DOWN_MASK, false), getButtonFactory());
        installAction(DocumentListAction.CLOSE, null, KeyStroke.getKeyStroke(KeyEvent.VK_F4,
            InputEvent.CTRL_DOWN_MASK, false), getButtonFactory());
        installAction(DocumentListAction.HELP, null, KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0, false),
            getButtonFactory());

        // popup menu
        installAction(DocumentListAction.OPEN_SELECTED, null, KeyStroke.getKeyStroke(KeyEvent.VK_O,
            InputEvent.CTRL_DOWN_MASK, false), getButtonFactory());
        installAction(DocumentListAction.OPEN_SELECTED_READ_ONLY, null, getButtonFactory());
        installAction(DocumentListAction.SAVE_AS, null, KeyStroke.getKeyStroke(KeyEvent.VK_S,
            InputEvent.CTRL_DOWN_MASK, false), getButtonFactory());
        installAction(DocumentListAction.RENAME, null, KeyStroke.getKeyStroke(KeyEvent.VK_R,
            InputEvent.CTRL_DOWN_MASK, false), getButtonFactory());
        installAction(DocumentListAction.DELETE, null, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,
            0, false), getButtonFactory());
        installAction(DocumentListAction.DELETE_DOCUMENT, null, getButtonFactory());
        
        // help menu
        installAction(DocumentListAction.ABOUT, null, getButtonFactory());
        installAction(DocumentListAction.CUA_INFO_DIALOG, null, getButtonFactory());
        
        // dialogs
        installAction(DocumentListAction.DOCUMENT_PROPERTIES_DIALOG, null, getButtonFactory());

        // folder menu
        installAction(DocumentListAction.NEW_FOLDER, null, getButtonFactory());
        installAction(DocumentListAction.REMOVE_FOLDER, null, getButtonFactory());
        installAction(DocumentListAction.IMPORT, null, getButtonFactory());
        installAction(DocumentListAction.EXPORT, null, getButtonFactory());
        installAction(DocumentListAction.REFRESH, null, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0,
                false), getButtonFactory());
        // menu action
        installAction(DocumentListAction.PREVIEW, null, getButtonFactory());
        installAction(DocumentListAction.PRINT, null, getButtonFactory());
        installAction(DocumentListAction.PRINT_DIALOG, null, getButtonFactory());
        
        // edit menu
        installAction(DocumentListAction.SEARCH, null, KeyStroke.getKeyStroke(KeyEvent.VK_F,
            InputEvent.CTRL_DOWN_MASK, false), getButtonFactory());
        installAction(DocumentListAction.SEARCH_AGAIN, null, KeyStroke.getKeyStroke(KeyEvent.VK_G,
            InputEvent.CTRL_DOWN_MASK, false), getButtonFactory());
        installAction(DocumentListAction.FILTER, null, getButtonFactory());
        installAction(DocumentListAction.CANCEL_FILTER, null, getButtonFactory());
        
        // popup menu actions
        installAction(DocumentListAction.PRINT_DOCUMENT, null, getButtonFactory());
        installAction(DocumentListAction.PREVIEW_DOCUMENT, null, getButtonFactory());
        
        // configuration
        installAction(DocumentListAction.CONFIGURATION_DIALOG, null, null, getButtonFactory());
        installAction(DocumentListAction.CHANGE_USER_PASSWORD, null, getButtonFactory());
        
        installAction(DocumentListAction.UNLOCK, null, getButtonFactory());
        
        // actions for CUA but not used in UI
        installAction(DocumentListAction.FOCUS_MENU, null, getButtonFactory());
        installAction(DocumentListAction.OPEN_POPUP_MENU, null, getButtonFactory());
        // The remote print action is built by hand: on activation it reads the ExtraParameter
        // value of the source component, converts that string into a RemotePrintConfiguration and
        // runs the action through safePerformAction.
        Action printOms = mProxy.new SimpleAction(DocumentListAction.PRINT_REMOTE, null)
        {
            private static final long serialVersionUID = 6909643506990648911L;

            public void actionPerformed(ActionEvent e)
            {
                String extraParameter = (String) getComponentDependentValue(e.getSource(),
                    "ExtraParameter");
                RemotePrintConfiguration param = extractPrintRemoteCommandParameters(extraParameter);
                safePerformAction(mAction, param);
            }
        };
        // The factory is put into the map directly because this action does not go through
        // installAction; without server side support every component showing it is hidden.
        mProxy.getUIFactories().put(DocumentListAction.PRINT_REMOTE, getButtonFactory());
        setupAction(DocumentListAction.PRINT_REMOTE, printOms);
        if (!isServerSideSupport() )
        {
            showAction(DocumentListAction.PRINT_REMOTE, null, ActionDependentComponents.ALL, false);
        }
        // Local print action built the same way, converting the ExtraParameter string into
        // PrintCommandParameters; unlike the remote variant it is not hidden here.
        Action printLocalOms = mProxy.new SimpleAction(DocumentListAction.PRINT_LOCAL_OMS, null)
        {
            private static final long serialVersionUID = 6909643506990648911L;

            public void actionPerformed(ActionEvent e)
            {
                Object param = getComponentDependentValue(e.getSource(), "ExtraParameter");
                PrintCommandParameters printParam = extractPrintLocalOmsCommandParameters((String)param);
                safePerformAction(mAction, printParam);
            }
        };
        mProxy.getUIFactories().put(DocumentListAction.PRINT_LOCAL_OMS, getButtonFactory());
        setupAction(DocumentListAction.PRINT_LOCAL_OMS, printLocalOms);

        
        installAction(DocumentListAction.ACTIVE_HELP, null, getButtonFactory());
        installAction(DocumentListAction.COPY, null, KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK, false),
            getButtonFactory());
        
        // show document list
        installAction(DocumentListAction.SHOW_DOCUMENT_LIST, null, getButtonFactory());
    }

    /**
     * Runs an action and turns failures into user feedback without rethrowing. For
     * OperationFailedException nothing is shown unless isShowError is set; at log level 0 the full
     * report is logged and the innermost cause picks the dialog, a ScriptEvalException listing its
     * collected errors; other levels log a short message. Any other exception is offered to the
     * error report handler first and shown as text only when there is no handler or it declines.
     */
    public void safePerformAction(AbstractUIAction action, Object parameter)
    {
        try
        {
            performAction((DocumentListAction) action, parameter);
        }
        catch (OperationFailedException ex)
        {
            if (ex.isShowError())
            {
                if (ex.getLogLevel() == 0)
                {
                    Debug.reportException("Operation failed.", ex);
                    Throwable exception = ex;
                    while (exception.getCause() != null)
                    {
                        exception = exception.getCause();
                    }

                    if (exception instanceof ScriptEvalException)
                    {
                        errorMessages(((ScriptEvalException) exception).getExceptions());
                    }
                    else
                    {
                        errorMessage(ex.getLocalizedMessage(), "unknownerror.htm", ex.getMessageType());
                    }
                }
                else
                {
                    Debug.message("Operation failed. Reason: " + ex.getLocalizedMessage(),
                        3);
                    errorMessage(ex.getLocalizedMessage(), "unknownerror.htm", ex.getMessageType());
                }
            }
        }
        catch (Exception ex)
        {
            Debug.reportException("Operation failed.", ex);
            ErrorReportHandler errorReportHandler = getErrorReportHandler();
            if (errorReportHandler == null || !errorReportHandler.handleErrorReport(ex))
            {
                errorMessage(ex.toString(), "unknownerror.htm");
            }
        }
        // Focus is restored only while the window is not closing; a non-empty selected menu path
        // means a menu is open, and focus is then left where it is.
        if (!isClosing())
        {
            // test to prevent animation of selected menu after dialog close
            MenuSelectionManager msm = MenuSelectionManager.defaultManager();
            MenuElement[] selectedMenu = msm.getSelectedPath();
            if (selectedMenu.length == 0)
            {
                requestFocus();
            }
        }
    }

    /**
     * The focus request is queued with invokeLater so it runs after the event currently being
     * handled has finished.
     */
    public void requestFocus()
    {
        // request focus for document list not for frame!
        Runnable r = new Runnable()
        {
            public void run()
            {
                getDocumentListPanel().requestFocusInWindow();
            }
        };
        EventQueue.invokeLater(r);
    }

    public IWindow getWindow()
    {
        return mProxy.getWindow();
    }

    /**
     * Returns the folder selected in the tree, unwrapping a filtered folder to the folder it
     * wraps; null when nothing or a node that is not a folder is selected.
     */
    IDocumentFolder getCurrentFolderInformation()
    {
        JTree folderTree = getFolderTreePanel().getFolderTree();
        Object sel = folderTree.getLastSelectedPathComponent();
        if (sel instanceof IDocumentFolder)
        {
            // do not provide filtered information with the API
            IDocumentFolder result = (IDocumentFolder) sel;
            if (result instanceof SwingDocumentListTreePanel.FilteredDocumentFolder)
            {
                result = ((SwingDocumentListTreePanel.FilteredDocumentFolder) result).getFolder();
            }
            return result;
        }
        return null;
    }

    /**
     * Copies the current layout into the options: the split divider position as folder panel
     * width, which getSplitPane reads back, the window bounds, the table settings, and the last
     * folder name when a folder is set.
     */
    void updateOptions()
    {
        DocumentListOptions options = getOptions();
        options.setFolderPanelWidth(mSplitPane.getDividerLocation());
        updateWindowSizeOptions(options);
        getDocumentListPanel().updateOptions(options);
        if (getCurrentFolder() != null)
        {
            internalGetUIOptions().setLastFolderName(getCurrentFolder().toString() );
        }
    }

    /**
     * Only a Frame parent is handled. Size and position are stored only in NORMAL state, so a
     * maximized or iconified frame keeps its last normal bounds, while the maximized flag is
     * updated on every call.
     */
    private void updateWindowSizeOptions(DocumentListOptions options)
    {
        Container owner = findParentForm();
        if (owner instanceof Frame)
        {
            Frame frame = (Frame) owner;
            int frameState = frame.getExtendedState();
            if (frameState == Frame.NORMAL)
            {
                options.setWindowSize(getSize());
                options.setWindowPosition(getLocation());
            }
            options.setWindowMaximized(frameState == Frame.MAXIMIZED_BOTH);
        }
    }
    
    /**
     * Adds an action item to a menu bar menu and records it in the CUA map together with its
     * parameter, so items of one action with different parameters stay distinct.
     */
    private void addMenuItem(DocumentListAction action, Object parameter, String cuaLabel, JMenu result)
    {
        result.add(SwingUtil.setupMenuItem(mListeners, getAction(action, parameter),
            ActionDependentComponents.MENUS));
        DocumentListCuaMap.addMenu(cuaLabel, action, parameter);
    }
    
    boolean isActionInstalled(DocumentListAction action)
    {
        if (getAction(action) != null)
        {
            return true;
        }
        return false;
    }
    
    /**
     * Adds nothing and returns null when the action was never installed; otherwise the item is
     * registered in the CUA map under the given label.
     */
    private JMenuItem addMenuItem(DocumentListAction action, String cuaLabel, JPopupMenu result)
    {
        if (isActionInstalled(action))
        {
            Action swingAction = getAction(action);
            if (swingAction == null)
            {
                return null;
            }
            JMenuItem item = result.add(SwingUtil.setupMenuItem(mListeners, swingAction,
                ActionDependentComponents.POPUPS));
            DocumentListCuaMap.addPopupMenu(cuaLabel, action);
            return item;
        }
        return null;
    }
    
    /**
     * Builds a submenu from parallel tables. Each tree string is scanned before its item is added:
     * '-' adds a separator to the current menu, '<' closes the current submenu, and '>' creates a
     * submenu named by the rest of the string and makes it current. For example entry "->X" with
     * menuLabel MENU_NEW_ adds a separator, opens a submenu localized from MENU_NEW_X_LABEL, and
     * puts item i into it. Item i is then shown or hidden by visible[i].
     */
    private void setupCuaSubmenu(JMenu newSubMenu, String menuLabel, String[] tree, 
        ProcedureAction[] actions, ExecuteProcedureActionData[] actionData, String[] labels, boolean[] visible)
    {
        // Two levels are tracked: the root submenu at index 0 and one open nested submenu at index
        // 1.
        JMenu[] menuTree = new JMenu[2];
        menuTree[0] = newSubMenu;
        int level = 0;
        for (int i = 0; i < tree.length; i++)
        {
            String treeInfo = tree[i];
            for (int j = 0; j < treeInfo.length(); j++)
            {
                switch (treeInfo.charAt(j))
                {
                    case '-':
                        menuTree[level].addSeparator();
                        break;
                    case '<':
                        menuTree[level] = null;
                        level--;
                        break;
                    case '>':
                        String label = treeInfo.substring(j + 1);
                        JMenu submenu = new SwingMenu();
                        mLocalizator.setupMenu(menuLabel + label + "_LABEL", submenu);
                        DocumentListCuaMap.addUIElement(label);
                        mProxy.addUIComponent(label, submenu);
                        menuTree[level].add(submenu);
                        level++;
                        menuTree[level] = submenu;
                        // Jumping to the end stops the scan, since the rest of the string is the
                        // submenu label and not further commands.
                        j = treeInfo.length();
                        break;
                    default: // ignore
                }
            }
            addMenuItem(DocumentListAction.fromProcedureAction(actions[i]), actionData[i], labels[i], menuTree[level]);
            showCuaItem(labels[i], visible[i]);
        }
    }
    
    /**
     * The New submenu is registered as UI element FILENEW in both the CUA map and the proxy, so it
     * can be shown or hidden as a whole.
     */
    private void setupNewSubmenu(JMenu file)
    {
        JMenu newSubMenu = new SwingMenu();
        mLocalizator.setupMenu("MENU_NEW_LABEL", newSubMenu);
        file.add(newSubMenu);
        DocumentListCuaMap.addUIElement("FILENEW");
        mProxy.addUIComponent("FILENEW", newSubMenu);
        setupCuaSubmenu(newSubMenu, "MENU_NEW_", DefaultProcedureActionData.MENU_NEW_TREE, 
            DefaultProcedureActionData.MENU_NEW_ACTIONS, DefaultProcedureActionData.MENU_NEW_ACTION_DATA, 
            DefaultProcedureActionData.MENU_NEW_LABELS, DefaultProcedureActionData.MENU_NEW_VISIBLE);
    }

    /**
     * Get the menu from the user interface configuration file.
     *
     * @return a JMenuBar containing all menu items.
     */
    private JMenuBar setupMainMenu(UIConfiguration uiConfigurtion)
    {
        // The proxy builds the menu bar; the menu it returns under the key "File" receives the New
        // submenu.
        JMenuBar result = mProxy.setupMainMenu(uiConfigurtion);
        JMenu fileMenu = mProxy.getMenus().get("File");
        setupNewSubmenu(fileMenu);
        return result;
    }

    /**
     * The caption is set only for windows this class owns; an embedded window leaves the host's
     * title alone. With no folder the title is formatted with an empty name.
     */
    void updateCaption()
    {
        if (!isExternalFrame())
        {
            IWindow window = getWindow();
            if (window != null)
            {
                FolderName folder = getCurrentFolder();
                String folderName = folder == null ? "" : folder.getName();
                String title = formatMessage("WINDOW_TITLE", new Object[] { folderName });
                window.setCaption(title);
            }
        }
    }

    /**
     * Get the panel that contains the folder tree and document list panel.
     *
     * @return the JSplitPane.
     */
    private JSplitPane getSplitPane()
    {
        // Created once; constructing it also creates the tree and table panels, and the divider
        // starts at the stored folder panel width.
        if (mSplitPane == null)
        {
            mSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                getFolderTreePanel(), getDocumentListPanel());
            mSplitPane.setDividerLocation(getOptions().getFolderPanelWidth());
            // The plain F8 and F6 keystrokes on the split pane are exchanged for Alt+F8 and Alt+F6
            // through replaceShortcutKey, while plain F1 to F12 are bound to function-key actions
            // in setupShortcutActions.
            SwingUtil.replaceShortcutKey(
                KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0, false),
                KeyStroke.getKeyStroke(KeyEvent.VK_F8, InputEvent.ALT_DOWN_MASK, false),
                mSplitPane);
            SwingUtil.replaceShortcutKey(
                KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0, false),
                KeyStroke.getKeyStroke(KeyEvent.VK_F6, InputEvent.ALT_DOWN_MASK, false),
                mSplitPane);            
        }
        return mSplitPane;
    }

    /**
     * Get the tree panel.
     * @return the tree panel.
     */
    SwingDocumentListTreePanel getFolderTreePanel()
    {
        // Built once from the server's root folders and their visibility. If the roots cannot be
        // read, the tree gets a single empty root and no visible indices, so the window still
        // opens.
        if (mFolderTreePanel == null)
        {
            HashSet<Integer> visibleRoots = new HashSet();
            IDocumentFolder[] roots;
            try
            {
                roots = getServerSideProvider().getRootDocumentFolders();
                computeVisibleRoots(roots,visibleRoots );
            }
            catch (OperationFailedException e)
            {
                Debug.reportException("Unable to get folder tree. ", e);
                roots = new IDocumentFolder[] { new EmptyDocumentTreeRoot() };
            }
            mFolderTreePanel = new SwingDocumentListTreePanel(
                mLocalizator, roots, visibleRoots, true, true, true);
            mFolderTreePanel.addDocumentTreeListener(createDocumentTreeListener());
        }
        return mFolderTreePanel;
    }
 
    /**
     * Adds to visibleRoots the index of each root whose origin is enabled in the options and
     * recomputes mDocumentSearchTreeNotEmpty from scratch. For example roots [physical, postbox,
     * documenttree] with folders and document tree shown but post box hidden give {0, 2} and set
     * the flag. Origins not listed in the switch never become visible.
     */
    public void computeVisibleRoots(IDocumentFolder[] roots,
                                    HashSet<Integer> visibleRoots)
    {
        mDocumentSearchTreeNotEmpty = false;
        for (int i = 0; i < roots.length; i++)
        {
            switch (roots[i].getOrigin())
            {
                case physical:
                    if (getOptions().isShowDocumentFolders())
                    {
                        visibleRoots.add(i);
                    }
                    break;
                case postbox:
                    if (getOptions().isShowPostBox())
                    {
                        visibleRoots.add(i);
                    }
                    break;
                case groupbox:
                    if (getOptions().isShowGroupPostBox())
                    {
                        visibleRoots.add(i);
                    }
                    break;
                case documenttree:
                    if (getOptions().isShowDocumentTree())
                    {
                        mDocumentSearchTreeNotEmpty = true;
                        visibleRoots.add(i);
                    }
                    break;
            }
        }
    }
    
    /**
     * Set up and return a document tree panel change listener
     * @return the listener
     */
    private IDocumentTreeListener createDocumentTreeListener()
    {
        // Bridges tree events to the window: a selected folder becomes the current folder, tree
        // focus updates the folder content state, drops go to performDocumentsDropped, and refresh
        // requests reload the table. A null folder is ignored.
        return new AbstractDocumentTreeListener()
        {
            public void folderChanged(IDocumentFolder currentFolder)
            {
                if (currentFolder != null)
                {
                    setCurrentFolder(currentFolder.getFolderName(), currentFolder.getOrigin());
                }
            }

            public void focusGained()
            {
                folderContentChanged();
            }

            public void documentsDropped(final IDocumentInformation[] documents,
                final SwingDocumentListTreePanel.FilteredDocumentFolder dropFolder,
                int actionType) throws OperationFailedException
            {
                performDocumentsDropped(documents, dropFolder, actionType);
            }

            public void refreshNeeded()
            {
                refreshDocumentList();
            }
        };
    }

    /**
     * Force reloading of the folder tree and the document list.
     */
    private void refreshFolderTree()
    {
        // get the current selection
        final IDocumentInformation[] selectedDocuments 
            = mDocumentListUI.getSelectionModel().getSelectedDocuments();
        
        // remember current folder 
        FolderName current = getCurrentFolder();
        // Folder, origin and selection are captured first because the roots are replaced below and
        // the same folder and selection are restored afterwards.
        FolderOrigin origin = getCurrentFolderOrigin();

        HashSet<Integer> visibleRoots = new HashSet();
        IDocumentFolder[] roots;
        try
        {
            // The server-side folder list is refreshed before the roots are read; on failure the
            // tree falls back to a single empty root, as in getFolderTreePanel.
            getServerSideProvider().refreshFolderList();
            roots = getServerSideProvider().getRootDocumentFolders();
            computeVisibleRoots(roots,visibleRoots );
        }
        catch (OperationFailedException e)
        {
            Debug.reportException("Unable to get folder tree. ", e);
            roots = new IDocumentFolder[] { new EmptyDocumentTreeRoot() };
        }
        mFolderTreePanel.setRoot(roots, visibleRoots);

        // reset the current folder
        mFolderTreePanel.setCurrentFolder(current, origin);
        
        // reset selection if old folder has been reselected
        mDocumentListUI.restoreSelection(selectedDocuments);
    }

    /**
     * Refresh data of current document list.
     */
    protected void refreshDocumentList()
    {
        // A folder with an empty name is treated like no folder, so the refresh is skipped.
        FolderName current = getCurrentFolder();
        // default folder may be empty, prevent an error
        if (current != null && !"".equals(current.getName()))
        {
            mDocumentListUI.refresh();
        }
    }

    /**
     * Makes the given folder current and loads its documents; returns false only when the tree
     * cannot select the folder. mSettingFolder blocks re-entry, so a nested call returns true at
     * once without work, and it is cleared in finally on every exit.
     */
    boolean setCurrentFolder(FolderName value, FolderOrigin origin)
    {
        if (mSettingFolder)
        {
            // prevent setting the folder twice
            return true;
        }
        mSettingFolder = true;
        try
        {
            // Missing parts are completed from the root folders: a missing name takes the first
            // root with the given origin, and a missing origin takes the origin of the root with
            // that name, or physical when none matches. For example (null, postbox) picks the name
            // of the post box root.
            if (value == null && origin != null)
            {
                // try to find a folder with the given origin
                IDocumentFolder[] folders = mFolderTreePanel.getRoots();
                for (IDocumentFolder folder : folders)
                {
                    if (folder.getOrigin().equals(origin))
                    {
                        value = folder.getFolderName();
                        break;
                    }
                }
            }
            else if (value != null && origin == null)
            {
                // reset search origin to physical or the origin of root folder matching value
                IDocumentFolder[] folders = mFolderTreePanel.getRoots();
                origin = FolderOrigin.physical;
                for (IDocumentFolder folder : folders)
                {
                    if (folder.getFolderName().equals(value))
                    {
                        origin = folder.getOrigin();
                        break;
                    }
                }
            }
            
            // Still without a name, the first root is used; with no roots at all value stays null
            // and only the superclass records the change.
            if (value == null)
            {
                // select the first available folder
                IDocumentFolder[] folders = mFolderTreePanel.getRoots();
                if (folders.length > 0)
                {
                    value = folders[0].getFolderName();
                    origin = folders[0].getOrigin();
                }
            }
            
            // Selecting the already current folder returns true without work; only names are
            // compared, so the same name under another origin is also treated as current.
            FolderName currentFolder = getCurrentFolder();
            if (currentFolder != null && currentFolder.equals(value))
            {
                return true;
            }
            
            if (value != null)
            {
                // set the folder in the tree
                IProgress progress = new EditorProgress(this,
                    ProgressOptions.OPTIONS_WAIT_CURSOR);
                // The wait cursor covers the tree selection and the list load and is removed in
                // finally, even when the tree rejects the folder.
                try
                {
                    progress.start();
                    if (!getFolderTreePanel().setCurrentFolder(value, origin))
                    {
                        return false;
                    }
                    
                    // update document list
                    IDocumentFolder folder = getFolderTreePanel().getDocumentFolder();
                    // The model gets the folder's access rights and document list, then the table
                    // is refreshed, sorted and the window updated.
                    if (folder != null)
                    {
                        mDocumentListUI.setFolder(
                            folder.getAccessRights(), folder.getDocumentList());
                    }
                    refreshDocumentList();
                    getDocumentListPanel().sort();
                    mProxy.updateSwingWindow();
                }
                finally
                {
                    progress.stop();
                }
            }
            // Reached also when value is null, so the superclass records a null folder as well.
            super.setCurrentFolder(value, origin);
            folderContentChanged();
        }
        finally
        {
            mSettingFolder = false;
        }
        return true;
    }

    int getDocumentCount()
    {
        // Reads the model's current list directly; 0 when no folder list has been set.
        IDocumentList documentList = mDocumentListUI.mDocumentList;
        return documentList == null ? 0 : documentList.getDocumentCount();
    }

    /**
     * Get the panel that contains the list of documents in the
     * current folder.
     * @return the panel (never null).
     */
    private SwingDocumentListTablePanel getDocumentListPanel()
    {
        // Built once around the shared model. The initial empty selection puts selection-dependent
        // actions into their no-selection state before the first refresh.
        if (mDocumentListPanel == null)
        {
            mDocumentListPanel = new SwingDocumentListTablePanel(
                mLocalizator, getOptions(), mDocumentListUI, true);
            mDocumentListPanel.addDocumentListPanelListener(new AbstractDocumentListPanelListener()
            {
                // A double click runs the first enabled of open and open read-only; with neither
                // enabled nothing happens.
                public void doubleClick(IDocumentInformation[] selected)
                {
                    // get default function
                    if (isActionEnabled(DocumentListAction.OPEN_SELECTED, null))
                    {
                        safePerformAction(DocumentListAction.OPEN_SELECTED, selected);
                    }
                    else if (isActionEnabled(DocumentListAction.OPEN_SELECTED_READ_ONLY, null))
                    {
                        safePerformAction(DocumentListAction.OPEN_SELECTED_READ_ONLY, selected);
                    }
                }
                
                public void selectionChanged(IDocumentInformation[] selected)
                {
                    SwingDocumentListWindow.this.selectionChanged(selected);
                }
                
                public void tableDataChanged()
                {
                    folderContentChanged();
                }
                
                // Regaining focus re-applies the current selection, so action states match the
                // table again after focus was elsewhere.
                public void focusGained()
                {
                    // enable actions for current selection
                    IDocumentInformation[] selected = mDocumentListPanel.getSelectedDocuments();
                    SwingDocumentListWindow.this.selectionChanged(selected);
                }

                public void documentsDropped(IDocumentInformation[] documents)
                    throws OperationFailedException
                {
                    // Drops onto the table itself are copies (type 1) into the source folder, as
                    // the null drop folder selects.
                    performDocumentsDropped(documents, null, 1);
                }
            });
            selectionChanged(new IDocumentInformation[0]);
            refreshDocumentList();
        }
        return mDocumentListPanel;
    }

    /**
     * Get the selected documents.
     */
    IDocumentInformation[] getSelectedDocuments()
    {
        return getDocumentListPanel().getSelectedDocuments();
    }
    
    /**
     * Get number of selected documents.
     * @return number of selected documents, 0 if no document is selected. 
     */
    int getSelectedDocumentCount()
    {
        return getDocumentListPanel().getSelectedDocumentCount();
    }

    protected IDocumentInformation[] getDocumentList()
    {
        return getDocumentListPanel().getAllDocuments();
    }
    
    /**
     * Get the name of the next / previous document.
     * @param current the current document name.
     * @param forward flag: true = get the next document, false = get the previous document.
     * @return the name of the next / previous document or null, if there is no such document.
     */
    DocumentName getNextDocument(DocumentName current, boolean forward)
    {
        // The panel looks up the neighbour by plain name; the result is placed in the current
        // folder, so it is meaningful only for documents of that folder.
        String documentName
            = getDocumentListPanel().getNextDocument(current.getName(), forward);
        if (documentName == null)
        {
            return null;
        }
        return new DocumentName(getCurrentFolder(), documentName);
    }
    
    Localizator getLocalizator()
    {
        return mLocalizator;
    }

    void enableAction(
        final DocumentListAction action, Object parameter, boolean enable)
    {
        mProxy.enableAction(action, parameter, enable);
    }

    boolean isActionEnabled(final DocumentListAction action, Object parameter)
    {
        return mProxy.isActionEnabled(action, parameter);
    }

    boolean isActionVisible(
        AbstractUIAction action, Object parameter, ActionDependentComponents component)
    {
        return mProxy.isActionVisible(action, parameter, component);
    }

    void showAction(boolean cua, AbstractUIAction action, Object parameter,
        ActionDependentComponents changeComponents, boolean show)
    {
        mProxy.showAction(cua, action, parameter, changeComponents, show);
    }

    EditorActionProperties getActionValues(
        AbstractUIAction action, Object parameter, ActionDependentComponents component)
    {
        return mProxy.getActionValues(action, parameter, component);
    }
    
    public Point getLocation()
    {
        return mProxy.getLocation();
    }
    
    public Point getSize()
    {
        return mProxy.getSize();
    }

    void setActionProperty(boolean cua, AbstractUIAction action, Object parameter,
        ActionDependentComponents changeComponents, String property, Object value)
    {
        mProxy.setActionProperty(cua, action, parameter, changeComponents, property, value);
    }

    /**
     * The superclass sees every label first. The column popup label, compared case-insensitively,
     * switches the table's column popup; any other label goes to the CUA map and, when the map
     * does not handle it, to the window menu items in the proxy.
     */
    void showCuaItem(String label, boolean show)
    {
    	super.showCuaItem(label, show);
        if ("POPLISTCOLUMNS".equalsIgnoreCase(label))
        {
            mDocumentListPanel.setEnableColumnPopup(show);
        }
        else if (!DocumentListCuaMap.showCuaLabel(this, label, show))
        {
            mProxy.showWindowMenuCuaItem(label, show);
        }
    }
    
    /**
     * Property changes follow the same route: CUA map first, then the proxy's window menu.
     */
    void setCuaProperty(String label, String property, Object value)
    {
        if (!DocumentListCuaMap.setCuaProperty(this, label, property, value))
        {
            mProxy.setWindowMenuCuaProperty(label, property, value);
        }
    }

    /**
     * Reloads the folder tree first and then the table, so the list refresh works on the restored
     * folder.
     */
    void performRefresh()
    {
        refreshFolderTree();
        refreshDocumentList();
    }

    @SuppressFBWarnings("SECPTI")
    void performExport() throws OperationFailedException
    {
    	// A multiple selection exports each document into one chosen directory, a single selection
    	// exports to one chosen file, and an empty selection does nothing.
    	IDocumentInformation[] documents = getDocumentListPanel().getSelectedDocuments();
    	
        boolean extraFeatures = getUI().getConfiguration().isExtraFeaturesEnabled();
        if (documents.length > 1)
        {
            // A custom dialog restricted to directories; the chosen filter supplies the format and
            // default extension for every file written.
            SwingWindowProxy.FileChooserDialog dlg = mProxy.getFileChooser(this,
            	JFileChooser.CUSTOM_DIALOG, 
            	getConfiguredExportFormats(extraFeatures), getDefaultExportFormat(), getAccessRights());

            dlg.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

            if (dlg.showDialog(
            	findParentForm(), mLocalizator.getString("BTN_SAVE_CAPTION")) == JFileChooser.APPROVE_OPTION)
            {
            	File exportDir = dlg.getSelectedFile();
            	IProgress progress = new EditorProgress(this,
	                ProgressOptions.OPTIONS_WAIT_CURSOR);
            	progress.start();
	            try
            	{
		    	    for (int i = 0; i < documents.length; i++)
		    	    {
		    	        FileFilterImpl filter = (FileFilterImpl) dlg.getFileFilter();
		    	        ExportFileFormat format = filter.getFileFormat();
		    	        // Each file name is the document name plus "." and the filter's default
		    	        // extension, passed through FilenameEscaper; for document Offer and
		    	        // extension txt the string Offer.txt is escaped and placed in exportDir.
		    	        File exportFile = new File(exportDir, 
                            FilenameEscaper.escape(documents[i].getName().getName()+ "." + filter.getDefaultExtension()));
		    	        // The chosen format becomes the default export format for later dialogs.
		    	        setDefaultExportFormat(format);
	                    performExportDocument(
                            documents[i].getName(),
	                        new ExportFileInformation(exportFile, format, dlg.getPages()), true);
	                    setStatusMessage(formatMessage("MESSAGE_EXPORT_SUCCESS",
	                        new String[] { documents[i].getName().getName(), exportFile.toString() }));
		    	    }
	            }
            	finally
            	{
            		progress.stop();
            	}
                // The summary is written only when every document was exported; an exception from
                // performExportDocument leaves the loop, stops the progress in finally and
                // propagates to the caller.
                setStatusMessage(formatMessage("MESSAGE_EXPORT_MULTIPLE_SUCCESS", new String[] { exportDir.toString() }));
            }
        }
        else if (documents.length == 1)
        {
            SwingWindowProxy.FileChooserDialog dlg = mProxy.getFileChooser(this,
            		JFileChooser.SAVE_DIALOG, 
	            getConfiguredExportFormats(extraFeatures), getDefaultExportFormat(), getAccessRights());
            dlg.setApproveButtonText(
            	mLocalizator.getString("BTN_SAVE_CAPTION"));
            // The save dialog is preset with the escaped document name; the user may still change
            // name and type.
            dlg.setSelectedFile(new File(FilenameEscaper.escape(documents[0].getName().getName())));
            if (dlg.showSaveDialog(findParentForm()) == JFileChooser.APPROVE_OPTION)
            {
                File exportFile = dlg.getSelectedFile();
                FileFilterImpl filter = (FileFilterImpl) dlg.getFileFilter();
                ExportFileFormat format = filter.getFileFormat();
                setDefaultExportFormat(format);
                
                IProgress progress = new EditorProgress(this,
                    ProgressOptions.OPTIONS_WAIT_CURSOR);
                progress.start();
                try
                {
                    performExportDocument(documents[0].getName(),
                        new ExportFileInformation(exportFile, format, dlg.getPages()), true);
                    setStatusMessage(formatMessage("MESSAGE_EXPORT_SUCCESS",
                        new String[] { documents[0].getName().getName(), exportFile.toString() }));
                }
                finally
                {
                    progress.stop();
                }
            }
        }
    }

    /**
     * Lets the user pick one or more files to import and returns them with the format of the
     * selected filter, which is null when the dialog has no filter; returns null on cancel.
     */
    @SuppressFBWarnings("SECPTI")
    FileDialogSelection showImportFileDialog()
    {
        try
        {
            JFileChooser dlg = mProxy.getFileChooser(this,
                JFileChooser.OPEN_DIALOG, getConfiguredImportFormats(false),
                getDefaultImportFormat(), getAccessRights());
    
            dlg.setMultiSelectionEnabled(true);
            if (dlg.showOpenDialog(findParentForm()) == JFileChooser.APPROVE_OPTION)
            {
                FileFilterImpl filter = (FileFilterImpl) dlg.getFileFilter();
                ExportFileFormat fmt = null;
                if (filter != null)
                {
                    fmt = filter.getFileFormat();
                }
                return new FileDialogSelection(dlg.getSelectedFiles(), fmt);
            }
            return null;
        }
        catch (java.lang.NullPointerException e)
        { // fall back to entering the file name manually
            // The fallback returns a single file with the all-files format, or null if the input
            // is cancelled.
            String file = JOptionPane.showInputDialog(findParentForm(), "Enter file name");
            if (file != null)
            {
                return new FileDialogSelection(new File[] { new File(file) },
                    ExportFileFormat.ALL_FILES);
            }
            return null;
        }
    }

    /**
     * Searches the table with the dialog options; returns 0 when nothing matches and 2 after
     * selecting the match.
     */
    protected int findDocument(String name, SearchDialogOptions searchOptions)
    {
        int index = getDocumentListPanel().findDocument(name, searchOptions);
        if (index < 0)
        {
            return 0;
        }
        selectDocument(index);
        return 2;
    }

    /**
     * Selects the document by name; an unknown name leaves the selection unchanged.
     */
    void locateDocument(DocumentName document)
    {
        int index = getDocumentListPanel().findDocument(document.getName());
        if (index >= 0)
        {
            selectDocument(index);
        }
    }

    void selectDocument(int index)
    {
        getDocumentListPanel().selectDocument(index);
    }

    /**
     * Prepare an editor that is needed for report print / preview.
     * @return the editor instance s ready to be shown 
     * as a preview or passed to exportDocument to print it on paper.
     * @throws OperationFailedException if the editor can't be set up.
     */
    protected Editor prepareEditor() throws OperationFailedException
    {
        // Builds an editor that is never shown: parent form lookups resolve to this window's form,
        // and caption changes are ignored. Configuration and I/O failures are wrapped in
        // OperationFailedException.
        UI ui = getUI();
        Editor editor = null;
        try
        {
            editor = new SwingEditor(ui, getUserInformation(), getMTextClient())
            {
                public Container findParentForm()
                {
                    return SwingDocumentListWindow.this.findParentForm();
                }
                
                void setCaption(String title)
                {
                    // do nothing
                }
            };
            // do not initialize menu, toolbars and user interface,
            // as the report is never visible in the foreground
            return editor;
        }
        catch (ConfigurationException e)
        {
            throw new OperationFailedException("Unable to prepare print / preview.", e);
        }
        catch (IOException e)
        {
            throw new OperationFailedException("Unable to prepare print / preview.", e);
        }
    }

    /**
     * Clears the table filter, shows the filter-off text in the status bar and disables
     * CANCEL_FILTER, which setFilterOn enables again.
     */
    protected void setFilterOff()
    {
        getDocumentListPanel().setFilterOff();
        setStatusFilterInfo(mLocalizator.getString("MESSAGE_FILTER_OFF"));
        enableAction(DocumentListAction.CANCEL_FILTER, null, false);
    }

    /**
     * The status text names the active condition.
     */
    protected void setFilterOn(DocumentListFilterCondition condition)
    {
        getDocumentListPanel().setFilterOn(condition);
        setStatusFilterInfo(formatMessage("MESSAGE_FILTER_ON", new Object[] { condition.getName() }));
        enableAction(DocumentListAction.CANCEL_FILTER, null, true);
    }
    
    /**
     * Sets the floatable state of every toolbar built from the layout configuration.
     */
    void applyDetachableToolbarsOption(boolean value)
    {
        for (Iterator iterator = mToolbars.values().iterator(); iterator.hasNext();)
        {
            JToolBar toolbar = (JToolBar)iterator.next();
            toolbar.setFloatable(value);
        }
    }

    /**
     * Printing is delegated to the proxy together with this window's lazily created print device.
     */
    void printDocument(DocumentName documentName, IPreview preview, 
        PrintCommandParameters parameters, boolean showDialog, IProgress progress)
        throws OperationFailedException
    {
        mProxy.print(documentName, preview, parameters, showDialog, getPrintDevice(), progress);
    }

    Graphics2DPrinterDevice getPrintDevice()
    {
        if (mPrintDevice == null)
        {
            mPrintDevice = new Graphics2DPrinterDevice();
        }
        return mPrintDevice;
    }

    void showUIElement(String cuaLabel, boolean show)
    {
        mProxy.showUIElement(cuaLabel, show);
    }
    boolean isUIElementVisible(String cuaLabel)
    {
        return mProxy.isUIElementVisible(cuaLabel);
    }

    void setUIElementProperty(String cuaLabel, String property, Object value)
    {
        mProxy.setUIElementProperty(cuaLabel, property, value);
    }
    String getUIElementLabel(String cuaLabel)
    {
        return mProxy.getUIElementLabel(cuaLabel);
    }

    boolean isFolderTreeFocused()
    {
        return getFolderTreePanel().isFocusOwner();
    }

    boolean isDocumentListFocused()
    {
        boolean focused = getDocumentListPanel().isFocusOwner();
        return focused;
    }

    void resetCua()
    {
        mProxy.resetCua();
    }

    /**
     * Only -2 (bottom) and -1 (top) are handled; any other position is ignored.
     */
    void scrollTo(int position)
    {
        switch (position)
        {
            case -2:
                mDocumentListPanel.scrollToBottom();
                break;
            case -1:
                mDocumentListPanel.scrollToTop();
                break;
        }
    }

    /**
     * Copies the table panel's content when a clipboard can be obtained; without one nothing
     * happens.
     */
    void copyListToClipboard(IDocumentInformation[] data)
    {
        Clipboard clipboard = SwingClipboard.getClipboard(mDocumentListPanel);
        if (clipboard != null)
        {
            mDocumentListPanel.copyToClipboard(clipboard);
        }
    }

    /**
     * Dialog setup factory bound to this window, the UI's widget factory and the UI locale.
     */
    ModelDialogSetupFactory createDialogSetupFactory()
    {
        UI ui = getUI();
        return new SwingModelDialogSetupFactory(this, ui.getWidgetFactory(), ui.getLocale());
    }

    /**
     * Adds the export/import and window menu entries from the proxy to the CUA info list.
     */
    void appendAdditionalCuaInfo(List list)
    {
        mProxy.appendExportImportCuaInfo(list);
        mProxy.appendWindowMenuCuaInfo(list);
    }
    
    void performFocusMenu()
    {
        mProxy.performFocusMainMenu();
    }
    
    /**
     * The popup opens for the table when focus is anywhere inside it, and for the folder tree
     * otherwise.
     */
    void performShowPopupMenu()
    {
        if (SwingUtil.isFocusOwnerInHierarchy(mDocumentListPanel))
        {
            mDocumentListPanel.showPopupMenu();
        }
        else
        {
            mFolderTreePanel.showPopupMenu();
        }
    }

    /**
     * Unknown option names are ignored; a known option receives the value directly.
     */
    void setOptionValue(String option, OptionStorage storage, Object value)
    {
        Option opt = getOptions().getOption(option);
        if (opt != null)
        {
            opt.setValue(value);
        }
    }

    /**
     * Perform drag & drop of documents in list.
     * @param documents the documents (source documents)
     * @param dropFolder target folder, may be null if documents are dropped on document list directly
     * @param actionType the action type, 1 = copy, 2 = move
     * @throws OperationFailedException if operation failed.
     */
    void performDocumentsDropped(IDocumentInformation[] documents,
        final SwingDocumentListTreePanel.FilteredDocumentFolder dropFolder, final int actionType)
        throws OperationFailedException
    {
        // Each document is processed on its own. With several documents a failure asks whether to
        // continue; cancelling throws OperationAbortedException and skips the rest, while a
        // failure of the last document is only reported.
        for (int i = 0; i < documents.length; i++)
        {
            IDocumentInformation document = documents[i];
            
            // perform move operation
            DocumentName docName = document.getName();
            StorageOperationParameters params = 
                new StorageOperationParameters(docName, true,
                    UI.getInstance().getCurrentDocumentPassword(),
                    false, false);

            // Marks the operation as part of a batch when more than one document is dropped,
            // without overwrite-for-all.
            params.setMultipleDocuments(documents.length > 1);
            params.setOverwriteForAll(false);

            // The target name avoids a clash with documents in the target list, as computed by
            // getNextCopyName.
            String targetName = getNextCopyName(docName.getName(), dropFolder, actionType);

            DocumentName targetDocumentName;
            if (dropFolder != null)
            {
                // folder tree drag & drop
                targetDocumentName =
                    new DocumentName(dropFolder.getFolderName(), targetName);
            }
            else
            {
                // drag & drop in document list
                // copy in same folder only
                targetDocumentName =
                    new DocumentName(docName.getFolderName(), targetName);
            }
            try
            {
                IServerSideProvider ssp = getServerSideProvider();
                // Type 1 copies and type 2 renames into the target; any other type does nothing.
                switch(actionType)
                {
                case 1:
                    ssp.copyDocument(docName, params.getPassword(),
                        targetDocumentName, params.isOverwrite());
                    break;
                case 2:
                    ssp.renameDocument(docName, params.getPassword(),
                        targetDocumentName, params.isOverwrite());
                    break;
                }
            } 
            catch (OperationFailedException e)
            {
                // detect possible overwrite
                String message = e.getLocalizedMessage() + "\n"
                    + formatMessage("MESSAGE_CONFIRM_CONTINUE");

                // A continue prompt is only offered while documents remain; for the last one i + 1
                // < length is false.
                if (i + 1 < documents.length)
                {
                    if (!okCancel(message, null, null))
                    {
                        throw new OperationAbortedException(e);
                    }
                }
                else
                {
                    errorMessage(message, null, e.getMessageType());
                }
            }
        }
    }

    /**
     * Get a copy name for the document.    
     * (Format: <prefix> - <document name>,
     * <prefix> (2) - <document name>...)
     * @param documentName the source document name
     * @param targetFolder the target folder; may be null if documents are dropped on document list.
     * @param actionType the action type, 1 = copy, 2 = move
     * @return the copy document name.
     */
    private String getNextCopyName(
        String documentName, SwingDocumentListTreePanel.FilteredDocumentFolder targetFolder, int actionType)
    {
        // Chooses the list to check: the current folder's list for drops on the table, else the
        // target folder's list. Moving into the current folder keeps the name unchanged, so a move
        // there never produces a prefixed name.
        IDocumentFolder currentFolder = getCurrentFolderInformation();
        IDocumentList documentList;

        if (targetFolder == null)
        {
            documentList = currentFolder.getDocumentList();
        }
        else
        {
            // prevent drag & drop overwrite of origin document
            if (actionType == 2
                && targetFolder.equals(currentFolder))
            {
                return documentName;
            }
            documentList = targetFolder.getDocumentList();
        }
        
        // check if document exists already
        if (documentListContainsDocument(documentList, documentName))
        {
            // Numbering starts at 2 and rises until a free name is found. For document Memo, if
            // Memo and <prefix> - Memo exist, the next checks are <prefix> (2) - Memo, then
            // <prefix> (3) - Memo, and the first absent one is returned.
            String prefix = mLocalizator.getString("COPIED_DOCUMENT_PREFIX");
            String newDocumentName = prefix + " - " + documentName;
            int cIndex = 2;
            while (documentListContainsDocument(documentList, newDocumentName))
            {
                newDocumentName = prefix + " (" + cIndex + ") - " + documentName;
                cIndex++;
            }
            return newDocumentName;
        }
        
        // no copy name required if document does not exist
        return documentName;
    }

    /**
     * Compares names case-insensitively for indices below getLoadedDocumentsCount. An unreadable
     * entry is skipped, and an error from the list itself yields false.
     */
    private boolean documentListContainsDocument(IDocumentList documentList, String documentName)
    {
        try
        {
            // search documents in current list
            for (int i = 0; i < documentList.getLoadedDocumentsCount(); i++)
            {
                try
                {
                    IDocumentInformation folderDoc = documentList.getDocument(i);
                    if (folderDoc.getDocumentName().equalsIgnoreCase(documentName))
                    {
                        return true;
                    }
                }
                catch (MTextCommonException e)
                {
                    // ignore, try next document instead
                }
            }
            return false;
        }
        catch (MTextCommonException e)
        {
            // no document list, return false
            return false;
        }
    }

    /**
     * After a procedure runs, the root origins now in the tree are compared with the origins the
     * options require; if the sets differ, the tree is rebuilt. For example, turning on the post
     * box option while the roots hold only physical gives {physical} against {physical, postbox}
     * and triggers refreshFolderTree.
     */
    void procedureExecutionFinished()
    {
        super.procedureExecutionFinished();
        IDocumentFolder[] roots = mFolderTreePanel.getRoots();
        HashSet<FolderOrigin> current = new HashSet();
        // check whether roots have changed or not 
        for (int i = 0; i < roots.length; i++)
        {
            current.add(roots[i].getOrigin());
        }
        HashSet<FolderOrigin> required = new HashSet();
        if (getOptions().isShowPostBox())
        {
            required.add(FolderOrigin.postbox);
        }
        if (getOptions().isShowGroupPostBox())
        {
            required.add(FolderOrigin.groupbox);
        }
        if (getOptions().isShowDocumentFolders())
        {
            required.add(FolderOrigin.physical);
        }
        // The document tree origin is required only if the last computeVisibleRoots found such a
        // root and showed it.
        if (getOptions().isShowDocumentTree() && mDocumentSearchTreeNotEmpty)
        {
            required.add(FolderOrigin.documenttree);
        }
        if (!current.equals(required))
        {
            // folder tree structure must be refreshed
            refreshFolderTree();
        }
    }
    
    /**
     * The proxy tracks the open model dialog; modelDialogClosed clears it whichever dialog is
     * passed.
     */
    void modelDialogOpened(IDialog dialogWindow)
    {
        mProxy.setCurrentModelDialog(dialogWindow);
    }
    
    void modelDialogClosed(IDialog dialogWindow)
    {
        mProxy.setCurrentModelDialog(null);
    }
}
