/*
 * Lets the user create or edit a test case for a content designer: its name, data source settings
 * for each data source name the manager reports, embedded objects, mapping parameter values and a
 * regression-tool flag. All editors work on one working copy of the data source properties, and
 * this dialog listens to it. Each change to that copy revalidates the dialog and marks the lazily
 * created save handler dirty. The OK status is computed by checking the name first and then trying
 * to load and parse every data source. When the handler is dirty, computeResult builds a new
 * TestCase in create mode and save() writes the name, properties and flag into it. setTestCase
 * must be called before the dialog area is created for edit mode to take effect, and close()
 * detaches the listener again.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.data.testcase;

import de.dorrevia.mtext.api.databinding.DataSource;
import de.dorrevia.mtext.tonic.testcase.DataSourceProperties;
import de.dorrevia.mtext.tonic.testcase.TestCase;
import de.dorrevia.mtext.tonic.testcase.TestCases;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.util.xml.SourceConverter;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.dialogs.StatusLineDialog;
import de.dorrevia.mtext.workbench.common.property.DataBindingProperties;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.mtext.workbench.datamapping.datasourcedef.DataSourceDefinitionStore;
import de.dorrevia.mtext.workbench.datamapping.datasourcedef.DataSourceSelectionComposite;
import de.dorrevia.mtext.workbench.datamapping.datasourcedef.IDataSourceDefinition;
import de.dorrevia.mtext.workbench.datamapping.editors.databinding.MappingParamsTestUI;
import de.dorrevia.mtext.workbench.datamapping.editors.embeddedobjects.AbstractEmbeddedObjectsAction;
import de.dorrevia.mtext.workbench.datamapping.editors.embeddedobjects.EmbeddedObjectsComposite;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.Saveable;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.Section;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Dialog used to enter information to create or modify a {@link TestCase}.
 */
public class TestCaseDialog extends StatusLineDialog implements DataSourceProperties.PropertiesChangeListener {
    /**
     * Validated on every keystroke and read again by save() and setupBuilder(), so it must exist
     * before either is called.
     */
    private Text mNameEdit;

    private Button mRegressionToolCheckbox;

    private ContentDesigner mContentDesigner;

    // the TestCase, may be null if dialog is used in "create" mode
    private TestCase mTestCase;

    /**
     * Taken from the content designer; supplies the data source names, mapping parameter names,
     * the test cases file and lookups by name.
     */
    private TestCaseManager mManager;

    private ScrolledComposite mScrolledComposite;

    private TestCaseReferencesComposite mReferencesComposite;

    /**
     * Filled once per data source name in createDataSourceComposite; validation iterates only its
     * keys, so with several failures the reported one follows HashMap order.
     */
    private Map<String, DataSourceSelectionComposite> mDataSourcesMap = new HashMap<>();

    /**
     * Working copy shared by every section editor; this dialog is registered as its listener until
     * close().
     */
    private DataSourceProperties mProperties;

    private ISaveHandler mSaveHandler;

    private boolean mIncludeInRegressionTool;

    /**
     * An instance of this class is created if a TestCase is created or edited.
     * 
     * @param parent
     *            the parent shell
     * @param contentDesigner
     *            {@link ContentDesigner} to which TestCase applies.
     */
    public TestCaseDialog(Shell parent, ContentDesigner contentDesigner) {
        super(parent);
        setTitle(Messages.getString("TestCaseDialog.Caption"));

        mContentDesigner = contentDesigner;
        // contentDesigner must be non-null here, since its manager is fetched immediately.
        mManager = contentDesigner.getTestCaseManager();
    }

    protected void computeResult() {
        // Nothing is built or written unless something was changed; in create mode an untouched
        // dialog would leave mTestCase null, which is why createDialogArea marks new test cases
        // dirty up front.
        if (getSaveHandler().isDirty()) {
            if (mTestCase == null) {
                TestCases testCases = mManager.getTestCases();
                TestCase.Builder builder = TestCase.builder(testCases);
                // The builder gets no name here; save() sets the name, properties and flag on the
                // fresh instance right after.
                mTestCase = (TestCase) builder.build();
            }
            save();
        }
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);

        GridData layoutData = (GridData) composite.getLayoutData();

        // create a composite with a scrollbar to contain section composites
        mScrolledComposite = new ScrolledComposite(composite, SWT.V_SCROLL);
        layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        mScrolledComposite.setLayoutData(layoutData);
        mScrolledComposite.setExpandHorizontal(true);
        mScrolledComposite.setExpandVertical(true);

        Composite testCaseComposite = new Composite(mScrolledComposite, SWT.NONE);
        mScrolledComposite.setContent(testCaseComposite);

        GridLayout layout = new GridLayout();
        testCaseComposite.setLayout(layout);
        SWTUtils.resetMarginsGridLayout(layout);

        layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        testCaseComposite.setLayoutData(layoutData);

        // the section for the general properties
        Composite sectionContent = createSection(testCaseComposite, 2, Messages
                .getString("TestCaseDialog.GeneralSectionTitle"), SWT.NONE, SWT.BEGINNING);

        Label label = new Label(sectionContent, SWT.NONE);
        label.setText(Messages.getString("TestCaseDialog.NameLabel"));
        label.setLayoutData(new GridData(SWT.BEGINNING, GridData.CENTER, false, false));

        mNameEdit = new Text(sectionContent, SWT.BORDER);
        mNameEdit.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
        mNameEdit.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                updateOKStatus();
            }
        });

        // mTestCase is still null here unless setTestCase was called before the dialog opened.
        if (mTestCase == null) {
            mNameEdit.setText(Messages.getString("TestCaseDialog.NewTestCase"));
            // mark as dirty to avoid missing "dirty state"
            getSaveHandler().setDirty();
        }
        else {
            mNameEdit.setText(mTestCase.getName());
        }

        // data sources section
        // data sources are defined for the document
        initializeProperties();

        createDataSourcesComposite(testCaseComposite, mManager.getDataSourceNames());

        // embedded objects section
        createEmbeddedObjectsComposite(testCaseComposite);

        // mapping parameters section
        createMappingParamsComposite(testCaseComposite, mManager.getMappingParameterNames());

        // regression tool section
        createRegressionSectionComposite(testCaseComposite);

        createStatusLine(composite);
        applyDialogFont(composite);
        // Runs again now that the data source composites exist, so the initial status also covers
        // data source validation.
        updateOKStatus();

        // Sets the scroll minimum height from the fully built content.
        layout();

        return composite;
    }

    private void createEmbeddedObjectsComposite(final Composite parent) {
        Composite sectionContent = createSection(parent, 1, Messages
                .getString("TestCaseDialog.EmbeddedObjectsSectionTitle"),
                ExpandableComposite.EXPANDED | ExpandableComposite.TWISTIE, SWT.BEGINNING);

        sectionContent.setLayout(new GridLayout());
        // Works on the same properties copy, so embedded object edits are cancelled or saved
        // together with the other settings.
        EmbeddedObjectsComposite composite = new EmbeddedObjectsComposite(
                sectionContent, null, null, mManager.getTestCasesFile(), mProperties) {
            @Override
            public void actionExecuted(
                    Object changedObject,
                    AbstractEmbeddedObjectsAction.IContentActionListener.EmbeddedObjectsChangeType changeType) {
                super.actionExecuted(changedObject, changeType);
                // force a layout of the dialog content, including the ScrolledComposite
                TestCaseDialog.this.layout();
            }
        };
        composite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        composite.load();
    }

    private void createMappingParamsComposite(Composite parent, List<String> params) {
        Composite sectionContent = createSection(parent, 1, Messages
                .getString("TestCaseDialog.MappingParamsSectionTitle"),
                ExpandableComposite.EXPANDED | ExpandableComposite.TWISTIE, SWT.FILL);

        sectionContent.setLayout(new GridLayout());

        // With no parameters the section stays empty, is hidden and is excluded from the grid, so
        // it takes no space; exclude relies on createSection having set GridData on the Section.
        if (!params.isEmpty()) {
            fillParametersComposite(sectionContent, params);
        }

        // createSection made the Section the parent of the returned content composite.
        Section section = (Section) sectionContent.getParent();
        section.setVisible(!params.isEmpty());

        ((GridData) section.getLayoutData()).exclude = params.isEmpty();
    }

    private void fillParametersComposite(Composite parent, List<String> paramNames) {
        // Values read and written through the callback go into mProperties as test parameters, so
        // they share the cancel and save handling of the other settings.
        MappingParamsTestUI mappingParamsUI = new MappingParamsTestUI(null);
        mappingParamsUI.fillParametersComposite(parent, paramNames,
                new MappingParamsTestUI.ParameterValues() {
                    public void put(String paramName, String value) {
                        DataBindingProperties.setTestParameter(paramName, value, mProperties);
                    }

                    public String get(String paramName) {
                        return DataBindingProperties.getTestParameter(paramName, mProperties);
                    }
                });
    }

    private void createRegressionSectionComposite(Composite parent) {
        Composite sectionContent = createSection(parent, 1, Messages
                .getString("TestCaseDialog.RegressionSectionTitle"),
                ExpandableComposite.EXPANDED | ExpandableComposite.TWISTIE, SWT.FILL);

        sectionContent.setLayout(new GridLayout());

        mRegressionToolCheckbox = new Button(sectionContent, SWT.CHECK);
        GridData data = new GridData();
        data.horizontalSpan = 2;
        mRegressionToolCheckbox.setLayoutData(data);

        mRegressionToolCheckbox.setText(Messages
                .getString("TestCaseDialog.RegressionToolCheckboxTitle"));
        mRegressionToolCheckbox.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Cached so save() can read the value without touching the widget.
                mIncludeInRegressionTool = mRegressionToolCheckbox.getSelection();
                getSaveHandler().setDirty();
            }
        });

        // Create mode starts unchecked; edit mode shows the stored flag.
        mIncludeInRegressionTool = mTestCase == null ? false : mTestCase
                .isIncludeInRegressionTool();
        mRegressionToolCheckbox.setSelection(mIncludeInRegressionTool);

        // Receives the name field and the shared save handler, so it can follow the current name
        // and mark the dialog dirty.
        mReferencesComposite = new TestCaseReferencesComposite(sectionContent, null, null,
                mManager.getTestCasesFile(), mNameEdit, mContentDesigner, getSaveHandler());
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        // Fixed preferred height keeps the list visible while the section still grabs space.
        gd.heightHint = 150;
        mReferencesComposite.setLayoutData(gd);
        mReferencesComposite.load();
    }

    private ISaveHandler getSaveHandler() {
        // Created on first use and then reused, so the dialog and the references composite share
        // one dirty state.
        if (mSaveHandler == null) {
            mSaveHandler = new ISaveHandler() {
                boolean dirty = false;

                public void save(IProgressMonitor monitor) throws CoreException {
                    // finish pending changes
                    computeResult();
                    // get new handles
                    mContentDesigner.getDesignerPage().changeTestCase(getTestCase(), true, true);

                    // saveable helper instances have to be saved in editors
                    for (Saveable s : mContentDesigner.getSaveables()) {
                        s.doSave(monitor);
                    }

                    // Only the local flag is reset; isDirty() may still report true while the
                    // content designer itself is dirty.
                    dirty = false;
                }

                public void setDirty() {
                    dirty = true;
                }

                public boolean isDirty() {
                    // A dirty content designer counts as a change, so getTestCase() can return the
                    // test case even when no dialog field was edited.
                    if (dirty || mContentDesigner.isDirty()) {
                        return true;
                    }

                    return false;
                }
            };
        }
        return mSaveHandler;
    }

    /**
     * Returns the section's client composite, not the Section; sections aligned SWT.BEGINNING keep
     * their height and others grab spare vertical space.
     */
    private Composite createSection(Composite parent, int columns, String title, int sectionStyle,
            int vAlignment) {
        // Only sections given SWT.FILL grab excess vertical space.
        GridData layoutData = new GridData(SWT.FILL, vAlignment, true, (SWT.BEGINNING != vAlignment));
        Section section = new Section(parent, sectionStyle);
        section.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DIALOG_FONT));

        Composite sectionContent = new Composite(section, SWT.NONE);
        GridLayout layout = new GridLayout(columns, false);
        // Callers that replace the layout afterwards drop this margin and the column count.
        layout.marginLeft = 10;
        sectionContent.setLayout(layout);

        section.setText(title);
        section.setClient(sectionContent);
        section.setLayoutData(layoutData);

        return sectionContent;
    }

    private void layout() {
        // force a layout of parent's parent, this is the ScrolledComposite
        Composite composite = (Composite) mScrolledComposite.getContent();
        // The preferred content height plus 5 pixels becomes the minimum height; when the dialog
        // is shorter than that the scrollbar appears.
        mScrolledComposite.setMinHeight(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).y + 5);
        composite.layout(true, true);
        // The scroll area's parent is re-laid out too so the new minimum takes effect.
        mScrolledComposite.getParent().layout(true, true);
    }

    private void createDataSourcesComposite(Composite parent, List<String> params) {
        Composite sectionContent = createSection(parent, 2, Messages
                .getString("TestCaseDialog.DataSourcesSectionTitle"),
                ExpandableComposite.EXPANDED | ExpandableComposite.TWISTIE, SWT.BEGINNING);

        // Each name adds a label and a selection composite, filling one row of the two-column
        // grid.
        for (String param : params) {
            createDataSourceComposite(sectionContent, param);
        }
    }

    private void initializeProperties() {
        // copy current settings to have the possiblity to cancel any changes
        mProperties = ((mTestCase != null) && (mTestCase.getDataSourceProperties() != null)) ? mTestCase
                .getDataSourceProperties().copy() : DataSourceProperties.createProperties();
        mProperties.addListener(this);
    }

    private void createDataSourceComposite(final Composite parent, final String param) {
        final Label label = new Label(parent, SWT.NONE);
        label.setText(param);
        label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));

        // validateDataSource builds a store from the same four definition names against the same
        // properties.
        DataSourceSelectionComposite composite = new DataSourceSelectionComposite(parent, SWT.NONE,
                null, param, mProperties, param, new String[] {
                        "de.dorrevia.mtext.workbench.datamapping.FileDataSourceDefinition",
                        "de.dorrevia.mtext.workbench.datamapping.XSDDataSourceDefinition",
                        "de.dorrevia.mtext.workbench.datamapping.JSONDataSourceDefinition",
                        "de.dorrevia.mtext.workbench.datamapping.JSONSchemaDataSourceDefinition" });
        composite.getTitleLabel().setBackground(composite.getBackground());
        // The label in the left column already shows the data source name.
        composite.disableTitle();
        composite.setLayoutListener(new DataSourceSelectionComposite.LayoutListener() {
            public void layoutChanged() {
                // Selection changes can resize the composite, so the scroll minimum height is
                // recomputed.
                layout();
            }
        });

        mDataSourcesMap.put(param, composite);
    }

    private void save() {
        // Does nothing without a test case; computeResult creates one first in create mode.
        if (mTestCase != null) {
            String name = mNameEdit.getText();

            mTestCase.setName(name);

            if (mProperties != null) {
                mTestCase.setDataSourceProperties(mProperties);

                // A data source change flags the test case so the data binding is run again for
                // it.
                if (mProperties.isPropertiesChanged()) {
                    mTestCase.setNeedExecuteDataBinding(true);
                }
            }

            mTestCase.setIncludeInRegressionTool(mIncludeInRegressionTool);
        }
    }

    /**
     * Must be called before the dialog area is created, because that step reads mTestCase to
     * choose between create and edit mode.
     */
    public void setTestCase(TestCase testCase) {
        mTestCase = testCase;
    }

    /**
     * Reads the name field, so it only works once the dialog area exists.
     */
    public void setupBuilder(TestCase.Builder builder) {
        builder.setName(mNameEdit.getText());
    }

    protected void updateOKStatus() {
        String message = validate();

        IStatus status;

        // Data sources are only checked when the name is valid; with an empty name the status is
        // the empty-name error and no data source is parsed.
        if (message == null) {
            // name is OK, now check data sources
            status = validateDataSources();
            if (status == null) {
                status = new Status(IStatus.OK, "org.eclipse.ui", IStatus.OK, "", null); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        else {
            status = new Status(IStatus.ERROR, "org.eclipse.ui", IStatus.ERROR, message, null); //$NON-NLS-1$
        }

        updateStatus(status);
    }

    protected IStatus createStatus(int severity, String message, Throwable exception) {
        return new Status(severity, "org.eclipse.ui", severity, message, exception);
    }

    /**
     * Also passes the status to the references composite so its buttons follow the dialog state;
     * that composite is null until the regression section is built.
     */
    @Override
    protected void updateButtonsEnableState(IStatus status) {
        super.updateButtonsEnableState(status);

        if (mReferencesComposite != null) {
            mReferencesComposite.updateButtonStatus(status);
        }
    }

    private String validate() {
        String name = mNameEdit.getText();

        if (Utils.isEmpty(name)) {
            return Messages.getString("TestCaseDialog.EmptyNameMessage");
        }
        else {
            // In edit mode an unchanged name finds the test case itself and passes the equals
            // check; in create mode mTestCase is null, so any existing test case with that name
            // counts as a clash.
            TestCase tc = mManager.getByName(name);

            // if test case for name was found and this does not match the
            // currently edited test case -> warn!
            if ((tc != null) && (!tc.equals(mTestCase))) {
                return Messages.getString("TestCaseDialog.NameInUse");
            }
        }

        return null;
    }

    /**
     * Check the status of all data sources.
     * 
     * @return an {@link IStatus} if a error occurred, <code>null</code> otherwise.
     */
    private IStatus validateDataSources() {
        // Stops at the first failing data source, so only one problem is reported at a time.
        for (String dsName : mDataSourcesMap.keySet()) {
            IStatus status = validateDataSource(dsName);
            if (status != null) {
                return status;
            }
        }

        return null;
    }

    /**
     * Returns null on success, a warning when no data source or source can be created, and an
     * error, also logged, when loading or parsing throws.
     */
    private IStatus validateDataSource(String dsName) {
        // create DataSourceDefinitionStore to load DataSource from given properties
        // get only those definitions that are relevant for handling properties
        // this is important to avoid default handling of IDataSourceDefinitionStore.get
        // if index is not correct
        DataSourceDefinitionStore dataSourceDefStore = new DataSourceDefinitionStore(dsName,
                mProperties, new String[] {
                        "de.dorrevia.mtext.workbench.datamapping.FileDataSourceDefinition",
                        "de.dorrevia.mtext.workbench.datamapping.XSDDataSourceDefinition",
                        "de.dorrevia.mtext.workbench.datamapping.JSONDataSourceDefinition",
                        "de.dorrevia.mtext.workbench.datamapping.JSONSchemaDataSourceDefinition" });
        // The selection last made in the UI decides which definition is checked, and its default
        // config values are loaded before the data source is created.
        int index = dataSourceDefStore.getLastActiveIndex();
        dataSourceDefStore.loadDefaultConfigValues(index);

        try {
            IDataSourceDefinition dataSourceDefinition = dataSourceDefStore.get(index);
            DataSource dataSource = dataSourceDefinition.createDataSource(null);
            Source source;
            if ((dataSource == null) || ((source = dataSource.getSource()) == null)) {
                String msg = Messages.format("TestCaseDialog.InvalidDataSourceProperties", dsName);
                return createStatus(IStatus.WARNING, msg, null);
            }

            // create a SAXSource with handler set
            if (source instanceof StreamSource) {
                try {
                    source = SourceConverter.toSAXSource(source);
                }
                catch (SAXException | ParserConfigurationException e) {
                    // Wrapped so it ends in the outer catch and is reported like any other
                    // failure.
                    throw new TransformerException(e);
                }
            }

            if (source instanceof SAXSource) {
                XMLReader xmlReader = ((SAXSource) source).getXMLReader();
                // A handler is supplied only when none is set; it ignores all events, so the parse
                // serves just to check the input.
                if (xmlReader.getContentHandler() == null) {
                    // set a dummy content handler
                    xmlReader.setContentHandler(new DefaultHandler());
                }
                // A full parse makes malformed input throw; sources that are neither stream nor
                // SAX sources are accepted without parsing.
                xmlReader.parse(((SAXSource) source).getInputSource());
            }

            return null;
        }
        catch (Exception e) {
            String msg = Messages.format("TestCaseDialog.InvalidDataSource", dsName);
            // The cause's localized message is appended in parentheses, e.g. the formatted text
            // followed by " (" plus the parser's message plus ")".
            msg += " (" + e.getLocalizedMessage() + ")";
            IStatus status = createStatus(IStatus.ERROR, msg, e);
            CommonPlugin.logError(getClass(), msg, e);
            return status;
        }
    }

    /**
     * Returns the used {@link TestCase} value.
     * 
     * @return {@link TestCase} or <code>null</code> if {@link TestCase} was not changed.
     */
    public TestCase getTestCase() {
        // Returns null when nothing changed, so callers can tell an untouched dialog from an
        // edited one.
        return (getSaveHandler().isDirty()) ? mTestCase : null;
    }

    public void propertiesChanged() {
        // Each properties change reruns validation, which reloads and parses every data source.
        updateOKStatus();
        getSaveHandler().setDirty();
    }

    @Override
    public boolean close() {
        // Detaches the dialog from the working copy so later property changes no longer reach it.
        mProperties.removeListener(this);
        return super.close();
    }

    /**
     * Contract shared by the dialog and the references composite: save applies and persists the
     * edits, setDirty records a change, and isDirty reports pending work.
     */
    protected interface ISaveHandler {
        void save(IProgressMonitor monitor) throws CoreException;

        void setDirty();

        boolean isDirty();
    }
}
