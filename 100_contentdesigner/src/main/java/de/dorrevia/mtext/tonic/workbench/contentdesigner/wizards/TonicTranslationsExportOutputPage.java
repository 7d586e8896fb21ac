/*
 * Output page of the translations export wizard, used to choose the CSV file's container and name
 * and the field separator. The separator is loaded from the plugin preference store in the
 * constructor and shown as a pair of radio buttons. Their listeners change it, and
 * storePreferences writes it back when the wizard finishes. Existing files are not rejected here;
 * the wizard asks about overwriting instead.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.wizards;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.workbench.common.wizard.FileNameSelectionComposite;
import de.dorrevia.mtext.workbench.common.wizard.SimpleNewFileWizardMainPage;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

public class TonicTranslationsExportOutputPage extends SimpleNewFileWizardMainPage {
    /**
     * Each constant maps to the character handed to the CSV export, and its name is what gets
     * stored as the preference value.
     */
    private enum Separator {
        COMMA {
            @Override
            char getSeparator() {
                return ',';
            }
        },
        SEMICOLON {
            @Override
            char getSeparator() {
                return ';';
            }
        };

        abstract char getSeparator();
    }
    private Button mCommaButton;
    private Button mSemicolonButton;
    /**
     * Never null after the constructor, because loadPreferences falls back to the default.
     */
    private Separator mSeparator;

    public TonicTranslationsExportOutputPage(ISelection selection) {
        super(selection);
        setTitle(Messages.getString("TonicTranslationsExportOutputPage.PageTitle"));
        setDescription(Messages.getString("TonicTranslationsExportOutputPage.PageDesc"));

        loadPreferences();
    }

    @Override
    protected String getDefaultFileName() {
        return Messages.getString("TonicTranslationsExportOutputPage.DefaultTemplateName");
    }

    @Override
    protected String getExtension() {
        return "csv";
    }

    @Override
    public void createControl(Composite parent) {
        Composite comp = new Composite(parent, SWT.NONE);
        comp.setLayout(new GridLayout());
        comp.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.FILL_BOTH));

        // The file name composite is created and filled from the selection first, and the
        // separator group is then added beneath it in the grid.
        createFileSelectionComposite(comp, new GridData(GridData.FILL_HORIZONTAL));
        initializeFromSelection();

        createSeparatorButtons(comp);

        setControl(comp);
    }

    @Override
    protected FileNameSelectionComposite createFileSelectionComposite(Composite parent, Object layoutData) {
        FileNameSelectionComposite result = super.createFileSelectionComposite(parent, layoutData);
        // Lets an existing file name through, because TonicTranslationsExportWizard.performFinish
        // asks the user whether to overwrite it.
        result.setIgnoreFileExists(true);
        return result;
    }

    private void createSeparatorButtons(Composite parent) {
        Group group = new Group(parent, SWT.SHADOW_IN);
        group.setText(Messages.getString("TonicTranslationsExportWizard.CSVFileDelimiter"));
        group.setLayout(new RowLayout(SWT.VERTICAL));
        group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        mCommaButton = new Button(group, SWT.RADIO);
        mCommaButton.setText(Messages.getString("TonicTranslationsExportWizard.CSVCommaDelimiterName"));
        mCommaButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                mSeparator = Separator.COMMA;
                // Each listener sets both buttons explicitly, so only the chosen one stays
                // selected and mSeparator matches it.
                mCommaButton.setSelection(true);
                mSemicolonButton.setSelection(false);
            }
        });

        mSemicolonButton = new Button(group, SWT.RADIO);
        mSemicolonButton.setText(Messages.getString("TonicTranslationsExportWizard.CSVSemicolonDelimiterName"));
        mSemicolonButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                mSeparator = Separator.SEMICOLON;
                mSemicolonButton.setSelection(true);
                mCommaButton.setSelection(false);
            }
        });

        // Preselects the button for the separator loaded in the constructor.
        switch (mSeparator) {
            case COMMA -> mCommaButton.setSelection(true);
            case SEMICOLON -> mSemicolonButton.setSelection(true);
        }
    }

    public char getCSVSeparator() {
        return mSeparator.getSeparator();
    }

    void storePreferences() {
        ContentDesignerPlugin.getDefault().getPreferenceStore().setValue(
                "TranslationExportWizard.CSVFileSeparator", mSeparator.toString());
    }

    private void loadPreferences() {
        String preference = ContentDesignerPlugin.getDefault().getPreferenceStore().getString(
                "TranslationExportWizard.CSVFileSeparator");
        // An unset key reads as an empty string from the preference store. On a first run
        // mSeparator therefore stays null and falls back to SEMICOLON.
        if (preference != null && !preference.isEmpty()) {
            mSeparator = Separator.valueOf(preference);
        }
        if (mSeparator == null) {
            mSeparator = getDefaultSeparator();
        }
    }

    private Separator getDefaultSeparator() {
        return Separator.SEMICOLON;
    }
}
