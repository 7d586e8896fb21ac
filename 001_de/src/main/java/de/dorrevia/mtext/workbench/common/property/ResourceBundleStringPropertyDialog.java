/*
 * Edits one translatable text as a resource key with a default value and one value per available
 * locale, in a two-column table. The constructor reads the default from the helper and each
 * locale's value from its translation bundle into mValues, with the default entry first when there
 * is one. Locales whose values must be written are collected in mModified, where null stands for
 * the default. Edits go through the cell modifier, and a changed default is copied into entries
 * still carrying TRANSLATION_PREFIX. Pressing OK first commits any open cell edit, then
 * storeProperties writes the default through the helper and each modified locale into its property
 * file, reporting progress on a status line.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.docstore.i18n.InternationalLabel;
import de.dorrevia.mtext.editor.ui.SwingLocalizator;
import de.dorrevia.mtext.editor.ui.UIComponentResource;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;

import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.StatusLineManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellEditorListener;
import org.eclipse.jface.viewers.ICellEditorValidator;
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.internal.WorkbenchPlugin;

/**
 * Helper-Dialog fuer Editieren eines I18N-Strings (Key, Defaultwert und
 * Liste Values pro Sprache).
 */
public class ResourceBundleStringPropertyDialog extends Dialog implements IResultDialog {
    /**
     * Marks an entry as not yet translated; refreshValuesOnAccordingToDefaultValue rewrites only
     * values that start with exactly this text.
     */
    private static final String TRANSLATION_PREFIX = "TRANSLATION: ";

    /**
     * Selects the translation bundles read in the constructor and the property files written in
     * storeProperties.
     */
    private final DocumentName mModelName;

    // ------------------------------------------------------------------------

    /**
     * Einfach die werte (Objekte) zum Vergleichen.
     */
    public static class LanguageValueComparator implements Comparator<LanguageValue> {
        public int compare(LanguageValue o1, LanguageValue o2) {
            if (o1.getLanguage() == null) {
                return -1;
            } else if (o2.getLanguage() == null) {
                return 1;
            }
            return o1.getLanguage().getDisplayName()
                    .compareToIgnoreCase(o2.getLanguage().getDisplayName());
        }
    };

    // ------------------------------------------------------------------------

    private final ArrayList<LanguageValue> mValues = new ArrayList<LanguageValue>();
    /**
     * Taken from the constructor argument, else from the default label, else from
     * getFreeTranslationResourceKey once all bundle lookups are done, so lookups only use the
     * first two sources.
     */
    private String mResourceKey;

    // ------------------------------------------------------------------------

    private final SwingLocalizator mLocalizator =
            SwingLocalizator.getLocalizator(UIComponentResource.class.getName());

    // ------------------------------------------------------------------------

    private TableViewerEx mTableViewer;
    /**
     * Created in createDialogArea; okPressed takes its progress monitor to report saving.
     */
    private StatusLineManager mStatusLine;

    // ------------------------------------------------------------------------

    private HashSet<Locale> mModified = new HashSet<Locale>();
    /**
     * Supplies the default value, the locale list, a free key and the current locale, and receives
     * the new default when saving.
     */
    private final IResourceBundleStringEditorHelper mTranslationKeyProvider;

    // ------------------------------------------------------------------------

    private boolean mReadOnly;

    // ------------------------------------------------------------------------

    private ICellEditorFactory mCellEditorFactory;
    /**
     * The entry with a null language, added first to mValues; it stays null when the helper gives
     * no default and forceDefaultValue is false.
     */
    private LanguageValue mDefaultLanguageValue;

    // ------------------------------------------------------------------------

    /**
     * Erzeuge Dialog.
     * @param parentShell Parent, Darf nicht <code>null</code> sein.
     * @param modelName Modell, das bearbeitet wird.
     * @param translationKeyProvider Provider fuer Properties.
     * @param key Resource-Key der Eigenschaft
     * @param forceDefaultValue Falls true, wird auch ein leerer Default-Key, also ein
     *            Default-Key mit einer leeren Zeichenkette erzeugt, wenn kein Default-Key existiert.
     * @throws CoreException Fehler beim Laden der Properties.
     */
    public ResourceBundleStringPropertyDialog(Shell parentShell,
            IResourceBundleStringEditorHelper translationKeyProvider, DocumentName modelName,
            String key, boolean forceDefaultValue) throws CoreException {
        // Forwards with no default text, an editable table, the single-line text editor and no
        // validator.
        this(parentShell, translationKeyProvider, modelName, key, null, false, null,
            forceDefaultValue, null);
    }

    /**
     * @param parentShell Parent, Darf nicht <code>null</code> sein.
     * @param modelName Modell, das bearbeitet wird.
     * @param translationKeyProvider Provider fuer Properties.
     * @param key Resource-Key der Eigenschaft
     * @param cellEditorFactory CellEditor, mit dem die Zellen der Tabelle deb Ubersetzungen
     *            editiert werden, oder <code>null</code>, wenn ein einzeiliger Texteditor als
     *            Default genommen werden soll.
     * @throws CoreException Fehler beim Laden der Properties.
     */
    public ResourceBundleStringPropertyDialog(Shell parentShell,
            IResourceBundleStringEditorHelper translationKeyProvider, DocumentName modelName,
            String key, ICellEditorFactory cellEditorFactory) throws CoreException {
        // Forwards with forceDefaultValue false, so no default row is created when the helper has
        // none.
        this(parentShell, translationKeyProvider, modelName, key, null, false, cellEditorFactory,
            false, null);
    }

    /**
     * @param parentShell Parent, Darf nicht <code>null</code> sein.
     * @param translationKeyProvider Provider fuer Properties.
     * @param modelName Modell, das bearbeitet wird.
     * @param key Resource-Key der Eigenschaft
     * @param defaultLangValue Defaultwert der Eigenschaft (wird nicht ausgewertet)
     * @param readOnly Dialog nicht editierbar
     * @throws CoreException Fehler beim Laden der Properties.
     */
    public ResourceBundleStringPropertyDialog(Shell parentShell,
            IResourceBundleStringEditorHelper translationKeyProvider, DocumentName modelName,
            String key, String defaultLangValue, boolean readOnly) throws CoreException {
        // Forwards with forceDefaultValue true, so a default row always exists, possibly with an
        // empty value.
        this(parentShell, translationKeyProvider, modelName, key, defaultLangValue, readOnly, null,
            true, null);
    }

    /**
     * @param parentShell Parent, Darf nicht <code>null</code> sein.
     * @param translationKeyProvider Provider fuer Properties.
     * @param modelName Modell, das bearbeitet wird
     * @param key Resource-Key der Eigenschaft
     * @param defaultLangValue Defaultwert der Eigenschaft (wird nicht ausgewertet); der
     *            Defaultwert wird aus <code>translationKeyProvider</code> geholt.
     * @param readOnly Dialog nicht editierbar
     * @param cellEditorFactory CellEditor, mit dem die Zellen der Tabelle deb Ubersetzungen
     *            editiert werden, oder <code>null</code>, wenn ein einzeiliger Texteditor als
     *            Default genommen werden soll.
     * @param forceDefaultValue Falls true, wird auch Defaultwert wird immer ein Default-Key, auch
     *            mit einer leeren Zeichenkette (""), erzeugt, wenn kein Defaultwert existiert.
     * @throws CoreException Fehler beim Laden der Properties.
     */
    public ResourceBundleStringPropertyDialog(Shell parentShell,
            IResourceBundleStringEditorHelper translationKeyProvider, DocumentName modelName,
            String key, String defaultLangValue, boolean readOnly,
            ICellEditorFactory cellEditorFactory, boolean forceDefaultValue,
            ICellEditorValidator validator) throws CoreException {
        // Only fields are set here; widgets are built later in createDialogArea when the dialog
        // opens.
        super(parentShell);

        mValidator = validator;

        mModelName = modelName;
        mResourceKey = key;
        mReadOnly = readOnly;

        // The default comes from the helper, not from the defaultLangValue argument.
        String defaultLangValueValue = translationKeyProvider.getDefaultLanguageValue();

        if (defaultLangValueValue == null) {
            // Turning a missing default into "" makes the code below add a default row with an
            // empty value.
            if (forceDefaultValue) {
                defaultLangValueValue = "";
            }
        }
        // Starts empty, so without a default every locale lacking a translation shows an empty
        // value.
        String notTranslated = "";

        if (defaultLangValueValue != null) {
            // The helper's default text is wrapped in an InternationalLabel, which provides the
            // key when none was passed and the default value.
            InternationalLabel defaultValue = new InternationalLabel(defaultLangValueValue);

            if (mResourceKey == null) {
                mResourceKey = defaultValue.getResourceKey();
            }

            // A null language marks the default entry; the comparator sorts it first and the label
            // provider shows the default caption for it.
            mDefaultLanguageValue = new LanguageValue(null, defaultValue.getDefaultValue());
            mValues.add(mDefaultLanguageValue);

            // Used below as the starting value of every locale, kept only when no translation is
            // found for it.
            notTranslated = CommonPlugin.formatToBeTranslatedLabel(defaultValue.getDefaultValue());
        }

        // Adds one entry per available locale after the default entry, in the helper's order.
        List<Locale> languages = translationKeyProvider.getAvailableTranslations(modelName);
        for (int i = 0; i < languages.size(); ++i) {
            Locale language = languages.get(i);

            String value = notTranslated;

            ResourceBundle bundle =
                    CommonPlugin.getInstance().getTranslationResourceBundle(modelName, language,
                        false);

            // Without a bundle the locale keeps the placeholder and is marked modified, so saving
            // writes a property file for it.
            if (bundle == null) {
                mModified.add(language);
            } else {
                // With no key yet, no lookup happens: the locale keeps the placeholder but is not
                // marked modified unless its bundle was missing.
                if (mResourceKey != null && mResourceKey.length() > 0) {
                    try {
                        value = bundle.getString(mResourceKey);
                    } catch (MissingResourceException e) {
                        // A missing key also keeps the placeholder and marks the locale so the key
                        // gets written on save.
                        mModified.add(language);
                    }
                }
            }

            mValues.add(new LanguageValue(language, value));
        }

        if (mDefaultLanguageValue != null) {
            // Runs once all entries exist so placeholders are rebuilt from the current default
            // value.
            refreshValuesOnAccordingToDefaultValue();
        }

        if (mResourceKey == null || mResourceKey.length() == 0) {
            // Only reached when neither the argument nor the default label gave a key, so new
            // translations are stored under a key the helper hands out.
            mResourceKey = translationKeyProvider.getFreeTranslationResourceKey();
        }
        mTranslationKeyProvider = translationKeyProvider;

        // The factory is only used in createDialogArea; without one, a single-line text editor is
        // built that also updates the error label.
        if (cellEditorFactory != null) {
            mCellEditorFactory = cellEditorFactory;
        } else {
            mCellEditorFactory = new ICellEditorFactory() {
                public CellEditor createCellEditor(Composite parent) {
                    return new TextCellEditor(parent) {
                        // Runs each time the editor gets a value, so the error label and the OK
                        // button reflect that value before any typing.
                        protected void doSetValue(Object value) {
                            super.doSetValue(value);

                            if (getErrorMessage() != null) {
                                // The validator's message is used as a MessageFormat pattern with
                                // the cell value as argument {0}.
                                mErrorLabel.setText(MessageFormat.format(getErrorMessage(), value));
                            } else {
                                mErrorLabel.setText("");
                            }
                            // Re-evaluates the OK button, which stays disabled while the error
                            // label shows text.
                            validateDialog();
                        }
                    };
                }
            };
        }
    }

    // ------------------------------------------------------------------------

    @Override
    protected int getDialogBoundsStrategy() {
        // Both the shell position and size are restored from the section returned below.
        return DIALOG_PERSISTLOCATION | DIALOG_PERSISTSIZE;
    }

    @Override
    protected IDialogSettings getDialogBoundsSettings() {
        IDialogSettings workbenchSettings =
                WorkbenchPlugin.getDefault().getDialogSettings();
        // One section per dialog class in the workbench settings, created on first use and then
        // reused for bounds and the language column width.
        String sectionName = "de.dorrevia.mtext.workbench.common." + getClass().getSimpleName();
        IDialogSettings section = workbenchSettings.getSection(sectionName);
        if (section == null) {
            section = workbenchSettings.addNewSection(sectionName);
        }
        return section;
    }

    @Override
    protected void initializeBounds() {
        // The shell is sized first so the table's client area width is known before the value
        // column is fitted.
        super.initializeBounds();

        // Restores the stored language column width, then gives the value column the remaining
        // width.
        mColumnWidthUpdater.loadColumnWidths(getDialogBoundsSettings());
        mColumnWidthUpdater.updateColumnWidths();
    }

    @Override
    public boolean close() {
        // Saves the language column width while the widgets still exist, before the parent close
        // disposes them.
        mColumnWidthUpdater.saveColumnWidths(getDialogBoundsSettings());
        return super.close();
    }

    // ------------------------------------------------------------------------

    private static class ColumnWidthUpdater implements ControlListener {
        /**
         * Settings key under which the language column width is kept between openings.
         */
        private static final String LANGUAGE_COLUMN_WIDTH = "languageColumnWidth";

        private final TableColumn mValueColumn;
        private final Table mTable;
        private final TableColumn mLanguageColumn;

        ColumnWidthUpdater(TableColumn valueColumn, Table table, TableColumn languageColumn) {
            mValueColumn = valueColumn;
            mTable = table;
            mLanguageColumn = languageColumn;
        }

        /**
         * Only size changes affect column widths, so moves are ignored.
         */
        public void controlMoved(ControlEvent e) {

        }

        /**
         * Registered on both the dialog area and the language column, so resizing either one
         * refits the value column.
         */
        public void controlResized(ControlEvent e) {
            updateColumnWidths();
        }

        void loadColumnWidths(IDialogSettings settings) {
            try {
                // getInt throws NumberFormatException when the key is absent, as on first opening;
                // the width set in createDialogArea is then kept.
                int width = settings.getInt(LANGUAGE_COLUMN_WIDTH);
                mLanguageColumn.setWidth(width);
            } catch (NumberFormatException e) {
                // Ignore
            }
        }

        void saveColumnWidths(IDialogSettings settings) {
            settings.put(LANGUAGE_COLUMN_WIDTH, mLanguageColumn.getWidth());
        }

        /**
         * Example: a client area 500 wide with a 120-wide language column gives the value column
         * 380.
         */
        void updateColumnWidths() {
            // Update value column when language column changes width
            int width = mTable.getClientArea().width - mLanguageColumn.getWidth();
            mValueColumn.setWidth(width);
        }

    }

    /**
     * A TableViewer subclass whose only member is its constructor.
     */
    private static class TableViewerEx extends TableViewer {
        public TableViewerEx(Composite parent, int style) {
            super(parent, style);
        }
    }

    /**
     * Column properties that link the columns to the cell modifier; only VALUE_PROPERTY is
     * editable.
     */
    private static final String LANGUAGE_PROPERTY = "Language";
    private static final String VALUE_PROPERTY = "Value";

    @Override
    protected Control createDialogArea(Composite parent) {
        getShell().setText(Messages.getString("ResourceBundleStringPropertyDialog.DIALOG_TITLE"));

        Composite result = (Composite) super.createDialogArea(parent);

        // Two columns, but the table and error label take one each while the status line spans
        // both.
        result.setLayout(new GridLayout(2, false));

        mTableViewer = new TableViewerEx(result, SWT.BORDER | SWT.FULL_SELECTION);
        Table table = mTableViewer.getTable();
        // F2 opens the value cell of the first selected row for editing, unless an edit is already
        // open.
        table.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (!mTableViewer.isCellEditorActive()) {
                    if (e.keyCode == SWT.F2) {
                        IStructuredSelection sel =
                                (IStructuredSelection) mTableViewer.getSelection();
                        if (!sel.isEmpty()) {
                            // Column index 1 is the value column; the language column has no cell
                            // editor.
                            mTableViewer.editElement(sel.getFirstElement(), 1);
                        }

                    }
                }
            }
        });

        TableColumn languageColumn = new TableColumn(table, SWT.NONE);
        languageColumn.setText(Messages.getString("ResourceBundleStringPropertyDialog.LANGUAGE_COLUMN"));
        // Starting width, replaced by a stored width in initializeBounds when one exists.
        languageColumn.setWidth(120);

        TableColumn valueColumn = new TableColumn(table, SWT.NONE);
        valueColumn.setText(Messages.getString("ResourceBundleStringPropertyDialog.VALUE_COLUMN"));
        // Replaced by ColumnWidthUpdater, which fits this column to the remaining client area.
        valueColumn.setWidth(200);

        GridData tableLayoutData = new GridData(GridData.FILL_BOTH);
        tableLayoutData.heightHint = 200;
        table.setLayoutData(tableLayoutData);
        table.setHeaderVisible(true);
        // In read-only mode the whole table is disabled, so no row can be selected or edited.
        table.setEnabled(!mReadOnly);

        mTableViewer.setColumnProperties(new String[] {
                LANGUAGE_PROPERTY, VALUE_PROPERTY
        });
        mTableViewer.setContentProvider(new IStructuredContentProvider() {
            public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

            }
            public void dispose() {

            }
            // Sorts a copy, so mValues keeps the default at index 0, which getResult,
            // storeProperties and validateDialog rely on.
            public Object[] getElements(Object inputElement) {
                LanguageValue[] values = new LanguageValue[mValues.size()];
                mValues.toArray(values);
                Arrays.sort(values, new LanguageValueComparator());
                return values;
            }
        });
        mTableViewer.setLabelProvider(new LanguageTableLabelProvider());
        mTableViewer.setCellModifier(new ICellModifier() {
            // The viewer may pass the TableItem instead of the row, so the row is unwrapped first.
            public void modify(Object element, String property, Object value) {
                if (element instanceof TableItem) {
                    element = ((TableItem) element).getData();
                }
                LanguageValue v = (LanguageValue) element;
                if (VALUE_PROPERTY.equals(property)) {
                    // A null value from the editor is stored as an empty string.
                    String newValue = value == null ? "" : value.toString();

                    // Only a real change marks the locale modified, so reopening a cell and
                    // confirming it unchanged causes no write.
                    if (!newValue.equals(v.getValue())) {
                        v.setValue(newValue);
                        // The default row adds null, which storeProperties reads as a request to
                        // store the default through the helper.
                        mModified.add(v.getLanguage());

                        // Entries are equal by language only, so this matches the row with a null
                        // language.
                        if (v.equals(mDefaultLanguageValue)) {
                            refreshValuesOnAccordingToDefaultValue();
                        }

                        // A full refresh is needed because a new default may have rewritten other
                        // rows too.
                        mTableViewer.refresh();
                        validateDialog();
                    }
                }
            }
            public Object getValue(Object element, String property) {
                if (element instanceof TableItem) {
                    element = ((TableItem) element).getData();
                }
                LanguageValue value = (LanguageValue) element;
                if (VALUE_PROPERTY.equals(property)) {
                    return value.getValue();
                } else if (LANGUAGE_PROPERTY.equals(property)) {
                    return value.getLanguage();
                }
                return null;
            }
            // Only values are editable; the language column also has no cell editor.
            public boolean canModify(Object element, String property) {
                return VALUE_PROPERTY.equals(property);
            }
        });

        // The validator may be null; its message is what the error label shows and what blocks the
        // OK button.
        final CellEditor cellEditor = mCellEditorFactory.createCellEditor(table);
        cellEditor.setValidator(mValidator);
        cellEditor.addListener(new ICellEditorListener() {
            // A committed value clears any error text shown during editing.
            public void applyEditorValue() {
                mErrorLabel.setText("");
            }
            public void cancelEditor() {
            }
            // Shows the validator's message while typing, or clears it when the text is valid.
            public void editorValueChanged(boolean oldValidState, boolean newValidState) {
                String error = cellEditor.getErrorMessage();
                mErrorLabel.setText(error == null ? "" : error);
            }
        });
        mTableViewer.setCellEditors(new CellEditor[] {
                null, cellEditor
        });
        // The content provider reads mValues directly, not the input it is given.
        mTableViewer.setInput(mValues);

        // Created here because it needs the columns; initializeBounds and close use it afterwards.
        mColumnWidthUpdater = new ColumnWidthUpdater(valueColumn, table, languageColumn);
        result.addControlListener(mColumnWidthUpdater);
        languageColumn.addControlListener(mColumnWidthUpdater);

        mStatusLine = new StatusLineManager();
        // Its progress monitor reports saving progress in okPressed.
        Control sl = mStatusLine.createControl(result);

        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        sl.setLayoutData(gd);

        // Selects the first entry of mValues, the default when one exists, so F2 works at once.
        if (mValues.size() > 0) {
            mTableViewer.setSelection(new StructuredSelection(mValues.get(0)));
        }

        // Created last but before any editing, so the editor callbacks and validateDialog can read
        // it.
        mErrorLabel = new Label(result, SWT.NONE);
        mErrorLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        return result;
    }

    @Override
    protected Control createContents(Composite parent) {
        Control createContents = super.createContents(parent);
        // Called after the parent has built the button bar, since the OK button does not exist
        // before.
        validateDialog();
        return createContents;
    }

    private void validateDialog() {
        // OK is enabled only with no error text, at least one entry, and a non-empty value in the
        // first entry of mValues.
        getButton(OK).setEnabled(
            StringUtilities.isEmpty(mErrorLabel.getText()) && mValues.size() > 0
            && !StringUtilities.isEmpty(mValues.get(0).getValue()));
    }

    /**
     * @param locale {@link Locale}, fuer das der Wert geholt werden soll oder <code>null</code> fuer
     *            den Defaultwert.
     * @return Wert des Key oder null
     */
    public String getResult(Locale locale) {
        // Example: key "greeting" with default "Hello" gives "greeting;Hello"; with only one entry
        // the bare value "Hello" is returned.
        if (locale == null) {
            return mValues.size() == 1 ? mValues.get(0).getValue() : mResourceKey + ";"
                + mValues.get(0).getValue();
        }
        // Starts at 1 to skip the default entry; a locale not in the list gives null.
        for (int i = 1; i < mValues.size(); ++i) {
            LanguageValue value = mValues.get(i);
            if (locale.equals(value.getLanguage())) {
                return mResourceKey + ";" + value.getValue();
            }
        }
        return null;
    }

    public String getDialogResult() {
        // The result is the value of the helper's current locale, or the default text when that
        // locale is null.
        return getResult(mTranslationKeyProvider.getCurrentLocale());
    }

    public void storeProperties(IProgressMonitor monitor) {
        // A null monitor is replaced so the worked calls below need no checks.
        if (monitor == null) {
            monitor = new NullProgressMonitor();
        }

        try {
            // Written whenever the default row changed, as a "key;value" text when locale rows
            // exist.
            if (mModified.contains(null)) {
                mTranslationKeyProvider.setDefaultLanguageValue(getResult(null));
            }

            // Starts at 1 to skip the default entry; one unit of work per locale, matching the
            // task size set in okPressed.
            for (int i = 1; i < mValues.size(); ++i) {
                LanguageValue value = mValues.get(i);
                if (!mModified.contains(value.getLanguage())) {
                    // Unchanged locales still count as worked so the progress reaches its total.
                    monitor.worked(1);
                    continue;
                }

                IFile file = getPropertyFile(value.getLanguage());
                // Each file gets a one-entry map with the resource key and its value.
                CommonPlugin.getInstance().updateTranslationFile(monitor, file,
                    Collections.singletonMap(mResourceKey, value.getValue()));
                monitor.worked(1);
            }
        } catch (IOException e) {
            // The error is logged and shown but not rethrown, so okPressed still closes the
            // dialog.
            CommonPlugin.logError(this.getClass(), "Error saving property files", e);
            CommonPlugin.errorMessage(this.getClass(), getShell(),
                Messages.getString("ResourceBundleStringPropertyDialog.ERROR_SAVING_TITLE"),
                e.getLocalizedMessage());
        } catch (CoreException e) {
            CommonPlugin.logError(this.getClass(), "Error saving property files", e);
            CommonPlugin.errorMessage(this.getClass(), getShell(),
                Messages.getString("ResourceBundleStringPropertyDialog.ERROR_SAVING_TITLE"),
                e.getLocalizedMessage());
        }
    }

    @Override
    protected void okPressed() {
        // A first OK with an open edit only commits it and keeps the dialog open, so the edit's
        // result can be checked before saving.
        if (mTableViewer.isCellEditorActive()) {
            mTableViewer.applyEditorValue();
            mTableViewer.getControl().setFocus();
            return;
        }
        IProgressMonitor monitor = mStatusLine.getProgressMonitor();
        // The total is the number of locale entries, one less than mValues, which assumes index 0
        // is the default.
        monitor.beginTask(
            Messages.getString("ResourceBundleStringPropertyDialog.SAVING_PROGRESS_TITLE"),
            mValues.size() - 1);
        try {
            storeProperties(monitor);
        } finally {
            monitor.done();
        }

        // The parent closes the dialog only after saving, which also saves the column width in
        // close.
        super.okPressed();
    }

    @Override
    protected boolean canHandleShellCloseEvent() {
        // Closing by shell event with an open edit only cancels the edit and keeps the dialog
        // open.
        if (mTableViewer.isCellEditorActive()) {
            mTableViewer.cancelEditing();
            mTableViewer.getControl().setFocus();
            return false;
        }
        return super.canHandleShellCloseEvent();
    }

    private IFile getPropertyFile(Locale language) {
        // The property file of the given locale for this model, as provided by the plugin.
        return CommonPlugin.getInstance().getTranslationPropertyFile(mModelName, language);
    }

    private class LanguageTableLabelProvider extends BaseLabelProvider
            implements
                ITableLabelProvider {
        /**
         * Only the language column of a locale row gets an image; the default row and the value
         * column get none.
         */
        public Image getColumnImage(Object element, int columnIndex) {
            switch (columnIndex) {
                case 0 :
                    {
                        LanguageValue value = (LanguageValue) element;
                        if (value.getLanguage() != null) {
                            URL url = mLocalizator.getLocaleUrl(value.getLanguage());
                            if (url != null) {
                                ImageRegistry imageRegistry =
                                        CommonPlugin.getInstance().getImageRegistry();
                                String imageRegistryKey = url.toString();
                                // The descriptor is registered once per URL string, so later rows
                                // and openings reuse the image the registry holds.
                                ImageDescriptor id = imageRegistry.getDescriptor(imageRegistryKey);
                                if (id == null) {
                                    id = ImageDescriptor.createFromURL(url);
                                    imageRegistry.put(imageRegistryKey, id);
                                }
                                return imageRegistry.get(imageRegistryKey);
                            }
                        }
                    }
            }
            return null;
        }
        public String getColumnText(Object element, int columnIndex) {
            LanguageValue value = (LanguageValue) element;
            switch (columnIndex) {
                case 0 : {
                    // The default row shows a localized caption, the others the locale's display
                    // name.
                    return value.getLanguage() == null
                            ? Messages.getString("ResourceBundleStringPropertyDialog.DefaultLanguageCaption")
                            : value.getLanguage().getDisplayName();
                }
                case 1 :
                    return value.getValue();
            }
            return null;
        }
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    /**
     * Declares callbacks for an object that receives the editing context and this dialog.
     */
    public interface IValidatorInfoReceiver {
        public void setInfo(IResourceBundleStringEditorHelper translationKeyProvider,
                DocumentName modelName, Object context, Object property);

        void setDialog(ResourceBundleStringPropertyDialog dialog);
    }

    // ------------------------------------------------------------------------

    private Label mErrorLabel;
    /**
     * Set in createDialogArea; used by initializeBounds and close.
     */
    private ColumnWidthUpdater mColumnWidthUpdater;
    /**
     * Passed to the cell editor in createDialogArea; may be null.
     */
    private ICellEditorValidator mValidator;

    // ------------------------------------------------------------------------

    public static class LanguageValue {
        private final Locale mLanguage;

        /**
         * The only mutable part; the cell modifier and refreshValuesOnAccordingToDefaultValue
         * change it in place.
         */
        private String mValue;

        public LanguageValue(Locale language, String value) {
            mLanguage = language;
            mValue = value;
        }

        public Locale getLanguage() {
            return mLanguage;
        }

        public String getValue() {
            return mValue;
        }

        public void setValue(String value) {
            mValue = value;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((mLanguage == null) ? 0 : mLanguage.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            LanguageValue other = (LanguageValue) obj;
            if (mLanguage == null) {
                if (other.mLanguage != null) {
                    return false;
                }
            } else if (!mLanguage.equals(other.mLanguage)) {
                return false;
            }
            return true;
        }
    };

    public void setDefaultValue(String newValue) {
        // Requires a default entry; mDefaultLanguageValue is used without a null check.
        mDefaultLanguageValue.setValue(newValue);

        Locale language = mDefaultLanguageValue.getLanguage();
        // The default row has a null language, so this adds null and storeProperties writes the
        // default.
        mModified.add(language);

        refreshValuesOnAccordingToDefaultValue();
    }

    /**
     * Setzt alle noch nicht uebersetzten Werte (mit Praefix {@link #TRANSLATION_PREFIX}) auf
     * den aktuellen Defaultwert und markiert die betroffenen Sprachen als geaendert.
     */
    private void refreshValuesOnAccordingToDefaultValue() {

        // Example: with default "Hello", an entry "TRANSLATION: Hi" becomes "TRANSLATION: Hello";
        // an entry "Hallo" stays unchanged.
        String defaultValue = mDefaultLanguageValue.getValue();

        final int sizei = mValues.size();
        for (int i = 0; i < sizei; i++) {
            final LanguageValue languageValue = mValues.get(i);

            // Skips the default row itself, found by its null language.
            if (languageValue == null || languageValue.equals(mDefaultLanguageValue)) {
                continue;
            }

            String langValue = languageValue.getValue();
            // Translated values lack the prefix and are never overwritten.
            if (langValue.startsWith(TRANSLATION_PREFIX)) {
                String newLangValue = TRANSLATION_PREFIX + defaultValue;
                languageValue.setValue(newLangValue);
                // Rewritten entries are marked so the new placeholder is written to their property
                // file on save.
                mModified.add(languageValue.getLanguage());
            }
        }
    }

    public IStructuredSelection getSelection() {
        // Rows are those of the sorted table, so the first element may differ from the first entry
        // of mValues.
        IStructuredSelection sel = (IStructuredSelection) mTableViewer.getSelection();
        return sel;
    }
}
