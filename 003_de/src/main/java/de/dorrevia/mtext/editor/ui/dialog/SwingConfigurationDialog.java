/*
 * A Swing dialog for editing option sets: a tree of option folders on the left, and on the right a
 * panel for the selected folder. setOptions must run before execute. It stores the five option
 * objects, builds a ConfigurationOptions tree from them, and installs a tree model plus a
 * selection listener that swaps the right-hand panel through openPanel. Panels are built by class
 * name through reflection the first time their folder is selected. They are then cached per
 * OptionList, so edits survive moving between folders. The OK and Cancel listeners set mResult and
 * hide the dialog; execute then returns 1 or 128.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.DialogConfiguration;
import de.dorrevia.mtext.editor.device.IHelpSystemProvider;
import de.dorrevia.mtext.editor.device.swing.SwingUIDialog;
import de.dorrevia.mtext.editor.ui.DocumentListOptions;
import de.dorrevia.mtext.editor.ui.EditorOptions;
import de.dorrevia.mtext.editor.ui.PreviewOptions;
import de.dorrevia.mtext.editor.ui.PrinterListConfigurationOptions;
import de.dorrevia.mtext.editor.ui.SwingLocalizator;
import de.dorrevia.mtext.editor.ui.SwingUITree;
import de.dorrevia.mtext.editor.ui.SwingUtil;
import de.dorrevia.mtext.editor.ui.UIOptions;
import de.dorrevia.mtext.editor.ui.dialog.resource.DialogResources;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.options.ConfigurationOption;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.border.EtchedBorder;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.html.Option;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/** This is the dialog to configure all options. */
public class SwingConfigurationDialog
    extends SwingUIDialog
    implements IConfigurationDialog, DialogResources.ConfigurationDialogStrings
{
    private static final long serialVersionUID = 517310582241800945L;
    private JPanel jContentPane = null;
    private SwingOkCancelPanel panelBottom = null;
    private JTree treeOptions = null;
    private SwingLocalizator mLocalizator;
    /**
     * Starts false and becomes true only in the OK listener, so closing the dialog any other way
     * reports 128 from getResult.
     */
    private boolean mResult;

    /**
     * The panel now on the right. It is null when the selected folder has no panel class, when
     * nothing is selected, or when building the panel by reflection failed.
     */
    private ConfigurationPanel mCurrentPanel;
    private ConfigurationOptions mOptions;
    /**
     * Maps each OptionList to the ConfigurationPanel built for it, so a panel is created at most
     * once and keeps its state while the user switches folders.
     */
    private HashMap mPanels = new HashMap();
    private EditorOptions mEditorOptions;
    private JPanel panelLeft = null;
    private JLabel labelOptionCaption = null;
    private JSplitPane splitContent = null;
    private JPanel panelEmptyOptions = null;
    private UIOptions mUIOptions;
    private PreviewOptions mPreviewOptions;
    private PrinterListConfigurationOptions mPrinterOptions;
    private DocumentListOptions mDocumentListOptions;
    private JButton mResetButton;

    /**
     * The order matters: initialize builds the content pane, and initDialog then sets texts on
     * labelOptionCaption, which exists only after that. pack then sizes the window from preferred
     * sizes, replacing the setSize(525, 431) made in initialize.
     */
    public SwingConfigurationDialog(Dialog owner, DialogConfiguration configuration, IHelpSystemProvider hp) throws HeadlessException {
        super(owner, true, configuration);
        initialize(hp);
        initDialog();
        pack();
        setLocationRelativeTo(owner);
    }

    public SwingConfigurationDialog(Frame owner, DialogConfiguration configuration, IHelpSystemProvider hp) throws HeadlessException {
        super(owner, true, configuration);
        initialize(hp);
        initDialog();
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Returns 1 when OK was pressed and 128 otherwise; execute passes this value straight to the
     * caller.
     */
    public int getResult() {
        return mResult ? 1 : 128;
    }

    /** This method initializes this */
    private void initialize(IHelpSystemProvider hp) {
        // The localizator must be assigned before getJContentPane runs, because getPanelBottom
        // reads it for the reset button label.
        mLocalizator = SwingLocalizator.getLocalizator(DialogResources.class.getName());
        this.setSize(525, 431);
        this.setContentPane(getJContentPane());
        // panelBottom is non-null here only because getJContentPane on the line before created it
        // through getPanelBottom.
        panelBottom.setupDefaultButton(this.getRootPane());
        hp.enableHelpKey(this.getRootPane(), "detailszurkonfiguration1.htm");
    }

    private void initDialog() {
        // Set the title for the dialog
        this.setTitle(mLocalizator.getString("ConfigurationDialogDIALOG_TITLE"));
        // Replaces the placeholder caption set in getPanelLeft with the localized text.
        labelOptionCaption.setText(mLocalizator.getString("ConfigurationDialogOPTION_TREE_CAPTION"));
    }

    /**
     * This method initializes jContentPane
     *
     * @return javax.swing.JPanel
     */
    private JPanel getJContentPane() {
        if (jContentPane == null) {
            jContentPane = new JPanel();
            jContentPane.setLayout(new BorderLayout());
            jContentPane.add(getPanelBottom(), BorderLayout.SOUTH);
            jContentPane.add(getJSplitPane(), BorderLayout.CENTER);
        }
        return jContentPane;
    }

    /**
     * This method initializes panelBottom
     *
     * @return de.dorrevia.mtext.editor.ui.dialog.SwingOkCancelPanel
     */
    private SwingOkCancelPanel getPanelBottom() {
        if (panelBottom == null) {
            panelBottom = new SwingOkCancelPanel();
            panelBottom.addCancelListener(new ActionListener() {
                @Override
				public void actionPerformed(ActionEvent e) {
                    // Unlike OK, Cancel hides the dialog without calling openPanel(null), so
                    // closePanel is not called on the current panel.
                    mResult = false;
                    SwingConfigurationDialog.this.hide();
                }
            });
            panelBottom.addOkListener(new ActionListener() {
                @Override
				public void actionPerformed(ActionEvent e) {
                    mResult = true;
                    // Closes the current panel through openPanel before hiding, so its closePanel
                    // runs before the caller reads the option getters.
                    openPanel(null);
                    SwingConfigurationDialog.this.hide();
                }
            });
            mResetButton = new JButton(mLocalizator.getString("ConfigurationDialogRESET_BUTTON"));
            mResetButton.addActionListener(new ActionListener() {
                @Override
				public void actionPerformed(ActionEvent e) {
                    performReset();
                }
            });
            mLocalizator.setupButtonText("ConfigurationDialogRESET_BUTTON", mResetButton);

            // One row with as many columns as buttons, 4 px apart. The panel sits at the WEST side
            // of the bottom bar, next to the OK and Cancel buttons.
            GridLayout gridLayout = new GridLayout(1, 0);
            gridLayout.setHgap(4);
            gridLayout.setVgap(0);
            JPanel panelRefresh = new JPanel();
            panelRefresh.setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 0));
            panelRefresh.setLayout(gridLayout);
            panelRefresh.add(mResetButton);
            panelBottom.add(panelRefresh, BorderLayout.WEST);
        }
        return panelBottom;
    }

    /**
     * Resets only the options of the panel now shown, and only after the user confirms with Yes.
     * For each option it takes the default from the first set that has an option of the same name,
     * checking UI, editor, preview and document-list defaults in that order. A default set is
     * built only for the groups that were passed to setOptions.
     */
    protected void performReset() {
        int result = JOptionPane.showConfirmDialog(this, mLocalizator.getString("ConfigurationDialogCONFIRM_RESET_CAPTION")
            , mLocalizator.getString("ConfigurationDialogCONFIRM_RESET_TITLE")
            , JOptionPane.YES_NO_OPTION
            , JOptionPane.QUESTION_MESSAGE);
        if (result == JOptionPane.YES_OPTION) {
            // a folder without its own panel may be selected
            if (mCurrentPanel == null)
                return;
            UIOptions uiOptions = (mUIOptions == null) ? null : mUIOptions.createDefaults();
            EditorOptions editorOptions = (mEditorOptions == null) ? null : mEditorOptions.createDefaults();
            PreviewOptions previewOptions = (mPreviewOptions == null) ? null : mPreviewOptions.createDefaults();
            // Called statically, unlike the others, but still only when document-list options were
            // supplied.
            DocumentListOptions documentListOptions = (mDocumentListOptions == null) ? null : DocumentListOptions.createDefaults();
            OptionList options = mCurrentPanel.getOptions();
            int cnt = options.getOptionCount();
            for (int i =0; i < cnt; i++) {
                ConfigurationOption opt = options.getOption(i);
                ConfigurationOption defValue = null;
                if (uiOptions != null)
                    defValue = uiOptions.getOption(opt.getName());
                if (defValue == null && editorOptions != null)
                    defValue = editorOptions.getOption(opt.getName());
                if (defValue == null && previewOptions != null)
                    defValue = previewOptions.getOption(opt.getName());
                if (defValue == null && documentListOptions != null)
                    defValue = documentListOptions.getOption(opt.getName());
                // Example: an option found in none of the four default sets, but which is itself a
                // PrinterListConfigurationOptions, takes its value from its own createDefaults.
                if (defValue == null && (opt instanceof PrinterListConfigurationOptions)) {
                    defValue = ((PrinterListConfigurationOptions) opt).createDefaults();
                }
                // Options with no default anywhere keep their current value.
                if (defValue != null)
                    opt.setValue(defValue.getValueAsObject());
            }
            // Hands the same list back to the panel so its controls show the reset values.
            mCurrentPanel.setOptions(options);
        }
    }

    @Override
	public void setOptions(UIOptions uiOptions, EditorOptions editorOptions, PreviewOptions previewOptions, DocumentListOptions documentListOptions, PrinterListConfigurationOptions printerListOptions) {
        mUIOptions = uiOptions;
        mEditorOptions = editorOptions;
        mPreviewOptions = previewOptions;
        mDocumentListOptions = documentListOptions;
        mPrinterOptions = printerListOptions;
        // A fresh ConfigurationOptions is built on every call, from whichever of the five
        // arguments are given, with the localizator and the "Swing" tag.
        mOptions = new ConfigurationOptions();
        mOptions.initialize(uiOptions, editorOptions, previewOptions, documentListOptions, printerListOptions, mLocalizator, "Swing");
        JTree optionTree = getTreeOptions();
        optionTree.setModel(new OptionsTreeModel(mOptions.getRoot()));
        // The listener opens the panel for the new lead selection, or the empty panel when the
        // selection is cleared. The cast relies on every tree node being an OptionList.
        optionTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {

            @Override
			public void valueChanged(TreeSelectionEvent e) {
                TreePath path = e.getNewLeadSelectionPath();
                if (path != null)
                    openPanel((OptionList) path.getLastPathComponent());
                else
                    openPanel(null);
            }
        });
        // The root is hidden, so row 0 is the first top-level folder. Selecting it fires the
        // listener, which opens that folder's panel at once.
        optionTree.expandRow(0);
        optionTree.setSelectionRow(0);
        // Without editor options, the reset button is hidden entirely.
        if (editorOptions == null)
            mResetButton.setVisible(false);
    }

    @Override
	public int execute() {
        // setVisible(true) comes first, and getResult then reads the mResult left by the OK or
        // Cancel listener.
        this.setVisible(true);
        return this.getResult();
    }

    @Override
	public EditorOptions getEditorOptions() {
        return mEditorOptions;
    }

    @Override
	public UIOptions getUIOptions() {
        return mUIOptions;
    }

    @Override
    public PreviewOptions getPreviewOptions() {
        return mPreviewOptions;
    }

    @Override
    public DocumentListOptions getDocumentListOptions() {
        return mDocumentListOptions;
    }

    @Override
    public PrinterListConfigurationOptions getPrinterOptions() {
        return mPrinterOptions;
    }

    /**
     * First closes the current panel, then shows the cached or newly built panel for forList, or
     * the empty panel when forList is null or has no panel class. Reflection failures are only
     * reported through Debug: mCurrentPanel stays null and the empty panel is shown.
     */
    private void openPanel(OptionList forList) {
        if (mCurrentPanel != null)
            mCurrentPanel.closePanel();
        mCurrentPanel = null;
        if (forList != null && forList.getPanelClass() != null) {
            mCurrentPanel = (ConfigurationPanel) mPanels.get(forList);
            if (mCurrentPanel == null) {
                // The wait cursor is reset in the finally block, so it is restored even if
                // building the panel throws.
                setCursor(new Cursor(Cursor.WAIT_CURSOR));
                try {
                    ClassLoader cl = getClass().getClassLoader();
                    try {
                        Class panelClass = cl.loadClass(forList.getPanelClass());
                        // newInstance needs a no-argument constructor it can reach; the cast
                        // requires the class to implement ConfigurationPanel and be a Component.
                        mCurrentPanel = (ConfigurationPanel) panelClass.newInstance();
                        configure((Component) mCurrentPanel, getUIConfiguration());
                        mCurrentPanel.setDialogConfiguration(getUIConfiguration());
                        mCurrentPanel.setOptions(forList);
                        mCurrentPanel.localize(mLocalizator);
                        // The panel is cached only after configuration, setOptions and localize
                        // have all succeeded.
                        mPanels.put(forList, mCurrentPanel);
                    } catch (InstantiationException e) {
						Debug.reportException("Configuration dialog failure.", e);
					} catch (IllegalAccessException e) {
						Debug.reportException("Configuration dialog failure.", e);
					} catch (ClassNotFoundException e) {
						Debug.reportException("Configuration dialog failure.", e);
					}
                } finally {
                    setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                }
            }
        }
        // Replacing the right component can move the divider. Saving the location and restoring it
        // after validate keeps the width the user chose for the tree.
        int div = splitContent.getDividerLocation();
        if (mCurrentPanel != null)
            splitContent.setRightComponent((Component) mCurrentPanel);
        else
            splitContent.setRightComponent(getPanelEmptyOptions());
        splitContent.validate();
        splitContent.setDividerLocation(div);
        splitContent.repaint();
    }

    /**
     * This method initializes treeOptions
     *
     * @return javax.swing.JTree
     */
    private JTree getTreeOptions() {
        if (treeOptions == null) {
            treeOptions = new SwingUITree();
            treeOptions.setPreferredSize(new Dimension(180, 64));
            treeOptions.setRootVisible(false);
        }
        return treeOptions;
    }

    /**
     * A read-only tree model over OptionList folders. A folder that has a panel class is shown as
     * a leaf, since its contents are edited on that panel. Listeners are not stored, so the model
     * never sends change events.
     */
    private static class OptionsTreeModel implements TreeModel {
        private OptionList mRoot;

        OptionsTreeModel(OptionList root) {
            mRoot = root;
        }

        @Override
		public Object getRoot() {
            return mRoot;
        }

        @Override
		public int getChildCount(Object parent) {
            // Only an OptionList without a panel class reports children, and then only its
            // folders, not its individual options.
            if (parent instanceof ConfigurationOption)
                return 0;
            if (parent instanceof OptionList) {
                OptionList l = (OptionList) parent;
                if (l.getPanelClass() != null)
                    return 0;
                return l.getFolderCount();
            }
            return 0;
        }

        @Override
		public boolean isLeaf(Object node) {
            // Any node that is not an OptionList counts as a leaf, and so does a list with a panel
            // class.
            if (node instanceof Option)
                return true;
            if (node instanceof OptionList) {
                OptionList l = (OptionList) node;
                if (l.getPanelClass() != null)
                    return true;
                return false;
            }
            return true;
        }

        @Override
		public void addTreeModelListener(TreeModelListener l) {
        }

        @Override
		public void removeTreeModelListener(TreeModelListener l) {
        }

        @Override
		public Object getChild(Object parent, int index) {
            // JTree asks for children only of non-leaf nodes, which here are always OptionLists,
            // so the cast holds for them.
            OptionList l = (OptionList) parent;
            return l.getFolder(index);
        }

        @Override
		public int getIndexOfChild(Object parent, Object child) {
            OptionList l = (OptionList) parent;
            return l.indexOf(child);
        }

        @Override
		public void valueForPathChanged(TreePath path, Object newValue) {
        }

    }

    /**
     * This method initializes panelLeft
     *
     * @return javax.swing.JPanel
     */
    private JPanel getPanelLeft() {
        if (panelLeft == null) {
            // The label gets a placeholder text here; initDialog overwrites it with the localized
            // caption.
            labelOptionCaption = new JLabel();
            labelOptionCaption.setText("-- Set options");
            labelOptionCaption.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
            panelLeft = new JPanel();
            panelLeft.setLayout(new BorderLayout());
            panelLeft.add(getTreeOptions(), BorderLayout.CENTER);
            panelLeft.add(labelOptionCaption, BorderLayout.NORTH);
        }
        return panelLeft;
    }

    /**
     * This method initializes jSplitPane
     *
     * @return javax.swing.JSplitPane
     */
    private JSplitPane getJSplitPane() {
        if (splitContent == null) {
            splitContent = new JSplitPane();
            splitContent.setDividerSize(3);
            splitContent.setLeftComponent(getPanelLeft());
            splitContent.setRightComponent(getPanelEmptyOptions());
            // The width is 62 label digit widths, and the height is the larger of 320 px and 18
            // minimal label heights. For example, with a digit width of 7 and a minimal height of
            // 20, this gives 434 by max(320, 360) = 360.
            splitContent.setPreferredSize(new Dimension(62 * SwingUtil.getDigitWidth(SwingUtil.ControlType.LABEL), Math.max(320, 18 * SwingUtil.getMinimalPanelHeight(SwingUtil.ControlType.LABEL))));
            // The divider starts at 160 px, even though the tree asks for 180 px of preferred
            // width.
            splitContent.setDividerLocation(160);
        }
        return splitContent;
    }

    /**
     * This method initializes panelEmptyOptions
     *
     * @return javax.swing.JPanel
     */
    private JPanel getPanelEmptyOptions() {
        // One shared empty panel is reused every time no configuration panel applies.
        if (panelEmptyOptions == null) {
            panelEmptyOptions = new JPanel();
        }
        return panelEmptyOptions;
    }

}
