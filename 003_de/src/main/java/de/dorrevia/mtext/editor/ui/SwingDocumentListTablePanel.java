/*
 * Shows the document rows of an MTextDocumentListUI in a read-only JTable inside a scroll pane,
 * and turns mouse, keyboard, focus, header and drag-and-drop events into calls on the registered
 * IDocumentListPanelListener objects. The constructor builds the column model from
 * DocumentListOptions, wires all listeners, registers the panel as the UI's selection model and
 * sorts once. The table model and the per-column ColumnInfo belong to the MTextDocumentListUI and
 * are shared with it. The panel itself holds the sort state in mLastColumn and mAscending, and
 * updateOptions writes that state back. The type-ahead search buffer mKeyBuffer is shared by the
 * table's key listener and the mouse-click handler.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.AccessPermission;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.editor.common.DocumentListFilterCondition;
import de.dorrevia.mtext.editor.common.DocumentTableModel;
import de.dorrevia.mtext.editor.common.IDocumentInformation;
import de.dorrevia.mtext.editor.ui.dialog.SearchDialogOptions;
import de.dorrevia.mtext.util.debug.Debug;

import java.awt.BorderLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * The <code>SwingDocumentListTablePanel</code> shows a list of documents.
 * Though the panel cannot be edited it manages the following main UI events:
 * <ul>
 * 	<li>context menu for a document and document list</li>
 * 	<li>selection changes</li>
 * 	<li>table headers</li>
 * 	<li>drag and drop</li>
 * 	<li>keyboards inputs</li>
 * </ul>
 */
public class SwingDocumentListTablePanel extends JPanel implements DocumentListSelectionModel {

	private static final long serialVersionUID = -6124256597602120067L;
	/**
	 * Keys in the table's ActionMap that the input map built in getDocListTable binds to Home and
	 * End.
	 */
	private static final String ACTION_END = "myEnd";
	private static final String ACTION_HOME = "myHome";
	/**
	 * setOrderIcon compares header icons with these two instances by identity to find the arrow it
	 * must remove, so the same objects must be reused for every header.
	 */
	private Icon mIconUp = null;
	private Icon mIconDown = null;
	private boolean mAscending = true;
	/**
	 * Model column index of the current sort column. It is also used directly as an index into
	 * MTextDocumentListUI.COLUMN_NAMES, and 0 is the fallback whenever the stored value cannot be
	 * sorted on or is not shown.
	 */
	private int mLastColumn = 0;
	private JScrollPane jScrollPane = null;
	private JTable docListTable = null;
	private JPopupMenu popupMenuPanel = null;
	private JPopupMenu mColumnSelectionPopup;
	/**
	 * Raw list of IDocumentListPanelListener. Listeners are notified in the order they were added,
	 * and add does not check for duplicates, so a listener registered twice is called twice.
	 */
	private ArrayList mListeners = new ArrayList();
	/**
	 * Prefix typed so far for type-ahead search. It is cleared by any mouse click on the table, by
	 * action keys, by control keys and after a pause longer than mSearchKeyDelay.
	 */
	private StringBuffer mKeyBuffer = new StringBuffer();
	private MTextDocumentListUI mDocumentListUI;

	/**
	 * Defines the time in milliseconds after which a key press event does no longer
	 * belong to a previous search. A value of less or equal zero must not be used.
	 */
	private long mSearchKeyDelay;
	/**
	 * Fixed at construction. initDND runs only when this is true, so drag sources and drop targets
	 * cannot be added later.
	 */
	private final boolean mAllowDND;
	private boolean mColumnPopupEnabled = true;

	public SwingDocumentListTablePanel(final SwingLocalizator localizator, final DocumentListOptions options,
			final MTextDocumentListUI documentListUI) {
		// Same as the four-argument constructor with external drag and drop switched off.
		this(localizator, options, documentListUI, false);
	}

	/**
	 * Creates a new instance.
	 * 
	 * @param localizator
	 * @param options
	 * @param documentListUI
	 * @param allowDND if <code>true</code> external drag and drop operations are allowed.
	 */
	public SwingDocumentListTablePanel(final SwingLocalizator localizator, final DocumentListOptions options,
			final MTextDocumentListUI documentListUI, final boolean allowDND) {
		super();
		mAllowDND = allowDND;
		mDocumentListUI = documentListUI;
		mIconUp = SwingUtil.getIcon("resource/up.gif");
		mIconDown = SwingUtil.getIcon("resource/down.gif");

		// probe for Tree.timeFactor
		final Long l = (Long) javax.swing.UIManager.get("Tree.timeFactor");
		// The look-and-feel entry is expected to hold a Long. When the key is unset, the
		// type-ahead timeout is 1000 ms.
		mSearchKeyDelay = l != null ? l.longValue() : 1000L;

		// Must run after mDocumentListUI is assigned, because initialize reads the table model,
		// column infos and renderers from it.
		this.initialize(localizator, documentListUI, options);
	}

	private void initialize(final SwingLocalizator localizator, final MTextDocumentListUI documentListUI,
			final DocumentListOptions options) {
		this.setLayout(new BorderLayout());
		this.add(getJScrollPane(), BorderLayout.CENTER);
		this.setBackground(SystemColor.text);
		// One listener instance serves both the table and the scroll pane, so a right click on the
		// empty area below the last row still opens the document popup.
		final MouseListener popupListener = new MouseAdapter() {
			public void mouseReleased(final MouseEvent e) {
				checkPopupMenuTrigger(e);
			}

			// Called from both mousePressed and mouseReleased because platforms differ in which of
			// the two reports isPopupTrigger. A right-clicked row that is not already selected
			// becomes the only selection, while a click inside an existing multi-selection keeps
			// it. A click outside any row (row -1) opens the menu without touching the selection.
			public void checkPopupMenuTrigger(final MouseEvent e) {
				if (e.isPopupTrigger()) {
					final JPopupMenu popupMenu = getPopupMenu();
					if (popupMenu != null) {
						final int row = docListTable.rowAtPoint(e.getPoint());
						if (row > -1) {
							final ListSelectionModel selectionModel = docListTable.getSelectionModel();
							if (!selectionModel.isSelectedIndex(row)) {
								selectionModel.setSelectionInterval(row, row);
							}
						}
						popupMenu.show(e.getComponent(), e.getX(), e.getY());
					}
				}
			}

			public void mousePressed(final MouseEvent e) {
				checkPopupMenuTrigger(e);
			}

			// Swing delivers a click count of 1 before a count of 2, so a double click reaches
			// listeners as a single click followed by a double click. Both carry the current
			// selection.
			public void mouseClicked(final MouseEvent e) {
				mKeyBuffer.delete(0, mKeyBuffer.length());
				if (e.getClickCount() >= 2) {
					fireDoubleClick(getSelectedDocuments());
				} else {
					fireSingleClick(getSelectedDocuments());
				}
			}
		};

		final JTable table = getDocListTable();
		table.addMouseListener(popupListener);
		// The model is installed before setupColumns, which then replaces the table's column model
		// with one built from ColumnInfo.
		table.setModel(mDocumentListUI.getTableModel());

		final JTableHeader tableHeader = table.getTableHeader();
		tableHeader.addMouseListener(new TableHeaderMouseListener());

		this.getJScrollPane().addMouseListener(popupListener);
		if (mAllowDND) {
			initDND(table);
		}

		// setup all visible columns
		String[] columns = { "colName", "colDescription", };
		final List<String> visibleColumns = options.getVisibleColumns();
		if (!visibleColumns.isEmpty()) {
			ArrayList<String> colIds = new ArrayList<String>();
			for (final String col : visibleColumns) {
				final String colId = "col" + col;
				if (MTextDocumentListUI.isColumnId(colId)) {
					colIds.add(colId);
				}
			}
			// If every configured name was rejected, the two default columns stay in use.
			if (!colIds.isEmpty()) {
				if (!colIds.contains("colName")) {
					colIds.add(0, "colName");
				}
				columns = colIds.toArray(new String[colIds.size()]);
			}
		}

		int[] colWidths = options.getColumnWidths();
		// Widths are index-aligned with columns, so a count mismatch drops them all. For example,
		// 3 widths for 2 columns gives null, and setupColumns then keeps the widths already stored
		// in each ColumnInfo.
		if (colWidths != null && colWidths.length != columns.length) {
			colWidths = null;
		}
		this.setupColumns(columns, colWidths);

		// create the header/column selection context menu
		mColumnSelectionPopup = new JPopupMenu();
		// One check item per known column, checked according to ColumnInfo visibility after
		// setupColumns. Columns not listed in the options keep whatever visible flag their info
		// already had. colName is disabled so it can never be hidden, which updateOptions relies
		// on.
		for (String col : MTextDocumentListUI.COLUMN_NAMES) {
			JMenuItem mi = new JCheckBoxMenuItem();

			mi.setText(localizator.getString(col));
			mi.setSelected(documentListUI.getColumnInfo(col).getVisible());
			mi.setName(col);
			if ("colName".equals(col)) {
				mi.setEnabled(false);
			}
			// The listener is added after setSelected, so the initial check state does not call
			// columnSelectionChanged.
			mi.addItemListener(new ItemListener() {

				@Override
				public void itemStateChanged(ItemEvent e) {
					JMenuItem selectedItem = (JMenuItem) e.getItem();
					columnSelectionChanged(selectedItem.getName(), selectedItem.isSelected());

				}
			});
			mColumnSelectionPopup.add(mi);
		}

		// Every model change, whether a filter, a sort or a reload, is forwarded to panel
		// listeners as tableDataChanged.
		mDocumentListUI.getTableModel().addTableModelListener(new TableModelListener() {

			@Override
			public void tableChanged(TableModelEvent e) {
				fireTableDataChanged();

			}
		});
		table.setDefaultRenderer(Timestamp.class, documentListUI.getTimestampTableCellRenderer());
		table.setDefaultRenderer(Boolean.class, documentListUI.getIconTableCellRenderer(
				localizator.getIcon("docLocked_icon"), null));
		mDocumentListUI.setSelectionModel(this);
		// Restores the saved sort column. getSortColumn returns 0 for an index outside
		// COLUMN_NAMES or for an unsortable name, and then the column resets to 0.
		mLastColumn = options.getListSortColumn();
		if (getSortColumn(mLastColumn) == 0) {
			mLastColumn = 0;
		}
		mAscending = options.isListSortDir();
		// sort scrolls to the top and selects the first row before sorting, so the initial
		// selection is row 0 of the unsorted order.
		this.sort();
	}

	/**
	 * Shows or hides one column after its check item changes, and keeps the ColumnInfo flag in
	 * step. showColumn appends the new column at the end. It is then moved right after the nearest
	 * visible column that precedes it in COLUMN_NAMES, or to position 0 if there is none. For
	 * example, with colName in view position 0 and colDescription being shown, showAt is 1. Hiding
	 * removes the TableColumn whose identifier equals the name.
	 */
	private void columnSelectionChanged(final String name, final boolean selected) {
		final MTextDocumentListUI.ColumnInfo columnInfo = mDocumentListUI.getColumnInfo(name);
		final TableColumnModel columnModel = docListTable.getColumnModel();
		columnInfo.setVisible(selected);
		if (selected) {
			this.showColumn(columnModel, name, columnInfo);
			int showAt = 0;
			String lastVisible = null;
			for (int i = 0; i < MTextDocumentListUI.COLUMN_NAMES.length; ++i) {
				final String col = MTextDocumentListUI.COLUMN_NAMES[i];
				if (col.equals(name)) {
					break;
				}
				if (mDocumentListUI.getColumnInfo(i).getVisible()) {
					lastVisible = col;
				}
			}
			if (lastVisible != null) {
				showAt = columnModel.getColumnIndex(lastVisible) + 1;
			}
			// The column just appended is always the last one, so moving count-1 places the new
			// column.
			columnModel.moveColumn(columnModel.getColumnCount() - 1, showAt);
		} else {
			final int colIdx = columnModel.getColumnIndex(name);
			columnModel.removeColumn(columnModel.getColumn(colIdx));
		}

	}

	private void initDND(final JTable table) {

		// Three pieces are registered on the table: a gesture recognizer that starts a drag of the
		// selected documents, a drop target on the table and another on the panel itself, and a
		// TransferHandler. The panel's drop target accepts drops that land outside the table's
		// bounds.
		final DragSource dragSource = DragSource.getDefaultDragSource();
		dragSource
				.createDefaultDragGestureRecognizer(table, DnDConstants.ACTION_COPY_OR_MOVE,
						new TreeDragGestureListener());
		new DropTarget(table, new TableDropTargetListener());
		new DropTarget(this, new TableDropTargetListener());

		// Reports COPY_OR_MOVE so that setDragEnabled and exportToClipboard in copyToClipboard
		// have source actions to work with.
		final TransferHandler th = new TransferHandler() {

			@Override
			public int getSourceActions(JComponent c) {
				return COPY_OR_MOVE;
			}
		};
		table.setTransferHandler(th);
		table.setDragEnabled(true);

	}

	/**
	 * Scrolls (if necessary) the first document to be visible.
	 */
	void scrollToTop() {

		// The scroll bars reset first; selectRow then scrolls row 0 into view as well.
		final JScrollPane scrollPane = getJScrollPane();
		scrollPane.getVerticalScrollBar().setValue(0);
		scrollPane.getHorizontalScrollBar().setValue(0);
		this.selectFirstDocument();
	}

	private void selectFirstDocument() {
		final JTable table = getDocListTable();
		final int rowCount = table.getRowCount();
		// On an empty table nothing is selected and no exception is raised.
		if (rowCount > 0) {
			selectRow(0);
		}
	}

	/**
	 * Scrolls (if necessary) the last document to be visible.
	 */
	void scrollToBottom() {
		final JScrollPane scrollPane = getJScrollPane();
		final JScrollBar verticalScrollBar = scrollPane.getVerticalScrollBar();
		// JScrollBar clamps the value to maximum minus extent, so passing the maximum reaches the
		// bottom.
		verticalScrollBar.setValue(verticalScrollBar.getMaximum());
		scrollPane.getHorizontalScrollBar().setValue(0);
		this.selectLastDocument();
	}

	private void selectLastDocument() {
		final JTable table = getDocListTable();
		final int rowCount = table.getRowCount();
		if (rowCount > 0) {
			selectRow(rowCount - 1);
		}
	}

	/**
	 * Builds a fresh DefaultTableColumnModel, so columns added earlier are discarded. Each listed
	 * column is marked visible, and when widths are given, columnWidths[i] belongs to
	 * visibleColumns[i].
	 */
	private void setupColumns(final String[] visibleColumns, final int[] columnWidths) {
		final TableColumnModel m = new DefaultTableColumnModel();
		for (int i = 0; i < visibleColumns.length; ++i) {
			final String columnName = visibleColumns[i];
			final MTextDocumentListUI.ColumnInfo info = mDocumentListUI.getColumnInfo(columnName);
			info.setVisible(true);
			if (columnWidths != null) {
				info.setWidth(columnWidths[i]);
			}
			this.showColumn(m, columnName, info);
		}
		getDocListTable().setColumnModel(m);
		getDocListTable().setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
	}

	/**
	 * Creates the TableColumn for one name. The identifier is set to the name because
	 * columnSelectionChanged, updateOptions and sort look columns up by that identifier. If
	 * maxWidth is positive, the cap is the larger of width and maxWidth; for example, width 120
	 * with maxWidth 80 gives a cap of 120. Otherwise exactWidth fixes min, max and preferred width
	 * to the width and disables resizing. A width of 0 leaves the TableColumn defaults.
	 */
	void showColumn(final TableColumnModel m, final String columnName,
			final MTextDocumentListUI.ColumnInfo info) {
		final TableColumn col = new TableColumn();
		col.setHeaderValue(info.getHeader());
		col.setHeaderRenderer(mDocumentListUI.getTableHeaderCellRenderer());
		col.setModelIndex(mDocumentListUI.getColumnIndex(columnName));
		col.setIdentifier(columnName);
		if (info.getWidth() > 0) {
			col.setPreferredWidth(info.getWidth());
		}
		if (info.getMaxWidth() > 0) {
			col.setMaxWidth(Math.max(info.getWidth(), info.getMaxWidth()));
		} else if (info.isExactWidth()) {
			col.setMinWidth(info.getWidth());
			col.setMaxWidth(info.getWidth());
			col.setResizable(false);
		}
		m.addColumn(col);
	}

	/**
	 * This method initializes jScrollPane
	 * 
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getJScrollPane() {
		// Created lazily on first use. It is not focusable, so keyboard focus always lands on the
		// table inside it.
		if (jScrollPane == null) {
			jScrollPane = new JScrollPane();
			jScrollPane.setViewportView(getDocListTable());
			jScrollPane.getViewport().setBackground(SystemColor.text);
			jScrollPane.setFocusable(false);
			jScrollPane.setRequestFocusEnabled(false);
		}
		return jScrollPane;
	}

	public boolean requestFocusInWindow() {
		// Redirects focus requests to the table, which owns the key, focus and selection
		// listeners.
		return getDocListTable().requestFocusInWindow();
	}

	private void selectRow(final int row) {
		getDocListTable().getSelectionModel().setSelectionInterval(row, row);
		// Scrolls the first cell of the row into view, including its spacing, so the new selection
		// is visible.
		final Rectangle aRect = getDocListTable().getCellRect(row, 0, true);
		getDocListTable().scrollRectToVisible(aRect);
	}

	/**
	 * This method initializes docListTable
	 * 
	 * @return javax.swing.JTable
	 */
	private JTable getDocListTable() {
		// Created once. Every listener and key binding below is installed only on that first call.
		if (docListTable == null) {
			docListTable = new SwingUITable();
			// Copies the panel's focus traversal keys onto the table, so Tab and Shift+Tab leave
			// the table instead of moving between cells.
			docListTable.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
					getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS));
			docListTable
					.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,
							getFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS));

			SwingUtil.replaceShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0, false),
					KeyStroke.getKeyStroke(KeyEvent.VK_F8, KeyEvent.ALT_DOWN_MASK, false), docListTable);
			SwingUtil.replaceShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0, false),
					KeyStroke.getKeyStroke(KeyEvent.VK_F6, KeyEvent.ALT_DOWN_MASK, false), docListTable);

			docListTable.setShowHorizontalLines(false);
			docListTable.setShowVerticalLines(false);
			// Fires on every ListSelectionEvent, including those where getValueIsAdjusting is
			// true, so a drag-selection notifies listeners several times.
			docListTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(final ListSelectionEvent e) {
					fireSelectionChanged(getSelectedDocuments());
				}
			});
			docListTable.addFocusListener(new FocusListener() {

				public void focusGained(final FocusEvent e) {
					fireFocusGained();
				}

				public void focusLost(final FocusEvent e) {
					fireFocusLost();
				}
			});
			docListTable.addKeyListener(new KeyAdapter() {

				// Time of the previous non-action key, kept per listener to decide whether a
				// keystroke continues the current search.
				private long mLastSearchKeyTime = 0L;

				public void keyPressed(final KeyEvent e) {
					if (e.isActionKey()) {
						mKeyBuffer.setLength(0);
					} else {
						// support for searching document while typing in the list
						final long now = System.currentTimeMillis();
						// The timestamp is updated before the Shift check, so pressing Shift
						// between letters keeps the search going.
						if ((now - mLastSearchKeyTime) > mSearchKeyDelay) {
							mKeyBuffer.setLength(0);
						}
						mLastSearchKeyTime = now;
						if (e.getKeyCode() == KeyEvent.VK_SHIFT) {
							return;
						}
						// Key codes below 32 cover control keys such as Backspace, Tab, Enter,
						// Escape, Ctrl and Alt, and they clear the buffer. Up and Down are matched
						// explicitly as well.
						if (e.getKeyCode() < 32 || e.getKeyCode() == KeyEvent.VK_DOWN
								|| e.getKeyCode() == KeyEvent.VK_UP) {
							mKeyBuffer.delete(0, mKeyBuffer.length()); // clear all old input
						} else {
							final char c = e.getKeyChar();
							// A new prefix searches from row 0. An extended prefix searches from
							// the selected row, so that row stays selected while it still matches.
							int rowIndex = 0;
							if (mKeyBuffer.length() > 0) {
								rowIndex = getDocListTable().getSelectedRow();
							}

							// repeating the same single letter moves on to the next match
							if (mKeyBuffer.length() == 1
									&& c == mKeyBuffer.charAt(0)) {
								++rowIndex;
							} else {
								mKeyBuffer.append(c);
							}
							final DocumentTableModel model = (DocumentTableModel) getDocListTable()
									.getModel();
							// Going by the parameter order used in findDocument(String,
							// SearchDialogOptions), this searches forward, not by whole words and
							// not case-sensitively. When no row matches, the selection is left
							// unchanged.
							final int row = model.findDocument(mKeyBuffer.toString(), rowIndex, false, false,
									false, false);
							if (row > -1) {
								selectRow(row);
							}
						}
					}
				}

				public void keyReleased(final KeyEvent e) {
					final int keyCode = e.getKeyCode();
					// A release with an undefined character, key code 0 and no modifiers is
					// treated as the context-menu key too. The menu opens only when one has been
					// set with setPopupMenu.
					if ((keyCode == KeyEvent.VK_CONTEXT_MENU)
							|| ((e.getKeyChar() == KeyEvent.CHAR_UNDEFINED) && (keyCode == 0) && (e
									.getModifiers() == 0))) {
						// KeyEvent.getModifiers isn't the most reliable way to detect the context menu key, but there is
						// no direct support for the key, so we test it this way
						if (popupMenuPanel != null) {
							showPopupMenu();
						}
					}
					super.keyReleased(e);
				}
			});
			SwingUtil.replaceShortcutKey(KeyStroke.getKeyStroke("ENTER"), null, docListTable);
			SwingUtil.replaceShortcutKey(KeyStroke.getKeyStroke("ESCAPE"), null, docListTable);
			// Home and End are bound in the table's own WHEN_ANCESTOR_OF_FOCUSED_COMPONENT map,
			// which takes precedence over the look-and-feel bindings for these keys. They select
			// the first or last row and scroll to it, but unlike scrollToTop they do not reset the
			// horizontal scroll bar.
			final ActionMap tableActionMap = docListTable.getActionMap();
			tableActionMap.put(ACTION_HOME, new AbstractAction() {
				public void actionPerformed(final ActionEvent e) {
					selectFirstDocument();
				}
			});
			tableActionMap.put(ACTION_END, new AbstractAction() {
				public void actionPerformed(final ActionEvent e) {
					selectLastDocument();
				}
			});
			final InputMap inputMap = docListTable.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), ACTION_HOME);
			inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), ACTION_END);
			// On focus gain, an empty selection becomes row 0 when rows exist. The selection
			// colors switch between highlight colors with focus and control colors without it, so
			// the selection looks inactive when the table is unfocused.
			docListTable.addFocusListener(new FocusListener() {
				public void focusGained(final FocusEvent e) {
					final int row = docListTable.getSelectedRow();
					if (row == -1 && docListTable.getRowCount() > 0) {
						docListTable.getSelectionModel().setSelectionInterval(0, 0);
					}
					docListTable.setSelectionBackground(SystemColor.textHighlight);
					docListTable.setSelectionForeground(SystemColor.textHighlightText);
				}

				public void focusLost(final FocusEvent e) {
					docListTable.setSelectionBackground(SystemColor.control);
					docListTable.setSelectionForeground(SystemColor.textText);
				}
			});
		}
		return docListTable;
	}

	/**
	 * On the header, a popup trigger on press or release opens the column chooser, and a left
	 * click sorts by the clicked column.
	 */
	private class TableHeaderMouseListener extends MouseAdapter {
		public void mousePressed(MouseEvent e) {
			if (e.isPopupTrigger()) {
				showColumnSelectionPopup(e);
			}
		}

		public void mouseReleased(MouseEvent e) {
			if (e.isPopupTrigger()) {
				showColumnSelectionPopup(e);
			}
		}

		/**
		 * Only acts on a DocumentListTableModel. The view column under the mouse is converted to a
		 * model index and then used as a position in COLUMN_NAMES. A click beyond the last column
		 * gives -1, and an unsortable column makes getSortColumn return 0; both leave the sort and
		 * the selection unchanged.
		 */
		public void mouseClicked(final MouseEvent e) {
			final JTable table = getDocListTable();
			final TableModel model = table.getModel();
			if (model instanceof MTextDocumentListUI.DocumentListTableModel) {
				final MTextDocumentListUI.DocumentListTableModel docModel = (MTextDocumentListUI.DocumentListTableModel) model;

				// store selected document name
				final String docName = getSelectedDocumentName(docModel);

				// sort
				final int viewColumn = table.getColumnModel().getColumnIndexAtX(e.getX());
				final int column = table.convertColumnIndexToModel(viewColumn);
				if (MouseEvent.BUTTON1 == e.getButton()) {
					int sortColumn = -1;
					if (column != -1) {
						sortColumn = getSortColumn(column);
						if (sortColumn == 0) {
							return;
						}
						// Clicking a new column sorts it ascending, and each further click on the
						// same column flips the direction. For example, Name then Name gives
						// ascending, then descending.
						if (mLastColumn != column) {
							mAscending = true;
						} else {
							mAscending = !mAscending;
						}
						mLastColumn = column;
						setOrderIcon(viewColumn, mAscending);
						mDocumentListUI.sort(sortColumn, mAscending);

						// select previously selected document again
						if (docName == null) {
							table.clearSelection();
						} else {
							// Sorting moves rows, so the name saved before the sort is used to
							// find the document again. Only the lead selected row is restored; any
							// other selected rows are not.
							final int row = docModel.findDocument(docName, 0, false, true, true, false);
							if (row >= 0) {
								table.changeSelection(row, 0, false, false);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Collects the documents of all selected rows in selection order, wraps them in
	 * TransferableDocuments and starts a drag with the move cursor. The cast holds because
	 * getDocListTable creates a SwingUITable.
	 */
	private class TreeDragGestureListener implements DragGestureListener {
		public void dragGestureRecognized(final DragGestureEvent dragGestureEvent) {

			final SwingUITable table = (SwingUITable) dragGestureEvent.getComponent();

			final int[] rows = table.getSelectedRows();
			final IDocumentInformation[] documents = new IDocumentInformation[rows.length];
			final MTextDocumentListUI.DocumentListTableModel model = mDocumentListUI.getTableModel();
			for (int i = 0; i < rows.length; ++i) {
				documents[i] = model.getDocumentAtRow(rows[i]);
			}

			final TransferableDocuments node = new TransferableDocuments(documents);
			dragGestureEvent.startDrag(DragSource.DefaultMoveDrop, node, new TableDragSourceListener());
		}
	}

	/**
	 * Changes the drag cursor only when the drop action differs from the last one seen. When both
	 * bits are set, copy takes precedence over move. dragExit resets lastAction to 0, so the next
	 * dragEnter sets the cursor again.
	 */
	private static class TableDragSourceListener implements DragSourceListener {

		private int lastAction;

		public void dragDropEnd(final DragSourceDropEvent dragSourceDropEvent) {
		}

		private void updateCursor(final DragSourceDragEvent dragSourceDragEvent) {
			final int action = dragSourceDragEvent.getDropAction();
			if (lastAction == action) {
				return;
			}
			final DragSourceContext context = dragSourceDragEvent.getDragSourceContext();
			if ((action & DnDConstants.ACTION_COPY) != 0) {
				context.setCursor(DragSource.DefaultCopyDrop);
			} else if ((action & DnDConstants.ACTION_MOVE) != 0) {
				context.setCursor(DragSource.DefaultMoveDrop);
			} else {
				context.setCursor(DragSource.DefaultMoveNoDrop);
			}
			lastAction = action;
		}

		public void dragEnter(final DragSourceDragEvent dragSourceDragEvent) {
			updateCursor(dragSourceDragEvent);
		}

		public void dragExit(final DragSourceEvent dragSourceEvent) {
			dragSourceEvent.getDragSourceContext().setCursor(DragSource.DefaultMoveNoDrop);
			lastAction = 0;
		}

		public void dragOver(final DragSourceDragEvent dragSourceDragEvent) {
			updateCursor(dragSourceDragEvent);
		}

		public void dropActionChanged(final DragSourceDragEvent dragSourceDragEvent) {
			updateCursor(dragSourceDragEvent);
		}
	}

	/**
	 * On dragEnter and dropActionChanged, a drag is accepted as a copy only if the rights grant
	 * CREATE_DOCUMENTS and the transferable offers DOCUMENT_INFORMATION_FLAVOR. dragOver looks
	 * only at the action bits, and drop checks permission and flavor again.
	 */
	private class TableDropTargetListener implements DropTargetListener {
		public void dragEnter(final DropTargetDragEvent dropTargetDragEvent) {
			checkDropStartRights(dropTargetDragEvent);
		}

		private void checkDropStartRights(final DropTargetDragEvent dropTargetDragEvent) {
			final boolean permission = mDocumentListUI.mRights
					.isPermissionGranted(AccessPermission.CREATE_DOCUMENTS);
			final Transferable tr = dropTargetDragEvent.getTransferable();
			if (permission
					&& tr.isDataFlavorSupported(TransferableDocuments.DOCUMENT_INFORMATION_FLAVOR)) {
				dropTargetDragEvent.acceptDrag(DnDConstants.ACTION_COPY);
			} else {
				dropTargetDragEvent.rejectDrag();
			}
		}

		public void dragExit(final DropTargetEvent dropTargetEvent) {
		}

		public void dragOver(final DropTargetDragEvent dropTargetDragEvent) {
			if ((dropTargetDragEvent.getDropAction() & DnDConstants.ACTION_COPY) > 0) {
				dropTargetDragEvent.acceptDrag(DnDConstants.ACTION_COPY);
			} else {
				dropTargetDragEvent.acceptDrag(DnDConstants.ACTION_NONE);
			}
		}

		public void dropActionChanged(final DropTargetDragEvent dropTargetDragEvent) {
			checkDropStartRights(dropTargetDragEvent);
		}

		/**
		 * Listeners receive the documents before acceptDrop. If getTransferData or any listener
		 * throws, the exception is reported and the drop is rejected. Listeners that already ran
		 * before the one that failed are not undone.
		 */
		public synchronized void drop(final DropTargetDropEvent dropTargetDropEvent) {
			if ((dropTargetDropEvent.getDropAction() & DnDConstants.ACTION_COPY) > 0) {
				try {
					final boolean permission = mDocumentListUI.mRights
							.isPermissionGranted(AccessPermission.CREATE_DOCUMENTS);
					final Transferable tr = dropTargetDropEvent.getTransferable();
					if (permission
							&& tr.isDataFlavorSupported(TransferableDocuments.DOCUMENT_INFORMATION_FLAVOR)) {
						final IDocumentInformation[] documents = (IDocumentInformation[]) tr
								.getTransferData(TransferableDocuments.DOCUMENT_INFORMATION_FLAVOR);
						fireDocumentsDropped(documents);
						dropTargetDropEvent.acceptDrop(DnDConstants.ACTION_COPY);
						dropTargetDropEvent.dropComplete(true);
					} else {
						dropTargetDropEvent.rejectDrop();
					}
				} catch (final UnsupportedFlavorException e) {
					Debug.reportException("Document drag and drop operation failed", e);
					dropTargetDropEvent.rejectDrop();
				} catch (final IOException e) {
					Debug.reportException("Document drag and drop operation failed", e);
					dropTargetDropEvent.rejectDrop();
				} catch (final OperationFailedException e) {
					Debug.reportException("Document drag and drop operation failed", e);
					dropTargetDropEvent.rejectDrop();
				}
			} else {
				dropTargetDropEvent.rejectDrop();
			}
		}
	}

	/**
	 * Null means no popup: right clicks and the context-menu key do nothing for rows.
	 */
	public JPopupMenu getPopupMenu() {
		return this.popupMenuPanel;
	}

	public void setPopupMenu(final JPopupMenu value) {
		this.popupMenuPanel = value;
	}

	/**
	 * Updates the <code>options</code> after changes to the panel by the user.
	 * 
	 * @param options the current options.
	 */
	void updateOptions(final DocumentListOptions options) {
		// Writes the user's layout back in the form initialize reads. Columns are stored in
		// current view order with the "col" prefix stripped, and widths are index-aligned. For
		// example, colName at 200 and colCreated at 120 give ["Name","Created"] and [200,120].
		// colName must be in the view, which holds because it cannot be hidden through the column
		// chooser.
		final JTableHeader tableHeader = getDocListTable().getTableHeader();
		final TableColumnModel columnModel = tableHeader.getColumnModel();

		final int nameColumn = columnModel.getColumnIndex("colName");
		options.setDocumentNameColumnWidth(columnModel.getColumn(nameColumn).getWidth());
		options.setListSortColumn(mLastColumn);
		options.setListSortDir(mAscending);
		final List<String> columns = new ArrayList<String>();
		final int[] columnWidths = new int[columnModel.getColumnCount()];
		for (int i = 0; i < columnModel.getColumnCount(); ++i) {
			final TableColumn column = columnModel.getColumn(i);
			final String identifier = (String) column.getIdentifier();
			columns.add(identifier.substring(3)); // remove 'col' prefix
			columnWidths[i] = column.getWidth();
		}
		options.setVisibleColumns(columns);
		options.setColumnWidths(columnWidths);
	}

	void showColumnSelectionPopup(MouseEvent e) {
		if (mColumnPopupEnabled) {
			mColumnSelectionPopup.show(e.getComponent(), e.getX(), e.getY());
		}
	}

	/**
	 * Returns all selected documents.
	 * 
	 * @return the selected documents.
	 */
	public IDocumentInformation[] getSelectedDocuments() {
		// Selected view rows are used directly as model rows. Rows at or beyond the model's row
		// count are skipped and the array is trimmed at the tail. For example, selection [0,5]
		// with 3 model rows yields one document.
		final int[] sel = getDocListTable().getSelectedRows();
		IDocumentInformation[] result = new IDocumentInformation[sel.length];
		final DocumentTableModel model = (DocumentTableModel) getDocListTable().getModel();
		final int modelSize = model.getRowCount();
		int modelIdx = 0;
		int skipCount = 0;
		for (int i = 0; i < sel.length; ++i) {
			if (sel[i] < modelSize) {
				result[modelIdx] = model.getDocumentAtRow(sel[i]);
				++modelIdx;
			} else {
				++skipCount;
			}
		}
		if (skipCount > 0) {
			result = Arrays.copyOf(result, result.length - skipCount);
		}
		return result;
	}

	public int getSelectedDocumentCount() {
		// Counts table selection rows, so it can exceed the length of getSelectedDocuments when
		// selected rows lie beyond the model's row count.
		return getDocListTable().getSelectedRowCount();
	}

	/**
	 * Returns all documents shown in the UI.
	 * 
	 * @return the results.
	 */
	public IDocumentInformation[] getAllDocuments() {
		final DocumentTableModel model = (DocumentTableModel) getDocListTable().getModel();
		final int count = model.getRowCount();
		final IDocumentInformation[] result = new IDocumentInformation[count];
		for (int i = 0; i < count; ++i) {
			result[i] = model.getDocumentAtRow(i);
		}
		return result;
	}

	public void addDocumentListPanelListener(final IDocumentListPanelListener l) {
		mListeners.add(l);
	}

	public void removeDocumentListPanelListener(final IDocumentListPanelListener l) {
		mListeners.remove(l);
	}

	/**
	 * Searches for the next document that begins with the given string using default settings.
	 * 
	 * @param name the name at least the begin of the document name to search for.
	 * @return index of matching document if a search is in progress, otherwise an invalid index.
	 */
	public int findDocument(final String name) {
		// Default search: starts at row 0, goes forward, matches whole words case-sensitively, and
		// passes true as the last flag.
		return this.findDocument(name, null);
	}

	/**
	 * Searches for the next document that begins with the given string.
	 * <code>options</code> may be set causing other search behaviors.
	 * 
	 * @param name the name at least the begin of the document name to search for.
	 * @param options may be <code>null</code> to use default settings.
	 * @return index of matching document if a search is in progress, otherwise an invalid index.
	 */
	public int findDocument(final String name, final SearchDialogOptions options) {
		final DocumentTableModel model = (DocumentTableModel) getDocListTable().getModel();
		if (options == null) {
			return model.findDocument(name, 0, false, true, true, true);
		}
		int startIndex;
		// Without options.isSearchFromCursor, a backward search starts at the last row and a
		// forward search at row 0.
		if (options.isBackwardSearch()) {
			startIndex = getDocListTable().getModel().getRowCount() - 1;
		} else {
			startIndex = 0;
		}

		// In cursor mode, the search starts one row past the selection, or one row before it when
		// searching backward. A start outside the table returns -1; for example, row 0 selected
		// with a backward search gives -1. The bounds check runs only in this mode.
		if (options.isSearchFromCursor()) {
			final int selectedRow = getDocListTable().getSelectedRow();
			if (selectedRow > -1) {
				if (options.isBackwardSearch()) {
					startIndex = selectedRow - 1;
				} else {
					startIndex = selectedRow + 1;
				}
			}
			if (startIndex < 0) {
				return -1;
			}
			if (startIndex >= getDocListTable().getRowCount()) {
				return -1;
			}
		}
		return model.findDocument(name, startIndex, options.isBackwardSearch(), options
				.isWholeWords(), options.isCaseSensitive(), true);
	}

	/**
	 * Finds current by name with the default search, then selects the neighbouring row and returns
	 * its name. For example, current at row 4 going forward selects row 5. Returns null when the
	 * name is not found or the step would leave the table.
	 */
	public String getNextDocument(String current, boolean forward) {
		int idx = this.findDocument(current);
		if (idx < 0) {
			return null;
		}
		if (forward) {
			idx++;
		} else {
			idx--;
		}
		if (idx >= 0 && idx < getDocListTable().getRowCount()) {
			selectDocument(idx);
			final DocumentTableModel model = (DocumentTableModel) getDocListTable().getModel();
			final IDocumentInformation document = model.getDocumentAtRow(idx);
			return document.getDocumentName();
		} else {
			return null;
		}
	}

	public void selectDocuments(final int[] index) {
		if (index.length > 0) {
			final ListSelectionModel selectionModel = getDocListTable().getSelectionModel();
			// The first index replaces the selection and is scrolled into view; the rest are added
			// without scrolling. In SINGLE_SELECTION mode each add replaces the previous
			// selection, so only the last index stays selected.
			selectDocument(index[0]);
			for (int i = 1; i < index.length; ++i) {
				selectionModel.addSelectionInterval(index[i], index[i]);
			}
		}
	}

	/**
	 * Selects the document at the given index.
	 * 
	 * @param index the row index of the document.
	 */
	public void selectDocument(int index) {
		// No bounds check is done here: the index is passed straight to the selection model and
		// getCellRect.
		getDocListTable().getSelectionModel().setSelectionInterval(index, index);
		final Rectangle aRect = getDocListTable().getCellRect(index, 0, true);
		getDocListTable().scrollRectToVisible(aRect);
	}

	void fireSingleClick(final IDocumentInformation[] selected) {
		for (int i = 0, count = mListeners.size(); i < count; ++i) {
			final IDocumentListPanelListener l = (IDocumentListPanelListener) mListeners.get(i);
			l.singleClick(selected);
		}
	}

	void fireDoubleClick(final IDocumentInformation[] selected) {
		for (int i = 0, count = mListeners.size(); i < count; ++i) {
			final IDocumentListPanelListener l = (IDocumentListPanelListener) mListeners.get(i);
			l.doubleClick(selected);
		}
	}

	void fireSelectionChanged(final IDocumentInformation[] selected) {
		for (int i = 0, count = mListeners.size(); i < count; ++i) {
			final IDocumentListPanelListener l = (IDocumentListPanelListener) mListeners.get(i);
			l.selectionChanged(selected);
		}
	}

	void fireTableDataChanged() {
		for (int i = 0, count = mListeners.size(); i < count; ++i) {
			final IDocumentListPanelListener l = (IDocumentListPanelListener) mListeners.get(i);
			l.tableDataChanged();
		}
	}

	void fireFocusGained() {
		for (int i = 0, count = mListeners.size(); i < count; ++i) {
			final IDocumentListPanelListener l = (IDocumentListPanelListener) mListeners.get(i);
			l.focusGained();
		}
	}

	void fireFocusLost() {
		for (int i = 0, count = mListeners.size(); i < count; ++i) {
			final IDocumentListPanelListener l = (IDocumentListPanelListener) mListeners.get(i);
			l.focusLost();
		}
	}

	void fireDocumentsDropped(final IDocumentInformation[] documents) throws OperationFailedException {
		// The first listener that throws stops the loop, so the remaining listeners are not told
		// about the drop.
		for (final Iterator it = mListeners.iterator(); it.hasNext();) {
			final IDocumentListPanelListener l = (IDocumentListPanelListener) it.next();
			l.documentsDropped(documents);
		}

	}

	/**
	 * Switches the current document filter on.
	 * 
	 * @param condition the filter condition.
	 */
	void setFilterOn(final DocumentListFilterCondition condition) {
		mDocumentListUI.setFilterOn(condition);
	}

	/**
	 * Switches the current document filter off.
	 */
	void setFilterOff() {
		mDocumentListUI.setFilterOff();
	}

	/**
	 * Returns the currently selected document if any.
	 * 
	 * @param model the table model containing the document info objects to select from.
	 * @return the document's name.
	 */
	private String getSelectedDocumentName(final MTextDocumentListUI.DocumentListTableModel model) {
		// Uses the lead selected row only. Returns null when nothing is selected or the model has
		// no document for that row.
		final int rowIndex = getDocListTable().getSelectedRow();
		if (rowIndex < 0) {
			return null;
		}
		final IDocumentInformation docInfo = model.getDocumentAtRow(rowIndex);
		if (docInfo == null) {
			return null;
		}
		return docInfo.getDocumentName();
	}

	/**
	 * Maps the COLUMN_NAMES entry at a model column index to the key passed to
	 * MTextDocumentListUI.sort. 0 means not sortable, both for an index outside the array and for
	 * a name not listed. The header click handler and initialize both rely on that 0.
	 */
	private int getSortColumn(final int column) {
		if (!(column >= 0 && column < MTextDocumentListUI.COLUMN_NAMES.length)) {
			return 0;
		}
		switch (MTextDocumentListUI.COLUMN_NAMES[column]) {
		case "colName":
			return 1;
		case "colDescription":
			return 2;
		case "colCreated":
			return 3;
		case "colCreatedBy":
			return 4;
		case "colLockedBy":
			return 4;
		case "colPrinted":
			return 5;
		case "colPrintedBy":
			return 6;
		case "colModified":
			return 7;
		case "colModifiedBy":
			return 8;
		case "colLocked":
			return 10;
		case "colLockedBySession":
			return 12;
		case "colAssignee":
			return 15;
		case "colState":
			return 16;
		}
		return 0;
	}

	/**
	 * sortColumn here is a view index. The sort arrow is first removed from any header whose value
	 * is a JLabel holding one of the two arrow icons, and then set on the target header. Header
	 * values that are not JLabels get no icon.
	 */
	private void setOrderIcon(final int sortColumn, final boolean isAscending) {
		final TableColumnModel columnModel = getDocListTable().getColumnModel();
		TableColumn column = null;
		Object renderer = null;
		for (int index = 0; index < columnModel.getColumnCount(); ++index) {
			column = columnModel.getColumn(index);
			renderer = column.getHeaderValue();
			if (renderer instanceof JLabel) {
				final JLabel label = (JLabel) renderer;
				if (label.getIcon() == mIconUp || label.getIcon() == mIconDown) {
					((JLabel) renderer).setIcon(null);
				}
			}
		}
		column = columnModel.getColumn(sortColumn);
		renderer = column.getHeaderValue();
		if (renderer instanceof JLabel) {
			if (isAscending) {
				((JLabel) renderer).setIcon(mIconUp);
			} else {
				((JLabel) renderer).setIcon(mIconDown);
			}
		}
	}

	void sort() {
		// Runs first, so row 0 is selected and scrolled to before the rows are reordered.
		this.scrollToTop();
		int viewColIndex;
		// getColumnIndex throws IllegalArgumentException when the column is not in the view. In
		// that case sorting falls back to column 0, and that column must then be shown.
		try {
			viewColIndex = docListTable.getColumnModel().getColumnIndex(
					MTextDocumentListUI.COLUMN_NAMES[mLastColumn]);
		} catch (final IllegalArgumentException e) {
			mLastColumn = 0;
			viewColIndex = docListTable.getColumnModel().getColumnIndex(
					MTextDocumentListUI.COLUMN_NAMES[mLastColumn]);
		}
		this.setOrderIcon(viewColIndex, mAscending);
		mDocumentListUI.sort(this.getSortColumn(mLastColumn), mAscending);
	}

	public boolean isFocusOwner() {
		// True when focus is on the panel, on the table, or on any direct child of the panel.
		if (super.isFocusOwner()) {
			return true;
		}
		if (this.getDocListTable().isFocusOwner()) {
			return true;
		}
		for (int i = 0; i < getComponentCount(); ++i) {
			if (getComponent(i).isFocusOwner()) {
				return true;
			}
		}
		return false;
	}

	void copyToClipboard(final Clipboard clipboard) {
		final TransferHandler handler = docListTable.getTransferHandler();
		// Uses whatever TransferHandler the table currently has. When drag and drop is on, that is
		// the one set in initDND.
		handler.exportToClipboard(docListTable, clipboard, TransferHandler.COPY);
	}

	public void setMultiSelect(final boolean value) {
		if (value) {
			this.getDocListTable().getSelectionModel().setSelectionMode(
					javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		} else {
			this.getDocListTable().getSelectionModel().setSelectionMode(
					javax.swing.ListSelectionModel.SINGLE_SELECTION);
		}
	}

	/**
	 * Shows the popupMenus below the currently selected entry (or at the top of the visible area if there is none selected).
	 */
	public void showPopupMenu() {

		final JTable table = getDocListTable();
		// Adding one places the menu under the selected row. Example: row 2 with row height 16
		// gives y = 48, unless the view is scrolled further down. With no selection the value is
		// 0, so y becomes the vertical scroll offset, the top of the visible area. The calculation
		// assumes all rows have the same height.
		final int selected = table.getSelectedRow() + 1;
		final JScrollPane scrollPane = getJScrollPane();
		final int y = Math.max(scrollPane.getVerticalScrollBar().getValue(), selected
				* table.getRowHeight());
		final int x = scrollPane.getHorizontalScrollBar().getValue();
		popupMenuPanel.show(table, x, y);
	}

	public void setEnableColumnPopup(boolean show) {
		// Only gates the header popup. Column visibility itself is not changed.
		mColumnPopupEnabled = show;
	}

}
