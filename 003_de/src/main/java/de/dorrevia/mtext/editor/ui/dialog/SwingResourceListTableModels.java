/*
 * Supplies the table model and column model that a Swing table uses to show a resource info list,
 * one row per list entry, with name or title, path and description columns. The constructor asks
 * the list to sort itself once before storing it. Both models are built lazily, cached and reused,
 * and all cells are drawn by one shared renderer that paints separator entries as a plain filled
 * label. After setResourceList, callers must call fireListChanged so that a table already bound to
 * the table model reloads its rows. setShowPathColumnHidden reads the cached column model, so
 * getColumnModel with titles must have run first.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.model.IResourceInfo;
import de.dorrevia.mtext.editor.model.IResourceInfoList;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;

import java.awt.Component;
import java.awt.SystemColor;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

class SwingResourceListTableModels {
    /** The list of all available resources that can be displayed in the list. */
    private IResourceInfoList mResourceList;

    /**
     * The column model for the table.
     */
    private TableColumnModel mColumnModel;

    /**
     * The table model for the table.
     */
    private TableModel mTableModel;

    SwingResourceListTableModels(IResourceInfoList resourceList) {
        // Sorting happens before the list is stored, so every row index used by the models refers
        // to the sorted order.
        resourceList.sort(1, true, 
                          UI.getInstance().getLocale());
        mResourceList = resourceList;
    }

    /**
     * Return the table column model.
     * 
     * @param nameColumnTitle the column title of the first column
     * @param pathColumnTitle the column title of the second column
     * @param descriptionColumnTitle the column title of the third column
     * @return the table column model
     */
    TableColumnModel getColumnModel(String nameColumnTitle, String pathColumnTitle, String descriptionColumnTitle) {
        // Only the first call builds the model; later calls return the cached model and ignore the
        // titles passed in.
        if (mColumnModel == null) {
            mColumnModel = new DefaultTableColumnModel();
            TableColumn nameColumn = new TableColumn(); 
            nameColumn.setHeaderValue(new JLabel(nameColumnTitle));
            // Model indexes 0, 1 and 2 select the name, path and description cases in getValueAt.
            nameColumn.setModelIndex(0);
            nameColumn.setPreferredWidth(150);
            nameColumn.setWidth(150);
            // A single renderer instance serves all three columns, so its separator label is
            // shared across every cell.
            TableCellRenderer cellRenderer = new ResourceInfoRenderer();
            nameColumn.setCellRenderer(cellRenderer);
            mColumnModel.addColumn(nameColumn);

            TableColumn pathColumn = new TableColumn(); 
            pathColumn.setHeaderValue(new JLabel(pathColumnTitle));
            pathColumn.setModelIndex(1);
            pathColumn.setCellRenderer(cellRenderer);
            mColumnModel.addColumn(pathColumn);

            TableColumn descriptionColumn = new TableColumn(); 
            descriptionColumn.setHeaderValue(new JLabel(descriptionColumnTitle));
            descriptionColumn.setModelIndex(2);
            descriptionColumn.setCellRenderer(cellRenderer);
            mColumnModel.addColumn(descriptionColumn);
        }
        return mColumnModel;
    }

    TableColumnModel getColumnModel() {
        return mColumnModel;
    }

    private class ResourceInfoRenderer extends DefaultTableCellRenderer {
        private final JLabel mSeparator;
        
        ResourceInfoRenderer() {
            mSeparator = new JLabel();
            mSeparator.setText("");
            mSeparator.setOpaque(true);
            mSeparator.setBorder(new EmptyBorder(0, 0, 0, 0));
        }
        
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            // The table's row index is looked up directly in the list, so table rows must follow
            // list order.
            IResourceInfo info = mResourceList.getInfo(row);
            if (info.isSeparator()) {
                // A selected separator takes the selection color, and an unselected one is filled
                // with the shadow color; because every column uses this renderer, the fill runs
                // across the whole row.
                if (isSelected) {
                    mSeparator.setBackground(table.getSelectionBackground());
                } else {
                    mSeparator.setBackground(SystemColor.controlShadow);
                }
                return mSeparator;
            }
            // Entries that are not separators are drawn as normal text cells.
            return super.getTableCellRendererComponent(table, value, isSelected,
                                                        hasFocus, row, column);
        }
        
    }

    /**
     * Return the table model.
     * 
     * @return the table model
     */
    TableModel getTableModel() {
        if (mTableModel == null) {
            mTableModel = new ResourceListTableModel();
        }
        return mTableModel;
    }

    /**
     * Notify the table model that the list has changed completely.
     */
    void fireListChanged() {
        if (mTableModel != null) {
            ((ResourceListTableModel)mTableModel).fireTableDataChanged();
        }
    }

    /**
     * The table or list model.
     */
    class ResourceListTableModel extends AbstractTableModel implements TableModel {
        private static final long serialVersionUID = -5849397033805948576L;

        /**
         * The fixed count of 3 matches the three columns that getColumnModel builds.
         */
        public int getColumnCount() {
            return 3;
        }

        public int getRowCount() {
            return mResourceList.getCount();
        }

        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }

        public Class getColumnClass(int columnIndex) {
            return String.class;
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            IResourceInfo info = mResourceList.getInfo(rowIndex);
            if (info != null) {
                switch (columnIndex) {
                    case 0:
                        String title = info.getTitle();
                        // An entry whose title is null or empty, such as "", shows its resource
                        // name instead.
                        return (title == null || title.length() == 0 ? info.getResourceName() : title);
                    case 1:
                        return info.getPath();
                    case 2:
                        return info.getDescription();
                    // Returns the reference flag as a Boolean, although getColumnClass reports
                    // String for every column.
                    case 3:
                        return (info.isFromReference() ? Boolean.TRUE : Boolean.FALSE);
                }
            }
            // A null entry, or any column index outside 0 to 3, yields an empty string.
            return "";
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        }

        @Override
        public String getColumnName(int columnIndex) {
            switch (columnIndex) {
                case 0:
                    // With the column model from getColumnModel, the header shows the JLabel
                    // header values, so these names apply only where this model's own column names
                    // are read.
                    return "Name";
                case 1:
                    return "Path";
                case 2:
                    return "Description";
            }
            return "";
        }

        /**
         * Return the resource name at the specified list or table position.
         * 
         * @param rowIndex the position to return
         * @return the resource name
         */
        DocumentName getResourceName(int rowIndex) {
            IResourceInfo info = mResourceList.getInfo(rowIndex);
            FolderName folder;
            try {
                // If the path is not a valid folder path, the name is built against
                // FolderName.EMPTY instead of failing.
                folder = FolderName.fromResourcePath(info.getPath());
            } catch (InvalidFolderNameException e) {
                folder = FolderName.EMPTY;
            }
            return new DocumentName(folder, info.getResourceName());
        }

    }

    IResourceInfoList getResourceList() {
        return mResourceList;
    }

    void setResourceList(IResourceInfoList resourceList) {
        // Replacing the list does not notify a bound table; fireListChanged does that.
        mResourceList = resourceList;
    }

    public void setShowPathColumnHidden() {
        // Removes the view column at position 1, which is the path column while no columns have
        // been reordered. The model still serves index 1.
        getColumnModel().removeColumn(getColumnModel().getColumn(1));
    }

}
