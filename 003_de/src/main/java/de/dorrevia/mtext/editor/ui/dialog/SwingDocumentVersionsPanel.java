/*
 * Shows the versions of one document in a three-column table (author, date, description), with a
 * versioning checkbox below it and a right-click menu to preview one version or compare two.
 * setVersions supplies the name, properties and version array that the table model, checkbox
 * listener and menu actions all read. Before that call the table reports no rows, but the checkbox
 * and menu listeners already dereference the properties. Preview and diff pass the chosen versions
 * to the IDocumentVersionListCallback. Column widths go to and from either of two option types
 * through matching overloads. Read-only state exists only as the checkbox's enabled flag.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.api.DocumentType;
import de.dorrevia.mtext.api.DocumentVersion;
import de.dorrevia.mtext.editor.ui.SwingLocalizator;
import de.dorrevia.mtext.editor.ui.dialog.resource.DialogResources;
import de.dorrevia.mtext.resource.DocumentName;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.security.Principal;
import java.sql.Timestamp;
import java.text.DateFormat;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class SwingDocumentVersionsPanel extends JPanel implements
        DialogResources.DocumentPropertiesDialogStrings {

    /**
     * Column indices shared by the table model and the width methods; they must match the order of
     * the column names set in initDialog.
     */
    private static final int AUTHOR_COLUMN = 0;
    private static final int DATE_COLUMN = 1;
    private static final int DESCRIPTION_COLUMN = 2;

    private JTable mVersionListTable;
    private DocumentVersion[] mVersions;
    private DocumentName mDocumentName;
    private DocumentProperties mProperties;
    private final IDocumentVersionListCallback mCallback;
    private JPanel mVersioningPanel;
    private JCheckBox mVersioningCheckbox;

    public SwingDocumentVersionsPanel(SwingLocalizator localizator,
            IDocumentVersionListCallback callback) {
        super();
        // Runs before mCallback is assigned, which works because the callback is read only later,
        // inside the action handlers.
        initDialog(localizator);
        mCallback = callback;
    }

    /**
     * This method initializes this
     */
    private void initDialog(SwingLocalizator localizator) {
        this.setLayout(new BorderLayout());
        JTable versionListTable = getVersionListTable();
        JScrollPane scroll = new JScrollPane(versionListTable);
        this.add(scroll, BorderLayout.CENTER);
        this.add(getVersioningPanel(), BorderLayout.SOUTH);
        // The popup listener is attached to the table itself, so right-clicks on the empty scroll
        // area below the rows open nothing.
        versionListTable.addMouseListener(new PopupMenuMouseListener(
                createVersionListPopupMenu(localizator)));

        DocumentVersionTableModel model =
                (DocumentVersionTableModel) versionListTable.getModel();
        // Names are given in the order author, date, description to match the column constants.
        model.setColumnNames(new String[] {
                localizator.getString("DocumentPropertiesDialogVERSION_COLUMN_AUTHOR"),
                localizator.getString("DocumentPropertiesDialogVERSION_COLUMN_DATE"),
                localizator.getString("DocumentPropertiesDialogVERSION_COLUMN_DESCRIPTION") });
        getVersioningCheckbox().setText(
                localizator
                        .getString("DocumentPropertiesDialogVERSION_CHECKBOX_CAPTION"));
    }

    private JPanel getVersioningPanel() {
        if (mVersioningPanel == null) {
            mVersioningPanel = new JPanel();
            mVersioningPanel.setLayout(new GridLayout());
            mVersioningPanel.add(getVersioningCheckbox());
        }
        return mVersioningPanel;
    }

    private JCheckBox getVersioningCheckbox() {
        if (mVersioningCheckbox == null) {
            mVersioningCheckbox = new JCheckBox();
            mVersioningCheckbox.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Writes straight into the shared DocumentProperties, so the change takes
                    // effect at once and does not wait for OK.
                    mProperties.setVersioning(mVersioningCheckbox.isSelected());
                }

            });
        }
        return mVersioningCheckbox;
    }

    private JPopupMenu createVersionListPopupMenu(SwingLocalizator localizator) {
        JPopupMenu result = new JPopupMenu();
        final AbstractAction previewAction = createPreviewAction(localizator);
        result.add(previewAction);
        final AbstractAction diffAction = createDiffAction(localizator);
        final JMenuItem diffMenuItem = result.add(diffAction);

        result.addPopupMenuListener(new PopupMenuListener() {

            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                // Enabled states are recomputed each time the menu opens. For example, one
                // selected row enables only Preview, two rows of a non-TONIC document enable only
                // Diff, and three rows enable neither.
                int selectedCount = getVersionListTable().getSelectedRowCount();
                previewAction.setEnabled(selectedCount == 1);

                boolean isTonic =
                        DocumentType.TONIC.equals(mProperties.getDocumentType());

                diffAction.setEnabled(!isTonic && selectedCount == 2);
                // Nothing in this class makes the item visible again, so after a TONIC document
                // has hidden it, it stays hidden for this menu.
                if (isTonic) {
                    // Toni-Versionen können nicht mit "diff" verglichen werden
                    diffMenuItem.setVisible(false);
                }
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }

        });
        return result;
    }

    private JTable getVersionListTable() {
        if (mVersionListTable == null) {
            mVersionListTable = new JTable();
            // The model is an inner class that reads mVersions directly, so it only needs a change
            // notification when the array is replaced.
            mVersionListTable.setModel(new DocumentVersionTableModel());
            // Registered for Object.class; it turns principals and timestamps into text before
            // they are displayed.
            mVersionListTable
                    .setDefaultRenderer(Object.class,
                            new DocumentVersionTableCellRenderer());
            mVersionListTable.getTableHeader().setVisible(true);
            // Only the last column, the description, absorbs width changes when the table is
            // resized.
            mVersionListTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
            mVersionListTable.setShowGrid(false);
        }
        return mVersionListTable;
    }

    public void setVersions(DocumentName documentName,
            DocumentProperties properties, DocumentVersion[] versions) {
        mDocumentName = documentName;
        mVersions = versions;
        mProperties = properties;
        // setSelected fires no ActionEvent, so this does not write back into the properties
        // through the listener.
        getVersioningCheckbox().setSelected(properties.isVersioning());
        ((AbstractTableModel) getVersionListTable().getModel())
                .fireTableDataChanged();
    }

    private AbstractAction createPreviewAction(SwingLocalizator localizator) {
        AbstractAction result = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int row = getVersionListTable().getSelectedRow();
                // getSelectedRow gives -1 when nothing is selected. No sorter is installed, so the
                // view row is also the index into mVersions.
                if (row > -1) {
                    mCallback.showPreview(mDocumentName, mVersions[row]);
                }
            }
        };
        localizator.setupAction("DocumentPropertiesDialogac_PREVIEW_VERSION",
                result);
        return result;
    }

    private AbstractAction createDiffAction(SwingLocalizator localizator) {
        AbstractAction result = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int[] rows = getVersionListTable().getSelectedRows();
                // The action runs only with exactly two selected rows, the same condition used to
                // enable it.
                if (rows.length == 2) {
                    DocumentVersion versionNew = mVersions[rows[0]];
                    DocumentVersion versionOld = mVersions[rows[1]];
                    // Orders by version id, not by selection. For example, rows holding ids 7 and
                    // 5 give old = 5 and new = 7.
                    if (versionNew.getVersionId() < versionOld.getVersionId()) {
                        versionNew = mVersions[rows[1]];
                        versionOld = mVersions[rows[0]];
                    }
                    mCallback.showDiff(mDocumentName, versionOld, versionNew);
                }
            }
        };
        localizator.setupAction("DocumentPropertiesDialogac_DIFF_VERSION",
                result);
        return result;
    }

    private static class DocumentVersionTableCellRenderer extends
            DefaultTableCellRenderer implements TableCellRenderer {
        @Override
        protected void setValue(Object value) {
            // The two checks are independent: a Principal shows its name, and a Timestamp is
            // formatted with medium date and time styles in the default locale.
            if (value instanceof Principal) {
                value = ((Principal) value).getName();
            }
            if (value instanceof Timestamp) {
                DateFormat fmt =
                        DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                                DateFormat.MEDIUM);
                value = fmt.format(value);
            }
            super.setValue(value);
        }
    }

    private class DocumentVersionTableModel extends LocalizableTableModel
            implements TableModel {

        @Override
        public int getRowCount() {
            // Reports zero rows until setVersions has supplied an array, so getValueAt is never
            // asked for a row before then.
            return mVersions == null ? 0 : mVersions.length;
        }

        @Override
        public int getColumnCount() {
            return 3;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // JTable asks only for rows below getRowCount, so rowIndex stays inside the array.
            DocumentVersion version = mVersions[rowIndex];
            switch (columnIndex) {
            case AUTHOR_COLUMN:
                return version.getCreationPrincipal();
            case DATE_COLUMN:
                return version.getCreationTimestamp();
            case DESCRIPTION_COLUMN:
                return version.getDescription();
            default:
                return null;
            }
        }
    }

    /**
     * Applies the three stored widths in author, date, description order; the overload below does
     * the same for the versions dialog's options.
     */
    void applyOptions(DocumentPropertiesDialogOptions options) {
        TableColumnModel columnModel =
                getVersionListTable().getColumnModel();
        setColumnWidth(columnModel, options.getVersionAuthorColumnWidth(),
                AUTHOR_COLUMN);
        setColumnWidth(columnModel, options.getVersionDateColumnWidth(),
                DATE_COLUMN);
        setColumnWidth(columnModel,
                options.getVersionDescriptionColumnWidth(), DESCRIPTION_COLUMN);
    }

    void applyOptions(DocumentVersionsDialogOptions options) {
        TableColumnModel columnModel =
                getVersionListTable().getColumnModel();
        setColumnWidth(columnModel, options.getVersionAuthorColumnWidth(),
                AUTHOR_COLUMN);
        setColumnWidth(columnModel, options.getVersionDateColumnWidth(),
                DATE_COLUMN);
        setColumnWidth(columnModel,
                options.getVersionDescriptionColumnWidth(), DESCRIPTION_COLUMN);
    }

    /**
     * setzt die Spaltenbreite der TableView
     * 
     * @param columnModel Spaltenmodell der TableView
     * @param width gewünschte Breite
     * @param col entsprechende Spalte
     */
    private void setColumnWidth(TableColumnModel columnModel, int width,
            int col) {
        // Sets both values: the preferred width guides later layouts, while setWidth changes the
        // current width at once.
        columnModel.getColumn(col).setPreferredWidth(width);
        columnModel.getColumn(col).setWidth(width);
    }

    /**
     * Stores the widths the columns have now, including any the user dragged, in the properties
     * dialog's options.
     */
    void updateOptions(DocumentPropertiesDialogOptions options) {
        TableColumnModel columnModel =
                getVersionListTable().getColumnModel();

        options.setVersionAuthorColumnWidth(columnModel
                .getColumn(AUTHOR_COLUMN).getWidth());
        options.setVersionDateColumnWidth(columnModel.getColumn(DATE_COLUMN)
                .getWidth());
        options.setVersionDescriptionColumnWidth(columnModel.getColumn(
                DESCRIPTION_COLUMN).getWidth());
    }

    /**
     * Same as the overload above, but for the versions dialog's options that saveOptions writes
     * back.
     */
    void updateOptions(DocumentVersionsDialogOptions options) {
        TableColumnModel columnModel =
                getVersionListTable().getColumnModel();

        options.setVersionAuthorColumnWidth(columnModel
                .getColumn(AUTHOR_COLUMN).getWidth());
        options.setVersionDateColumnWidth(columnModel.getColumn(DATE_COLUMN)
                .getWidth());
        options.setVersionDescriptionColumnWidth(columnModel.getColumn(
                DESCRIPTION_COLUMN).getWidth());
    }

    private static class PopupMenuMouseListener extends MouseAdapter {
        private final JPopupMenu mMenu;

        PopupMenuMouseListener(JPopupMenu menu) {
            mMenu = menu;
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.awt.event.MouseAdapter#mouseReleased(java.awt.event.MouseEvent)
         */
        @Override
        public void mouseReleased(MouseEvent e) {
            if (e.isPopupTrigger()) {
                // Shows the menu at the mouse position relative to the clicked component, then
                // consumes the event.
                mMenu.show(e.getComponent(), e.getX(), e.getY());
                e.consume();
            }
        }

    }

    /**
     * Sperrt die Versionierungs-Checkbox, wenn der Parameter "true" ist,
     * sonst wird sie freigegeben.
     */
    void setReadOnly(boolean readOnly) {
        // The checkbox's enabled flag is the only record of read-only mode, and isReadOnly reads
        // it back.
        getVersioningCheckbox().setEnabled(!readOnly);
    }

    /**
     * @return liefert "true", wenn das Vollziehen von Veraenderungen nicht
     *         moeglich ist.
     */
    public boolean isReadOnly() {
        return !getVersioningCheckbox().isEnabled();
    }
}
