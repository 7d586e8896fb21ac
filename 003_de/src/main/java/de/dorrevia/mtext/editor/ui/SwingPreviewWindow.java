/*
 * Builds and runs the Swing form of the document preview: a frame or a host container with
 * toolbars read from the preview layout configuration, a main menu, a status bar, and a center
 * grid with one or two preview panels. The constructor creates both panels and registers every
 * preview action with the window proxy. createUI then lays out the container and wires menus,
 * shortcuts, listeners and toggle states to those actions. User input goes through
 * safePerformAction, which calls performAction, turns failures into error messages and hands focus
 * back to the left panel's device. Cursor, size, CUA items and action visibility are mostly passed
 * on to the proxy, while ruler and color settings go to both panels. dispose nulls the proxy and
 * the listener collector, so any call that uses them must come before it.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.client.MTextClient;
import de.dorrevia.mtext.api.databinding.ScriptEvalException;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.editor.device.CursorShape;
import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.IDialog;
import de.dorrevia.mtext.editor.device.IWindow;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.device.PrinterDevice;
import de.dorrevia.mtext.editor.device.swing.SwingUIDialog;
import de.dorrevia.mtext.editor.model.IPreview;
import de.dorrevia.mtext.editor.model.IPreviewDocument;
import de.dorrevia.mtext.editor.model.ModelDialogSetupFactory;
import de.dorrevia.mtext.editor.ui.dialog.SwingDialogFactory;
import de.dorrevia.mtext.editor.view.IPreviewView;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.escapers.FilenameEscaper;
import de.dorrevia.mtext.util.options.Option;
import de.dorrevia.mtext.util.options.OptionStorage;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.RootPaneContainer;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * UI implementation of the preview window for AWT/Swing UIs. The left preview panel always shows
 * the current page; the right one is added while the two-page view is on.
 */
public class SwingPreviewWindow extends PreviewWindow implements ISwingEditorWindow
{
    /**
     * The CUA map of the preview actions, see PreviewCuaMap.
     */
    private static final int CUA_MAP_ID = 1;

    /**
     * Resolves this window's strings from the preview component resource. It is shared with every
     * UI factory created here and with the page field tooltip.
     */
    private final SwingLocalizator mLocalizator;

    /**
     * Holds the actions, UI factories, main pane and menus, and answers most window queries. It is
     * not final because dispose sets it to null; after that, every method that delegates here
     * throws a NullPointerException.
     */
    private SwingWindowProxy mProxy;

    /**
     * Records the listeners attached through its setup methods, so that dispose can release them
     * together. It is set to null in dispose.
     */
    private SwingListenerCollector mListeners = new SwingListenerCollector();

    /**
     * A single instance shared by every toolbar created in createUI and by every factory built in
     * installActions.
     */
    private final ComponentListener mHideToolbarListener = SwingWindowProxy.createHideToolbarListener();

    /**
     * Toolbars created from the layout file, switched floatable as a group.
     */
    private final HashMap<ToolbarEnum, JToolBar> mToolbars = new HashMap<ToolbarEnum, JToolBar>();

    /**
     * Created lazily by getButtonFactory, which first runs inside installActions after mProxy
     * exists. All plain button actions share this instance.
     */
    private UIFactory mButtonFactory;

    /**
     * Left (index 0) and right (index 1) half of the preview.
     */
    private final SwingPreviewPanel[] mPanels = new SwingPreviewPanel[2];

    /**
     * GridLayout(1, 0) means one row with any number of columns. Adding the right panel therefore
     * splits the width into two equal halves.
     */
    private final JPanel mMainPanel = new JPanel(new GridLayout(1, 0));

    /**
     * The arguments are value 1, minimum 1, maximum 1 and step 1. The model holds a 1-based page
     * number, and setGotoPageModel raises the maximum once the page count is known.
     */
    private final SpinnerNumberModel mGotoPageModel = new SpinnerNumberModel(1, 1, 1, 1);

    /**
     * Set while the page field is updated from the preview, so its change is not taken as a
     * GOTO_PAGE request.
     */
    private boolean mUpdatingGotoPage;

    /**
     * The zoom option needs the visible size of the device, so it is applied once the device is
     * first laid out.
     */
    private boolean mZoomOptionApplied;

    /**
     * Create a new preview window.
     *
     * @param ui user interface factory.
     * @param userInformation the user information.
     * @param client the MText client.
     */
    public SwingPreviewWindow(UI ui, DocumentUserInformationProvider userInformation, MTextClient client)
    {
        // super must run first, so the dialog factory is built inline from the UI's widget factory
        // and help system before any field of this class is set.
        super(new SwingDialogFactory(ui.getWidgetFactory(), ui.getHelpSystem()), ui, userInformation, client);
        mLocalizator = SwingLocalizator.getLocalizator(PreviewComponentResource.class.getName());
        // The proxy gets this window and the options from the superclass. It must exist before
        // installActions, because installActions registers every action with it.
        mProxy = new SwingWindowProxy(this, mLocalizator, getOptions());
        // The panels exist before setPreview, which reads their devices and scrollbars.
        mPanels[0] = new SwingPreviewPanel(this, getScrollbarTarget(false), false);
        // Both panels are built now, but only the left one goes into the grid. The right one is
        // added and removed by setDoublePage.
        mPanels[1] = new SwingPreviewPanel(this, getScrollbarTarget(true), true);
        mMainPanel.add(mPanels[0]);
        // This runs after the proxy is created, because getButtonFactory and installAction both
        // use mProxy.
        installActions();
        // The stored ruler options are applied to both panels, and the toggle actions are marked
        // selected to match. Colors are applied the same way, with no repaint while there is no
        // preview view yet.
        setRulersVisible(getOptions().isShowRulers());
        setRulerUnitInch(getOptions().isRulerUnitInch());
        updateColorOptions();
    }

    /**
     * Tears the window down; no method that goes through the proxy may be called afterwards.
     */
    @Override
    void dispose() throws OperationFailedException
    {
        closing();

        // The UI is fetched before super.dispose and used afterwards to unregister this window
        // from the proxy.
        SwingUI swingUi = (SwingUI) getUI();

        super.dispose();
        // findParentForm goes through mProxy, so it must run here, before mProxy is set to null
        // below.
        Container container = findParentForm();
        mProxy.unregisterSwingWindow(swingUi);

        if (container instanceof RootPaneContainer)
        {
            // deactivate menubar before it is disposed in window.dispose() below
            ((RootPaneContainer) container).getRootPane().setJMenuBar(null);
        }
        // Only a frame this window created itself is hidden and disposed.
        if (!isExternalFrame() && container instanceof Window)
        {
            // Only a frame this window owns is hidden and then released. A host container is left
            // to its owner.
            container.setVisible(false);
            ((Window) container).dispose();
        }

        // The listener collector is released after the window. Nulling both fields means any later
        // delegating call fails at once instead of acting on freed components.
        mListeners.dispose();
        mListeners = null;
        mProxy = null;

        // A host container outlives this window, so it is only repainted.
        if (isExternalFrame() && container != null)
        {
            container.repaint();
        }
    }

    /**
     * Returns the same instance on every call after the first.
     */
    private UIFactory getButtonFactory()
    {
        if (mButtonFactory == null)
        {
            mButtonFactory = new UIButtonFactory(mLocalizator, mProxy, mListeners, mHideToolbarListener, CUA_MAP_ID);
        }
        return mButtonFactory;
    }

    /**
     * Stores the factory under the action in the proxy's factory map, then registers the action
     * with its parameter and optional keystroke.
     */
    private void installAction(PreviewAction action, Object parameter, KeyStroke key, UIFactory uiFactory)
    {
        mProxy.getUIFactories().put(action, uiFactory);
        mProxy.installAction(action, parameter, key);
    }

    /**
     * Shorthand for an action with no parameter, no keystroke and the shared button factory.
     */
    private void installAction(PreviewAction action)
    {
        installAction(action, null, null, getButtonFactory());
    }

    /**
     * Install all actions used for the user interface.
     */
    private void installActions()
    {
        // navigation
        installAction(PreviewAction.FIRST_PAGE, null, KeyStroke.getKeyStroke(KeyEvent.VK_HOME,
            InputEvent.CTRL_DOWN_MASK, false), getButtonFactory());
        // Plain Home and End without Ctrl are bound later, in setupShortcutActions, to SCROLL_TOP
        // and SCROLL_BOTTOM on the device.
        installAction(PreviewAction.PREV_PAGE);
        installAction(PreviewAction.NEXT_PAGE);
        installAction(PreviewAction.LAST_PAGE, null, KeyStroke.getKeyStroke(KeyEvent.VK_END,
            InputEvent.CTRL_DOWN_MASK, false), getButtonFactory());
        // The page field comes from a spinner factory that wraps the one spinner built here. Its
        // value is therefore always mGotoPageModel.
        installAction(PreviewAction.GOTO_PAGE, null, null, new UISpinnerFactory(mLocalizator, mProxy, mListeners,
            mHideToolbarListener, CUA_MAP_ID, createGotoPageSpinner()));
        installAction(PreviewAction.PREVIOUS_DOCUMENT);
        installAction(PreviewAction.NEXT_DOCUMENT);

        // file menu
        installAction(PreviewAction.EXIT, null, KeyStroke.getKeyStroke(KeyEvent.VK_F4,
            InputEvent.ALT_DOWN_MASK, false), getButtonFactory());
        // Ctrl+F4 closes this preview, while Alt+F4 above is bound to EXIT.
        installAction(PreviewAction.CLOSE, null, KeyStroke.getKeyStroke(KeyEvent.VK_F4,
            InputEvent.CTRL_DOWN_MASK, false), getButtonFactory());
        installAction(PreviewAction.PRINT);
        installAction(PreviewAction.PRINT_DIALOG, null, KeyStroke.getKeyStroke(KeyEvent.VK_P,
            InputEvent.CTRL_DOWN_MASK, false), getButtonFactory());
        installAction(PreviewAction.EXPORT);
        installAction(PreviewAction.SAVE_OPTIONS);
        installAction(PreviewAction.CONFIGURATION_DIALOG);
        installAction(PreviewAction.SHOW_DOCUMENT_LIST);

        // the remote prints read their parameters from the "ExtraParameter" value of the
        // triggering component
        mProxy.getUIFactories().put(PreviewAction.PRINT_REMOTE, getButtonFactory());
        // This action is set up by hand instead of through installAction. At click time it reads
        // the "ExtraParameter" value of the triggering component and parses it into print
        // parameters, so several components can share the action with different settings.
        mProxy.setupAction(PreviewAction.PRINT_REMOTE, mProxy.new SimpleAction(PreviewAction.PRINT_REMOTE, null)
        {
            private static final long serialVersionUID = 5043389717384906452L;

            public void actionPerformed(java.awt.event.ActionEvent e)
            {
                String extraParameter = (String) getComponentDependentValue(e.getSource(), "ExtraParameter");
                safePerformAction(mAction, extractPrintRemoteCommandParameters(extraParameter));
            }
        });
        // Without server-side support, remote printing is hidden on all components, but it stays
        // registered.
        if (!isServerSideSupport())
        {
            showAction(PreviewAction.PRINT_REMOTE, null, ActionDependentComponents.ALL, false);
        }
        mProxy.getUIFactories().put(PreviewAction.PRINT_LOCAL_OMS, getButtonFactory());
        // Works like PRINT_REMOTE, with its own parameter parser. It is never hidden here.
        mProxy.setupAction(PreviewAction.PRINT_LOCAL_OMS, mProxy.new SimpleAction(PreviewAction.PRINT_LOCAL_OMS,
            null)
        {
            private static final long serialVersionUID = -2286377707232700384L;

            public void actionPerformed(java.awt.event.ActionEvent e)
            {
                String extraParameter = (String) getComponentDependentValue(e.getSource(), "ExtraParameter");
                safePerformAction(mAction, extractPrintLocalOmsCommandParameters(extraParameter));
            }
        });

        // edit menu
        installAction(PreviewAction.SEARCH_DIALOG, null, KeyStroke.getKeyStroke(KeyEvent.VK_F,
            InputEvent.CTRL_DOWN_MASK, false), getButtonFactory());
        installAction(PreviewAction.SEARCH_AGAIN, null, KeyStroke.getKeyStroke(KeyEvent.VK_G,
            InputEvent.CTRL_DOWN_MASK, false), getButtonFactory());

        // view menu
        installAction(PreviewAction.ZOOM_IN);
        installAction(PreviewAction.ZOOM_OUT);
        installAction(PreviewAction.ZOOM100);
        installAction(PreviewAction.ZOOM_PAGE_WIDTH);
        installAction(PreviewAction.ZOOM_PAGE_HEIGHT);
        // The three toggles use toggle-button factories so that their selected state can be shown.
        // createUI and the setters below set that state through selectAction.
        installAction(PreviewAction.TOGGLE_DOUBLE_PAGE, null, null, new UIToggleButtonFactory(mLocalizator, mProxy,
            mListeners, mHideToolbarListener, CUA_MAP_ID));
        installAction(PreviewAction.TOGGLE_RULERS, null, null, new UIToggleButtonFactory(mLocalizator, mProxy,
            mListeners, mHideToolbarListener, CUA_MAP_ID));
        installAction(PreviewAction.TOGGLE_RULER_UNIT, null, null, new UIToggleButtonFactory(mLocalizator,
            mProxy, mListeners, mHideToolbarListener, CUA_MAP_ID));

        // help menu
        installAction(PreviewAction.HELP, null, KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0, false),
            getButtonFactory());
        installAction(PreviewAction.ABOUT);
        installAction(PreviewAction.CUA_INFO_DIALOG);
        installAction(PreviewAction.ACTIVE_HELP);

        // scrolling, used by the keyboard shortcuts of the preview panel
        installAction(PreviewAction.SCROLL_UP, Boolean.FALSE, null, getButtonFactory());
        // Each arrow scroll action gets Boolean.FALSE as its parameter, the same value
        // setupShortcutActions passes when it binds the arrow keys.
        installAction(PreviewAction.SCROLL_DOWN, Boolean.FALSE, null, getButtonFactory());
        installAction(PreviewAction.SCROLL_LEFT, Boolean.FALSE, null, getButtonFactory());
        installAction(PreviewAction.SCROLL_RIGHT, Boolean.FALSE, null, getButtonFactory());
        installAction(PreviewAction.SCROLL_PAGE_UP);
        installAction(PreviewAction.SCROLL_PAGE_DOWN);
        installAction(PreviewAction.SCROLL_TOP);
        installAction(PreviewAction.SCROLL_BOTTOM);

        // procedures
        for (int i = 0; i < DefaultProcedureActionData.APP_TOOLBAR_ACTIONS.length; i++)
        {
            // Each application toolbar slot gets its own copy of the procedure data, or null for
            // an empty slot. The loop runs over APP_TOOLBAR_ACTIONS but reads
            // APP_TOOLBAR_ACTION_DATA, so the data array must be at least as long.
            ExecuteProcedureActionData data = DefaultProcedureActionData.APP_TOOLBAR_ACTION_DATA[i];
            installAction(PreviewAction.EXECPROC, data == null ? null : data.clone(), null, getButtonFactory());
        }
        for (int i = 0; i < DefaultProcedureActionData.PF_KEYS_ACTIONS.length; i++)
        {
            ExecuteProcedureActionData data = DefaultProcedureActionData.PF_KEYS_ACTION_DATA[i];
            // The same copied parameter object is registered as the action parameter and in the
            // CUA map under the PF key label at the same index.
            Object parameter = data == null ? null : data.clone();
            installAction(PreviewAction.EXECPROC, parameter, null, getButtonFactory());
            PreviewCuaMap.add(DefaultProcedureActionData.PF_KEYS_LABELS[i], PreviewAction.EXECPROC, parameter);
        }

        // actions for CUA but not used in UI
        installAction(PreviewAction.FOCUS_MENU);
        installAction(PreviewAction.OPEN_POPUP_MENU);
    }

    /**
     * The spinner is three toolbar buttons wide and one high. A change to its model sends
     * GOTO_PAGE with the 1-based number, unless setGotoPageModel is the code changing it.
     */
    private JSpinner createGotoPageSpinner()
    {
        JSpinner spinner = new JSpinner(mGotoPageModel);
        spinner.setToolTipText(mLocalizator.getString(PreviewComponentResource.GOTO_FIELD_HINT));
        spinner.setMaximumSize(new Dimension(SwingUtil.getDimToolbutton().width * 3,
            SwingUtil.getDimToolbutton().height));
        mGotoPageModel.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                if (!mUpdatingGotoPage)
                {
                    // The value goes on as shown. Typing 3 requests page 3, the third page, and it
                    // is not converted to 0-based here.
                    safePerformAction(PreviewAction.GOTO_PAGE, mGotoPageModel.getNumber().intValue());
                }
            }
        });
        return spinner;
    }

    private void setupShortcutActions()
    {
        // Shortcuts are bound only on the left panel's device, which is also the component
        // requestFocus targets.
        JComponent device = mPanels[0].getDevice();
        mProxy.installShortcut(device, PreviewAction.SCROLL_UP, Boolean.FALSE,
            KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0, false));
        mProxy.installShortcut(device, PreviewAction.SCROLL_DOWN, Boolean.FALSE,
            KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0, false));
        mProxy.installShortcut(device, PreviewAction.SCROLL_LEFT, Boolean.FALSE,
            KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0, false));
        mProxy.installShortcut(device, PreviewAction.SCROLL_RIGHT, Boolean.FALSE,
            KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0, false));
        mProxy.installShortcut(device, PreviewAction.SCROLL_PAGE_UP,
            KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0, false));
        mProxy.installShortcut(device, PreviewAction.SCROLL_PAGE_DOWN,
            KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0, false));
        mProxy.installShortcut(device, PreviewAction.SCROLL_TOP,
            KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0, false));
        mProxy.installShortcut(device, PreviewAction.SCROLL_BOTTOM,
            KeyStroke.getKeyStroke(KeyEvent.VK_END, 0, false));
        // function keys run the PF procedures: F1 - F12, shift + F1 - F12
        for (int i = 0; i < DefaultProcedureActionData.PF_KEYS_ACTIONS.length; i++)
        {
            // For example, i = 0 gives F1 with no modifier, i = 11 gives F12, i = 12 gives
            // Shift+F1 and i = 23 gives Shift+F12.
            int mask = i < 12 ? 0 : InputEvent.SHIFT_DOWN_MASK;
            int key = KeyEvent.VK_F1 + (i < 12 ? i : i - 12);
            KeyStroke keyStroke = KeyStroke.getKeyStroke(key, mask, false);
            // F1 stays the help key
            if (!mProxy.isShortcutInUse(device, keyStroke))
            {
                mProxy.installShortcut(device, PreviewAction.EXECPROC,
                    DefaultProcedureActionData.PF_KEYS_ACTION_DATA[i], keyStroke);
            }
        }
    }

    /**
     * One popup instance is shared by both panels. Each entry is added only if the proxy has a
     * Swing action for it, and each added entry is also recorded in the CUA map under its label.
     */
    private void setupPopupMenu()
    {
        SwingPopupMenu popup = new SwingPopupMenu();
        addPopupMenuItem(PreviewAction.PRINT_DIALOG, "PRINT", popup);
        popup.addSeparator();
        addPopupMenuItem(PreviewAction.FIRST_PAGE, "FIRSTPAGE", popup);
        addPopupMenuItem(PreviewAction.PREV_PAGE, "PREVPAGE", popup);
        addPopupMenuItem(PreviewAction.NEXT_PAGE, "NEXTPAGE", popup);
        addPopupMenuItem(PreviewAction.LAST_PAGE, "LASTPAGE", popup);
        popup.addSeparator();
        addPopupMenuItem(PreviewAction.ZOOM_IN, "ZOOMIN", popup);
        addPopupMenuItem(PreviewAction.ZOOM_OUT, "ZOOMOUT", popup);
        addPopupMenuItem(PreviewAction.ZOOM100, "ZOOM100", popup);
        addPopupMenuItem(PreviewAction.CLOSE, "CLOSE", popup);
        mPanels[0].setPopupMenu(popup);
        mPanels[1].setPopupMenu(popup);
    }

    private void addPopupMenuItem(PreviewAction action, String cuaLabel, SwingPopupMenu popup)
    {
        javax.swing.Action swingAction = mProxy.getAction(action);
        if (swingAction != null)
        {
            popup.add(SwingUtil.setupMenuItem(mListeners, swingAction, ActionDependentComponents.POPUPS));
            PreviewCuaMap.addPopupMenu(cuaLabel, action);
        }
    }

    /**
     * Create the user interface of the preview window.
     *
     * @param container the container to fill, or null to show the preview in its own frame
     * @return the filled container
     */
    RootPaneContainer createUI(RootPaneContainer container)
    {
        // A null container means this window creates and owns a frame. Any other container marks
        // the window as external, which decides how dispose and updateWindowSizeOptions behave.
        JFrame frame = null;
        if (container == null)
        {
            frame = new JFrame();
            container = frame;
        }
        else
        {
            setExternalFrame(true);
        }
        Container pane = container.getContentPane();
        // The content pane's layout is replaced, including that of a host container.
        pane.setLayout(new BorderLayout());

        // This outer bar is fixed and stacks the toolbar rows vertically. getToolbar returns the
        // row bar for each configured row number.
        JToolBar mainToolbarPanel = new JToolBar();
        mainToolbarPanel.setFloatable(false);
        mainToolbarPanel.setLayout(new BoxLayout(mainToolbarPanel, BoxLayout.Y_AXIS));
        mProxy.setMainPane(pane);
        mProxy.addToMainPane(mainToolbarPanel, BorderLayout.NORTH);

        UIConfiguration uiconf = null;
        try
        {
            // Each configured toolbar is built by setupToolbar, which is given mToolbars, and is
            // put into its row. The row gets the detach listener, and the toolbar itself gets the
            // hide listener.
            uiconf = mProxy.getUIConfiguration(UIConfiguration.PREVIEW_CONFIGURATION_XML);
            ContainerListener detachToolbarListener = SwingWindowProxy.createDetachToolbarListener();
            for (Iterator<UIToolbar> iterator = uiconf.getToolbars().iterator(); iterator.hasNext();)
            {
                UIToolbar uiToolbar = iterator.next();
                JToolBar parentToolbar = mProxy.getToolbar(uiToolbar.getRow(), mainToolbarPanel);
                mListeners.setupContainerListener(parentToolbar, detachToolbarListener);
                JToolBar toolbar = mProxy.setupToolbar(mToolbars, uiToolbar);
                mListeners.setupComponentListener(toolbar, mHideToolbarListener);
                parentToolbar.add(toolbar);
            }
        }
        catch (UIConfigurationException ex)
        {
            Debug.message("Unable to setup user interface. Reason: " + ex.getMessage(), 2);
            // On a configuration error the problem is logged at level 2 and an empty configuration
            // is used for the menu. Toolbars added before the failure stay in place.
            uiconf = new UIConfiguration();
        }

        PreviewOptions options = getOptions();
        // The stored position is checked against the available screens before it is used.
        Point windowPosition = getUI().findAvailableScreenPosition(options.getWindowPosition());
        if (frame != null)
        {
            // Only an owned frame is registered with the proxy, and dispose unregisters it.
            mProxy.registerSwingWindow(frame);
        }
        container.getRootPane().setJMenuBar(mProxy.setupMainMenu(uiconf));

        // Applies to owned frames and to host windows. Closing runs CLOSE through the error
        // boundary, and activation moves focus to the device.
        if (container instanceof Window)
        {
            mListeners.setupWindowListener((Window) container, new WindowAdapter()
            {
                public void windowClosing(WindowEvent e)
                {
                    safePerformAction(PreviewAction.CLOSE, null);
                }

                public void windowActivated(WindowEvent e)
                {
                    requestFocus();
                }
            });
        }
        if (frame != null)
        {
            // The application icon is set only on an owned frame, and only if one is found.
            ImageIcon icon = SwingUtil.getApplicationIcon(getMTextClient());
            if (icon != null)
            {
                frame.setIconImage(icon.getImage());
            }
        }

        mProxy.addToMainPane(mMainPanel, BorderLayout.CENTER);
        SwingUIDialog.configure(pane, getDialogFactory().getDialogConfiguration());

        // status bar
        JPanel statusPanel = new JPanel();
        // The status bar is at least 24 pixels high, or the minimal label height if that is
        // larger. The width of 100 is stretched by the SOUTH slot of BorderLayout.
        statusPanel.setPreferredSize(new Dimension(100, Math.max(24,
            SwingUtil.getMinimalPanelHeight(SwingUtil.ControlType.LABEL))));
        statusPanel.setLayout(new BorderLayout());
        setStatusBar(new SwingPreviewStatusBar(statusPanel));
        mProxy.addToMainPane(statusPanel, BorderLayout.SOUTH);

        if (frame != null)
        {
            // The stored size is used only if both parts are positive. With 800 by 600 the main
            // panel gets that preferred size, pack runs, and the frame is set to exactly 800 by
            // 600. With 0 by 0 the frame is only packed.
            Point p = options.getWindowSize();
            if (p.getX() > 0 && p.getY() > 0)
            {
                mMainPanel.setPreferredSize(new Dimension(p.getX(), p.getY()));
                frame.pack();
                frame.setSize(new Dimension(p.getX(), p.getY()));
            }
            else
            {
                frame.pack();
            }
            // The window listener above is then the only path for closing, through the CLOSE
            // action.
            frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            SwingUtil.setInitialFrameLocation(frame, windowPosition);
            frame.setExtendedState(options.isWindowMaximized() ? Frame.MAXIMIZED_BOTH : Frame.NORMAL);
        }
        container.getRootPane().setRequestFocusEnabled(false);

        // These steps need the panels, the popup actions and the proxy actions, which all exist by
        // now. The toggles are then selected to reflect the state the panels already hold.
        setupPopupMenu();
        applyDetachableToolbarsOption(getUI().internalGetUIOptions().isDetachableToolbars());
        setupShortcutActions();
        mProxy.setupPrintButtonHint(PreviewAction.PRINT, PreviewAction.PRINT_DIALOG);
        selectAction(PreviewAction.TOGGLE_RULERS, null, isRulersVisible());
        selectAction(PreviewAction.TOGGLE_RULER_UNIT, null, isRulerUnitInch());
        selectAction(PreviewAction.TOGGLE_DOUBLE_PAGE, null, isDoublePage());
        updateActions();
        // Captions are set only once a preview view exists. Otherwise the later page updates set
        // them.
        if (getPreviewView() != null)
        {
            updateCaptions(getPreviewView().getDocumentAtPage(getCurrentPage()),
                getCurrentPage(), getPageCount());
        }
        mProxy.markDefaultActionProperties();

        // The zoom option is applied on the first resize after a preview view exists, and only
        // once. Every resize, including that first one, updates the scrollbars.
        mListeners.setupComponentListener(mPanels[0].getDevice(), new ComponentAdapter()
        {
            public void componentResized(ComponentEvent e)
            {
                if (!mZoomOptionApplied && getPreviewView() != null)
                {
                    mZoomOptionApplied = true;
                    applyZoomOption();
                }
                updateScrollbars();
            }
        });
        if (container instanceof Component)
        {
            // Each resize of the container saves the window size. updateWindowSizeOptions does
            // nothing for an external container.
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
     * The right half is shown only in the two-page view.
     */
    @Override
    void setDoublePage(boolean doublePage)
    {
        // The parent checks make repeated calls harmless: the right panel is never added twice or
        // removed when it is absent. revalidate lays out the grid again with one or two columns.
        if (doublePage && mPanels[1].getParent() == null)
        {
            mMainPanel.add(mPanels[1]);
        }
        else if (!doublePage && mPanels[1].getParent() != null)
        {
            mMainPanel.remove(mPanels[1]);
        }
        mMainPanel.revalidate();
        super.setDoublePage(doublePage);
    }

    /**
     * Central error boundary for UI-triggered actions: no exception leaves this method.
     */
    public void safePerformAction(AbstractUIAction action, Object parameter)
    {
        // The cast means any action that is not a PreviewAction throws ClassCastException. The
        // general catch below reports it like any other failure.
        try
        {
            performAction((PreviewAction) action, parameter);
        }
        catch (OperationFailedException ex)
        {
            // A failure with isShowError false is swallowed without a message or log entry.
            if (ex.isShowError())
            {
                // Log level 0 gives a full report and walks to the innermost cause. If that cause
                // is a script evaluation error, all of its collected errors are shown. Otherwise
                // the failure's own message is shown.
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
                    Debug.message("Operation failed. Reason: " + ex.getLocalizedMessage(), 3);
                    errorMessage(ex.getLocalizedMessage(), "unknownerror.htm", ex.getMessageType());
                }
            }
        }
        catch (Exception ex)
        {
            // Any other exception is logged and offered to the global error report handler. A
            // plain message appears only if there is no handler or the handler declines it.
            Debug.reportException("Operation failed.", ex);
            ErrorReportHandler errorReportHandler = DocumentListWindow.getErrorReportHandler();
            if (errorReportHandler == null || !errorReportHandler.handleErrorReport(ex))
            {
                errorMessage(ex.toString(), "unknownerror.htm");
            }
        }
        // This runs after success and after failure alike. Focus returns to the device unless the
        // window is closing or a menu path is still open.
        if (!isClosing())
        {
            // test to prevent animation of selected menu after dialog close
            MenuElement[] selectedMenu = MenuSelectionManager.defaultManager().getSelectedPath();
            if (selectedMenu.length == 0)
            {
                requestFocus();
            }
        }
    }

    public AbstractUIAction getActionFromName(String actionId)
    {
        return PreviewAction.fromName(actionId);
    }

    public Container findParentForm()
    {
        // Walks up from the main panel through the proxy, so it needs mProxy and must not be
        // called after dispose.
        return mProxy.findParentForm(mMainPanel);
    }

    @Override
    public String getWindowName()
    {
        DocumentName name = getDocumentName();
        // An unnamed document is formatted with an empty name.
        return formatMessage("MENU_WINDOW_FORMAT", new Object[] { name == null ? "" : name.getName() });
    }

    @Override
    public void setFocus()
    {
        mProxy.setFocus();
    }

    @Override
    public void close(boolean showDialog) throws OperationFailedException
    {
        // showDialog is not used. Unlike safePerformAction, any failure of CLOSE reaches the
        // caller.
        performAction(PreviewAction.CLOSE, null);
    }

    @Override
    public CursorShape getCursor()
    {
        return mProxy.getCursor();
    }

    @Override
    public void setCursor(CursorShape cursor)
    {
        mProxy.setCursor(cursor);
    }

    @Override
    public Point getLocation()
    {
        return mProxy.getLocation();
    }

    @Override
    public Point getSize()
    {
        return mProxy.getSize();
    }

    @Override
    public IWindow getWindow()
    {
        return mProxy.getWindow();
    }

    @Override
    protected GraphicsConfiguration getActiveScreen()
    {
        return mProxy.getActiveScreen();
    }

    @Override
    void setGotoPageModel(int currentPage, int pageCount)
    {
        // setMaximum and setValue fire change events, and the flag keeps them from being taken as
        // page requests. The finally block clears it even if a setter throws. For example, 0-based
        // page 4 of 10 gives maximum 10 and value 5, and a page count of 0 gives maximum 1 and
        // value 1.
        mUpdatingGotoPage = true;
        try
        {
            mGotoPageModel.setMaximum(Math.max(pageCount, 1));
            mGotoPageModel.setValue(Math.min(Math.max(currentPage + 1, 1), Math.max(pageCount, 1)));
        }
        finally
        {
            mUpdatingGotoPage = false;
        }
    }

    @Override
    ExportFileInformation showExportFileDialog()
    {
        // A save chooser offers the configured export formats, with the default one preselected.
        // The escaped document name is suggested as the file name.
        SwingWindowProxy.FileChooserDialog dlg = mProxy.getFileChooser(this, JFileChooser.SAVE_DIALOG,
            getConfiguredExportFormats(false), getDefaultExportFormat(), null);
        DocumentName name = getDocumentName();
        if (name != null)
        {
            dlg.setSelectedFile(new File(FilenameEscaper.escape(name.getName())));
        }
        if (dlg.showSaveDialog(findParentForm()) == JFileChooser.APPROVE_OPTION)
        {
            // The selected filter is cast to FileFilterImpl, so the chooser's filters must be of
            // that type. The chosen format becomes the new default, and cancelling returns null.
            ExportFileFormat format = ((FileFilterImpl) dlg.getFileFilter()).getFileFormat();
            setDefaultExportFormat(format);
            return new ExportFileInformation(dlg.getSelectedFile(), format, dlg.getPages());
        }
        return null;
    }

    @Override
    void performFocusMenu()
    {
        mProxy.performFocusMainMenu();
    }

    @Override
    void performShowPopupMenu()
    {
        // The popup always opens from the left panel.
        mPanels[0].showPopupMenu();
    }

    @Override
    void setRulerUnitInch(boolean rulerUnitInch)
    {
        // Both panels get the same unit. The getter below reads it back from the left panel only.
        mPanels[0].setRulersUnitInch(rulerUnitInch);
        mPanels[1].setRulersUnitInch(rulerUnitInch);
        selectAction(PreviewAction.TOGGLE_RULER_UNIT, null, rulerUnitInch);
    }

    @Override
    boolean isRulerUnitInch()
    {
        return mPanels[0].isRulerUnitInch();
    }

    @Override
    void setRulersVisible(boolean show)
    {
        // Both panels get the same visibility, and the getter reads the left panel.
        mPanels[0].setRulersVisible(show);
        mPanels[1].setRulersVisible(show);
        selectAction(PreviewAction.TOGGLE_RULERS, null, show);
    }

    @Override
    boolean isRulersVisible()
    {
        return mPanels[0].isRulersVisible();
    }

    @Override
    void appendAdditionalCuaInfo(List list)
    {
        mProxy.appendExportImportCuaInfo(list);
        mProxy.appendWindowMenuCuaInfo(list);
    }

    @Override
    void updateOptions()
    {
        PreviewOptions options = getOptions();
        // The stored options take the current state of the left panel, then the window size.
        options.setShowRulers(isRulersVisible());
        options.setRulerUnitInch(isRulerUnitInch());
        updateWindowSizeOptions(options);
    }

    /**
     * Size and position are stored only in the NORMAL state, so maximizing does not overwrite the
     * restore bounds.
     */
    private void updateWindowSizeOptions(PreviewOptions options)
    {
        // Only an owned Frame is saved. With a maximized frame the size and position keep their
        // last normal values, and only the maximized flag is set to true.
        Container owner = findParentForm();
        if (owner instanceof Frame && !isExternalFrame())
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

    @Override
    void updateColorOptions()
    {
        // Both halves get the same background. A repaint happens only once a preview view exists.
        mPanels[0].setDeviceBackgroundColor(getOptions().getColorPreviewBackground());
        mPanels[1].setDeviceBackgroundColor(getOptions().getColorPreviewBackground());
        if (getPreviewView() != null)
        {
            repaint();
        }
    }

    @Override
    Device getDevice(boolean alternative)
    {
        // alternative selects the right panel at index 1, and false selects the left one at index
        // 0.
        return mPanels[alternative ? 1 : 0].getDevice();
    }

    /**
     * A new device each time, because printing disposes it.
     */
    @Override
    PrinterDevice getPrinterDevice()
    {
        // No printer device is cached, so each print gets a fresh one.
        return new Graphics2DPrinterDevice();
    }

    @Override
    void enableAction(PreviewAction action, Object parameter, boolean enabled)
    {
        mProxy.enableAction(action, parameter, enabled);
    }

    @Override
    void selectAction(PreviewAction action, Object parameter, boolean select)
    {
        mProxy.selectAction(action, parameter, select);
    }

    @Override
    AbstractScrollBar getHScrollbar(boolean alternative)
    {
        return mPanels[alternative ? 1 : 0].getHScrollbar();
    }

    @Override
    AbstractScrollBar getVScrollbar(boolean alternative)
    {
        return mPanels[alternative ? 1 : 0].getVScrollbar();
    }

    /**
     * Shows document, page and page count in the caption and the current page in the page field.
     */
    @Override
    void updateCaptions(IPreviewDocument document, int currentPage, int pageCount)
    {
        // The name comes from the page's document if it has one, else from this window's document
        // name, else it is empty. For page index 0 of 5 the title gets the name, 1 and 5.
        String name = document != null && document.getName() != null ? document.getName()
            : getDocumentName() == null ? "" : getDocumentName().getName();
        setCaption(formatMessage("WINDOW_TITLE", new Object[] { name, Integer.valueOf(currentPage + 1),
            Integer.valueOf(pageCount) }));
        setGotoPageModel(currentPage, pageCount);
        // The page field is synced before the proxy refreshes the Swing window.
        mProxy.updateSwingWindow();
    }

    @Override
    void updateRulerSizes(boolean alternative, int[] pageWidths, int pageOffsetX, int[] pageHeights,
        int pageOffsetY)
    {
        // Ruler sizes go to the panel chosen by alternative. The other panel keeps its own sizes.
        mPanels[alternative ? 1 : 0].updateRulerSizes(pageWidths, pageOffsetX, pageHeights, pageOffsetY);
    }

    @Override
    void print(DocumentName docName, IPreview preview, IPreviewView pageContainer,
        PrintCommandParameters parameters, boolean showDialog, PrinterDevice printerDevice, IProgress progress)
        throws OperationFailedException
    {
        mProxy.print(docName, preview, pageContainer, parameters, showDialog, printerDevice, progress);
    }

    @Override
    void applyDetachableToolbarsOption(boolean value)
    {
        // Only the layout-file toolbars in mToolbars are switched. The outer stacking bar stays
        // fixed.
        for (JToolBar toolbar : mToolbars.values())
        {
            toolbar.setFloatable(value);
        }
    }

    /**
     * Deferred so the request runs after the current event, e.g. after a dialog has closed.
     */
    @Override
    public void requestFocus()
    {
        EventQueue.invokeLater(new Runnable()
        {
            public void run()
            {
                // Targets the left panel's device, where the keyboard shortcuts are bound.
                mPanels[0].getDevice().requestFocusInWindow();
            }
        });
    }

    @Override
    Localizator getLocalizator()
    {
        return mLocalizator;
    }

    @Override
    EditorActionProperties getActionValues(AbstractUIAction action, Object parameter,
        ActionDependentComponents component)
    {
        return mProxy.getActionValues(action, parameter, component);
    }

    @Override
    void resetCua()
    {
        mProxy.resetCua();
    }

    @Override
    void showCuaItem(String label, boolean show)
    {
        // The base handling runs first. If PreviewCuaMap does not handle the label, the window
        // menu item is tried.
        super.showCuaItem(label, show);
        if (!PreviewCuaMap.showCuaLabel(this, label, show))
        {
            mProxy.showWindowMenuCuaItem(label, show);
        }
    }

    @Override
    void setCuaProperty(String label, String property, Object value)
    {
        // PreviewCuaMap is tried first, and the window menu is the fallback. Unlike showCuaItem,
        // the superclass is not called.
        if (!PreviewCuaMap.setCuaProperty(this, label, property, value))
        {
            mProxy.setWindowMenuCuaProperty(label, property, value);
        }
    }

    @Override
    void showAction(boolean cua, AbstractUIAction action, Object parameter,
        ActionDependentComponents changeComponents, boolean show)
    {
        mProxy.showAction(cua, action, parameter, changeComponents, show);
    }

    @Override
    void showUIElement(String cuaLabel, boolean show)
    {
        mProxy.showUIElement(cuaLabel, show);
    }

    @Override
    boolean isUIElementVisible(String cuaLabel)
    {
        return mProxy.isUIElementVisible(cuaLabel);
    }

    @Override
    void setUIElementProperty(String cuaLabel, String property, Object value)
    {
        mProxy.setUIElementProperty(cuaLabel, property, value);
    }

    @Override
    String getUIElementLabel(String cuaLabel)
    {
        return mProxy.getUIElementLabel(cuaLabel);
    }

    @Override
    boolean isActionVisible(AbstractUIAction action, Object parameter, ActionDependentComponents component)
    {
        return mProxy.isActionVisible(action, parameter, component);
    }

    @Override
    void setActionProperty(boolean cua, AbstractUIAction action, Object parameter,
        ActionDependentComponents changeComponents, String property, Object value)
    {
        mProxy.setActionProperty(cua, action, parameter, changeComponents, property, value);
    }

    @Override
    ModelDialogSetupFactory createDialogSetupFactory()
    {
        UI ui = getUI();
        // The dialog setup factory uses the UI's widget factory and locale.
        return new SwingModelDialogSetupFactory(this, ui.getWidgetFactory(), ui.getLocale());
    }

    @Override
    void setOptionValue(String option, OptionStorage storage, Object value)
    {
        // storage is ignored. An unknown option name is silently skipped.
        Option opt = getOptions().getOption(option);
        if (opt != null)
        {
            opt.setValue(value);
        }
    }

    @Override
    void modelDialogOpened(IDialog dialogWindow)
    {
        // Only one current model dialog is tracked.
        mProxy.setCurrentModelDialog(dialogWindow);
    }

    @Override
    void modelDialogClosed(IDialog dialogWindow)
    {
        // Closing clears the tracked dialog whichever dialog is passed.
        mProxy.setCurrentModelDialog(null);
    }
}
