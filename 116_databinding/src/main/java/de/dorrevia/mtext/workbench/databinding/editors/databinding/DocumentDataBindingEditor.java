/*
 * A multi-page XML editor for a data binding document that adds a metadata page and a test page
 * after the inherited pages. On opening it reads an index stored under lastActivePage and selects
 * that page if the index is in range. Saving runs the inherited save, then the test page's test
 * settings, then the metadata page when it is dirty. Last, it records the saved file as the test
 * binding of the template it names, unless that template already has one. The data binding
 * properties are loaded lazily and shared with the test page, and a listener on them sets the
 * editor's own dirty flag.
 */
package de.dorrevia.mtext.workbench.databinding.editors.databinding;

import de.dorrevia.mtext.format.datamapping.MetadataNode;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.property.DataBindingProperties;
import de.dorrevia.mtext.workbench.common.property.ModelPropertyChangeAdapter;
import de.dorrevia.mtext.workbench.common.property.ModelPropertyChangeListener;
import de.dorrevia.mtext.workbench.common.property.ResourceProperties;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.views.IDataBindingScenarioProvider;
import de.dorrevia.mtext.workbench.databinding.HelpIds;
import de.dorrevia.mtext.workbench.databinding.Messages;
import de.dorrevia.mtext.workbench.datamapping.editors.metadata.MetadataEditor;
import de.dorrevia.tools.xml.config.ui.editors.XMLMultiPageEditor;

import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PartInitException;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;
import org.w3c.dom.NodeList;

public class DocumentDataBindingEditor extends XMLMultiPageEditor {
    private DataBindingProperties mDataBindingProperties;

    private AbstractTestDataBindingComposite mTestPage;
    private int mTestPageIndex;

    private boolean mDirty;

    private ModelPropertyChangeListener mModelPropertyChangeListener;

    private MetadataEditor mMetadataPage;
    private int mMetadataPageIndex;

    @Override
    protected void createPages() {
        // The stored index is checked against the page count only after both extra pages are
        // added, so an index pointing at the metadata or test page can still be restored.
        int activePageIndex = getPreferenceStore().getInt("lastActivePage");
        super.createPages();

        createMetadataPage();
        createTestPage();

        if (activePageIndex >= 0 && activePageIndex < getPageCount()) {
            setActivePage(activePageIndex);
        }
        HelpIds.setHelpContextId(getContainer(), "ID_DataBindingEditor");
    }

    private void createMetadataPage() {
        mMetadataPage = new MetadataEditor(MetadataNode.METADATA_RESOURCETYPE_DATABINDING);
        try {
            mMetadataPageIndex = addPage(mMetadataPage, getEditorInput());
        } catch (PartInitException e) {
            ErrorDialog.openError(
                    getSite().getShell(),
                    Messages.getString("DocumentDataBindingEditor_InternalInitializationError"),
                    null,
                    e.getStatus());
        }
        setPageText(mMetadataPageIndex, Messages.getString("DocumentDataBindingEditor.MetadataPage.title"));
    }

    private void createTestPage() {
        Composite container = getContainer();
        // getDataBindingProperties loads the properties and registers the dirty listener on first
        // use, so the test page and this editor work on the same instance.
        mTestPage = new TestPage(
                container,
                SWT.NONE,
                getInputFile(),
                getDataBindingProperties());

        mTestPageIndex = addPage(mTestPage);
        setPageText(
                mTestPageIndex,
                Messages.getString("DocumentDataBindingEditor.TestPage.PageName"));
    }

    @Override
    public void doSave(IProgressMonitor monitor) {
        super.doSave(monitor);

        // The test page persists its test settings with the same monitor, after the XML text has
        // been saved.
        mTestPage.saveTestDataBindingProperties(monitor);

        if (mMetadataPage.isDirty()) {
            mMetadataPage.doSave(monitor);
        }

        // Runs on every save; it changes nothing when the template already names a test document.
        setTemplateTestBinding();

        // This clears only the flag set by the properties listener; isDirty still asks the
        // inherited editor and the metadata page.
        mDirty = false;
        firePropertyChange(PROP_DIRTY);
    }

    /**
     * This method sets the test binding on the template if it is not already
     * set.
     */
    private void setTemplateTestBinding() {
        // Returns without effect when there is no input file, no DOM or no root element.
        IDOMDocument domDocument = getTextEditor().getDOMDocument();
        IFile inputFile = getInputFile();
        if (inputFile == null || domDocument == null || domDocument.getDocumentElement() == null) {
            return;
        }

        NodeList nodes = domDocument.getDocumentElement().getElementsByTagName("Template");
        // Only the first Template element's first child is read; for example, an element
        // containing the text a/b.mtxt yields "a/b.mtxt", and an element with no children yields
        // null.
        String template = nodes.getLength() > 0 && nodes.item(0).getFirstChild() != null ? nodes.item(0)
                .getFirstChild()
                .getNodeValue() : null;
        if (StringUtilities.isEmpty(template)) {
            return;
        }

        IFile templateFile = null;
        IPath templatePath = new Path(template);
        // Only paths with the extension mtxt, compared ignoring case, get a binding; any other
        // template path is left alone.
        if (!"mtxt".equalsIgnoreCase(templatePath.getFileExtension())) {
            return;
        }

        // An absolute path such as /P/t.mtxt is resolved from the workspace root, while a relative
        // one such as t.mtxt is resolved inside the input file's project.
        if (templatePath.isAbsolute()) {
            templateFile = (IFile) inputFile.getProject()
                    .getWorkspace()
                    .getRoot()
                    .findMember(templatePath);
        } else {
            templateFile = (IFile) inputFile.getProject().findMember(templatePath);
        }

        if (templateFile == null) {
            return;
        }

        ResourceProperties properties = new ResourceProperties(templateFile);
        try {
            properties.load(null);
            String dataBindingFile = (String) properties
                    .getProperty("testDataBindingDocument");
            // An existing non-empty binding is kept, so saving never replaces a test document
            // already chosen for the template.
            if (!StringUtilities.isEmpty(dataBindingFile)) {
                return;
            }

            // Stores this editor's own file, converted to a path string by PathUtil, as the
            // template's test data binding document.
            dataBindingFile = PathUtil.toMTextPath(inputFile.getFullPath(), true);
            properties.setProperty(
                    "testDataBindingDocument",
                    dataBindingFile,
                    dataBindingFile);
            properties.store(null);
        } catch (Exception e) {
            CommonPlugin.logError(getClass(), "Unable to set document template test binding", e);
        } finally {
            // The template properties are released in every case, including the early return and a
            // logged failure.
            properties.release();
        }
    }

    /**
     * Creates and loads the properties for the input file on the first call and returns the cached
     * instance afterwards. Load errors are only logged, so the instance is returned even when
     * loading failed.
     */
    public DataBindingProperties getDataBindingProperties() {
        if (mDataBindingProperties == null) {
            mDataBindingProperties = DataBindingProperties.getDataBindingProperties(getInputFile());

            try {
                mDataBindingProperties.load(null);
            } catch (CoreException e) {
                CommonPlugin.logError(
                        getClass(),
                        "Error saving data binding properties for " + getInputFile(),
                        e);
            } catch (IOException e) {
                CommonPlugin.logError(
                        getClass(),
                        "Error saving data binding properties for " + getInputFile(),
                        e);
            }

            // Any model property change marks the editor dirty and fires PROP_DIRTY, which is how
            // edits on the test page show up as unsaved changes.
            mModelPropertyChangeListener = new ModelPropertyChangeAdapter() {
                @Override
                public void propertyChange(
                        String propertyName,
                        String currentValue,
                        String originalValue) {
                    mDirty = true;
                    firePropertyChange(PROP_DIRTY);
                }
            };
            mDataBindingProperties.addModelPropertyChangeListener(mModelPropertyChangeListener);
        }

        return mDataBindingProperties;
    }

    @Override
    protected void pageChange(int newPageIndex) {
        super.pageChange(newPageIndex);
        // Refreshes whichever added page becomes visible; the null checks cover page changes
        // before the pages exist or after dispose.
        if (mTestPage != null && newPageIndex == mTestPageIndex) {
            mTestPage.refresh();
        }

        if (mMetadataPage != null && newPageIndex == mMetadataPageIndex) {
            mMetadataPage.refresh();
        }
    }

    @Override
    public boolean isDirty() {
        // The editor is dirty when the XML text, the metadata page or the properties listener
        // reports a change.
        boolean dirty = super.isDirty() || mMetadataPage.isDirty();
        return mDirty || dirty;
    }

    @Override
    public synchronized void dispose() {
        if (mTestPage != null) {
            mTestPage.dispose();
            mTestPage = null;
        }

        if (mMetadataPage != null) {
            mMetadataPage.dispose();
            mMetadataPage = null;
        }

        if (mDataBindingProperties != null) {
            try {
                // Unsaved property changes are discarded on close, and any failure while
                // discarding is ignored.
                mDataBindingProperties.cancelChanges(new NullProgressMonitor());
            } catch (CoreException e) {
                // Nothing to do
            } catch (IOException e) {
                // Nothing to do
            }
            // The listener is removed before release, so later property changes no longer mark
            // this disposed editor dirty.
            mDataBindingProperties.removeModelPropertyChangeListener(mModelPropertyChangeListener);
            mDataBindingProperties.release();
        }
        mDataBindingProperties = null;

        super.dispose();
    }

    @Override
    public Object getAdapter(Class adapter) {
        if (IDataBindingScenarioProvider.class.equals(adapter)) {
            // Scenario provider requests are answered by the test page.
            return mTestPage.getDataBindingScenarioProvider();
        }
        return super.getAdapter(adapter);
    }
}
