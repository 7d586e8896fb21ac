/*
 * Builds a Swing panel that shows a document's properties and a tree table of its printouts, and
 * lets the user query or cancel the OMS state of a selected printout. The constructor builds every
 * component at once. localize then sets captions, the date format and the not-available text.
 * setValues fills the labels and replaces the tree model's root. formatDate and formatUser read
 * the date format and the not-available text that localize sets, so setValues depends on localize
 * having run first. Selecting a row with a usable InputId enables two buttons; these ask the
 * server-side provider for an OmsState, which the model caches and shows as split-state child
 * rows.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.docstore.model.OmsSplitState;
import de.dorrevia.mtext.docstore.model.OmsState;
import de.dorrevia.mtext.docstore.model.PrintoutInfo;
import de.dorrevia.mtext.editor.device.DialogConfiguration;
import de.dorrevia.mtext.editor.ui.IServerSideProvider;
import de.dorrevia.mtext.editor.ui.Localizator;
import de.dorrevia.mtext.editor.ui.SwingLocalizator;
import de.dorrevia.mtext.editor.ui.SwingUtil;
import de.dorrevia.mtext.editor.ui.dialog.resource.DialogResources;
import de.dorrevia.mtext.resource.ProjectFragmentUtils;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.gui.AbstractTreeTableModel;
import de.dorrevia.mtext.util.gui.JTreeTable;
import de.dorrevia.mtext.util.gui.TreeTableModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.security.Principal;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * Property panel for one document: the description is the only editable value, and it is written
 * back into the DocumentProperties only by closePanel.
 */
public class SwingDocumentInfoPanel extends JPanel implements DialogPanel,
    DialogResources.DocumentPropertiesDialogStrings {
    /**
     * Key of the key value that carries an OMS input id; in the model only a printout whose first
     * key value has this key gets split children and a State cell.
     */
    private static final String INPUT_ID_KEY = "InputId";

    /**
     * Column identifiers, index-aligned with the type and width arrays below; they serve as model
     * column names and as the keys for every getColumn lookup, and localize may overwrite them in
     * place.
     */
    private static String[] PRINT_INFO_COLUMN_NAMES = {"Destination", "User", "Timestamp", "Key",
            "Value", "State"};

    /**
     * The Date entry makes the date renderer installed in getPrintInfoControl apply to the
     * Timestamp column; the String entries use the focus-less string renderer.
     */
    private static Class[] PRINT_INFO_COLUMN_TYPES = {
            TreeTableModel.class, String.class, Date.class, String.class, String.class,
            String.class};

    /**
     * Default widths in pixels, by column index; an entry of 0 is skipped by getPrintInfoControl
     * and applyOptions, so that column keeps the JTable default width.
     */
    private static int[] PRINT_INFO_COLUMN_WIDTHS = {70, 90, 120, 70, // Value column will be
            // calculated
            // dynamically
            0, // Value
            100};

    /**
     * Both grids use this row count; captions and values are added in the same order, so caption
     * row n lines up with value row n, including the blank spacer rows.
     */
    private static final int INFO_ROWS = 12;

    private static final long serialVersionUID = -4977637640582905275L;

    private JPanel panelLabels;

    private JPanel panelData;

    private JLabel labelNameCaption;

    private JLabel labelDescriptionCaption;

    private JLabel labelProjectCaption;

    private JLabel labelProject;

    private JLabel labelSplit;

    private JLabel labelCreatedByCaption;

    private JLabel labelCreationDateCaption;

    private JLabel labelName;

    private JTextField editDescription;

    private JLabel labelCreatedBy;

    private JPanel panelMain;

    private JLabel labelSplit2;

    private JLabel labelCreationDate;

    private JLabel labelModifiedByCaption;

    private JLabel labelModifiedBy;

    private JLabel labelModifiedOnCaption;

    private JLabel labelModifiedOn;

    private JLabel labelPrintedByCaption;

    private JLabel labelPrintedOnCaption;

    private JLabel labelPrintedBy;

    private JLabel labelPrintedOn;

    private JLabel labelLockedByCaption;

    private JLabel labelLockedOnCaption;

    private JLabel labelLockedBy;

    private JLabel labelLockedOn;

    private JComponent mPrintInfoComponent;

    private JTreeTable mPrintInfoTable;

    private PrintInfoTableModel mPrintInfoTableModel;

    private JPanel mOmsButtonsPanel;

    private JButton mShowOmsStateButton;

    private JButton mOmsCancelButton;

    /**
     * Properties last passed to setValues; closePanel writes the edited description back into this
     * object.
     */
    private DocumentProperties mValues;

    /**
     * Set by any edit of the description field; cleared at the end of setValues, because setValues
     * itself fires the document listener when it loads the text.
     */
    private boolean mChanged;

    /**
     * Created in localize from a localized pattern; formatDate fails on a non-zero timestamp while
     * this is still null.
     */
    private SimpleDateFormat mDateFormat;

    /**
     * Text that formatDate and formatUser return for a missing value; null until localize runs.
     */
    private String mNotAvailable;

    private IServerSideProvider mServerSideProvider;

    /**
     * Kept in a field so that localize can replace the placeholder title of the printouts border.
     */
    private TitledBorder mPrintoutTitle;

    /**
     * This method initializes
     * 
     */
    SwingDocumentInfoPanel(IServerSideProvider ssp) {
        // Builds the full component tree right away, so the label, table and button fields that
        // setValues and localize use directly are never null afterwards.
        super();
        mServerSideProvider = ssp;
        initialize();
    }

    /**
     * This method initializes this
     * 
     */
    private void initialize() {
        this.setLayout(new BorderLayout());
        // The main panel sits in a scroll pane so its rows and the printout table stay reachable
        // when the dialog is small.
        JScrollPane scroll = new JScrollPane(getPanelMain());
        this.add(scroll, java.awt.BorderLayout.CENTER);
    }

    private IServerSideProvider getServerSideProvider() {
        return mServerSideProvider;
    }

    /**
     * This method initializes panelLabels
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getPanelLabels() {
        // Created once. Captions get placeholder texts that localize replaces; the six captions
        // created first have no text at all until localize runs.
        if (panelLabels == null) {
            labelPrintedOnCaption = new JLabel();
            labelPrintedByCaption = new JLabel();
            labelLockedOnCaption = new JLabel();
            labelLockedByCaption = new JLabel();
            labelModifiedOnCaption = new JLabel();
            labelModifiedByCaption = new JLabel();
            GridLayout labelsLayout = new GridLayout();
            labelsLayout.setColumns(1);
            labelsLayout.setRows(INFO_ROWS);
            labelsLayout.setHgap(2);
            labelsLayout.setVgap(2);
            labelCreationDateCaption = new JLabel();
            labelCreationDateCaption.setText("-- Created on");
            labelCreatedByCaption = new JLabel();
            labelCreatedByCaption.setText("-- Created by");
            labelSplit = new JLabel();
            labelSplit.setText("");
            labelDescriptionCaption = new JLabel();
            labelDescriptionCaption.setText("-- Description");
            labelProjectCaption = new JLabel();
            labelProjectCaption.setText("-- Application");
            labelNameCaption = new JLabel();
            labelNameCaption.setText("-- Name");
            panelLabels = new JPanel();
            panelLabels.setLayout(labelsLayout);
            panelLabels.add(labelNameCaption, null);
            panelLabels.add(labelProjectCaption, null);
            panelLabels.add(labelDescriptionCaption, null);
            // Blank spacer row; labelSplit2 fills the same row in the value grid so the two
            // columns stay aligned.
            panelLabels.add(labelSplit, null);
            panelLabels.add(labelCreatedByCaption, null);
            panelLabels.add(labelCreationDateCaption, null);
            panelLabels.add(labelModifiedByCaption, null);
            panelLabels.add(labelModifiedOnCaption, null);
            panelLabels.add(labelLockedByCaption, null);
            panelLabels.add(labelLockedOnCaption, null);
            panelLabels.add(labelPrintedByCaption, null);
            panelLabels.add(labelPrintedOnCaption, null);
        }
        return panelLabels;
    }

    /**
     * This method initializes panelData
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getPanelData() {
        if (panelData == null) {
            labelPrintedOn = new JLabel();
            labelPrintedBy = new JLabel();
            labelModifiedOn = new JLabel();
            labelModifiedBy = new JLabel();
            labelCreationDate = new JLabel();
            labelLockedBy = new JLabel();
            labelLockedOn = new JLabel();
            labelSplit2 = new JLabel();
            labelSplit2.setText("");
            GridLayout gridLayout = new GridLayout();
            gridLayout.setColumns(1);
            gridLayout.setRows(INFO_ROWS);
            gridLayout.setVgap(2);
            labelCreatedBy = new JLabel();
            labelName = new JLabel();
            labelProject = new JLabel();
            panelData = new JPanel();
            // A left inset of 5 pixels keeps the values apart from the caption column.
            panelData.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
            panelData.setLayout(gridLayout);
            panelData.add(labelName, null);
            panelData.add(labelProject, null);
            // The description field is the third row, next to the description caption; it is the
            // only editable value.
            panelData.add(getEditDescription(), null);
            panelData.add(labelSplit2, null);
            panelData.add(labelCreatedBy, null);
            panelData.add(labelCreationDate, null);
            panelData.add(labelModifiedBy, null);
            panelData.add(labelModifiedOn, null);
            panelData.add(labelLockedBy, null);
            panelData.add(labelLockedOn, null);
            panelData.add(labelPrintedBy, null);
            panelData.add(labelPrintedOn, null);
        }
        return panelData;
    }

    /**
     * This method initializes editDescription
     * 
     * @return javax.swing.JTextField
     */
    JTextField getEditDescription() {
        if (editDescription == null) {
            editDescription = new JTextField();
            // All three callbacks set mChanged, so a programmatic setText counts as a change as
            // well; setValues clears the flag afterwards for that reason.
            editDescription.getDocument().addDocumentListener(new DocumentListener() {

                public void changedUpdate(DocumentEvent e) {
                    mChanged = true;
                }

                public void insertUpdate(DocumentEvent e) {
                    mChanged = true;
                }

                public void removeUpdate(DocumentEvent e) {
                    mChanged = true;
                }
            });
        }
        return editDescription;
    }

    /**
     * This method initializes panelMain
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getPanelMain() {
        if (panelMain == null) {
            panelMain = new JPanel();
            panelMain.setBorder(new EmptyBorder(0, 5, 0, 5));
            panelMain.setLayout(new BorderLayout());
            JPanel infoPanel = new JPanel();
            infoPanel.setLayout(new BorderLayout());
            // Captions in WEST keep their preferred width and values in CENTER take the rest; the
            // printout control in CENTER of panelMain takes all remaining height.
            infoPanel.add(getPanelLabels(), BorderLayout.WEST);
            infoPanel.add(getPanelData(), BorderLayout.CENTER);
            panelMain.add(infoPanel, BorderLayout.NORTH);
            panelMain.add(getPrintInfoControl(), BorderLayout.CENTER);
        }
        return panelMain;
    }

    private JComponent getPrintInfoControl() {
        if (mPrintInfoComponent == null) {
            // The model is created before the table; with the root hidden, each PrintoutInfo of
            // the array root appears as a top-level row.
            mPrintInfoTableModel = new PrintInfoTableModel();
            mPrintInfoTable = new JTreeTable(mPrintInfoTableModel);
            mPrintInfoTable.setRootVisible(false);
            mPrintInfoTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            ListSelectionModel selectionModel = mPrintInfoTable.getSelectionModel();
            selectionModel.addListSelectionListener(new ListSelectionListener() {

                // Both buttons are enabled only when the selected row resolves to a usable
                // InputId; a cleared selection gives a null path and disables them.
                public void valueChanged(ListSelectionEvent e) {
                    Object[] selectedPath = getSelectedPath();
                    if (selectedPath != null) {
                        String id = getSelectedInputId(selectedPath);
                        if (id != null) {
                            getShowOmsStateButton().setEnabled(true);
                            getOmsCancelButton().setEnabled(true);
                            return;
                        }
                    }
                    getShowOmsStateButton().setEnabled(false);
                    getOmsCancelButton().setEnabled(false);
                }
            });
            mPrintInfoTable.setDefaultRenderer(Date.class, new DefaultTableCellRenderer() {

                @Override
                public Component getTableCellRendererComponent(JTable table, Object value,
                        boolean isSelected, boolean hasFocus, int row, int column) {
                    if (value != null) {
                        // Dates in the table use the default locale's date-time format, not the
                        // localized mDateFormat used by the labels above.
                        value = SimpleDateFormat.getDateTimeInstance().format(value);
                    }
                    // Passes false for hasFocus so that no focus border is painted around the
                    // cell.
                    return super.getTableCellRendererComponent(table, value, isSelected, false,
                            row, column);
                }
            });
            mPrintInfoTable.setDefaultRenderer(String.class, new DefaultTableCellRenderer() {

                @Override
                public Component getTableCellRendererComponent(JTable table, Object value,
                        boolean isSelected, boolean hasFocus, int row, int column) {
                    // Exists only to suppress the focus border on string cells, just like the date
                    // renderer.
                    return super.getTableCellRendererComponent(table, value, isSelected, false,
                            row, column);
                }
            });

            JTableHeader tableHeader = mPrintInfoTable.getTableHeader();
            tableHeader.setReorderingAllowed(false);

            JTree tree = mPrintInfoTable.getTree();
            tree.setCellRenderer(new PrintInfoTreeRenderer());
            // Disable the hashed row lines
            Object hashColor = UIManager.get("Tree.hash");
            UIManager.put("Tree.hash", UIManager.getColor("Tree.background"));
            try {
                tree.updateUI();
            }
            finally {
                UIManager.put("Tree.hash", hashColor);
            }

            tree.setShowsRootHandles(false);
            // With auto-resize off, columns keep the widths set here and the table scrolls
            // horizontally; the last column is sized by updateValueColumnWidth instead.
            mPrintInfoTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            // Applies the default widths; zero entries such as the Value column are left at the
            // JTable default.
            for (int i = 0; i < PRINT_INFO_COLUMN_NAMES.length; i++) {
                int w = PRINT_INFO_COLUMN_WIDTHS[i];
                if (w > 0) {
                    TableColumn column = mPrintInfoTable.getColumn(PRINT_INFO_COLUMN_NAMES[i]);
                    column.setWidth(w);
                    column.setPreferredWidth(w);
                }
            }

            final JScrollPane tableScroll = new JScrollPane(mPrintInfoTable);
            JPanel result = new JPanel();
            result.setLayout(new BorderLayout());

            mPrintoutTitle = new TitledBorder("Printouts");
            result.setBorder(new CompoundBorder(new EmptyBorder(10, 0, 10, 0), mPrintoutTitle));
            result.add(tableScroll, BorderLayout.CENTER);
            // Any resize of the scroll pane recomputes the last column so that it fills the width
            // that is left.
            tableScroll.addComponentListener(new ComponentAdapter() {

                @Override
                public void componentResized(ComponentEvent e) {
                    updateValueColumnWidth(tableScroll);
                }
            });
            // The vertical scroll bar appearing or disappearing changes the usable width, so the
            // last column is recomputed on both events.
            tableScroll.getVerticalScrollBar().addComponentListener(new ComponentAdapter() {

                @Override
                public void componentShown(ComponentEvent e) {
                    updateValueColumnWidth(tableScroll);
                }

                @Override
                public void componentHidden(ComponentEvent e) {
                    updateValueColumnWidth(tableScroll);
                }
            });
            // The preferred height is four header heights; for example, a 20-pixel header gives
            // the scroll pane 80 pixels, header included.
            Dimension preferredSize = tableHeader.getUI().getPreferredSize(tableHeader);
            int h = preferredSize.height;
            tableScroll.setPreferredSize(new Dimension(preferredSize.width, 4 * h));

            result.add(getOmsButtonsPanel(), BorderLayout.SOUTH);
            mPrintInfoComponent = result;
        }
        return mPrintInfoComponent;
    }

    private JPanel getOmsButtonsPanel() {
        if (mOmsButtonsPanel == null) {
            mOmsButtonsPanel = new JPanel();
            mOmsButtonsPanel.setLayout(new BorderLayout());
            mOmsButtonsPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
            JPanel buttonsPanel = new JPanel();
            // One row with any number of columns gives equal-width buttons; placing the row in
            // EAST right-aligns it.
            GridLayout gridLayout = new GridLayout(1, 0);
            gridLayout.setHgap(4);
            gridLayout.setVgap(0);
            buttonsPanel.setLayout(gridLayout);
            buttonsPanel.add(getShowOmsStateButton());
            buttonsPanel.add(getOmsCancelButton());
            mOmsButtonsPanel.add(buttonsPanel, BorderLayout.EAST);
        }
        return mOmsButtonsPanel;
    }

    private JButton getShowOmsStateButton() {
        if (mShowOmsStateButton == null) {
            mShowOmsStateButton = new JButton("-- Show OMS State");
            // setAction takes the button text from the action, which has no name, so the visible
            // title comes only from localize.
            mShowOmsStateButton.setAction(new AbstractAction() {

                public void actionPerformed(ActionEvent e) {
                    performShowOmsState();
                }
            });
        }
        return mShowOmsStateButton;
    }

    private JButton getOmsCancelButton() {
        if (mOmsCancelButton == null) {
            mOmsCancelButton = new JButton("-- Cancel");
            mOmsCancelButton.setAction(new AbstractAction() {

                public void actionPerformed(ActionEvent e) {
                    performOmsCancel();
                }
            });
        }
        return mOmsCancelButton;
    }

    /**
     * Maps the selected table row to the tree row with the same index; the returned path starts
     * with the PrintoutInfo array root and ends with the selected node.
     */
    private Object[] getSelectedPath() {
        if (mPrintInfoTable != null) {
            int selectedRow = mPrintInfoTable.getSelectedRow();
            if (selectedRow > -1) {
                TreePath pathForRow = mPrintInfoTable.getTree().getPathForRow(selectedRow);
                // Row and tree indices match because the tree is rendered as the table's rows.
                return pathForRow.getPath();
            }
        }
        return null;
    }

    /**
     * A printout row looks up its InputId key value by name; a key-value row yields its own value;
     * split-state rows and anything else yield null.
     */
    private String getSelectedInputId(Object[] path) {
        Object selected = path[path.length - 1];
        if (selected instanceof PrintoutInfo) {
            PrintoutInfo pi = (PrintoutInfo) selected;
            PrintoutInfo.KeyValue keyValue = pi.get(INPUT_ID_KEY);
            return getSelectedInputId(keyValue);
        }
        if (selected instanceof PrintoutInfo.KeyValue) {
            return getSelectedInputId((PrintoutInfo.KeyValue) selected);
        }
        return null;
    }

    /**
     * A null key value, an empty value or a value starting with "[" all give null, so that row
     * enables no OMS action.
     */
    private String getSelectedInputId(PrintoutInfo.KeyValue keyValue) {
        if (keyValue != null) {
            String result = keyValue.getValue();
            if (result.length() == 0 || result.startsWith("[")) {
                // No InputId (or placeholder)
                result = null;
            }
            return result;
        }
        return null;
    }

    /**
     * Recurses through the model rather than the JTree, so split-state children that were just
     * added to the cache are visited too.
     */
    private void expandAll(JTree tree, TreePath parent, boolean expand) {
        // Traverse children
        Object node = parent.getLastPathComponent();
        for (int i = 0; i < mPrintInfoTableModel.getChildCount(node); i++) {
            Object n = mPrintInfoTableModel.getChild(node, i);
            TreePath path = parent.pathByAddingChild(n);
            expandAll(tree, path, expand);
        }
        // Children are handled before their parent
        if (expand) {
            tree.expandPath(parent);
        }
        else {
            tree.collapsePath(parent);
        }
    }

    /**
     * Resolves the InputId from the selection, fetches its current OmsState, caches it in the
     * model, then expands the whole tree again because the structure-change event can collapse the
     * rows it affects.
     */
    private void performShowOmsState() {
        IServerSideProvider ssp = getServerSideProvider();

        String inputId = null;

        Object[] path = getSelectedPath();
        if (path != null) {
            inputId = getSelectedInputId(path);
            if (inputId != null) {
                try {
                    OmsState state = ssp.getOmsDocumentState(inputId);
                    mPrintInfoTableModel.addOmsState(inputId, state, path);
                    expandAll(mPrintInfoTable.getTree(),
                        new TreePath(mPrintInfoTableModel.getRoot()), true);
                }
                catch (OperationFailedException ex) {
                    Debug.message("Unable to get OMS status for document inputId: " + inputId
                        + ". Reason: " + ex.getMessage(), 2);
                    JOptionPane.showMessageDialog(this, ex.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Same flow as performShowOmsState, but asks the provider to cancel the OMS document; the
     * state it returns replaces any state cached for that InputId.
     */
    private void performOmsCancel() {
        IServerSideProvider ssp = getServerSideProvider();

        Object[] path = getSelectedPath();
        if (path != null) {
            String inputId = getSelectedInputId(path);
            if (inputId != null) {
                try {
                    OmsState state = ssp.cancelOmsDocument(inputId);
                    mPrintInfoTableModel.addOmsState(inputId, state, path);
                    expandAll(mPrintInfoTable.getTree(),
                        new TreePath(mPrintInfoTableModel.getRoot()), true);
                }
                catch (OperationFailedException ex) {
                    Debug.message("Unable to cancel OMS document with inputId: " + inputId
                        + ". Reason: " + ex.getMessage(), 2);
                    JOptionPane.showMessageDialog(this, ex.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Null and a zero epoch time both count as unknown; for example, new Timestamp(0) displays the
     * not-available text.
     */
    private String formatDate(Timestamp date) {
        if (date == null) {
            return mNotAvailable;
        }
        // A time of 0 means no date information
        if (date.getTime() == 0) {
            return mNotAvailable;
        }
        return mDateFormat.format(date);
    }

    /**
     * Null and empty user names both display the not-available text.
     */
    private String formatUser(String userName) {
        if (userName == null || userName.length() == 0) {
            return mNotAvailable;
        }
        return userName;
    }

    /**
     * Fills every value label from the given properties. The printout root is replaced only when
     * the properties carry a non-null array; otherwise the table keeps its previous rows.
     */
    void setValues(DocumentProperties values) {
        mValues = values;
        labelName.setText(mValues.getName());
        labelProject.setText(getLabelProjectText(mValues.getProject(), mValues.getFragments()));
        editDescription.setText(mValues.getDescription());
        labelCreatedBy.setText(formatUser(values.getCreatedBy()));
        labelCreationDate.setText(formatDate(values.getCreatedOn()));
        labelModifiedBy.setText(formatUser(values.getChangedBy()));
        labelModifiedOn.setText(formatDate(values.getChangedOn()));
        labelPrintedBy.setText(formatUser(values.getPrintedBy()));
        labelPrintedOn.setText(formatDate(values.getPrintedOn()));
        labelLockedBy.setText(formatUser(values.getLockedBy()));
        labelLockedOn.setText(formatDate(values.getLockedOn()));
        PrintoutInfo[] printoutInfo = values.getPrintoutInfo();
        if (printoutInfo != null) {
            mPrintInfoTableModel.setRoot(printoutInfo);
            // Expands each printout through the path [root array, printout], so its key values and
            // any cached split states show without a click.
            for (PrintoutInfo p : printoutInfo) {
                mPrintInfoTable.getTree().expandPath(
                    new TreePath(new Object[] {printoutInfo, p}));
            }
        }
        // Must come after editDescription.setText, which has just set the flag through the
        // document listener.
        mChanged = false;

        // Disabled explicitly, because replacing the root does not run the selection listener that
        // normally updates the buttons.
        getShowOmsStateButton().setEnabled(false);
        getOmsCancelButton().setEnabled(false);
    }

    /**
     * With project P and a non-empty fragment string F, the result is "P [F]"; with an empty
     * fragment string it is just P.
     */
    private String getLabelProjectText(String project, List<String> fragments) {
        String fragmentsFormatted = ProjectFragmentUtils.getFragments(fragments);
        if (fragmentsFormatted.equals("")) {
            return project;
        }
        return MessageFormat.format("{0} [{1}]", project, fragmentsFormatted);
    }

    /**
     * Never blocks closing. It copies the description back only after an edit and only when
     * setValues has supplied a target.
     */
    public boolean closePanel() {
        if (mChanged && mValues != null) {
            mValues.setDescription(editDescription.getText());
        }
        return true;
    }

    /**
     * Wraps the table header's original renderer so that header text is localized when painted,
     * while the column identifiers stay as they are.
     */
    private static class DelegateCellRenderer implements TableCellRenderer {
        private final Localizator mLocalizator;

        private final TableCellRenderer mOriginal;

        public DelegateCellRenderer(Localizator localizator, TableCellRenderer original) {
            mLocalizator = localizator;
            mOriginal = original;
        }

        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            // The header value, which is the column identifier such as "Timestamp", is prefixed
            // with "DocumentPropertiesDialog" to form the resource key.
            value = mLocalizator.getString("DocumentPropertiesDialog" + value);
            Component result = mOriginal.getTableCellRendererComponent(table, value, isSelected,
                hasFocus, row, column);
            // Original header renderers may center their labels; forcing LEFT aligns the headers
            // with the cell text.
            if (result instanceof JLabel) {
                ((JLabel) result).setHorizontalAlignment(JLabel.LEFT);
            }
            return result;
        }
    }

    /**
     * Sets every caption, the date pattern, the not-available text, the border title, the button
     * titles and the table headers from the localizator; it relies on the constructor having
     * created all of these components.
     */
    public void localize(Localizator localizator) {
        labelNameCaption.setText(localizator.getString("DocumentPropertiesDialogDOCUMENT_NAME_CAPTION"));

        if (localizator instanceof SwingLocalizator) {
            ((SwingLocalizator) localizator).setupLabel(
                "DocumentPropertiesDialogDESCRIPTION_CAPTION", labelDescriptionCaption);
            // Ties the caption to the description field, so that focus moves to the field when the
            // label's mnemonic is used.
            labelDescriptionCaption.setLabelFor(editDescription);
        }
        else {
            labelDescriptionCaption.setText(localizator.getString("DocumentPropertiesDialogDESCRIPTION_CAPTION"));
        }
        labelProjectCaption.setText(localizator.getString("DocumentPropertiesDialogPROJECT_CAPTION"));
        labelCreatedByCaption.setText(localizator.getString("DocumentPropertiesDialogCREATED_BY_CAPTION"));
        labelCreationDateCaption.setText(localizator.getString("DocumentPropertiesDialogCREATED_ON_CAPTION"));
        labelModifiedByCaption.setText(localizator.getString("DocumentPropertiesDialogCHANGED_BY_CAPTION"));
        labelModifiedOnCaption.setText(localizator.getString("DocumentPropertiesDialogCHANGED_ON_CAPTION"));
        labelModifiedByCaption.setText(localizator.getString("DocumentPropertiesDialogCHANGED_BY_CAPTION"));
        labelPrintedOnCaption.setText(localizator.getString("DocumentPropertiesDialogPRINTED_ON_CAPTION"));
        labelPrintedByCaption.setText(localizator.getString("DocumentPropertiesDialogPRINTED_BY_CAPTION"));
        labelLockedOnCaption.setText(localizator.getString("DocumentPropertiesDialogLOCKED_ON_CAPTION"));
        labelLockedByCaption.setText(localizator.getString("DocumentPropertiesDialogLOCKED_BY_CAPTION"));
        // The date pattern itself is a localized string; SimpleDateFormat throws
        // IllegalArgumentException if that pattern is malformed.
        mDateFormat = new SimpleDateFormat(
            localizator.getString("DocumentPropertiesDialogDATE_TIME_FORMAT"));
        mNotAvailable = localizator.getString("DocumentPropertiesDialogNOT_AVAILABLE");
        mPrintoutTitle.setTitle(localizator.getString("DocumentPropertiesDialogPRINTOUTS_TITLE"));
        SwingLocalizator.setButtonTitle(
            localizator.getString("DocumentPropertiesDialogCANCEL_OMS_DOCUMENT"),
            getOmsCancelButton());
        SwingLocalizator.setButtonTitle(
            localizator.getString("DocumentPropertiesDialogSHOW_OMS_STATE"),
            getShowOmsStateButton());
        // Without a default header renderer the identifiers in the static array are renamed in
        // place; otherwise the renderer is wrapped and the identifiers keep their original names.
        TableCellRenderer headerRenderer = mPrintInfoTable.getTableHeader().getDefaultRenderer();
        if (headerRenderer == null) {
            for (int i = 0; i < PRINT_INFO_COLUMN_NAMES.length; i++) {
                TableColumn column = mPrintInfoTable.getColumn(PRINT_INFO_COLUMN_NAMES[i]);
                PRINT_INFO_COLUMN_NAMES[i] = localizator.getString("DocumentPropertiesDialog"
                    + PRINT_INFO_COLUMN_NAMES[i]);
                column.setHeaderValue(PRINT_INFO_COLUMN_NAMES[i]);
            }
        }
        else {
            mPrintInfoTable.getTableHeader().setDefaultRenderer(
                new DelegateCellRenderer(localizator, headerRenderer));
        }
    }

    /**
     * Read-only mode only disables the description field, which is the only input that can set
     * mChanged.
     */
    public void setReadOnly(boolean readOnly) {
        editDescription.setEnabled(!readOnly);
    }

    public void setDialogConfiguration(DialogConfiguration configuration) {
    }

    /**
     * Each column gets the saved width when the saved array reaches its index, otherwise the
     * default width. For example, saved [80, 100] sets the first two columns to 80 and 100 and
     * leaves the rest at their defaults, and non-positive widths are skipped.
     */
    void applyOptions(DocumentPropertiesDialogOptions options) {
        int[] columnWidths = options.getPrintoutColumnWidths();
        if (columnWidths != null) {
            for (int i = 0; i < PRINT_INFO_COLUMN_NAMES.length; i++) {
                TableColumn col = mPrintInfoTable.getColumn(PRINT_INFO_COLUMN_NAMES[i]);
                int colWidth;
                if (i < columnWidths.length) {
                    colWidth = columnWidths[i];
                }
                else {
                    colWidth = PRINT_INFO_COLUMN_WIDTHS[i];
                }
                if (colWidth > 0) {
                    col.setWidth(colWidth);
                    col.setPreferredWidth(colWidth);
                }
            }
        }
    }

    /**
     * Saves the current width of every column, the computed last column included, in the order of
     * the names array.
     */
    void updateOptions(DocumentPropertiesDialogOptions options) {
        int[] columnWidths = new int[PRINT_INFO_COLUMN_NAMES.length];
        for (int i = 0; i < columnWidths.length; i++) {
            TableColumn col = mPrintInfoTable.getColumn(PRINT_INFO_COLUMN_NAMES[i]);
            columnWidths[i] = col.getWidth();
        }
        options.setPrintoutColumnWidths(columnWidths);
    }

    // The last column takes the remaining width of the scroll pane, at least 120 pixels
    private void updateValueColumnWidth(JScrollPane tableScroll) {
        // Example: widths 70, 90, 120, 70 and a default 75 for Value give 425 plus 5, so 430; a
        // 700-pixel pane with a 15-pixel scroll bar leaves 255, while a 500-pixel pane would leave
        // 70, which is raised to 120.
        int totalWidth = 0;
        for (int i = 0; i < PRINT_INFO_COLUMN_NAMES.length - 1; i++) {
            TableColumn column = mPrintInfoTable.getColumn(PRINT_INFO_COLUMN_NAMES[i]);
            // Each column adds one pixel on top of its own width.
            totalWidth += column.getWidth() + 1;
        }
        TableColumn lastColumn = mPrintInfoTable.getColumn(
            PRINT_INFO_COLUMN_NAMES[PRINT_INFO_COLUMN_NAMES.length - 1]);
        int remaining = tableScroll.getWidth() - totalWidth;
        if (tableScroll.getVerticalScrollBar().isVisible()) {
            remaining -= tableScroll.getVerticalScrollBar().getWidth();
        }
        remaining = Math.max(remaining, 120);
        lastColumn.setWidth(remaining);
        lastColumn.setPreferredWidth(remaining);
    }

    /**
     * Renders only the tree column: printouts show their destination next to the printer icon, and
     * every other node renders empty because its data appear in the other columns.
     */
    private static class PrintInfoTreeRenderer extends DefaultTreeCellRenderer {

        PrintInfoTreeRenderer() {
            super();
            setOpenIcon(SwingUtil.getIcon("dialog/resource/printremote.gif"));
            // The same icon is used open and closed, so a printout looks the same whether or not
            // it is expanded.
            setClosedIcon(getOpenIcon());
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
                boolean expanded, boolean leaf, int row, boolean focus) {
            if (value instanceof PrintoutInfo) {
                value = ((PrintoutInfo) value).getDestination();
                // The leaf icon changes on each call, so a printout without children still shows
                // the printer icon.
                setLeafIcon(getOpenIcon());
            }
            else {
                value = "";
                setLeafIcon(null);
            }
            // Passes false for focus, which matches the table renderers and suppresses the focus
            // border.
            return super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, false);
        }
    }

    /**
     * The tree root is the PrintoutInfo array itself. A printout's first key value is shown in the
     * printout's own row, and its remaining key values become children. OmsStates fetched through
     * addOmsState are cached by InputId and add split-state children.
     */
    private static class PrintInfoTableModel extends AbstractTreeTableModel implements TreeTableModel {
        private PrintoutInfo[] mPrintInfo;

        public PrintInfoTableModel() {
            super(null);
        }

        /**
         * Cache of states fetched by the buttons, keyed by InputId; entries are only replaced,
         * never removed, and setRoot does not clear them.
         */
        private Map<String, OmsState> mOmsStates = new HashMap<String, OmsState>();

        public void setRoot(PrintoutInfo[] root) {
            mPrintInfo = root;
            // Notifies listeners that the whole tree, rooted at the new array, has changed.
            fireTreeStructureChanged(this, new Object[] {root}, null, null);
        }

        public Object getRoot() {
            return mPrintInfo;
        }

        public Object getChild(Object parent, int index) {
            if (parent instanceof PrintoutInfo[]) {
                return ((PrintoutInfo[]) parent)[index];
            }
            else if (parent instanceof PrintoutInfo) {
                PrintoutInfo pi = (PrintoutInfo) parent;
                int splitCount = 0;
                // Split states come first, then the remaining key values. Example: three key
                // values with InputId first and two cached splits give indices 0 and 1 for the
                // splits, while index 2 maps to get(2 + 1 - 2), which is get(1).
                if (INPUT_ID_KEY.equals(pi.get(0).getKey())) {
                    String inputId = pi.get(0).getValue();
                    OmsState omsState = getOmsState(inputId);
                    if (omsState != null) {
                        splitCount = omsState.getSplitStates().size();
                        if (index < splitCount) {
                            return omsState.getSplitStates().get(index);
                        }
                    }
                }
                // The first key value is shown in the printout's own row
                return pi.get(index + 1 - splitCount);
            }
            else if (parent instanceof PrintoutInfo.KeyValue) {
                PrintoutInfo.KeyValue kv = (PrintoutInfo.KeyValue) parent;
                // A key value holding an InputId with a cached state has the split states as its
                // children.
                if (INPUT_ID_KEY.equals(kv.getKey())) {
                    String inputId = kv.getValue();
                    OmsState omsState = getOmsState(inputId);
                    if (omsState != null) {
                        return omsState.getSplitStates().get(index);
                    }
                }
            }
            return null;
        }

        public int getChildCount(Object parent) {
            if (parent instanceof PrintoutInfo[]) {
                return ((PrintoutInfo[]) parent).length;
            }
            else if (parent instanceof PrintoutInfo) {
                PrintoutInfo pi = (PrintoutInfo) parent;
                if (pi.count() > 0 && INPUT_ID_KEY.equals(pi.get(0).getKey())) {
                    String inputId = pi.get(0).getValue();
                    OmsState omsState = getOmsState(inputId);
                    if (omsState != null) {
                        // Split count plus every key value except the first; for example, 2 splits
                        // and 3 key values give 4 children.
                        return omsState.getSplitStates().size() + pi.count() - 1;
                    }
                }
                // Without a cached state only the non-first key values are children, floored at 0
                // for a printout with no key values.
                return Math.max(pi.count() - 1, 0);
            }
            else if (parent instanceof PrintoutInfo.KeyValue) {
                PrintoutInfo.KeyValue kv = (PrintoutInfo.KeyValue) parent;
                if (INPUT_ID_KEY.equals(kv.getKey())) {
                    String inputId = kv.getValue();
                    OmsState omsState = getOmsState(inputId);
                    if (omsState != null) {
                        return omsState.getSplitStates().size();
                    }
                }
            }
            return 0;
        }

        public boolean isLeaf(Object node) {
            // Leaf status follows the child count, so a key value becomes expandable once a state
            // for its InputId is cached.
            if (getChildCount(node) == 0) {
                return true;
            }
            return false;
        }

        /**
         * Matches children by identity. A printout parent walks its children through getChild, so
         * cached split states count as well; any other parent gives -1.
         */
        public int getIndexOfChild(Object parent, Object child) {
            if (parent instanceof PrintoutInfo[]) {
                PrintoutInfo[] pp = (PrintoutInfo[]) parent;
                for (int i = 0; i < pp.length; i++) {
                    if (pp[i] == child) {
                        return i;
                    }
                }
            }
            else if (parent instanceof PrintoutInfo) {
                PrintoutInfo pi = (PrintoutInfo) parent;
                for (int i = 0; i < getChildCount(pi); i++) {
                    if (getChild(pi, i) == child) {
                        return i;
                    }
                }
                return -1;
            }
            return -1;
        }

        public int getColumnCount() {
            return PRINT_INFO_COLUMN_NAMES.length;
        }

        public String getColumnName(int column) {
            return PRINT_INFO_COLUMN_NAMES[column];
        }

        @Override
        public Class getColumnClass(int column) {
            return PRINT_INFO_COLUMN_TYPES[column];
        }

        /**
         * Dispatches on the column name; a column that has no value for the node type gives null,
         * which renders as an empty cell.
         */
        public Object getValueAt(Object node, int column) {
            String columnName = getColumnName(column);
            if (node instanceof PrintoutInfo) {
                PrintoutInfo pi = (PrintoutInfo) node;
                if ("Destination".equals(columnName)) {
                    return pi.getDestination();
                }
                if ("User".equals(columnName)) {
                    Principal user = pi.getUser();
                    return user == null ? "" : user.getName();
                }
                if ("Timestamp".equals(columnName)) {
                    return pi.getTimestamp();
                }
                if ("Key".equals(columnName)) {
                    if (pi.count() > 0) {
                        return pi.get(0).getKey();
                    }
                }
                if ("Value".equals(columnName)) {
                    if (pi.count() > 0) {
                        return pi.get(0).getValue();
                    }
                }
                if ("State".equals(columnName)) {
                    String key = pi.count() > 0 ? pi.get(0).getKey() : null;
                    if (INPUT_ID_KEY.equals(key)) {
                        String inputId = pi.get(0).getValue();
                        OmsState omsState = getOmsState(inputId);
                        if (omsState != null) {
                            // The printout row shows the overall input state only when its first
                            // key value is the InputId and a state for it is cached.
                            return omsState.getInputState();
                        }
                    }
                }
            }
            if (node instanceof PrintoutInfo.KeyValue) {
                PrintoutInfo.KeyValue k = (PrintoutInfo.KeyValue) node;
                if ("Key".equals(columnName)) {
                    return k.getKey();
                }
                if ("Value".equals(columnName)) {
                    return k.getValue();
                }
                if ("State".equals(columnName)) {
                    String key = k.getKey();
                    if (INPUT_ID_KEY.equals(key)) {
                        String inputId = k.getValue();
                        OmsState omsState = getOmsState(inputId);
                        if (omsState != null) {
                            return omsState.getInputState();
                        }
                    }
                }
            }
            if (node instanceof OmsSplitState) {
                OmsSplitState state = (OmsSplitState) node;
                if ("Key".equals(columnName)) {
                    // Split rows have no key value of their own, so a fixed label names the value
                    // shown next to it.
                    return "SplitId";
                }
                if ("Value".equals(columnName)) {
                    return state.getSplitId();
                }
                if ("State".equals(columnName)) {
                    return state.getSplitState();
                }
            }
            return null;
        }

        /**
         * The tree table is display-only, so setValueAt below is never reached through editing.
         */
        public boolean isCellEditable(Object node, int column) {
            return false;
        }

        public void setValueAt(Object aValue, Object node, int column) {
        }

        /**
         * Null and empty ids never match, and only states stored by addOmsState are found.
         */
        private OmsState getOmsState(String inputId) {
            if (inputId != null && !"".equals(inputId)) {
                if (mOmsStates.containsKey(inputId)) {
                    return mOmsStates.get(inputId);
                }
            }
            return null;
        }

        /**
         * Caches the state, replacing any earlier one for the same id, then fires inserted and
         * structure-changed events at the selected path so the rows below it are rebuilt with the
         * split children.
         */
        public void addOmsState(String inputId, OmsState state, Object[] path) {
            mOmsStates.put(inputId, state);
            fireTreeNodesInserted(this, path, null, null);
            fireTreeStructureChanged(this, path, null, state.getSplitStates().toArray());
        }
    }
}
