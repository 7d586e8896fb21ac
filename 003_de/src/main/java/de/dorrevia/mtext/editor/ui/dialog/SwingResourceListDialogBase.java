package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.DialogConfiguration;
import de.dorrevia.mtext.editor.device.swing.SwingUIDialog;
import de.dorrevia.mtext.editor.model.IResourceInfo;
import de.dorrevia.mtext.editor.model.IResourceInfoList;
import de.dorrevia.mtext.editor.ui.SwingLocalizator;
import de.dorrevia.mtext.editor.ui.SwingUITable;
import de.dorrevia.mtext.editor.ui.dialog.resource.DialogResources;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Abstract base for dialogs that list resources in a table. It provides header-click sorting,
 * type-ahead search, Enter/Escape bound to the subclass OK/Cancel actions, and a dimmed selection
 * colour while the table is unfocused.
 */
public abstract class SwingResourceListDialogBase extends SwingUIDialog {
    /** The table models used to display the resources in the list. */
    protected SwingResourceListTableModels mListTableModels;

    /** The icon shown in the sort column header for a positive sort order. */
    protected Icon mIconUp;
    /** The icon shown in the sort column header for a negative sort order. */
    protected Icon mIconDown;

    /** The last focused component. */
    protected Component mLastFocusedComponent = null;

    /** The focus listener remembering the last focused component. */
    private FocusListener mLastFocusListener = null;
    
    /** The key listener to handle Up and Down keys if the list does not have the focus. */
    protected KeyListener mUpDownKeyListener = null;

    /**
     * Keys shared by the InputMap and ActionMap entries made in setupDefaultActions; each pair
     * must use the same name.
     */
    private static final String DEFAULT_ACTION_NAME = "DEFAULT_BUTTON";
    private static final String CANCEL_ACTION_NAME = "CANCEL_BUTTON";

    /** Selection color used while the table does not have the focus. */
    private Color mInactiveColor = UIManager.getColor("inactiveCaption");

    /** The default name column width. */
    private int mDefaultNameColumnWidth;
    /** The default path column width. */
    private int mDefaultPathColumnWidth;

    /**
     * The current sort order:
     *   0: no sort order
     *   otherwise the 1-based model column number to sort by,
     *   the sign giving the sort direction
     */
    protected int mSortOrder = 0;

    protected JScrollPane scrollResourceList = null;
    protected JTable mTableResourceList;
    /** The popup menu for the list. */
    JPopupMenu menuResourceList;
    protected IResourceInfoList mDisplayedResources;
    
    /** The localizator containing resources specific for this dialog. */
    protected SwingLocalizator mLocalizator;

    /**
     * Must be set before setModels, which reads it both to hide the column and to skip the path
     * width.
     */
    protected boolean mShowPathColumn = true;
    
    protected abstract JPopupMenu createMenuResourceList();        
    protected abstract void performUpdateFilter();
    protected abstract Action getActionCancel();
    protected abstract Action getActionOk();

    /**
     * Both press and release are checked because which of them is the popup trigger differs
     * between platforms. Consuming the event keeps other listeners from treating it as an ordinary
     * click.
     */
    protected static class PopupMenuListener extends MouseAdapter {
        private final JPopupMenu mMenu;
        
        PopupMenuListener(JPopupMenu menu) {
            mMenu = menu;
        }
        
        @Override
        public void mouseReleased(MouseEvent e) {            
            checkPopupMenuTrigger(e);
        }
        
        @Override 
        public void mousePressed(MouseEvent e) {
            checkPopupMenuTrigger(e);
        }
        
        public void checkPopupMenuTrigger(MouseEvent e) {
            if (e.isPopupTrigger()) {                
                mMenu.show(e.getComponent(), e.getX(), e.getY());
                e.consume();
            }
        }        
    }

    /**
     * Creates a new dialog with the specified owning dialog and configuration.
     * 
     * @param owner the owner of this dialog
     * @param configuration the dialog configuration
     * @throws HeadlessException if GraphicsEnvironment.isHeadless() returns true
     */
    public SwingResourceListDialogBase(Dialog owner, DialogConfiguration configuration) throws HeadlessException {
        super(owner, configuration);
        mLocalizator = SwingLocalizator.getLocalizator(DialogResources.class.getName());
    }

    /**
     * Creates a new dialog with the specified owning dialog, modality and configuration.
     * 
     * @param owner the owner of this dialog
     * @param modal true if the dialog is modal, false otherwise
     * @param configuration the dialog configuration
     * @throws HeadlessException if GraphicsEnvironment.isHeadless() returns true
     */
    public SwingResourceListDialogBase(Dialog owner, boolean modal, DialogConfiguration configuration) throws HeadlessException {
        super(owner, modal, configuration);
        mLocalizator = SwingLocalizator.getLocalizator(DialogResources.class.getName());
    }

    /**
     * Creates a new dialog with the specified owning frame and configuration.
     * 
     * @param owner the owner of this dialog
     * @param configuration the dialog configuration
     * @throws HeadlessException if GraphicsEnvironment.isHeadless() returns true
     */
    public SwingResourceListDialogBase(Frame owner, DialogConfiguration configuration) throws HeadlessException {
        super(owner, configuration);
        mLocalizator = SwingLocalizator.getLocalizator(DialogResources.class.getName());
    }

    /**
     * With 0.9, the threshold in brighter() is (int)(1 / 0.1) = 10.
     */
    private static double FACTOR = 0.9;

    /**
     * Return a brighter color of the specified color.
     * 
     * @param c the original color
     * @return the brighter color, or a dark gray if the original color is black
     */
    private Color brighter(Color c) {
        int r = c.getRed();
        int g = c.getGreen();
        int b = c.getBlue();
        // Channels between 1 and 9 are lifted to i so that dividing by FACTOR raises them at all.
        // Black becomes (10,10,10), 200 becomes 222, and 240 is capped at 255. A channel of 0
        // stays 0 unless all three are 0.
        int i = (int) (1 / (1 - FACTOR));
        if ( r == 0 && g == 0 && b == 0) {
            return new Color(i, i, i);
        }
        if ( r > 0 && r < i) r = i;
        if ( g > 0 && g < i) g = i;
        if ( b > 0 && b < i) b = i;
        return new Color(Math.min((int)(r / FACTOR), 255),
                         Math.min((int)(g / FACTOR), 255),
                         Math.min((int)(b / FACTOR), 255));
    }

    /**
     * Check if the two colors are similar.
     * 
     * @param c1 the first color
     * @param c2 the second color
     * @return true if the colors are similar, false otherwise
     */
    private boolean similar(Color c1, Color c2) {
        int max = Math.abs(c1.getRed()-c2.getRed());
        max = Math.max(max, Math.abs(c1.getGreen() - c2.getGreen()));
        max = Math.max(max, Math.abs(c1.getBlue() - c2.getBlue()));
        // Colours count as similar when no channel differs by 20 or more. (200,200,200) against
        // (215,210,190) has a largest difference of 15, so it is similar.
        if (max < 20) {
            return true;
        }
        return false;
    }

    /**
     * Returns the listener remembering the last focused component.
     * 
     * @return the focus listener
     */
    protected FocusListener getLastFocusListener() {
        // A single instance is created lazily, so every component it is added to reports into the
        // same mLastFocusedComponent.
        if (mLastFocusListener == null) {
            mLastFocusListener = new FocusListener() {
                public void focusLost(FocusEvent e) {
                    
                }

                public void focusGained(FocusEvent e) {
                    mLastFocusedComponent = e.getComponent();
                }
            };
        }
        return mLastFocusListener;
    }

    /**
     * Returns the action to be called when a double click on a list
     * entry has been detected.
     * 
     * @return the action executed for the selected list entry when double clicking on it
     */
    protected abstract Action getTableDoubleClickAction();

    /**
     * Built on first call. This calls the abstract getActionOk, getActionCancel,
     * getTableDoubleClickAction and createMenuResourceList, so subclasses must be able to answer
     * them by then.
     */
    protected JTable getTableResourceList() {
        if (mTableResourceList == null) {
            mTableResourceList = new SwingUITable();
            // WHEN_FOCUSED bindings are looked up before the table's ancestor bindings, so Enter
            // runs the OK action instead of moving to the next row.
            setupDefaultActions(mTableResourceList, JComponent.WHEN_FOCUSED);
            mTableResourceList.addMouseListener(new DoubleClickListener(getTableDoubleClickAction()));
            // Copying the dialog's traversal keys makes Tab leave the table instead of moving
            // between cells.
            mTableResourceList.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
                                                     getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS));
            mTableResourceList.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,
                                                     getFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS));
            mTableResourceList.addKeyListener(getTableKeyListener(mTableResourceList));
            // Must run before line 240. The listener captures the current selection background as
            // the focused colour, which would otherwise already be the inactive one.
            createColorFocusListener(mTableResourceList);
            // If the inactive colour is nearly the table background, an unfocused selection would
            // be invisible, so a brightened selection colour is used instead.
            if (similar(mInactiveColor, mTableResourceList.getBackground())) {
                mInactiveColor = brighter(mTableResourceList.getSelectionBackground());
            }
            // The table starts unfocused, so it starts with the inactive colour. The focus
            // listener swaps the two colours.
            mTableResourceList.setSelectionBackground(mInactiveColor);
            mTableResourceList.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
            JPopupMenu menu = getMenuResourceList();
            // A null menu means the table gets no context menu.
            if (menu != null) {
                mTableResourceList.add(menu);
                mTableResourceList.addMouseListener(new PopupMenuListener(menu));
            }
            mTableResourceList.addFocusListener(getLastFocusListener());
            mTableResourceList.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

            JTableHeader tableHeader = mTableResourceList.getTableHeader();
            tableHeader.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    super.mouseClicked(e);
                    
                    /* Get the column that the mouse was clicked at */
                    int viewColumn = mTableResourceList.getColumnModel().getColumnIndexAtX(e.getX());
                    /* Translate to the model column */
                    int column = mTableResourceList.convertColumnIndexToModel(viewColumn);

                    toggleSortOrder(column);
                }
            });
            tableHeader.setDefaultRenderer(new TableHeaderCellRenderer());
        }
        return mTableResourceList;
    }

    /**
     * Toggle the sort direction of the sort by the specified column.
     * If the sort column is different than the current sort column then
     * a new sort by the specified column is initiated. 
     * 
     * @param columnNumber the column to sort by
     */
    protected void toggleSortOrder(int columnNumber) {
        // Shifting to 1-based frees 0 to mean "unsorted" and lets the sign carry the direction.
        // Model column 0 gives 1, and a second click on it gives -1. A different column always
        // starts positive.
        int sortColumn = columnNumber+1;

        if (sortColumn == Math.abs(mSortOrder)) {
            mSortOrder = -mSortOrder;
        } else {
            mSortOrder = sortColumn;
        }

        /* Update the icon */
        updateSortOrderIcon(sortColumn);

        // The subclass re-reads mSortOrder here to rebuild the displayed list.
        performUpdateFilter();
    }

    /**
     * Updates the sort order icon according to the currently set
     * sort order.
     * 
     * @param sortColumn the sort column model number, 1-based
     */
    protected void updateSortOrderIcon(int sortColumn) {
        TableColumnModel columnModel = getTableResourceList().getColumnModel();
        // There are no columns until setModels has installed the column model.
        if (columnModel.getColumnCount() == 0) {
            return;
        }
        // Converts the 1-based model number to a view index. This differs from the model index
        // after columns are dragged, and is -1 when the path column is hidden.
        sortColumn = getTableResourceList().convertColumnIndexToView(sortColumn - 1);
        if (sortColumn == -1) {
            return;         // not visible at the moment
        }
        TableColumn column = null;
        Object renderer = null;
        /* Clear the icons from all other columns */
        for (int i = 0; i < columnModel.getColumnCount(); i++) {
            column = columnModel.getColumn(i);
            // The header value is the JLabel from the column model. TableHeaderCellRenderer copies
            // its text and icon, so changing the label changes the header on its next repaint.
            renderer = column.getHeaderValue();
            if (renderer instanceof JLabel) {
                ((JLabel)renderer).setIcon(null);
            }
        }
        /* Set the new sort icon */
        column = columnModel.getColumn(sortColumn);
        renderer = column.getHeaderValue();
        if (renderer instanceof JLabel) {
            if (mSortOrder == 0) {
                ((JLabel)renderer).setIcon(null);
            } else if (mSortOrder < 0) {
                ((JLabel)renderer).setIcon(mIconDown);
            } else {
                ((JLabel)renderer).setIcon(mIconUp);
            }
        }
    }

    /**
     * Creates a new dialog with the specified owning frame, modality and configuration.
     * 
     * @param owner the owner of this dialog
     * @param modal true if the dialog is modal, false otherwise
     * @param configuration the dialog configuration
     * @throws HeadlessException if GraphicsEnvironment.isHeadless() returns true
     */
    public SwingResourceListDialogBase(Frame owner, boolean modal, DialogConfiguration configuration) throws HeadlessException {
        super(owner, modal, configuration);
        mLocalizator = SwingLocalizator.getLocalizator(DialogResources.class.getName());
    }

    protected void createColorFocusListener(final JTable table) {
        // Captured once, when the listener is created.
        final Color selectionColor = table.getSelectionBackground();
        FocusListener listener = new FocusListener() {
            public void focusGained(FocusEvent e) {
                table.setSelectionBackground(selectionColor);
            }

            public void focusLost(FocusEvent e) {
                table.setSelectionBackground(mInactiveColor);
            }
        };
        table.addFocusListener(listener);
    }

    /**
     * Hook for subclasses. The empty default turns off the prefix handling in the key listener.
     */
    protected String getPrefixCharString() {
        return "";
    }

    protected KeyListener getTableKeyListener(final JTable table) {
        return new KeyListener() {
            // Per-listener search buffer. Each call to getTableKeyListener starts its own buffer
            // and timer.
            String mLast = null;
            long mLastTime = 0;
            
            public void keyTyped(KeyEvent e) {
                
            }
            public void keyReleased(KeyEvent e) {
                
            }
            public void keyPressed(KeyEvent e) {
                char keyChar = e.getKeyChar();
                
                // Only identifier characters feed the search. Alt combinations are left to
                // mnemonics and menus.
                if (e.isAltDown() || 
                    !Character.isUnicodeIdentifierPart(keyChar)) return;
                    
                long now = System.currentTimeMillis();
                String prefixCharString = getPrefixCharString();
                // Typing the prefix character restarts the buffer as the prefix alone. Keys less
                // than 500 ms apart extend it, and a longer pause restarts it. Typing "a" then "b"
                // quickly searches "AB"; typing "c" after a pause searches "C".
                if (prefixCharString.length() > 0 && keyChar == prefixCharString.charAt(0)) {
                    mLast = prefixCharString;
                } else if (now - mLastTime < 500 && mLast != null) {
                    mLast += Character.toUpperCase(keyChar);
                } else {
                    mLast = prefixCharString + Character.toUpperCase(keyChar);
                }
                
                mLastTime = now;
                // A name-prefix search, starting after the selected row.
                findString(table, mLast, true);
            }
        };
    }

    /**
     * The condition chooses which InputMap receives the Enter and Escape bindings.
     */
    protected void setupDefaultActions(JComponent component, int condition) {
        InputMap imap = component.getInputMap(condition);
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), DEFAULT_ACTION_NAME);
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), CANCEL_ACTION_NAME);
        ActionMap amap = component.getActionMap();
        amap.put(DEFAULT_ACTION_NAME, getActionOk());
        amap.put(CANCEL_ACTION_NAME, getActionCancel());
    }

    /* Popup menu for the list, created on first use */
    private JPopupMenu getMenuResourceList() {
        if (menuResourceList == null) {
            menuResourceList = createMenuResourceList();
        }
        return menuResourceList;
    }

    /**
     * The table header cell renderer.
     */
    static class TableHeaderCellRenderer extends DefaultTableCellRenderer {
        private static final long serialVersionUID = 343939889182440951L;

        public TableHeaderCellRenderer() {
            super();
        }
        
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            if (table != null) {
                JTableHeader header = table.getTableHeader();
                if (header != null) {
                    setForeground(header.getForeground());
                    setBackground(header.getBackground());
                    setFont(header.getFont());
                }
            }
            // Only the JLabel header values from the column model carry text and icon. Any other
            // value renders as an empty header.
            if (value != null && value instanceof JLabel) {
                JLabel label = (JLabel) value;
                setText(label.getText());
                setIcon(label.getIcon());
            } else {
                setText ("");
                setIcon(null);
            }
            // The header border comes from the look and feel, because this renderer replaces the
            // header's default renderer.
            setBorder(UIManager.getBorder("TableHeader.cellBorder"));
            return this;
        }      
    }

    private void jumpToRow(JTable table, int row) {
        // Replaces any existing selection with this single row, then scrolls its first cell into
        // view.
        table.setRowSelectionInterval(row, row);
        Rectangle r = table.getCellRect(row, 0, true);
        table.scrollRectToVisible(r);
    }

    /**
     * Check whether the resource matches the search string.
     * 
     * @param model the resource info to check
     * @param searchFor the upper case string to search for
     * @param justName true if only the start of the resource name is compared
     * @return true if the resource matches, false otherwise
     */
    protected boolean compareSearchString(IResourceInfo model, String searchFor, boolean justName) {
        // searchFor must already be upper case; findString ensures this. The name match is a
        // prefix test, while the full search also looks inside the name and the description.
        String name = model.getResourceName().toUpperCase();
        if (justName) {
            if (name.startsWith(searchFor)) return true;
        } else {
            if (name.indexOf(searchFor) > -1) {
                return true;
            }
            if (model.getDescription().toUpperCase().indexOf(searchFor) > -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Find a string in the specified table.
     * 
     * @param table the table to search in
     * @param searchFor the search string
     * @param justName if true then only the resource names are searched, otherwise
     *            the complete element is searched
     */
    protected void findString(JTable table, String searchFor, boolean justName) {
        // The search wraps around. It checks from the row after the selection to the end, then
        // from the top up to the selection, and the selected row itself is never tested. With 5
        // rows and row 2 selected, the order is 3, 4, 0, 1. With nothing selected (-1), only the
        // first loop runs, and it covers every row.
        int idx = table.getSelectedRow();
        // Table row i is taken to be entry i of mDisplayedResources, so both must hold the same
        // entries in the same order.
        int cnt = mDisplayedResources.getCount();
        searchFor = searchFor.toUpperCase();
        for (int i=idx+1; i < cnt; i++) {
            IResourceInfo model = mDisplayedResources.getInfo(i);
            if (compareSearchString(model, searchFor, justName)) {
                jumpToRow(table, i);
                return;
            }
        }
        for (int i=0; i < Math.min(cnt, idx); i++) {
            IResourceInfo model = mDisplayedResources.getInfo(i);
            if (compareSearchString(model, searchFor, justName)) {
                jumpToRow(table, i);
                return;
            }
        }
    }

    /**
     * Set the models used to display in the list.
     * 
     * @param models the models for displaying the resource info in columns
     */
    protected void setModels(SwingResourceListTableModels models) {
        mListTableModels = models;
        // The table model has to be set before the column model. If automatic column creation is
        // on, setModel rebuilds the columns of the current column model, which would discard the
        // titled columns.
        JTable tbl = getTableResourceList();
        tbl.setModel(models.getTableModel());
        tbl.setColumnModel(models.getColumnModel(mLocalizator.getString("ModelDialogNAME_COLUMN_label"),
                                                 mLocalizator.getString("ModelDialogPATH_COLUMN_label"),
                                                 mLocalizator.getString("ModelDialogDESCRIPTION_COLUMN_label")));
        
        // Removes the path column from the shared column model, so the description column moves to
        // view index 1.
        if (!mShowPathColumn) {
            models.setShowPathColumnHidden();
        }

        // Runs after the path column is hidden. setupColumnWidth touches index 1 only while the
        // path column is shown.
        setupColumnWidth(tbl, mDefaultNameColumnWidth, mDefaultPathColumnWidth);
        performUpdateFilter();
    }

    void setDefaultColumnWidths(int nameColumnWidth, int pathColumnWidth) {
        mDefaultNameColumnWidth = nameColumnWidth;
        mDefaultPathColumnWidth = pathColumnWidth;
    }
    
    void setupColumnWidth(JTable table, int nameColumnWidth, int pathColumnWidth) {
        // Widths of 0 or less keep the column model's defaults, such as 150 for the name column.
        if (nameColumnWidth > 0 || pathColumnWidth > 0) {
            TableColumnModel tm = table.getTableHeader().getColumnModel();
            if (nameColumnWidth > 0) {
                TableColumn column1 = tm.getColumn(0);
                column1.setPreferredWidth(nameColumnWidth);
            }
            if (pathColumnWidth > 0 && mShowPathColumn) {
                TableColumn column2 = tm.getColumn(1);
                column2.setPreferredWidth(pathColumnWidth);
            }
            table.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
            table.doLayout();
        }
    }

    protected JScrollPane getScrollResourceList() {
        if (scrollResourceList == null) {
            scrollResourceList = new JScrollPane();
            scrollResourceList.getViewport().add(getTableResourceList(), null);
            // Lets type-ahead work while the scroll pane itself has focus. This listener keeps its
            // own search buffer, separate from the table's.
            scrollResourceList.addKeyListener(getTableKeyListener(getTableResourceList()));
        }
        return scrollResourceList;
    }

    IResourceInfo getSelectedResource() {
        int selectedRow = getTableResourceList().getSelectedRow();
        // The row index goes straight into mDisplayedResources. The method returns null when no
        // row is selected.
        if (selectedRow != -1) {
            return mDisplayedResources.getInfo(selectedRow);
        } else {
            return null;
        }
    }

}
