/*
 * Edits a Localizable value as a two-column table of language and text. Row 0 holds the default
 * value under a null language, and the other rows hold its translations. The constructor builds
 * that row list, adds placeholder rows for project languages that have no translation yet, and
 * sorts the list so the default row comes first. createDialogArea binds a table viewer to the same
 * list, and each cell edit replaces a row in place. validateDialog keeps OK enabled only while the
 * default text is non-empty, and getResult splits the list back into a default value and
 * translations, while dialog bounds and the language column width persist in a dialog settings
 * section.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties;

import de.dorrevia.mtext.editor.ui.SwingLocalizator;
import de.dorrevia.mtext.editor.ui.UIComponentResource;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.Translation;
import de.dorrevia.mtext.tonic.workbench.common.Messages;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.property.ICellEditorFactory;
import de.dorrevia.mtext.workbench.common.property.IResultDialog;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.StatusLineManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.internal.WorkbenchPlugin;

public class LocalizablePropertyDialog extends Dialog implements IResultDialog {
	private static final String LANGUAGE_PROPERTY = "Language";
	private static final String VALUE_PROPERTY = "Value";
	/**
	 * Sorts rows by the locale display name in the JVM default locale, ignoring case, so "English"
	 * sorts before "German". A row with a null language sorts before any other row, which puts the
	 * default value at index 0, where getResult and validateDialog expect it.
	 */
	private static class TranslatableComparator implements Comparator<Translation> {
		public int compare(Translation o1, Translation o2) {
			if (o1.getLanguage() == null) return -1;
			if (o2.getLanguage() == null) return 1;
			Locale l1 = languageToLocale(o1.getLanguage());
			Locale l2 = languageToLocale(o2.getLanguage());
			return l1.getDisplayName().compareToIgnoreCase(l2.getDisplayName());
		}
	}
	/**
	 * Backing list of the table: index 0 is the default value and the rest are translations. The
	 * cell modifier swaps entries by index rather than changing the Translation objects
	 * themselves.
	 */
	private final ArrayList<Translation> mValues = new ArrayList<Translation>();
	/**
	 * Used only to look up flag image URLs for locales in the label provider.
	 */
	private final SwingLocalizator mLocalizator = SwingLocalizator.getLocalizator(UIComponentResource.class.getName());
	private TableViewerEx mTableViewer;
	private StatusLineManager mStatusLine;
	private boolean mReadOnly;
	private ICellEditorFactory mCellEditorFactory;
	private ColumnWidthUpdater mColumnWidthUpdater;
	/**
	 * With a null currentProject no placeholder rows are added. Example: the value has a "de"
	 * translation and the project languages are de and fr, so only an fr row is added, with the
	 * text "TRANSLATE: " followed by the default text.
	 */
	public LocalizablePropertyDialog(Shell parentShell, IProject currentProject, Localizable value, boolean readOnly, ICellEditorFactory cellEditorFactory) throws CoreException {
		super(parentShell);
		mValues.add(new Translation(null, value.getValue()));
		for (Translation t : value.getTranslations()) {
			mValues.add(t);
		}
		if (currentProject != null) {
			// Locales that already have a translation, so the loop below adds only the missing
			// ones; Locale equality compares language, country and variant.
			HashSet<Locale> current = new HashSet<Locale>();
			for (Translation t : value.getTranslations()) {
				current.add(languageToLocale(t.getLanguage()));
			}
			List<Locale> projectLanguages = CommonPlugin.getInstance().getProjectLanguages(currentProject);
			for (Locale locale : projectLanguages) {
				if (!current.contains(locale)) {
					Language lng = Language.newLanguage(locale.getLanguage(), locale.getCountry(), locale.getVariant());
					mValues.add(new Translation(lng,  "TRANSLATE: " + value.getValue()));
				}
			}
		}
		Collections.sort(mValues, new TranslatableComparator());
		mReadOnly = readOnly;
		// Without a factory, the value column falls back to a plain text editor.
		if (cellEditorFactory != null) {
			mCellEditorFactory = cellEditorFactory;
		} else {
			mCellEditorFactory = new ICellEditorFactory() {
				public CellEditor createCellEditor(Composite parent) {
					return new TextCellEditor(parent);
				}
			};
		}
	}

	// Dialog-Bounds-Special

	@Override
	protected int getDialogBoundsStrategy() {
		// Both the location and the size of the dialog are restored the next time it opens.
		return DIALOG_PERSISTLOCATION | DIALOG_PERSISTSIZE;
	}
	@Override
	protected IDialogSettings getDialogBoundsSettings() {
		// The section is created on first use and found again on later calls. Its name ends with
		// the runtime simple class name, so a subclass gets its own section.
		IDialogSettings workbenchSettings = WorkbenchPlugin.getDefault().getDialogSettings();
		String sectionName = "de.dorrevia.mtext.tonic.workbench.common." + getClass().getSimpleName();
		IDialogSettings section = workbenchSettings.getSection(sectionName);
		if (section == null) {
			section = workbenchSettings.addNewSection(sectionName);
		}
		return section;
	}
	@Override
	protected void initializeBounds() {
		super.initializeBounds();
		// initializeBounds runs after createDialogArea, so the updater exists by now. The stored
		// language width is restored first, then the value column is sized to fill the rest.
		mColumnWidthUpdater.loadColumnWidths(getDialogBoundsSettings());
		mColumnWidthUpdater.updateColumnWidths();
	}
	@Override
	public boolean close() {
		// Widths are saved before super.close disposes the widgets, while the language column can
		// still be read.
		mColumnWidthUpdater.saveColumnWidths(getDialogBoundsSettings());
		return super.close();
	}
	/**
	 * Keeps the value column filling the table's client width minus the language column. It
	 * listens to both the dialog area and the language column, so resizing either recomputes the
	 * width. Example: client width 500 and language width 120 give a value width of 380.
	 */
	private static class ColumnWidthUpdater implements ControlListener {
		private static final String LANGUAGE_COLUMN_WIDTH = "languageColumnWidth";
		private final TableColumn mValueColumn;
		private final Table mTable;
		private final TableColumn mLanguageColumn;
		ColumnWidthUpdater(TableColumn valueColumn, Table table, TableColumn languageColumn) {
			mValueColumn = valueColumn;
			mTable = table;
			mLanguageColumn = languageColumn;
		}
		public void controlResized(ControlEvent e) {
			updateColumnWidths();
		}
		public void controlMoved(ControlEvent e) {
		}
		void loadColumnWidths(IDialogSettings settings) {
			try {
				// On first open no width is stored, so the parse fails, the exception is swallowed
				// and the 120-pixel default from createDialogArea remains.
				int width = settings.getInt(LANGUAGE_COLUMN_WIDTH);
				mLanguageColumn.setWidth(width);
			} catch (NumberFormatException e) {
			}
		}
		void saveColumnWidths(IDialogSettings settings) {
			settings.put(LANGUAGE_COLUMN_WIDTH, mLanguageColumn.getWidth());
		}
		void updateColumnWidths() {
			int width = mTable.getClientArea().width - mLanguageColumn.getWidth();
			mValueColumn.setWidth(width);
		}
	}
	private static class TableViewerEx extends TableViewer {
		public TableViewerEx(Composite parent, int style) {
			super(parent, style);
		}
	}

	/**
	 * {@inheritDoc}
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		getShell().setText(Messages.getString("LocalizablePropertyDialog.Title"));
		Composite result = (Composite) super.createDialogArea(parent);
		result.setLayout(new GridLayout(2, false));
		mTableViewer = new TableViewerEx(result, SWT.BORDER | SWT.FULL_SELECTION);
		Table table = mTableViewer.getTable();
		// F2 opens the editor on column 1, the value column, for the first selected row, but only
		// while no editor is already active.
		table.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (!mTableViewer.isCellEditorActive()) {
					if (e.keyCode == SWT.F2) {
						IStructuredSelection sel = (IStructuredSelection) mTableViewer.getSelection();
						if (!sel.isEmpty()) {
							mTableViewer.editElement(sel.getFirstElement(), 1);
						}
					}
				}
			}
		});
		TableColumn languageColumn = new TableColumn(table, SWT.NULL);
		languageColumn.setText(Messages.getString("LocalizablePropertyDialog.LanguageColumn"));
		languageColumn.setWidth(120);
		TableColumn valueColumn = new TableColumn(table, SWT.NULL);
		valueColumn.setText(Messages.getString("LocalizablePropertyDialog.ValueColumn"));
		valueColumn.setWidth(200);
		GridData tableLayoutData = new GridData(GridData.FILL_BOTH);
		tableLayoutData.heightHint = 200;
		table.setLayoutData(tableLayoutData);
		table.setHeaderVisible(true);
		// In read-only mode the whole table is disabled, so rows can be neither selected nor
		// edited.
		table.setEnabled(!mReadOnly);
		// The property names follow the column order and reach the cell modifier. canModify
		// accepts only VALUE_PROPERTY, so the null editor slot for the language column is never
		// used.
		mTableViewer.setColumnProperties(new String[] { LANGUAGE_PROPERTY, VALUE_PROPERTY });
		mTableViewer.setContentProvider(new IStructuredContentProvider() {

			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}

			public void dispose() {
			}

			// The input object is ignored; each refresh reads a fresh array built from mValues.
			public Object[] getElements(Object inputElement) {
				return mValues.toArray(new Translation[mValues.size()]);
			}
		});
		mTableViewer.setLabelProvider(new LanguageTableLabelProvider());
		mTableViewer.setCellModifier(new ICellModifier() {

			public void modify(Object element, String property, Object value) {
				// The viewer may hand over the TableItem instead of the element, so it is
				// unwrapped to its Translation first.
				if (element instanceof TableItem) {
					element = ((TableItem) element).getData();
				}
				Translation v = (Translation) element;
				if (VALUE_PROPERTY.equals(property)) {
					// A null editor value is stored as an empty string, and nothing happens when
					// the text is unchanged.
					String newValue = value == null ? "" : value.toString();
					if (!newValue.equals(v.getValue())) {
						// A new Translation with the same language takes v's slot in the list. The
						// refresh then redraws, and validateDialog re-checks the default text, so
						// clearing row 0 disables OK.
						Translation newTranslation = new Translation(v.getLanguage(), newValue);
						mValues.set(mValues.indexOf(v), newTranslation);
						mTableViewer.refresh();
						validateDialog();
					}
				}
			}

			public Object getValue(Object element, String property) {
				if (element instanceof TableItem) {
					element = ((TableItem) element).getData();
				}
				Translation value = (Translation) element;
				if (VALUE_PROPERTY.equals(property)) {
					return value.getValue();
				} else if (LANGUAGE_PROPERTY.equals(property)) {
					return value.getLanguage();
				}
				return null;
			}

			public boolean canModify(Object element, String property) {
				return VALUE_PROPERTY.equals(property);
			}
		});
		// Column 0 gets no editor; only the value column holds the editor from the factory.
		CellEditor cellEditor = mCellEditorFactory.createCellEditor(table);
		mTableViewer.setCellEditors(new CellEditor[] { null, cellEditor });
		mTableViewer.setInput(mValues);
		// The updater is created here, after both columns exist. initializeBounds and close both
		// rely on createDialogArea having run first.
		mColumnWidthUpdater = new ColumnWidthUpdater(valueColumn, table, languageColumn);
		result.addControlListener(mColumnWidthUpdater);
		languageColumn.addControlListener(mColumnWidthUpdater);
		mStatusLine = new StatusLineManager();
		Control sl = mStatusLine.createControl(result);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		sl.setLayoutData(gd);
		// The default row is selected at once, so F2 works without first clicking a row.
		if (mValues.size() > 0) {
			mTableViewer.setSelection(new StructuredSelection(mValues.get(0)));
		}
		return result;
	}
	/**
	 * {@inheritDoc}
	 * @see org.eclipse.jface.dialogs.Dialog#createContents(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createContents(Composite parent) {
		Control createContents = super.createContents(parent);
		// The OK button is created by super.createContents after the dialog area, so it can only
		// be enabled or disabled at this point.
		validateDialog();
		return createContents;
	}
	
	
	private void validateDialog() {
		// OK is enabled only when row 0, the default value, has text that StringUtilities.isEmpty
		// rejects as empty. The constructor always adds that row.
		getButton(OK).setEnabled(mValues.size() > 0 && !StringUtilities.isEmpty(mValues.get(0).getValue()));
	}
	/**
	 * Supplies flag icons and text for the rows. Flag images are cached in the plugin's image
	 * registry, keyed by URL string, so each flag is loaded once and the registry, not this
	 * provider, holds the created images.
	 */
	private class LanguageTableLabelProvider extends BaseLabelProvider implements ITableLabelProvider {
		public Image getColumnImage(Object element, int columnIndex) {
			if (columnIndex == 0) {
				Translation value = (Translation) element;
				if (value.getLanguage() != null) {
				URL url = mLocalizator.getLocaleUrl(languageToLocale(value.getLanguage()));
					if (url != null) {
						ImageRegistry imageRegistry = CommonPlugin.getInstance().getImageRegistry();
						String imageRegistryKey = url.toString();
						ImageDescriptor id = imageRegistry.getDescriptor(imageRegistryKey);
						if (id == null) {
							id = ImageDescriptor.createFromURL(url);
							imageRegistry.put(imageRegistryKey, id);
						}
						return imageRegistry.get(imageRegistryKey);
					}
				}
			}
			return null;
		}
		public String getColumnText(Object element, int columnIndex) {
			Translation value = (Translation) element;
			switch (columnIndex) {
			case 0:
				// The default row shows the literal text "Default" rather than a localized label.
				return value.getLanguage() == null ? "Default" : languageToLocale(value.getLanguage()).getDisplayName();
			case 1:
				return value.getValue();
			}
			return null;
		}
	}
	/**
	 * {@inheritDoc}
	 * @see org.eclipse.jface.window.Window#isResizable()
	 */
	@Override
	protected boolean isResizable() {
		return true;
	}
	
	
	public Localizable getResult() {
		// Row 0 becomes the default value and rows 1 to n-1 become translations, including
		// placeholder rows the user never edited. Example: 3 rows give a default plus 2
		// translations.
		String defaultValue = mValues.get(0).getValue();
		Translation[] translations = new Translation[mValues.size() - 1];
		for (int i = 1; i < mValues.size(); i++) {
			translations[i - 1] = mValues.get(i);
		}
		return new Localizable(defaultValue, translations);
	}
	
	public Object getDialogResult() {
		return getResult();
	}
	
	
	/**
	 * Used for sorting, for the duplicate check, for display names and for flag lookup. The
	 * language must not be null, so the comparator and the label provider check for null before
	 * calling.
	 */
	static Locale languageToLocale(Language language) {
		return new Locale(language.getLanguage(), language.getCountry(), language.getVariant());
	}
	
	/**
	 * {@inheritDoc}
	 * @see org.eclipse.jface.dialogs.Dialog#okPressed()
	 */
	@Override
	protected void okPressed() {
		// Pressing OK while a cell is being edited only commits that edit and returns focus to the
		// table; the dialog stays open until OK is pressed again.
		if (mTableViewer.isCellEditorActive()) {
			mTableViewer.applyEditorValue();
			mTableViewer.getControl().setFocus();
		} else {
			super.okPressed();
		}
	}
	/**
	 * {@inheritDoc}
	 * @see org.eclipse.jface.dialogs.Dialog#canHandleShellCloseEvent()
	 */
	@Override
	protected boolean canHandleShellCloseEvent() {
		// Escape or closing the window during an edit cancels the edit and keeps the dialog open.
		if (mTableViewer.isCellEditorActive()) {
			mTableViewer.cancelEditing();
			mTableViewer.getControl().setFocus();
			return false;
		} else {
			return super.canHandleShellCloseEvent();
		}
	}
}
