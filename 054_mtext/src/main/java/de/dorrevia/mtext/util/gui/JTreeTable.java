package de.dorrevia.mtext.util.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.AbstractCellEditor;
import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;

/**
 * A table which displays a tree in one of its columns.
 */
public class JTreeTable extends JTable {

  /**
   * The renderer used to display the tree nodes, a JTree.
   */
  public class TreeTableCellRenderer extends JTree
                                     implements TableCellRenderer {
    /**
     * The table row currently being rendered; paint shifts by it so that the single tree draws
     * just that row.
     */
    protected int visibleRow;

    public TreeTableCellRenderer(TreeModel model) {
      super(model);
    }

    public void setBounds(int x, int y, int w, int h) {
      // The tree is always as tall as the whole table and placed at y 0, so its rows line up with
      // the table rows.
      super.setBounds(x, 0, w, JTreeTable.this.getHeight());
    }

    public void paint(Graphics g) {
      // Shifts up by row times row height: row 3 at height 16 translates by -48, so row 3 lands in
      // the cell.
      g.translate(0, -visibleRow * getRowHeight());
      super.paint(g);
    }

    public Component getTableCellRendererComponent
      (JTable table, Object value, boolean isSelected,
       boolean hasFocus, int row, int column) {
      if (isSelected)
        setBackground(table.getSelectionBackground());
      else
        setBackground(table.getBackground());

      // The same tree serves every cell, so the row must be stored before it is painted.
      visibleRow = row;
      return this;
    }

    /**
     * These delegate only when the tree uses a DefaultTreeCellRenderer; otherwise setters do
     * nothing and getters return null.
     */
    public void setBackgroundNonSelectionColor(Color newColor) {
      TreeCellRenderer treeRenderer = getCellRenderer();
      if (treeRenderer instanceof DefaultTreeCellRenderer)
        ((DefaultTreeCellRenderer) treeRenderer).setBackgroundNonSelectionColor(
            newColor);
    }
    public void setLeafIcon(Icon newIcon) {
      TreeCellRenderer treeRenderer = getCellRenderer();
      if (treeRenderer instanceof DefaultTreeCellRenderer)
        ((DefaultTreeCellRenderer) treeRenderer).setLeafIcon(newIcon);
    }
    public Icon getLeafIcon() {
      TreeCellRenderer treeRenderer = getCellRenderer();
      if (treeRenderer instanceof DefaultTreeCellRenderer)
        return ((DefaultTreeCellRenderer) treeRenderer).getLeafIcon();
      else
        return null;
    }
    public void setOpenIcon(Icon newIcon) {
      TreeCellRenderer treeRenderer = getCellRenderer();
      if (treeRenderer instanceof DefaultTreeCellRenderer)
        ((DefaultTreeCellRenderer) treeRenderer).setOpenIcon(newIcon);
    }
    public Icon getOpenIcon() {
      TreeCellRenderer treeRenderer = getCellRenderer();
      if (treeRenderer instanceof DefaultTreeCellRenderer)
        return ((DefaultTreeCellRenderer) treeRenderer).getOpenIcon();
      else
        return null;
    }
    public void setClosedIcon(Icon newIcon) {
      TreeCellRenderer treeRenderer = getCellRenderer();
      if (treeRenderer instanceof DefaultTreeCellRenderer)
        ((DefaultTreeCellRenderer) treeRenderer).setClosedIcon(newIcon);
    }
    public Icon getClosedIcon() {
      TreeCellRenderer treeRenderer = getCellRenderer();
      if (treeRenderer instanceof DefaultTreeCellRenderer)
        return ((DefaultTreeCellRenderer) treeRenderer).getClosedIcon();
      else
        return null;
    }
  }

  /**
   * An editor for the tree column, which returns the tree itself
   * as the editor component.
   */
  public class TreeTableCellEditor extends AbstractCellEditor
                                   implements TableCellEditor {

    public TreeTableCellEditor() {
      super();
    }

    public Component getTableCellEditorComponent(JTable table, Object value,
                                                 boolean isSelected,
                                                 int r, int c)
    {
      // The rendering tree is also the editor, so in the tree column the tree itself receives
      // input.
      return mTree;
    }

    public Object getCellEditorValue() {
      TreeCellEditor theCellEditor = mTree.getCellEditor();
      // Null when the tree has no cell editor.
      if (theCellEditor != null) return theCellEditor.getCellEditorValue();
      else return null;
    }
  }

  /**The visible part of the expandable tree.*/
  protected TreeTableCellRenderer mTree;

  /**
   * Construct a TreeTable.  A TreeTableModel needs to be passed.
   */
  public JTreeTable(TreeTableModel treeTableModel) {
    // mTree is still null while JTable is constructed; the accessors below check for that.
    super();
    setModel(treeTableModel);
  }

  /**
   * Configures this table to display tree in a column.
   */
  public void setModel(TreeTableModel treeTableModel) {
    // All token are set do default values if model is set,
    // so make a backup of the actual values.
    boolean rootVisible = isRootVisible();
    // On the first call there is no tree yet, so this reads root visible as true and all icons as
    // null.
    Icon theLeafIcon = getLeafIcon();
    Icon theOpenIcon = getOpenIcon();
    Icon theClosedIcon = getClosedIcon();
    boolean hadTree = mTree != null;

    //
    // Create the tree. It will be used as a renderer and editor.
    //
    mTree = new TreeTableCellRenderer(treeTableModel);
    // The tree must exist before this, because the adapter is built from it.
    super.setModel(new TreeTableModelAdapter(treeTableModel, mTree));

    // The table uses the list selection model of the tree selection model,
    // so that table and tree share the row selection.
    mTree.setSelectionModel(new DefaultTreeSelectionModel() {
      {
        // Here listSelectionModel is the tree selection model's own field, and setSelectionModel
        // is the table's method. The table therefore adopts the tree's list selection model.
        setSelectionModel(listSelectionModel);
      }
    });

    // Make the tree and table row heights the same.
    mTree.setRowHeight(getRowHeight());

    // Columns whose class is TreeTableModel are drawn and edited by the tree.
    setDefaultRenderer(TreeTableModel.class, mTree);
    setDefaultEditor(TreeTableModel.class, new TreeTableCellEditor());

    // No grid.
    setShowGrid(false);

    // No intercell spacing
    setIntercellSpacing(new Dimension(0, 0));

    // Restores the values backed up from the previous tree onto the new one.
    setRootVisible(rootVisible);
    if (hadTree) {
      setLeafIcon(theLeafIcon);
      setOpenIcon(theOpenIcon);
      setClosedIcon(theClosedIcon);
    }
    // Reapplies the table background as the new tree's non-selection color.
    setBackground(getBackground());
  }

  /**
   * mTree is null during JTable construction.
   */
  public void setBackground(Color bg) {
    super.setBackground(bg);
    if (mTree != null) mTree.setBackgroundNonSelectionColor(bg);
  }

  public void setRootVisible(boolean visible) {
    if (mTree != null) mTree.setRootVisible(visible);
  }

  /**
   * With no tree, the root is reported as visible.
   */
  public boolean isRootVisible() {
    if (mTree != null) return mTree.isRootVisible();
    else return true;
  }

  public void setLeafIcon(Icon icon) {
    if (mTree != null) mTree.setLeafIcon(icon);
  }
  public Icon getLeafIcon() {
    if (mTree != null) return mTree.getLeafIcon();
    else return null;
  }

  public void setOpenIcon(Icon newIcon) {
    if (mTree != null) mTree.setOpenIcon(newIcon);
  }
  public Icon getOpenIcon() {
    if (mTree != null) return mTree.getOpenIcon();
    else return null;
  }
  public void setClosedIcon(Icon newIcon) {
    if (mTree != null) mTree.setClosedIcon(newIcon);
  }
  public Icon getClosedIcon() {
    if (mTree != null) return mTree.getClosedIcon();
    else return null;
  }

  /**
   * While the tree column is being edited, no editing row (-1) is reported, so the table still
   * paints that cell through the renderer.
   */
  public int getEditingRow() {
    return
            (getColumnClass(editingColumn) == TreeTableModel.class) ? -1 :
             editingRow;
  }

  /**
   * Each setModel call replaces this tree, so a stored reference becomes stale after it.
   */
  public JTree getTree() {
    return mTree;
  }
}
