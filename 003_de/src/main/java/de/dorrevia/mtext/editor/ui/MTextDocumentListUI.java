/*
 * Presents an IDocumentList as a Swing table: the constructor builds one column descriptor per
 * entry of COLUMN_NAMES, and DocumentListTableModel reads rows straight from whichever list
 * setFolder installed. setFolder moves the progress listener to the new list and reapplies the
 * stored filter and sort, so setParent should be called first for the wait-cursor handler to
 * exist. Storage events decide whether a change touches the shown list and then call refresh,
 * which reloads on the UI update path, keeps the selection by document name and notifies the
 * update listener. Errors go to an optional callback on a separate thread, and three nested
 * renderers draw headers, timestamps and boolean icons.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.AccessPermission;
import de.dorrevia.mtext.api.FolderAccessRights;
import de.dorrevia.mtext.api.FolderOrigin;
import de.dorrevia.mtext.editor.common.DocumentListFilterCondition;
import de.dorrevia.mtext.editor.common.DocumentTableModel;
import de.dorrevia.mtext.editor.common.IDocumentInformation;
import de.dorrevia.mtext.editor.common.IDocumentList;
import de.dorrevia.mtext.editor.common.IProgressListener;
import de.dorrevia.mtext.editor.common.MTextCommonException;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.ExtendedDocumentUserInformation;
import de.dorrevia.mtext.format.config.GlobalSettings;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.util.gui.SwingUIUpdate;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Toolkit;
import java.security.Principal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

public class MTextDocumentListUI implements DocumentStorageListener {
	// TODO: Spaltenliste nicht mehr so hartcodiert speichern
	public final static String[] COLUMN_NAMES = new String[] { "colName", "colCreated", "colCreatedBy", "colModified", "colModifiedBy",
			"colLockState", "colLocked", "colLockedBy", "colPrinted", "colPrintedBy", "colState", "colAssignee", "colDescription" };

	/**
	 * Passed to setMaxExecutionTime on every folder switch; the list interprets its unit.
	 */
	private static int MAX_DOCLIST_EXECUTION_TIME = 12;

	/**
	 * Kept across folder switches so setFolder applies the same filter to a new list; null means
	 * no filter.
	 */
	protected DocumentListFilterCondition mCondition = null;

	private DocumentListErrorMessageCallback mErrorMessageCallback;
	IDocumentList mDocumentList;
	/**
	 * Read by getRowCount to hide all rows when listing is not permitted; setFolder assigns it
	 * together with the list.
	 */
	FolderAccessRights mRights;
	DocumentListTableModel mTableModel = null;
	private final ArrayList<ColumnInfo> mColumnInfos = new ArrayList<ColumnInfo>();
	private IProgressListener mProgress;
	private final DateFormat mDateFormat;

	private final Localizator mLocalizator;
	/**
	 * Sort column and direction are remembered here so setFolder can reapply them to each new
	 * list.
	 */
	private int mSortBy = 1;
	private boolean mSortAscending = true;
	private DocumentListUpdatedListener mListUpdatedListener;
	private final ExtendedDocumentUserInformation mCurrentUser;
	private DocumentListSelectionModel mSelectionModel;

	/**
	 * The name column gets the configured width and the screen width as its maximum; all other
	 * columns start with width 0.
	 */
	public MTextDocumentListUI(GlobalSettings globalSettings, SwingLocalizator localizator, DocumentListOptions options,
			ExtendedDocumentUserInformation currentUser) {
		mLocalizator = localizator;
		mCurrentUser = currentUser;
		int maxNameColWidth = Toolkit.getDefaultToolkit().getScreenSize().width;
		mColumnInfos.add(new ColumnInfo(COLUMN_NAMES[0], mLocalizator.getString(COLUMN_NAMES[0]), null,
				options.getDocumentNameColumnWidth(), maxNameColWidth, false));
		for (int i = 1; i < COLUMN_NAMES.length; i++) {
			String label = mLocalizator.getString(COLUMN_NAMES[i]);
			Icon icon = localizator.getIcon(COLUMN_NAMES[i]);
			// A header shows either an icon or a translated text: the text is dropped when an icon
			// exists or when the lookup returned the key unchanged, e.g. getString("colLocked")
			// giving "colLocked".
			if (icon != null || COLUMN_NAMES[i].equals(label)) {
				label = null;
			}
			mColumnInfos.add(new ColumnInfo(COLUMN_NAMES[i], label, icon, 0, 0, false));
		}
		// Medium date and time in the locale of the localizator's resource bundle, used by
		// TimestampTableCellRenderer.
		mDateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, localizator.mBundle.getLocale());
		mTableModel = new DocumentListTableModel();
	}

	/**
	 * Exact, case-sensitive match against the fixed column ids.
	 */
	public static boolean isColumnId(String value) {
		for (String col : COLUMN_NAMES) {
			if (col.equals(value)) {
				return true;
			}
		}
		return false;
	}

	public ColumnInfo getColumnInfo(int i) {
		return mColumnInfos.get(i);
	}

	public ColumnInfo getColumnInfo(String columnName) {
		for (ColumnInfo col : mColumnInfos) {
			if (columnName.equals(col.getName())) {
				return col;
			}
		}
		return null;
	}

	/**
	 * Indexes follow COLUMN_NAMES order, which is also how the table model maps column indexes; -1
	 * when the id is unknown.
	 */
	public int getColumnIndex(String columnName) {
		for (int i = 0; i < mColumnInfos.size(); i++) {
			ColumnInfo col = mColumnInfos.get(i);
			if (columnName.equals(col.getName())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the live list, so changes to widths or visibility are seen by the table model.
	 */
	public ArrayList getColumnInfos() {
		return mColumnInfos;
	}

	public void setParent(Component parent) {
		mProgress = new ProgressHandler(parent);
	}

	public void setFolder(FolderAccessRights rights, IDocumentList documentList) {
		// The old list is detached first so its later loading no longer drives the cursor of this
		// view.
		if (mDocumentList != null) {
			mDocumentList.removeProgressListener(mProgress);
		}
		mRights = rights;
		if (documentList != null) {
			mDocumentList = documentList;
			mDocumentList.setFilter(mCondition);
			mDocumentList.setMaxExecutionTime(MAX_DOCLIST_EXECUTION_TIME);
			mDocumentList.addProgressListener(mProgress);
		} else {
			mDocumentList = null;
		}
		// Reapplies the remembered sort and fires a data change; with a null list nothing happens.
		sort(mSortBy, mSortAscending);
	}

	/**
	 * Sort settings are stored only while a list is present; a failed sort is reported
	 * asynchronously, but the table is still told to reload.
	 */
	public void sort(int sortBy, boolean isAscending) {
		if (mDocumentList != null) {
			mSortBy = sortBy;
			mSortAscending = isAscending;
			try {
				mDocumentList.sort(sortBy, isAscending);
			} catch (MTextCommonException e) {
				asyncErrorMessage(e.getLocalizedMessage());
			}
			mTableModel.fireTableDataChanged();
		}
	}

	public IDocumentList getFolder() {
		return mDocumentList;
	}

	FolderName getFolderName() {
		return (mDocumentList == null ? null : mDocumentList.getFolderName());
	}

	FolderOrigin getFolderOrigin() {
		// Enum valueOf needs origin() to return an exact constant name, otherwise it throws
		// IllegalArgumentException.
		return (mDocumentList == null ? null : FolderOrigin.valueOf(mDocumentList.origin()));
	}

	public DocumentListTableModel getTableModel() {
		return mTableModel;
	}

	@Override
	public void documentDeleted(DocumentName document) {
		// For a physical folder only deletions inside that folder matter; for any other origin
		// every deletion is forwarded to the list.
		if (mDocumentList != null
				&& (!FolderOrigin.physical.equals(getFolderOrigin()) || document.getFolderName().equals(getFolderName()))) {
			mDocumentList.documentDeleted(document);
			mTableModel.fireTableDataChanged();
			fireDocumentListUpdated();
		}
	}

	@Override
	public void documentCreated(DocumentName document) {
		// No null check for the list is needed here because the runnable in refresh checks it.
		if (!FolderOrigin.physical.equals(getFolderOrigin()) || document.getFolderName().equals(getFolderName())) {
			refresh();
		}
	}

	@Override
	public void documentRenamed(DocumentName originalName, DocumentName newDocument) {
		// The list is told about the rename only when the old name could be in it; the refresh
		// below also covers a document moved into this folder from elsewhere.
		if (mDocumentList != null
				&& (!FolderOrigin.physical.equals(getFolderOrigin()) || originalName.getFolderName().equals(getFolderName()))) {
			mDocumentList.documentRenamed(originalName, newDocument);
		}
		if (!FolderOrigin.physical.equals(getFolderOrigin())
				|| originalName.getFolderName().equals(getFolderName())
				|| newDocument.getFolderName().equals(getFolderName())) {
			refresh();
		}
	}

	@Override
	public void documentSaved(DocumentName document, String description, String assignee, String groupAssignee) {
		// In a postbox the list shows documents assigned to the current user, so a save naming
		// another assignee (or none) forces a refresh; a groupbox compares the group assignee with
		// the user's roles instead.
		if (mCurrentUser != null) {
			if (FolderOrigin.postbox.equals(getFolderOrigin())) {
				if (assignee == null || !assignee.equals(mCurrentUser.getGuid())) {
					// Wenn das gespeicherte Dokument dem aktuellen Benutzer nicht zugewiesen ist:
					// -> refresh
					refresh();
					return;
				}
			} else if (FolderOrigin.groupbox.equals(getFolderOrigin())) {
				// Wenn das Dokument nicht einem Gruppencode des aktuellen Benutzers zugewiesen ist:
				// -> refresh
				boolean found = false;
				if (groupAssignee != null) {
					for (String role : mCurrentUser.getUserRoles()) {
						if (groupAssignee.equals(role)) {
							found = true;
							break;
						}
					}
				}
				if (!found) {
					refresh();
					return;
				}
			}
		}
		// Otherwise a refresh happens only if the saved document is among the loaded rows and its
		// description changed; null counts as "", so a save without description does not refresh a
		// row showing "".
		if (mDocumentList != null) {
			// Sonst nur dann refresh, wenn das Dokument in der aktuellen Liste auftaucht und sich die Beschreibung geändert hat
			if (description == null) {
				description = "";
			}
			try {
				int count = mDocumentList.getLoadedDocumentsCount();
				for (int i = 0; i < count; i++) {
					IDocumentInformation doc = mDocumentList.getDocument(i);
					DocumentName name = doc.getName();
					if (document.equals(name)) {
						if (!description.equals(doc.getDocumentDescription())) {
							refresh();
						}
						return;
					}
				}
			} catch (MTextCommonException e) {
			}
		}
	}

	public TimestampTableCellRenderer getTimestampTableCellRenderer() {
		return new TimestampTableCellRenderer();
	}

	public BooleanCellRenderer getIconTableCellRenderer(Icon iconTrue, Icon iconFalse) {
		return new BooleanCellRenderer(iconTrue, iconFalse);
	}

	public TableHeaderCellRenderer getTableHeaderCellRenderer() {
		return new TableHeaderCellRenderer();
	}

	/**
	 * Erneuert den DocumentList-Cache
	 */
	public void refresh() {
		// The selection is captured before the reload and restored by name afterwards, because
		// rows may shift or disappear.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (mDocumentList != null) {
					IDocumentInformation[] select = null;
					if (mSelectionModel != null) {
						select = mSelectionModel.getSelectedDocuments();
					}
					try {
						mDocumentList.refresh();
					} catch (MTextCommonException e) {
						asyncErrorMessage(e.getLocalizedMessage());
					}
					fireDocumentListUpdated();
					mTableModel.fireTableDataChanged();
					restoreSelection(select);
				}
			}
		};
		// The list reload, listener call, table event and selection restore all run inside this
		// one runnable, so they stay in that order.
		SwingUIUpdate.modifyUI(r, false, true);
	}

	/**
	 * Linear scan of the first count rows; restoreSelection passes Integer.MAX_VALUE, so the scan
	 * then ends at a match or when getDocument throws, and either caught exception gives -1.
	 */
	private int findDocument(DocumentName name, int count) {
		for (int i = 0; i < count; i++) {
			IDocumentInformation doc;
			try {
				doc = mDocumentList.getDocument(i);
			} catch (MTextCommonException e) {
				return -1;
			} catch (IndexOutOfBoundsException e) {
				return -1;
			}
			if (name.equals(doc.getName())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Documents no longer found are dropped; if none remain the selection is left untouched.
	 * mSelectionModel is used unchecked because refresh only supplies a non-null array when a
	 * selection model is set.
	 */
	void restoreSelection(IDocumentInformation[] selectedDocuments) {
		if (selectedDocuments != null && selectedDocuments.length > 0) {
			ArrayList<Integer> indexes = new ArrayList<Integer>();
			for (IDocumentInformation doc : selectedDocuments) {
				int idx = findDocument(doc.getName(), Integer.MAX_VALUE);
				if (idx > -1) {
					indexes.add(idx);
				}
			}
			if (indexes.size() > 0) {
				int[] selectIndexes = new int[indexes.size()];
				for (int i = 0; i < selectIndexes.length; i++) {
					selectIndexes[i] = indexes.get(i);
				}
				mSelectionModel.selectDocuments(selectIndexes);
			}
		}
	}

	/**
	 * A null condition is treated as switching the filter off.
	 */
	public void setFilterOn(DocumentListFilterCondition condition) {
		if (condition != null) {
			mCondition = condition;
			if (mDocumentList != null) {
				mDocumentList.setFilter(mCondition);
				mTableModel.fireTableDataChanged();
			}
		} else {
			setFilterOff();
		}
	}

	public void setFilterOff() {
		mCondition = null;
		if (mDocumentList != null) {
			mDocumentList.setFilter(mCondition);
			mTableModel.fireTableDataChanged();
		}
	}

	void setListUpdatedListener(DocumentListUpdatedListener listUpdatedListener) {
		mListUpdatedListener = listUpdatedListener;
	}

	// Zeigt die Fehlermeldung in einem eigenen Thread an
	private void asyncErrorMessage(String message) {
		// Reports only when a callback is registered and a list is shown; each message gets its
		// own thread, so the caller, which may be the table model during rendering, does not wait
		// for the callback.
		if (mErrorMessageCallback != null) {
			if (mDocumentList != null) {
				new Thread("MTextDocumentListUI: message displayer") { //$NON-NLS-1$
					@Override
					public void run() {
						mErrorMessageCallback.showErrorMessage(message);
					}
				}.start();
			}
		}
	}

	DocumentListSelectionModel getSelectionModel() {
		return mSelectionModel;
	}

	void setSelectionModel(DocumentListSelectionModel selectionModel) {
		mSelectionModel = selectionModel;
	}

	public DocumentListErrorMessageCallback getErrorMessageCallback() {
		return mErrorMessageCallback;
	}

	public void setErrorMessageCallback(DocumentListErrorMessageCallback value) {
		mErrorMessageCallback = value;
	}

	private void fireDocumentListUpdated() {
		if (mListUpdatedListener != null) {
			mListUpdatedListener.documentListUpdated();
		}
	}

	/**
	 * Called after a refresh and after a forwarded deletion.
	 */
	interface DocumentListUpdatedListener {
		void documentListUpdated();
	}

	/**
	 * Describes one table column; the JLabel serves as the header value drawn by
	 * TableHeaderCellRenderer, and mVisible starts false until set.
	 */
	static class ColumnInfo {
		String mName;
		JLabel mLabel = new JLabel();
		int mWidth;
		int mMaxWidth;
		boolean mExactWidth;
		boolean mVisible;

		ColumnInfo(String name, String header, Icon icon, int width, int maxWidth, boolean exactWidth) {
			mName = name;
			mWidth = width;
			mMaxWidth = maxWidth;
			mExactWidth = exactWidth;
			mLabel.setText(header);
			mLabel.setIcon(icon);
			mLabel.setIconTextGap(0);
		}

		public String getName() {
			return mName;
		}

		public JLabel getHeader() {
			return mLabel;
		}

		public String getHeaderName() {
			return mLabel.getText();
		}

		public int getWidth() {
			return mWidth;
		}

		public void setWidth(int width) {
			mWidth = width;
		}

		public int getMaxWidth() {
			return mMaxWidth;
		}

		public boolean isExactWidth() {
			return mExactWidth;
		}

		public void setVisible(boolean visible) {
			mVisible = visible;
		}

		public boolean getVisible() {
			return mVisible;
		}
	}

	/**
	 * Keeps no row cache: each call reads from the current mDocumentList.
	 */
	class DocumentListTableModel extends AbstractTableModel implements DocumentTableModel {
		private static final long serialVersionUID = 2126780662366157471L;

		@Override
		public int getRowCount() {
			// Zero rows without a list, without LIST_DOCUMENTS permission, or when counting fails.
			if (mDocumentList == null) {
				return 0;
			}
			if (!mRights.isPermissionGranted(AccessPermission.LIST_DOCUMENTS)) {
				return 0;
			}
			try {
				int rowCount = mDocumentList.getLoadedDocumentsCount();
				return rowCount;
			} catch (MTextCommonException except) {
				asyncErrorMessage(except.getLocalizedMessage());
				return 0;
			}
		}

		@Override
		public int getColumnCount() {
			return mColumnInfos.size();
		}

		@Override
		public String getColumnName(int columnIndex) {
			// Returns the column id, not the localized header text.
			if (columnIndex < mColumnInfos.size()) {
				return mColumnInfos.get(columnIndex).getName();
			}
			return ""; //$NON-NLS-1$
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}

		@Override
		public IDocumentInformation getDocumentAtRow(int rowIndex) {
			if (mDocumentList == null) {
				return null;
			}
			try {
				int before = getRowCount();
				IDocumentInformation result = mDocumentList.getDocument(rowIndex);
				int after = getRowCount();
				if (after != before) {
					if (after > before) {
						fireTableRowsInserted(before, after - 1);
					} else {
						fireTableRowsDeleted(after, before - 1);
					}
				}
				return result;
			} catch (MTextCommonException except) {
				asyncErrorMessage(except.getLocalizedMessage());
				return null;
			}
		}

		// TODO: Spaltenzuordnung nicht mehr so hartkodieren
		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			IDocumentInformation info = getDocumentAtRow(rowIndex);
			if (info == null) {
				return null;
			}
			// Dispatches on the COLUMN_NAMES id at this index, which works because mColumnInfos is
			// built in the same order; unknown ids give "".
			switch (COLUMN_NAMES[columnIndex]) {
			case "colName":
				return info.getDocumentName();
			case "colCreatedBy":
				return formatPrincipal(info.getCreationPrincipal());
			case "colCreated":
				return info.getCreationTimestamp();
			case "colModifiedBy":
				return formatPrincipal(info.getLastModifiedPrincipal());
			case "colModified":
				return info.getLastModifiedTimestamp();
			case "colLocked":
				return info.getLockedDate();
			case "colLockedBy":
				return formatPrincipal(info.getLockedByUser());
			case "colLockState":
				// Lock state 1 maps to Boolean.TRUE, any other value to Boolean.FALSE.
				return (info.getLockState() == 1 ? Boolean.TRUE : Boolean.FALSE);
			case "colPrinted":
				return info.getLastPrintedTimestamp();
			case "colPrintedBy":
				return formatPrincipal(info.getLastPrintedPrincipal());
			case "colDescription":
				return info.getDocumentDescription();
			case "colAssignee":
				// The assignee metadata must be a Principal or null; any other type makes this
				// cast throw ClassCastException.
				return formatPrincipal((Principal) info.getSystemMetadata("METADATA.ASSIGNEE"));
			case "colState":
				return info.getSystemMetadata("METADATA.STATE");
			default:
				return "";
			}
		}

		private String formatPrincipal(Principal value) {
			return value == null ? "" : value.getName();
		}

		// TODO: Spaltenzuordnung nicht mehr so hartkodieren
		@Override
		public Class getColumnClass(int columnIndex) {
			// Lock date and the created, modified and printed columns hold Timestamps, lock state
			// a Boolean; every other column, including the raw state metadata, is declared String.
			switch (COLUMN_NAMES[columnIndex]) {
			case "colLocked":
				return Timestamp.class;
			case "colLockState":
				return Boolean.class;
			case "colCreated":
			case "colModified":
			case "colPrinted":
				return Timestamp.class;
			default:
				return String.class;
			}
		}

		/**
		 * Intentionally ignores writes, matching isCellEditable returning false.
		 */
		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		}

		@Override
		public int findDocument(String name, int startIndex, boolean backwards, boolean exactName, boolean caseSensitive, boolean searchDescription) {
			int count = getRowCount();
			int result = -1;
			if (name == null || count < 1) {
				return result;
			}
			if (!caseSensitive) {
				name = name.toLowerCase();
			}
			if (backwards) {
				// rückwärts suchen
				for (int i = startIndex; i >= 0; i--) {
					IDocumentInformation document = getDocumentAtRow(i);
					String nameFromList = document.getName().getName();
					if (compareNames(nameFromList, name, exactName, caseSensitive)) {
						return i;
					}
					if (searchDescription) {
						if (compareDescription(document.getDocumentDescription(), name, caseSensitive, exactName)) {
							return i;
						}
					}
				}
			} else {
				// vorwärts suchen
				for (int i = startIndex; i < getRowCount(); i++) {
					// The forward loop re-reads getRowCount each time because fetching rows may
					// load more of them.
					IDocumentInformation document = getDocumentAtRow(i);
					String nameFromList = document.getName().getName();
					if (compareNames(nameFromList, name, exactName, caseSensitive)) {
						return i;
					}
					if (searchDescription) {
						if (compareDescription(document.getDocumentDescription(), name, caseSensitive, exactName)) {
							return i;
						}
					}
				}
			}
			return result;
		}

		/**
		 * Exact mode compares whole names, otherwise a prefix match; e.g. search "rep" in
		 * case-insensitive mode matches "Report" because both sides are lowercased.
		 */
		private boolean compareNames(String nameFromList, String name, boolean exactName, boolean caseSensitive) {
			boolean result = false;
			if (exactName) {
				if (caseSensitive) {
					if (nameFromList.equals(name)) {
						result = true;
					}
				} else {
					if (nameFromList.equalsIgnoreCase(name)) {
						result = true;
					}
				}
			} else {
				if (caseSensitive) {
					if (nameFromList.startsWith(name)) {
						result = true;
					}
				} else {
					if (nameFromList.toLowerCase().startsWith(name)) {
						result = true;
					}
				}
			}
			return result;
		}

		/**
		 * Whole-word mode looks for an occurrence whose neighbours pass Constants.isWordSeparator,
		 * string edges counting as a space; a rejected hit retries from one past it, e.g. "art" in
		 * "start art" first hits index 2 and, if 't' is rejected, then index 6.
		 */
		private boolean compareDescription(String description, String search, boolean caseSensitive, boolean wholeWord) {
			if (description == null) {
				return false;
			}
			if (!caseSensitive) {
				description = description.toLowerCase();
			}
			if (wholeWord) {
				int from = 0, found;
				while (from < description.length()) {
					found = description.indexOf(search, from);
					if (found == -1) {
						return false;
					}
					char prev = ' ';
					if (found > 0) {
						prev = description.charAt(found - 1);
					}
					char next = ' ';
					if (found + search.length() < description.length()) {
						next = description.charAt(found + search.length());
					}
					if (Constants.isWordSeparator(prev) && Constants.isWordSeparator(next)) {
						return true;
					} else {
						from = found + 1;
					}
				}
			} else {
				if (description.indexOf(search) > -1) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Expects the ColumnInfo JLabel as header value, copying its text and icon and taking colors
	 * and font from the table header; any other value renders blank.
	 */
	static class TableHeaderCellRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 343939889182440951L;

		public TableHeaderCellRenderer() {
			super();
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			if (table != null) {
				JTableHeader header = table.getTableHeader();
				if (header != null) {
					setForeground(header.getForeground());
					setBackground(header.getBackground());
					setFont(header.getFont());
				}
			}
			if (value != null && value instanceof JLabel) {
				JLabel label = (JLabel) value;
				setText(label.getText());
				setIcon(label.getIcon());
				setIconTextGap(0);
			} else {
				setText(""); //$NON-NLS-1$
				setIcon(null);
			}
			setBorder(UIManager.getBorder("TableHeader.cellBorder")); //$NON-NLS-1$
			return this;
		}
	}

	/**
	 * Inner class so it can use the view's locale-specific mDateFormat; null and epoch-zero
	 * timestamps render as empty text, other non-Timestamp values via toString.
	 */
	class TimestampTableCellRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 8799249616343518883L;

		protected String getTimeStampValue(Timestamp value) {
			if (value == null || value.getTime() == 0) {
				return ""; //$NON-NLS-1$
			}
			if (value.getTime() == 0) {
				return null;
			}
			return mDateFormat.format(value);
		}

		@Override
		protected void setValue(Object value) {
			if (value == null || value instanceof Timestamp) {
				setText(getTimeStampValue((Timestamp) value));
			} else {
				setText(value.toString());
			}
		}
	}

	/**
	 * Compares by identity with Boolean.TRUE, which is the instance getValueAt returns for lock
	 * state; the cell shows only an icon, never text.
	 */
	static class BooleanCellRenderer extends DefaultTableCellRenderer {
		private final Icon mIconTrue;
		private final Icon mIconFalse;

		public BooleanCellRenderer(Icon iconTrue, Icon iconFalse) {
			mIconTrue = iconTrue;
			mIconFalse = iconFalse;
		}

		@Override
		protected void setValue(Object value) {
			setIcon(value == Boolean.TRUE ? mIconTrue : mIconFalse);
			setText(null);
			setIconTextGap(0);
		}
	}

	/**
	 * Zeigt während des Ladens der Dokumentliste den Warte-Cursor an
	 */
	private static class ProgressHandler implements IProgressListener {
		private final Component mCursorOwner;
		private final Cursor mOriginalCursor;

		/**
		 * The cursor is captured once here, so stop always restores this one, whatever the owner
		 * showed in between.
		 */
		protected ProgressHandler(Component cursorOwner) {
			mCursorOwner = cursorOwner;
			mOriginalCursor = mCursorOwner.getCursor();
		}

		@Override
		public void start() {
			if (mCursorOwner != null) {
				mCursorOwner.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			}
		}

		@Override
		public void start(int max) {
			start();
		}

		@Override
		public void stop() {
			if (mCursorOwner != null) {
				mCursorOwner.setCursor(mOriginalCursor);
			}
		}

		@Override
		public void progress(int step) {
		}
	}

	/**
	 * Invoked on a separate, non-Swing thread; implementations that touch Swing components must
	 * hand that work to the event dispatch thread.
	 */
	public interface DocumentListErrorMessageCallback {
		void showErrorMessage(String message);
	}

}
