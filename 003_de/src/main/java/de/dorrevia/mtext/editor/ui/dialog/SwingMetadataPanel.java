package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.DialogConfiguration;
import de.dorrevia.mtext.editor.ui.Localizator;
import de.dorrevia.mtext.editor.ui.SwingLocalizator;
import de.dorrevia.mtext.editor.ui.SwingUtil;
import de.dorrevia.mtext.editor.ui.dialog.resource.DialogResources;
import de.dorrevia.mtext.util.MultiProperties;
import de.dorrevia.mtext.util.gui.AbstractTreeTableModel;
import de.dorrevia.mtext.util.gui.JTreeTable;
import de.dorrevia.mtext.util.gui.TreeTableModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.SystemColor;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreePath;

/**
 * Panel to show the document metadata.
 */
public class SwingMetadataPanel extends JPanel implements DialogPanel, DialogResources.DocumentPropertiesDialogStrings
{
	/**
	 * Table model for the tree table.
	 */
	class PropertiesTreeTableModel extends AbstractTreeTableModel implements TreeTableModel
	{
		/**
		 * Creates a table model with an empty root node.
		 */
		public PropertiesTreeTableModel()
		{
			// The root is hidden (setRootVisible(false)); only its descendants appear as rows.
			super(new PropertiesNode(null, "root"));
		}

		/**
		 * @see TreeTableModel#getChild(Object, int)
		 */
		public Object getChild(Object parent, int index)
		{
			return ((PropertiesNode) parent).getChildAt(index);
		}

		/**
		 * @see TreeTableModel#getChildCount(Object)
		 */
		public int getChildCount(Object parent)
		{
			return ((PropertiesNode) parent).getChildCount();
		}

		/**
		 * Returns the value of the column for the given node.
		 * @param node The tree node for which to return the column value.
		 * @param column The number of the column for which to return the value.
		 * @return the value for the given tree node and column.
		 */
		public Object getValueAt(Object node, int column)
		{
			// Only columns 0 (key) and 1 (value) exist. Any other index yields null.
			Object result = null;
			PropertiesNode propertiesNode = (PropertiesNode) node;
			switch (column)
			{
				case 0:
					result = propertiesNode.getNodeKey();
				break;
				case 1:
					result = propertiesNode.getNodeValue();
				break;
			}
			return result;
		}

		/**
		 * Column 0 carries the tree hierarchy and column 1 plain text. Unknown columns give null.
		 */
		public Class getColumnClass(int column)
		{
			switch (column)
			{
				case 0:
					return TreeTableModel.class;
				case 1:
					return String.class;
			}
			return null;
		}

		/**
		 * @see TableModel#getColumnCount()
		 */
		public int getColumnCount()
		{
			return 2;
		}

		/**
		 * @see TableModel#getColumnName(int)
		 */
		public String getColumnName(int column)
		{
			switch (column)
			{
				case 0:
					return mLocalizator.getString("DocumentPropertiesDialogMETADATA_KEY_CAPTION");
				case 1:
					return mLocalizator.getString("DocumentPropertiesDialogMETADATA_VALUE_CAPTION");
			}
			return "";
		}
	}

	/**
	 * Localizes (translates) the strings to current language.
	 */
	SwingLocalizator mLocalizator = null;

	/**
	 * Last data handed in through setDocumentProperties or setValues. It stays null until one of
	 * them is called.
	 */
	MultiProperties mDocumentProperties = null;

	/**
	 * Scrollable pane for properties tree.
	 */
	JScrollPane mTreePane = null;

	/**
	 * The TreeTable with the properties to display.
	 */
	JTreeTable mPropertiesTreeTable = null;

	/**
	 * Constructs the panel.
	 * @param localizator Used localizator.
	 */
	public SwingMetadataPanel(SwingLocalizator localizator)
	{
		mLocalizator = localizator;

		initialize();
	}

	/**
	 * Initializes the GUI.
	 */
	private void initialize()
	{
		setLayout(new BorderLayout());
		add(getTreePane(), BorderLayout.CENTER);
	}

	/**
	 * Returns the scrollable pane for the properties tree.
	 * @return the scrollable pane for the properties tree.
	 */
	private JScrollPane getTreePane()
	{
		if (mTreePane == null)
		{
			mTreePane = new JScrollPane(getPropertiesTreeTable());
			mTreePane.setBorder(null);
		}
		return mTreePane;
	}

	/**
	 * Returns the <code>JTreeTable</code> to use.
	 * @return the tree table used to display the properties.
	 */
	private JTreeTable getPropertiesTreeTable()
	{
		if (mPropertiesTreeTable == null)
		{
			// Starts with a model built from null properties. setPropertiesTreeData later replaces
			// the whole model.
			mPropertiesTreeTable = new JTreeTable(getPropertiesTreeTableModel(null))
			{
				// Rows only grow to fit a larger font and never shrink. For example, a line height
				// of 16 with a row margin of 1 needs 16 + 2*1 = 18; a row height of 16 becomes 18.
				// A non-positive row height is left alone.
				public void setFont(Font font)
				{
					super.setFont(font);
					int rh = getRowHeight();
					if (rh > 0)
					{
						int textHeight = SwingUtil.getLineHeight(font) + 2 * getRowMargin();
						if (textHeight > rh)
						{
							setRowHeight(textHeight);
						}
					}
				}
			};
			mPropertiesTreeTable.setBackground(getDefaultBackgroundColor());
			mPropertiesTreeTable.setRootVisible(false);
			mPropertiesTreeTable.setLeafIcon(mLocalizator.getIcon("DocumentPropertiesDialogMETADATA_icon"));
			mPropertiesTreeTable.setOpenIcon(mLocalizator.getIcon("DocumentPropertiesDialogMETADATA_FOLDER_OPENED_icon"));
			mPropertiesTreeTable.setClosedIcon(mLocalizator.getIcon("DocumentPropertiesDialogMETADATA_FOLDER_CLOSED_icon"));

			// Use the panel's focus traversal keys for the table
			mPropertiesTreeTable.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
					getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS));
			// Without this, the table's own Tab handling would keep focus inside its cells.
			mPropertiesTreeTable.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,
					getFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS));

			// Select the first entry when receiving the focus and nothing is selected
			mPropertiesTreeTable.addFocusListener(new FocusAdapter()
			{
				public void focusGained(FocusEvent e)
				{
					// Guarded on the row count, so an empty table gets no selection.
					if (mPropertiesTreeTable.getSelectedRow() == -1 && mPropertiesTreeTable.getRowCount() > 0)
					{
						mPropertiesTreeTable.getSelectionModel().setSelectionInterval(0, 0);
					}
				}
			});

			// Align the table column captions to left side
			JTableHeader tableHeader = mPropertiesTreeTable.getTableHeader();
			// Only a DefaultTableCellRenderer can be realigned. Any other header renderer keeps
			// its alignment.
			TableCellRenderer defaultRenderer = tableHeader.getDefaultRenderer();
			if (defaultRenderer instanceof DefaultTableCellRenderer)
			{
				((DefaultTableCellRenderer) defaultRenderer).setHorizontalAlignment(SwingConstants.LEFT);
			}
		}
		return mPropertiesTreeTable;
	}

	/**
	 * Returns the tree table model used for the properties tree table.
	 * @return the tree table model used for the properties tree table.
	 */
	private TreeTableModel getPropertiesTreeTableModel(MultiProperties properties)
	{
		// A fresh model on every call; the old model is not reused or updated.
		TreeTableModel model = new 	PropertiesTreeTableModel();
		PropertiesNode root = (PropertiesNode) model.getRoot();
		root.buildTree(properties);
		return model;
	}

	/**
	 * Returns the background color to use if no explicit background color is set
	 * for this control.
	 * @return the default background color.
	 */
	private Color getDefaultBackgroundColor()
	{
		return SystemColor.control;
	}

	/**
	 * Returns the data holded by this panel.
	 * @return the properties holding the panel data.
	 */
	public MultiProperties getDocumentProperties()
	{
		return mDocumentProperties;
	}

	/**
	 * Expands (or collapses) the whole tree.
	 * @param treeTable The table to expand (collapse).
	 * @param expand <code>true</code> (default): Expand the tree, <code>false</code>:
	 * Collapse the tree.
	 */
	public void expandAll(JTreeTable treeTable, boolean expand)
	{
		// Starts at the model root, so every node, including the hidden root, is expanded or
		// collapsed.
		JTree tree = treeTable.getTree();

		PropertiesNode root = (PropertiesNode) tree.getModel().getRoot();
		expandAll(tree, new TreePath(root), expand);
	}

	/**
	 * Expands (or collapses) the whole tree.
	 * @param tree The tree to expand (collapse).
	 * @param parent The current starting parent path from which to expand (collapse) the
	 * tree.
	 * @param expand <code>true</code> (default): Expand the tree, <code>false</code>:
	 * Collapse the tree.
	 */
	private void expandAll(JTree tree, TreePath parent, boolean expand)
	{
		// Traverse children
		PropertiesNode node = (PropertiesNode) parent.getLastPathComponent();
		// Children are visited first so their paths are handled before the parent.
		for (int i = 0; i < node.getChildCount(); i++)
		{
			PropertiesNode n = node.getChildAt(i);
			TreePath path = parent.pathByAddingChild(n);
			expandAll(tree, path, expand);
		}
		// Expansion or collapse must be done bottom-up
		if (expand)
		{
			tree.expandPath(parent);
		} else
		{
			tree.collapsePath(parent);
		}
	}

	/**
	 * Sets the data to be displayed by this panel.
	 * @param documentProperties The new data to display.
	 */
	public void setDocumentProperties(MultiProperties documentProperties)
	{
		// No null check here, unlike setValues; null is stored and passed to the tree.
		mDocumentProperties = documentProperties;
		setPropertiesTreeData(mDocumentProperties);
	}

	/**
	 * Sets the data this panel should represent.
	 * @param values The new <code>DocumentProperties</code> to represent.
	 */
	void setValues(DocumentProperties values)
	{
		// Null is ignored, and the previously shown properties remain.
		if (values != null)
		{
			mDocumentProperties = values.getUserDefinedProperties();
			setPropertiesTreeData(mDocumentProperties);
		}
	}

	/**
	 * Sets the new properties tree table data and shows it.
	 * @param properties The new property set to show.
	 */
	private void setPropertiesTreeData(MultiProperties properties)
	{
		JTreeTable propertiesTreeTable = getPropertiesTreeTable();
		// Replacing the model drops the expansion state, so the tree is re-expanded right after.
		propertiesTreeTable.setModel(getPropertiesTreeTableModel(properties));
		expandAll(propertiesTreeTable, true);
	}

	public boolean closePanel()
	{
		return true;
	}

	public void localize(Localizator localizator)
	{
	}

	public void setDialogConfiguration(DialogConfiguration configuration)
	{
	}

	/**
	 * Read-only mode has no effect on this panel.
	 * @param readOnly <code>true</code>: read-only mode,
	 * <code>false</code>: regular edit mode.
	 */
	public void setReadOnly(boolean readOnly)
	{
	}
}
