/*
 * Displays CUA entries as a read-only five-column table whose model is wrapped in a
 * SwingCuaInfoTableSorter, with localized column headers and the table header handed to the
 * sorter. getInfoTable creates the table lazily. setupTable and setData both reach the underlying
 * DefaultTableModel by casting the table model to the sorter and asking for its wrapped model, so
 * they depend on how getInfoTable builds it. setData replaces every row in one pass and keeps an
 * existing sort.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.ui.SwingLocalizator;
import de.dorrevia.mtext.editor.ui.dialog.resource.DialogResources;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableModel;

/**
 * Wird nur innerhalb des SwingCuaInfoDialog eingesetzt
 */
public class SwingCuaInfoPanel extends JPanel implements DialogResources.CuaInfoDialogStrings {
    
    private static final long serialVersionUID = -89154150409897830L;
    /**
     * Must match the five header strings in setupTable and the five values per row added in
     * setData.
     */
    private static final int COLUMN_COUNT = 5;
    
    private JTable mCuaInfoTable;
    private JScrollPane mCuaInfoScrollPane;
    
    private SwingLocalizator mLocalizator;

    // Construction
    
    /**
     * This is the default constructor
     */
    public SwingCuaInfoPanel() {
        super();
        initialize();
    }

    // Private Methods
    
    /**
     * This method initializes this
     */
    private void initialize() {
        // Set first, because setupTable reads the header texts through it.
        mLocalizator = SwingLocalizator.getLocalizator(DialogResources.class.getName());
        setLayout(new BorderLayout());
        add(getInfoTable().getTableHeader(), BorderLayout.NORTH);
        add(getInfoTableScrollPane(), BorderLayout.CENTER);
        setupTable();
    }
    
    private void setupTable() {
        JTable table = getInfoTable();
        // This cast only works because getInfoTable installs a SwingCuaInfoTableSorter as the
        // table model.
        SwingCuaInfoTableSorter sorter = (SwingCuaInfoTableSorter)table.getModel();
        DefaultTableModel model = (DefaultTableModel)sorter.getTableModel();
        model.setColumnCount(COLUMN_COUNT);
        model.setColumnIdentifiers(new String[] {
                                            mLocalizator.getString("CuaInfoDialogCOLUMN_HDR_NAME"),
                                            mLocalizator.getString("CuaInfoDialogCOLUMN_HDR_LABEL"),
                                            mLocalizator.getString("CuaInfoDialogCOLUMN_HDR_EXTRA_PARAM"),
                                            mLocalizator.getString("CuaInfoDialogCOLUMN_HDR_MTEXT_COMMAND"),
                                            mLocalizator.getString("CuaInfoDialogCOLUMN_HDR_VISIBLE") });
        // Fixes the preferred header height at 20 pixels.
        table.getTableHeader().setPreferredSize(new Dimension(0, 20));
        model.fireTableStructureChanged();
    }

    private JScrollPane getInfoTableScrollPane() {
        if (mCuaInfoScrollPane == null) {
            mCuaInfoScrollPane = new JScrollPane(getInfoTable());
            // The scroll pane itself never takes focus, so focus moves between the table and the
            // dialog's other controls without stopping on it.
            mCuaInfoScrollPane.setFocusable(false);
            mCuaInfoScrollPane.setRequestFocusEnabled(false);
        }
        return mCuaInfoScrollPane;
    }

    /**
     * This method initializes the info table
     */
    protected JTable getInfoTable() {
        if(mCuaInfoTable == null) {
            DefaultTableModel model =  new SwingCuaInfoTableModel();
            SwingCuaInfoTableSorter sorter = new SwingCuaInfoTableSorter(model);
            mCuaInfoTable = new SwingCuaInfoTable(sorter); 
            mCuaInfoTable.setRowSelectionAllowed(true);
            // Initial viewport of 640 by 480 pixels; this drives the preferred size the enclosing
            // dialog gets from pack.
            mCuaInfoTable.setPreferredScrollableViewportSize(new Dimension(640, 480));

            // Damit Tab-, Enter- und Escape-Taste fokusmäßig behandelt werden fehlt es noch die Tastatur-
            // abfragen zu belegen ...
            mCuaInfoTable.setFocusTraversalKeys(
                    KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS));

            // Und das gleiche nochmal für Shift & Tab
            mCuaInfoTable.setFocusTraversalKeys(
                    KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, getFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS));

            // Enter und Escape defaultmäßig ignorieren
            mCuaInfoTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("ENTER"), "none");
            // ENTER above and ESCAPE here are mapped to an action name with no entry in the action
            // map. This hides the table's own bindings for these keys, so they reach the dialog's
            // default button and its window-level Escape binding.
            mCuaInfoTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("ESCAPE"), "none");

            // Dem Tabellenkopf die Sortierung zuweisen.
            sorter.setTableHeader(mCuaInfoTable.getTableHeader());
        }
        return mCuaInfoTable;
    }
    
    // Public Methods
    public void setData(List data) {

        SwingCuaInfoTableSorter sorter = (SwingCuaInfoTableSorter)getInfoTable().getModel();
        DefaultTableModel model =  (DefaultTableModel)sorter.getTableModel();

        // -- Vor dem anlegen der neuen Datenzeilen in der Tabelle diese zunächst löschen --

        if (!sorter.isSorting()) {
            // Sets a sorting status on column 0, the name, only while the sorter reports no
            // sorting, so a sort already in place survives repeated setData calls.
            sorter.setSortingStatus(0, 1);
        }

        int count = model.getRowCount();
        // Removes row 0 count times, which empties the model even though indices shift after each
        // removal; with count 0 nothing is removed.
        for ( int i = count - 1; i >= 0; i--) {
            model.removeRow(0);
        }

        // -- Nun die Tabelle mit den neuen Daten belegen

        if (data != null) {
            // A null list leaves the table empty. Null elements are skipped, and any other element
            // must be a CuaInfoItem or the cast throws ClassCastException.
            Iterator iter = data.iterator();
            while (iter.hasNext()) {
                CuaInfoItem element = (CuaInfoItem)iter.next();
                if (element != null) {
                    // Builds the lookup key from the item name, e.g. name Save gives key
                    // CuaInfoDialogCUA_NAME_Save.
                    String cuaName = "CuaInfoDialogCUA_NAME_" + element.getName();
                    cuaName = mLocalizator.getString(cuaName);
                    
                    // A result that still starts with the key prefix counts as a missing
                    // translation, and the raw item name is shown instead.
                    if (cuaName.startsWith("CuaInfoDialog")) {
                        cuaName = element.getName();
                    }
                    
                    // Values follow the header order: name, label, extra parameter, command and
                    // the visible flag as a Boolean.
                    model.addRow(new Object[] { cuaName,
                            element.getLabel(),
                            element.getExtraParam(),
                            element.getMTextCommand(),
                            element.isVisible() });
                }
            }
        }
    }

}
