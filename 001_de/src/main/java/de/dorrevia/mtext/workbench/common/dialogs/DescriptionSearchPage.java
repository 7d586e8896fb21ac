/*
 * Provides a search dialog page that combines a text pattern over descriptions with one optional
 * metadata condition (field, comparison, value) and runs the result as a background query.
 * createControl reads the saved settings and then builds two groups of controls. Listeners on
 * those controls keep the m* fields current and call updateOKStatus to enable or disable the
 * search button. Past searches are kept as SearchPatternData in a most-recent-first list whose
 * order matches the pattern combo items, so choosing an item restores its options by index.
 * performAction builds a DescriptionSearchQuery from the current state, a FileTextSearchScope
 * taken from the container's scope, and an optional PropertySimpleListFilter. Options and up to
 * HISTORY_SIZE history entries are saved to the search plugin's dialog settings when the regex,
 * whole-word or key-search checkbox changes and on dispose.
 */
package de.dorrevia.mtext.workbench.common.dialogs;

import de.dorrevia.mtext.docstore.model.ListFilter;
import de.dorrevia.mtext.docstore.model.ListFilterComparison;
import de.dorrevia.mtext.docstore.model.PropertySimpleListFilter;
import de.dorrevia.mtext.docstore.model.VirtualTreeListFilter;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.resource.IFacet;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.HelpIds;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.property.descriptionindex.DescriptionSearchType;
import de.dorrevia.mtext.workbench.common.provider.WorkspaceMetadataIndex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.PatternSyntaxException;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.fieldassist.ComboContentAdapter;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.jface.text.FindReplaceDocumentAdapterContentProposalProvider;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.search.internal.core.text.PatternConstructor;
import org.eclipse.search.internal.ui.SearchPlugin;
import org.eclipse.search.ui.ISearchPage;
import org.eclipse.search.ui.ISearchPageContainer;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.search.ui.text.FileTextSearchScope;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.IWorkingSetManager;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.fieldassist.ContentAssistCommandAdapter;

/**
 * Search page for MText descriptions.
 */
public class DescriptionSearchPage extends DialogPage implements ISearchPage {
    /**
     * Pairs a ListFilterComparison with the label shown in the comparison combo; the base prepare
     * returns the value unchanged, so plain comparisons send the typed value as it is.
     */
    private static class OpDef {
        private final ListFilterComparison mOp;
        private final String mLabel;

        public OpDef(ListFilterComparison op, String label) {
            mOp = op;
            mLabel = label;
        }

        public String prepare(String value) {
            return value;
        }

        public ListFilterComparison getOp() {
            return mOp;
        }

        public String getLabel() {
            return mLabel;
        }
    }

    /**
     * Adds '%' wildcards around the value for LIKE and NOT LIKE comparisons; mLeft puts one before
     * the value and mRight one after it.
     */
    private static class OpLikeDef extends OpDef {
        private final boolean mLeft;
        private final boolean mRight;

        public OpLikeDef(ListFilterComparison op, String label, boolean left,
                boolean right) {
            super(op, label);
            mLeft = left;
            mRight = right;
        }

        /**
         * Example: "foo" with both flags set gives "%foo%" (contains), right only gives "foo%"
         * (starts with), and left only gives "%foo" (ends with). The value is not escaped, so a
         * '%' typed by the user stays in the resulting pattern.
         */
        public String prepare(String value) {
            StringBuilder result = new StringBuilder();
            if (mLeft)
                result.append('%');
            result.append(super.prepare(value));
            if (mRight)
                result.append('%');
            return result.toString();
        }
    }

    /**
     * The order of this array is the order of the comparison combo items. A combo selection index
     * is used directly as an index into this array and is also what history entries store as
     * mMetaOpDefIndex, so reordering or inserting entries changes the meaning of saved history.
     */
    private static final OpDef[] COMPARISON = {
        new OpDef(
            ListFilterComparison.EQUAL,
            Messages.getString("DescriptionSearchPage.FieldEquals")),
        new OpLikeDef(
            ListFilterComparison.LIKE,
            Messages.getString("DescriptionSearchPage.FieldContains"), true, true),
        new OpLikeDef(
            ListFilterComparison.LIKE,
            Messages.getString("DescriptionSearchPage.FieldStartsWith"), false,
            true),
        new OpLikeDef(
            ListFilterComparison.LIKE,
            Messages.getString("DescriptionSearchPage.FieldEndsWith"), true, false),
        new OpDef(
            ListFilterComparison.NOT_EQUAL,
            Messages.getString("DescriptionSearchPage.FieldNotEqual")),
        new OpLikeDef(
            ListFilterComparison.NOT_LIKE,
            Messages.getString("DescriptionSearchPage.FieldNotContains"), true, true),
        new OpDef(ListFilterComparison.GREATER,
            Messages.getString("DescriptionSearchPage.FieldGreaterThan")),
        new OpDef(ListFilterComparison.LESS,
            Messages.getString("DescriptionSearchPage.FieldLessThan")),
        new OpDef(ListFilterComparison.IS_NULL,
            Messages.getString("DescriptionSearchPage.FieldIsEmpty")),
    };

    /**
     * Upper bound on the history entries written by writeConfiguration; the list in memory can
     * grow past it during a session.
     */
    private static final int HISTORY_SIZE = 12;

    /**
     * Name of the section inside the search plugin's dialog settings that holds this page's
     * options and history.
     */
    private static final String PAGE_NAME = "MTextSearchPage"; //$NON-NLS-1$
    private static final String STORE_CASE_SENSITIVE = "CASE_SENSITIVE"; //$NON-NLS-1$
    private static final String STORE_IS_REG_EX_SEARCH = "REG_EX_SEARCH"; //$NON-NLS-1$
    private static final String STORE_IS_WHOLE_WORDS = "WHOLE_WORDS"; //$NON-NLS-1$

    /** Prefix of the sections that store the elements of the history */
    private static final String STORE_HISTORY = "HISTORY"; //$NON-NLS-1$

    /** Stores the number of elements in the history */
    private static final String STORE_HISTORY_SIZE = "HISTORY_SIZE"; //$NON-NLS-1$

    private static final String STORE_IS_SEARCH_IN_KEYS = "SEARCH_IN_KEYS"; //$NON-NLS-1$

    /**
     * Set by the search dialog through setContainer before the page is used. Scope, working sets,
     * the current selection and the enabled state of the search button are all read or set through
     * it.
     */
    private ISearchPageContainer mContainer;
    /**
     * Most-recent-first list of SearchPatternData. Once setVisible has filled the pattern combo,
     * combo item i is the toString of element i here, and handleWidgetSelected relies on that.
     */
    private List mPreviousSearchPatterns = new ArrayList(20);
    /**
     * Makes setVisible load the history and the initial pattern only on the page's first showing.
     */
    private boolean mFirstTime = true;
    /**
     * These four flags mirror the checkboxes and are what get saved and copied into new history
     * entries. They are filled by readConfiguration before the checkboxes are built.
     */
    private boolean mIsCaseSensitive;
    private boolean mIsRegExSearch;
    private boolean mIsWholeWord;
    private boolean mIsSearchInKeys;
    private CLabel mStatusLabel;
    private Combo mPatternCombo;
    private Button mIsCaseSensitiveCheckbox;
    private Button mIsRegExCheckbox;
    private Button mIsWholeWordsCheckbox;
    private Button mSearchInKeysCheckbox;
    private ContentAssistCommandAdapter mPatternFieldContentAssist;
    private Combo mMetaSearchFieldName;
    private Combo mMetaSearchOp;
    private Combo mMetaSearchValue;

    /**
     * True while the status label shows a regex syntax error; it is set only through statusMessage
     * and read by updateOKStatus and validateRegex.
     */
    private boolean mError;

    /**
     * Snapshot of one search, holding the text options, the metadata condition and the scope. It
     * is used both as a pattern combo history item and as the source of a new query.
     */
    private static class SearchPatternData {
        private final boolean mCaseSensitive;
        private final boolean mRegExSearch;
        private final boolean mWholeWord;
        private final String mPattern;
        private final int mScope;
        private final DescriptionSearchType mSearchType;

        /**
         * Holds the full prefixed field name, for example "METADATA.AUTHOR", or "" when no field
         * was chosen.
         */
        private final String mMetaField;
        private final int mMetaOpDefIndex;
        private final String mMetaValue;

        /**
         * Null when no working sets were selected or when a stored working set can no longer be
         * found.
         */
        public final IWorkingSet[] mWorkingSets;

        public SearchPatternData(String textPattern,
                boolean isCaseSensitive, boolean isRegExSearch,
                boolean isWholeWord, DescriptionSearchType searchType,
                String metaField, int metaOpDefIndex, String metaValue, int scope,
                IWorkingSet[] workingSets) {
            mCaseSensitive = isCaseSensitive;
            mRegExSearch = isRegExSearch;
            mWholeWord = isWholeWord;
            mSearchType = searchType;
            // Nulls become "" so that toString and handleWidgetSelected can call length() on these
            // fields without checks.
            mMetaField = metaField == null ? "" : metaField; //$NON-NLS-1$
            mMetaOpDefIndex = metaOpDefIndex;
            mMetaValue = metaValue == null ? "" : metaValue; //$NON-NLS-1$

            mPattern = textPattern;
            mScope = scope;
            mWorkingSets = workingSets;
        }

        public DescriptionSearchType getSearchType() {
            return mSearchType;
        }

        /**
         * Builds the text shown in the pattern combo. For example, pattern "foo" with field
         * "METADATA.AUTHOR", the contains comparison and value "x" gives the localized
         * description, " 'foo'", the localized "and", then "AUTHOR", the contains label and "
         * 'x'". Either part is left out when its pattern or field is empty.
         */
        public String toString() {
            StringBuilder result = new StringBuilder();
            if (mPattern.length() > 0) {
                result.append(Messages
                    .getString("DescriptionSearchPage.PatternHistoryDescription")); //$NON-NLS-1$
                result.append(" '"); //$NON-NLS-1$
                result.append(mPattern);
                result.append("'"); //$NON-NLS-1$
            }
            if (mMetaField.length() > 0) {
                if (result.length() > 0) {
                    result.append(" "); //$NON-NLS-1$
                    result.append(Messages
                        .getString("DescriptionSearchPage.PatternHistoryAnd")); //$NON-NLS-1$
                    result.append(" "); //$NON-NLS-1$
                }
                // Strips the prefix by length only: "Metadata." has the same nine characters as
                // "METADATA.", so "METADATA.AUTHOR" becomes "AUTHOR".
                result.append(mMetaField.substring("Metadata." //$NON-NLS-1$
                    .length()));
                result.append(" "); //$NON-NLS-1$
                // A stored index of -1 means no comparison was selected, so the label is skipped
                // instead of indexing the array.
                if (mMetaOpDefIndex > -1)
                    result.append(COMPARISON[mMetaOpDefIndex].getLabel());
                result.append(" '"); //$NON-NLS-1$
                result.append(mMetaValue);
                result.append("'"); //$NON-NLS-1$
            }
            return result.toString();
        }

        /**
         * Writes this entry into its own history section. Working sets are saved by label, and
         * create looks them up again by that label.
         */
        public void store(IDialogSettings settings) {
            settings.put("ignoreCase", !mCaseSensitive); //$NON-NLS-1$
            settings.put("isRegExSearch", mRegExSearch); //$NON-NLS-1$
            settings.put("textPattern", mPattern); //$NON-NLS-1$
            settings.put("scope", mScope); //$NON-NLS-1$
            if (mWorkingSets != null) {
                String[] wsIds = new String[mWorkingSets.length];
                for (int i = 0; i < mWorkingSets.length; i++)
                    wsIds[i] = mWorkingSets[i].getLabel();
                settings.put("workingSets", wsIds); //$NON-NLS-1$
            } else {
                // An empty array marks no working sets, and create turns it back into null.
                settings.put("workingSets", new String[0]); //$NON-NLS-1$
            }
            settings.put("metaField", mMetaField); //$NON-NLS-1$
            settings.put("metaOp", mMetaOpDefIndex); //$NON-NLS-1$
            settings.put("metaValue", mMetaValue); //$NON-NLS-1$
        }

        /**
         * Rebuilds an entry from one history section. It returns null when the scope or metaOp key
         * is missing or not a number, and readConfiguration then skips that entry.
         */
        public static SearchPatternData create(
                IDialogSettings historySettings) {
            String textPattern = historySettings.get("textPattern"); //$NON-NLS-1$
            String[] wsIds = historySettings.getArray("workingSets"); //$NON-NLS-1$
            IWorkingSet[] workingSets = null;
            if (wsIds != null && wsIds.length > 0) {
                IWorkingSetManager workingSetManager = PlatformUI.getWorkbench()
                    .getWorkingSetManager();
                workingSets = new IWorkingSet[wsIds.length];
                // If any label no longer names a working set, the whole array is dropped and the
                // loop stops. The entry then falls back to its stored scope when it is reselected.
                for (int i = 0; workingSets != null && i < wsIds.length; i++) {
                    workingSets[i] = workingSetManager.getWorkingSet(wsIds[i]);
                    if (workingSets[i] == null)
                        workingSets = null;
                }
            }

            try {
            // getInt parses the stored string and throws NumberFormatException when the key is
            // absent; that exception is caught below.
            int scope = historySettings.getInt("scope"); //$NON-NLS-1$
            boolean isRegExSearch = historySettings.getBoolean("isRegExSearch"); //$NON-NLS-1$
            boolean ignoreCase = historySettings.getBoolean("ignoreCase"); //$NON-NLS-1$
            boolean wholeWord = historySettings.getBoolean("wholeWord"); //$NON-NLS-1$
            // Without a stored type the entry defaults to a description search. valueOf throws
            // IllegalArgumentException for an unknown name, and this method does not catch it.
            String searchTypeName = historySettings.get("searchType"); //$NON-NLS-1$
            DescriptionSearchType searchType = searchTypeName == null ? DescriptionSearchType.description
                : DescriptionSearchType.valueOf(searchTypeName);
            String metaField = historySettings.get("metaField"); //$NON-NLS-1$
            int metaOp = historySettings.getInt("metaOp"); //$NON-NLS-1$
            String metaValue = historySettings.get("metaValue"); //$NON-NLS-1$

            return new SearchPatternData(textPattern,
                !ignoreCase, isRegExSearch, wholeWord, searchType, metaField,
                metaOp, metaValue, scope, workingSets);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        public String getPattern() {
            return mPattern;
        }

        public boolean isCaseSensitive() {
            return mCaseSensitive;
        }

        public boolean isRegExSearch() {
            return mRegExSearch;
        }

        public boolean isWholeWord() {
            return mWholeWord;
        }
    }

    public DescriptionSearchPage() {
        super(Messages.getString("DescriptionSearchPage.MTEXT_SEARCH_TITLE")); //$NON-NLS-1$
    }

    /**
     * The implementor must fill the given parent composite with controls and
     * create a result collector to which the results can be written.
     * 
     * @param parent
     *            The composite in which the search page is filled.
     */
    public void createControl(Composite parent) {
        // Settings must be read first because the checkboxes and the content assist take their
        // initial state from the flags set here.
        readConfiguration();

        Composite result = new Composite(parent, SWT.NONE);
        result.setFont(parent.getFont());
        GridLayout layout = new GridLayout(1, true);
        result.setLayout(layout);

        Group panel1 = new Group(result, SWT.NONE);
        panel1
            .setText(Messages
                .getString("DescriptionSearchPage.SEARCH_TEXT_CAPTION")); //$NON-NLS-1$
        panel1.setFont(parent.getFont());
        panel1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        layout = new GridLayout(2, false);
        panel1.setLayout(layout);

        addSearchPatternControls(panel1);
        
        Group panel2 = new Group(result, SWT.NONE);
        panel2.setText(
            Messages.getString("DescriptionSearchPage.MetaSearchTitle")); //$NON-NLS-1$
        panel2.setFont(parent.getFont());
        panel2.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        layout = new GridLayout(1, false);
        panel2.setLayout(layout);
        addMetadataSearchControls(panel2);
        
        setControl(result);
        
        Dialog.applyDialogFont(result);
        
        HelpIds.setHelpContextId(result, "ID_SearchDialog"); //$NON-NLS-1$
    }

    private void addSearchPatternControls(Composite group) {
        // grid layout with 2 columns

        // Pattern text + info

        mPatternCombo = new Combo(group, SWT.SINGLE | SWT.BORDER);
        // Picking a history item restores all of its options before the OK state is recomputed.
        mPatternCombo.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                handleWidgetSelected();
                updateOKStatus();
            }
        });
        mPatternCombo.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                updateOKStatus();
            }
        });
        mPatternCombo.setFont(group.getFont());

        GridData data = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
        data.widthHint = convertWidthInCharsToPixels(50);
        mPatternCombo.setLayoutData(data);

        ComboContentAdapter contentAdapter = new ComboContentAdapter();
        // Offers regex syntax proposals, triggered by a backslash, '[' or '('.
        FindReplaceDocumentAdapterContentProposalProvider findProposer = new FindReplaceDocumentAdapterContentProposalProvider(true);
        mPatternFieldContentAssist = new ContentAssistCommandAdapter(
            mPatternCombo, contentAdapter, findProposer,
            "org.eclipse.ui.edit.text.contentAssist.proposals", new char[] { //$NON-NLS-1$
                '\\',
                '[', '(' }, true );
        // Enable content assist only if regex search is selected.
        mPatternFieldContentAssist.setEnabled(mIsRegExSearch);

        mIsCaseSensitiveCheckbox = new Button(group, SWT.CHECK);
        mIsCaseSensitiveCheckbox
            .setText(Messages
                .getString("DescriptionSearchPage.CASE_SENSITIVE_CAPTION")); //$NON-NLS-1$
        mIsCaseSensitiveCheckbox.setSelection(mIsCaseSensitive);
        // This listener only updates the field. Unlike the other checkboxes it neither revalidates
        // nor saves at once, so the flag is saved later by another checkbox change or on dispose.
        mIsCaseSensitiveCheckbox.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                mIsCaseSensitive = mIsCaseSensitiveCheckbox.getSelection();
            }
        });
        mIsCaseSensitiveCheckbox.setLayoutData(new GridData(SWT.FILL,
            SWT.CENTER, false, false, 1, 1));
        mIsCaseSensitiveCheckbox.setFont(group.getFont());

        // Create status label and field to the right of dialog button.
        mStatusLabel = new CLabel(group, SWT.LEFT);
        // Sits in the second column next to the case-sensitive box and shows either the default
        // hint or the first line of a regex error.
        mStatusLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
            false, 1, 1));
        mStatusLabel.setFont(group.getFont());
        mStatusLabel.setAlignment(SWT.LEFT);
        mStatusLabel
            .setText(Messages
                .getString("DescriptionSearchPage.DEFAULT_STATUS_LABEL")); //$NON-NLS-1$

        mIsRegExCheckbox = new Button(group, SWT.CHECK);
        mIsRegExCheckbox
            .setText(Messages
                .getString("DescriptionSearchPage.REGULAR_EXPRESSION_CAPTION")); //$NON-NLS-1$
        mIsRegExCheckbox.setSelection(mIsRegExSearch);
        mIsRegExCheckbox.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Toggling regex mode revalidates the pattern, because text that is fine as plain
                // text may be an invalid expression, and switches content assist on or off to
                // match.
                mIsRegExSearch = mIsRegExCheckbox.getSelection();
                updateOKStatus();
                writeConfiguration();
                mPatternFieldContentAssist.setEnabled(mIsRegExSearch);
            }
        });
        mIsRegExCheckbox.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
            false, false, 1, 1));
        mIsRegExCheckbox.setFont(group.getFont());

        // Create empty control as filler.
        new Label(group, SWT.NONE);

        mIsWholeWordsCheckbox = new Button(group, SWT.CHECK);
        mIsWholeWordsCheckbox
            .setText(Messages
                .getString("DescriptionSearchPage.WHOLE_WORDS_CAPTION")); //$NON-NLS-1$
        mIsWholeWordsCheckbox.setSelection(mIsWholeWord);
        mIsWholeWordsCheckbox.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                mIsWholeWord = mIsWholeWordsCheckbox.getSelection();
                updateOKStatus();
                writeConfiguration();
            }
        });
        mIsWholeWordsCheckbox.setLayoutData(new GridData(SWT.FILL,
            SWT.CENTER, false, false, 1, 1));
        mIsWholeWordsCheckbox.setFont(group.getFont());
        
        // When checked, getPatternData builds entries with DescriptionSearchType.dsckey instead of
        // description.
        mSearchInKeysCheckbox = new Button(group, SWT.CHECK);
        mSearchInKeysCheckbox.setText(Messages.getString("DescriptionSearchPage.dscKeySearchLabel"));
        mSearchInKeysCheckbox.setSelection(mIsSearchInKeys);
        mSearchInKeysCheckbox.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                mIsSearchInKeys = mSearchInKeysCheckbox.getSelection();
                updateOKStatus();
                writeConfiguration();
            }
        });
    }

    /**
     * Compares the displayed label with the localized "is empty" label, ignoring case. It
     * therefore depends on that label differing from every other label in COMPARISON.
     */
    private boolean isEmptyMetaSearchOp() {
        return mMetaSearchOp.getText().equalsIgnoreCase(
            Messages.getString("DescriptionSearchPage.FieldIsEmpty")); //$NON-NLS-1$
    }

    /**
     * A value has no meaning for "is empty", so the field is cleared and disabled; any other
     * operator enables it again.
     */
    private void validateMetaSearchOp() {
        if (isEmptyMetaSearchOp()) {
            mMetaSearchValue.setEnabled(false);
            mMetaSearchValue.setText(""); //$NON-NLS-1$
        } else {
            mMetaSearchValue.setEnabled(true);
        }
    }

    /**
     * Builds a three-column grid with a row of caption labels and, below them, the field,
     * comparison and value combos.
     */
    private void addMetadataSearchControls(Composite parent) {
        Composite fieldAndValuePanel = new Composite(parent, SWT.NONE);
        fieldAndValuePanel.setLayoutData(new GridData(
            GridData.FILL_BOTH));
        fieldAndValuePanel.setLayout(new GridLayout(3, false));

        Label fieldNameLabel = new Label(fieldAndValuePanel, SWT.NONE);
        fieldNameLabel
            .setText(Messages.getString("DescriptionSearchPage.FieldCaption")); //$NON-NLS-1$

        Label opLabel = new Label(fieldAndValuePanel, SWT.NONE);
        opLabel
            .setText(Messages
                .getString("DescriptionSearchPage.ComparisonCaption")); //$NON-NLS-1$

        Label valueLabel = new Label(fieldAndValuePanel, SWT.NONE);
        valueLabel.setText(Messages
            .getString("DescriptionSearchPage.ValueCaption")); //$NON-NLS-1$

        mMetaSearchFieldName = new Combo(fieldAndValuePanel,
            SWT.BORDER | SWT.READ_ONLY);
        // Choosing a field reloads the value suggestions for that field.
        mMetaSearchFieldName.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                fillMetaSearchValues();
                updateOKStatus();
            }
        });

        mMetaSearchOp = new Combo(fieldAndValuePanel, SWT.BORDER
            | SWT.READ_ONLY);
        for (OpDef op : COMPARISON) {
            mMetaSearchOp.add(op.getLabel());
        }
        // Starts on the first comparison, equals.
        mMetaSearchOp.select(0);
        mMetaSearchOp.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                validateMetaSearchOp();
            }
        });

        // Left editable, so values outside the suggestions can be typed.
        mMetaSearchValue = new Combo(fieldAndValuePanel, SWT.BORDER);
        mMetaSearchValue.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        mMetaSearchValue.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                updateOKStatus();
            }
        });

        fillMetaSearchFields();
    }

    /**
     * Fills the value suggestions with the facet names that the workbench resource provider
     * returns for the selected field. With no field selected, or when the provider fails (only
     * logged), the list stays empty because it was cleared first.
     */
    private void fillMetaSearchValues() {
        mMetaSearchValue.removeAll();
        String selected = getMetaSearchFieldName();
        if (selected != null) {
            try {
                VirtualTreeListFilter filter = new VirtualTreeListFilter();
                filter.addFacet(selected);
                IFacet[] facetValues = CommonPlugin
                    .getWorkbenchResourceProvider().getFacetValues(null,
                        ResourceType.GENERIC, filter, Locale.getDefault());
                for (IFacet facet : facetValues) {
                    mMetaSearchValue.add(facet.getName());
                }
            } catch (ProviderException e) {
                CommonPlugin.logError(getClass(),
                    "Error retrieving meta data field names"); //$NON-NLS-1$
            }
        }
    }

    /**
     * Index 0 is a blank entry meaning no metadata condition. Only index names that start with
     * "METADATA." are listed, with that prefix removed, and getMetaSearchFieldName adds the prefix
     * back.
     */
    private void fillMetaSearchFields() {
        mMetaSearchFieldName.removeAll();
        mMetaSearchFieldName.add(""); //$NON-NLS-1$
        String[] names = WorkspaceMetadataIndex.getInstance().getMetadataNames();
        String prefix = "Metadata.".toUpperCase(); //$NON-NLS-1$
        for (String name : names) {
            if (name.startsWith(prefix))
                mMetaSearchFieldName.add(name.substring(prefix.length()));
        }
    }

    /**
     * Restores a history entry chosen in the pattern combo. The bounds check also covers an empty
     * history and a typed pattern, where the selection index is -1.
     */
    private void handleWidgetSelected() {
        int selectionIndex = mPatternCombo.getSelectionIndex();
        if (selectionIndex < 0 || selectionIndex >= mPreviousSearchPatterns.size())
            return;

        SearchPatternData patternData = (SearchPatternData) mPreviousSearchPatterns
            .get(selectionIndex);
        mIsCaseSensitive = patternData.mCaseSensitive;
        mIsCaseSensitiveCheckbox.setSelection(patternData.mCaseSensitive);
        mIsRegExSearch = patternData.mRegExSearch;
        mIsRegExCheckbox.setSelection(patternData.mRegExSearch);
        mPatternCombo.setText(patternData.mPattern);
        // The stored field still carries its prefix, so the prefix is stripped to find the combo
        // item. indexOf gives -1 when the field is no longer in the index, and SWT ignores an
        // out-of-range select.
        if (patternData.mMetaField.length() > 0) {
            String meta = patternData.mMetaField
                .substring("Metadata.".length()); //$NON-NLS-1$
            mMetaSearchFieldName.select(mMetaSearchFieldName.indexOf(meta));
            mMetaSearchOp.select(patternData.mMetaOpDefIndex);
            // Values are reloaded after the field is selected, and the stored value is set
            // afterwards because reloading calls removeAll on the value combo.
            fillMetaSearchValues();
            mMetaSearchValue.setText(patternData.mMetaValue);
        } else {
            fillMetaSearchValues();
        }

        // Resolved working sets take precedence over the stored scope.
        if (patternData.mWorkingSets != null) {
            getContainer().setSelectedWorkingSets(patternData.mWorkingSets);
        } else {
            getContainer().setSelectedScope(patternData.mScope);
        }
    }

    /**
     * Enables search when the pattern is valid. An empty pattern still allows search if the
     * metadata condition is complete. A pattern with a regex error (mError set) keeps the button
     * disabled even when the metadata condition is valid.
     */
    private void updateOKStatus() {
        boolean regexStatus = validateRegex();
        if (!regexStatus && !mError) {
            regexStatus = validateMetaQuery();
        }
        getContainer().setPerformActionEnabled(regexStatus);
    }

    private boolean validateMetaQuery() {
        // Index 0 is the blank "no field" entry and -1 is no selection. Without a field the query
        // is invalid. An empty value is valid only with the "is empty" operator.
        if (mMetaSearchFieldName.getSelectionIndex() <= 0)
            return false;
        if (mMetaSearchValue.getText().length() == 0) {
            if (!isEmptyMetaSearchOp())
                return false;
        }
        return true;
    }

    private boolean validateRegex() {
        // An empty pattern clears any leftover error so that updateOKStatus can go on to the
        // metadata check.
        if (getPatternText().length() == 0) {
            if (mError)
                statusMessage(false, ""); //$NON-NLS-1$
            return false;
        }
        // Reads the checkbox itself rather than mIsRegExSearch.
        if (mIsRegExCheckbox.getSelection()) {
            try {
                // Check that the search pattern is a valid regular expression.
                PatternConstructor.createPattern(getPatternText(),
                    mIsCaseSensitive, true);
            } catch (PatternSyntaxException e) {
                // Only the text before the first line break is shown, because the exception
                // message usually continues with the pattern and a caret marker on further lines.
                String locMessage = e.getLocalizedMessage();
                int i = 0;
                while (i < locMessage.length()
                        && "\n\r".indexOf(locMessage.charAt(i)) == -1) { //$NON-NLS-1$
                    i++;
                }
                statusMessage(true, locMessage.substring(0, i));
                return false;
            }
            // A valid expression clears the label; plain text searches show the default hint
            // instead.
            statusMessage(false, ""); //$NON-NLS-1$
        } else {
            statusMessage(false, Messages
                .getString("DescriptionSearchPage.DEFAULT_STATUS_LABEL")); //$NON-NLS-1$
        }

        return true;
    }

    /**
     * The only place that sets mError, which keeps the flag and the label colour in step.
     */
    private void statusMessage(boolean error, String message) {
        mError = error;
        mStatusLabel.setText(message);
        if (error)
            mStatusLabel.setForeground(JFaceColors.getErrorText(mStatusLabel
                .getDisplay()));
        else
            mStatusLabel.setForeground(null);
    }

    /**
     * Called when the OK button has been pressed. The page is responsible to
     * run the query.
     * 
     * @return <code>true</code> is the query has been executed or scheduled.
     *         <code>false</code> if the query is canceled.
     */
    public boolean performAction() {
        // The query runs in the background. Returning false after the error dialog keeps the
        // search dialog open.
        try {
            NewSearchUI.runQueryInBackground(newQuery());
            return true;
        } catch (CoreException e) {
            ErrorDialog
                .openError(
                    getShell(),
                    Messages
                        .getString("DescriptionSearchPage.SEARCH_ERROR_TITLE"),
                    Messages
                        .getString("DescriptionSearchPage.SEARCH_ERROR_MESSAGE"),
                    e.getStatus());
            return false;
        }
    }

    /**
     * getPatternData also puts the current search at the head of the history, so every run updates
     * it, although it reaches the settings only later.
     */
    private ISearchQuery newQuery() throws CoreException {
        SearchPatternData data = getPatternData();

        return new DescriptionSearchQuery(data.getPattern(), data
            .isRegExSearch(), data.isCaseSensitive(), data.isWholeWord(),
            data.getSearchType(), createTextSearchScope(),
            createMetadataFilter());
    }

    /**
     * "*" matches every file name, so scopes are limited by location only.
     */
    String[] getExtensions() {
        return new String[] { "*" }; //$NON-NLS-1$
    }

    /**
     * Returns null, meaning no metadata condition, when no field is chosen or when the value is
     * empty with any operator other than "is empty".
     */
    private ListFilter createMetadataFilter() {
        String field = getMetaSearchFieldName();
        if (field == null || field.length() == 0) {
            return null;
        }
        String value = getMetaSearchValue();
        if (!isEmptyMetaSearchOp() && (value == null || value.length() == 0)) {
            return null;
        }

        // The combo lists COMPARISON in order, so its selection index picks the matching OpDef,
        // and prepare adds LIKE wildcards where that entry needs them.
        OpDef op = null;
        if (isEmptyMetaSearchOp())
            op = COMPARISON[0];
        else
            op = COMPARISON[mMetaSearchOp.getSelectionIndex()];

        return new PropertySimpleListFilter(field, op.getOp(), op
            .prepare(value));
    }

    private String getMetaSearchFieldName() {
        /* Return null for the empty entry and otherwise add the metadata
         * prefix to the given entries.
         */
        int selectionIndex = mMetaSearchFieldName.getSelectionIndex();
        // Index 0 is the blank entry and -1 means no selection. For example, item "AUTHOR" gives
        // "METADATA.AUTHOR".
        if (selectionIndex < 1)
            return null;
        return "Metadata.".toUpperCase() //$NON-NLS-1$
                + mMetaSearchFieldName.getItem(selectionIndex);
    }

    private String getMetaSearchValue() {
        return mMetaSearchValue.getText();
    }

    /**
     * Maps the container's scope choice to a scope over all files. Unknown scope values fall back
     * to the whole workspace.
     */
    public FileTextSearchScope createTextSearchScope() {
        switch (getContainer().getSelectedScope()) {
            case ISearchPageContainer.WORKSPACE_SCOPE:
                return FileTextSearchScope.newWorkspaceScope(getExtensions(),
                    false);
            case ISearchPageContainer.SELECTION_SCOPE:
                return getSelectedResourcesScope();
            case ISearchPageContainer.SELECTED_PROJECTS_SCOPE:
                return getEnclosingProjectScope();
            case ISearchPageContainer.WORKING_SET_SCOPE:
                IWorkingSet[] workingSets = getContainer()
                    .getSelectedWorkingSets();
                return FileTextSearchScope.newSearchScope(workingSets,
                    getExtensions(), false);
            default:
                break;
        }
        return FileTextSearchScope.newWorkspaceScope(getExtensions(), false);
    }

    /**
     * Projects are looked up by name in the workspace root; a null name array falls back to the
     * workspace scope.
     */
    private FileTextSearchScope getEnclosingProjectScope() {
        String[] enclosingProjectName = getContainer()
            .getSelectedProjectNames();
        if (enclosingProjectName == null)
            return FileTextSearchScope.newWorkspaceScope(getExtensions(), false);

        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        IResource[] res = new IResource[enclosingProjectName.length];
        for (int i = 0; i < res.length; i++)
            res[i] = root.getProject(enclosingProjectName[i]);

        return FileTextSearchScope.newSearchScope(res, getExtensions(), false);
    }

    /**
     * Collects the accessible resources behind a structured selection and expands working sets
     * into their elements; the HashSet drops duplicates. An empty aggregate working set widens the
     * search to the whole workspace, while a non-structured or empty selection gives a scope over
     * no resources.
     */
    private FileTextSearchScope getSelectedResourcesScope() {
        HashSet resources = new HashSet();
        ISelection sel = getContainer().getSelection();
        if (sel instanceof IStructuredSelection && !sel.isEmpty()) {
            Iterator iter = ((IStructuredSelection) sel).iterator();
            while (iter.hasNext()) {
                Object curr = iter.next();
                if (curr instanceof IWorkingSet) {
                    IWorkingSet workingSet = (IWorkingSet) curr;
                    if (workingSet.isAggregateWorkingSet()
                            && workingSet.isEmpty())
                        return FileTextSearchScope.newWorkspaceScope(
                            getExtensions(), false);

                    IAdaptable[] elements = workingSet.getElements();
                    for (int i = 0; i < elements.length; i++) {
                        IResource resource = elements[i]
                            .getAdapter(IResource.class);
                        if (resource != null && resource.isAccessible())
                            resources.add(resource);
                    }
                } else if (curr instanceof IAdaptable) {
                    IResource resource = ((IAdaptable) curr)
                        .getAdapter(IResource.class);
                    if (resource != null && resource.isAccessible())
                        resources.add(resource);
                }
            }
        }
        IResource[] arr = (IResource[]) resources.toArray(new IResource[resources.size()]);
        return FileTextSearchScope.newSearchScope(arr, getExtensions(), false);
    }

    public void setContainer(ISearchPageContainer container) {
        mContainer = container;
    }

    public ISearchPageContainer getContainer() {
        return mContainer;
    }

    /**
     * Matches on exact pattern text only, so two searches with the same text but different options
     * count as one history entry.
     */
    private SearchPatternData findInPrevious(String pattern) {
        for (Iterator iter = mPreviousSearchPatterns.iterator(); iter.hasNext();) {
            SearchPatternData element = (SearchPatternData) iter.next();
            if (pattern.equals(element.mPattern))
                return element;
        }
        return null;
    }

    /**
     * Moves the current search to the front of the history by removing an older entry with the
     * same trimmed text and inserting a new snapshot at index 0. For example, history [a, b, c]
     * and a search for "b" gives [b, a, c].
     */
    private SearchPatternData getPatternData() {
        SearchPatternData match = findInPrevious(getPatternText());
        if (match != null)
            mPreviousSearchPatterns.remove(match);
        match = new SearchPatternData(getPatternText(), mIsCaseSensitive,
            mIsRegExSearch, mIsWholeWord, mIsSearchInKeys ? DescriptionSearchType.dsckey : DescriptionSearchType.description, getMetaSearchFieldName(),
            mMetaSearchOp.getSelectionIndex(), getMetaSearchValue(),
            getContainer().getSelectedScope(), getContainer()
                .getSelectedWorkingSets());
        mPreviousSearchPatterns.add(0, match);

        return match;
    }

    /**
     * Trimmed so that surrounding spaces neither make a pattern count as non-empty nor create
     * separate history entries.
     */
    private String getPatternText() {
        return mPatternCombo.getText().trim();
    }

    /*
     * Read configuration section.
     */
    private void readConfiguration() {
        // getBoolean gives false for a missing key, so on a first run every option starts off.
        IDialogSettings s = getDialogSettings();
        mIsCaseSensitive = s.getBoolean(STORE_CASE_SENSITIVE);
        mIsRegExSearch = s.getBoolean(STORE_IS_REG_EX_SEARCH);
        mIsWholeWord = s.getBoolean(STORE_IS_WHOLE_WORDS);
        mIsSearchInKeys = s.getBoolean(STORE_IS_SEARCH_IN_KEYS);
        try {
            int historySize = s.getInt(STORE_HISTORY_SIZE);
            // Entries are appended in their stored order, which keeps the most recent one first.
            for (int i = 0; i < historySize; i++) {
                IDialogSettings histSettings = s.getSection(STORE_HISTORY + i);
                // Can be null if the history entry is missing.
                if (histSettings != null) {
                    SearchPatternData data = SearchPatternData
                        .create(histSettings);
                    if (data != null) {
                        mPreviousSearchPatterns.add(data);
                    }
                }
            }
        } catch (NumberFormatException e) {
            // s.get will return null if a setting is missing. getInt(..) will
            // then throw a NumberFormatException
        }
    }

    /*
     * Write configuration section.
     */
    private void writeConfiguration() {
        // Called on dispose and from the regex, whole-word and key-search checkbox listeners.
        IDialogSettings s = getDialogSettings();
        s.put(STORE_CASE_SENSITIVE, mIsCaseSensitive);
        s.put(STORE_IS_REG_EX_SEARCH, mIsRegExSearch);
        s.put(STORE_IS_WHOLE_WORDS, mIsWholeWord);
        s.put(STORE_IS_SEARCH_IN_KEYS, mIsSearchInKeys);

        // Only the most recent HISTORY_SIZE entries are saved. For example, with 15 entries the
        // sections HISTORY0 to HISTORY11 are written and STORE_HISTORY_SIZE becomes 12.
        int historySize = Math.min(mPreviousSearchPatterns.size(), HISTORY_SIZE);
        s.put(STORE_HISTORY_SIZE, historySize);
        for (int i = 0; i < historySize; i++) {
            IDialogSettings histSettings = s.addNewSection(STORE_HISTORY + i);
            SearchPatternData data = (SearchPatternData) mPreviousSearchPatterns
                .get(i);
            data.store(histSettings);
        }
    }

    /*
     * @see org.eclipse.jface.dialogs.IDialogPage#dispose()
     */
    public void dispose() {
        // Saves before super.dispose so the options and history of this session are kept.
        writeConfiguration();
        super.dispose();
    }

    /**
     * Returns the page settings for this search page.
     * 
     * @return the page settings to be used
     */
    private IDialogSettings getDialogSettings() {
        IDialogSettings settings = SearchPlugin.getDefault()
            .getDialogSettingsSection(PAGE_NAME);
        return settings;
    }

    /**
     * Keeps the order of mPreviousSearchPatterns so that a combo index equals a list index.
     */
    private String[] getPreviousSearchPatterns() {
        int size = mPreviousSearchPatterns.size();
        String[] patterns = new String[size];
        for (int i = 0; i < size; i++) {
            patterns[i] = ((SearchPatternData) mPreviousSearchPatterns.get(i))
                .toString();
        }
        return patterns;
    }

    private ISelection getSelection() {
        return mContainer.getSelection();
    }

    /**
     * Uses a non-empty text selection, escaped, as the initial pattern. It returns false
     * otherwise, so setVisible falls back to the history.
     */
    private boolean initializePatternControl() {
        ISelection selection = getSelection();
        if (selection instanceof ITextSelection && !selection.isEmpty()) {
            String text = ((ITextSelection) selection).getText();
            if (text != null) {
                mPatternCombo.setText(insertEscapeChars(text));
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps only the first line and puts a backslash before each '*', '?' and '\'. For example,
     * "a*b?" followed by a second line gives "a\*b\?". readLine cannot return null here because
     * the text is known to be non-empty.
     */
    private String insertEscapeChars(String text) {
        if (text == null || text.equals("")) { //$NON-NLS-1$
            return ""; //$NON-NLS-1$ 
        }

        StringBuffer sbIn = new StringBuffer(text);

        // Only text until the first \n or \r
        BufferedReader reader = new BufferedReader(new StringReader(
            text));
        int lengthOfFirstLine = 0;
        try {
            lengthOfFirstLine = reader.readLine().length();
        } catch (IOException e) {
            return ""; //$NON-NLS-1$
        }

        // Five spare characters leave room for a few escapes; the buffer grows if more are needed.
        StringBuffer sbOut = new StringBuffer(lengthOfFirstLine + 5);

        for (int i = 0; i < lengthOfFirstLine; i++) {
            char ch = sbIn.charAt(i);
            if (ch == '*' || ch == '?' || ch == '\\')
                sbOut.append("\\"); //$NON-NLS-1$
            sbOut.append(ch);
        }
        return sbOut.toString();
    }

    /*
     * @see org.eclipse.jface.dialogs.IDialogPage#setVisible(boolean)
     */
    public void setVisible(boolean visible) {
        // On the first showing the combo is filled with the history, and the editor's text
        // selection is used if there is one; otherwise the most recent entry is restored. Later
        // showings only refocus the pattern. updateOKStatus runs on every call, hiding included.
        if (visible && mPatternCombo != null) {
            if (mFirstTime) {
                mFirstTime = false;
                mPatternCombo.setItems(getPreviousSearchPatterns());
                if (!initializePatternControl()) {
                    mPatternCombo.select(0);
                    handleWidgetSelected();
                }
            } 
            mPatternCombo.setFocus();
        }
        updateOKStatus();
        super.setVisible(visible);
    }
}
