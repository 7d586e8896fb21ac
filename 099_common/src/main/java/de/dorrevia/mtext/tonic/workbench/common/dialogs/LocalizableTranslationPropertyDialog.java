/*
 * A JFace dialog for editing a Localizable: one default text plus one text per language, shown as
 * a two-column table of language and value. The constructor builds mValues with the default entry,
 * which has a null language, then the existing translations, then "TRANSLATE: " placeholders for
 * any project language that has no translation yet. It sorts the list so the default comes first.
 * translationHasValueMap records which languages hold user-defined text; the cell modifier keeps
 * it and mValues in step, and getResult keeps only the marked entries. The language column width
 * is saved in the dialog settings section, and OK is enabled only while the default text is
 * non-empty.
 */
package de.dorrevia.mtext.tonic.workbench.common.dialogs;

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
import de.dorrevia.mtext.workbench.common.util.TextLimitation;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.StatusLineManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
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

public class LocalizableTranslationPropertyDialog extends Dialog implements IResultDialog {

    /**
     * Builds a Locale from the language, country and variant parts. The comparator, the
     * constructor's duplicate check and the label provider all use it for display names, set
     * lookup and flag lookup.
     */
    static Locale languageToLocale(Language language) {
        return new Locale(language.getLanguage(), language.getCountry(), language.getVariant());
    }

    /**
     * Puts the entry with no language before every other entry, then orders the rest
     * case-insensitively by their Locale display name in the JVM's default locale. For example,
     * with an English default locale, "fr" shows as "French" and "de" as "German", so French sorts
     * before German.
     */
    private static class TranslatableComparator implements Comparator<Translation> {

        @Override
        public int compare(Translation o1, Translation o2) {
            if (o1.getLanguage() == null) {
                return -1;

            } else if (o2.getLanguage() == null) {
                return 1;
            }

            Locale l1 = languageToLocale(o1.getLanguage());
            Locale l2 = languageToLocale(o2.getLanguage());
            return l1.getDisplayName().compareToIgnoreCase(l2.getDisplayName());
        }

    }

    /**
     * Column property keys, in column order as passed to setColumnProperties. The cell modifier
     * compares the property argument against these strings.
     */
    private static final String LANGUAGE_PROPERTY = "Language";
    private static final String VALUE_PROPERTY = "Value";

    /**
     * Rows of the table; after the constructor's sort, index 0 is the default entry. The content
     * provider, cell modifier, validateDialog and getResult all read this list, and the modifier
     * replaces entries in place with set.
     */
    private final ArrayList<Translation> mValues = new ArrayList<Translation>();
    private final SwingLocalizator mLocalizator = SwingLocalizator
            .getLocalizator(UIComponentResource.class.getName());

    private TableViewerEx mTableViewer;
    private StatusLineManager mStatusLine;
    private boolean mReadOnly;
    private ICellEditorFactory mCellEditorFactory;
    private ColumnWidthUpdater mColumnWidthUpdater;
    /**
     * Maps each language to true when its text was supplied or edited by the user, and to false
     * for generated "TRANSLATE: " placeholders. getResult uses it to decide which entries are
     * returned.
     */
    private HashMap<Language, Boolean> translationHasValueMap = new HashMap<Language, Boolean>();

    /**
     * Construct dialog with full localizable settings result.
     * 
     * @param parentShell
     *            Current shell
     * @param value
     *            Current values
     * @param readOnly
     *            Flag for readonly
     * @param maxLength
     *            Maximal length of text
     * @throws CoreException
     *             Cannot retrieve Project information
     */
    public LocalizableTranslationPropertyDialog(Shell parentShell, IProject currentProject,
            Localizable value, boolean readOnly, int maxLength) throws CoreException {

        // Passes no factory, so the private constructor builds the default text editor limited to
        // maxLength characters.
        this(parentShell, currentProject, value, readOnly, null, maxLength);
    }

    /**
     * Construct dialog with full localizable settings result.
     * 
     * @param parentShell
     *            Current shell
     * @param value
     *            Current values
     * @param readOnly
     *            Flag for readonly
     * @param cellEditorFactory
     *            Factory for cell editor
     */
    public LocalizableTranslationPropertyDialog(Shell parentShell, IProject currentProject,
            Localizable value, boolean readOnly, ICellEditorFactory cellEditorFactory) {
        // Passes -1 as maxLength, which disables the length limit; the limit only applies to the
        // default editor, built here only when cellEditorFactory is null.
        this(parentShell, currentProject, value, readOnly, cellEditorFactory, -1);
    }

    /**
     * Construct dialog with full localizable settings result.
     * 
     * @param parentShell
     *            Current shell
     * @param value
     *            Current values
     * @param readOnly
     *            Flag for readonly
     * @param cellEditorFactory
     *            Factory for cell editor
     * @param maxLength
     *            Maximal length of text
     */
    private LocalizableTranslationPropertyDialog(Shell parentShell, IProject currentProject,
            Localizable value, boolean readOnly, ICellEditorFactory cellEditorFactory,
            final int maxLength) {
        super(parentShell);

        // The default text becomes a row with a null language, which the comparator later moves to
        // the top.
        mValues.add(new Translation(null, value.getValue()));

        for (Translation t : value.getTranslations()) {
            mValues.add(t);

            // Add translation to hashmap to identify that this translation has text or not
            translationHasValueMap.put(t.getLanguage(), true);
        }

        // Fill table with all project languages which are missing in the translations of the given
        // localizable object
        if (currentProject != null) {
            // Locales already translated, used so that no project language gets a second row.
            // Membership relies on Locale equality of language, country and variant.
            HashSet<Locale> current = new HashSet<Locale>();

            for (Translation t : value.getTranslations()) {
                current.add(languageToLocale(t.getLanguage()));
            }

            List<Locale> projectLanguages = CommonPlugin.getInstance().getProjectLanguages(
                currentProject);

            for (Locale locale : projectLanguages) {
                if (!current.contains(locale)) {
                    // Rebuilds a Language from the missing project locale. Its placeholder text is
                    // "TRANSLATE: " plus the default, for example "TRANSLATE: Hello" for a default
                    // of "Hello", and it is marked false so getResult leaves it out unless the
                    // user edits it.
                    Language lng = Language.newLanguage(locale.getLanguage(), locale.getCountry(),
                        locale.getVariant());

                    // By default the text is not translated
                    Translation emptyTranslation = new Translation(lng, "TRANSLATE: "
                            + value.getValue());
                    mValues.add(emptyTranslation);

                    // Add translation to hashmap to identify that this translation has text or not
                    translationHasValueMap.put(emptyTranslation.getLanguage(), false);
                }
            }
        }

        // Sort values alphabetically
        Collections.sort(mValues, new TranslatableComparator());

        // Only read in createDialogArea, where it disables the whole table.
        mReadOnly = readOnly;
        if (cellEditorFactory != null) {
            this.mCellEditorFactory = cellEditorFactory;

        } else {
            // Default factory used when none is given: a TextCellEditor whose text widget gets a
            // TextLimitation when maxLength is 0 or more. maxLength is final so the anonymous
            // classes can capture it.
            this.mCellEditorFactory = new ICellEditorFactory() {

                @Override
                public CellEditor createCellEditor(Composite parent) {
                    TextCellEditor textCellEditor = new TextCellEditor(parent) {

                        /**
                         * @see org.eclipse.jface.viewers.TextCellEditor#createControl(org.eclipse.swt.widgets.Composite)
                         */
                        @Override
                        protected Control createControl(Composite parentControl) {
                            // The text field is created by super.createControl, so the limitation
                            // can only be attached after this call.
                            Control result = super.createControl(parentControl);
                            if (maxLength > -1) {
                                new TextLimitation(text, maxLength).activateLimitation();
                            }
                            return result;
                        }

                    };
                    return textCellEditor;
                }

            };
        }
    }

    /**
     * @see org.eclipse.jface.dialogs.Dialog#getDialogBoundsStrategy()
     */
    @Override
    protected int getDialogBoundsStrategy() {
        // Both the position and the size of the dialog are restored from the settings section
        // below.
        return DIALOG_PERSISTLOCATION | DIALOG_PERSISTSIZE;
    }

    /**
     * @see org.eclipse.jface.dialogs.Dialog#getDialogBoundsSettings()
     */
    protected IDialogSettings getDialogBoundsSettings() {
        // The section name is a fixed prefix plus the class's simple name. The section is created
        // on first use and then reused for the bounds and for the column width.
        IDialogSettings workbenchSettings = WorkbenchPlugin.getDefault().getDialogSettings();
        String sectionName = "de.dorrevia.mtext.tonic.workbench.common."
                + this.getClass().getSimpleName();
        IDialogSettings section = workbenchSettings.getSection(sectionName);
        if (section == null) {
            section = workbenchSettings.addNewSection(sectionName);
        }
        return section;
    }

    @Override
    protected void initializeBounds() {
        // super.initializeBounds sets the shell size first, so the table's client area is final
        // when the value column is fitted to it. mColumnWidthUpdater exists by now because
        // createDialogArea runs earlier during window creation.
        super.initializeBounds();

        this.mColumnWidthUpdater.loadColumnWidths(getDialogBoundsSettings());
        this.mColumnWidthUpdater.updateColumnWidths();
    }

    @Override
    public boolean close() {
        // The width is saved before super.close, because the column can only be read while its
        // widgets are not yet disposed.
        this.mColumnWidthUpdater.saveColumnWidths(getDialogBoundsSettings());
        return super.close();
    }

    /**
     * Keeps the value column filling whatever table width the language column leaves free. It
     * listens to resizes of the dialog area and of the language column itself, so dragging the
     * language column also resizes the value column.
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

        @Override
        public void controlResized(ControlEvent e) {
            updateColumnWidths();
        }

        @Override
        public void controlMoved(ControlEvent e) {
        }

        void loadColumnWidths(IDialogSettings settings) {
            try {
                // On the first open no width is stored, and getInt then throws
                // NumberFormatException; the catch leaves the initial width of 120.
                int width = settings.getInt(LANGUAGE_COLUMN_WIDTH);
                mLanguageColumn.setWidth(width);

            } catch (NumberFormatException e) {
                // Ignore
            }
        }

        void saveColumnWidths(IDialogSettings settings) {
            settings.put(LANGUAGE_COLUMN_WIDTH, mLanguageColumn.getWidth());
        }

        void updateColumnWidths() {
            // Example: a client area 500 pixels wide with a 120-pixel language column gives the
            // value column 380 pixels.
            int width = mTable.getClientArea().width - this.mLanguageColumn.getWidth();
            mValueColumn.setWidth(width);
        }
    }

    private static class TableViewerEx extends TableViewer {

        public TableViewerEx(Composite parent, int style) {
            super(parent, style);
        }

    }

    @Override
    protected Control createDialogArea(Composite parent) {

        getShell().setText(Messages.getString("LocalizableTranslationPropertyDialog.Title"));

        // super.createDialogArea returns the composite with standard dialog margins. Its layout is
        // replaced by a two-column grid; the table fills one cell and the status line spans both
        // columns below it.
        Composite result = (Composite) super.createDialogArea(parent);

        result.setLayout(new GridLayout(2, false));

        this.mTableViewer = new TableViewerEx(result, SWT.FULL_SELECTION | SWT.BORDER);
        Table table = this.mTableViewer.getTable();
        table.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                // F2 opens the editor on the value column (index 1) of the first selected row. It
                // is ignored while an editor is already active, so an edit in progress is not
                // restarted.
                if (!mTableViewer.isCellEditorActive() && (e.keyCode == SWT.F2)) {
                    IStructuredSelection sel = (IStructuredSelection) mTableViewer.getSelection();

                    if (!sel.isEmpty()) {
                        mTableViewer.editElement(sel.getFirstElement(), 1);
                    }
                }
            }

        });

        TableColumn languageColumn = new TableColumn(table, SWT.NONE);
        languageColumn.setText(Messages.getString("LocalizableTranslationPropertyDialog.LanguageColumn"));
        // Both starting widths are overridden in initializeBounds: the language width from
        // settings if one is saved, and the value width from the remaining space.
        languageColumn.setWidth(120);
        TableColumn valueColumn = new TableColumn(table, SWT.NONE);
        valueColumn.setText(Messages.getString("LocalizableTranslationPropertyDialog.ValueColumn"));
        valueColumn.setWidth(200);
        GridData tableLayoutData = new GridData(GridData.GRAB_HORIZONTAL | GridData.FILL_BOTH);
        tableLayoutData.heightHint = 200;
        table.setLayoutData(tableLayoutData);
        table.setHeaderVisible(true);
        // In read-only mode the whole table is disabled, so neither selection nor F2 nor cell
        // editing is possible.
        table.setEnabled(!mReadOnly);

        this.mTableViewer.setColumnProperties(new String[] { LANGUAGE_PROPERTY, VALUE_PROPERTY });
        this.mTableViewer.setContentProvider(new IStructuredContentProvider() {

            /**
             * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
             */
            public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
            }

            /**
             * @see org.eclipse.jface.viewers.IContentProvider#dispose()
             */
            public void dispose() {
            }

            /**
             * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
             */
            public Object[] getElements(Object inputElement) {
                // The input object is ignored; each refresh returns a fresh array from mValues.
                // That is why the modifier must call refresh after replacing entries.
                return mValues.toArray(new Translation[mValues.size()]);
            }

        });
        this.mTableViewer.setLabelProvider(new LanguageTableLabelProvider());
        this.mTableViewer.setCellModifier(new ICellModifier() {

            /**
             * @see org.eclipse.jface.viewers.ICellModifier#modify(java.lang.Object, java.lang.String, java.lang.Object)
             */
            public void modify(Object element, String property, Object value) {
                // The viewer passes the TableItem rather than the element here; its data holds the
                // Translation being edited.
                if (element instanceof TableItem) {
                    Translation v = (Translation) ((TableItem) element).getData();
                    if (VALUE_PROPERTY.equals(property)) {
                        // A null editor value is treated as an empty string, and an unchanged
                        // value skips all updates.
                        String newValue = (value == null) ? "" : value.toString();
                        if (!newValue.equals(v.getValue())) {
                            // Position of the edited row in mValues: 0 is the default, and
                            // anything above 0 is a translation.
                            int index = mValues.indexOf(v);

                            // Clearing a translation turns it back into a placeholder built from
                            // the current default, marked false. For example, with a default of
                            // "Hello", clearing French yields "TRANSLATE: Hello", and French is no
                            // longer returned.
                            if (index > 0 && newValue.equals("")) {
                                // If the user wants to make an empty value again, leave the
                                // default value
                                String newEmptyValue = "TRANSLATE: " + mValues.get(0).getValue();
                                Translation newTranslation = new Translation(v.getLanguage(),
                                        newEmptyValue);
                                mValues.set(index, newTranslation);

                                // Fill up translation has value map
                                translationHasValueMap.put(newTranslation.getLanguage(), false);

                                mValues.set(index, newTranslation);

                            } else if (index == 0) {
                                // If the index is the default value 0, every empty translation is
                                // labeled as need to translate and the translations already defined
                                // by the user, will not change

                                Translation newTranslation = new Translation(v.getLanguage(),
                                        newValue);
                                // An empty default also lands here: placeholders then become
                                // "TRANSLATE: " alone, and validateDialog disables OK.
                                mValues.set(index, newTranslation);

                                // Placeholders follow the new default, while user-defined texts
                                // stay unchanged. Example: changing the default to "Hi" rewrites
                                // every row marked false to "TRANSLATE: Hi".
                                for (int i = 1; i < mValues.size(); i++) {
                                    Translation translation = mValues.get(i);

                                    if (translationHasValueMap.get(translation.getLanguage()) == false) {
                                        // Add a translation if there was no defined by user
                                        mValues.set(i, new Translation(translation.getLanguage(),
                                                "TRANSLATE: " + newValue));
                                    }
                                }

                            } else {
                                // Any non-empty edit of a translation, even one starting with
                                // "TRANSLATE: ", marks the language as user-defined, so getResult
                                // returns it.
                                Translation newTranslation = new Translation(v.getLanguage(),
                                        newValue);

                                // Fill up translation has value map
                                translationHasValueMap.put(newTranslation.getLanguage(), true);

                                mValues.set(index, newTranslation);
                            }

                            // This is necessary when the default value was changed, because not
                            // defined translations have value and has to be shown also
                            mTableViewer.refresh();

                            // Re-evaluates the OK button, because an edit of the default may have
                            // emptied it or filled it.
                            validateDialog();
                        }
                    }
                }
            }

            /**
             * @see org.eclipse.jface.viewers.ICellModifier#getValue(java.lang.Object, java.lang.String)
             */
            public Object getValue(Object element, String property) {
                // Accepts either a TableItem or a bare Translation and unwraps the item first.
                if (element instanceof TableItem) {
                    element = ((TableItem) element).getData();
                }
                Translation v = (Translation) element;
                if (VALUE_PROPERTY.equals(property)) {
                    return v.getValue();
                } else if (LANGUAGE_PROPERTY.equals(property)) {
                    return v.getLanguage();
                } else {
                    return null;
                }
            }

            /**
             * @see org.eclipse.jface.viewers.ICellModifier#canModify(java.lang.Object, java.lang.String)
             */
            public boolean canModify(Object element, String property) {
                // Only the value column is editable; the language column is fixed.
                return VALUE_PROPERTY.equals(property);
            }

        });

        // The editor is created with the table as parent. The array is indexed by column, and the
        // null entry leaves the language column without an editor.
        CellEditor cellEditor = this.mCellEditorFactory.createCellEditor(table);
        this.mTableViewer.setCellEditors(new CellEditor[] { null, cellEditor });

        this.mTableViewer.setInput(this.mValues);

        // Attached after both columns exist, because the updater holds direct references to them
        // and to the table.
        this.mColumnWidthUpdater = new ColumnWidthUpdater(valueColumn, table, languageColumn);
        result.addControlListener(this.mColumnWidthUpdater);
        languageColumn.addControlListener(this.mColumnWidthUpdater);

        // The status line occupies the full-width grid row under the table.
        this.mStatusLine = new StatusLineManager();
        Control sl = this.mStatusLine.createControl(result);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.horizontalSpan = 2;
        sl.setLayoutData(gd);

        // Selects the default row so that F2 edits it right away. mValues always holds at least
        // the default entry, so this branch always runs.
        if (mValues.size() > 0) {
            mTableViewer.setSelection(new StructuredSelection(mValues.get(0)));
        }

        return result;
    }

    @Override
    protected Control createContents(Composite parent) {
        // super.createContents creates the dialog area and then the button bar; the OK button only
        // exists after that, so validateDialog cannot run earlier.
        Control result = super.createContents(parent);

        validateDialog();

        return result;
    }

    private void validateDialog() {
        // okay is only possible when the default value isn't empty
        getButton(IDialogConstants.OK_ID).setEnabled(
            mValues.size() > 0 && !StringUtilities.isEmpty(mValues.get(0).getValue()));
    }

    /**
     * Returns localizable with the values of the table
     * 
     * @return values of table
     */
    public Localizable getResult() {
        // Index 0 is the default entry, because the constructor's sort places the language-less
        // row first.
        String defaultValue = this.mValues.get(0).getValue();
        List<Translation> translationsList = new ArrayList<Translation>();

        /*
         * Get only translations with value
         */
        for (int i = 1; i < mValues.size(); i++) {
            Translation translation = mValues.get(i);

            // Only entries marked true are returned, so untouched or cleared placeholders are
            // dropped. The default text is always passed on separately.
            if (translationHasValueMap.get(translation.getLanguage())) {
                translationsList.add(translation);
            }
        }

        return new Localizable(defaultValue, translationsList);
    }

    /**
     * @return 
     *         <code>true</code> if dialog may be resized
     * @see org.eclipse.jface.window.Window#isResizable()
     */
    protected boolean isResizable() {
        return true;
    }

    /**
     * Returns the result of the dialog.
     * 
     * @return localizable with the values of the table
     */
    public Object getDialogResult() {
        // The IResultDialog entry point; it builds the same Localizable as getResult from the
        // current rows.
        return getResult();
    }

    /**
     * @see org.eclipse.jface.dialogs.Dialog#okPressed()
     */
    protected void okPressed() {
        // While a cell is being edited, the first OK only commits the edit and returns focus to
        // the table. A second OK then closes the dialog with the committed value.
        if (this.mTableViewer.isCellEditorActive()) {
            this.mTableViewer.applyEditorValue();
            this.mTableViewer.getControl().setFocus();
        } else {
            super.okPressed();
        }
    }

    /**
     * @see org.eclipse.jface.dialogs.Dialog#canHandleShellCloseEvent()
     */
    protected boolean canHandleShellCloseEvent() {
        // Closing the shell while editing cancels the edit instead and keeps the dialog open.
        // Returning false tells the dialog not to close.
        if (this.mTableViewer.isCellEditorActive()) {
            this.mTableViewer.cancelEditing();
            this.mTableViewer.getControl().setFocus();
            return false;

        } else {
            return super.canHandleShellCloseEvent();
        }
    }

    // /////////////////////////////////////////////////////////////////////////////////
    // Internal classes
    // /////////////////////////////////////////////////////////////////////////////////

    private class LanguageTableLabelProvider extends BaseLabelProvider implements
            ITableLabelProvider {

        LanguageTableLabelProvider() {
        }

        /**
         * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(java.lang.Object, int)
         */
        public Image getColumnImage(Object element, int columnIndex) {
            // Only language rows in column 0 get a flag, looked up as a URL through the
            // localizator. The registry is keyed by the URL string, so each flag descriptor is
            // created once and its image is shared and managed by the plugin's registry.
            if (columnIndex == 0) {
                Translation value = (Translation) element;
                if (value.getLanguage() != null) {
                    URL url = mLocalizator
                            .getLocaleUrl(languageToLocale(value.getLanguage()));
                    if (url != null) {
                        ImageRegistry imageRegistry = CommonPlugin.getInstance().getImageRegistry();
                        String imageRegistryKey = url.toString();

                        ImageDescriptor id = imageRegistry.getDescriptor(imageRegistryKey);
                        if (id == null) {
                            id = ImageDescriptor.createFromURL(url);
                            imageRegistry.put(imageRegistryKey, id);
                        }

                        return imageRegistry.get(imageRegistryKey);

                    } // else no flag for language
                } // else no language present
            } // else no image in this column: text only

            return null;
        }

        /**
         * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(java.lang.Object, int)
         */
        public String getColumnText(Object element, int columnIndex) {
            Translation value = (Translation) element;

            switch (columnIndex) {
            case 0:
                // The default row shows the fixed text "Default"; other rows show the locale
                // display name in the JVM's default locale, matching the sort order.
                return value.getLanguage() == null ? "Default" : languageToLocale(
                    value.getLanguage()).getDisplayName();

            case 1:
                return value.getValue();

            default:
                return null;
            }
        }

    }

}
