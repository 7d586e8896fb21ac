/*
 * Editor part that shows a PCL document read-only. init turns the workbench input into a
 * PCLViewerInput according to its concrete type and loads all pages through DocumentLoader before
 * any control exists, then may switch to the plugin's perspective. createPartControl builds the
 * PCLViewer on that already loaded input, so it depends on init having run first. Saving does
 * nothing and the editor never reports itself dirty. The toolbar contributor reaches the viewer
 * through getViewerPage and reads the page count through getNumPages.
 */
package de.dorrevia.mtext.workbench.pclviewer.editors;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.workbench.pclviewer.Messages;
import de.dorrevia.mtext.workbench.pclviewer.PCLViewerPlugin;
import de.dorrevia.mtext.workbench.pclviewer.pcl.DocumentLoader;
import de.dorrevia.mtext.workbench.pclviewer.pcl.PCLDocumentInfo;
import de.dorrevia.mtext.workbench.pclviewer.pcl.input.PCLViewerInput;

import java.io.IOException;

import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.IURIEditorInput;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.part.FileEditorInput;

public class PCLViewerEditor extends EditorPart implements IResourceChangeListener {
    private static final Log LOG = LogFactory.getLog(PCLViewerEditor.class);
    private final ListenerManager mListenerManager = new ListenerManager();

    private PCLViewerInput mEditorInput;
    private PCLDocumentInfo mPCLDocumentInfo;

    private Composite mContentRows;

    private PCLViewer mPCLViewer;

    /**
     * Empty default constructor.
     */
    public PCLViewerEditor() {}

    @Override
    public void doSave(IProgressMonitor monitor) {
        // currently do nothing since not editable
    }

    @Override
    public void doSaveAs() {
        // currently do nothing since not editable
    }

    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        setSite(site);
        setInput(input);

        // Any failure to read the input shows an error dialog and then leaves init as an unchecked
        // UnsupportedOperationException.
        mEditorInput = loadEditorInput(input);
        mPCLDocumentInfo = new PCLDocumentInfo(mEditorInput);

        try {
            // A failed perspective switch only produces a warning and a log entry; the editor
            // still opens.
            handleDefaultPerspective();
        } catch (WorkbenchException e) {
            MessageDialog.openWarning(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                    Messages.getString("PCLViewer.FailedSwitchPerspectiveDialog.Title"),
                    Messages.getString("PCLViewer.FailedSwitchPerspectiveDialog.Message"));
            LOG.error("Filed to switch perspective", e);
        }
    }

    /**
     * Show perspective for this plugin. If user has not decided yet, ask him.
     *
     * @throws WorkbenchException if perspective could not be switched
     */
    private static void handleDefaultPerspective() throws WorkbenchException {
        final String defaultPerspectiveID = PCLViewerPlugin.getPlatformContext().getPerspectiveId();
        final IWorkbenchWindow activeWorkbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();

        // Once the user has answered, the stored choice is applied on every later open without
        // asking again.
        if (PCLViewerPlugin.getPreferences().isPerspectiveAutoswitchDecided()) {
            if (PCLViewerPlugin.getPreferences().isPerspectiveAutoswitch())
                PlatformUI.getWorkbench().showPerspective(defaultPerspectiveID, activeWorkbenchWindow);
            return;
        }

        // First open only: the answer is stored both as "decided" and as the choice itself, so
        // this question appears once.
        final boolean switchAutomatically = MessageDialog.openQuestion(activeWorkbenchWindow.getShell(),
                Messages.getString("PCLViewer.SwitchPerspectiveDialog.Title"),
                Messages.getString("PCLViewer.SwitchPerspectiveDialog.Message"));

        PCLViewerPlugin.getPreferences().setPerspectiveAutoswitchDecided(true);
        PCLViewerPlugin.getPreferences().setPerspectiveAutoswitch(switchAutomatically);

        if (switchAutomatically)
            PlatformUI.getWorkbench().showPerspective(defaultPerspectiveID, activeWorkbenchWindow);
    }

    @Override
    public boolean isDirty() {
        return false;
    }

    @Override
    public boolean isSaveAsAllowed() {
        return false;
    }

    @Override
    public void createPartControl(Composite parent) {
        // mEditorInput is set in init, so this method relies on init having run before it.
        setPartName(mEditorInput.getFileName());

        // a row -> content of document
        mContentRows = new Composite(parent, SWT.NONE);
        mContentRows.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
        // One column with zero spacing, so the viewer below fills the whole composite.
        mContentRows.setLayout(GridLayoutFactory.fillDefaults().spacing(0, 0).numColumns(1).create());
        mPCLViewer = new PCLViewer(mContentRows, SWT.NONE, mEditorInput);
        mPCLViewer.init();
        mPCLViewer.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
        // Focus is requested after the current UI event finishes. The null check guards the case
        // where dispose has already cleared mPCLViewer before the runnable runs.
        Display.getDefault().asyncExec(() -> {
            if (mPCLViewer != null) {
                mPCLViewer.getCanvas().forceFocus();
            }
        });
    }

    @Override
    public void setFocus() {
        // currently nothing to do -> focus is handled by viewer component
    }

    @Override
    public void resourceChanged(IResourceChangeEvent event) {

    }

    @Override
    public void dispose() {
        mListenerManager.dispose();

        mContentRows.dispose();
        mContentRows = null;

        try {
            // An IOException while closing is only logged, so the widget dispose, reference
            // clearing and super.dispose below still run.
            mPCLViewer.close();
        } catch (IOException e) {
            LOG.error("Error during releasing resources", e);
        }

        mPCLViewer.dispose();
        mPCLViewer = null;

        // References are cleared so getInput, getDocumentInfo and getViewerPage return null after
        // disposal.
        mEditorInput = null;
        mPCLDocumentInfo = null;

        super.dispose();
    }

    public PCLViewerInput getInput() {
        return mEditorInput;
    }

    public PCLDocumentInfo getDocumentInfo() {
        return mPCLDocumentInfo;
    }

    /**
     * Chooses a PCLViewerInput wrapper by the input's concrete type and fills it with the loaded
     * pages. Order matters: FileEditorInput and FileStoreEditorInput also implement
     * IURIEditorInput, so they must be tested before the generic URI case.
     */
    private static PCLViewerInput loadEditorInput(IEditorInput input) {
        PCLViewerInput editorInput = null;
        try {
            // detect input
            if (input instanceof FileEditorInput) {
                editorInput = new PCLViewerInput.WorkspaceFile((FileEditorInput) input);
            } else if (input instanceof FileStoreEditorInput) {
                editorInput = new PCLViewerInput.ExternalFile((FileStoreEditorInput) input);
            } else if (input instanceof IURIEditorInput) {
                editorInput = new PCLViewerInput.ExternalFile(((IURIEditorInput) input).getURI());
            } else if (input instanceof IStorageEditorInput) {
                editorInput = new PCLViewerInput.StorageFile(((IStorageEditorInput) input).getStorage());
            } else {
                // PartInitException is a CoreException, so this is caught just below and reported
                // like a read error.
                throw new PartInitException("Unsupported editor input " + input.getClass());
            }

            // load PCL pages
            try (DocumentLoader documentLoader = new DocumentLoader(editorInput.getContents())) {
                documentLoader.load();
                editorInput.setPages(documentLoader.getPages());
            }
        } catch (CoreException | IOException e) {
            MessageDialog.openError(Display.getCurrent().getActiveShell(),
                    Messages.getString("PCLViewer.LoadFileDialog.Title"),
                    Messages.getString("PCLViewer.LoadFileDialog.Message") + ": " + input.getName());
            LOG.error("Unable to load file: " + input.getName(), e);

            // Rethrown unchecked, so the caller receives an exception instead of a null input.
            throw new UnsupportedOperationException("Error during reading pcl input file " + input.getName(), e);
        }

        return editorInput;
    }

    public PCLViewer getViewerPage() {
        return mPCLViewer;
    }

    /**
     * Counts the pages stored on the input during init; the toolbar uses it to enable or disable
     * next-page navigation.
     */
    public int getNumPages() {
        return mEditorInput.getPages().size();
    }
}
