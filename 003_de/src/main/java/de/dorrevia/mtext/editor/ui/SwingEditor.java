/*
 * Swing front end of the document editor. The constructors let the base editor create the screen
 * device. They then wire view, caret, input, scrollbars, rulers, drop target, actions and toolbar
 * combo boxes around it, so later code uses mDevice, mCaret and mProxy directly. Most action, CUA
 * and window requests go to SwingWindowProxy, which holds the Swing actions, their UI factories
 * and the menus. getComponent assembles the editing component lazily, and createEditorUI places it
 * in a frame or given container with configured toolbars, menus, status line, popups and
 * shortcuts. Caret and document listeners keep toolbar boxes and bookmark list current, running UI
 * updates on the event dispatch thread; after dispose the proxy and listener collector are null.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.client.MTextClient;
import de.dorrevia.mtext.api.databinding.ScriptEvalException;
import de.dorrevia.mtext.api.editor.EditorContext;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.api.editor.attachment.AttachmentServiceProvider;
import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.editor.device.CursorShape;
import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.IDialog;
import de.dorrevia.mtext.editor.device.IWindow;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.device.swing.SwingDeviceUtil;
import de.dorrevia.mtext.editor.device.swing.SwingUIDialog;
import de.dorrevia.mtext.editor.model.AbstractDocumentPart;
import de.dorrevia.mtext.editor.model.Bookmark;
import de.dorrevia.mtext.editor.model.BulletType;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DocumentChangeListener;
import de.dorrevia.mtext.editor.model.Element;
import de.dorrevia.mtext.editor.model.ElementType;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.IPreview;
import de.dorrevia.mtext.editor.model.InsertionPointRange;
import de.dorrevia.mtext.editor.model.ModelDialogSetupFactory;
import de.dorrevia.mtext.editor.model.ParagraphStyle;
import de.dorrevia.mtext.editor.model.PositionsMap;
import de.dorrevia.mtext.editor.ui.ClipboardContentChecker.ClipboardContentCheck;
import de.dorrevia.mtext.editor.ui.dialog.ImportFileDialogCallback;
import de.dorrevia.mtext.editor.ui.dialog.SwingDialogFactory;
import de.dorrevia.mtext.editor.util.ExtendedEventQueue;
import de.dorrevia.mtext.editor.util.SecondaryLoop;
import de.dorrevia.mtext.editor.view.Caret;
import de.dorrevia.mtext.editor.view.CaretListener;
import de.dorrevia.mtext.editor.view.InteractiveFieldEditorCallback;
import de.dorrevia.mtext.editor.view.MultiSelection;
import de.dorrevia.mtext.editor.view.Scrollbar;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.format.extensions.iforms.components.FormComponent;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceInfo;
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
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.RootPaneContainer;

/**
 * UI implementation of the document editor window for AWT/Swing UIs. The editing component
 * (rulers, screen device, scrollbars, document structure and bookmark list) is built with the
 * editor, so an editor that is never shown can still load, format and print documents; the frame
 * with menus, toolbars and status line is added by createEditorUI.
 */
public class SwingEditor extends Editor implements ISwingEditorWindow
{
    /**
     * The CUA map of the editor actions, see EditorCuaMap.
     */
    private static final int CUA_MAP_ID = 0;

    /**
     * Command line flag ("-sandbox" or "/sandbox", any case) that starts the editor without
     * resource requirements.
     */
    private static final String SANDBOX_ARGUMENT = "sandbox";

    /**
     * Created on first use: the Editor constructor already asks for it.
     */
    private SwingScreenDevice mDevice;

    /**
     * Strings of EditorComponentResource, set in both constructors before initialize, which hands
     * it to the proxy, the toolbar factories and the panels.
     */
    private final SwingLocalizator mLocalizator;

    /**
     * Holds the Swing actions, their UI factories, menus and window. initialize creates it first,
     * because installActions and the StyleSelectionCombobox constructor both use it. dispose sets
     * it to null, so proxy-backed methods fail afterwards.
     */
    private SwingWindowProxy mProxy;

    /**
     * Records the listeners registered on Swing components so dispose can remove them in one call;
     * null after dispose.
     */
    private SwingListenerCollector mListeners = new SwingListenerCollector();

    /**
     * One listener shared by every factory and by each configured toolbar.
     */
    private final ComponentListener mHideToolbarListener = SwingWindowProxy.createHideToolbarListener();

    /**
     * Toolbars created from the layout file, switched floatable as a group.
     */
    private final HashMap<ToolbarEnum, JToolBar> mToolbars = new HashMap<ToolbarEnum, JToolBar>();

    /**
     * Created on first use by getButtonFactory and then shared by all non-toggle actions, whereas
     * toggle actions each get a new factory.
     */
    private UIFactory mButtonFactory;

    /**
     * The input handler also given to the base class with setInput; drops are pasted through it.
     */
    private SwingEditorInput mInput;

    /**
     * Built on the view in initialize; caret listeners are added to it, and dispose disposes it
     * and sets it to null.
     */
    private SwingCaret mCaret;

    private SwingRuler mRuler;

    private SwingTabTypeSelector mTabTypeSelector;

    private SwingVerticalRuler mVerticalRuler;

    /**
     * Raw Swing scrollbars wrapped by SwingScrollBar for the view; getComponent places them east
     * and south of the document.
     */
    private JScrollBar mHScrollbarComponent;

    private JScrollBar mVScrollbarComponent;

    /**
     * The editing component: document structure and bookmarks on the left, the document on the
     * right.
     */
    private JPanel mComponent;

    /**
     * Tab type selector plus horizontal ruler. It is null until getComponent runs, so before that
     * setRulerVisible only records the flag.
     */
    private JPanel mRulerRow;

    /**
     * Side pane on the left, document on the right; its divider location is the document structure
     * width kept in the options.
     */
    private JSplitPane mSplitPane;

    /**
     * Document structure above bookmark list; resize weight 1.0 gives extra height to the
     * structure.
     */
    private JSplitPane mSidePane;

    private SwingDocumentStructurePanel mStructurePanel;

    private SwingBookmarkPanel mBookmarkPanel;

    /**
     * Built by setupPopupMenusAndShortcuts; showPopupMenu does nothing while it is null.
     */
    private JPopupMenu mPopupMenu;

    private JPopupMenu mInsertionPointPopupMenu;

    private JMenu mDoneModelsMenu;

    /**
     * Providers that support inserting attachments, rebuilt by updateAttachmentServices; the
     * insert menu lists them in this order.
     */
    private final ArrayList<AttachmentServiceProvider> mAttachmentServices = new ArrayList<AttachmentServiceProvider>();

    private StyleSelectionCombobox mStyleCombobox;

    private JComboBox mFontNameCombobox;

    private JComboBox mFontSizeCombobox;

    /**
     * Set while the toolbar combo boxes are updated from the caret, so their change is not taken as
     * a user request.
     */
    private boolean mUpdatingCombos;

    /**
     * Runs the event loop while the MLE mode is shown; null outside MLE mode.
     */
    private SecondaryLoop mMleLoop;

    /**
     * Content checked when a drag enters the document structure.
     */
    private ClipboardContentCheck mDraggedContent;

    /**
     * Created in initialize and set as drop target listener of the screen device;
     * getDropTargetListener returns it.
     */
    private DropTargetListener mDropTargetListener;

    /**
     * One listener instance, moved from document to document by setupBookmarkListener.
     */
    private final DocumentChangeListener mBookmarkListener = new BookmarkUpdater();

    /**
     * The document mBookmarkListener is registered with, kept so it can be removed when another
     * document is set.
     */
    private Document mBookmarkDocument;

    /**
     * Last requested ruler visibility; updateOptions writes it back to the options.
     */
    private boolean mRulerVisible = true;

    /**
     * The listeners set with installCaretListener.
     */
    private CaretListener mFontListener;

    /**
     * Kept so installCaretListener can remove it before registering a replacement.
     */
    private StyleListListener mStyleListener;

    private LayoutListListener mLayoutListener;

    /**
     * Create a new editor.
     *
     * @param ui user interface factory.
     * @param userInformation the user information.
     * @param client the MText client.
     */
    public SwingEditor(UI ui, DocumentUserInformationProvider userInformation, MTextClient client)
        throws ConfigurationException, IOException
    {
        // The dialog factory has to be built inside the super call from the UI's widget and help
        // factories, since no instance field is usable before super returns.
        super(ui, userInformation, new SwingDialogFactory(ui.getWidgetFactory(), ui.getHelpSystem()), client);
        // A final field can only be assigned once the base constructor has finished, so it is set
        // here, before initialize needs it.
        mLocalizator = SwingLocalizator.getLocalizator(EditorComponentResource.class.getName());
        initialize(ui);
    }

    /**
     * Create a new editor that reports model positions into the given map.
     */
    public SwingEditor(UI ui, DocumentUserInformationProvider userInformation, PositionsMap positionsMap,
        MTextClient client) throws ConfigurationException, IOException
    {
        super(ui, userInformation, new SwingDialogFactory(ui.getWidgetFactory(), ui.getHelpSystem()),
            positionsMap, client);
        mLocalizator = SwingLocalizator.getLocalizator(EditorComponentResource.class.getName());
        initialize(ui);
    }

    /**
     * Wiring order matters. The proxy comes first, then the view, the caret built on the view and
     * the input built on the caret. Caret listeners come last because installCaretListener adds to
     * mCaret.
     */
    private void initialize(UI ui)
    {
        mProxy = new SwingWindowProxy(this, mLocalizator, internalGetOptions());
        // The device the base constructor already created through getDevice; the cast holds
        // because getDevice here only creates SwingScreenDevice.
        SwingScreenDevice device = (SwingScreenDevice) getDevice();

        SwingEditorView view = new SwingEditorView(device, ui.getLocale(), new FieldEditorCallback());
        setView(view);
        // Caret and view refer to each other: the caret is built on the view and then set on it.
        mCaret = new SwingCaret(view, device);
        view.setCaret(mCaret);
        mInput = new SwingEditorInput(this, mCaret, device);
        setInput(mInput);

        mHScrollbarComponent = new JScrollBar(JScrollBar.HORIZONTAL);
        mVScrollbarComponent = new JScrollBar(JScrollBar.VERTICAL);
        // Each wrapper connects a Swing scrollbar to the view. Below, the horizontal ruler listens
        // to the horizontal bar and the vertical ruler to the vertical one, so the rulers scroll
        // with the document.
        SwingScrollBar hScrollbar = new SwingScrollBar(Scrollbar.Orientation.HORIZONTAL, view,
            mHScrollbarComponent, device);
        SwingScrollBar vScrollbar = new SwingScrollBar(Scrollbar.Orientation.VERTICAL, view,
            mVScrollbarComponent, device);
        view.setScrollbars(hScrollbar, vScrollbar);

        mRuler = new SwingRuler(device);
        mRuler.setEditor(this);
        hScrollbar.addScrollListener(mRuler);
        setHorizontalRuler(mRuler);
        // The tab type selector works on the horizontal ruler and sits to its left in the ruler
        // row.
        mTabTypeSelector = new SwingTabTypeSelector(mRuler);
        mVerticalRuler = new SwingVerticalRuler(device);
        vScrollbar.addScrollListener(mVerticalRuler);
        setVerticalRuler(mVerticalRuler);

        mDropTargetListener = new EditorDropTargetListener();
        // The device accepts both copy and move drops; EditorDropTargetListener handles them.
        device.setDropTarget(new DropTarget(device, DnDConstants.ACTION_COPY_OR_MOVE, mDropTargetListener));

        // Installs the Swing actions for the editor actions before the style box registers its own
        // factory for STYLE.
        installActions();
        mStyleCombobox = new StyleSelectionCombobox();
        // The toolbar follows the caret's insertion font with ToolbarCaretListener and the style
        // list with the combo box; no layout listener is used.
        installCaretListener(new ToolbarCaretListener(), mStyleCombobox, null);
    }

    /**
     * Sets the listeners that follow the caret: its insertion font, the styles and the section
     * layouts at its position. They replace the ones set before; null leaves that one out (an
     * embedding host without the Swing toolbar passes nulls).
     */
    public void installCaretListener(CaretListener fontListener, StyleListListener styleListener,
        LayoutListListener layoutListener)
    {
        // The old listeners are detached before the new ones are stored, so calling this again
        // never leaves a previous listener registered.
        if (mFontListener != null)
        {
            mCaret.removeCaretListener(mFontListener);
        }
        if (mStyleListener != null)
        {
            removeStyleListListener(mStyleListener);
        }
        if (mLayoutListener != null)
        {
            removeLayoutListListener(mLayoutListener);
        }
        mFontListener = fontListener;
        mStyleListener = styleListener;
        mLayoutListener = layoutListener;
        if (fontListener != null)
        {
            mCaret.addCaretListener(fontListener);
        }
        if (styleListener != null)
        {
            addStyleListListener(styleListener);
        }
        if (layoutListener != null)
        {
            addLayoutListListener(layoutListener);
        }
    }

    // ----------------------------------------------------------------------
    // start from the command line
    // ----------------------------------------------------------------------

    private static boolean isOption(String arg)
    {
        // An option starts with '/' or '-' and is either the sandbox flag in any case or has ':'
        // as its third character. Examples: "-SANDBOX" and "/D:x" are options; "/D" (two
        // characters) and "\DEMO\DEMO\LETTER" are not and count as document names.
        return arg.length() > 1 && (arg.charAt(0) == '/' || arg.charAt(0) == '-')
            && (arg.substring(1).equalsIgnoreCase(SANDBOX_ARGUMENT) || arg.length() > 2 && arg.charAt(2) == ':');
    }

    /**
     * Returns true if the arguments hold the sandbox flag "-sandbox" or "/sandbox".
     */
    static boolean containsSandboxArgument(String[] args)
    {
        for (int i = 0; i < args.length; i++)
        {
            String arg = args[i];
            // Same prefix test as isOption, but only the exact sandbox word counts: "/SandBox"
            // matches, "-sandboxes" and "/S:x" do not.
            if (arg.length() > 1 && (arg.charAt(0) == '/' || arg.charAt(0) == '-')
                && arg.substring(1).equalsIgnoreCase(SANDBOX_ARGUMENT))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if an argument names a document to open. Every argument that is no option
     * ("/X:value", "-X:value" or the sandbox flag) is a document name, e.g. "\DEMO\DEMO\LETTER".
     */
    static boolean containsOpenDocumentArguments(String[] args)
    {
        // True as soon as one argument is not an option; an empty array gives false.
        for (int i = 0; i < args.length; i++)
        {
            if (!isOption(args[i]))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the documents named by the arguments through the document list window, each in its
     * own editor. No dialog is shown meanwhile: a document that can't be opened is added to the
     * errors, which the caller shows once the splash is closed, and the rest are still opened.
     *
     * @return the editor of the last opened document, or null if none could be opened
     */
    static Editor openDocumentFromParameters(String[] args, SplashWindow splash, ArrayList errors)
        throws OperationFailedException
    {
        // Opening needs the document list window's server side provider. Without that window
        // nothing can be opened, so the whole call fails instead of collecting errors.
        UI ui = UI.getInstance();
        DocumentListWindow documentList = ui.findDocumentListWindow();
        if (documentList == null)
        {
            throw new OperationFailedException("No document list window to open documents from.",
                "No document list window to open documents from.");
        }
        Editor result = null;
        // Options are skipped; every other argument is tried in turn, and a failure does not stop
        // the following ones.
        for (int i = 0; i < args.length; i++)
        {
            String arg = args[i];
            if (isOption(arg))
            {
                continue;
            }
            if (splash != null)
            {
                // Shows the argument being opened on the splash, if there is one.
                splash.setStatus(arg);
            }
            try
            {
                // An unusable name throws InvalidFolderNameException, which is collected below.
                DocumentName name = new DocumentName(arg);
                // A null result is skipped silently, without adding an error.
                EditorActionOpenData data = documentList.getServerSideProvider().openDocument(name,
                    ui.getCurrentDocumentPassword(), false);
                if (data != null)
                {
                    Editor editor = documentList.performOpen(data);
                    if (editor != null)
                    {
                        // Overwritten on each success, so the editor of the last opened document
                        // is returned; a failed later argument keeps the earlier one.
                        result = editor;
                    }
                }
            }
            catch (InvalidFolderNameException e)
            {
                // Only these two exception types are collected; any other exception leaves the
                // method and ends the loop.
                errors.add(e);
            }
            catch (OperationFailedException e)
            {
                errors.add(e);
            }
        }
        return result;
    }

    /**
     * Shows the errors collected while opening documents, in the given editor or else in the
     * document list window. Does nothing without errors.
     */
    static void showOpenEditorErrors(Editor editor, ArrayList errors)
    {
        if (errors == null || errors.isEmpty())
        {
            return;
        }
        // A disposed editor can no longer show messages, so the document list window is used
        // instead.
        AbstractWindow window = editor;
        if (window == null || window.isDisposed())
        {
            window = UI.getInstance().findDocumentListWindow();
        }
        // The raw list is copied into an Exception array, so errors must hold only exceptions or
        // the copy fails.
        Exception[] exceptions = (Exception[]) errors.toArray(new Exception[errors.size()]);
        if (window == null)
        {
            // With no window at all, the errors only reach the debug log, one report each.
            for (int i = 0; i < exceptions.length; i++)
            {
                Debug.reportException("Opening document failed.", exceptions[i]);
            }
        }
        else
        {
            window.errorMessages(exceptions);
        }
    }

    // ----------------------------------------------------------------------
    // actions
    // ----------------------------------------------------------------------

    private UIFactory getButtonFactory()
    {
        // Created once and then shared by all non-toggle actions.
        if (mButtonFactory == null)
        {
            mButtonFactory = new UIButtonFactory(mLocalizator, mProxy, mListeners, mHideToolbarListener, CUA_MAP_ID);
        }
        return mButtonFactory;
    }

    /**
     * New instance on every call, so no toggle factory is shared between actions.
     */
    private UIFactory newToggleButtonFactory()
    {
        return new UIToggleButtonFactory(mLocalizator, mProxy, mListeners, mHideToolbarListener, CUA_MAP_ID);
    }

    /**
     * Puts the factory into the proxy's factory map under the action, then installs the Swing
     * action for this parameter and returns it.
     */
    private Action installAction(EditorAction action, Object parameter, UIFactory uiFactory)
    {
        mProxy.getUIFactories().put(action, uiFactory);
        return mProxy.installAction(action, parameter, null);
    }

    /**
     * && binds tighter than ||. Toggles are the Font* actions other than font name, size and
     * dialog, plus every Alignment* or Toggle* action.
     */
    private boolean isToggleAction(EditorAction action)
    {
        return action.getName().startsWith("Font") && !EditorAction.FONT_NAME.equals(action)
            && !EditorAction.FONT_SIZE.equals(action) && !EditorAction.FONT_DIALOG.equals(action)
            || action.getName().startsWith("Alignment") || action.getName().startsWith("Toggle");
    }

    /**
     * Install all actions used for the user interface.
     */
    private void installActions()
    {
        // Installs each action once with a null parameter, except five that are handled elsewhere.
        // The two print actions get custom handlers below and EXECPROC is installed per procedure.
        // INSERT_ATTACHMENT_SERVICE_DIALOG is installed per provider in updateAttachmentServices.
        // EXECUTE_DONE_MODEL is run directly by the done-model menu items.
        for (int i = 0; i < EditorAction.ACTIONS.length; i++)
        {
            EditorAction action = EditorAction.ACTIONS[i];
            if (EditorAction.PRINT_REMOTE.equals(action) || EditorAction.PRINT_LOCAL_OMS.equals(action)
                || EditorAction.EXECPROC.equals(action) || EditorAction.EXECUTE_DONE_MODEL.equals(action)
                || EditorAction.INSERT_ATTACHMENT_SERVICE_DIALOG.equals(action))
            {
                continue;
            }
            installAction(action, null, isToggleAction(action) ? newToggleButtonFactory() : getButtonFactory());
        }
        // actions that are also shown once per parameter
        ElementType[] elementTypes = { ElementType.COMMAND, ElementType.MODEL_MARK, ElementType.PARAGRAPH,
            ElementType.VARIABLE, ElementType.IMAGE };
        // One toggle action per element type, with the type as parameter.
        for (int i = 0; i < elementTypes.length; i++)
        {
            installAction(EditorAction.TOGGLE_VISIBILITY, elementTypes[i], newToggleButtonFactory());
        }
        BulletType[] bulletTypes = { BulletType.BULLET, BulletType.NUMBER, BulletType.LETTER, BulletType.ROMAN,
            BulletType.MULTILEVEL };
        // One toggle action per bullet type, with the type as parameter.
        for (int i = 0; i < bulletTypes.length; i++)
        {
            installAction(EditorAction.TOGGLE_BULLET, bulletTypes[i], newToggleButtonFactory());
        }
        // Row and column insertion each get two actions, one for each Boolean parameter.
        installAction(EditorAction.TABLE_INSERT_ROW, Boolean.TRUE, getButtonFactory());
        installAction(EditorAction.TABLE_INSERT_ROW, Boolean.FALSE, getButtonFactory());
        installAction(EditorAction.TABLE_INSERT_COLUMN, Boolean.TRUE, getButtonFactory());
        installAction(EditorAction.TABLE_INSERT_COLUMN, Boolean.FALSE, getButtonFactory());
        // Hyphenation language toggles for no hyphenation and for the default locale.
        installAction(EditorAction.HYPHENATION_LANGUAGE, Constants.NO_HYPHENATION_LOCALE, newToggleButtonFactory());
        installAction(EditorAction.HYPHENATION_LANGUAGE, Constants.DEFAULT_HYPHENATION_LOCALE,
            newToggleButtonFactory());
        // Font name and size use combo boxes created here; their own listeners run the actions.
        installAction(EditorAction.FONT_NAME, null, new UIComboobxFactory(mLocalizator, mProxy, mListeners,
            mHideToolbarListener, CUA_MAP_ID, createFontNameCombobox()));
        installAction(EditorAction.FONT_SIZE, null, new UIComboobxFactory(mLocalizator, mProxy, mListeners,
            mHideToolbarListener, CUA_MAP_ID, createFontSizeCombobox()));

        // the remote prints read their parameters from the "ExtraParameter" value of the
        // triggering component
        mProxy.getUIFactories().put(EditorAction.PRINT_REMOTE, getButtonFactory());
        // Custom handler: PRINT_REMOTE runs with parameters parsed from the triggering component's
        // "ExtraParameter" value instead of a fixed parameter.
        mProxy.setupAction(EditorAction.PRINT_REMOTE, mProxy.new SimpleAction(EditorAction.PRINT_REMOTE, null)
        {
            private static final long serialVersionUID = -1587281377442946377L;

            public void actionPerformed(ActionEvent e)
            {
                String extraParameter = (String) getComponentDependentValue(e.getSource(), "ExtraParameter");
                safePerformAction(mAction, extractPrintRemoteCommandParameters(extraParameter));
            }
        });
        // Without server side support the remote print stays installed but is hidden in all
        // components.
        if (!isServerSideSupport())
        {
            showAction(false, EditorAction.PRINT_REMOTE, null, ActionDependentComponents.ALL, false);
        }
        mProxy.getUIFactories().put(EditorAction.PRINT_LOCAL_OMS, getButtonFactory());
        // Same pattern as the remote print, with parameters for the local OMS print.
        mProxy.setupAction(EditorAction.PRINT_LOCAL_OMS, mProxy.new SimpleAction(EditorAction.PRINT_LOCAL_OMS,
            null)
        {
            private static final long serialVersionUID = 3226934497838313474L;

            public void actionPerformed(ActionEvent e)
            {
                String extraParameter = (String) getComponentDependentValue(e.getSource(), "ExtraParameter");
                safePerformAction(mAction, extractPrintLocalOmsCommandParameters(extraParameter));
            }
        });

        // procedures of the application toolbar, the Extras menu and the function keys
        installProcedureActions(DefaultProcedureActionData.APP_TOOLBAR_ACTION_DATA, null);
        // The Extras menu procedures get no CUA labels.
        installProcedureActions(DefaultProcedureActionData.MENU_EXTRAS_ACTION_DATA, null);
        // The PF key procedures also get CUA labels from PF_KEYS_LABELS, matched by index, so that
        // array must be at least as long as the data.
        installProcedureActions(DefaultProcedureActionData.PF_KEYS_ACTION_DATA,
            DefaultProcedureActionData.PF_KEYS_LABELS);

        // The tooltip toggle is tied to its option. Its "selected" changes reach the structure
        // panel once it exists; a panel created later reads the setting itself.
        Action tooltip = mProxy.getAction(EditorAction.TOGGLE_SHOW_DOCUMENT_STRUCTURE_TOOLTIP);
        if (tooltip != null)
        {
            mProxy.attachActionOption(tooltip, EditorOptions.OPTION_SHOW_DOCUMENT_STRUCTURE_TOOLTIP);
            tooltip.addPropertyChangeListener(new PropertyChangeListener()
            {
                public void propertyChange(PropertyChangeEvent evt)
                {
                    if ("selected".equals(evt.getPropertyName()) && mStructurePanel != null)
                    {
                        mStructurePanel.setShowTooltip(Boolean.TRUE.equals(evt.getNewValue()));
                    }
                }
            });
        }
    }

    private void installProcedureActions(ExecuteProcedureActionData[] data, String[] cuaLabels)
    {
        for (int i = 0; i < data.length; i++)
        {
            // Each action gets a clone of the data entry as its parameter; null entries stay null.
            Object parameter = data[i] == null ? null : data[i].clone();
            installAction(EditorAction.EXECPROC, parameter, getButtonFactory());
            if (cuaLabels != null)
            {
                // The CUA label is registered with the same parameter object the action was
                // installed with.
                EditorCuaMap.add(cuaLabels[i], EditorAction.EXECPROC, parameter);
            }
        }
    }

    /**
     * Returns the Swing action of an editor action, or null if it is not installed.
     */
    public Action getAction(EditorAction action)
    {
        // Delegates to the proxy, which holds the installed Swing actions.
        return mProxy.getAction(action);
    }

    /**
     * Returns the Swing action of an editor action with the given parameter.
     */
    public Action getAction(EditorAction action, Object parameter)
    {
        return mProxy.getAction(action, parameter);
    }

    public AbstractUIAction getActionFromName(String actionCode)
    {
        return EditorAction.fromName(actionCode);
    }

    /**
     * Central error boundary for UI-triggered actions: no exception leaves this method.
     */
    @Override
    public void safePerformAction(AbstractUIAction action, Object parameter)
    {
        // Every exception from the action is caught here and turned into a message or a log entry,
        // so UI callers never see one.
        try
        {
            performAction((EditorAction) action, parameter);
        }
        catch (OperationFailedException ex)
        {
            // Failures flagged not to show an error are dropped silently.
            if (ex.isShowError())
            {
                // Log level 0 gives a full exception report plus a dialog; any other level gives a
                // debug message at level 3 and the same dialog.
                if (ex.getLogLevel() == 0)
                {
                    Debug.reportException("Operation failed.", ex);
                    Throwable exception = ex;
                    // Walks to the innermost cause. A script evaluation failure, however deeply
                    // wrapped, shows its own list of errors instead of the wrapper's message.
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
            Debug.reportException("Operation failed.", ex);
            // An installed error report handler may take over the report. The raw exception text
            // is shown only when there is no handler or it declines.
            ErrorReportHandler errorReportHandler = DocumentListWindow.getErrorReportHandler();
            if (errorReportHandler == null || !errorReportHandler.handleErrorReport(ex))
            {
                errorMessage(ex.toString(), "unknownerror.htm");
            }
        }
        // Skipped for a closing or disposed editor. Otherwise focus returns to the document, but
        // only when no menu path is still selected.
        if (!isClosing() && !isDisposed())
        {
            // test to prevent animation of selected menu after dialog close
            MenuElement[] selectedMenu = MenuSelectionManager.defaultManager().getSelectedPath();
            if (selectedMenu.length == 0)
            {
                requestFocus();
            }
        }
    }

    /**
     * Brings the toolbar boxes in line with the editor after an action.
     */
    @Override
    void afterPerformAction(EditorAction action, Object data, Object result)
    {
        // Only zoom actions are acted on: both rulers are repainted to the new scale, and nothing
        // happens after disposal.
        if (!isDisposed() && (EditorAction.ZOOM.equals(action) || EditorAction.ZOOM_IN.equals(action)
            || EditorAction.ZOOM_OUT.equals(action)))
        {
            mRuler.repaint();
            mVerticalRuler.repaint();
        }
    }

    @Override
    public void enableAction(EditorAction action, Object parameter, boolean enable)
    {
        // Enable state is kept on the proxy's Swing action for this parameter.
        mProxy.enableAction(action, parameter, enable);
    }

    @Override
    boolean isActionEnabled(EditorAction action, Object parameter)
    {
        return mProxy.isActionEnabled(action, parameter);
    }

    @Override
    void selectAction(EditorAction action, Object parameter, boolean select)
    {
        mProxy.selectAction(action, parameter, select);
    }

    @Override
    public void showToolbar(ToolbarEnum buttonGroup, boolean show)
    {
        // Toolbars not created from the layout file are not in the map, and the call is ignored
        // for them.
        JToolBar toolbar = mToolbars.get(buttonGroup);
        if (toolbar != null)
        {
            toolbar.setVisible(show);
        }
    }

    @Override
    protected void enableToolbars(boolean enable)
    {
        // Enables or disables the toolbars as a whole through the proxy.
        mProxy.setEnabled(enable);
    }

    @Override
    void applyDetachableToolbarsOption(boolean value)
    {
        // Affects only the toolbars from the layout file; the main toolbar panel stays fixed.
        for (JToolBar toolbar : mToolbars.values())
        {
            toolbar.setFloatable(value);
        }
    }

    // ----------------------------------------------------------------------
    // user interface
    // ----------------------------------------------------------------------

    @Override
    protected Device getDevice()
    {
        // Created lazily because the base constructor calls this before this class's field
        // initializers run. mDevice therefore has no initializer, which would reset it to null
        // once super returns.
        if (mDevice == null)
        {
            mDevice = new SwingScreenDevice();
        }
        return mDevice;
    }

    /**
     * The editing component: rulers, document, scrollbars, and on the left the document structure
     * above the bookmark list. Built on first use.
     */
    public Component getComponent()
    {
        // Built once; later calls return the same panel. It needs the rulers, selector and
        // scrollbars made in initialize.
        if (mComponent == null)
        {
            mRulerRow = new JPanel(new BorderLayout());
            mRulerRow.add(mTabTypeSelector.getComponent(), BorderLayout.WEST);
            mRulerRow.add(mRuler.getComponent(), BorderLayout.CENTER);

            JPanel documentPanel = new JPanel(new BorderLayout());
            documentPanel.add(mRulerRow, BorderLayout.NORTH);
            documentPanel.add(mVerticalRuler.getComponent(), BorderLayout.WEST);
            // mDevice is set here, since the base constructor already called getDevice.
            documentPanel.add(mDevice, BorderLayout.CENTER);
            documentPanel.add(mVScrollbarComponent, BorderLayout.EAST);
            documentPanel.add(mHScrollbarComponent, BorderLayout.SOUTH);
            // The vertical ruler gets the selector's preferred size, so its width matches the
            // selector and the two rulers meet at the top left corner.
            mVerticalRuler.getComponent().setPreferredSize(mTabTypeSelector.getComponent().getPreferredSize());

            // getStructurePanel and getBookmarkPanel create the panels if they do not exist yet.
            mSidePane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, getStructurePanel(), getBookmarkPanel());
            mSidePane.setResizeWeight(1.0);
            mSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, mSidePane, documentPanel);
            EditorOptions options = internalGetOptions();
            // A stored width of 0 or less keeps the split pane's default divider location.
            if (options.getDocumentStructureWidth() > 0)
            {
                mSplitPane.setDividerLocation(options.getDocumentStructureWidth());
            }
            mComponent = new JPanel(new BorderLayout());
            mComponent.add(mSplitPane, BorderLayout.CENTER);
            // Applied only after both panels and mSidePane exist, because these methods do nothing
            // while the panels are null.
            showDocumentStructure(isDocumentStructureVisible());
            showBookmarkList(isBookmarkListVisible());
            // Ruler visibility comes from the options, not from mRulerVisible.
            setRulerVisible(options.isShowRuler());
        }
        return mComponent;
    }

    private SwingDocumentStructurePanel getStructurePanel()
    {
        // Lazy, because popup setup and the full-structure toggle may need the panel before
        // getComponent runs.
        if (mStructurePanel == null)
        {
            // The panel gets the full-structure toggle action.
            mStructurePanel = new SwingDocumentStructurePanel(this, mLocalizator,
                mProxy.getAction(EditorAction.TOGGLE_FULL_DOCUMENT_STRUCTURE));
            // Tooltip state follows the current option.
            mStructurePanel.setShowTooltip(isDocumentStructureTooltipVisible());
            mListeners.setupDocumentStructureViewListener(mStructurePanel, new StructureViewListener());
            // Takes the current document, possibly null, when it is created; later documents
            // arrive through internalSetDocument.
            mStructurePanel.setDocument(getDocument());
        }
        return mStructurePanel;
    }

    private SwingBookmarkPanel getBookmarkPanel()
    {
        if (mBookmarkPanel == null)
        {
            // Lazy, like the structure panel; getComponent creates it.
            mBookmarkPanel = new SwingBookmarkPanel(mLocalizator);
            mListeners.setupBookmarkListViewListener(mBookmarkPanel, new BookmarkListViewListener()
            {
                public void bookmarkSelected(Bookmark bookmark)
                {
                    // Moves the caret to the bookmark's start and gives focus back to the
                    // document; ignored while there is no caret.
                    if (bookmark != null && getCaret() != null)
                    {
                        getCaret().setDocumentPosition(bookmark.getStartPosition(),
                            de.dorrevia.mtext.editor.model.Drift.BOTTOM);
                        requestFocus();
                    }
                }
            });
            // Filled straight away from the current document.
            refreshBookmarkList(getDocument());
        }
        return mBookmarkPanel;
    }

    /**
     * Sets up the popup menus of the document, the document structure and the insertion points,
     * and the keyboard shortcuts of the document.
     */
    public void setupPopupMenusAndShortcuts()
    {
        // addPopupMenuItem adds an item only when its action is installed, and registers the
        // item's CUA label with EditorCuaMap.
        mPopupMenu = new SwingPopupMenu();
        addPopupMenuItem(EditorAction.CUT, "CUT", mPopupMenu);
        addPopupMenuItem(EditorAction.COPY, "COPY", mPopupMenu);
        addPopupMenuItem(EditorAction.PASTE, "PASTE", mPopupMenu);
        mPopupMenu.addSeparator();
        addPopupMenuItem(EditorAction.FONT_DIALOG, "FONT", mPopupMenu);
        addPopupMenuItem(EditorAction.PARAGRAPH_SETTINGS_DIALOG, "PARAGRAPH", mPopupMenu);
        addPopupMenuItem(EditorAction.INSERT_MODEL_DIALOG, "INSERTMODEL", mPopupMenu);
        addPopupMenuItem(EditorAction.RESOLVE_CURRENT, "RESOLVE", mPopupMenu);
        addPopupMenuItem(EditorAction.DELETE_CURRENT_MODEL, "DELETEMODEL", mPopupMenu);

        // The structure popup works on the models selected in the document structure.
        JPopupMenu structurePopup = new SwingPopupMenu();
        addPopupMenuItem(EditorAction.EXPLAIN_IN_DOCUMENT_STRUCTURE, "DSEXPLAIN", structurePopup);
        addPopupMenuItem(EditorAction.RESOLVE_IN_DOCUMENT_STRUCTURE, "DSRESOLVE", structurePopup);
        addPopupMenuItem(EditorAction.RESOLVE_ALL_IN_DOCUMENT_STRUCTURE, "DSRESOLVEALL", structurePopup);
        addPopupMenuItem(EditorAction.DELETE_IN_DOCUMENT_STRUCTURE, "DSDELETE", structurePopup);
        structurePopup.addSeparator();
        addPopupMenuItem(EditorAction.CUT_IN_DOCUMENT_STRUCTURE, "DSCUT", structurePopup);
        addPopupMenuItem(EditorAction.COPY_IN_DOCUMENT_STRUCTURE, "DSCOPY", structurePopup);
        addPopupMenuItem(EditorAction.DUPLICATE_IN_DOCUMENT_STRUCTURE, "DSDUPLICATE", structurePopup);
        // Creates the structure panel if getComponent has not done so.
        getStructurePanel().setPopupMenu(structurePopup);

        // Popup for insertion points on the vertical ruler; showInsertionPointPopupMenu sets its
        // items' enable state before each show.
        mInsertionPointPopupMenu = new SwingPopupMenu();
        addPopupMenuItem(EditorAction.INSERT_MODEL_DIALOG, "IPINSERTMODEL", mInsertionPointPopupMenu);
        addPopupMenuItem(EditorAction.EXPLAIN_INSERTION_POINT, "IPEXPLAIN", mInsertionPointPopupMenu);

        // function keys run the PF procedures: F1 - F12, shift + F1 - F12
        for (int i = 0; i < DefaultProcedureActionData.PF_KEYS_ACTIONS.length; i++)
        {
            // Index i maps to a function key. An i below 12 gives F1 + i with no modifier; any
            // other i gives shift plus F1 + (i - 12). Example: i = 13 gives shift+F2.
            int mask = i < 12 ? 0 : InputEvent.SHIFT_DOWN_MASK;
            int key = KeyEvent.VK_F1 + (i < 12 ? i : i - 12);
            KeyStroke keyStroke = KeyStroke.getKeyStroke(key, mask, false);
            // A key already bound on the device keeps its binding; only free keys run the
            // procedure.
            if (!mProxy.isShortcutInUse(mDevice, keyStroke))
            {
                mProxy.installShortcut(mDevice, EditorAction.EXECPROC,
                    DefaultProcedureActionData.PF_KEYS_ACTION_DATA[i], keyStroke);
            }
        }
        // Delete inside the document structure deletes the selected models there.
        getStructurePanel().installShortcut(EditorAction.DELETE_IN_DOCUMENT_STRUCTURE,
            KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, false));
    }

    private void addPopupMenuItem(EditorAction action, String cuaLabel, JPopupMenu popup)
    {
        // Actions that are not installed leave no item and no CUA entry.
        Action swingAction = mProxy.getAction(action);
        if (swingAction != null)
        {
            popup.add(SwingUtil.setupMenuItem(mListeners, swingAction, ActionDependentComponents.POPUPS));
            EditorCuaMap.addPopupMenu(cuaLabel, action);
        }
    }

    /**
     * Create the user interface of the editor window: menus, toolbars, the editing component and
     * the status line.
     *
     * @param container the container to fill, or null to show the editor in its own frame
     * @return the filled container
     */
    RootPaneContainer createEditorUI(RootPaneContainer container) throws OperationFailedException
    {
        // Without a container the editor creates and owns a frame. A given container marks the
        // frame as external, which dispose and the window size options then leave alone.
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
        pane.setLayout(new BorderLayout());

        // Fixed, vertical panel at the top; each configured toolbar row goes into it.
        JToolBar mainToolbarPanel = new JToolBar();
        mainToolbarPanel.setFloatable(false);
        mainToolbarPanel.setLayout(new BoxLayout(mainToolbarPanel, BoxLayout.Y_AXIS));
        mProxy.setMainPane(pane);
        mProxy.addToMainPane(mainToolbarPanel, BorderLayout.NORTH);

        UIConfiguration uiconf;
        try
        {
            // If loading the layout fails, a debug message is written and OperationFailedException
            // is thrown, so no window is built.
            uiconf = mProxy.getUIConfiguration(UIConfiguration.EDITOR_CONFIGURATION_XML);
            ContainerListener detachToolbarListener = SwingWindowProxy.createDetachToolbarListener();
            for (Iterator<UIToolbar> iterator = uiconf.getToolbars().iterator(); iterator.hasNext();)
            {
                UIToolbar uiToolbar = iterator.next();
                // Gets the row toolbar for the configured row inside the main panel. The
                // configured toolbar is then created and recorded in mToolbars.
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
            throw new OperationFailedException(ex);
        }
        EditorOptions options = internalGetOptions();
        // The stored position is adjusted to a place available on screen before the frame is
        // registered.
        Point windowPosition = getUI().findAvailableScreenPosition(options.getWindowPosition());
        if (frame != null)
        {
            // Only the editor's own frame is registered with the proxy.
            mProxy.registerSwingWindow(frame);
        }
        // The menu bar is built from the same configuration as the toolbars.
        container.getRootPane().setJMenuBar(mProxy.setupMainMenu(uiconf));

        if (container instanceof Window)
        {
            // Closing the window runs the CLOSE action. The editor's own frame is set below to do
            // nothing on close, so the action decides whether it goes away. Activation returns
            // focus to the document.
            mListeners.setupWindowListener((Window) container, new WindowAdapter()
            {
                public void windowClosing(WindowEvent e)
                {
                    safePerformAction(EditorAction.CLOSE, null);
                }

                public void windowActivated(WindowEvent e)
                {
                    requestFocus();
                }
            });
        }
        if (frame != null)
        {
            // The application icon is optional; the frame keeps its default icon without one.
            ImageIcon icon = SwingUtil.getApplicationIcon(getMTextClient());
            if (icon != null)
            {
                frame.setIconImage(icon.getImage());
            }
        }

        // Builds the editing component here if it was not built before.
        mProxy.addToMainPane(getComponent(), BorderLayout.CENTER);
        // Applies the dialog configuration to the whole content pane.
        SwingUIDialog.configure(pane, getDialogFactory().getDialogConfiguration());

        // status line
        JPanel statusPanel = new JPanel();
        // Height is the larger of 24 and the minimal label height; the width 100 is only a
        // preferred value that BorderLayout stretches.
        statusPanel.setPreferredSize(new Dimension(100, Math.max(24,
            SwingUtil.getMinimalPanelHeight(SwingUtil.ControlType.LABEL))));
        statusPanel.setLayout(new BorderLayout());
        // Each status line part is added to the line and also handed to the base class, which
        // updates it.
        SwingStatusLine statusLine = new SwingStatusLine(statusPanel);
        setStatusLine(statusLine);
        SwingStatusLineMessage message = new SwingStatusLineMessage(statusLine);
        statusLine.addComponent(message);
        setStatusLineMessage(message);
        SwingStatusLinePageNumber pageNumber = new SwingStatusLinePageNumber(statusLine);
        statusLine.addComponent(pageNumber);
        setStatusLinePageNumber(pageNumber);
        SwingStatusLineFont font = new SwingStatusLineFont(this, statusLine, mLocalizator);
        statusLine.addComponent(font);
        setStatusLineFont(font);
        SwingStatusLineBullets bullets = new SwingStatusLineBullets(statusLine);
        statusLine.addComponent(bullets);
        setStatusLineBullets(bullets);
        SwingStatusLineModified modified = new SwingStatusLineModified(statusLine);
        statusLine.addComponent(modified);
        setStatusLineModified(modified);
        SwingStatusLineAccessMode accessMode = new SwingStatusLineAccessMode(statusLine, mLocalizator);
        statusLine.addComponent(accessMode);
        setStatusLineAccessMode(accessMode);
        mProxy.addToMainPane(statusPanel, BorderLayout.SOUTH);

        if (frame != null)
        {
            // A stored size is used only when both dimensions are positive; otherwise the frame
            // keeps its packed size.
            Point p = options.getWindowSize();
            if (p.getX() > 0 && p.getY() > 0)
            {
                getComponent().setPreferredSize(new Dimension(p.getX(), p.getY()));
                // Pack lays the frame out first, then the stored size is forced on the frame.
                frame.pack();
                frame.setSize(new Dimension(p.getX(), p.getY()));
            }
            else
            {
                frame.pack();
            }
            // Closing is left to the window listener's CLOSE action.
            frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            SwingUtil.setInitialFrameLocation(frame, windowPosition);
            // Restores the maximized state stored in the options.
            frame.setExtendedState(options.isWindowMaximized() ? Frame.MAXIMIZED_BOTH : Frame.NORMAL);
        }
        container.getRootPane().setRequestFocusEnabled(false);

        // Runs after menus and toolbars exist. The done models are shown again from the list
        // stored before the DoneModels menu existed.
        setupPopupMenusAndShortcuts();
        showDoneModelsUI(mDoneModels);
        applyOptions();
        mProxy.setupPrintButtonHint(EditorAction.PRINT, EditorAction.PRINT_DIALOG);
        mProxy.markDefaultActionProperties();
        updateCaption();
        // Caption and action states are refreshed once the whole UI is built.
        updateActions();

        // Made visible only when the container is a component; from then on size changes update
        // the window size options.
        if (container instanceof Component)
        {
            ((Component) container).setVisible(true);
            mListeners.setupComponentListener((Component) container, new ComponentAdapter()
            {
                public void componentResized(ComponentEvent e)
                {
                    updateWindowSizeOptions(internalGetOptions());
                }
            });
        }
        requestFocus();
        return container;
    }

    /**
     * Tears the editor down; no method that goes through the proxy may be called afterwards.
     */
    @Override
    public void dispose() throws OperationFailedException
    {
        // A second call returns at once.
        if (isDisposed())
        {
            return;
        }
        closing();
        // UI and parent form are looked up before super.dispose and before mProxy is cleared
        // below, because findParentForm goes through the proxy.
        SwingUI swingUi = (SwingUI) getUI();
        Container container = findParentForm();

        super.dispose();

        // Unregisters the window from the proxy after the base class has been disposed.
        mProxy.unregisterSwingWindow(swingUi);
        if (container instanceof RootPaneContainer)
        {
            // deactivate menubar before it is disposed in window.dispose() below
            ((RootPaneContainer) container).getRootPane().setJMenuBar(null);
        }
        // An external frame belongs to the host and is only repainted at the end; the editor's own
        // window is hidden and disposed.
        if (!isExternalFrame() && container instanceof Window)
        {
            container.setVisible(false);
            ((Window) container).dispose();
        }
        // Structure panel and caret are disposed and nulled, so later calls see null and skip
        // them.
        if (mStructurePanel != null)
        {
            mStructurePanel.dispose();
            mStructurePanel = null;
        }
        if (mCaret != null)
        {
            mCaret.dispose();
            mCaret = null;
        }
        // Removes the drop target from the device.
        if (mDevice != null)
        {
            mDevice.setDropTarget(null);
        }
        // Removes every listener registered through the collector; after this, mListeners and
        // mProxy are null.
        mListeners.dispose();
        mListeners = null;
        mProxy = null;
        if (isExternalFrame() && container != null)
        {
            container.repaint();
        }
    }

    public Container findParentForm()
    {
        // Starts from the editing component once it is built, otherwise from the device, the only
        // Swing part that exists before getComponent.
        return mProxy.findParentForm(mComponent == null ? mDevice : mComponent);
    }

    @Override
    Window getDialogParent()
    {
        // A parent that is not a Window, such as an embedding panel, gives no dialog parent.
        Container parent = findParentForm();
        return parent instanceof Window ? (Window) parent : null;
    }

    @Override
    void updateCaption()
    {
        // The name is empty without a document or name. Example: a protected, signed "LETTER"
        // becomes "LETTER" plus the localized read-only and signed suffixes, then goes into
        // WINDOW_TITLE.
        Document document = getDocument();
        String name = "";
        if (document != null && document.getName() != null)
        {
            name = internalGetOptions().isShowFullPath() ? document.getName().getFullName()
                : document.getName().getName();
            if (document.isProtected())
            {
                name = name + " " + mLocalizator.getString(EditorComponentResource.READ_ONLY_TITLE);
            }
            if (document.isSigned())
            {
                name = name + " " + mLocalizator.getString(EditorComponentResource.SIGNED_TITLE);
            }
        }
        setCaption(formatMessage("WINDOW_TITLE", new Object[] { name }));
        // Guard, because this can run before the proxy exists or after dispose.
        if (mProxy != null)
        {
            mProxy.updateSwingWindow();
        }
    }

    @Override
    public String getWindowName()
    {
        DocumentName name = getDocumentName();
        // An unnamed document gives an empty name in MENU_WINDOW_FORMAT.
        return formatMessage("MENU_WINDOW_FORMAT", new Object[] { name == null ? "" : name.getName() });
    }

    @Override
    public void setFocus()
    {
        mProxy.setFocus();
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

    /**
     * Sets the mouse cursor shown over the document.
     */
    @Override
    void changeCursor(final CursorShape cursor)
    {
        // Goes through SwingUIUpdateHelper so callers on any thread reach the device on the event
        // dispatch thread; ignored while there is no device.
        SwingUIUpdateHelper.run(new Runnable()
        {
            public void run()
            {
                if (mDevice != null)
                {
                    mDevice.setCursor(SwingDeviceUtil.cursorShapeToAwtCursor(cursor));
                }
            }
        });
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

    /**
     * Deferred so the request runs after the current event, e.g. after a dialog has closed.
     */
    @Override
    public void requestFocus()
    {
        // Queued even when already on the event thread, and skipped if the device is gone by then.
        EventQueue.invokeLater(new Runnable()
        {
            public void run()
            {
                if (mDevice != null)
                {
                    mDevice.requestFocusInWindow();
                }
            }
        });
    }

    @Override
    void performFocusMenu() throws OperationFailedException
    {
        mProxy.performFocusMainMenu();
    }

    @Override
    protected void performOpenPopupMenu()
    {
        // A keyboard popup request opens the structure panel's menu when it holds focus, otherwise
        // the document popup at the device's top left corner.
        if (mStructurePanel != null && SwingUtil.isFocusOwnerInHierarchy(mStructurePanel))
        {
            mStructurePanel.showPopupMenu();
        }
        else
        {
            showPopupMenu(0, 0);
        }
    }

    @Override
    void showPopupMenu(int x, int y)
    {
        // Skipped before setupPopupMenusAndShortcuts and while the device is not on screen.
        if (mPopupMenu != null && mDevice.isShowing())
        {
            mPopupMenu.show(mDevice, x, y);
        }
    }

    @Override
    void performToggleFormFocus()
    {
        // Toggles focus: from the document to the last interactive form field, and from anywhere
        // else back to the document.
        if (mDevice.isFocusOwner())
        {
            getEditorView().focusLastInteractiveField();
        }
        else
        {
            requestFocus();
        }
    }

    @Override
    void setRulerVisible(boolean visible)
    {
        // Recorded even before the ruler row exists; once built, the row and the vertical ruler
        // are shown or hidden together.
        mRulerVisible = visible;
        if (mRulerRow != null)
        {
            mRulerRow.setVisible(visible);
            mVerticalRuler.getComponent().setVisible(visible);
        }
    }

    @Override
    void updateOptions()
    {
        // Copies the editor's current UI state into the options: ruler flag, structure width and
        // window bounds.
        EditorOptions options = internalGetOptions();
        options.setShowRuler(mRulerVisible);
        // The width is stored only while the structure is visible.
        if (mSplitPane != null && isDocumentStructureVisible())
        {
            options.setDocumentStructureWidth(mSplitPane.getDividerLocation());
        }
        updateWindowSizeOptions(options);
    }

    /**
     * Size and position are stored only in the NORMAL state, so maximizing does not overwrite the
     * restore bounds.
     */
    private void updateWindowSizeOptions(EditorOptions options)
    {
        // Only for the editor's own frame; embedded editors and non-frame containers leave the
        // options unchanged.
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
            // The maximized flag is stored in any state; an iconified frame stores false and keeps
            // its old size and position.
            options.setWindowMaximized(frameState == Frame.MAXIMIZED_BOTH);
        }
    }

    @Override
    void appendAdditionalCuaInfo(List list)
    {
        // Adds the proxy's export/import and window menu entries to the CUA list.
        mProxy.appendExportImportCuaInfo(list);
        mProxy.appendWindowMenuCuaInfo(list);
    }

    @Override
    void showCuaItem(String label, boolean show)
    {
        // Base handling first; labels that EditorCuaMap does not handle are tried in the window
        // menu.
        super.showCuaItem(label, show);
        if (!EditorCuaMap.showCuaLabel(this, label, show))
        {
            mProxy.showWindowMenuCuaItem(label, show);
        }
    }

    // ----------------------------------------------------------------------
    // documents
    // ----------------------------------------------------------------------

    /**
     * Hands the document to view, input, screen device, document structure and bookmark list,
     * after the base class has detached the previous one.
     */
    @Override
    void internalSetDocument(Document document, de.dorrevia.mtext.api.FolderAccessRights rights)
    {
        // The base class runs first; it detaches the previous document.
        super.internalSetDocument(document, rights);
        // The explain locale is requested only for a real document.
        getEditorView().setDocument(document, document == null ? null : getExplainLocale(document));
        mInput.setDocument(document);
        mDevice.setDocument(document, mCaret);
        // The structure panel gets the document only if it exists; a panel created later reads
        // getDocument itself.
        if (mStructurePanel != null)
        {
            mStructurePanel.setDocument(document);
        }
        // With no document, font list, options and caption are not refreshed.
        if (document != null)
        {
            fillFontNames();
            applyOptions();
            updateCaption();
        }
    }

    @Override
    void setupBookmarkListener(Document document)
    {
        // Moves the single listener from the old document to the new one, then refreshes the list;
        // null detaches it and empties the list.
        if (mBookmarkDocument != null)
        {
            mBookmarkDocument.removeDocumentChangeListener(mBookmarkListener);
        }
        mBookmarkDocument = document;
        if (document != null)
        {
            document.addDocumentChangeListener(mBookmarkListener);
        }
        refreshBookmarkList(document);
    }

    @Override
    void refreshBookmarkList(Document document)
    {
        // Without a document the list is emptied; nothing happens before the panel exists.
        if (mBookmarkPanel != null)
        {
            mBookmarkPanel.setBookmarks(document == null ? Collections.<Bookmark> emptyList()
                : document.getBookmarks());
        }
    }

    @Override
    void selectBookmark(Bookmark bookmark)
    {
        if (mBookmarkPanel != null)
        {
            mBookmarkPanel.selectBookmark(bookmark);
        }
    }

    @Override
    void showBookmarkList(boolean visible)
    {
        // Refreshed when shown, because BookmarkUpdater skips updates while the list is hidden.
        if (mBookmarkPanel != null)
        {
            mBookmarkPanel.setVisible(visible);
            if (visible)
            {
                refreshBookmarkList(getDocument());
            }
            updateSidePane();
        }
    }

    @Override
    void showDocumentStructure(boolean visible)
    {
        if (mStructurePanel != null)
        {
            mStructurePanel.setVisible(visible);
            updateSidePane();
        }
    }

    private void updateSidePane()
    {
        if (mSidePane != null)
        {
            // Both panels exist whenever mSidePane does, since getComponent builds them first. The
            // side pane hides only when both are hidden.
            boolean visible = mStructurePanel.isVisible() || mBookmarkPanel.isVisible();
            mSidePane.setVisible(visible);
            // A fresh JSplitPane supplies the default divider size; 0 removes the divider while
            // nothing is shown on the left.
            mSplitPane.setDividerSize(visible ? new JSplitPane().getDividerSize() : 0);
            mSplitPane.revalidate();
        }
    }

    @Override
    boolean isFullDocumentStructure()
    {
        // Creates the panel if needed, so the setting is never lost.
        return getStructurePanel().isShowFullStructure();
    }

    @Override
    void setFullDocumentStructure(boolean value)
    {
        getStructurePanel().setShowFullStructure(value);
    }

    @Override
    int[] getSelectedDocumentStructureModels()
    {
        // Empty array, never null, before the panel exists.
        return mStructurePanel == null ? new int[0] : mStructurePanel.getSelectedModels();
    }

    @Override
    boolean isDocumentStructureMultiSelection()
    {
        // More than one selected node counts as a multi-selection.
        return mStructurePanel != null && mStructurePanel.getSelectionCount() > 1;
    }

    @Override
    void selectNodeInDocumentStructure(int activePosition, MultiSelection selection)
    {
        // The selection is mirrored only while the panel is visible.
        if (mStructurePanel != null && mStructurePanel.isVisible())
        {
            mStructurePanel.setSelection(activePosition, selection);
        }
    }

    @Override
    void performCopyInDocumentStructure() throws OperationFailedException
    {
        copySelectedModels(false);
    }

    @Override
    void performCutInDocumentStructure() throws OperationFailedException
    {
        copySelectedModels(true);
    }

    /**
     * Selects the models chosen in the document structure in the document and copies or cuts that
     * selection.
     */
    private void copySelectedModels(boolean cut) throws OperationFailedException
    {
        // Takes the smallest start and the largest end over all ranges of the selected models, so
        // any gaps between them are covered too. Example: ranges 10-20 and 30-45 select from 10 to
        // 46.
        int[] models = getSelectedDocumentStructureModels();
        if (models.length == 0)
        {
            return;
        }
        Document document = getDocument();
        int start = Integer.MAX_VALUE;
        int end = -1;
        for (int i = 0; i < models.length; i++)
        {
            for (de.dorrevia.mtext.editor.model.ModelRange range : document.getModelPositions(models[i],
                models[i], true))
            {
                start = Math.min(start, range.getX());
                end = Math.max(end, range.getY());
            }
        }
        // No range found for the selected models: nothing is selected or copied.
        if (end < 0)
        {
            return;
        }
        getCaret().setSelection(start, end + 1, false);
        // CUT or COPY then runs on that document selection, as from the menu.
        performAction(cut ? EditorAction.CUT : EditorAction.COPY, null, true, true);
    }

    @Override
    protected void showDoneModelsUI(List<ResourceInfo> doneModels)
    {
        // Stored even when the menu does not exist yet, so createEditorUI can show the list later.
        mDoneModels = doneModels;
        // With no proxy (after dispose) or no DoneModels menu in the layout, there is nothing to
        // show.
        JMenu menu = mProxy == null ? null : mProxy.getMenus().get("DoneModels");
        if (menu == null)
        {
            return;
        }
        menu.removeAll();
        if (doneModels != null)
        {
            for (final ResourceInfo model : doneModels)
            {
                // The label is the description, or the resource name when the description is null
                // or empty.
                JMenuItem item = new JMenuItem(model.getDescription() == null || model.getDescription().length() == 0
                    ? model.getName().getName() : model.getDescription());
                item.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        // Each item runs EXECUTE_DONE_MODEL with its own resource.
                        safePerformAction(EditorAction.EXECUTE_DONE_MODEL, model);
                    }
                });
                menu.add(item);
            }
        }
        // Hidden when the list is null or empty.
        menu.setVisible(doneModels != null && !doneModels.isEmpty());
    }

    private List<ResourceInfo> mDoneModels;

    @Override
    void updateAttachmentServices(EditorContext context)
    {
        // Rebuilt from the UI's providers on each call; providers that do not support insertion
        // are left out.
        mAttachmentServices.clear();
        for (AttachmentServiceProvider provider : getUI().getAttachmentServices())
        {
            if (provider.isAttachmentInsertionSupported())
            {
                mAttachmentServices.add(provider);
                // The action is installed once per provider and reused on later calls.
                if (mProxy.getAction(EditorAction.INSERT_ATTACHMENT_SERVICE_DIALOG, provider) == null)
                {
                    installAction(EditorAction.INSERT_ATTACHMENT_SERVICE_DIALOG, provider, getButtonFactory());
                }
            }
        }
        JMenu menu = mProxy.getMenus().get("InsertAttachmentService");
        if (menu != null)
        {
            menu.removeAll();
            for (AttachmentServiceProvider provider : mAttachmentServices)
            {
                Action action = mProxy.getAction(EditorAction.INSERT_ATTACHMENT_SERVICE_DIALOG, provider);
                JMenuItem item = SwingUtil.setupMenuItem(mListeners, action, ActionDependentComponents.MENUS);
                item.setText(provider.getName());
                menu.add(item);
            }
            // The menu is hidden when no provider is left.
            menu.setVisible(!mAttachmentServices.isEmpty());
        }
    }

    /**
     * The style names of the document, with the inline styles first.
     */
    @Override
    public Iterator<StyleListListener.StyleInfo> listStyles()
    {
        // Two lists keep document order within each group, and the inline styles are placed first.
        // Example: P1, I1, P2 with I1 inline yields I1, P1, P2.
        ArrayList<StyleListListener.StyleInfo> result = new ArrayList<StyleListListener.StyleInfo>();
        ArrayList<StyleListListener.StyleInfo> paragraphStyles = new ArrayList<StyleListListener.StyleInfo>();
        Document document = getDocument();
        if (document != null)
        {
            // Only the styles defined at the caret position are listed.
            Iterator<String> styles = document.getDefinedStyleNames(getCaret().getDocumentPosition());
            while (styles.hasNext())
            {
                String name = styles.next();
                de.dorrevia.mtext.editor.model.StyleDisplayInfo info = document.getStyleDisplayInfo(name);
                // as in the style list of the toolbar, styles without a display name are left out
                if (info != null && info.getDisplayName() != null && info.getDisplayName().length() > 0)
                {
                    (info.isInline() ? result : paragraphStyles).add(new StyleListListener.StyleInfo(name,
                        info.getDisplayName(), info.isInline()));
                }
            }
        }
        result.addAll(paragraphStyles);
        return result.iterator();
    }

    @Override
    boolean isInsertImagesAllowed()
    {
        return true;
    }

    // ----------------------------------------------------------------------
    // MLE mode
    // ----------------------------------------------------------------------

    /**
     * Shows the MLE mode and returns only when it is closed again.
     */
    @Override
    void internalShowMleMode()
    {
        // CLOSE_MLE is shown and enabled before entering, so the user has a way out; it is hidden
        // again once the loop returns.
        showAction(false, EditorAction.CLOSE_MLE, null, ActionDependentComponents.ALL, true);
        enableAction(EditorAction.CLOSE_MLE, null, true);
        updateActions();
        requestFocus();
        // enter blocks this call while events keep being processed, until internalCloseMleMode
        // exits the loop.
        SecondaryLoop loop = ExtendedEventQueue.createSecondaryLoop(findParentForm());
        mMleLoop = loop;
        loop.enter();
        showAction(false, EditorAction.CLOSE_MLE, null, ActionDependentComponents.ALL, false);
    }

    @Override
    boolean isMleMode()
    {
        return mMleLoop != null;
    }

    @Override
    void internalCloseMleMode()
    {
        // The field is cleared before exit, so isMleMode is already false when internalShowMleMode
        // resumes; a second call finds null and does nothing.
        SecondaryLoop loop = mMleLoop;
        mMleLoop = null;
        if (loop != null)
        {
            loop.exit();
        }
    }

    // ----------------------------------------------------------------------
    // files and dialogs
    // ----------------------------------------------------------------------

    @Override
    protected File selectFile(HashSet<ExportFileFormat> formats, ExportFileFormat defaultFormat)
    {
        // Returns the chosen file, or null when the dialog is cancelled.
        SwingWindowProxy.FileChooserDialog dlg = mProxy.getFileChooser(this, JFileChooser.OPEN_DIALOG, formats,
            defaultFormat, mAccessRights);
        if (dlg.showOpenDialog(findParentForm()) == JFileChooser.APPROVE_OPTION)
        {
            return dlg.getSelectedFile();
        }
        return null;
    }

    @Override
    ExportFileInformation selectImportFile()
    {
        SwingWindowProxy.FileChooserDialog dlg = mProxy.getFileChooser(this, JFileChooser.OPEN_DIALOG,
            getConfiguredImportFormats(false), getDefaultImportFormat(), mAccessRights);
        if (dlg.showOpenDialog(findParentForm()) == JFileChooser.APPROVE_OPTION)
        {
            // The chosen filter's format becomes the default import format for the next dialog.
            ExportFileFormat format = ((FileFilterImpl) dlg.getFileFilter()).getFileFormat();
            setDefaultImportFormat(format);
            return new ExportFileInformation(dlg.getSelectedFile(), format, null);
        }
        return null;
    }

    @Override
    ExportFileInformation showExportFileDialog()
    {
        boolean extraFeatures = getUI().getConfiguration().isExtraFeaturesEnabled();
        SwingWindowProxy.FileChooserDialog dlg = mProxy.getFileChooser(this, JFileChooser.SAVE_DIALOG,
            getConfiguredExportFormats(extraFeatures), getDefaultExportFormat(), mAccessRights);
        DocumentName name = getDocumentName();
        if (name != null)
        {
            // Suggests the escaped document name as the file name.
            dlg.setSelectedFile(new File(FilenameEscaper.escape(name.getName())));
        }
        if (dlg.showSaveDialog(findParentForm()) == JFileChooser.APPROVE_OPTION)
        {
            ExportFileFormat format = ((FileFilterImpl) dlg.getFileFilter()).getFileFormat();
            setDefaultExportFormat(format);
            // The chosen format becomes the default export format; the dialog also supplies the
            // pages to export.
            return new ExportFileInformation(dlg.getSelectedFile(), format, dlg.getPages());
        }
        return null;
    }

    /**
     * Asks for a local file to save the document to, as M/TEXT document.
     */
    @Override
    File showSaveFileDialog()
    {
        // Only the raw M/TEXT document format is offered.
        Set<ExportFileFormat> formats = new HashSet<ExportFileFormat>();
        formats.add(ExportFileFormat.MTEXT_RAW_DOCUMENT);
        SwingWindowProxy.FileChooserDialog dlg = mProxy.getFileChooser(this, JFileChooser.SAVE_DIALOG, formats,
            ExportFileFormat.MTEXT_RAW_DOCUMENT, mAccessRights);
        DocumentName name = getDocumentName();
        if (name != null)
        {
            dlg.setSelectedFile(new File(FilenameEscaper.escape(name.getName())));
        }
        if (dlg.showSaveDialog(findParentForm()) == JFileChooser.APPROVE_OPTION)
        {
            return dlg.getSelectedFile();
        }
        return null;
    }

    private File showMacroFileDialog(boolean save)
    {
        // Plain chooser starting in the folder from the ImportDialogInitialFolder option, used for
        // both opening and saving.
        JFileChooser dlg = new JFileChooser(internalGetUIOptions().getStringOption("ImportDialogInitialFolder"));
        int result = save ? dlg.showSaveDialog(findParentForm()) : dlg.showOpenDialog(findParentForm());
        return result == JFileChooser.APPROVE_OPTION ? dlg.getSelectedFile() : null;
    }

    @Override
    InputStream showOpenMacroDialog() throws IOException
    {
        File file = showMacroFileDialog(false);
        // The caller owns the stream and must close it; null when cancelled. FileInputStream
        // throws IOException if the file cannot be opened.
        return file == null ? null : new FileInputStream(file);
    }

    @Override
    OutputStream showSaveMacroDialog() throws IOException
    {
        File file = showMacroFileDialog(true);
        // Same contract as showOpenMacroDialog; FileOutputStream creates or overwrites the file.
        return file == null ? null : new FileOutputStream(file);
    }

    /**
     * Lets the attachment dialog browse the import formats with the editor's file chooser.
     */
    @Override
    ImportFileDialogCallback getImportFileDialogCallback()
    {
        return new ImportFileDialogCallback()
        {
            public ExportFileInformation browseFile(JDialog parentFrame, Set<ExportFileFormat> visibleFormats,
                ExportFileFormat defaultFormat)
            {
                // Same chooser as selectImportFile, shown over the attachment dialog, but the
                // default import format is left unchanged.
                SwingWindowProxy.FileChooserDialog dlg = mProxy.getFileChooser(SwingEditor.this,
                    JFileChooser.OPEN_DIALOG, visibleFormats, defaultFormat, mAccessRights);
                if (dlg.showOpenDialog(parentFrame) == JFileChooser.APPROVE_OPTION)
                {
                    ExportFileFormat format = ((FileFilterImpl) dlg.getFileFilter()).getFileFormat();
                    return new ExportFileInformation(dlg.getSelectedFile(), format, null);
                }
                return null;
            }
        };
    }

    @Override
    void showFavouritePopup()
    {
        // No popup without favourites or while the device is not on screen; the popup is built
        // anew on every call.
        FavouriteRootFolder root = getFavourites();
        if (root == null || !mDevice.isShowing())
        {
            return;
        }
        JPopupMenu popup = new SwingPopupMenu();
        addFavourites(root, popup);
        popup.show(mDevice, 0, 0);
    }

    private void addFavourites(FavouriteFolder folder, Container menu)
    {
        // Subfolders come first as submenus, filled recursively, followed by the folder's own
        // items.
        for (int i = 0; i < folder.getChildCount(); i++)
        {
            FavouriteFolder child = folder.getChild(i);
            JMenu submenu = new SwingMenu();
            submenu.setText(child.getName());
            addFavourites(child, submenu);
            menu.add(submenu);
        }
        for (int i = 0; i < folder.getItemCount(); i++)
        {
            final Favourite favourite = folder.getItem(i);
            JMenuItem item = new JMenuItem(favourite.getName());
            item.setToolTipText(favourite.getDescription());
            item.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // The chosen favourite runs INSERT_FAVOURITE through the error boundary.
                    safePerformAction(EditorAction.INSERT_FAVOURITE, favourite);
                }
            });
            menu.add(item);
        }
    }

    public void reloadFavourites(FavouriteFolder root)
    {
        // the favourites popup is built from the current favourites each time it is shown
    }

    @Override
    void print(IPreview preview, PrintCommandParameters parameters, boolean showDialog, IProgress progress)
        throws OperationFailedException
    {
        // A new printer device for each print, disposed in finally whether printing succeeds or
        // throws.
        Graphics2DPrinterDevice printerDevice = new Graphics2DPrinterDevice();
        try
        {
            mProxy.print(getDocumentName(), preview, parameters, showDialog, printerDevice, progress);
        }
        finally
        {
            printerDevice.dispose();
        }
    }

    @Override
    void showInsertionPointPopupMenu(VerticalRuler source, int x, int y, boolean insertModels, boolean explain)
    {
        // Skipped before the popup exists or while the vertical ruler is not on screen.
        if (mInsertionPointPopupMenu == null || !mVerticalRuler.getComponent().isShowing())
        {
            return;
        }
        // These enable states are set on the actions themselves, and INSERT_MODEL_DIALOG also
        // appears in the document popup.
        enableAction(EditorAction.INSERT_MODEL_DIALOG, null, insertModels);
        enableAction(EditorAction.EXPLAIN_INSERTION_POINT, null, explain);
        mInsertionPointPopupMenu.show(mVerticalRuler.getComponent(), x, y);
    }

    @Override
    void showInsertionPointHint(VerticalRuler source, int x, int y, String description)
    {
        // The hint becomes the vertical ruler's tooltip; a null description turns the tooltip off.
        mVerticalRuler.getComponent().setToolTipText(description);
    }

    // ----------------------------------------------------------------------
    // drag and drop
    // ----------------------------------------------------------------------

    ClipboardContentCheck getDraggedContent()
    {
        return mDraggedContent;
    }

    void setDraggedContent(ClipboardContentCheck draggedContent)
    {
        mDraggedContent = draggedContent;
    }

    DropTargetListener getDropTargetListener()
    {
        return mDropTargetListener;
    }

    /**
     * Checks the rights of the insertion point at the offset: text may only be dropped where the
     * insertion point allows text, models only where it allows models. A move also takes the
     * selection out of its place, which its own insertion point must allow.
     */
    boolean checkInsertionPointRights(int offset, boolean copy)
    {
        // Works on the current document, so a document must be set.
        Document document = getDocument();
        InsertionPointRange ip = document.getInsertionPointAt(offset);
        if (ip != null)
        {
            // Unknown content counts as text only. Example: a drag carrying models onto an
            // insertion point that forbids models is refused.
            boolean text = mDraggedContent == null || mDraggedContent.isContainsText();
            boolean models = mDraggedContent != null && mDraggedContent.isContainsModels();
            if (text && !ip.isTextInsertionAllowed() || models && !ip.isInsertModelsAllowed())
            {
                return false;
            }
        }
        // For a move with a selection, the insertion point at the selection start must allow text
        // insertion, because the text is removed there.
        if (!copy && getCaret().isSomethingSelected())
        {
            InsertionPointRange source = document.getInsertionPointAt(getCaret().getSelectionStart());
            if (source != null && !source.isTextInsertionAllowed())
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Inserts dropped content at the caret, like a paste.
     */
    private class EditorDropTargetListener extends DropTargetAdapter
    {
        public void dragOver(DropTargetDragEvent dtde)
        {
            // Drags are rejected while there is no document or it is protected; otherwise the
            // default acceptance stays.
            if (getDocument() == null || getDocument().isProtected())
            {
                dtde.rejectDrag();
            }
        }

        public void drop(DropTargetDropEvent dtde)
        {
            Document document = getDocument();
            if (document == null || document.isProtected())
            {
                dtde.rejectDrop();
                return;
            }
            // Accepted with the action the source proposed.
            dtde.acceptDrop(dtde.getDropAction());
            Transferable transferable = dtde.getTransferable();
            // Picks the best flavor for formatted paste; images count as allowed here, since
            // isInsertImagesAllowed returns true.
            DataFlavor flavor = SwingClipboard.findBestFlavor(transferable, PasteOption.FORMATED,
                isInsertImagesAllowed());
            boolean done = false;
            try
            {
                if (flavor != null)
                {
                    // XML and paste-HTML flavors go through the stream paste, and images are
                    // pasted only when the data is a BufferedImage. Any other flavor is read as
                    // plain text.
                    if (SwingClipboardData.JEDI_XML_FLAVOR.match(flavor)
                        || SwingClipboardData.JEDI_PASTE_HTML_FLAVOR.match(flavor))
                    {
                        mInput.pasteJediStream(transferable.getTransferData(flavor), true, false, true, flavor);
                    }
                    else if (SwingClipboardData.IMAGE.match(flavor))
                    {
                        Object data = transferable.getTransferData(flavor);
                        if (data instanceof BufferedImage)
                        {
                            mInput.pasteImage((BufferedImage) data);
                        }
                    }
                    else
                    {
                        mInput.pastePlainText(flavor.getReaderForText(transferable), true);
                    }
                    // done becomes true once a flavor was handled without an exception, even for
                    // image data that was not a BufferedImage.
                    done = true;
                }
            }
            catch (Exception e)
            {
                Debug.reportException("Drop failed.", e);
            }
            finally
            {
                // The dragged content check is cleared after every drop, whatever the outcome.
                mDraggedContent = null;
            }
            // Reports the outcome to the source, then refreshes the action states.
            dtde.dropComplete(done);
            updateActions();
        }
    }

    // ----------------------------------------------------------------------
    // proxy delegation
    // ----------------------------------------------------------------------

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
    void setCuaProperty(String label, String property, Object value)
    {
        // EditorCuaMap is tried first; labels it does not handle go to the window menu.
        if (!EditorCuaMap.setCuaProperty(this, label, property, value))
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
        // Dialog setup uses the UI's widget factory and locale.
        return new SwingModelDialogSetupFactory(this, ui.getWidgetFactory(), ui.getLocale());
    }

    @Override
    void setOptionValue(String option, OptionStorage storage, Object value)
    {
        // The storage argument is ignored; unknown option names are skipped without error.
        Option opt = internalGetOptions().getOption(option);
        if (opt != null)
        {
            opt.setValue(value);
        }
    }

    @Override
    void modelDialogOpened(IDialog dialogWindow)
    {
        // The proxy keeps the open model dialog until modelDialogClosed clears it.
        mProxy.setCurrentModelDialog(dialogWindow);
    }

    @Override
    void modelDialogClosed(IDialog dialogWindow)
    {
        mProxy.setCurrentModelDialog(null);
    }

    // ----------------------------------------------------------------------
    // toolbar boxes
    // ----------------------------------------------------------------------

    private JComboBox createFontNameCombobox()
    {
        // Stored in a field so that fillFontNames and the caret listener can update this box
        // later.
        mFontNameCombobox = new JComboBox();
        mFontNameCombobox.setMaximumSize(new Dimension(180, SwingUtil.getDimToolbutton().height));
        mFontNameCombobox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                Object selected = mFontNameCombobox.getSelectedItem();
                // Changes made by code while mUpdatingCombos is set are ignored, as is an empty
                // selection.
                if (!mUpdatingCombos && selected != null)
                {
                    safePerformAction(EditorAction.FONT_NAME, selected.toString());
                }
            }
        });
        return mFontNameCombobox;
    }

    private JComboBox createFontSizeCombobox()
    {
        // Preset sizes as Integers; editable, so any value can be typed.
        mFontSizeCombobox = new JComboBox(new Integer[] { 8, 9, 10, 11, 12, 14, 16, 18, 20, 24, 28, 36, 48, 72 });
        mFontSizeCombobox.setEditable(true);
        mFontSizeCombobox.setMaximumSize(new Dimension(60, SwingUtil.getDimToolbutton().height));
        mFontSizeCombobox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                Object selected = mFontSizeCombobox.getSelectedItem();
                if (mUpdatingCombos || selected == null)
                {
                    return;
                }
                // Typed text is parsed as a double: "10.5" gives 10.5, while "abc" beeps instead
                // of running the action.
                try
                {
                    safePerformAction(EditorAction.FONT_SIZE, Double.valueOf(selected.toString()));
                }
                catch (NumberFormatException ex)
                {
                    getEditorInput().beep();
                }
            }
        });
        return mFontSizeCombobox;
    }

    private void fillFontNames()
    {
        // Guarded because replacing the model may change the selection, which must not run
        // FONT_NAME.
        mUpdatingCombos = true;
        try
        {
            mFontNameCombobox.setModel(new DefaultComboBoxModel(listFontNames().toArray()));
        }
        finally
        {
            mUpdatingCombos = false;
        }
    }

    /**
     * Shows the insertion font of the caret in the font boxes.
     */
    private class ToolbarCaretListener implements CaretListener
    {
        public void positionChanged(Caret caret, Document doc, int selStart, int selEnd)
        {
        }

        public void selectionChanged(Caret caret, Document doc, int selStart, int selEnd, int oldStart, int oldEnd)
        {
        }

        public void insertionFontChanged(Caret caret, Document doc, final FontInformation font)
        {
            // No font: the boxes keep their current values.
            if (font == null)
            {
                return;
            }
            SwingUIUpdateHelper.run(new Runnable()
            {
                public void run()
                {
                    mUpdatingCombos = true;
                    try
                    {
                        mFontNameCombobox.setSelectedItem(font.getMTextName());
                        // The size is rounded to an Integer to match the list entries: 10.5 gives
                        // 11, 10.4 gives 10.
                        mFontSizeCombobox.setSelectedItem(Integer.valueOf((int) Math.round(font.getPointSize())));
                    }
                    finally
                    {
                        mUpdatingCombos = false;
                    }
                }
            });
        }
    }

    /**
     * Runs UI changes on the event dispatch thread.
     */
    private static final class SwingUIUpdateHelper
    {
        static void run(Runnable r)
        {
            // Runs at once on the event thread, otherwise queued there; a queued update runs after
            // the caller has returned.
            if (EventQueue.isDispatchThread())
            {
                r.run();
            }
            else
            {
                EventQueue.invokeLater(r);
            }
        }
    }

    /**
     * Style list of the toolbar: inline styles, a separator, then the paragraph styles. While the
     * selection has modified styles, the selected text is shown in italics instead of a style name.
     */
    class StyleSelectionCombobox extends JComboBox implements StyleListListener
    {
        private static final long serialVersionUID = -3395312416937493216L;

        /**
         * Set by stylesChanged when the caret reports no current style.
         */
        boolean mStyleModified;

        /**
         * The selected text captured when the style is modified, otherwise null.
         */
        String mSelectedText;

        final ImageIcon mFontIcon = SwingUtil.getIcon("resource/font_style.gif");

        final ImageIcon mParagraphIcon = SwingUtil.getIcon("resource/paragraph_style.gif");

        final JPanel mSeparatorPanel = new JPanel(new BorderLayout());

        final JSeparator mSeparator = new JSeparator();

        StyleSelectionCombobox()
        {
            setRenderer(new StyleSelectionRenderer(this));
            setToolTipText(mLocalizator.getString(EditorComponentResource.STYLE_LIST_DESCRIPTION));
            setMaximumSize(new Dimension(180, SwingUtil.getDimToolbutton().height));
            addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    Object selected = getSelectedItem();
                    // Only StyleInfo entries run STYLE; changes made by code under mUpdatingCombos
                    // are ignored.
                    if (!mUpdatingCombos && selected instanceof StyleListListener.StyleInfo)
                    {
                        safePerformAction(EditorAction.STYLE, ((StyleListListener.StyleInfo) selected).getStyleName());
                    }
                }
            });
            // Registers this box as the STYLE action's combo factory. This uses mProxy, so the box
            // can only be created after initialize has set the proxy.
            mProxy.getUIFactories().put(EditorAction.STYLE, new UIComboobxFactory(mLocalizator, mProxy, mListeners,
                mHideToolbarListener, CUA_MAP_ID, this));
        }

        public void stylesChanged(final ParagraphStyle currentStyle, Iterator<StyleInfo> styles)
        {
            // The iterator is read on the caller's thread before the update is queued, so it is
            // not used later.
            final ArrayList<StyleInfo> items = new ArrayList<StyleInfo>();
            while (styles.hasNext())
            {
                items.add(styles.next());
            }
            SwingUIUpdateHelper.run(new Runnable()
            {
                public void run()
                {
                    mUpdatingCombos = true;
                    try
                    {
                        DefaultComboBoxModel model = new DefaultComboBoxModel(items.toArray());
                        // Nothing stays selected unless a listed style matches the current one by
                        // name; if several match, the last one stays selected.
                        model.setSelectedItem(null);
                        for (StyleInfo info : items)
                        {
                            if (currentStyle != null && info.getStyleName().equals(currentStyle.getName()))
                            {
                                model.setSelectedItem(info);
                            }
                        }
                        // A null current style marks the selection as modified.
                        mStyleModified = currentStyle == null;
                        mSelectedText = mStyleModified && getCaret() != null ? getCaret().getSelectionText() : null;
                        setModel(model);
                    }
                    finally
                    {
                        mUpdatingCombos = false;
                    }
                }
            });
        }
    }

    /**
     * Moves the caret to the element chosen in the document structure and runs its actions.
     */
    private class StructureViewListener implements DocumentStructureViewListener
    {
        public void locationChanged(Object source, Document document, Element location, int textPosition,
            Element[] locationList, LocationChangeSource locationChangeSource)
        {
            // Only changes whose source is not internal and that have a text position of 0 or more
            // move the caret.
            if (locationChangeSource != LocationChangeSource.internal && textPosition >= 0 && getCaret() != null)
            {
                getCaret().setDocumentPosition(textPosition, de.dorrevia.mtext.editor.model.Drift.BOTTOM);
            }
        }

        public void doubleclick(Object event, Document document, Element element, int clickedCount)
        {
            // A double click returns focus to the document.
            requestFocus();
        }

        public void click(Object event, Document document, Element element, int clickedCount)
        {
        }

        public void treeModelUpdated(Object source, Document document)
        {
            // The structure changed, so the action states are recomputed.
            updateActions();
        }

        public void performAction(Object source, EditorAction action, Object actionData)
        {
            // Actions started from the structure panel go through the same error boundary as
            // menus.
            safePerformAction(action, actionData);
        }
    }

    /**
     * Keeps the bookmark list in line with the document.
     */
    private class BookmarkUpdater implements DocumentChangeListener
    {
        public void documentNameChanged(Document model, DocumentName oldName, DocumentName newName)
        {
        }

        public void elementsInserted(Document model, boolean tablePart, AbstractDocumentPart container, int offset,
            int length)
        {
        }

        public void elementsRemoved(Document model, boolean tablePart, AbstractDocumentPart container, int offset,
            int length)
        {
        }

        public void documentPartChanged(Document model, AbstractDocumentPart part)
        {
        }

        public void spellCheckStateChanged(Document model, int startParagraph, int endParagraph)
        {
        }

        public void updateFinished(final Document model)
        {
            // Acts only while the list is visible, because showBookmarkList refreshes it when
            // shown; the refresh runs on the event thread.
            if (isBookmarkListVisible())
            {
                SwingUIUpdateHelper.run(new Runnable()
                {
                    public void run()
                    {
                        refreshBookmarkList(model);
                    }
                });
            }
        }
    }

    /**
     * Links the interactive form fields of the document to the editor.
     */
    private class FieldEditorCallback implements InteractiveFieldEditorCallback
    {
        public void setValidationMessage(String message)
        {
            // A null message clears the status line message.
            setStatusMessage(message == null ? "" : message);
        }

        public void showRefreshDataModelsButton(boolean visible)
        {
            // Shows or hides the refresh button only in the toolbar buttons.
            showAction(false, EditorAction.REFRESH_DATA_MODELS, null, ActionDependentComponents.TOOLBUTTONS, visible);
        }

        public void refreshDataModels()
        {
            // Runs through the error boundary, like a toolbar click.
            safePerformAction(EditorAction.REFRESH_DATA_MODELS, null);
        }

        public void scrollToView(FormComponent component)
        {
            getEditorView().scrollToView(component);
        }
    }
}
