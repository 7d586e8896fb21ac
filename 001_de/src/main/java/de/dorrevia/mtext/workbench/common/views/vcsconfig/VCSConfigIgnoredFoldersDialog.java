/*
 * Lets the user edit a list of ignored folder names in a one-column table, with toolbar buttons
 * that add or delete a row. Each name is held in a mutable IgnoredFolder wrapper inside
 * mIgnoredFolders, which is both the viewer's input and the source of getIgnoredFolders. Cell
 * edits go through processInput, which stores the name in place, refreshes the table and then
 * calls checkEntries. checkEntries checks every name and passes the outcome to updateStatus, so an
 * error status shows a message and keeps OK disabled. Selection changes and deletions also re-run
 * the check.
 */
package de.dorrevia.mtext.workbench.common.views.vcsconfig;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;

import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public class VCSConfigIgnoredFoldersDialog extends SelectionStatusDialog {
	private List<IgnoredFolder> mIgnoredFolders;
	private TableViewer mViewer;
	private ToolItem mDeleteItem;
		
	/**
	 * The dialog copies the caller's list, so editing rows never changes that list.
	 */
	public VCSConfigIgnoredFoldersDialog(Shell parentShell, List<String> items) {
		super(parentShell);
		// copy the strings in a new list
		mIgnoredFolders = new ArrayList<>(items.stream().map(IgnoredFolder::new).toList());
		setTitle(Messages.getString("VCSConfigIgnoredFoldersDialog.Title")); //$NON-NLS-1$
	}
	@Override
	protected boolean isResizable() {
		return false;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// setup container dialog area

		Composite composite = (Composite) super.createDialogArea(parent);	
		var layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// The dialog cannot be resized, so these 550 by 400 size hints decide its size.
		layoutData.widthHint = 550;
		layoutData.heightHint = 400;
		composite.setLayoutData(layoutData);
		
		// setup toolbar composite
		
		Composite toolbarComposite = new Composite(composite, SWT.NONE);
		toolbarComposite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		toolbarComposite.setLayout(new GridLayout(4, false));

		// setup toolbar
		
		ToolBar toolbar = new ToolBar(toolbarComposite, SWT.FLAT);
		toolbar.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, false, true));
		
		ToolItem addItem = new ToolItem(toolbar, SWT.FLAT);
		addItem.setImage(CommonPlugin. getImage("icons/add.gif"));
		addItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				insertTableItem();
				
			}
		});

		mDeleteItem = new ToolItem(toolbar, SWT.FLAT);
		mDeleteItem.setImage(CommonPlugin.getImage("icons/delete.gif"));
		mDeleteItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				deleteTableItem();
				
			}
		});
				
		// setup table
		
		mViewer = new TableViewer(composite, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		var table = mViewer.getTable();
		table.setLinesVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		TableViewerColumn column = new TableViewerColumn(mViewer, SWT.NONE);

		var tableLayout = new TableLayout();
		table.setLayout(tableLayout);

		// With weight 1 the single column takes the full table width, with a minimum of 100
		// pixels.
		tableLayout.addColumnData(new ColumnWeightData(1, 100, true));

		column.setLabelProvider(new ColumnLabelProvider() {

			@Override
			public String getText(Object element) {
				return element.toString();
			}
		});
		column.setEditingSupport(new EditingSupport(mViewer) {
			private CellEditor mCellEditor;

			@Override
			protected CellEditor getCellEditor(Object element) {
				// One TextCellEditor is created on first use and shared by every row.
				if (mCellEditor == null) {
					mCellEditor = new TextCellEditor(mViewer.getTable());
				}
				return mCellEditor;
			}

			@Override
			protected boolean canEdit(Object element) {
				return true;
			}

			@Override
			protected Object getValue(Object element) {
				return element.toString();
			}

			@Override
			protected void setValue(Object element, Object value) {
				processInput(element, value);
			}
		});
		// Each selection change enables Delete only when a row is selected and re-validates all
		// names.
		mViewer.addSelectionChangedListener(e -> updateToolItems());
		
		mViewer.setContentProvider(ArrayContentProvider.getInstance());
		// The viewer shows the live list, so every change to mIgnoredFolders must be followed by a
		// refresh.
		mViewer.setInput(mIgnoredFolders);
		mViewer.refresh();
		return composite;
	}
	protected void updateToolItems() {
		mDeleteItem.setEnabled(!mViewer.getSelection().isEmpty());
		checkEntries();
	}
	protected void insertTableItem() {
		IgnoredFolder newIgnore = new IgnoredFolder("");
		mIgnoredFolders.add(newIgnore);
		mViewer.refresh();
		// The refresh must come first so the new row exists before its cell editor is opened.
		// Until the user types a name, the empty entry counts as blank in checkEntries.
		mViewer.editElement(newIgnore, 0);
	}
	protected void deleteTableItem() {
		IgnoredFolder selected = getSelectedElement();
		if (selected != null) {
			// IgnoredFolder does not override equals, so remove takes out this exact row, even
			// when another row has the same name.
			mIgnoredFolders.remove(selected);
			mViewer.refresh();
		} 
		updateToolItems();
	}
	
	/**
	 * Returns the first selected row that carries an IgnoredFolder, or null when nothing is
	 * selected.
	 */
	protected IgnoredFolder getSelectedElement() {
		TableItem[] sel = mViewer.getTable().getSelection();
		
		if (sel != null) {
			for (TableItem ti : sel) {
				Object data;
				
				if ((data = ti.getData()) instanceof IgnoredFolder folder) {
					return folder;
				}
			}
		}
		return null;
	}

	private void processInput(Object element, Object value) {
		var folderName = value.toString();
		// indexOf also matches by identity, so only the edited row changes. If the element is not
		// found, the table is still refreshed and re-checked.
		var index = mIgnoredFolders.indexOf(element);
		
		if (index >= 0) {
			mIgnoredFolders.get(index).setFolderName(folderName);
		}
		mViewer.refresh();
		checkEntries();
	}

	private void checkEntries() {
		IStatus status = null;
		boolean hasEmptyNames = mIgnoredFolders.stream()
			.map(f -> f.getFolderName())
			.anyMatch(String::isBlank);
		var invalidFolders = mIgnoredFolders.stream()
			.map(f -> f.getFolderName())
			.filter(f -> !isValidFolder(f) || !isProjectFolder(f))
			.toList();
		
		// A blank name takes precedence over invalid names, so only one error message is shown at
		// a time.
		if (invalidFolders.isEmpty() && !hasEmptyNames) {
			status = new Status(IStatus.OK, PlatformUI.PLUGIN_ID, IStatus.OK, "", null);
		} else { 
			if (hasEmptyNames) {
				status = new Status(IStatus.ERROR, PlatformUI.PLUGIN_ID, IStatus.ERROR, Messages.getString("VCSConfigIgnoredFoldersDialog.EmptyNames"), null);
			} else {
				// For the names "docs", "a/b" and "c\d", the list is ["a/b", "c\d"], and the
				// message names both of them, each in quotes, separated by commas.
				status = new Status(IStatus.ERROR, PlatformUI.PLUGIN_ID, IStatus.ERROR, Messages.format("VCSConfigIgnoredFoldersDialog.InvalidNames", "'" + String.join("', '", invalidFolders)) + "'", null);
			}
		}
		updateStatus(status);
	}
	
	/**
	 * Only a single folder level counts, so "docs" passes while "docs/old" and "docs\old" fail.
	 */
	private static boolean isProjectFolder(String path) {
		return !path.contains("\\") && !path.contains("/");
	}

	/**
	 * Validity depends on the default file system, so the same name can pass on one operating
	 * system and fail on another.
	 */
	private static boolean isValidFolder(String path) {
		try {
			Paths.get(path);
			
			return true;
		} catch (InvalidPathException ipe) {
			return false;
		}
	}

	@Override
	protected void computeResult() {
		
	}
	public List<String> getIgnoredFolders() {
		// Returns the current names in table order, blank ones included, as an unmodifiable list.
		return mIgnoredFolders.stream().map(f -> f.getFolderName()).toList();
	}
	
	/**
	 * Wraps a name so each row is its own object, which lets rows be edited in place and keeps
	 * duplicate names apart.
	 */
	private static class IgnoredFolder {
		private String mFolderName;
		
		public IgnoredFolder(String folderName) {
			mFolderName = folderName;
		}
		public String getFolderName() {
			return mFolderName;
		}
		public void setFolderName(String folderName) {
			mFolderName = folderName;
		}
		@Override
		public String toString() {
			return mFolderName;
		}
	}
}
