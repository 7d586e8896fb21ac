/*
 * Wizard page where the user picks a source directory, chooses .mtxm files in it, sets a character
 * encoding and an overwrite flag, and imports the chosen files as plain-text models into a
 * workspace container. Edits to the source combo rebuild the file tree through a filtering
 * structure provider. validateSourceGroup drives page completeness through the overridden
 * setErrorMessage. On finish the settings are stored, and the selected File objects go through an
 * ImportPlainTextModelOperation run inside the wizard container. The collected conversion report
 * is then opened in a text editor.
 */
package de.dorrevia.mtext.tonic.workbench.migration.wizard;

import de.dorrevia.mtext.editor.model.MTextModelType;
import de.dorrevia.mtext.tonic.workbench.migration.Messages;
import de.dorrevia.mtext.tonic.workbench.migration.convert.Context;
import de.dorrevia.mtext.tonic.workbench.migration.convert.report.DefaultConversionReportHandler;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.util.StringEditorInput;
import de.dorrevia.mtext.workbench.common.wizard.MinimizedFileSystemElement;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.FileSystemElement;
import org.eclipse.ui.dialogs.WizardResourceImportPage;
import org.eclipse.ui.internal.ide.filesystem.FileSystemStructureProvider;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.wizards.datatransfer.IImportStructureProvider;

public class ImportPlainTextModelsWizardPage extends WizardResourceImportPage {

	/**
	 * Keys under which the source history, overwrite flag and encoding are saved to and restored
	 * from the dialog settings.
	 */
	private static final String STORE_SOURCE_NAMES_ID = "ImportPlainTextModelsWizardPage.STORE_SOURCE_NAMES_ID";
	private static final String STORE_OVERWRITE_EXISTING_RESOURCES_ID = "ImportPlainTextModelsWizardPage.STORE_OVERWRITE_EXISTING_RESOURCES_ID";
	private static final String STORE_INPUT_FILE_ENCODING_ID = "ImportPlainTextModelsWizardPage.STORE_INPUT_FILE_ENCODING_ID";

	public static final String CONVERSION_REPORT_TITLE = "Conversion report %s";

	private Combo mSourceNameField;

	private Button mSourceBrowseButton;
	private Button mOverwriteButton;

	private Combo mEncodingCombobox;

	/**
	 * Structure provider shared by tree building and both content providers. Its children are
	 * narrowed to regular files whose name ends in .mtxm, so directories and other files never
	 * appear below a folder.
	 */
	private FileSystemStructureProvider mFileSystemStructureProvider = new FileSystemStructureProvider() {

		@Override
		public List getChildren(Object element) {
			return ((List<File>) super.getChildren(element)).stream()
					.filter(File::isFile)
					.filter(file -> file.getName().endsWith(".mtxm"))
					.collect(Collectors.toList());
		}

	};

	/**
	 * Set on any keystroke in the source combo and cleared once the typed path is applied by Enter
	 * or focus loss, so focus loss rebuilds the tree only after typing.
	 */
	protected boolean entryChanged;

	public ImportPlainTextModelsWizardPage(IStructuredSelection selection) {
		super(Messages.getString("ImportPlainTextModelsWizardPage.PageTitle"), selection);
		setDescription(Messages.getString("ImportPlainTextModelsWizardPage.PageDescription"));
		setPageComplete(false);
	}

	/**
	 * Replaces the tree root with one built from the current source text; a missing or
	 * non-directory source gives a null root.
	 */
	protected void resetSelection() {
		MinimizedFileSystemElement currentRoot = getFileSystemTree();
		selectionGroup.setRoot(currentRoot);
	}

	protected MinimizedFileSystemElement getFileSystemTree() {
		File sourceDirectory = getSourceDirectory();
		if (sourceDirectory == null) {
			return null;
		}

		return selectFiles(sourceDirectory, mFileSystemStructureProvider);
	}

	/**
	 * The one-element array lets the anonymous Runnable hand its result out while a busy cursor
	 * shows on the page's display; the element is then built once more outside the Runnable, and
	 * that result is the one returned.
	 */
	protected MinimizedFileSystemElement selectFiles(final Object rootFileSystemObject, final IImportStructureProvider structureProvider) {

		final MinimizedFileSystemElement[] results = new MinimizedFileSystemElement[1];
		BusyIndicator.showWhile(this.getShell().getDisplay(), new Runnable() {

			@Override
			public void run() {
				results[0] = ImportPlainTextModelsWizardPage.this.createRootElement(rootFileSystemObject, structureProvider);
			}

		});
		results[0] = createRootElement(rootFileSystemObject, structureProvider);
		return results[0];
	}

	/**
	 * Wraps the source in an invisible parent that is already marked populated, so the tree shows
	 * the source folder itself as the only top-level element; the parent is returned, not the
	 * folder element, after the folder is asked for its files through the provider.
	 */
	protected MinimizedFileSystemElement createRootElement(Object fileSystemObject, IImportStructureProvider provider) {
		if (provider == null) {
			return null;
		}
		boolean isContainer = provider.isFolder(fileSystemObject);
		String elementLabel = provider.getLabel(fileSystemObject);
		MinimizedFileSystemElement dummyParent = new MinimizedFileSystemElement("", null, true);
		dummyParent.setPopulated();
		MinimizedFileSystemElement result = new MinimizedFileSystemElement(elementLabel, dummyParent, isContainer);
		result.setFileSystemObject(fileSystemObject);
		result.getFiles(provider);
		return dummyParent;
	}

	/**
	 * Empty paths are ignored. Otherwise the path is selected in the combo and appended first if
	 * absent: with items [a, b] and path c, the items become [a, b, c] and index 2 is selected. If
	 * the path occurs more than once, the last match is selected. The file tree is then rebuilt.
	 */
	protected void setSourceName(String path) {
		if (path.length() > 0) {

			String[] currentItems = mSourceNameField.getItems();
			int selectionIndex = -1;

			for (int i = 0; i < currentItems.length; i++)
				if (currentItems[i].equals(path)) {
					selectionIndex = i;
				}

			if (selectionIndex < 0) {
				int oldLength = currentItems.length;
				String[] newItems = new String[oldLength + 1];
				System.arraycopy(currentItems, 0, newItems, 0, oldLength);
				newItems[oldLength] = path;
				mSourceNameField.setItems(newItems);
				selectionIndex = oldLength;
			}

			mSourceNameField.select(selectionIndex);
			resetSelection();

		}
	}

	private void updateFromSourceField() {
		setSourceName(mSourceNameField.getText());
		updateWidgetEnablements();
		mFileSystemStructureProvider.clearVisitedDirs();
	}

	protected String getEncoding() {
		return mEncodingCombobox.getText();
	}

	protected File getSourceDirectory() {
		return getSourceDirectory(mSourceNameField.getText());
	}

	/**
	 * Returns null unless the normalised path names an existing directory; callers treat null as
	 * an invalid source.
	 */
	private static File getSourceDirectory(String path) {
		File sourceDirectory = new File(getSourceDirectoryName(path));
		if (!sourceDirectory.exists() || !sourceDirectory.isDirectory()) {
			return null;
		}

		return sourceDirectory;
	}

	/**
	 * Trims the text and normalises the trailing separator. A bare device such as C: keeps a
	 * separator (C:\ on Windows) so it still names the drive root, while /data/models/ loses it
	 * and becomes /data/models.
	 */
	private static String getSourceDirectoryName(String sourceName) {
		IPath result = new Path(sourceName.trim());
		if ((result.getDevice() != null) && (result.segmentCount() == 0)) {
			result = result.addTrailingSeparator();
		} else {
			result = result.removeTrailingSeparator();
		}

		return result.toOSString();
	}

	private String getSourceDirectoryName() {
		return getSourceDirectoryName(mSourceNameField.getText());
	}

	/**
	 * Runs the operation forked and cancellable in the wizard container. Cancelling returns false
	 * silently, an exception from the operation is shown in an error dialog, and a non-OK status
	 * opens an ErrorDialog with that status; only a run without any of these returns true.
	 */
	protected boolean executeImportOperation(final ImportPlainTextModelOperation op) {
		try {
			getContainer().run(true, true, op);
		} catch (InterruptedException e) {
			return false;
		} catch (InvocationTargetException e) {
			displayErrorDialog(e.getTargetException());
			return false;
		}

		IStatus status = op.getStatus();
		if (!status.isOK()) {
			ErrorDialog.openError(getContainer().getShell(), Messages.getString("ImportPlainTextModelsWizardPage.ErrorDialogTitle"),
					Messages.getString("ImportPlainTextModelsWizardPage.ErrorDialogMessage"), status);
			return false;
		}

		return true;
	}

	/**
	 * Imports from the current source directory into the container path chosen on the page, using
	 * the overwrite flag and encoding from the options group and the plain model type.
	 */
	boolean importResources(List<File> resources) {
		IPath destination = getContainerFullPath();
		File source = getSourceDirectory();

		// Report events are collected in memory so the whole report can be assembled after the
		// run.
		StringBuilder allReportEvents = new StringBuilder();
		DefaultConversionReportHandler.EventWriter eventWriter = new DefaultConversionReportHandler.EventWriter() {

			@Override
			public void writeEvent(String event) {
				allReportEvents.append(event);
			}

		};
		final DefaultConversionReportHandler report = new DefaultConversionReportHandler(resources.size(), source.toString(), destination.toString(),
				eventWriter);

		final ImportPlainTextModelOperation op = new ImportPlainTextModelOperation(destination, resources, source, true, this, mOverwriteButton
				.getSelection(), mEncodingCombobox.getText(), new MTextModelType[] { MTextModelType.PLAIN }, report);
		// The boolean outcome is not read here; the report editor is scheduled and true is
		// returned in either case.
		executeImportOperation(op);
		// Queued on the UI thread. The report text is the header, then every collected event, then
		// the summary, opened in the default text editor under a title built from the report's
		// start time. Without an active page nothing opens, and an editor failure is only logged.
		Display.getDefault().asyncExec(new Runnable() {

			@Override
			public void run() {
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				if (page != null) {
					String reportName = Messages.format("ImportPlainTextModelsWizard.ConversionReportTitle", report.mDateTimeStarted);
					String inputString = report.getHeader() + allReportEvents.toString() + report.getSummary();
					StringEditorInput input = new StringEditorInput(reportName, inputString);
					try {
						page.openEditor(input, "org.eclipse.ui.DefaultTextEditor");
					} catch (PartInitException e) {
						CommonPlugin.logError(getClass(), e.getMessage(), e);
					}
				}
			}

		});

		return true;
	}

	@Override
	public void handleEvent(Event event) {
		// Only the browse button is handled here; every event is still passed on to the
		// superclass.
		if (event.widget == mSourceBrowseButton) {
			handleSourceBrowseButtonPressed();
		}
		super.handleEvent(event);
	}

	/**
	 * The dialog starts at the normalised current source. A cancelled dialog, a path that is not
	 * an existing directory, or the unchanged current path leaves the page as it is. Otherwise the
	 * error is cleared, the source is set, the tree is rebuilt and focus moves to the selection
	 * tree.
	 */
	protected void handleSourceBrowseButtonPressed() {
		String currentSource = mSourceNameField.getText();
		DirectoryDialog dialog = new DirectoryDialog(mSourceNameField.getShell(), SWT.SAVE | SWT.SHEET);
		dialog.setText(Messages.getString("ImportPlainTextModelsWizardPage.BrowseDialogTitle"));
		dialog.setMessage(Messages.getString("ImportPlainTextModelsWizardPage.BrowseDialogInfo"));
		dialog.setFilterPath(getSourceDirectoryName(currentSource));
		String selectedDirectory = dialog.open();
		if (selectedDirectory != null) {
			if (getSourceDirectory(selectedDirectory) == null)
				return;

			if (selectedDirectory.equals(currentSource)) {
				return;
			}

			setErrorMessage(null);
			setSourceName(selectedDirectory);
			selectionGroup.setFocus();
		}
	}

	/**
	 * Refuses to finish when validation fails. Widget values are saved before importing, so
	 * history and options persist even if the import fails. Each selected FileSystemElement is
	 * then unwrapped to its File; an empty list shows an information dialog and keeps the wizard
	 * open.
	 */
	public boolean finish() {
		if (!this.validateSourceGroup()) {
			return false;
		}

		saveWidgetValues();
		Iterator resourcesEnum = getSelectedResources().iterator();
		List<File> fileSystemObjects = new ArrayList<>();
		while (resourcesEnum.hasNext()) {
			File file = (File) ((FileSystemElement) resourcesEnum.next()).getFileSystemObject();
			fileSystemObjects.add(file);
		}

		if (fileSystemObjects.size() > 0) {
			return importResources(fileSystemObjects);
		}

		MessageDialog.openInformation(getContainer().getShell(), Messages.getString("ImportPlainTextModelsWizardPage.ErrorDialogTitle"),
				Messages.getString("ImportPlainTextModelsWizardPage.ErrorNoDocumentFound"));
		return false;
	}

	@Override
	public void createControl(Composite parent) {
		super.createControl(parent);
		// Validating as soon as the controls exist sets the first error message and, through
		// setErrorMessage, the page's completeness.
		this.validateSourceGroup();
	}

	@Override
	protected void createOptionsGroupButtons(Group optionsGroup) {
		super.createOptionsGroupButtons(optionsGroup);

		Composite composite = new Composite(optionsGroup, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));

		// Charset.availableCharsets is a sorted map, so the combo lists canonical names
		// alphabetically. The entry matching Context.DEFAULT_CHARSET is preselected, or the first
		// entry if it is absent.
		ArrayList<String> charsets = new ArrayList<>();
		charsets.addAll(Charset.availableCharsets().keySet());

		int defaultEncodingPosition = 0;
		if ((charsets.size() > 0) && (charsets.contains(Context.DEFAULT_CHARSET.toString()))) {
			defaultEncodingPosition = charsets.indexOf(Context.DEFAULT_CHARSET.toString());
		}

		Label encodingLabel = new Label(composite, SWT.NONE);
		encodingLabel.setText(Messages.getString("ImportPlainTextModelsWizardPage.SelectCharsetLabel"));

		mEncodingCombobox = new Combo(composite, SWT.READ_ONLY);
		mEncodingCombobox.setItems(charsets.toArray(new String[charsets.size()]));
		mEncodingCombobox.select(defaultEncodingPosition);

		// Changing the encoding re-runs the enablement update so the page state follows the new
		// choice.
		mEncodingCombobox.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				updateWidgetEnablements();
			}

		});

		Label overwriteLabel = new Label(composite, SWT.NONE);
		overwriteLabel.setText(Messages.getString("ImportPlainTextModelsWizardPage.OverwriteFiles"));
		// Its state is passed to the import operation and persisted by saveWidgetValues.
		mOverwriteButton = new Button(composite, SWT.CHECK);
	}

	/*
	 * (non-JSDoc) Method declared on WizardResourceImportPage
	 */
	@Override
	protected void createSourceGroup(Composite parent) {
		createRootDirectoryGroup(parent);
		createFileSelectionGroup(parent);
	}

	protected void createRootDirectoryGroup(Composite parent) {
		Composite cont = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		cont.setLayout(layout);
		cont.setFont(parent.getFont());
		cont.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label groupLabel = new Label(cont, SWT.NONE);
		groupLabel.setText(Messages.getString("ImportPlainTextModelsWizardPage.SourceLabel"));
		groupLabel.setFont(parent.getFont());

		mSourceNameField = new Combo(cont, SWT.BORDER);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 250;
		mSourceNameField.setLayoutData(data);
		mSourceNameField.setFont(parent.getFont());
		mSourceNameField.setFocus();

		// The combo applies a path on list selection, on Enter, or on focus loss after typing, and
		// each of these goes through updateFromSourceField.
		mSourceNameField.addSelectionListener(new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				updateFromSourceField();
			}

		});
		mSourceNameField.addKeyListener(new KeyAdapter() {

			public void keyPressed(KeyEvent e) {
				entryChanged = true;
				if (e.character == '\r') {
					entryChanged = false;
					updateFromSourceField();
				}
			}

		});
		mSourceNameField.addFocusListener(new FocusAdapter() {

			public void focusLost(FocusEvent e) {
				if (entryChanged) {
					entryChanged = false;
					updateFromSourceField();
				}
			}

		});
		mSourceBrowseButton = new Button(cont, SWT.PUSH);
		mSourceBrowseButton.setText(Messages.getString("ImportPlainTextModelsWizardPage.BrowseSrcButton"));
		// The page itself is the listener, so handleEvent dispatches the browse action.
		mSourceBrowseButton.addListener(SWT.Selection, this);
		mSourceBrowseButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		mSourceBrowseButton.setFont(parent.getFont());

		setButtonLayoutData(mSourceBrowseButton);
	}

	/**
	 * File pane: children are the element's files as reported through the filtering provider; any
	 * other input has no children.
	 */
	protected ITreeContentProvider getFileProvider() {
		return new WorkbenchContentProvider() {

			public Object[] getChildren(Object o) {
				if (o instanceof MinimizedFileSystemElement) {
					MinimizedFileSystemElement element = (MinimizedFileSystemElement) o;
					return element.getFiles(mFileSystemStructureProvider).getChildren(element);
				}
				return new Object[0];
			}
		};
	}

	protected ITreeContentProvider getFolderProvider() {
		return new WorkbenchContentProvider() {

			public Object[] getChildren(Object o) {
				if (o instanceof MinimizedFileSystemElement) {
					MinimizedFileSystemElement element = (MinimizedFileSystemElement) o;
					return element.getFolders(mFileSystemStructureProvider).getChildren(element);
				}
				return new Object[0];
			}

			// An element not yet populated reports children, so the tree offers to expand it
			// without reading the folder first; once populated, the answer comes from its actual
			// folder children.
			public boolean hasChildren(Object o) {
				if (o instanceof MinimizedFileSystemElement) {
					MinimizedFileSystemElement element = (MinimizedFileSystemElement) o;
					if (element.isPopulated()) {
						if ((getChildren(element)).length > 0) {
							return true;
						}
						return false;
					}

					return true;
				}
				return false;
			}

		};
	}

	@Override
	public void setErrorMessage(String newMessage) {
		super.setErrorMessage(newMessage);
		setPageComplete(newMessage == null);
	}

	/**
	 * Checks in order that the source text is non-empty, that it names an existing directory, that
	 * at least one file is selected, and that the encoding is non-empty and supported by Java; the
	 * first failure sets its message and returns false.
	 */
	protected boolean validateSourceGroup() {
		if (mSourceNameField.getText().length() == 0) {
			setErrorMessage(Messages.getString("ImportPlainTextModelsWizardPage.ErrorImportSourceMissing"));
			return false;
		}

		File sourceDirectory = getSourceDirectory();
		if ((sourceDirectory == null) || (!sourceDirectory.isDirectory())) {
			setErrorMessage(Messages.getString("ImportPlainTextModelsWizardPage.ErrorInvalidSource"));
			return false;
		}

		List resources = getSelectedResources();
		if (resources.isEmpty()) {
			setErrorMessage(Messages.getString("ImportPlainTextModelsWizardPage.SelectDocuments"));
			return false;
		}

		String encoding = getEncoding();
		if ((encoding.isEmpty()) || (!Charset.isSupported(encoding))) {
			setErrorMessage(Messages.getString("ImportPlainTextModelsWizardPage.ErrorInvalidEncodingSelected"));
			return false;
		}

		setErrorMessage(null);
		return true;
	}

	/**
	 * Appends the stored source history to the combo and restores the overwrite flag. A stored
	 * encoding is reselected only if it is still in the combo; otherwise the default stays.
	 */
	protected void restoreWidgetValues() {
		IDialogSettings settings = getDialogSettings();
		if (settings != null) {
			String[] sourceNames = settings.getArray(STORE_SOURCE_NAMES_ID);
			if (sourceNames != null) {
				for (int i = 0; i < sourceNames.length; i++) {
					mSourceNameField.add(sourceNames[i]);
				}
			}
			mOverwriteButton.setSelection(settings.getBoolean(STORE_OVERWRITE_EXISTING_RESOURCES_ID));

			String encoding = settings.get(STORE_INPUT_FILE_ENCODING_ID);
			if (encoding != null) {
				int encodingPos = mEncodingCombobox.indexOf(encoding);
				if (encodingPos >= 0) {
					mEncodingCombobox.select(encodingPos);
				}
			}

			updateWidgetEnablements();
		}
	}

	/**
	 * Merges the normalised current source into the stored history via addToHistory, then stores
	 * the overwrite flag and encoding text under the keys that restoreWidgetValues reads.
	 */
	protected void saveWidgetValues() {
		IDialogSettings settings = getDialogSettings();
		if (settings != null) {
			String[] sourceNames = settings.getArray(STORE_SOURCE_NAMES_ID);
			if (sourceNames == null) {
				sourceNames = new String[0];
			}

			sourceNames = addToHistory(sourceNames, getSourceDirectoryName());
			settings.put(STORE_SOURCE_NAMES_ID, sourceNames);
			settings.put(STORE_OVERWRITE_EXISTING_RESOURCES_ID, mOverwriteButton.getSelection());
			settings.put(STORE_INPUT_FILE_ENCODING_ID, mEncodingCombobox.getText());
		}
	}

}
