/*
 * Resizable dialog for viewing and replacing a binary value. A toolbar offers import from the file
 * system or the workspace, export to a file, and clear, while a disabled text field shows the
 * value through the label provider. Every action reads or replaces mVal and ends with
 * updateActions, which sets which buttons are enabled and refreshes the text. Callers use setVal
 * before open and getVal after it. When mVal is not yet a byte array, export first loads the
 * stored bytes from the owner by key.
 */
package de.dorrevia.mtext.workbench.muser.property.editors;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.dialogs.WorkspaceFileDialog;
import de.dorrevia.mtext.workbench.muser.Messages;
import de.dorrevia.mtext.workbench.muser.property.BlobAttrValueProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class BlobPropertyEditorDialog extends Dialog {
	
	private ToolItem mExportButton;
	
	private ToolItem mImportButton;
	
	private ToolItem mClearButton;
	
	private ToolItem mImportWorkspaceButton;
  	
	private final BlobAttrValueProvider mOwner;

	private final int mKey;

	private Text mText;

	/**
	 * May be null after a clear, a byte array after an import or export, or whatever object setVal
	 * received.
	 */
	private Object mVal;
	
	private ILabelProvider mLabelProvider;
	
	private String mTitle;
	
	private ToolBar mtoolBar;
	
	private Composite mdataComp;
	
	public Object getVal() {
		return mVal;
	}
	
	private void updateTextLabel() {
		// Until the dialog area exists mText is null, so setVal before open only stores the value,
		// and initialize shows it later.
		if(mText != null) {
		    mText.setText(mLabelProvider.getText(mVal));
		}
	}
	
	public void setVal(Object val) {
		mVal = val;
		updateTextLabel();
	}
	
	public BlobPropertyEditorDialog(Shell parent, BlobAttrValueProvider owner, int key,ILabelProvider labelProvider,String title) {
		super(parent);
	    mOwner = owner;
		mKey = key;
		mLabelProvider = labelProvider;
		mTitle = title;
	}
	
	@Override
	protected boolean isResizable() {
		return true;
	}
	
	@Override
	public void create() {
		super.create();
	    // The title is set after super.create, because the shell exists only from then on.
	    getShell().setText(mTitle);
	}
	
	@Override
    protected Control createDialogArea(Composite parent) {
			mdataComp = (Composite) super.createDialogArea(parent);
			initialize(mdataComp);
			return mdataComp;
	}
    
	private class ExportAction extends Action {
		public ExportAction() {
			super("EXPORT_ACTION");
		}

		@Override
		public void run() {
			FileDialog dialog = new FileDialog(BlobPropertyEditorDialog.this.getShell(), SWT.SAVE);
			String val = dialog.open();
			if(val != null) {
				// The cell value may be something other than raw bytes, so the bytes are loaded
				// from the owner with mKey and replace mVal.
				if(!(mVal instanceof byte[])) {
					mVal = mOwner.getBlobValue(mKey);
				}
				try {
					// The stream is closed in finally even when write fails. Errors are shown
					// through CommonPlugin.errorMessage and not thrown, and a cancelled file
					// dialog (null path) writes nothing.
					FileOutputStream out = new FileOutputStream(val);
					try {
						out.write((byte[])mVal);
					} finally {
						out.close();
					}
				} catch (FileNotFoundException e) {
					CommonPlugin.errorMessage(this.getClass(),Messages.getString("BlobPropertyEditorDialog.S_ERROR"), e.getLocalizedMessage()); //$NON-NLS-1$
				} catch (IOException e) {
					CommonPlugin.errorMessage(this.getClass(),Messages.getString("BlobPropertyEditorDialog.S_ERROR"), e.getLocalizedMessage()); //$NON-NLS-1$
				}
			}
			updateActions();
		}
		
	}
	
	/**
	 * Reads a whole file into an array sized from file.length() before reading starts.
	 */
	public static byte[] getBytesFromFile(File file) throws IOException {
		InputStream is = new FileInputStream(file);
		try {
			// Get the size of the file
			long length = file.length();


			byte[] bytes = new byte[(int)length];

			// Read in the bytes
			int offset = 0;
			int numRead = 0;
			// A read may return fewer bytes than asked for, so the loop keeps reading at the
			// offset until the array is full or read returns -1. For example, a 10-byte file read
			// as 6 and then 4 bytes ends at offset 10.
			while (offset < bytes.length
					&& (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
				offset += numRead;
			}

			// Ensure all the bytes have been read in
			if (offset < bytes.length) {
				// The stream ended before the expected length was reached, so the result would be
				// incomplete.
				throw new IOException(Messages.getString("BlobPropertyEditorDialog.3")+file.getName()); //$NON-NLS-1$
			}
			return bytes;
		} finally {
			is.close();
		}
	}
	
	
	private class ImportAction extends Action {
		
		/** A flag to control if the operation is to import from filesystem or workspace */
		private final boolean mFromFileSystem;
		
		public ImportAction(boolean fromFileSystem) {
			super("IMPORT_ACTION");
			mFromFileSystem = fromFileSystem;
		}

		@Override
		public void run() {
			// true uses the native open dialog; false browses workspace resources.
			if(mFromFileSystem) {
				FileDialog dialog = new FileDialog(BlobPropertyEditorDialog.this.getShell(), SWT.OPEN);
				String val = dialog.open();
				if(val != null) {
					File f = new File(val);
					try {
						// If reading fails, mVal keeps its previous value and an error is shown.
						mVal = getBytesFromFile(f);
					} catch (IOException e) {
						CommonPlugin.errorMessage(this.getClass(),Messages.getString("BlobPropertyEditorDialog.S_ERROR"), e.getLocalizedMessage());//$NON-NLS-1$
					}
				}
			} else {
				WorkspaceFileDialog fileSelectionDialog = new WorkspaceFileDialog(BlobPropertyEditorDialog.this.getShell(), null, "", false, false);
				if(fileSelectionDialog.open() == WorkspaceFileDialog.OK) {
					Object res = fileSelectionDialog.getFirstResult();
					// Only workspace files are read; any other selected resource is ignored.
					if(res instanceof org.eclipse.core.internal.resources.File) {
						org.eclipse.core.internal.resources.File file = (org.eclipse.core.internal.resources.File) res; 
						try {
							InputStream contents = file.getContents();
							try {
								// readAllBytes reads the file contents to their end, and the
								// stream is closed in finally. IOException and CoreException are
								// both shown as errors and leave mVal unchanged.
								mVal = contents.readAllBytes();
							} finally {
								contents.close();
							}
						} catch (IOException e) {
							CommonPlugin.errorMessage(this.getClass(),Messages.getString("BlobPropertyEditorDialog.S_ERROR"), e.getLocalizedMessage());//$NON-NLS-1$
						} catch (CoreException e) {
							CommonPlugin.errorMessage(this.getClass(),Messages.getString("BlobPropertyEditorDialog.S_ERROR"), e.getLocalizedMessage());//$NON-NLS-1$
						}						
					}
				}
			}
			updateActions();
		}
		
		
	}
	
	private class ClearAction extends Action {
		public ClearAction() {
			super("CLEAR_ACTION");
		}

		@Override
		public void run() {
			// After a clear, getVal returns null and updateActions disables export and clear.
			mVal = null;
			updateActions();
		}
		
	}
	
	private void initialize(Composite shell) {
		// The right-aligned toolbar comes first. Below it is a four-column composite whose text
		// field spans all four columns.
		mtoolBar = new ToolBar(mdataComp, SWT.RIGHT);
        mtoolBar.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));

        Composite buttonComp = new Composite(shell,SWT.NONE);
        buttonComp.setLayout(new GridLayout(4,false));
        buttonComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
				
		mText = new Text(buttonComp,SWT.BORDER);
		GridData layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		layoutData.horizontalSpan = 4;
		mText.setLayoutData(layoutData);
		// The field is disabled, so it only shows the label text and the user cannot type into it.
		mText.setEnabled(false);
		// Shows any value given through setVal before the dialog opened.
		updateTextLabel();
		
		mImportButton = new ToolItem(mtoolBar,SWT.NONE);
		// Each click creates a new action and runs it directly; the actions keep no state between
		// clicks.
		mImportButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				new ImportAction(true).run();
			}
		});
		mImportButton.setText(Messages.getString("BlobPropertyEditorDialog.Import_from_filesystem")); //$NON-NLS-1$
		
		mImportWorkspaceButton = new ToolItem(mtoolBar,SWT.NONE);
		mImportWorkspaceButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				new ImportAction(false).run();
			}
		});
		mImportWorkspaceButton.setText(Messages.getString("BlobPropertyEditorDialog.Import_from_workspace")); //$NON-NLS-1$
		
		mExportButton = new ToolItem(mtoolBar,SWT.NONE);
		mExportButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				new ExportAction().run();
			}
		});
		mExportButton.setText(Messages.getString("BlobPropertyEditorDialog.Export")); //$NON-NLS-1$
		
		mClearButton = new ToolItem(mtoolBar,SWT.NONE);
		mClearButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				new ClearAction().run();
			}
		});
		mClearButton.setText(Messages.getString("BlobPropertyEditorDialog.Clear")); //$NON-NLS-1$
		
		// Sets the initial enabled state from the value passed in through setVal.
		updateActions();
	}
   
	private void updateActions() {
		// Clear and export need a value, and file import is always enabled.
		mClearButton.setEnabled(mVal != null);
		mImportButton.setEnabled(true);
		mExportButton.setEnabled(mVal != null);
		updateTextLabel();
	}
    

}
