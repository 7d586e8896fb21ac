package de.dorrevia.mtext.util.gui;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.TreePath;

/**
 * Presents a TreeTableModel as a table model: the table rows are the rows the tree shows now, so
 * expanding or collapsing a node changes the table.
 */
public class TreeTableModelAdapter extends AbstractTableModel {
  private final TreeTableModel mTreeTableModel;

  private final JTree mTree;

  public TreeTableModelAdapter(TreeTableModel treeTableModel, JTree tree) {
    mTreeTableModel = treeTableModel;
    mTree = tree;
    tree.addTreeExpansionListener(new TreeExpansionListener() {
      public void treeExpanded(TreeExpansionEvent event) {
        fireTableDataChanged();
      }

      public void treeCollapsed(TreeExpansionEvent event) {
        fireTableDataChanged();
      }
    });
  }

  public int getColumnCount() {
    return mTreeTableModel.getColumnCount();
  }

  public String getColumnName(int column) {
    return mTreeTableModel.getColumnName(column);
  }

  public Class getColumnClass(int column) {
    return mTreeTableModel.getColumnClass(column);
  }

  public int getRowCount() {
    return mTree.getRowCount();
  }

  /**
   * The tree node shown in the given row.
   */
  protected Object nodeForRow(int row) {
    TreePath treePath = mTree.getPathForRow(row);
    return treePath.getLastPathComponent();
  }

  public Object getValueAt(int row, int column) {
    return mTreeTableModel.getValueAt(nodeForRow(row), column);
  }

  public boolean isCellEditable(int row, int column) {
    return mTreeTableModel.isCellEditable(nodeForRow(row), column);
  }

  public void setValueAt(Object value, int row, int column) {
    mTreeTableModel.setValueAt(value, nodeForRow(row), column);
  }
}
