package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.docstore.model.project.AbstractSearchTreeFolderBase;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.resource.ModelPreviewResource;
import de.dorrevia.mtext.editor.device.CursorShape;
import de.dorrevia.mtext.editor.device.IHelpSystemProvider;
import de.dorrevia.mtext.editor.device.IWindow;
import de.dorrevia.mtext.editor.device.swing.SwingDeviceUtil;
import de.dorrevia.mtext.editor.device.swing.SwingFormLayout;
import de.dorrevia.mtext.editor.model.AbstractMTextDocumentSyntaxHandler;
import de.dorrevia.mtext.editor.model.IBausteinSearchFolderDataProvider;
import de.dorrevia.mtext.editor.model.IResourceInfo;
import de.dorrevia.mtext.editor.model.IResourceInfoFilter;
import de.dorrevia.mtext.editor.model.IResourceInfoList;
import de.dorrevia.mtext.editor.model.InsertionPointRules;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.MTextDocumentSyntaxParser;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.MTextModelSingletonType;
import de.dorrevia.mtext.editor.model.MTextModelType;
import de.dorrevia.mtext.editor.model.ResourceInfoList;
import de.dorrevia.mtext.editor.ui.ActionDependentComponents;
import de.dorrevia.mtext.editor.ui.BausteinSearchFolderTree;
import de.dorrevia.mtext.editor.ui.EditorConfiguration;
import de.dorrevia.mtext.editor.ui.EditorProgress;
import de.dorrevia.mtext.editor.ui.IProgress;
import de.dorrevia.mtext.editor.ui.IProgressParent;
import de.dorrevia.mtext.editor.ui.ProgressOptions;
import de.dorrevia.mtext.editor.ui.SwingPopupMenu;
import de.dorrevia.mtext.editor.ui.SwingUITable;
import de.dorrevia.mtext.editor.ui.SwingUtil;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.editor.ui.dialog.resource.DialogResources;
import de.dorrevia.mtext.format.config.GlobalSettings;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IModelPreviewResource;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.options.OptionStorage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Several fields used here are not declared in this file and come from the base class:
 * mTableResourceList, mDisplayedResources, mListTableModels, mSortOrder, mLocalizator,
 * mLastFocusedComponent, mUpDownKeyListener, mShowPathColumn and the sort icons.
 */
public class SwingBausteinSearchDialog extends SwingResourceListDialogBase
    implements DialogResources.ModelDialogStrings
{
    private static final long serialVersionUID = 1L;

    /**
     * performUpdateFilter turns the combo's selected index into a constant with values()[index],
     * so these constants must stay in the same order as the three entries built in
     * getComboSearchMode.
     */
    private enum MultiWordSearchValue { PHRASE, CONTAINS_ONE, CONTAINS_ALL };

    /**
     * Appended to the model char string from GlobalSettings to form the name prefix of procedure
     * models, which ModelSearchFilter hides unless procedures are shown.
     */
    private static final String PROCEDURE_PREFIX = "P$";
    /**
     * Index 0 selects PHRASE, so a fresh dialog matches the filter text as one phrase until the
     * user or loadOptions changes the combo.
     */
    private static final int DEFAULT_SEARCH_MODE_INDEX = 0;

    JPanel panelBottom;

    JButton btnOk = null;
    JButton btnCancel = null;
    JPanel pnlCenter = null;
    JPanel pnlList = null;
    JPanel pnlSelection = null;
    JPanel panelPreview = null;
    JPanel panelOkCancel = null;
    JPanel panelPreviewButton = null;
    JToggleButton btnPreview = null;
    JToggleButton btnSearchFolder = null;
    JButton btnAddFavourite = null;
    JScrollPane scrollSelModelList = null;
    JTable tableSelModelList = null;
    JPanel pnlSelectionSeparator = null;
    JButton btnRemove = null;
    JButton btnAdd = null;
    JPanel pnlSelectButtons = null;
    JPanel panelSelectionCaption;
    JLabel labelSelectionCaption;
    JPanel pnlListCaption = null;
    JLabel labelAvailableModels;
    JPanel pnlSearch = null;
    JPanel pnlFilterSearch = null;
    JTextField edFilter = null;
    JTextField edSearch = null;
    TitledBorder borderSearchBox;
    JToggleButton btnFilter = null;
    JButton btnSearch = null;
    JPanel panelReferenceOptions = null;
    TitledBorder borderModelBox;
    JCheckBox cbShowReference = null;
    JCheckBox cbShowProcedures = null;
    JComboBox comboSearchMode = null;
    JLabel mSearchModeLabel = null;
    JPanel pnlUpDown = null;
    JButton btnMoveDown = null;
    JButton btnMoveUp = null;
    /**
     * Empty border (5 px top, 3 px left) that initDialog creates before any panel is built,
     * because getPanelUpDown reads this field when it builds the panel.
     */
    Border border1;
    Border borderLeftRightMargin;

    /**
     * Set to true only in performCloseOk and to false by the cancel action; callers read it
     * through getResult once the dialog is hidden.
     */
    private boolean mResult = false;
    /**
     * The unfiltered list passed to setModelList; performUpdateFilter rebuilds the displayed rows
     * from it on every call and does nothing while it is still null.
     */
    private IResourceInfoList mAllModels;
    /**
     * Singleton model names supplied by the caller through setSingletons; any model whose full
     * name maps to one of these is kept out of the table.
     */
    private HashSet<DocumentName> mSingletons;
    /**
     * Resource names of singleton models added during this dialog session: performAddSelected adds
     * to it, performRemoveSelected removes from it and setSingletons clears it. The filter hides
     * these names, so the same singleton cannot be added twice.
     */
    private HashSet<String> mLocalSingletons = new HashSet<>();

    /** List of the selected models */
    private final ResourceInfoList mSelected = new ResourceInfoList(true);
    /**
     * Table model over mSelected; after every change to mSelected, fireListChanged must be called
     * so the selection table and the action states follow.
     */
    private final SwingResourceListTableModels mSelectedModel =
        new SwingResourceListTableModels(mSelected);

    /** AbstractSearchTreeFolderBase for getting Bausteins for displaying in table. */
    private AbstractSearchTreeFolderBase mCurrentSelectedBausteinSearchFolder = null;

    private final DialogFactory mDialogFactory;
    private final IBausteinDialogListener mDialogListener;
    /**
     * Path segments of the search-tree root given to the constructor; they build the tree, form
     * part of the start-folder key and give the default start path.
     */
    private String[] mSearchTreeRoot;
    /**
     * Optional initial folder path from the constructor; when it is non-null, selectStartFolder
     * uses it in preference to any remembered start folder.
     */
    private String[] mSearchTreeSelectin;
    private Action actionPreview;
    private Action actionAddFavourite;
    private Action actionAddModel;
    private Action actionRemoveModel;
    private Action actionOk;
    private Action actionCancel;
    private Action actionSearch;
    private Action actionSearchFolder;
    private Action filterAction;
    private Action showReferenceAction;
    private Action showProcAction;
    private Action actionSearchMode;
    private Action moveDownAction;
    private Action moveUpAction;
    private Action actionToggleWordWrap;
    private Action actionRefresh;
    private Action actionToggleStartFolder;

    private Font mPreviewFont = null;
    /**
     * Model names that are always hidden from the table, whatever the other filter settings; only
     * the keys are consulted.
     */
    private static final HashMap<String, String> HIDDEN_MODELS = new HashMap<>();
    /**
     * Default tree visibility worked out in loadOptions (and updated by saveOptions);
     * setInsertionPointRules falls back to it when the rules leave the tree mode at DEFAULT.
     */
    private boolean mShowSearchFolder;
    /**
     * Whether the tree toggle button may be shown, worked out in loadOptions from tree
     * availability and options; also the fallback for setInsertionPointRules.
     */
    private boolean mEnableSearchFolderSwitch;
    private Locale mPreviewLocale;
    static {
        HIDDEN_MODELS.put("#DOCUMENT_DEFAULTS", "#DOCUMENT_DEFAULTS");
        HIDDEN_MODELS.put("#SGNEND", "#SGNEND");
        HIDDEN_MODELS.put("#SGN", "#SGN");
    }

    /**
     * Maps keys from createStartFolderKey ("project;rootPath") to a folder path such as "\A\B\".
     * saveOptions writes each entry as "key;value", and loadOptions splits on ";" and keeps only
     * entries with exactly three parts, so no part may contain ";".
     */
    private Map<String, String> mStartFolders = new HashMap<>();

    /**
     * Initial filter flags: referenced-project models are shown and procedures are hidden until
     * the user or loadOptions changes them.
     */
    private boolean mShowReference = true;
    private boolean mShowProcedures = false;

    private JTextArea textPreview = null;
    private BausteinSearchDialogOptions mOptions;

    private JPanel panelPreviewCaption = null;
    private JTextPane textPreviewDescription = null;
    private TitledBorder borderPreviewPanel;

    /**
     * Folder base of the current model list; it is passed to the refresh callback and to
     * loadResource when a preview is loaded.
     */
    private FolderName mBase;

    private JSplitPane splitMainPreview = null;
    private JSplitPane splitBausteinTreeMain = null;
    private JSplitPane splitListSelection = null;
    private JPanel panelMain = null;

    /** The search folder tree panel. */
    private SwingBausteinSearchFolderTreePanel searchFolderTreePanel = null;
    GlobalSettings mGlobalSettings;

    private JPopupMenu menuPreviewPanel;
    private JPopupMenu menuSearchTree;

    private JMenuItem mniStartFolder = null;
    private JTextPane textPreviewHint = null;
    private IBausteinSearchDialog.IRefreshCallback mRefreshCallback = null;
    private BausteinSearchFolderTree mBausteinSearchFolderTree = null;
    private IBausteinSearchFolderDataProvider mBausteinSearchFolderDataProvider;
    private IResourceProvider mResourceProvider;
    private IWindow mWindow;
    private boolean mFavouritesEnabled = true;
    private InsertionPointRules mInsertionPointRules;

    /**
     * Row predicate installed with IResourceInfoList.setFilter. The constructor arguments are
     * fixed when the filter is built, but mSortOrder, mSingletons, mLocalSingletons,
     * mDisplayedResources and mInsertionPointRules are read from the dialog on each call, so later
     * changes to those fields affect a filter already installed.
     */
    private class ModelSearchFilter implements IResourceInfoFilter
    {
        private final boolean mShowFromReference;
        private final boolean mShowProcedures;
        private final String mSearchFor;
        private final String mSearchForUpcase;
        private final String mProcedurePrefix;
        private final IResourceInfoList mAcceptableBausteinInfoList;
        private final MultiWordSearchValue mMultiWordMode;

        ModelSearchFilter(boolean showFromReference, boolean showProcedures,
            String procedurePrefix, String searchFor,
            MultiWordSearchValue multiWordMode,
            IResourceInfoList acceptableBausteinInfoList)
        {
            mShowFromReference = showFromReference;
            mShowProcedures = showProcedures;
            mSearchFor = searchFor;
            // Upper-cased once so that every term comparison in searchFor is case-insensitive
            // against the upper-cased title and description.
            mSearchForUpcase = searchFor == null ? null : searchFor.toUpperCase();
            mProcedurePrefix = procedurePrefix;
            mAcceptableBausteinInfoList = acceptableBausteinInfoList;
            mMultiWordMode = multiWordMode;
        }

        /**
         * Checks the criteria in a fixed order, and the first one that fails rejects the row:
         * separator rows, reference origin, hidden and "#done." names, the "#" prefix, procedures,
         * singletons, rows already in the search folder, insertion-point rules, the acceptable
         * list, and last the search text.
         */
        @Override
        public boolean accept(IResourceInfo model)
        {
            try
            {
                if (model.isSeparator())
                {
                    // Separator rows pass only while mSortOrder is 0, the unsorted order that
                    // setSearchFolderVisible sets when the tree is shown; any column sort removes
                    // them.
                    if (mSortOrder == 0) {
                        return true;
                    }
                    return false;
                }
                if (!mShowFromReference && model.isFromReference())
                    return false;
                String modelName = model.getResourceName();
                if (modelName == null)
                    modelName = "";

                if (HIDDEN_MODELS.containsKey(modelName))
                    return false;
                // Names starting with "#done." are excluded along with the fixed HIDDEN_MODELS
                // entries.
                if (modelName.startsWith("#done."))
                    return false;
                String name = model.getProjectRelativeName();

                // Only models are accepted
                if (!modelName.startsWith("#"))
                {
                    return false;
                }

                // For example, if the model char string is "#", the prefix is "#P$", and a name
                // such as "#P$X" is hidden until procedures are switched on.
                if (!mShowProcedures && modelName.startsWith(mProcedurePrefix))
                    return false;
                String fullName = model.getFullName();

                // A model is hidden if the caller listed it as a singleton (matched by full-path
                // DocumentName) or it was added as a singleton in this session (matched by
                // resource name).
                if ((mSingletons != null && mSingletons.contains(DocumentName.fromPath(fullName)))
                    || mLocalSingletons.contains(modelName)
                    )
                {
                    return false;
                }

                // Exclude models already shown in the search folder.
                if (isSearchFolderVisible() && mSortOrder != 0 && mDisplayedResources.contains(fullName))
                {
                    return false;
                }

                // Insertion-point rules restrict the table only when their model filtering is set;
                // the rules then accept a model by its plain name, its project-relative name or
                // its full name.
                if (mInsertionPointRules != null)
                {
                    if (mInsertionPointRules.isModelFilteringSet())
                    {
                        if (!mInsertionPointRules.contains(modelName,
                            model.getProjectRelativeName(), fullName))
                        {
                            return false;
                        }
                    }
                }
                // Check if in acceptableResourceInfoList:
                if (mAcceptableBausteinInfoList != null)
                {
                    // When the project-relative name is missing or equals the plain name (ignoring
                    // case), membership is checked by full name; otherwise it is checked by the
                    // relative path.
                    if (name == null || modelName.equalsIgnoreCase(name))
                    {
                        if (!mAcceptableBausteinInfoList.contains(fullName))
                            return false;
                    }
                    else
                    {
                        if (!mAcceptableBausteinInfoList.containsWithPath(name))
                            return false;
                    }

                }
                // A null search text (filter off or blank) means every row that got this far is
                // accepted.
                if (mSearchFor == null)
                    return true;
                // PHRASE matches the whole text as one substring; CONTAINS_ONE accepts a row if
                // any space-separated word matches; CONTAINS_ALL needs every word to match. For
                // example, "foo bar" in CONTAINS_ONE accepts a title "Foo list", but CONTAINS_ALL
                // rejects it.
                switch (mMultiWordMode)
                {
                    case PHRASE:
                        return searchFor(model, mSearchForUpcase);
                    case CONTAINS_ONE:
                    {
                        // The text is split on single spaces, so "a  b" yields an empty middle
                        // part; an empty part matches any row, because indexOf of an empty string
                        // returns 0.
                        String[] searchForParts = mSearchForUpcase.split(" ");
                        for (int i = 0; i < searchForParts.length; i++)
                            if (searchFor(model, searchForParts[i]))
                                return true;
                        return false;
                    }
                    case CONTAINS_ALL:
                    {
                        String[] searchForParts = mSearchForUpcase.split(" ");
                        for (int i = 0; i < searchForParts.length; i++)
                            if (!searchFor(model, searchForParts[i]))
                                return false;
                        return true;
                    }
                    default:
                        return true;
                }
            }
            catch (RuntimeException ex)
            {
                // A runtime failure in any check is reported and the row is kept visible rather
                // than hidden.
                Debug.reportException("Apply filter failed on "
                    + (model == null ? "null" : model.getPath()), ex);
                return true;
            }
        }

        /**
         * Matches the word as a substring of the upper-cased title, or of the resource name when
         * the title is null or empty, and then of the upper-cased description.
         */
        private boolean searchFor(IResourceInfo model, String upcaseWord)
        {
            String title = model.getTitle();
            if (title == null || title.length() == 0)
                title = model.getResourceName();
            if (title.toUpperCase().indexOf(upcaseWord) > -1)
                return true;
            String description = model.getDescription();
            if (description.toUpperCase().indexOf(upcaseWord) > -1)
                return true;
            return false;
        }
    }

    private JScrollPane scrollPreview = null;

    /**
     * Builds the read-only preview area on first call and returns its scroll pane; as a side
     * effect it sets the textPreview field, which doUpdatePreview, setPreviewWordWrap and
     * isPreviewWordWrap use. Wrapping starts off and is switched later by setPreviewWordWrap.
     */
    private JScrollPane getTextPreview()
    {
        if (scrollPreview == null)
        {
            textPreview = new JTextArea();
            textPreview.setLineWrap(false);
            textPreview.setWrapStyleWord(true);
            textPreview.setEditable(false);
            if (mPreviewFont != null)
            {
                textPreview.setFont(mPreviewFont);
            }
            scrollPreview = new JScrollPane(textPreview);
            scrollPreview.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
        }
        return scrollPreview;
    }

    /**
     * One popup listener is registered on the panel, the scroll pane, the text area and the
     * caption, so a right-click anywhere in the preview opens the word-wrap menu. getTextPreview
     * runs before textPreview is used, so the field is already set at that point.
     */
    private JPanel getPanelPreview()
    {
        if (panelPreview == null)
        {
            panelPreview = new JPanel();
            panelPreview.setLayout(new BorderLayout());
            panelPreview.setPreferredSize(new Dimension(200, 100));
            panelPreview.setBorder(getPreviewPanelBorder());
            panelPreview.add(getTextPreview(), BorderLayout.CENTER);
            panelPreview.add(getPanelPreviewCaption(), BorderLayout.NORTH);
            final MouseListener popupListener = new PopupMenuListener(getMenuPreviewPanel());
            panelPreview.addMouseListener(popupListener);
            getTextPreview().addMouseListener(popupListener);
            textPreview.addMouseListener(popupListener);
            getPanelPreviewCaption().addMouseListener(popupListener);
        }
        return panelPreview;
    }

    /**
     * The same menu item is placed in the search-tree popup and shown or hidden by loadOptions
     * according to the popup option.
     */
    private JMenuItem getMniToggleStartFolder()
    {
        if (mniStartFolder == null)
        {
            mniStartFolder = SwingUtil.setupToggleMenuItem(
                null, getActionToggleStartFolder(), ActionDependentComponents.POPUPS);
        }
        return mniStartFolder;
    }

    private JPopupMenu getMenuSearchTree()
    {
        if (menuSearchTree == null)
        {
            menuSearchTree = new SwingPopupMenu();
            menuSearchTree.add(getMniToggleStartFolder());
        }
        return menuSearchTree;
    }

    private JPopupMenu getMenuPreviewPanel()
    {
        if (menuPreviewPanel == null)
        {
            menuPreviewPanel = new SwingPopupMenu();
            menuPreviewPanel.add(SwingUtil.setupToggleMenuItem(
                null, getActionToggleWordWrap(), ActionDependentComponents.POPUPS));
        }
        return menuPreviewPanel;
    }

    /**
     * The resource-list context menu holds only the refresh entry, which setRefreshCallback
     * disables while no callback is set.
     */
    @Override
    protected JPopupMenu createMenuResourceList()
    {
        JPopupMenu result = new SwingPopupMenu();
        result.add(SwingUtil.setupMenuItem(
            null, getActionRefresh(), ActionDependentComponents.POPUPS));
        return result;
    }

    private Action getActionToggleWordWrap()
    {
        if (actionToggleWordWrap == null)
        {
            actionToggleWordWrap = new AbstractAction("ModelDialogac_TOGGLEWORDWRAP")
            {
                private static final long serialVersionUID = 6442176821676718036L;

                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // A missing "selected" value counts as off, so the first use turns wrapping
                    // on; setPreviewWordWrap writes the new value back to the action.
                    Boolean selected = (Boolean)actionToggleWordWrap.getValue("selected");
                    if (selected == null)
                    {
                        selected = Boolean.TRUE;
                    }
                    else
                    {
                        selected = selected.booleanValue() ? Boolean.FALSE : Boolean.TRUE;
                    }
                    setPreviewWordWrap(selected);
                }
            };
            mLocalizator.setupAction("ModelDialogac_TOGGLEWORDWRAP", actionToggleWordWrap);
        }
        return actionToggleWordWrap;
    }

    /**
     * Reloads the model list for mBase through the refresh callback under a wait cursor, and
     * passes the result to setModelList. progress.stop runs in the finally block even if reloading
     * throws; an OperationFailedException is reported and leaves the current list unchanged.
     */
    private Action getActionRefresh() {
        if (actionRefresh == null) {
            actionRefresh = new AbstractAction("ModelDialogac_REFRESH") {
                private static final long serialVersionUID = -966517986860276786L;
                // Progress parent that only converts the cursor between AWT and CursorShape and
                // exposes the dialog window; the update bracketing does nothing and isUpdating is
                // always false.
                final IProgressParent mProgressParent = new IProgressParent() {
                    @Override
                    public CursorShape getCursor() {
                        return SwingDeviceUtil.awtCursorToCursorShape(SwingBausteinSearchDialog.this.getCursor());
                    }

                    @Override
                    public IWindow getWindow() {
                        return SwingBausteinSearchDialog.this.getWindow();
                    }

                    @Override
                    public void setCursor(CursorShape value) {
                        SwingBausteinSearchDialog.this.setCursor(SwingDeviceUtil.cursorShapeToAwtCursor(value));
                    }

                    @Override
                    public void beginUpdate() {
                    }

                    @Override
                    public void endUpdate() {
                    }

                    @Override
                    public boolean isUpdating() {
                        return false;
                    }
                };

                @Override
                public void actionPerformed(ActionEvent evt) {
                    IBausteinSearchDialog.IRefreshCallback callback = SwingBausteinSearchDialog.this.getRefreshCallback();
                    if (callback != null) {
                        IProgress progress = new EditorProgress(mProgressParent, ProgressOptions.OPTIONS_WAIT_CURSOR);
                        try {
                            progress.start();
                            try {
                                SwingBausteinSearchDialog.this.setModelList(callback.reloadInfoList(SwingBausteinSearchDialog.this.mBase),
                                    SwingBausteinSearchDialog.this.mBase);
                            } catch (OperationFailedException ex) {
                                Debug.reportException("Failed to reload model list. ", ex);
                            }
                        } finally {
                            progress.stop();
                        }
                    }
                }
            };
            mLocalizator.setupAction("ModelDialogac_REFRESH", actionRefresh);
        }
        return actionRefresh;
    }

    /**
     * Skips index 0 (the tree root) and joins the remaining node names with backslashes around
     * them; for example, the selection path [root, A, B] gives "\A\B\", and a root-only selection
     * gives "\". evaluateBausteinSearchFolderOption turns this back into segments.
     */
    private String getSelectedFolderPath()
    {
        Object[] folderPath = searchFolderTreePanel.getSelectionPath();
        StringBuffer selectedPath = new StringBuffer("\\");
        for (int i = 1; i < folderPath.length; i++)
        {
            AbstractSearchTreeFolderBase node = (AbstractSearchTreeFolderBase)folderPath[i];
            String name = node.getName();
            selectedPath.append(name);
            selectedPath.append("\\");
        }
        return selectedPath.toString();
    }

    /**
     * For example, tree project "P" with root {"A"} gives the key "P;A\"; so start folders are
     * remembered separately for each project and tree root.
     */
    private String createStartFolderKey()
    {
        return mBausteinSearchFolderDataProvider.getFolderTreeProject() + ";"
            + getSearchTreeRootPath();
    }

    private Action getActionToggleStartFolder()
    {
        if (actionToggleStartFolder == null)
        {
            actionToggleStartFolder = new AbstractAction("ModelDialogac_TOGGLESTARTFOLDER")
            {
                private static final long serialVersionUID = 1L;

                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // A missing value counts as on, so the first use turns it off;
                    // folderSelectionChanged normally sets the value before any use.
                    Boolean selected = (Boolean)actionToggleStartFolder.getValue("selected");
                    if (selected == null)
                    {
                        selected = Boolean.FALSE;
                    }
                    else
                    {
                        selected = selected.booleanValue() ? Boolean.FALSE : Boolean.TRUE;
                    }

                    actionToggleStartFolder.putValue(
                        "selected", selected);
                    // When switched on, the current folder becomes the remembered start folder;
                    // when switched off, the tree-root path is stored instead, so the root becomes
                    // the start folder again.
                    if (selected)
                    {
                        mStartFolders.put(createStartFolderKey(), getSelectedFolderPath());
                    }
                    else
                    {
                        mStartFolders.put(
                            createStartFolderKey(), getSearchTreeRootPath());
                    }
                }
            };
            mLocalizator.setupAction("ModelDialogac_TOGGLESTARTFOLDER",
                actionToggleStartFolder);
        }
        return actionToggleStartFolder;
    }

    private JPanel getPanelPreviewCaption()
    {
        if (panelPreviewCaption == null)
        {
            panelPreviewCaption = new JPanel();
            panelPreviewCaption.setLayout(new BorderLayout());
            panelPreviewCaption.add(getTextPreviewDescription(), BorderLayout.NORTH);
            panelPreviewCaption.add(getTextPreviewHint(), BorderLayout.CENTER);
        }
        return panelPreviewCaption;
    }

    private JTextPane getTextPreviewDescription()
    {
        if (textPreviewDescription == null)
        {
            textPreviewDescription = new JTextPane();
            if (mPreviewFont != null)
            {
                textPreviewDescription.setFont(mPreviewFont);
            }
            textPreviewDescription.setBackground(SystemColor.control);
            textPreviewDescription.setEditable(false);
        }
        return textPreviewDescription;
    }

    /**
     * Left side holds the search and list area, right side the preview; setPreviewVisible hides
     * the right side and saves or restores the divider.
     */
    private JSplitPane getSplitMainPreview()
    {
        if (splitMainPreview == null)
        {
            splitMainPreview = new JSplitPane();
            splitMainPreview.setLeftComponent(getPanelCenter());
            splitMainPreview.setRightComponent(getPanelPreview());
        }
        return splitMainPreview;
    }

    /**
     * Nesting is tree | (lists | preview); the tree starts at 20 % width, and
     * setSearchFolderVisible and loadOptions later change it to 15 % or a saved pixel width.
     */
    private JSplitPane getSplitBausteinTreeMain()
    {
        if (splitBausteinTreeMain == null)
        {
            splitBausteinTreeMain = new JSplitPane();
            splitBausteinTreeMain.setLeftComponent(getBausteinSearchFolderTreePanel());
            splitBausteinTreeMain.setRightComponent(getSplitMainPreview());
            splitBausteinTreeMain.setDividerLocation(0.2);
        }
        return splitBausteinTreeMain;
    }

    /**
     * When a tree folder is selected, this listener makes it the current folder, refilters the
     * table, and sets the start-folder toggle to checked only when the new folder's path equals
     * the start folder remembered for this project and root.
     */
    private class BausteinSearchFolderSelectionChangedListener
        implements IBausteinSearchFolderSelectionChangedListener
    {
        @Override
        public void folderSelectionChanged(AbstractSearchTreeFolderBase folder)
        {
            mCurrentSelectedBausteinSearchFolder = folder;
            performUpdateFilter();
            String startFolder = mStartFolders.get(createStartFolderKey());
            String currentFolder = getSelectedFolderPath();
            if (startFolder != null && currentFolder != null
                && startFolder.equals(currentFolder))
            {
                getActionToggleStartFolder().putValue("selected", Boolean.TRUE);
            }
            else
            {
                getActionToggleStartFolder().putValue("selected", Boolean.FALSE);
            }
        }
    }

    /**
     * Builds the tree panel over the tree for mSearchTreeRoot and makes the tree root the current
     * folder, so performUpdateFilter has a folder before any click. The start-folder popup is
     * attached only when no explicit initial selection was given.
     */
    private SwingBausteinSearchFolderTreePanel getBausteinSearchFolderTreePanel()
    {
        if (searchFolderTreePanel == null) {
            searchFolderTreePanel = new SwingBausteinSearchFolderTreePanel(
                mLocalizator, getBausteinSearchFolderTree(mSearchTreeRoot));
            searchFolderTreePanel.addFolderSelectionChangedListener(
                new BausteinSearchFolderSelectionChangedListener());
            mCurrentSelectedBausteinSearchFolder = getBausteinSearchTreeRoot();
            if (mSearchTreeSelectin != null) {
                searchFolderTreePanel.setSelectionPath(mSearchTreeSelectin);
            } else {
                MouseListener popupListener =
                    new PopupMenuListener(getMenuSearchTree());
                searchFolderTreePanel.addMouseListener(popupListener);
            }
        }
        return searchFolderTreePanel;
    }

    /**
     * Turns a path such as "\A\B\" into {"A", "B"}; null or empty input gives an empty array.
     * selectStartFolder feeds remembered start folders through it.
     */
    private String[] evaluateBausteinSearchFolderOption(String value)
    {
        if (value == null || value.length() == 0)
        {
            return new String[0];
        }
        StringTokenizer tok = new StringTokenizer(value, "\\");
        ArrayList array = new ArrayList();
        while (tok.hasMoreTokens())
        {
            String next = tok.nextToken();
            if (next.length() > 0)
            {
                array.add(next);
            }
        }
        return (String[])array.toArray(new String[array.size()]);
    }

    /**
     * Joins the root segments with a backslash after each one, without a leading one: {"A", "B"}
     * gives "A\B\", while a null or empty root gives "\".
     */
    private String getSearchTreeRootPath()
    {
        StringBuffer treeRootPath = new StringBuffer();
        if (mSearchTreeRoot == null || mSearchTreeRoot.length == 0)
        {
            return treeRootPath.append("\\").toString();
        }
        for (int i = 0; i < mSearchTreeRoot.length; i++)
        {
            treeRootPath.append(mSearchTreeRoot[i]);
            treeRootPath.append("\\");
        }
        return treeRootPath.toString();
    }

    /**
     * Needs searchFolderTreePanel to exist. An explicit initial selection wins; otherwise the
     * start folder remembered for the current project and root is selected, if there is one.
     */
    void selectStartFolder()
    {
        if (mSearchTreeSelectin != null)
        {
            searchFolderTreePanel.setSelectionPath(mSearchTreeSelectin);
        }
        else
        {
            String startFolder = mStartFolders.get(createStartFolderKey());
            if (startFolder != null)
            {
                searchFolderTreePanel
                    .setSelectionPath(evaluateBausteinSearchFolderOption(startFolder));
            }
        }
    }

    /**
     * Built at most once; if building fails, the error is reported and null is returned, and the
     * next call tries again because the field is still null. Callers treat null as "no tree
     * available".
     */
    private BausteinSearchFolderTree getBausteinSearchFolderTree(String[] rootPath)
    {
        if (mBausteinSearchFolderTree == null)
        {
            try
            {
                mBausteinSearchFolderTree =
                    BausteinSearchFolderTree.build(
                        mBausteinSearchFolderDataProvider, rootPath);
            }
            catch (OperationFailedException e)
            {
                Debug.reportException("Error during building of BausteinSearchFolderTree", e);
            }
        }
        return mBausteinSearchFolderTree;
    }

    private JPanel getPanelMain()
    {
        if (panelMain == null)
        {
            panelMain = new JPanel();
            panelMain.setLayout(new BorderLayout());
            panelMain.add(getSplitBausteinTreeMain(), BorderLayout.CENTER);
        }
        return panelMain;
    }

    private JPanel getPanelBottom()
    {
        if (panelBottom == null)
        {
            panelBottom = new JPanel();
            panelBottom.setLayout(new BorderLayout());
            panelBottom.add(getPanelOkCancel(), BorderLayout.EAST);
            panelBottom.add(getPanelSearchFolderPreviewButton(), BorderLayout.WEST);
        }
        return panelBottom;
    }

    private JPanel getPanelOkCancel()
    {
        if (panelOkCancel == null)
        {
            panelOkCancel = new JPanel();
            // Spacing of 4 px above and below and 8 px on the right around the OK and Cancel
            // buttons.
            panelOkCancel.setBorder(BorderFactory.createEmptyBorder(4, 0, 4, 8));
            GridLayout gridLayout = new GridLayout(1, 0);
            gridLayout.setHgap(4);
            gridLayout.setVgap(0);
            panelOkCancel.setLayout(gridLayout);
            panelOkCancel.add(getButtonOk(), null);
            panelOkCancel.add(getButtonCancel(), null);
        }
        return panelOkCancel;
    }

    private JPanel getPanelSearchFolderPreviewButton()
    {
        if (panelPreviewButton == null)
        {
            panelPreviewButton = new JPanel();
            FlowLayout layout = new FlowLayout();
            panelPreviewButton.setLayout(layout);
            layout.setAlignment(FlowLayout.LEFT);
            layout.setHgap(4);
            panelPreviewButton.add(getButtonSearchFolder(), null);
            panelPreviewButton.add(getButtonAddFavourite(), null);
            panelPreviewButton.add(getButtonPreview(), null);
        }
        return panelPreviewButton;
    }

    private JButton getButtonOk()
    {
        if (btnOk == null)
        {
            btnOk = new JButton();
            btnOk.setAction(getActionOk());
        }
        return btnOk;
    }

    private JButton getButtonCancel()
    {
        if (btnCancel == null)
        {
            btnCancel = new JButton();
            btnCancel.setAction(getActionCancel());
        }
        return btnCancel;
    }

    private JButton getButtonMoveDown()
    {
        if (btnMoveDown == null)
        {
            btnMoveDown = new JButton();
            // Absolute bounds matter because getPanelUpDown uses a null layout; the up button sits
            // at y 20 and this one below it at y 51.
            btnMoveDown.setBounds(new Rectangle(4, 51, 30, 29));
            btnMoveDown.setPreferredSize(new Dimension(42, 28));
            btnMoveDown.setAction(getMoveDownAction());
        }
        return btnMoveDown;
    }

    private JButton getButtonMoveUp()
    {
        if (btnMoveUp == null)
        {
            btnMoveUp = new JButton();
            btnMoveUp.setBounds(new Rectangle(4, 20, 30, 29));
            btnMoveUp.setPreferredSize(new Dimension(42, 28));
            btnMoveUp.setAction(getMoveUpAction());
        }
        return btnMoveUp;
    }

    private JToggleButton getButtonPreview()
    {
        if (btnPreview == null)
        {
            btnPreview = new JToggleButton();
            btnPreview.setSelected(false);
            btnPreview.setAction(getActionPreview());
        }
        return btnPreview;
    }

    private JButton getButtonAddFavourite()
    {
        if (btnAddFavourite == null)
        {
            btnAddFavourite = new JButton();
            btnAddFavourite.setAction(getActionAddFavourite());
        }
        return btnAddFavourite;
    }

    private JButton getButtonSearch()
    {
        if (btnSearch == null)
        {
            btnSearch = new JButton();
            btnSearch.setBounds(new Rectangle(133, 41, 71, 23));
            btnSearch.setAction(getActionSearch());
        }
        return btnSearch;
    }

    private JToggleButton getButtonSearchFolder()
    {
        if (btnSearchFolder == null)
        {
            btnSearchFolder = new JToggleButton();
            btnSearchFolder.setSelected(false);
            btnSearchFolder.setAction(getActionSearchFolder());
        }
        return btnSearchFolder;
    }

    private JButton getButtonRemove()
    {
        if (btnRemove == null)
        {
            btnRemove = new JButton();
            // setAction replaces this placeholder text with the action's NAME value.
            btnRemove.setText("~~Remove");
            btnRemove.setAction(getActionRemoveModel());
        }
        return btnRemove;
    }

    private JButton getButtonAdd()
    {
        if (btnAdd == null)
        {
            btnAdd = new JButton();
            btnAdd.setText("~~Add");
            btnAdd.setAction(getActionAddModel());
        }
        return btnAdd;
    }

    private JToggleButton getButtonFilter()
    {
        if (btnFilter == null)
        {
            btnFilter = new JToggleButton();
            btnFilter.setText("~~Filter");
            btnFilter.setAction(getFilterAction());
        }
        return btnFilter;
    }

    private JCheckBox getCheckBoxShowReference()
    {
        if (cbShowReference == null)
        {
            cbShowReference = new JCheckBox();
            cbShowReference.setText("~~Models from referenced projects");
            cbShowReference.setAction(getShowReferenceAction());
            // Set after setAction so the box shows mShowReference; setSelected fires no action
            // event, so the flag is not toggled here.
            cbShowReference.setSelected(mShowReference);
        }
        return cbShowReference;
    }

    private JCheckBox getCheckBoxShowProcedures()
    {
        if (cbShowProcedures == null)
        {
            cbShowProcedures = new JCheckBox();
            cbShowProcedures.setText("~~Procedures");
            cbShowProcedures.setAction(getShowProcAction());
            cbShowProcedures.setSelected(mShowProcedures);
        }
        return cbShowProcedures;
    }

    /**
     * This method initializes the label of the search mode combo box.
     *
     * @return javax.swing.JLabel
     */
    private JLabel getSearchModeLabel()
    {
        if (mSearchModeLabel == null)
        {
            mSearchModeLabel = new JLabel();
            mLocalizator.setupLabel("ModelDialogac_MULTIWORDSEARCH_label", mSearchModeLabel);
        }
        return mSearchModeLabel;
    }

    /**
     * This method initializes the search mode combo box.
     *
     * @return javax.swing.JComboBox
     */
    private JComboBox getComboSearchMode()
    {
        // The entries must match the order of MultiWordSearchValue. The index is set before the
        // action is attached, so the initial selection triggers no filter update.
        if (comboSearchMode == null)
        {
            comboSearchMode = new JComboBox();
            ComboBoxModel comboModel = new DefaultComboBoxModel(
                new String[] {
                    mLocalizator.getString("ModelDialogMULTIWORDSEARCHVALUE_PHRASE"),
                    mLocalizator.getString("ModelDialogMULTIWORDSEARCHVALUE_CONTAINS_ONE"),
                    mLocalizator.getString("ModelDialogMULTIWORDSEARCHVALUE_CONTAINS_ALL") });
            comboSearchMode.setModel(comboModel);
            comboSearchMode.setSelectedIndex(DEFAULT_SEARCH_MODE_INDEX);
            comboSearchMode.setAction(getSearchModeAction());
        }
        return comboSearchMode;
    }

    /**
     * This method returns the selected search mode value as an integer.
     *
     * @return int
     */
    private int getSearchModeIndex()
    {
        return getComboSearchMode().getSelectedIndex();
    }

    /**
     * Gives the options group a computed preferred size: it lays out the children once to measure
     * them, then takes the widest row (checkbox, checkbox, or label + 6 + combo), adds 6 px on
     * each side and the border insets, and sets the height to the bottom of the combo plus the
     * bottom inset and 2 px. For example, rows of 150, 120 and 60+6+100 give a width of 166+12
     * plus insets.
     */
    private JPanel getPanelReferenceOptions()
    {
        if (panelReferenceOptions == null)
        {
            panelReferenceOptions = new JPanel();
            panelReferenceOptions.setBorder(borderModelBox);
            SwingFormLayout formLayout = new SwingFormLayout(panelReferenceOptions);
            panelReferenceOptions.setLayout(formLayout);

            JCheckBox checkBoxShowReference = getCheckBoxShowReference();
            JCheckBox checkBoxShowProcedures = getCheckBoxShowProcedures();

            JLabel searchLabel = getSearchModeLabel();
            JComboBox comboSearchModeChange = getComboSearchMode();
            searchLabel.setLabelFor(comboSearchModeChange);

            panelReferenceOptions.add(checkBoxShowReference, null);
            panelReferenceOptions.add(checkBoxShowProcedures, null);
            panelReferenceOptions.add(searchLabel, null);
            panelReferenceOptions.add(comboSearchModeChange, null);

            formLayout.constrain(checkBoxShowReference,
                0, 1, null,
                2);
            formLayout.constrain(checkBoxShowReference,
                1, 1, null,
                2);

            formLayout.constrain(checkBoxShowProcedures,
                0, 2, checkBoxShowReference,
                2);
            formLayout.constrain(checkBoxShowProcedures,
                1, 1, null,
                2);

            formLayout.constrain(searchLabel,
                0, 2, checkBoxShowProcedures,
                5);
            formLayout.constrain(searchLabel,
                1, 1, null,
                6);

            formLayout.constrain(comboSearchModeChange,
                0, 2, checkBoxShowProcedures,
                2);
            formLayout.constrain(comboSearchModeChange,
                1, 2, searchLabel,
                4);

            int spacing = 6;
            int maxWidth = 0;

            // The layout is forced here so that getWidth, getY and getHeight return real values
            // before the panel is shown.
            formLayout.layoutContainer(panelReferenceOptions);
            maxWidth = Math.max(maxWidth, checkBoxShowReference.getWidth());
            maxWidth = Math.max(maxWidth, checkBoxShowProcedures.getWidth());
            maxWidth = Math.max(maxWidth, searchLabel.getWidth() + spacing + comboSearchModeChange.getWidth());

            final Insets borderInsets = borderModelBox.getBorderInsets(panelReferenceOptions);
            final int height = comboSearchModeChange.getY() + comboSearchModeChange.getHeight() +
                borderInsets.bottom + 2;

            final int width = maxWidth + 2 * spacing +
                borderInsets.left + borderInsets.right;
            panelReferenceOptions.setPreferredSize(new Dimension(width, height));
        }
        return panelReferenceOptions;
    }

    private JPanel getPanelSearch()
    {
        if (pnlSearch == null)
        {
            pnlSearch = new JPanel();
            pnlSearch.setLayout(new BorderLayout());
            pnlSearch.add(getPanelFilterSearch(), BorderLayout.CENTER);
            pnlSearch.add(getPanelReferenceOptions(), BorderLayout.EAST);
        }
        return pnlSearch;
    }

    private JPanel getPanelUpDown()
    {
        if (pnlUpDown == null)
        {
            pnlUpDown = new JPanel();
            pnlUpDown.setLayout(null);
            pnlUpDown.setBorder(border1);
            pnlUpDown.setDebugGraphicsOptions(0);
            pnlUpDown.setPreferredSize(new Dimension(36, 1));
            pnlUpDown.setRequestFocusEnabled(true);
            pnlUpDown.add(getButtonMoveDown(), null);
            pnlUpDown.add(getButtonMoveUp(), null);
        }
        return pnlUpDown;
    }

    private JPanel getPanelFilterSearch()
    {
        if (pnlFilterSearch == null)
        {
            pnlFilterSearch = new JPanel();
            SwingFormLayout layout = new SwingFormLayout(pnlFilterSearch);
            pnlFilterSearch.setLayout(layout);
            pnlFilterSearch.setBorder(borderSearchBox);
            // Temporary preferred size; pack() replaces the height with one derived from the
            // filter field and keeps the current width.
            pnlFilterSearch.setPreferredSize(new Dimension(217, 73));
            pnlFilterSearch.setRequestFocusEnabled(true);

            JTextField editFilter = getEditFilter();
            pnlFilterSearch.add(editFilter, null);
            JToggleButton buttonFilter = getButtonFilter();
            pnlFilterSearch.add(buttonFilter, null);

            JTextField editSearch = getEditSearch();
            pnlFilterSearch.add(editSearch, null);
            JButton buttonSearch = getButtonSearch();
            pnlFilterSearch.add(buttonSearch, null);

            layout.constrain(editFilter, 0,
                1, null,
                2);
            layout.constrain(editFilter, 1, 1, null,
                2);
            layout.constrain(editFilter, 3, 2, buttonFilter,
                2);

            layout.constrain(buttonFilter, 0, 4, editFilter,
                0);
            layout.constrain(buttonFilter, 3, 1, null,
                2);

            layout.constrain(editSearch, 0, 2, editFilter,
                4);
            layout.constrain(editSearch, 1, 1, null,
                2);
            layout.constrain(editSearch, 3, 2, buttonSearch,
                2);

            layout.constrain(buttonSearch, 0, 4, editSearch,
                0);
            layout.constrain(buttonSearch, 3, 1, null,
                2);

        }
        return pnlFilterSearch;
    }

    private JPanel getPanelCenter()
    {
        if (pnlCenter == null)
        {
            pnlCenter = new JPanel();
            pnlCenter.setLayout(new BorderLayout());
            pnlCenter.add(getPanelSearch(), BorderLayout.NORTH);
            pnlCenter.add(getSplitListSelection(), BorderLayout.CENTER);
        }
        return pnlCenter;
    }

    private JSplitPane getSplitListSelection()
    {
        if (splitListSelection == null)
        {
            splitListSelection = new JSplitPane();
            splitListSelection.setOrientation(JSplitPane.VERTICAL_SPLIT);
            splitListSelection.setTopComponent(getPanelList());
            splitListSelection.setBottomComponent(getPanelSelection());
        }
        return splitListSelection;
    }

    private JPanel getPanelListCaption()
    {
        if (pnlListCaption == null)
        {
            pnlListCaption = new JPanel();
            FlowLayout flowLayout = new FlowLayout();
            flowLayout.setAlignment(FlowLayout.LEFT);
            pnlListCaption.setLayout(flowLayout);
            pnlListCaption.add(getLabelAvailableModels(), null);
        }
        return pnlListCaption;
    }

    private JPanel getPanelList()
    {
        if (pnlList == null)
        {
            pnlList = new JPanel();
            pnlList.setLayout(new BorderLayout());
            pnlList.setBorder(borderLeftRightMargin);
            pnlList.setPreferredSize(new Dimension(452, 460));
            pnlList.setMinimumSize(new Dimension(0, 100));
            pnlList.setRequestFocusEnabled(true);
            pnlList.add(getScrollResourceList(), BorderLayout.CENTER);
            pnlList.add(getPanelSelectionSeparator(), BorderLayout.SOUTH);
            pnlList.add(getPanelListCaption(), BorderLayout.NORTH);
        }
        return pnlList;
    }

    /**
     * Moves the result-table selection by dir rows; moveSelectionTo ignores a target outside the
     * table instead of clamping it, so up on row 0 does nothing.
     */
    private void moveSelection(int dir)
    {
        JTable table = getTableResourceList();
        int sel = table.getSelectedRow();
        sel += dir;
        moveSelectionTo(sel);
    }

    private void moveSelectionTo(int sel)
    {
        JTable table = getTableResourceList();
        if (sel >= 0 && sel < table.getRowCount())
        {
            table.getSelectionModel().setSelectionInterval(sel, sel);
            table.scrollRectToVisible(
                    table.getCellRect(sel, 0, true));
        }
    }

    /**
     * Registered on the filter and search fields so that arrow and page keys move the result
     * table's selection while typing. Page keys move by the number of rows that fit in the visible
     * height: for example, 200 px at 20 px per row moves 10 rows, and nothing happens if that
     * passes either end.
     */
    private KeyListener getUpDownKeyListener()
    {
        if (mUpDownKeyListener == null)
        {
            mUpDownKeyListener = new KeyListener()
            {
                public void keyPressed(KeyEvent e)
                {
                    int mod = e.getModifiers();
                    // Plain keys only; the equality tests below mean Shift or Alt combinations are
                    // ignored.
                    if (mod == 0)
                    {
                        switch (e.getKeyCode())
                        {
                            case KeyEvent.VK_UP:
                                moveSelection(-1);
                                break;
                            case KeyEvent.VK_DOWN:
                                moveSelection(1);
                                break;
                            case KeyEvent.VK_PAGE_UP:
                            {
                                int h1 = getTableResourceList().getVisibleRect().height;
                                moveSelection(
                                    -h1 / getTableResourceList().getRowHeight());
                                break;
                            }
                            case KeyEvent.VK_PAGE_DOWN:
                            {
                                int h = getTableResourceList().getVisibleRect().height;
                                moveSelection(
                                    h / getTableResourceList().getRowHeight());
                                break;
                            }
                        }
                    }
                    // Exactly Ctrl: Ctrl+Home or Ctrl+PageUp jumps to the first row, and Ctrl+End
                    // or Ctrl+PageDown to the last.
                    if (mod == KeyEvent.CTRL_MASK)
                    {
                        switch (e.getKeyCode())
                        {
                            case KeyEvent.VK_HOME:
                            case KeyEvent.VK_PAGE_UP:
                                moveSelectionTo(0);
                                break;
                            case KeyEvent.VK_END:
                            case KeyEvent.VK_PAGE_DOWN:
                                moveSelectionTo(getTableResourceList().getRowCount() - 1);
                                break;
                        }
                    }
                }

                public void keyReleased(KeyEvent e)
                {
                }

                public void keyTyped(KeyEvent e)
                {
                }
            };
        }
        return mUpDownKeyListener;
    }

    /**
     * Besides the key listener, the last-focus listener records this field, so performAddSelected
     * and performRemoveSelected return focus here after a button click.
     */
    private JTextField getEditFilter()
    {
        if (edFilter == null)
        {
            edFilter = new JTextField();
            edFilter.setText("");
            edFilter.addKeyListener(getUpDownKeyListener());
            edFilter.addFocusListener(getLastFocusListener());
        }
        return edFilter;
    }

    private JTextField getEditSearch()
    {
        if (edSearch == null)
        {
            edSearch = new JTextField();
            edSearch.setText("");
            edSearch.addKeyListener(getUpDownKeyListener());
            edSearch.addFocusListener(getLastFocusListener());
        }
        return edSearch;
    }

    private JPanel getPanelSelectButtons()
    {
        if (pnlSelectButtons == null)
        {
            pnlSelectButtons = new JPanel();
            FlowLayout flowLayout = new FlowLayout();
            flowLayout.setAlignment(FlowLayout.RIGHT);
            pnlSelectButtons.setLayout(flowLayout);
            pnlSelectButtons.add(getButtonAdd(), null);
            pnlSelectButtons.add(getButtonRemove(), null);
        }
        return pnlSelectButtons;
    }

    private JPanel getPanelSelection()
    {
        if (pnlSelection == null)
        {
            pnlSelection = new JPanel();
            pnlSelection.setLayout(new BorderLayout());
            pnlSelection.setBorder(borderLeftRightMargin);
            pnlSelection.setPreferredSize(new Dimension(452, 100));
            pnlSelection.setMinimumSize(new Dimension(0, 40));
            pnlSelection.add(getScrollSelModelList(), BorderLayout.CENTER);
            pnlSelection.add(getPanelUpDown(), BorderLayout.EAST);
        }
        return pnlSelection;
    }

    private JScrollPane getScrollSelModelList()
    {
        if (scrollSelModelList == null)
        {
            scrollSelModelList = new JScrollPane();
            scrollSelModelList.getViewport().add(getTableSelModelList(), null);
        }
        return scrollSelModelList;
    }

    private JLabel getLabelAvailableModels() {
        if (labelAvailableModels == null) {
            labelAvailableModels = new JLabel();
            labelAvailableModels.setLabelFor(getTableResourceList());
            mLocalizator.setupLabel("ModelDialogAVAILABLE_MODELS_label", labelAvailableModels);
        }
        return labelAvailableModels;
    }

    private JPanel getPanelSelectionSeparator()
    {
        if (pnlSelectionSeparator == null)
        {
            pnlSelectionSeparator = new JPanel();
            pnlSelectionSeparator.setLayout(new BorderLayout());
            pnlSelectionSeparator.add(getPanelSelectButtons(), BorderLayout.EAST);
            pnlSelectionSeparator.add(getPanelSelectionCaption(), BorderLayout.WEST);
        }
        return pnlSelectionSeparator;
    }

    private JPanel getPanelSelectionCaption()
    {
        if (panelSelectionCaption == null)
        {
            panelSelectionCaption = new JPanel();
            panelSelectionCaption.setLayout(new BorderLayout());
            panelSelectionCaption.add(getLabelSelectionCaption(), BorderLayout.SOUTH);
        }
        return panelSelectionCaption;
    }

    private JLabel getLabelSelectionCaption()
    {
        if (labelSelectionCaption == null)
        {
            labelSelectionCaption = new JLabel();
            labelSelectionCaption.setAlignmentX((float)0.0);
            labelSelectionCaption.setRequestFocusEnabled(false);
            labelSelectionCaption.setText("~~Selected models");
            labelSelectionCaption.setVerticalAlignment(SwingConstants.CENTER);
            labelSelectionCaption.setVerticalTextPosition(SwingConstants.CENTER);
            labelSelectionCaption.setLabelFor(getTableSelModelList());
            mLocalizator.setupLabel("ModelDialogSELECTION_label", labelSelectionCaption);
        }
        return labelSelectionCaption;
    }

    @Override
    protected Action getTableDoubleClickAction() {
        return getActionAddModel();
    }
    /**
     * Lets the base class create and store mTableResourceList on first call, then adds the
     * selection listener only once, so action states and the preview follow the result table.
     */
    @Override
    protected JTable getTableResourceList()
    {
        if (mTableResourceList == null)
        {
            super.getTableResourceList();
            mTableResourceList.getSelectionModel().addListSelectionListener(
                new ModelListSelectionListener(mTableResourceList));
        }
        return mTableResourceList;
    }

    private JTable getTableSelModelList()
    {
        if (tableSelModelList == null)
        {
            tableSelModelList = new SwingUITable();
            final TableModel tableModel = mSelectedModel.getTableModel();
            tableSelModelList.setModel(tableModel);
            // Any change to the selected list updates the enabling of Add, Remove, OK and Add to
            // favourites.
            tableModel.addTableModelListener(new TableModelListener()
            {
                public void tableChanged(TableModelEvent e)
                {
                    updateActionState();
                }
            });
            tableSelModelList.setColumnModel(mSelectedModel.getColumnModel(
                mLocalizator.getString("ModelDialogNAME_COLUMN_label"),
                mLocalizator.getString("ModelDialogPATH_COLUMN_label"),
                mLocalizator.getString("ModelDialogDESCRIPTION_COLUMN_label")));
            // Copies the dialog's focus traversal keys onto the table, so Tab moves focus out of
            // it instead of being used for cell navigation as in a plain JTable.
            tableSelModelList.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
                getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS));
            tableSelModelList.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,
                getFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS));
            // A double-click on a selected model removes it, just as a double-click in the result
            // list adds one through getTableDoubleClickAction.
            tableSelModelList.addMouseListener(new DoubleClickListener(
                getActionRemoveModel()));
            tableSelModelList.getSelectionModel().addListSelectionListener(
                new ModelListSelectionListener(tableSelModelList));

            createColorFocusListener(tableSelModelList);
            // On gaining focus with no row selected, the first row is selected, so the keyboard
            // Remove action has a target.
            tableSelModelList.addFocusListener(new FocusListener()
            {
                public void focusGained(FocusEvent e)
                {
                    if (getSelectedModels().getCount() > 0
                        && tableSelModelList.getSelectedRowCount() == 0)
                    {
                        tableSelModelList.getSelectionModel().setSelectionInterval(0, 0);
                    }
                }

                public void focusLost(FocusEvent e)
                {
                }
            });
            tableSelModelList.addFocusListener(getLastFocusListener());
            tableSelModelList.getTableHeader().setDefaultRenderer(new TableHeaderCellRenderer());
        }
        return tableSelModelList;
    }

    private Border getPreviewPanelBorder()
    {
        if (borderPreviewPanel == null)
        {
            borderPreviewPanel = BorderFactory.createTitledBorder("");
        }
        return borderPreviewPanel;
    }

    /**
     * Sets the full list of models to the given model list
     * @param modelList the models to set
     * @param base the folder base the list is for
     */
    void setModelList(IResourceInfoList modelList, FolderName base)
    {
        // The displayed and full lists start as the same object; no filter is applied here, and
        // base must be non-null because equals is called on it.
        mDisplayedResources = modelList;
        mAllModels = modelList;
        if (!base.equals(mBase))
        {
            mBase = base;
        }
        setModels(new SwingResourceListTableModels(modelList));
    }

    private boolean isFilterEnabled()
    {
        // Filter state is kept as the action's "checked" value; a missing value means off.
        Boolean checked = (Boolean)getFilterAction().getValue("checked");
        if (checked != null)
        {
            return checked.booleanValue();
        }
        return false;
    }

    private Action getActionPreview()
    {
        if (actionPreview == null)
        {
            actionPreview = new AbstractAction()
            {
                private static final long serialVersionUID = 6942184376872166364L;

                public void actionPerformed(ActionEvent e)
                {
                    performTogglePreview();
                }
            };
            mLocalizator.setupAction("ModelDialogac_PREVIEW", actionPreview);
        }
        return actionPreview;
    }

    private Action getActionAddFavourite()
    {
        if (actionAddFavourite == null)
        {
            actionAddFavourite = new AbstractAction()
            {
                private static final long serialVersionUID = -2454183992542031811L;

                public void actionPerformed(ActionEvent e)
                {
                    performAddFavourite();
                }
            };
            mLocalizator.setupAction("ModelDialogac_ADD_TO_FAVOURITES", actionAddFavourite);
            actionAddFavourite.setEnabled(false);
        }
        return actionAddFavourite;
    }

    private Action getActionSearchFolder()
    {
        if (actionSearchFolder == null)
        {
            actionSearchFolder = new AbstractAction()
            {
                private static final long serialVersionUID = -2703795058211544080L;

                public void actionPerformed(ActionEvent e)
                {
                    performToggleSearchFolder();
                }
            };
            mLocalizator.setupAction("ModelDialogac_SEARCHFOLDER", actionSearchFolder);
        }
        return actionSearchFolder;
    }

    protected Action getActionOk()
    {
        if (actionOk == null)
        {
            actionOk = new AbstractAction()
            {
                private static final long serialVersionUID = -6516518017519394246L;

                public void actionPerformed(ActionEvent e)
                {
                    // Because OK is the root pane's default button, Enter in the search field or
                    // on the search button runs a search instead of closing the dialog. edSearch
                    // and btnSearch must exist, which initDialog ensures.
                    if (edSearch.isFocusOwner() || btnSearch.isFocusOwner())
                    {
                        performSearch();
                    }
                    else
                    {
                        performCloseOk();
                    }
                }
            };
            mLocalizator.setupAction("ModelDialogac_OK", actionOk);
        }
        return actionOk;
    }

    protected Action getActionCancel()
    {
        if (actionCancel == null)
        {
            actionCancel = new AbstractAction()
            {
                private static final long serialVersionUID = -6321109678391192626L;

                public void actionPerformed(ActionEvent e)
                {
                    // Cleared before hiding, so getResult reports cancellation even if OK set it
                    // earlier.
                    mResult = false;
                    hide();
                }
            };
            mLocalizator.setupAction("ModelDialogac_CANCEL", actionCancel);
        }
        return actionCancel;
    }

    private Action getFilterAction()
    {
        if (filterAction == null)
        {
            filterAction = new AbstractAction()
            {
                private static final long serialVersionUID = 5770033471994066502L;

                public void actionPerformed(ActionEvent e)
                {
                    // Flips the checked state, makes the toggle button show it, refilters, and
                    // returns focus to the filter field for further typing.
                    boolean value = !isFilterEnabled();
                    filterAction.putValue("checked", value);
                    getButtonFilter().setSelected(value);
                    performUpdateFilter();
                    getEditFilter().requestFocusInWindow();
                }
            };
            mLocalizator.setupAction("ModelDialogac_FILTER", filterAction);
        }
        return filterAction;
    }

    Action getActionAddModel()
    {
        if (actionAddModel == null)
        {
            actionAddModel = new AbstractAction()
            {
                private static final long serialVersionUID = -3079101210908029080L;

                public void actionPerformed(ActionEvent e)
                {
                    performAddSelected();
                }
            };
            mLocalizator.setupAction("ModelDialogac_ADD", actionAddModel);
        }
        return actionAddModel;
    }

    private Action getActionRemoveModel()
    {
        if (actionRemoveModel == null)
        {
            actionRemoveModel = new AbstractAction()
            {
                private static final long serialVersionUID = 685184140643311319L;

                public void actionPerformed(ActionEvent e)
                {
                    performRemoveSelected();
                }
            };
            mLocalizator.setupAction("ModelDialogac_REMOVE", actionRemoveModel);
        }
        return actionRemoveModel;
    }

    private Action getActionSearch()
    {
        if (actionSearch == null)
        {
            actionSearch = new AbstractAction()
            {
                private static final long serialVersionUID = -9033443906010134701L;

                public void actionPerformed(ActionEvent e)
                {
                    performSearch();
                }
            };
            mLocalizator.setupAction("ModelDialogac_SEARCH", actionSearch);
        }
        return actionSearch;
    }

    private Action getShowReferenceAction()
    {
        if (showReferenceAction == null)
        {
            showReferenceAction = new AbstractAction()
            {
                private static final long serialVersionUID = 8151067569976974087L;

                public void actionPerformed(ActionEvent e)
                {
                    // Flips the flag through the setter, which also syncs the checkbox, then
                    // refilters with the new setting.
                    setShowReference(!isShowReference());
                    performUpdateFilter();
                    getEditFilter().requestFocusInWindow();
                }
            };
            mLocalizator.setupAction("ModelDialogac_SHOWREFERENCE", showReferenceAction);
        }
        return showReferenceAction;
    }

    private Action getShowProcAction()
    {
        if (showProcAction == null)
        {
            showProcAction = new AbstractAction()
            {
                private static final long serialVersionUID = -5394407703108623861L;

                public void actionPerformed(ActionEvent e)
                {
                    setShowProcedures(!isShowProcedures());
                    performUpdateFilter();
                    getEditFilter().requestFocusInWindow();
                }
            };
            mLocalizator.setupAction("ModelDialogac_SHOWPROCEDURES", showProcAction);
        }
        return showProcAction;
    }

    private Action getSearchModeAction()
    {
        if (actionSearchMode == null)
        {
            actionSearchMode = new AbstractAction()
            {
                private static final long serialVersionUID = -3794841157930308227L;

                public void actionPerformed(ActionEvent e)
                {
                    // The selected text is passed on, but performSearchMode only refilters, and
                    // the filter reads the combo's index itself.
                    performSearchMode(comboSearchMode.getSelectedItem().toString());
                }
            };
            mLocalizator.setupAction("ModelDialogac_MULTIWORDSEARCH", actionSearchMode);
        }
        return actionSearchMode;
    }

    private Action getMoveDownAction()
    {
        if (moveDownAction == null)
        {
            moveDownAction = new AbstractAction()
            {
                private static final long serialVersionUID = -2064868123130301167L;

                public void actionPerformed(ActionEvent e)
                {
                    performMoveDown();
                }
            };
            mLocalizator.setupAction("ModelDialogac_MOVEDOWN", moveDownAction);
        }
        return moveDownAction;
    }

    private Action getMoveUpAction()
    {
        if (moveUpAction == null)
        {
            moveUpAction = new AbstractAction()
            {
                private static final long serialVersionUID = 2419278330571930553L;

                public void actionPerformed(ActionEvent e)
                {
                    performMoveUp();
                }
            };
            mLocalizator.setupAction("ModelDialogac_MOVEUP", moveUpAction);
        }
        return moveUpAction;
    }

    /**
     * Order matters here: the borders must exist before getPanelBottom and getPanelMain build the
     * panels that read border1, borderSearchBox and borderModelBox, and the preview and tree
     * panels must exist before setPreviewVisible and setSearchFolderVisible run further down.
     */
    void initDialog(IHelpSystemProvider helpSystem)
    {
        mIconUp = mLocalizator.getIcon("ModelDialogac_SORTUP_icon");
        mIconDown = mLocalizator.getIcon("ModelDialogac_SORTDOWN_icon");

        borderSearchBox = new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(
            165, 163, 151)), "~~Search");
        borderModelBox = new TitledBorder(BorderFactory.createEtchedBorder(Color.white, new Color(
            165, 163, 151)), "~~Model selection");
        border1 = BorderFactory.createEmptyBorder(5, 3, 0, 0);
        borderLeftRightMargin = BorderFactory.createEmptyBorder(0, 3, 0, 3);
        getContentPane().add(getPanelBottom(), BorderLayout.SOUTH);
        getContentPane().add(getPanelMain(), BorderLayout.CENTER);

        // Binds the help key on the root pane to this dialog's help topic.
        helpSystem.enableHelpKey(getRootPane(), "bausteineberdensuchdialogauswhlen.htm");
        setTitle(mLocalizator.getString("ModelDialogTITLE"));
        setupDefaultActions(getRootPane(), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        setupDefaultActions(getTableSelModelList(), JComponent.WHEN_FOCUSED);
        // Makes Enter anywhere in the dialog trigger actionOk, which decides between searching and
        // closing.
        getRootPane().setDefaultButton(getButtonOk());

        // Enter on the focused filter toggle runs the filter action, just as a click does.
        addComponentAction(getButtonFilter(),
            KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false),
            getFilterAction(), "filterAction");

        // Set all texts of the border boxes
        borderModelBox.setTitle(mLocalizator.getString("ModelDialogMODEL_BOX_label"));
        borderSearchBox.setTitle(mLocalizator.getString("ModelDialogSEARCH_BOX_label"));

        // Add filter on document change
        getEditFilter().getDocument().addDocumentListener(new DocumentListener()
        {
            // Work is deferred to the event queue after each text change. If the filter is off,
            // typing calls the filter action with a null event, which switches the filter on and
            // refilters; so typing in the field turns filtering on by itself.
            private void updated() {
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        try {
                            if (isFilterEnabled())
                                performUpdateFilter();
                            else
                                getFilterAction().actionPerformed(null);
                        } catch (RuntimeException ex) {
                            Debug.reportException("Updating filter failed", ex);
                        }
                    }
                });
            }

            public void changedUpdate(DocumentEvent e) {
                updated();
            }

            public void insertUpdate(DocumentEvent e) {
                updated();
            }

            public void removeUpdate(DocumentEvent e) {
                updated();
            }
        });
        // Both start hidden. setSearchFolderVisible(false) also sets mSortOrder to 1 and saves no
        // width, because mOptions is still null.
        setPreviewVisible(false);
        setSearchFolderVisible(false);
        // setSelected fires no action event, so mShowReference keeps its initial true value.
        getCheckBoxShowReference().setSelected(true);
        updateActionState();
        getScrollResourceList().setRequestFocusEnabled(false);
        getScrollSelModelList().setRequestFocusEnabled(false);
        getRootPane().setRequestFocusEnabled(false);

        // Focus starts in the filter field; Tab and Shift+Tab skip disabled components, scroll
        // bars, the root pane, and the selection table while it is empty.
        setFocusTraversalPolicy(new LayoutFocusTraversalPolicy()
        {
            private static final long serialVersionUID = 5403239433723831963L;

            @Override
            public Component getInitialComponent(Window window)
            {
                return getEditFilter();
            }

            private boolean skipComponent(Component component)
            {
                if (component == tableSelModelList
                    && tableSelModelList.getModel().getRowCount() == 0)
                {
                    return true;
                }
                if (!component.isEnabled()
                    || component instanceof JScrollBar
                    || component instanceof JRootPane)
                    return true;
                else
                    return false;
            }

            @Override
            public Component getComponentBefore(
                Container focusCycleRoot, Component component)
            {
                do
                {
                    component = super.getComponentBefore(focusCycleRoot, component);
                }
                while (skipComponent(component));
                return component;
            }

            @Override
            public Component getComponentAfter(
                Container focusCycleRoot, Component component)
            {
                do
                {
                    component = super.getComponentAfter(focusCycleRoot, component);
                }
                while (skipComponent(component));
                return component;
            }
        });
        addComponentListener(new ComponentListener()
        {
            public void componentHidden(ComponentEvent e)
            {
            }

            public void componentMoved(ComponentEvent e)
            {
            }

            public void componentResized(ComponentEvent e)
            {
            }

            // Each time the dialog is shown, the filter field gets focus and its text is fully
            // selected, so typing replaces the previous filter.
            public void componentShown(ComponentEvent e)
            {
                getEditFilter().requestFocusInWindow();
                String text = getEditFilter().getText();
                if (text != null && text.length() > 0)
                {
                    getEditFilter().select(0, text.length());
                }
            }
        });
        // Without a tree root, the tree toggle and tree panel are hidden for good, and
        // setSearchFolderVisible forces the tree off.
        if (!isBausteinSearchTreeAvailable()) {
            getButtonSearchFolder().setVisible(false);
            getBausteinSearchFolderTreePanel().setVisible(false);
        }
        applyDialogConfiguration();
        // textPreview and textPreviewDescription exist here because getPanelMain built the preview
        // panel.
        if (mPreviewFont != null)
        {
            textPreview.setFont(mPreviewFont);
            textPreviewDescription.setFont(mPreviewFont);
        }
        // The packed layout is followed by a fixed 600×500 size; loadOptions may later replace it
        // with stored sizes.
        pack();
        setSize(600, 500);
    }

    /**
     * Set the width and height of all components in the passed array to the
     * maximum width and height of all components.
     *
     * @param components
     */
    private void adjustControlWidth(JComponent[] components)
    {
        // Uses current sizes, so it only gives useful results after a layout pass; for example,
        // 80×25 and 95×23 both become preferred 95×25.
        int w = 0;
        int h = 0;
        for (int i = 0; i < components.length; i++)
        {
            w = Math.max(w, components[i].getWidth());
            h = Math.max(h, components[i].getHeight());
        }
        for (int i = 0; i < components.length; i++)
        {
            components[i].setPreferredSize(new Dimension(w, h));
        }
    }

    /**
     * Pack dialog window.
     *
     * Override, because sizes of filter/search row are to small.
     */
    public void pack()
    {
        // The first pack gives real component sizes; the filter row height then becomes 2 × (field
        // height + 6) plus the border's top and bottom insets (a 20 px field gives 52 plus
        // insets), the button groups are given equal sizes, and the second pack applies the new
        // preferred sizes.
        super.pack();
        JPanel panelFilterSearch = getPanelFilterSearch();
        int h = 2 * (this.getEditFilter().getHeight() + 6);
        Insets insets = panelFilterSearch.getBorder().getBorderInsets(panelFilterSearch);
        h += insets.top + insets.bottom;
        panelFilterSearch.setPreferredSize(new Dimension(panelFilterSearch.getWidth(), h));
        adjustControlWidth(new JComponent[] { getButtonSearchFolder(), getButtonPreview(),
            getButtonAddFavourite() });
        adjustControlWidth(new JComponent[] { getButtonFilter(), getButtonSearch() });
        super.pack();
    }

    /**
     * While the search folder tree is shown, a descending sort order is
     * reset to the normal order instead of being toggled.
     */
    protected void toggleSortOrder(int columnNumber)
    {
        // mSortOrder 0 is the unsorted order in which ModelSearchFilter keeps separator rows and
        // drops rows already shown from the search folder.
        if (this.isSearchFolderVisible() && mSortOrder < 0) {
            mSortOrder = 0;  // Normal order.
        } else {
            super.toggleSortOrder(columnNumber);
        }
    }

    /**
     * The preview is refreshed later on the event queue, after the selection event has been fully
     * delivered.
     */
    protected void updatePreview(final SwingResourceListTableModels.ResourceListTableModel source,
        final int firstIndex)
    {
        Runnable r = new Runnable()
        {
            public void run()
            {
                doUpdatePreview(source, firstIndex);
            }
        };
        EventQueue.invokeLater(r);
    }

    private void doUpdatePreview(SwingResourceListTableModels.ResourceListTableModel source,
        int firstIndex)
    {
        // Each string starts empty, so an index outside the table (such as -1 with no selection)
        // clears the preview; if an exception occurs, values already read are kept and the rest
        // stay empty.
        String name = "";
        String description = "";
        String previewHint = "";
        String previewText = "";
        if (firstIndex > -1 && (firstIndex < source.getRowCount()))
        {
            try
            {
                // Column 0 holds the name shown as the preview border title and column 2 the
                // description; column 1 is not used here.
                name = source.getValueAt(firstIndex, 0).toString();
                description = source.getValueAt(firstIndex, 2).toString();
                DocumentName modelName = source.getResourceName(firstIndex);
                IModelPreviewResource preview =
                    (IModelPreviewResource)mResourceProvider.loadResource(
                        mBase, modelName, ResourceType.MODEL_PREVIEW);
                // ModelPreviewResource supplies a hint and text localized for getPreviewLocale;
                // other preview implementations supply plain text.
                if (preview instanceof ModelPreviewResource) {
                    previewHint =
                        ((ModelPreviewResource)preview).getLocalizedHint(
                            mResourceProvider, getPreviewLocale());
                    previewText =
                        ((ModelPreviewResource)preview).getLocalizedText(
                            mResourceProvider, getPreviewLocale());
                } else {
                    previewHint = preview.getHint();
                    previewText = preview.getText();
                }
            }
            catch (ProviderException | RuntimeException e)
            {
                // Error getting description or modelPreview, so do nothing
            }
        }
        // Needs the preview panel and its text components, which initDialog builds; the caret is
        // reset so long texts open at the top.
        borderPreviewPanel.setTitle(name);
        panelPreview.repaint();
        textPreviewHint.setText(formatHint(previewHint));
        textPreview.setText(previewText);
        textPreviewDescription.setText(description);
        textPreview.setCaretPosition(0);
    }

    /**
     * Pads the hint with " \n" until three lines are counted: "one line" gets two pads, and an
     * empty hint gets three. Hints with three or more lines are returned unchanged.
     */
    private String formatHint(String hint) {
        int lines = countLines(hint);
        if (lines >= 3) {
            return hint;
        } else {
            StringBuffer result = new StringBuffer(hint);
            for (int i = lines; i < 3; i++) {
                result.append(" \n");
            }
            return result.toString();
        }
    }

    /**
     * Counts newline-terminated segments plus a final segment with no newline: "a\nb" gives 2,
     * "a\n" gives 1, and "" gives 0.
     */
    private int countLines(String text) {
        int lines = 0;
        int start = 0;
        int next;
        while (start < text.length() && (next = text.indexOf('\n', start)) > -1) {
            start = next + 1;
            lines++;
        }
        if (start < text.length()) {
            lines++;
        }
        return lines;
    }

    void performCloseOk()
    {
        // When nothing has been chosen yet, OK first adds the rows selected in the result table;
        // if the list is still empty, the dialog stays open and mResult is unchanged.
        if (mSelected.getCount() == 0) {
            performAddSelected();
            if (mSelected.getCount() == 0) {
                return;
            }
        }
        mResult = true;
        hide();
    }

    void performAddSelected()
    {
        // Table row indexes are used directly as indexes into mDisplayedResources, so the table
        // must show that list in the same order.
        int[] rows = getTableResourceList().getSelectedRows();
        boolean singletonsChanged = false;
        for (int i = 0; i < rows.length; i++) {
            IResourceInfo info = mDisplayedResources.getInfo(rows[i]);
            if (!info.isSeparator()) {
                // Reading the model to check for a singleton happens for each added row; a
                // singleton name is recorded so the refilter below hides it from the table.
                if (checkIsSingleton(info)) {
                    mLocalSingletons.add(info.getResourceName());
                    singletonsChanged = true;
                }
                mSelected.add(info);
                mSelectedModel.fireListChanged();
            }
        }
        if (singletonsChanged) {
            performUpdateFilter();
        }
        // Focus goes back to the last tracked component (filter field, search field or selection
        // table), so a button click doesn't leave focus on the button.
        if (mLastFocusedComponent != null) {
            mLastFocusedComponent.requestFocusInWindow();
        }
    }

    void performRemoveSelected()
    {
        int[] rows = getTableSelModelList().getSelectedRows();
        boolean singletonsChanged = false;
        // Rows are removed from the highest index down, so earlier removals don't shift rows still
        // to be removed; selected rows {1, 3} remove 3 first, then 1.
        for (int i = rows.length - 1; i >= 0; i--)
        {
            IResourceInfo info = mSelected.getInfo(rows[i]);
            // Records whether any removal freed a session singleton; only then is a refilter
            // needed to show that model again.
            singletonsChanged |= mLocalSingletons.remove(info.getResourceName());
            mSelected.remove(rows[i]);
            mSelectedModel.fireListChanged();
        }
        if (singletonsChanged) {
            performUpdateFilter();
        }
        if (mLastFocusedComponent != null) {
            mLastFocusedComponent.requestFocusInWindow();
        }
    }

    void clearSelectedModelList()
    {
        // Empties the selection list; mLocalSingletons is left as it is.
        mSelected.removeAll();
        mSelectedModel.fireListChanged();
    }

    void performSearch() {
        // Focus moves to the search field first, so a following Enter searches again through
        // actionOk.
        getEditSearch().requestFocusInWindow();
        findString(getTableResourceList(), getEditSearch().getText().toUpperCase(), false);
    }

    /**
     * Binds the key only while the component itself has focus; actionName links the input map
     * entry to the action map entry.
     */
    private static void addComponentAction(JComponent component, KeyStroke key, Action action,
        String actionName)
    {
        InputMap inputMap = component.getInputMap(JComponent.WHEN_FOCUSED);
        inputMap.put(key, actionName);
        ActionMap actionMap = component.getActionMap();
        actionMap.put(actionName, action);
    }

    private void performAddFavourite()
    {
        // Adds the models in the selected list, not the rows highlighted in the result table, to
        // the favourites.
        IResourceInfoList sel = getSelectedModels();
        mDialogListener.addModelsToFavourites(getWindow(), sel);
    }

    /**
     * The IWindow wrapper around this dialog is created once from the dialog factory and reused
     * for progress and favourites calls.
     */
    private IWindow getWindow() {
        if (mWindow == null) {
            mWindow = mDialogFactory.getWidgetFactory().newDialog(this, null);
        }
        return mWindow;
    }

    /**
     * Rebuilds the displayed list: it works out the text filter and flags, picks either the full
     * list or the current folder's resources as the displayed list, installs a fresh
     * ModelSearchFilter, sorts, pushes the list into the table model, shrinks separator rows, and
     * selects the first row.
     */
    protected void performUpdateFilter()
    {
        if (mAllModels == null) {
            return;
        }

        // Any earlier filter on mAllModels is cleared first, so when it is used as the acceptable
        // list or as the source for updateData, all of its models count.
        mAllModels.setFilter(null);
        String filterText;
        // Filter text applies only while the filter toggle is selected; blank text becomes null,
        // which means no text criterion.
        if (getButtonFilter().isSelected())
        {
            filterText = getEditFilter().getText().trim();
            if ("".equals(filterText))
                filterText = null;
        }
        else
        {
            filterText = null;
        }
        boolean showReference = isShowReference();

        // If the model selection options are hidden while a search folder is
        // selected, models from referenced projects are always shown.
        if (!getPanelReferenceOptions().isVisible() && (mCurrentSelectedBausteinSearchFolder != null))
        {
            // getBausteinSearchFolderTreePanel sets the current folder to the tree root, so this
            // override applies whenever a tree was built and the options box is hidden, even if
            // the tree panel itself is not visible.
            showReference = true;
        }

        boolean showProcedures = isShowProcedures();
        IResourceInfoList locAcceptableBausteinInfoList = null;
        // If searchFolder visible get searchFolderTree as a new model-list.
        try
        {
            // With the tree shown, a new list is filled from the current folder's resources; if
            // reading them fails, the error is reported and the full list is used instead.
            if (isSearchFolderVisible() && mCurrentSelectedBausteinSearchFolder != null)
            {
                locAcceptableBausteinInfoList = new ResourceInfoList(mCurrentSelectedBausteinSearchFolder.getBase(), true);
                ((ResourceInfoList)locAcceptableBausteinInfoList).addAll(
                    mCurrentSelectedBausteinSearchFolder.getResourcesAsList());
            }
        }
        catch (IOException e)
        {
            Debug.reportException("Error during getting Bausteins from SearchFolderTree.", e);
        }

        mDisplayedResources = (locAcceptableBausteinInfoList == null ? mAllModels : locAcceptableBausteinInfoList);
        // The combo index selects the search mode; loadOptions restores this index from options,
        // so it must stay within the enum's range.
        MultiWordSearchValue multiWordMode = MultiWordSearchValue.values()[getSearchModeIndex()];
        if (locAcceptableBausteinInfoList == null)
        {
            // Normal mode: the full list is filtered directly, with no acceptable list.
            mDisplayedResources.setFilter(new ModelSearchFilter(showReference,
                showProcedures, mGlobalSettings.getModelCharString() + PROCEDURE_PREFIX,
                filterText, multiWordMode, null));
        }
        else
        {
            // Tree mode: the folder list is displayed and mAllModels is passed as the acceptable
            // list, so a folder entry appears only if it also exists in the full model list (by
            // full name or by path).
            mDisplayedResources.updateData(mAllModels);
            // When searchFolder is visible, we have also to filter with multiWord.
            mDisplayedResources.setFilter(new ModelSearchFilter(showReference, showProcedures,
                mGlobalSettings.getModelCharString() + PROCEDURE_PREFIX,
                filterText, multiWordMode, mAllModels));
        }
        // The sign of mSortOrder gives the direction and its magnitude the column; 0 is passed on
        // as the unsorted order used in tree mode.
        mDisplayedResources.sort(Math.abs(mSortOrder), mSortOrder > 0,
            UI.getInstance().getLocale());
        mListTableModels.setResourceList(mDisplayedResources);
        mListTableModels.fireListChanged();
        final int count = mDisplayedResources.getCount();

        // Scroll to top
        if (count > 0)
        {
            final JTable table = getTableResourceList();
            // Separator rows get a 5 px height so they show as thin dividers.
            for (int i = 0; i < count; i++)
            {
                if (mDisplayedResources.getInfo(i).isSeparator())
                {
                    table.setRowHeight(i, 5);
                }
            }
            // After each refilter the first row is selected and the view scrolls to the top; the
            // selection change also triggers a preview update.
            table.getSelectionModel().setSelectionInterval(0, 0);
            table.scrollRectToVisible(new Rectangle(0, 0, 1, 1));
        }
    }

    /**
     * Keeps the field and checkbox in step; setSelected fires no action, so this doesn't loop back
     * into the toggle action.
     */
    void setShowReference(boolean value)
    {
        mShowReference = value;
        getCheckBoxShowReference().setSelected(value);
    }

    boolean isShowReference()
    {
        return mShowReference;
    }

    void setShowProcedures(boolean value)
    {
        mShowProcedures = value;
        getCheckBoxShowProcedures().setSelected(value);
    }

    boolean isShowProcedures()
    {
        return mShowProcedures;
    }

    void performTogglePreview()
    {
        setPreviewVisible(!isPreviewVisible());
    }

    void performToggleSearchFolder()
    {
        // setSearchFolderVisible also resets the sort order, so the table is refiltered straight
        // after.
        setSearchFolderVisible(!isSearchFolderVisible());
        performUpdateFilter();
    }

    void performSearchMode(String searchMode)
    {
        performUpdateFilter();
    }

    /**
     * Selected rows are handled in ascending order, so adjacent rows move up as a block. For
     * example, in [a, b, c, d] with rows {2, 3}, swapping (1, 2) and then (2, 3) gives [a, c, d,
     * b], and rows 1 and 2 are selected again. A selected row 0 is not moved.
     */
    void performMoveUp()
    {
        JTable table = getTableSelModelList();
        int[] rows = table.getSelectedRows();
        for (int i = 0; i < rows.length; i++)
        {
            int idx = rows[i];
            if (idx > 0)
            {
                mSelected.swap(idx - 1, idx);
            }
        }
        mSelectedModel.fireListChanged();

        // Restore selection
        table.clearSelection();
        for (int i = 0; i < rows.length; i++)
        {
            int idx = rows[i] - 1;
            if (idx >= 0)
            {
                table.addRowSelectionInterval(idx, idx);
            }
        }
    }

    /**
     * Selected rows are handled in descending order so adjacent rows move down as a block. For
     * example, [a, b, c, d] with rows {0, 1} becomes [c, a, b, d], and rows 1 and 2 are selected
     * again. The last row is not moved.
     */
    void performMoveDown()
    {
        JTable table = getTableSelModelList();
        int[] rows = table.getSelectedRows();
        for (int i = rows.length - 1; i >= 0; i--)
        {
            int idx = rows[i];
            if (idx + 1 < mSelected.getCount())
            {
                mSelected.swap(idx, idx + 1);
            }
        }
        mSelectedModel.fireListChanged();

        // Restore selection
        table.clearSelection();
        for (int i = 0; i < rows.length; i++)
        {
            int idx = rows[i] + 1;
            if (idx < mSelected.getCount()) {
                table.addRowSelectionInterval(idx, idx);
            }
        }
    }

    /**
     * Does nothing if the visibility is unchanged. When hiding, the divider position is saved to
     * mOptions; when showing, the saved position is restored, or 70 % is used without options.
     * splitMainPreview must already exist, which initDialog ensures.
     */
    void setPreviewVisible(boolean value)
    {
        if (value == getPanelPreview().isVisible())
        {
            return;
        }
        if (!value && mOptions != null)
        {
            mOptions.setSplitterWidth(
                splitMainPreview.getDividerLocation());
        }
        getPanelPreview().setVisible(value);
        if (value)
        {
            if (mOptions == null)
            {
                splitMainPreview.setDividerLocation(0.7);
            }
            else
            {
                splitMainPreview.setDividerLocation(
                    mOptions.getSplitterWidth());
            }
        }

        getButtonPreview().setSelected(value);
        getActionPreview().putValue("checked", value);
    }

    /**
     * Applies wrapping to the text area and mirrors it in the popup toggle's "selected" value;
     * textPreview must already have been built.
     */
    void setPreviewWordWrap(boolean value)
    {
        textPreview.setLineWrap(value);
        getActionToggleWordWrap().putValue("selected", value);
    }

    /**
     * Without a tree the value is forced to false. Showing the tree sets mSortOrder to 0
     * (unsorted, separators kept), and hiding it sets 1. When hiding, the divider width is saved;
     * when showing, a saved width above 0 is used in pixels, otherwise 15 %.
     */
    void setSearchFolderVisible(boolean value)
    {
        if (!isBausteinSearchTreeAvailable()) {
            value = false;
        }
        mSortOrder = value ? 0 : 1;
        updateSortOrderIcon(1);
        if (!value && mOptions != null)
        {
            mOptions.setSearchTreeWidth(
                splitBausteinTreeMain.getDividerLocation());
        }
        searchFolderTreePanel.setVisible(value);
        if (value)
        {
            int w = mOptions == null ? 0 : mOptions.getSearchTreeWidth();
            if (w > 0)
            {
                splitBausteinTreeMain.setDividerLocation(w);
            }
            else
            {
                splitBausteinTreeMain.setDividerLocation(0.15);
            }
        }

        getButtonSearchFolder().setSelected(value);
        getActionSearchFolder().putValue("checked", value);
    }

    /**
     * Add needs at least one non-separator row selected in the result table, Remove needs a
     * selection in the selected-models table, and Favourites needs a non-empty selected list. OK
     * needs either of the first and the last, matching performCloseOk, which can add the
     * highlighted rows itself.
     */
    protected void updateActionState()
    {
        boolean hasModels = false;
        int[] rows = getTableResourceList().getSelectedRows();
        for (int i = 0; i < rows.length; i++) {
            IResourceInfo info = mDisplayedResources.getInfo(rows[i]);
            if (!info.isSeparator()) {
                hasModels = true;
                break;
            }
        }
        boolean hasSelected = getTableSelModelList().getSelectedRowCount() > 0;
        boolean hasResult = mSelected.getCount() > 0;

        getActionAddModel().setEnabled(hasModels);
        getActionRemoveModel().setEnabled(hasSelected);
        // The favourites action may not exist yet on early calls, so it is only updated once it
        // has been created.
        if (actionAddFavourite != null) {
            actionAddFavourite.setEnabled(hasResult);
        }
        this.actionOk.setEnabled(hasModels || hasResult);
    }

    boolean isPreviewVisible()
    {
        return panelPreview.isVisible();
    }

    boolean isSearchFolderVisible()
    {
        return searchFolderTreePanel.isVisible();
    }

    boolean isPreviewWordWrap()
    {
        return textPreview.getLineWrap();
    }

    boolean getResult()
    {
        return mResult;
    }

    IResourceInfoList getSelectedModels()
    {
        return mSelected;
    }

    private JTextPane getTextPreviewHint() {
        if (textPreviewHint == null) {
            textPreviewHint = new JTextPane();
            textPreviewHint.setEditable(false);
            textPreviewHint.setBackground(SystemColor.control);
            textPreviewHint.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
        }
        return textPreviewHint;
    }

    public IBausteinSearchDialog.IRefreshCallback getRefreshCallback() {
        return mRefreshCallback;
    }

    public void setRefreshCallback(IBausteinSearchDialog.IRefreshCallback value) {
        mRefreshCallback = value;
        // Refresh is enabled only while a callback is set, since the action has nothing to call
        // otherwise.
        getActionRefresh().setEnabled(value != null);
    }

    /**
     * btnAddFavourite must already exist (initDialog builds it); when favourites are disabled, the
     * action stays disabled whatever the selection state.
     */
    public void setFavouritesEnabled(boolean enabled) {
        mFavouritesEnabled = enabled;
        btnAddFavourite.setVisible(mFavouritesEnabled);
        if (mFavouritesEnabled) {
            updateActionState();
        } else {
            getActionAddFavourite().setEnabled(false);
        }
    }

    /**
     * Shared by both tables: every selection change updates the action states, but the preview is
     * refreshed only once the selection has settled, from the first selected row. The table's
     * model must be a ResourceListTableModel.
     */
    class ModelListSelectionListener implements
        ListSelectionListener
    {
        private final JTable mTable;

        ModelListSelectionListener(JTable table)
        {
            mTable = table;
        }

        public void valueChanged(ListSelectionEvent e)
        {
            updateActionState();
            if (!e.getValueIsAdjusting())
            {
                updatePreview(
                    (SwingResourceListTableModels.ResourceListTableModel)mTable.getModel(),
                    mTable.getSelectedRow());
            }
        }
    }

    SwingBausteinSearchDialog(
        Dialog parent, DialogFactory dialogFactory,
            IBausteinDialogListener dialogListener,
            GlobalSettings aGlobalSettings,
            EditorConfiguration conf,
            IBausteinSearchFolderDataProvider bausteinSearchFolderDataProvider,
            IHelpSystemProvider helpSystem, IResourceProvider resourceProvider,
            String[] searchTreeRootPath, String[] searchTreeSelection)
    {
        // mDialogFactory and mDialogListener are set only after initConstructor returns, so
        // nothing reached from initDialog may use them (getWindow, for example).
        super(parent, dialogFactory.getDialogConfiguration());
        initConstructor(parent, aGlobalSettings, conf, bausteinSearchFolderDataProvider, helpSystem, resourceProvider,
            searchTreeRootPath, searchTreeSelection);
        mDialogFactory = dialogFactory;
        mDialogListener = dialogListener;
    }

    SwingBausteinSearchDialog(
        Frame parent, DialogFactory dialogFactory,
            IBausteinDialogListener dialogListener,
            GlobalSettings aGlobalSettings,
            EditorConfiguration conf,
            IBausteinSearchFolderDataProvider bausteinSearchFolderDataProvider,
            IHelpSystemProvider helpSystem, IResourceProvider resourceProvider,
            String[] searchTreeRootPath, String[] searchTreeSelection)
    {
        super(parent, dialogFactory.getDialogConfiguration());
        initConstructor(parent, aGlobalSettings, conf, bausteinSearchFolderDataProvider, helpSystem, resourceProvider,
            searchTreeRootPath, searchTreeSelection);
        mDialogFactory = dialogFactory;
        mDialogListener = dialogListener;
    }

    /**
     * Stores the providers and paths, then reads the preview font, builds the UI and places the
     * dialog. Any exception during setup is reported and swallowed, which leaves a dialog whose
     * later steps did not run.
     */
    private void initConstructor(Component parent, GlobalSettings aGlobalSettings,
        EditorConfiguration conf,
        IBausteinSearchFolderDataProvider bausteinSearchFolderDataProvider,
        IHelpSystemProvider helpSystem, IResourceProvider resourceProvider,
        String[] searchTreeRootPath, String[] searchTreeSelection)
    {
        mGlobalSettings = aGlobalSettings;
        mBausteinSearchFolderDataProvider = bausteinSearchFolderDataProvider;
        mResourceProvider = resourceProvider;
        mSearchTreeRoot = searchTreeRootPath;
        mSearchTreeSelectin = searchTreeSelection;
        try
        {
            readPreviewConf(conf);
            initDialog(helpSystem);
            setLocationRelativeTo(parent);
        }
        catch (Exception e)
        {
            Debug.reportException("Initialization of baustein search dialog failed.", e);
        }
    }

    String[] getSearchTreeRoot()
    {
        return mSearchTreeRoot;
    }

    void setFilter(String value)
    {
        getEditFilter().setText(value);
    }

    /**
     * Replaces the caller's singleton set and forgets this session's singletons; it does not
     * refilter by itself.
     */
    public void setSingletons(HashSet<DocumentName> singletons) {
        mSingletons = singletons;
        mLocalSingletons.clear();
    }

    String getFilter()
    {
        return getEditFilter().getText();
    }

    /**
     * Rules that set ShowModelSearchTree to something other than DEFAULT force the tree shown
     * (TRUE) or hidden, and hide and disable its toggle. DEFAULT or null rules fall back to the
     * option-derived values from loadOptions, and the table is refiltered only when the tree's
     * visibility actually changes.
     */
    void setInsertionPointRules(InsertionPointRules rules)
    {
        mInsertionPointRules = rules;
        boolean showSearchFolder;
        boolean enableSearchFolderSwitch;
        if (rules != null)
        {
            if (!InsertionPointRules.ShowModelSearchTree.DEFAULT
                .equals(rules.getShowModelSearchTree()))
            {
                showSearchFolder =
                    InsertionPointRules.ShowModelSearchTree.TRUE
                        .equals(rules.getShowModelSearchTree());
                enableSearchFolderSwitch = false;
            }
            else
            {
                showSearchFolder = mShowSearchFolder;
                enableSearchFolderSwitch = mEnableSearchFolderSwitch;
            }
        }
        else
        {
            showSearchFolder = mShowSearchFolder;
            enableSearchFolderSwitch = mEnableSearchFolderSwitch;
        }
        if (showSearchFolder != isSearchFolderVisible())
        {
            setSearchFolderVisible(showSearchFolder);
            performUpdateFilter();
        }
        getButtonSearchFolder().setVisible(enableSearchFolderSwitch);
        getActionSearchFolder().setEnabled(enableSearchFolderSwitch);
    }

    /**
     * Sets the locale which is used for the preview hint and preview text.
     *
     * @param locale
     */
    public void setPreviewLocale(Locale locale)
    {
        mPreviewLocale = locale;
    }

    public Locale getPreviewLocale()
    {
        // Without an explicit preview locale, the UI locale is used for localized preview hints
        // and texts.
        return mPreviewLocale == null ? UI.getInstance().getLocale() : mPreviewLocale;
    }

    /**
     * Must run after construction, because it uses the split panes and combo built by initDialog.
     * It creates mOptions, which setPreviewVisible, setSearchFolderVisible and saveOptions then
     * use.
     */
    void loadOptions(OptionStorage optionStorage)
    {
        optionStorage = optionStorage.getSubStorage("bausteinsearchdialog");
        mOptions = new BausteinSearchDialogOptions();
        mOptions.load(optionStorage);
        boolean changed = false;

        mShowPathColumn = mOptions.isShowPathColumn();
        if (!mShowPathColumn) {
            mSelectedModel.setShowPathColumnHidden();
        }

        // Read search tree start folders
        int searchTreeStartFoldersCount = mOptions.getSearchTreeStartFoldersCount();
        for (int i = 0; i < searchTreeStartFoldersCount; i++)
        {
            String searchTreeStartFolder = mOptions.getSearchTreeStartFolder(i);
            // Expects entries of the form "project;root;folder" as written by saveOptions, and
            // skips any entry that does not split into exactly three parts.
            String[] startFolder = searchTreeStartFolder.split(";");
            if (startFolder.length == 3)
            {
                mStartFolders.put(startFolder[0] + ";" + startFolder[1], startFolder[2]);
            }
        }

        if (mOptions.isPopupItemStartFolder()) {
            getMniToggleStartFolder().setVisible(true);
        } else {
            getMniToggleStartFolder().setVisible(false);
        }
        setPreviewWordWrap(mOptions.isPreviewWordWrap());
        if (mOptions.isShowProcedures() != isShowProcedures())
        {
            setShowProcedures(mOptions.isShowProcedures());
            changed = true;
        }
        if (mOptions.isShowXcomModels() != isShowReference())
        {
            setShowReference(mOptions.isShowXcomModels());
            changed = true;
        }
        if (mOptions.isShowMultiWordCombo())
        {
            getComboSearchMode().setSelectedIndex(mOptions.getMultiWordSearchMode());
        }
        else
        {
            getComboSearchMode().setVisible(false);
            getSearchModeLabel().setVisible(false);
        }
        setPreviewVisible(mOptions.isShowPreview());
        // The tree is shown if options ask for it or if the toggle button is turned off in options
        // (leaving no way to open it), but only when a tree exists. For example, with show-folder
        // false, button false and a tree present, the tree is shown.
        mShowSearchFolder = (mOptions.isShowSearchFolder() || !mOptions.isShowSearchTreeButton()) && isBausteinSearchTreeAvailable();
        if (mShowSearchFolder != isSearchFolderVisible())
        {
            setSearchFolderVisible(mShowSearchFolder);
            changed = true;
        }
        // A saved tree width above 0 is applied even while the tree is hidden, so it is ready when
        // the tree is shown.
        int w = mOptions.getSearchTreeWidth();
        if (w > 0)
        {
            splitBausteinTreeMain.setDividerLocation(w);
        }
        // Changes to the procedure, reference or tree flags lead to a single refilter here rather
        // than one refilter per flag.
        if (changed)
        {
            performUpdateFilter();
        }
        getPanelReferenceOptions().setVisible(
            mOptions.isShowGroupboxOptions());
        // Separate window widths are stored with and without the preview, and the height is
        // shared.
        if (mOptions.isShowPreview())
        {
            Dimension d = new Dimension(mOptions.getWindowWidthPreview(),
                mOptions.getWindowHeight());
            setSize(d);
            splitMainPreview.setDividerLocation(mOptions.getSplitterWidth());
        }
        else
        {
            Dimension d = new Dimension(mOptions.getWindowWidth(),
                mOptions.getWindowHeight());
            setSize(d);
        }

        splitListSelection.setDividerLocation(mOptions.getSplitterHeight());

        mEnableSearchFolderSwitch = isBausteinSearchTreeAvailable() && mOptions.isShowSearchTreeButton();
        getButtonSearchFolder().setVisible(mEnableSearchFolderSwitch);
        getActionSearchFolder().setEnabled(mEnableSearchFolderSwitch);

        setDefaultColumnWidths(mOptions.getNameColumnWidth(), mOptions.getPathColumnWidth());
        Container parent = getParent();
        // Clearing and then setting the relative location re-centres the dialog on its parent
        // after the size change.
        setLocationRelativeTo(null);
        setLocationRelativeTo(parent);

    }

    /**
     * Applies the same column widths to the selected-models table, so both tables line up.
     */
    void setupColumnWidth(JTable table, int nameColumnWidth, int pathColumnWidth)
    {
        super.setupColumnWidth(table, nameColumnWidth, pathColumnWidth);
        super.setupColumnWidth(getTableSelModelList(), nameColumnWidth, pathColumnWidth);
    }

    private AbstractSearchTreeFolderBase getBausteinSearchTreeRoot()
    {
        // May trigger building the tree; returns null when building failed or returned nothing.
        BausteinSearchFolderTree tree = getBausteinSearchFolderTree(mSearchTreeRoot);
        return tree == null ? null : tree.getBausteinSearchFolderRoot();
    }

    private boolean isBausteinSearchTreeAvailable()
    {
        // A tree counts as available only when building it produced a root folder.
        if (getBausteinSearchTreeRoot() != null)
        {
            return true;
        }
        return false;
    }

    protected String getPrefixCharString()
    {
        return mGlobalSettings.getModelCharString();
    }

    void saveOptions(OptionStorage optionStorage)
    {
        // Needs mOptions from loadOptions. The search-folder state is stored only while its toggle
        // button is visible, and it also updates the default that setInsertionPointRules falls
        // back to.
        optionStorage = optionStorage.getSubStorage("bausteinsearchdialog");
        mOptions.setShowProcedures(isShowProcedures());
        mOptions.setShowXcomModels(isShowReference());
        mOptions.setShowPreview(isPreviewVisible());
        if (getButtonSearchFolder().isVisible())
        {
            mOptions.setShowSearchFolder(isSearchFolderVisible());
            mShowSearchFolder = isSearchFolderVisible();
        }
        mOptions.setPreviewWordWrap(isPreviewWordWrap());
        Dimension d = getSize();
        mOptions.setWindowHeight(d.height);
        if (isPreviewVisible())
        {
            mOptions.setSplitterWidth(splitMainPreview.getDividerLocation());
            mOptions.setWindowWidthPreview(d.width);
        }
        else
        {
            mOptions.setWindowWidth(d.width);
        }
        TableColumnModel tm = mTableResourceList.getTableHeader().getColumnModel();
        int nameColumnWidth = tm.getColumn(0).getWidth();
        // Stays -1 when the path column is hidden; that value goes to setDefaultColumnWidths and
        // is not stored in options.
        int pathColumnWidth = -1;
        mOptions.setNameColumnWidth(nameColumnWidth);
        if (mShowPathColumn) {
            pathColumnWidth = tm.getColumn(1).getWidth();
            mOptions.setPathColumnWidth(pathColumnWidth);
        }
        setDefaultColumnWidths(nameColumnWidth, pathColumnWidth);
        mOptions.setSplitterHeight(splitListSelection.getDividerLocation());
        if (isSearchFolderVisible())
        {
            mOptions.setSearchTreeWidth(splitBausteinTreeMain.getDividerLocation());
        }

        // Persist search tree start folders
        int searchtreeStartFolderCount = mStartFolders.size();
        // Entries are written with consecutive indexes in map iteration order; order does not
        // matter because loadOptions rebuilds the map.
        mOptions.setSearchTreeStartFoldersCount(searchtreeStartFolderCount);

        int i = 0;
        for (Map.Entry<String, String> e : mStartFolders.entrySet())
        {
            final String key = e.getKey();
            final String value = e.getValue();
            mOptions.setSearchTreeStartFolder(i, key + ";" + value);
            i++;
        }
        mOptions.setMultiWordSearchMode(getComboSearchMode().getSelectedIndex());
        mOptions.store(optionStorage);
    }

    private void readPreviewConf(EditorConfiguration conf) {
        // Built from the configured name and size; getTextPreview and getTextPreviewDescription
        // apply it when set, and initDialog applies it again.
        mPreviewFont = new Font(conf.getPreviewFontName(), Font.PLAIN, conf.getPreviewFontSize());
    }

    /**
     * Reads the model command of the given model and checks whether the model
     * is declared as a singleton.
     */
    private boolean checkIsSingleton(IResourceInfo info)
    {
        // Loads the model's content, reads it as UTF-8, and passes the first line that starts with
        // '.' and is a MODEL command to the parser, whose handler records the singleton type. A
        // model without such a line counts as not a singleton, and load or read failures return
        // false. The reader is closed in finally in every case.
        try
        {
            IResource content = mResourceProvider.loadResource(info.getBase(),
                DocumentName.fromPath(info.getFullName()), ResourceType.MODEL);
            SearchModelInfoHandler handler = new SearchModelInfoHandler();
            MTextDocumentSyntaxParser parser = new MTextDocumentSyntaxParser(handler);
            BufferedReader rdr = new BufferedReader(new InputStreamReader(content.getStream(), "UTF-8"));
            try
            {
                String line;
                while ((line = rdr.readLine()) != null)
                {
                    if (line.length() <= 0 || line.charAt(0) != '.')
                    {
                        continue;
                    }
                    MTextCommand cmd = MTextCommand.getCommand(line);
                    if (MTextCommand.MODEL.equals(cmd))
                    {
                        parser.parseCommand(cmd, line);
                        break;
                    }
                }
                return handler.isSingleton();
            }
            finally
            {
                rdr.close();
            }
        }
        catch (IOException | InvalidFolderNameException | ProviderException e)
        {
            return false;
        }
    }

    /**
     * Minimal parser handler that only captures the singleton type from the MODEL command;
     * variables are left unresolved by returning the line unchanged.
     */
    private static class SearchModelInfoHandler extends AbstractMTextDocumentSyntaxHandler
    {
        /**
         * Starts at NONE, so a model whose command sets no singleton type is not a singleton.
         */
        private MTextModelSingletonType mSingletonType = MTextModelSingletonType.NONE;

        @Override
        public String resolveVariables(MTextCommand command, String line) throws MTextFormatException
        {
            return line;
        }

        @Override
        public void handleModel(MTextModelType modelType, MTextModelSingletonType singletonType, String title,
            boolean staticModel)
        {
            // A null singleton type leaves the previous value, so the last non-null type reported
            // wins.
            if (singletonType != null)
            {
                mSingletonType = singletonType;
            }
        }

        boolean isSingleton()
        {
            // Any type other than NONE counts as a singleton for the filter and selection
            // handling.
            return !MTextModelSingletonType.NONE.equals(mSingletonType);
        }
    }
}
