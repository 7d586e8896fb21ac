/*
 * A form-based test page for one data binding file, used inside the data binding editor. The
 * constructor stores the file, builds a form whose horizontal sash holds the scenario, data
 * source, embedded object, parameter and test link sections on the left, loads the scenarios and
 * then refreshes. refresh does nothing until initialization has finished or once the widget is
 * disposed, so early or late calls are ignored. The file is returned both as the data binding file
 * and as the page's file.
 */
package de.dorrevia.mtext.workbench.databinding.editors.databinding;

import de.dorrevia.mtext.workbench.common.property.DataBindingProperties;
import de.dorrevia.mtext.workbench.databinding.Messages;
import de.dorrevia.mtext.workbench.datamapping.datasourcedef.DataSourceSelectionComposite;

import org.eclipse.core.resources.IFile;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.FormColors;
import org.eclipse.ui.forms.widgets.TableWrapData;

public class TestPage extends AbstractTestDataBindingComposite {
    private SashForm mSashForm;
    private Composite mLeftPart;
    protected IFile mFile;
    private boolean mInitialized;

    public TestPage(
            Composite parent,
            int style,
            IFile file,
            DataBindingProperties dataBindingProperties) {
        super(parent, style, dataBindingProperties);
        mFile = file;
        // mFile is assigned first, so getFile and getDataBindingFile already return it while
        // initialize builds the sections.
        initialize();
        refresh();
    }

    private void initialize() {
        this.setLayout(new FillLayout(SWT.NONE));
        TableWrapData data = new TableWrapData(TableWrapData.FILL);
        setLayoutData(data);

        createForm();
        refreshScenarios();
        initScenarios();
        // Set last, so any refresh reached while the form is still being built returns early.
        mInitialized = true;
    }

    private void createLeftSashFormPart(SashForm sashForm) {
        mLeftPart = mFormToolkit.createComposite(sashForm);
        mLeftPart.setLayout(new GridLayout());

        createScenariosComposite(mLeftPart);
        createDataSourcesComposite(mLeftPart);
        createEmbeddedObjectsComposite(mLeftPart);
        createParametersComposite(mLeftPart);
        createTestLink(mLeftPart);
    }

    private void createForm() {
        mForm = mFormToolkit.createForm(this);
        mForm.getBody().setLayout(new FillLayout());
        mForm.setText(Messages.getString("DocumentDataBindingEditor.TestPage.Title"));
        FormColors colors = mFormToolkit.getColors();
        Color top = colors
                .getColor("org.eclipse.ui.forms.H_GRADIENT_END");
        Color bot = colors
                .getColor("org.eclipse.ui.forms.H_GRADIENT_START");
        // The title background is a gradient from the header end color to the start color, with a
        // single stop at 100 percent and the vertical flag set.
        mForm.setTextBackground(new Color[] { top, bot }, new int[] { 100 }, true);

        createMainSashForm(mForm.getBody());
    }

    private void createMainSashForm(Composite parent) {
        mSashForm = new SashForm(parent, SWT.HORIZONTAL | SWT.SMOOTH);
        mFormToolkit.adapt(mSashForm);

        createLeftSashFormPart(mSashForm);
        createRightSashFormPart(mSashForm);
        // Weights of 100 and 0 give the whole width to the left part; the right part is an empty
        // composite.
        mSashForm.setWeights(new int[] { 100, 0 });
    }

    private void createRightSashFormPart(SashForm sashForm) {
        mFormToolkit.createComposite(sashForm);
    }

    @Override
    protected IFile getDataBindingFile() {
        return mFile;
    }

    @Override
    public String getDataBindingFileName() {
        return mFile.getName();
    }

    @Override
    public void refresh() {
        if (isDisposed() || !mInitialized) {
            return;
        }

        super.refresh();
        // The left part is laid out again after the superclass refresh so that its sections fit
        // their refreshed content.
        mLeftPart.layout();
    }

    @Override
    protected boolean hasTestDocumentAssigned() {
        // With no data binding loaded, a null template name is passed to the validity check.
        String templateName = mDataBinding != null ? mDataBinding.getTemplateName() : null;
        boolean result = hasTestDocumentTemplateValid(templateName);
        return result;
    }

    @Override
    protected IFile getFile() {
        return mFile;
    }

    /**
     * Returns an instance capable of updating the layout if size of controls
     * change. In this case no update is necessary.
     *
     * @return Returns an instance capable of updating the layout if size of
     *         controls change.
     */
    @Override
    protected DataSourceSelectionComposite.LayoutListener getLayoutListener() {
        // No listener is supplied, since this page does not need a layout update when control
        // sizes change.
        return null;
    }

    @Override
    protected String getPersistentPropertyPrefix() {
        // Key prefix under which this page stores its persistent properties.
        return "DataBindingEditor.TestPage";
    }
}
