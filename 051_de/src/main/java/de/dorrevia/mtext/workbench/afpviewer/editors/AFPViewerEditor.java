package de.dorrevia.mtext.workbench.afpviewer.editors;

import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.layout.AFPSheetSide;
import de.dorrevia.mtext.afpbox.sf.parsed.MediumModificationControl;
import de.dorrevia.mtext.afpbox.tools.summary.AFPSummary;
import de.dorrevia.mtext.afpbox.validator.AFPPath;
import de.dorrevia.mtext.afpbox.validator.AFPValidationMessage;
import de.dorrevia.mtext.workbench.afpviewer.AFPViewerPlugin;
import de.dorrevia.mtext.workbench.afpviewer.AFPViewerPropertySheetPage;
import de.dorrevia.mtext.workbench.afpviewer.Messages;
import de.dorrevia.mtext.workbench.afpviewer.UnitValue;
import de.dorrevia.mtext.workbench.afpviewer.afp.DocumentLoader;
import de.dorrevia.mtext.workbench.afpviewer.afp.Page;
import de.dorrevia.mtext.workbench.afpviewer.editors.measuretool.CursorTrackHandler;
import de.dorrevia.mtext.workbench.afpviewer.perspectives.AFPViewerPerspective;
import de.dorrevia.mtext.workbench.afpviewer.preferences.AFPViewerPreferences;
import de.dorrevia.mtext.workbench.afpviewer.views.FileDialogUtils;
import de.dorrevia.mtext.workbench.afpviewer.views.metadata.dom.AbstractAFPElement;
import de.dorrevia.mtext.workbench.afpviewer.views.metadata.dom.AbstractAFPPagingElement;
import de.dorrevia.mtext.workbench.afpviewer.views.outline.AFPOutlinePage;
import de.dorrevia.mtext.workbench.afpviewer.views.outline.ListenerManager;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.TreeItem;
import de.dorrevia.mtext.workbench.afpviewer.xdom.adapters.sf.SFTypeAdapter;

import java.awt.geom.Point2D;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.ISaveablePart;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.IURIEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SaveAsDialog;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.ide.IGotoMarker;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.PropertySheetPage;

public class AFPViewerEditor extends EditorPart implements ISaveablePart, IGotoMarker {
    /**
     * Marker attribute keys, also exposed through getResourceField and getPathField.
     */
    protected final static String CUSTOM_RESOURCE_FIELD = "custom_resource_field"; //$NON-NLS-1$
    protected final static String CUSTOM_PATH_FIELD = "custom_path_field"; //$NON-NLS-1$

    /**
     * Installed in createPartControl through mListenerManager and removed when the manager is
     * disposed.
     */
    private final IPerspectiveListener mPerspectiveListener = new IPerspectiveListener() {
        private void handlePerspectiveEvent(IWorkbenchPage page, IPerspectiveDescriptor perspective, String context) {
            // Opens the content outline view when the perspective for this editor is activated
            if (AFPViewerPerspective.PERSPECTIVE_ID.equals(perspective.getId())) {
                IWorkbenchPage activePage = PlatformUI.getWorkbench()
                        .getActiveWorkbenchWindow().getActivePage();
                if (isAFPViewerEditorActive()) {
                    try {
                        // findView returns null when the outline is not open in the page, so this
                        // only brings an outline that already exists to the front.
                        if (activePage.findView(IPageLayout.ID_OUTLINE) != null) {
                            activePage.showView(IPageLayout.ID_OUTLINE);
                        }
                    } catch (PartInitException e) {
                        AFPViewerPlugin.logError(getClass(), e.getMessage(), e);
                    }
                }
            }
        }

        private boolean isAFPViewerEditorActive() {
            if (this.getActiveEditor() != null) {
                // Compares editor IDs, so any open editor of this type counts, not only this
                // instance.
                return this.getActiveEditor().getEditorSite().getId().equals(
                        AFPViewerEditor.this.getEditorSite().getId());
            }
            return false;
        }

        private IEditorPart getActiveEditor() {
            return PlatformUI.getWorkbench()
                    .getActiveWorkbenchWindow().getActivePage().getActiveEditor();
        }

        @Override
        public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspective, String changeId) {
            this.handlePerspectiveEvent(page, perspective, changeId);
        }

        @Override
        public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
            this.handlePerspectiveEvent(page, perspective, null);
        }
    };

    private AFPViewerInput mEditorInput;
    private AFPViewerPage mAFPViewerPage;
    private DocumentLoader mAFPDocumentLoader;

    private AFPOutlinePage mAFPOutlinePage;

    private AFPViewerActivationListener mActivationListener;

    // flag to indicate that the editor is synchronized with that the original document
    private boolean mLastSynchronized = true;

    // initialized with zero to be overwritten by the first real timeStamp
    // cached for synchronization of the AFPViewer editor with the underlying file system
    private long mLastTimeStamp = 0;


    private final ListenerManager mListenerManager = new ListenerManager();

    private final MarkerRemover mMarkerRemover = new MarkerRemover();

    /**
     * Removes markers from the associated resource
     */
    public class MarkerRemover {
        /**
         * Remove all error markers from the associated resource
         */
        public void removeMarkers() {
            try {
                // The marker type string must match the one used in createMarker; clearing the
                // list lets the same errors be marked again after removal.
                mEditorInput.deleteMarkers("de.dorrevia.mtext.workbench.afpviewer.AFPRenderingError");
                mAddedErrorMarkers.clear();
            } catch (CoreException e) {
                AFPViewerPlugin.logError(AFPViewerEditor.class, e.getMessage(), e);
            }
        }

        /**
         * Remove all validation error markers from the associated resource
         */
        public void removeValidationMarkers() {
            try {
                mEditorInput.deleteMarkers("de.dorrevia.mtext.workbench.afpviewer.AFPValidationError");
                mAddedValidationMarkers.clear();
            } catch (CoreException e) {
                AFPViewerPlugin.logError(AFPViewerEditor.class, e.getMessage(), e);
            }
        }
    }

    /**
     * List of document errors for which error markers have already been added to this resource
     */
    private final ArrayList<String> mAddedErrorMarkers = new ArrayList<>();

    /**
     * List of validation issues for which markers have already been added to this resource
     */
    private final ArrayList<AFPValidationMessage> mAddedValidationMarkers = new ArrayList<>();

    /**
     * Listener that updates the statusbar according to the mouse cursor location in the page area
     */
    private CursorInStatusbarUpdater mStatusbarUpdater;

    protected boolean mDirty = false;

    private GridData mWarningBarGridData;

    private Composite mWarningBar;

    private Composite mContentRows;

    private IStructuredSelection mPrevSelection;

    /**
     * Updates the statusbar according to the mouse cursor location in the page area.
     */
    private class CursorInStatusbarUpdater implements CursorTrackHandler {
        private final IStatusLineManager mStatusLineManager;
        private UnitValue.Unit mUnit; // Unit in which the location values must be displayed
        public CursorInStatusbarUpdater(final IStatusLineManager statusLineManager) {
            this.mUnit = AFPViewerPlugin.getPreferences().getDefaultUnit();
            this.mStatusLineManager = statusLineManager;
        }
        /**
         * Handle cursor tracking in the page area.
         * @param cursorLocation AFP page coordinates of the cursor in inches
         * @param pageNumber number of the page
         * @param summary Summary information for the displayed AFP page
         */
        @Override
        public void cursorInPage(final Point2D.Double cursorLocation, final int pageNumber,
                                 final AFPSummary.AFPSummaryPage summary) {
            final StringBuilder messageBuilder = new StringBuilder();
            String pageType;
            // Determine medium map DuplexControl to decide simplex or duplex
            if (summary.mDuplexControl != null && summary.mDuplexControl != MediumModificationControl.DuplexControl.SIMPLEX) {
                // Duplex
                String side = summary.mDuplexControl == MediumModificationControl.DuplexControl.NORMAL_DUPLEX ? //$NON-NLS-$1
                        "Duplex Long Edge" : "Duplex Short Edge"; //$NON-NLS-$1
                // A null sheet side is treated as the front page.
                String dominantSheetSide = summary.mSheetSide != null && summary.mSheetSide != AFPSheetSide.FRONT ?
                        "Back Page" : "Front Page"; //$NON-NLS-$1
                pageType = String.format("%s, %s", side, dominantSheetSide); //$NON-NLS-$1
            } else {
                // Simplex
                pageType = "Simplex"; //$NON-NLS-$1
            }
            // cursorLocation is in inches and shown in the preferred unit; pageNumber is
            // zero-based, so page index 0 appears as page 1 in the status line.
            messageBuilder.append(String.format("%s, %s - %s %d, %s", //$NON-NLS-$1
                    (new UnitValue(cursorLocation.x, UnitValue.Unit.INCH)).toString(this.mUnit), //$NON-NLS-$1
                    (new UnitValue(cursorLocation.y, UnitValue.Unit.INCH)).toString(this.mUnit), //$NON-NLS-$1
                    Messages.getString("AFPViewer.MeasureTool.Page"), //$NON-NLS-$1
                    pageNumber + 1, pageType));
            this.mStatusLineManager.setMessage(messageBuilder.toString());
        }

        /**
         * Set the unit how statusline values should be reported.
         */
        public void setUnit(UnitValue.Unit unit) {
            this.mUnit = unit;
            // Clears the line so values in the old unit do not stay until the cursor moves.
            this.mStatusLineManager.setMessage("");
        }

        /**
         * Handle cursor tracking outside the page area (empty statusline).
         */
        @Override
        public void cursorOutsidePage() {
            this.mStatusLineManager.setMessage("");
        }
    }

    /**
     * Listen for preference properties changes
     */
    private final IPropertyChangeListener mMesaureToolPreferenceListener = event -> {
        // Cases must match the preference keys. Unit.valueOf throws for a value naming no Unit
        // constant.
        switch (event.getProperty()) {
            case "showMeasureTool" -> mAFPViewerPage.enableMeasureTool(
                    AFPViewerPreferences.getBooleanValue(event.getNewValue()));
            case "defaultUnit" -> {
                String newValue = (String) event.getNewValue();
                this.getStatusbarUpdater().setUnit(UnitValue.Unit.valueOf(newValue));
            }
            default -> {
            }
        }
    };

    /**
     * Creates markers when the AFP rendering engine reports a problem related to an input file.
     */
    private final DocumentErrorHandler mMarkerCreator = new DocumentErrorHandler() {
        // Markers are de-duplicated by the full description text only, so the same message
        // reported for a different page index adds no second marker; the page index shows up only
        // in the first marker's location.
        public void handleDocumentError(final String message, final Integer pageIndex, final Throwable exception) {
            try {
                final StringBuilder builder = new StringBuilder();
                if (message != null) {
                    builder.append(message);
                }
                if (exception != null) {
                    // The separator appears only when both parts exist, e.g. "Cannot render" and
                    // an IOException give "Cannot render: java.io.IOException: ..."; the exception
                    // is appended via its toString().
                    if (builder.length() > 0) {
                        builder.append(": ");
                    }
                    builder.append(exception);
                }
                final String errorDescription = builder.toString();
                if (!mAddedErrorMarkers.contains(errorDescription)) {
                    final StringBuilder locationBuilder = new StringBuilder();
                    if (pageIndex != null) {
                        locationBuilder.append(Messages.getString("AFPViewer.ErrorLocationPage")).append(" ") //$NON-NLS-$1 //$NON-NLS-$2
                                .append(Integer.toString(pageIndex));
                    } else {
                        locationBuilder.append(Messages.getString("AFPViewer.ErrorLocationUnknown")); //$NON-NLS-$1
                    }
                    // Logged only the first time a description is seen, together with the marker.
                    AFPViewerPlugin.logError(this.getClass(),
                            String.format("%s in file \"%s\"", errorDescription,
                                    mEditorInput.getAbsolutePath()), exception);
                    final IMarker marker = mEditorInput.createMarker("de.dorrevia.mtext.workbench.afpviewer.AFPRenderingError");
                    // Get the filename and path of the AFP file
                    String path = mEditorInput.getAbsolutePath().replace("\\", "/");
                    marker.setAttribute(CUSTOM_RESOURCE_FIELD, path.substring(path.lastIndexOf("/") + 1));
                    marker.setAttribute(CUSTOM_PATH_FIELD, path.substring(0, path.lastIndexOf("/")));
                    marker.setAttribute(IMarker.LOCATION, locationBuilder.toString());
                    marker.setAttribute(IMarker.MESSAGE, errorDescription);
                    marker.setAttribute(IMarker.PRIORITY, IMarker.PRIORITY_HIGH);
                    marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
                    // The description is recorded only after every attribute was set, so if
                    // createMarker or setAttribute throws CoreException the error is not
                    // remembered and a later report of it tries again.
                    mAddedErrorMarkers.add(errorDescription);
                }
            } catch (CoreException e) {
                AFPViewerPlugin.logError(AFPViewerEditor.class, e.getMessage(), e);
            }
        }

        /**
         * Report document validation errors to the Problems view for this document
         */
        @Override
        public void handleDocumentValidation(AFPValidationMessage msg) {
            try {
                final StringBuilder builder = new StringBuilder();
                // Without a description the marker message is empty.
                if (msg.getDescription() != null) {
                    builder.append(Messages.getStringOrDefaultName("ValidationPreferencePage.Tasks.",
                            msg.getValidationTask().getSimpleName())).append(": ")
                            .append(msg.getDescription().replace("\n", ", "));
                }
                final String validationMessage = builder.toString();
                // De-duplication here relies on AFPValidationMessage equality, not on the built
                // text, so two messages with the same text but unequal objects each get a marker.
                if (!mAddedValidationMarkers.contains(msg)) {
                    StringBuilder locationBuilder = new StringBuilder();
                    locationBuilder.append(getShorterPath(msg.getLocation().getPathElements()));

                    final IMarker marker = mEditorInput.createMarker("de.dorrevia.mtext.workbench.afpviewer.AFPValidationError");
                    String path = mEditorInput.getAbsolutePath().replace("\\", "/");
                    marker.setAttribute(CUSTOM_RESOURCE_FIELD, path.substring(path.lastIndexOf("/") + 1));
                    marker.setAttribute(CUSTOM_PATH_FIELD, path.substring(0, path.lastIndexOf("/")));
                    marker.setAttribute(IMarker.MESSAGE, validationMessage);
                    marker.setAttribute(IMarker.LOCATION, locationBuilder.toString());
                    marker.setAttribute(IMarker.PRIORITY, IMarker.PRIORITY_HIGH);
                    // Severity numbers map 2 to warning and 3 to error; every other number becomes
                    // info.
                    switch (msg.getSeverity().getNumber()) {
                        case 2 -> marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
                        case 3 -> marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
                        default -> marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_INFO);
                    }
                    mAddedValidationMarkers.add(msg);
                }
            } catch (CoreException e) {
                AFPViewerPlugin.logError(AFPViewerEditor.class, e.getMessage(), e);
            }
        }
    };

    /**
     * The listener listens to Tree view selections of the Outline view
     */
    private final ISelectionListener mTreeSelectionListener = (part, selection) -> {
        // react only to tree selections
        if (!(selection instanceof ITreeSelection)) {
            return;
        }

        // Selection has not changed
        if (Objects.equals(selection, mPrevSelection) && part instanceof AFPViewerEditor) {
            return;
        }

        // Stored before processing so a repeat of this selection reported for the editor is
        // ignored.
        mPrevSelection = (IStructuredSelection) selection;

        Integer pageNumber = null;
        // For Example structured fields, scroll to the enclosing page (and highlight it)
        final Object firstElement =
                ((ITreeSelection) selection).getFirstElement();

        if (firstElement instanceof TreeItem) {
            // look for the node's page; a node is not necessarily on the same page as its parent
            pageNumber = ((TreeItem) firstElement).findNodesPageNumber();
        } else if (firstElement instanceof AbstractAFPElement afpElement) {
            // if a unit (Shape) or group (ShapeGroup) is selected,
            // get the AbstractAFPPagingElement, so that the selected child can be highlighted on the page
            while (afpElement != null) {
                if (afpElement instanceof AbstractAFPPagingElement) {
                    pageNumber = ((AbstractAFPPagingElement) afpElement).getInternalPageNumber();
                    break;
                }
                afpElement = afpElement.getParent();
            }
        }
        if (pageNumber != null && mAFPViewerPage != null) {
            if (firstElement instanceof TreeItem) {
                mAFPViewerPage.scrollToTreeItemBoundingBox((TreeItem) firstElement);
            } else {
                mAFPViewerPage.scrollToPage(pageNumber);
            }
        }

        // Runs whether or not a page was found.
        if (mAFPViewerPage != null) {
            // Select bounding boxes
            mAFPViewerPage.getBoundingBoxPainter().ifPresent(painter -> painter.selectNodesFromOutline((ITreeSelection) selection));
        }
    };

    /**
     * Shorten path of an element location within the AFP object tree, to reduce the display size of this part
     * Usage example in a marker location, the shortened path looks like this:
     * e.g. ROOT | [0]<BDT>'TABLE1' | [1]<BNG> | [0]<BDD>
     *
     * @param pathElements Path element sequence from the root to the designated node
     * @return String representation of the path
     */
    public String getShorterPath(final List<AFPPath.AFPPathElement> pathElements) {
        // The first path element is always treated as the root and printed as "ROOT"; with a
        // single element the loop stops and, like an empty list, the result is "Unknown". Example:
        // root, then (index 0, BDT, "TABLE1"), then (index 1, BNG, no name) gives "ROOT |
        // [0]<BDT>'TABLE1' | [1]<BNG>". gotoMarker parses exactly this format, so both must change
        // together.
        boolean isRoot = true;
        StringBuilder strBuilder = new StringBuilder();
        for (AFPPath.AFPPathElement element : pathElements) {
            if (!isRoot) {
                // ROOT element is suppressed from being visible
                strBuilder.append(" | ");
                strBuilder.append("[").append(element.getIndex()).append("]");
                strBuilder.append("<").append(SFTypeAdapter.getAbbrev(element.getTypeID())).append(">");
                if (element.getName() != null) {
                    strBuilder.append("'").append(element.getName()).append("'");
                }
            } else if (pathElements.size() > 1) {
                strBuilder.append("ROOT");
                isRoot = false;
            } else {
                break;
            }
        }
        final String location = strBuilder.toString();
        if (location.equals("")) {
            return "Unknown";
        }
        return location;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose() {
        // dispose() removes every listener this editor registered; mListenerManager removes those
        // installed through it, and the temp file exists only for storage inputs.
        mAFPViewerPage.dispose();
        mEditorInput.removeFromChangeListener();
        getSite()
                .getWorkbenchWindow()
                .getPartService()
                .removePartListener(mActivationListener);
        mActivationListener.dispose();
        mListenerManager.dispose();

        if (mTempFile != null) {
            mTempFile.delete();
        }

        super.dispose();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doSave(IProgressMonitor monitor) {
        try {
            // A workspace file is reloaded from its resource after saving, so the editor shows the
            // saved state; this runs the full loadEditorInput, including the outline and
            // perspective handling.
            if (mEditorInput instanceof AFPViewerInput.WorkspaceFile) {
                AFPViewerInput.WorkspaceFile file =
                        ((AFPViewerInput.WorkspaceFile) mEditorInput);
                file.save();
                FileEditorInput newInput = new FileEditorInput(file.getResource());
                this.setInputWithNotify(newInput);
                this.loadEditorInput(newInput);
                this.setPartName(newInput.getName());
            } else {
                // Save the (potentially modified) document
                mEditorInput.save();
            }
            // Reached only if saving did not throw, so a failed save keeps the editor dirty.
            setDirty(false);
        } catch (Exception e) {
            if (mEditorInput instanceof AFPViewerInput.WorkspaceFile) {
                final IFile afpResource = (IFile) mEditorInput.getResource();
                final File afpFile = afpResource.getLocation().toFile();
                FileDialogUtils.handleSaveError(this.getClass(), this.getSite().getShell(), afpFile, e);
            } else {
                FileDialogUtils.handleSaveError(this.getClass(), this.getSite().getShell(), new File(mEditorInput.getAbsolutePath()), e);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doSaveAs() {
        try {
            final IWorkbenchPage workbenchPage =
                    PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
            if (mEditorInput instanceof AFPViewerInput.WorkspaceFile) {
                SaveAsDialog saveAsDialog = new SaveAsDialog(this.getSite().getShell());
                AFPViewerInput.WorkspaceFile file =
                        ((AFPViewerInput.WorkspaceFile) mEditorInput);
                saveAsDialog.setOriginalFile(file.getResource());
                saveAsDialog.open();
                // getResult is null when the dialog is cancelled.
                IPath destinationPath = saveAsDialog.getResult();
                IFile destinationFile = destinationPath != null ?
                        ResourcesPlugin.getWorkspace().getRoot().getFile(destinationPath) : null;
                if (destinationFile != null) {
                    file.saveAs(destinationFile);
                    // Open the saved file in a new editor
                    IDE.openEditor(workbenchPage, destinationFile);
                    // Close this editor
                    this.close();
                }
            } else if (mEditorInput instanceof AFPViewerInput.ExternalFile) {
                FileDialog fd = new FileDialog(Display.getCurrent().getActiveShell(), SWT.SAVE);
                fd.setFilterNames(
                        new String[]{Messages.getString("AFPViewer.SaveDialog.FileTypeAFP"), Messages.getString("AFPViewer.SaveDialog.FileTypeAll")});
                fd.setFilterExtensions(
                        new String[]{"*.afp", "*.*"});
                fd.setFileName(mEditorInput.getAbsolutePath());
                File file = FileDialogUtils.showFileDialogIncludingOverwrite(this.getSite().getShell(), fd);
                if (file != null) {
                    final AFPViewerInput.ExternalFile input =
                            (AFPViewerInput.ExternalFile) mEditorInput;
                    input.saveAs(file);
                    // Check if the externally saved file has a different path than the original input
                    if (file.getAbsolutePath().equals(mEditorInput.getAbsolutePath())) {
                        // saved over the original file; only clear the modification state
                        this.setDirty(false);
                    } else {
                        // Open the saved file in a new editor
                        IFileStore fileStore = EFS.getLocalFileSystem().getStore(file.toURI());
                        IDE.openEditorOnFileStore(workbenchPage, fileStore);
                        // Close this editor
                        this.close();
                    }
                }
            }
        } catch (Exception e) {
            FileDialogUtils.handleSaveError(this.getClass(), this.getSite().getShell(), new File(mEditorInput.getAbsolutePath()), e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(final IEditorSite site, final IEditorInput input) throws PartInitException {
        // Site and input are set before loadEditorInput because it uses getSite() to install the
        // tree selection listener.
        this.setSite(site);
        this.setInput(input);
        this.loadEditorInput(input);
        // mEditorInput is assigned inside loadEditorInput, not by setInput.
        if (mEditorInput == null) {
            throw new PartInitException("Cannot load editor input " + input.getName());
        }
        mEditorInput.addToChangeListener(this);
        site.setSelectionProvider(new SelectionProvider());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDirty() {
        return mDirty;
    }

    /**
     * Sets the document as modified if the value parameter is set to true
     *
     * @param value true if the editor's save and revert actions should be enabled
     */
    public void setDirty(final boolean value) {
        mDirty = value;
        firePropertyChange(IEditorPart.PROP_DIRTY);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSaveAsAllowed() {
        return true;
    }

    /**
     * With exclude set to false GridLayout reserves space for the bar again; pack and layout(true)
     * recompute the stacked rows.
     */
    public void showWarningBar() {
        mWarningBar.setVisible(true);
        mWarningBarGridData.exclude = false;
        mContentRows.pack();
        mContentRows.getParent().layout(true);
    }

    private void hideWarningBar() {
        mWarningBar.setVisible(false);
        // exclude makes GridLayout give the hidden bar no space, so the canvas fills the editor.
        mWarningBarGridData.exclude = true;
        mContentRows.pack();
        mContentRows.getParent().layout(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void createPartControl(final Composite parent) {
        // Create a container composite for the AFPViewerPage.
        // The warning message control and the page canvas are stacked in a vertical arrangement.

        this.mContentRows = new Composite(parent, SWT.NONE);
        this.mContentRows.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
        // Zero spacing keeps the warning bar flush with the canvas.
        this.mContentRows.setLayout(GridLayoutFactory.fillDefaults().spacing(0, 0).numColumns(1).create());

        // Create the warning bar label (at first in a hidden state)
        this.mWarningBar = new Composite(mContentRows, SWT.BORDER);
        this.mWarningBar.setLayout(
                GridLayoutFactory.fillDefaults().margins(3, 3).numColumns(2).create());

        this.mWarningBar.setBackground(
                this.mWarningBar.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
        this.mWarningBarGridData = GridDataFactory.fillDefaults().grab(true, false).create();
        this.mWarningBar.setLayoutData(this.mWarningBarGridData);
        Label warnLabel = new Label(this.mWarningBar, SWT.WRAP);
        warnLabel.setLayoutData(
                GridDataFactory.fillDefaults().align(SWT.LEFT, SWT.CENTER).grab(true, false).create());
        warnLabel.setText(Messages.getString("AFPViewer.WarnDocumentReloadIsRecomended")); //$NON-NLS-$1
        final Button revertButton = new Button(this.mWarningBar, SWT.PUSH);
        revertButton.setText(Messages.getString("AFPViewer.RevertDocumentModificationsButton")); //$NON-NLS-$1
        revertButton.setImage(PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_TOOL_DELETE));
        revertButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                try {
                    if (MessageDialog.openQuestion(parent.getShell(),
                            Messages.getString("AFPViewer.RevertDocumentModificationsDialog.Title"), //$NON-NLS-$1
                            Messages.getString("AFPViewer.RevertDocumentModificationsDialog.Message"))) { //$NON-NLS-$1
                        doReload();
                    }
                } catch (Exception ex) {
                    AFPViewerPlugin.logError(AFPViewerEditor.class, //$NON-NLS-$1
                            Messages.getString("AFPViewer.ErrorRevertingDocumentModifications"), ex); //$NON-NLS-$1
                    // reloading the document was not possible
                    // Restore the page view from the current document model
                    mAFPViewerPage.cleanState();
                    mAFPViewerPage.init(AFPViewerPlugin.getPreferences().isMeasureToolEnabled(), mAFPNodeSelectionListener);
                    mAFPViewerPage.reload();
                }
            }
        });
        this.mAFPViewerPage = new AFPViewerPage(this.mContentRows, SWT.NONE);
        this.mAFPViewerPage.setLayoutData(GridDataFactory.fillDefaults().grab(true, true).create());
        this.mAFPViewerPage.setErrorHandler(mMarkerCreator);
        // init() loaded the document before this page existed, so loadEditorInput skipped
        // setPages; it is done here instead. The loader is null if loading failed before it was
        // created.
        if (mAFPDocumentLoader != null) {
            this.setPages();
        }
        this.hideWarningBar();

        // Initialize listener for changes of the mesasure tool Show/Hide preferences
        mListenerManager.install(
                mMesaureToolPreferenceListener,
                AFPViewerPlugin.getPreferences().getPreferenceStore()::addPropertyChangeListener,
                AFPViewerPlugin.getPreferences().getPreferenceStore()::removePropertyChangeListener);

        // Create perspective listener
        mListenerManager.install(
                mPerspectiveListener,
                this.getSite().getWorkbenchWindow()::addPerspectiveListener,
                this.getSite().getWorkbenchWindow()::removePerspectiveListener);

        try {
            mAFPViewerPage.setCursorTrackHandler(this.getStatusbarUpdater());
        } catch (Exception e) {
            AFPViewerPlugin.logError(AFPViewerEditor.class, Messages.getString("AFPViewer.ErrorInitializingStatusbar"), e); //$NON-NLS-$1
        }

        // Initialize AFPViewerPage
        // Enable the measure tool canvas overlay depending on user preferences
        final boolean enableMeasureTool = AFPViewerPlugin.getPreferences().isMeasureToolEnabled();
        mAFPViewerPage.init(enableMeasureTool, mAFPNodeSelectionListener);

        // grab the focus
        Display.getDefault().asyncExec(() -> {
            if (!mAFPViewerPage.getCanvas().isDisposed()) {
                mAFPViewerPage.getCanvas().forceFocus();
            }
        });
        IPartService partService =
                this.getSite().getWorkbenchWindow().getPartService();

        // A listener to recognize the activation of this editor
        this.mActivationListener = new AFPViewerActivationListener(this, partService);
    }

    private void setPages() {
        // With no pages, a rendering-error marker with unknown location is created instead.
        if (!mAFPDocumentLoader.getPages().isEmpty()) {
            // Load the document into the main panel
            mAFPViewerPage.setPages(mAFPDocumentLoader.getPages(),
                    mAFPDocumentLoader.getMainContext(), mAFPDocumentLoader.getDocumentRoot(),
                    mAFPDocumentLoader.getWrapperRoot());
        } else {
            mMarkerCreator.handleDocumentError(Messages.getString("AFPViewer.ErrorNoPages"), null, null); //$NON-NLS-$1
        }
    }

    public CursorInStatusbarUpdater getStatusbarUpdater() {
        if (this.mStatusbarUpdater == null) {
            this.mStatusbarUpdater = new CursorInStatusbarUpdater(
                    this.getEditorSite().getActionBars().getStatusLineManager());
        }
        return this.mStatusbarUpdater;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFocus() {
        mAFPViewerPage.setFocus();
    }

    /**
     * Validates the AFP file. Errors, if any, are reported to the 'Problems' view
     */
    public void validate() {
        try {
            mAFPDocumentLoader.validate();
        } catch (Exception e) {
            mMarkerCreator.handleDocumentError(Messages.getString("AFPViewer.ErrorValidatingAFPFile"), //$NON-NLS-$1
                    null, e);
            AFPViewerPlugin.logError(this.getClass(), e.getMessage(), e);
        }
    }

    /**
     * Initialize the document from the editor input
     */
    public void loadEditorInput(IEditorInput editorInput) {
        try {
            if (editorInput instanceof FileStoreEditorInput) {
                mEditorInput = new AFPViewerInput.ExternalFile((FileStoreEditorInput) editorInput);
            } else if (editorInput instanceof FileEditorInput) {
                // File resides in a workspace
                mEditorInput = new AFPViewerInput.WorkspaceFile((FileEditorInput) editorInput);
            } else if (editorInput instanceof IURIEditorInput) {
                // open File from an arbitrary URI
                mEditorInput = new AFPViewerInput.ExternalFile(((IURIEditorInput) editorInput).getURI(), editorInput.getName());
            } else if (editorInput instanceof IStorageEditorInput) {
                // Open a file from an IStorage: its contents are copied to a temporary file
                IStorageEditorInput input = (IStorageEditorInput) editorInput;
                IStorage storage = input.getStorage();
                // Storage contents are copied to a temp file; it is deleted in dispose() and also
                // marked for deletion at JVM exit.
                mTempFile = File.createTempFile("afpViewer", ".afp"); //$NON-NLS-$1
                mTempFile.deleteOnExit();
                try (final OutputStream out = new BufferedOutputStream(new FileOutputStream(mTempFile));
                     final InputStream in = storage.getContents()
                ) {
                    int len;
                    byte[] buf = new byte[4096];
                    // Write temporary data stream to file
                    while ((len = in.read(buf)) > -1) {
                        out.write(buf, 0, len);
                    }
                }
                mEditorInput = new AFPViewerInput.ExternalFile(mTempFile.toURI(), input.getName());
            } else {
                // Throwing here does not leave this method: the catch at the end turns an
                // unsupported input into a log entry, so init() never
                // receives this PartInitException.
                throw new PartInitException("Unsupported editor input " + editorInput.getClass());
            }
            this.setPartName(mEditorInput.getName());

            // Baseline for checkSynchronized, which compares it with the file's lastModified.
            mLastTimeStamp = mEditorInput.getModificationTimestamp();
            mLastSynchronized = true;

            mAFPDocumentLoader = new DocumentLoader(mEditorInput.getContents(), mMarkerCreator, mMarkerRemover);
            mEditorInput.setDocumentLoader(mAFPDocumentLoader.getDocumentRoot(), mAFPDocumentLoader.getPages());

            // The page exists only when called after createPartControl, as from doSave.
            if (mAFPViewerPage != null) { // may not exist yet, if reload is for a new editor input
                mAFPViewerPage.setPages(mAFPDocumentLoader.getPages(),
                        mAFPDocumentLoader.getMainContext(), mAFPDocumentLoader.getDocumentRoot(),
                        mAFPDocumentLoader.getWrapperRoot());

                // Enable the measure tool canvas overlay depending on user preferences
                final boolean enableMeasureTool = AFPViewerPlugin.getPreferences().isMeasureToolEnabled();
                mAFPViewerPage.init(enableMeasureTool, mAFPNodeSelectionListener);
            }
            // Register selection listener to synchronize the selection in the Outline tree view with the page view selection
            mListenerManager.install(mTreeSelectionListener,
                    this.getSite().getPage()::addSelectionListener,
                    this.getSite().getPage()::removeSelectionListener);

            // automatically switch to AFP Viewer perspective unless the user disabled it in the preferences
            final String perspectiveId = AFPViewerPlugin.getPlatformContext().getPerspectiveId();
            final IWorkbenchWindow activeWorkbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();

            // In the non-standalone case the question is asked once; the answer is stored as both
            // "decided" and the autoswitch value, and later openings use the else branch.
            if (!AFPViewerPlugin.getPlatformContext().isStandalone() &&
                    !AFPViewerPlugin.getPreferences().isPerspectiveAutoswitchDecided()) {
                // When not standalone, we ask the user for permission to switch perspectives once
                // The user answer for this request is stored in the user preferecences to avoid to show the dialog again with future openings of the editor
                boolean perspectiveAutoswitch = MessageDialog.openQuestion(
                        activeWorkbenchWindow.getShell(),
                        Messages.getString("AFPViewer.SwitchPerspectiveDialog.Title"), //$NON-NLS-$1
                        Messages.getString("AFPViewer.SwitchPerspectiveDialog.Message")); //$NON-NLS-$1

                AFPViewerPlugin.getPreferences().setPerspectiveAutoswitchDecided(true);
                AFPViewerPlugin.getPreferences().setPerspectiveAutoswitch(perspectiveAutoswitch);
                if (perspectiveAutoswitch) {
                    PlatformUI.getWorkbench().showPerspective(perspectiveId, activeWorkbenchWindow);
                }
            } else if (AFPViewerPlugin.getPreferences().isPerspectiveAutoswitchEnabled()) {
                // The perspective autoswitch is enabled in the preferences
                PlatformUI.getWorkbench().showPerspective(perspectiveId, activeWorkbenchWindow);
            }
            // Shows the outline on every successful load, whether or not the perspective was
            // switched.
            activeWorkbenchWindow.getActivePage().showView(IPageLayout.ID_OUTLINE);
        } catch (Exception e) {
            if (mEditorInput != null) {
                mMarkerCreator.handleDocumentError(Messages.getString("AFPViewer.ErrorLoadingAFPFile"), null, e); //$NON-NLS-$1
            }
            AFPViewerPlugin.logError(this.getClass(), e.getMessage(), e);
        }
    }

    /**
     * Check if the editor is synchronized with the original file
     */
    void checkSynchronized() {
        // synchronization only makes sense if the input is a workspace file
        if (mEditorInput instanceof AFPViewerInput.WorkspaceFile) {
            final IFile origFile =
                    ((AFPViewerInput.WorkspaceFile) mEditorInput).getResource();
            File originalFile = origFile.getLocation().toFile();
            // File.lastModified returns 0 when the file does not exist.
            long modificationStamp = originalFile.lastModified();
            // Deletion prompts only while the editor is synchronized; once the user keeps the
            // contents, mLastSynchronized is false, and the stored timestamp equals the 0 that
            // lastModified returns for a missing file, so neither branch prompts again.
            if (mLastSynchronized && !originalFile.exists()) {
                // Handle the user interaction in the UI-thread; If not shown in the UI-thread, it will not
                // become the focus
                Display.getDefault().asyncExec(() -> {
                    // The timestamp is updated on the UI thread before the dialog opens, so calls
                    // made while the dialog is open see the new stamp.
                    mLastTimeStamp = modificationStamp;
                    if (MessageDialog.openConfirm(getSite().getShell(),
                            this.getPartName(),
                            Messages.getString("AFPViewer.DeletedMessage") //$NON-NLS-$1
                    )) {
                        // Keep the modifications, do not close the editor
                        mLastSynchronized = false;
                    } else {
                        // Synchronize resource (including closing of the editor)
                        try {
                            origFile.refreshLocal(IResource.DEPTH_ZERO, null);
                        } catch (CoreException e) {
                            MessageDialog.openError(getSite().getShell(), this.getPartName(),
                                    Messages.getString("AFPViewer.OutOfSyncMessage")); //$NON-NLS-$1
                        }
                        this.close();
                        mLastSynchronized = true;
                    }
                });
            } else if ((mLastSynchronized && !origFile.isSynchronized(IResource.DEPTH_ZERO)) ||
                    mLastTimeStamp != modificationStamp) {
                // if we reach this code the file has changed outside the editor
                // User interaction only works reliably in the UI-thread
                // Execution has to return to the UI-thread by Display.getDefault().asyncExec(...)
                // Otherwise the dialog cannot activate within the UI thread
                Display.getDefault().asyncExec(() -> {
                    // Updated before the dialog so the change being confirmed counts as handled
                    // whatever the answer.
                    mLastTimeStamp = modificationStamp;
                    if (MessageDialog.openConfirm(getSite().getShell(), this.getPartName(),
                            Messages.getString("AFPViewer.OutOfSyncMessage") //$NON-NLS-$1
                    )) {
                        try {
                            // Synchronize the editor with the latest version of the resource
                            origFile.refreshLocal(IResource.DEPTH_ZERO, null);
                            doReload();
                            this.setPages();
                        } catch (Exception e) {
                            MessageDialog.openError(getSite().getShell(), this.getPartName(),
                                    Messages.getString("AFPViewer.SynchronizationFailed")); //$NON-NLS-$1
                            // try to close the editor
                            this.close();
                        }
                        mLastSynchronized = true;
                    } else {
                        // The original file has changed and the user decided to keep the current version in the UI
                        mLastSynchronized = false;
                    }
                });
            }
        }
    }

    /**
     * Reload the document from the {@link AFPViewerInput}
     *
     * @throws Exception if loading fails
     */
    private void doReload() throws Exception {
        // Order matters: the loader is reloaded first, the input then gets the new root and pages,
        // and only then are the page view and outline rebuilt from them.
        mAFPDocumentLoader.reloadFromInputStream(mEditorInput.getContents());
        mEditorInput.setDocumentLoader(mAFPDocumentLoader.getDocumentRoot(), mAFPDocumentLoader.getPages());
        final List<Page> pages = mAFPDocumentLoader.getPages();
        mAFPViewerPage.setPages(pages,
                mAFPDocumentLoader.getMainContext(), mAFPDocumentLoader.getDocumentRoot(),
                mAFPDocumentLoader.getWrapperRoot());
        // Enable the measure tool canvas overlay depending on user preferences
        final boolean enableMeasureTool = AFPViewerPlugin.getPreferences().isMeasureToolEnabled();
        mAFPViewerPage.init(enableMeasureTool, mAFPNodeSelectionListener);
        mAFPViewerPage.reload();

        if (mAFPOutlinePage != null) {
            mAFPOutlinePage.reloadTree();
        }

        // Remove the document modification state from the editor
        this.setDirty(false);

        // Only rendering-error markers are removed; validation markers stay until validation runs
        // again.
        this.mMarkerRemover.removeMarkers();
        this.hideWarningBar();
    }

    /**
     * Close the active editor
     */
    private void close() {
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        IWorkbenchPage page = window.getActivePage();
        // closeEditor with false never prompts to save, so unsaved modifications are discarded.
        page.activate(this);
        page.closeEditor(this, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getAdapter(final Class adapter) {
        // Outline Page
        // Property Page
        if (adapter.equals(IContentOutlinePage.class)) {
            // The page is cached so its tree state survives; the dispose listener clears it so the
            // next request creates a new page.
            if (mAFPOutlinePage == null) {
                // Cache this page to keep it's state
                mAFPOutlinePage = new AFPOutlinePage(mEditorInput, mTreeSelectionListener);
                // Notify the selection provider that the outline has been created.
                ISelectionProvider selectionProvider = getSite().getSelectionProvider();
                // Listeners added before any outline existed are handed over to the new page.
                if (selectionProvider instanceof SelectionProvider) {
                    ((SelectionProvider) selectionProvider).outlinePageCreated();
                }

                mAFPOutlinePage.addDisposeListener(e -> mAFPOutlinePage = null);
            }
            return mAFPOutlinePage;
        } else if (adapter.equals(IPropertySheetPage.class)) {
            // A new page is created for each request; its preference listener goes into
            // mListenerManager and is removed when dispose() disposes the manager.
            final PropertySheetPage page = new AFPViewerPropertySheetPage();
            final AFPViewerPropertySheetListener pl = new AFPViewerPropertySheetListener(page);
            mListenerManager.install(pl,
                    AFPViewerPlugin.getPreferences().getPreferenceStore()::addPropertyChangeListener,
                    AFPViewerPlugin.getPreferences().getPreferenceStore()::removePropertyChangeListener);

            return page;
        }
        return super.getAdapter(adapter);
    }

    /**
     * Reload, if the document model has been modified
     */
    public void reloadModifiedDocument(final AFPObjectNode documentRoot) {
        try {
            // Shown before the reload so the bar stays visible even if rebuilding from the
            // modified DOM fails, offering a revert from the file.
            this.showWarningBar();
            mAFPDocumentLoader.reloadFromModifiedDOM(documentRoot);
            mEditorInput.setDocumentLoader(mAFPDocumentLoader.getDocumentRoot(),
                    mAFPDocumentLoader.getPages());
            if (mAFPViewerPage != null) { // may not exist yet, if reload is for a new editor input
                mAFPViewerPage.setPages(mAFPDocumentLoader.getPages(),
                        mAFPDocumentLoader.getMainContext(), mAFPDocumentLoader.getDocumentRoot(),
                        mAFPDocumentLoader.getWrapperRoot());
                mAFPViewerPage.reload();
            }
        } catch (Exception e) {
            // Restore the document state in a presumably operating state
            mAFPViewerPage.cleanState();
            mAFPViewerPage.init(AFPViewerPlugin.getPreferences().isMeasureToolEnabled(), mAFPNodeSelectionListener);
            mMarkerCreator.handleDocumentError(Messages.getString("AFPViewer.ErrorLoadingAFPFile"), null, e); //$NON-NLS-$1
            AFPViewerPlugin.logError(this.getClass(), e.getMessage(), e);
        }
    }

    /**
     * Forwards selection to the outline page; listeners added before the outline exists are
     * buffered and moved to it in outlinePageCreated.
     */
    private class SelectionProvider implements ISelectionProvider {

        private ArrayList<ISelectionChangedListener> mListeners;

        /**
         * @see ISelectionProvider#setSelection(ISelection)
         */
        public void setSelection(ISelection selection) {
            if (mAFPOutlinePage != null) {
                mAFPOutlinePage.setSelection(selection);
            }
        }

        /**
         * @see ISelectionProvider#removeSelectionChangedListener(ISelectionChangedListener)
         */
        public void removeSelectionChangedListener(ISelectionChangedListener listener) {
            if (mAFPOutlinePage != null) {
                mAFPOutlinePage.removeSelectionChangedListener(listener);
            } else {
                ensureListeners().remove(listener);
            }
        }

        private ArrayList<ISelectionChangedListener> ensureListeners() {
            if (mListeners == null) {
                this.mListeners = new ArrayList<ISelectionChangedListener>();
            }
            return this.mListeners;
        }

        /**
         * @see ISelectionProvider#getSelection()
         */
        public ISelection getSelection() {
            // Null until the outline page exists.
            return mAFPOutlinePage == null ? null : mAFPOutlinePage.getSelection();
        }

        /**
         * @see ISelectionProvider#addSelectionChangedListener(ISelectionChangedListener)
         */
        public void addSelectionChangedListener(ISelectionChangedListener listener) {
            if (mAFPOutlinePage != null) {
                mAFPOutlinePage.addSelectionChangedListener(listener);
            } else {
                this.ensureListeners().add(listener);
            }
        }

        public void outlinePageCreated() {
            if (mListeners != null) {
                for (ISelectionChangedListener l : mListeners) {
                    mAFPOutlinePage.addSelectionChangedListener(l);
                }
                // After the hand-over, add and remove go straight to the outline page.
                this.mListeners = null;
            }
        }
    }

    @Override
    /**
     * goto marker in current document
     * Search in the AFP tree the corresponding node to the marker's location attribute. The searched node is selected
     * on the tree view of the Outline component.
     * @param marker a resource marker
     */
    public void gotoMarker(final IMarker marker) {
        AFPObjectNode afpNode = mEditorInput.getAFPRootNode();

        if (mAFPOutlinePage == null) {
            return;
        }

        // Expand the root node in the Outline view
        this.expandRootInOutlinePage();

        try {
            String location = (String) marker.getAttribute(IMarker.LOCATION);

            // Cut the string marker.getAttribute(IMarker.LOCATION) into elements
            // Ex marker.getAttribute(IMarker.LOCATION) = ROOT | [0]<BDT>'TABLE1' | [1]<BNG> | [0]<BDD>
            // splitted string = Array{ROOT, [0]<BDT>'TABLE1', [1]<BNG>, [0]<BDD>}
            String[] elements = location.split(" \\| ");

            // index counts every element including ROOT, so comparing it with elements.length - 1
            // identifies the last path element.
            int index = 0;

            // Look for the node referenced in the marker and select the corresponding node on the Outline tree view
            for (String element : elements) {
                // If it is the root node or the location is Unknown, then do nothing
                if (element.equals("ROOT") || element.equals("")) {
                    index++;
                    continue;
                }

                int begin = element.indexOf("[") + 1;
                int end = element.indexOf("]");

                if (end == -1) {
                    return;
                }

                // Ex element = [0]<BDT>'TABLE1' ; we only need the 0, so we trim the string located between [ and ]
                int childIndex = Integer.parseInt(element.substring(begin, end));

                // Get the structured field type. Ex: <BDT>
                String structuredField = element.substring(element.indexOf("<") + 1, element.indexOf(">"));

                if (afpNode.getChildren().size() <= childIndex) {
                    MessageDialog.openError(this.getSite().getShell(),
                            "Error when finding the node \"" + structuredField + "\" in the tree",
                            SFTypeAdapter.getAbbrev(afpNode.getTypeID()) +
                                    " node has not enough childern. Probably the tree structure has been changed. Please try running the AFP validation again.");
                    return;
                } else {
                    AFPNode childNode = afpNode.getChildren().get(childIndex);

                    // Check if the seeked node has the same structured field type as the node in the marker
                    if (!SFTypeAdapter.getAbbrev(childNode.getTypeID()).equals(structuredField)) {
                        MessageDialog.openError(this.getSite().getShell(),
                                "Error when finding the node \"" + structuredField + "\" in the tree",
                                SFTypeAdapter.getAbbrev(childNode.getParent().getTypeID()) +
                                        " node has not \"" + structuredField + "\" node in the correct position. Probably the tree structure has been changed. Please try running the AFP validation again.");
                        return;
                    }

                    // Only object nodes become the parent for the next element; for any other node
                    // the next element is looked up among the same parent's children.
                    if (childNode instanceof AFPObjectNode) {
                        afpNode = (AFPObjectNode) childNode;
                    }

                    // If it is the last node in the marker location, then select it
                    if (index == elements.length - 1) {
                        // Cause the selected node to be highlighted in the Outline view
                        Set<AFPViewerPage.AFPNodeWithPageNumber> selectNode = new HashSet<>(Arrays.asList(new AFPViewerPage.AFPNodeWithPageNumber[]{
                                new AFPViewerPage.AFPNodeWithPageNumber(childNode, null)
                        }));
                        mAFPOutlinePage.setTreeSelection(selectNode);
                    }

                }
                index++;
            }
        } catch (CoreException e) {
            AFPViewerPlugin.logError(AFPViewerEditor.class, "Error retrieving marker attribute \"location\"", e);
        }
    }

    /**
     * Expands the root node Outline view
     */
    private void expandRootInOutlinePage() {
        // Requires the outline page to exist and its tree to have at least one item.
        Control control = mAFPOutlinePage.getControl();
        if (control instanceof Tree) {
            Tree tree = (Tree) control;
            if (!tree.getItem(0).getExpanded()) {
                Event expansion = new Event();
                expansion.item = tree.getItem(0);
                // Fires Expand to the tree's listeners, such as a viewer that creates child items
                // on demand; this does not itself call setExpanded.
                tree.notifyListeners(SWT.Expand, expansion);
            }
        } else {
            throw new IllegalStateException("Corrupted code: Control of Outline page is not Tree");
        }
    }

    /**
     * Set only for IStorage inputs.
     */
    private File mTempFile;

    public AFPOutlinePage getAFPOutlinePage() {
        return mAFPOutlinePage;
    }

    public static String getPathField() {
        return CUSTOM_PATH_FIELD;
    }

    public static String getResourceField() {
        return CUSTOM_RESOURCE_FIELD;
    }


    /**
     * Refreshes the property sheet page when a preference shown in it changes.
     */
    private final class AFPViewerPropertySheetListener implements IPropertyChangeListener {
        private final PropertySheetPage mPropertySheetPage;

        private AFPViewerPropertySheetListener(PropertySheetPage propertySheetPage) {
            this.mPropertySheetPage = propertySheetPage;
        }

        @Override
        public void propertyChange(PropertyChangeEvent event) {
            // syncExec runs the refresh on the UI thread and blocks the caller until it finishes,
            // since preference events may arrive on another thread.
            Display.getDefault().syncExec(() -> {
                // we rely on set outline or default unit to occur only when changed
                switch (event.getProperty()) {
                    case "outlineCharset":
                    case "defaultUnit":
                    case "favoriteCharset":
                        // The page control may not be created yet or may already be disposed.
                        if (mPropertySheetPage.getControl() != null && !mPropertySheetPage.getControl().isDisposed()) {
                            mPropertySheetPage.refresh();
                        }
                    // All three keys fall through to this break after the refresh.
                    default:
                        break;
                }
            });
        }
    }

    private final Listener mAFPNodeSelectionListener = event -> {
        if (event.data instanceof AFPViewerPage.SelectedAFPNodes selectedAFPNodes && mAFPOutlinePage != null) {
            Set<AFPViewerPage.AFPNodeWithPageNumber> selectedNodes = selectedAFPNodes.getSelectedNodes();
            mAFPOutlinePage.setTreeSelection(selectedNodes);
            // If the canvas selection is not enabled and the outline shows the simple DOM, the
            // outline is switched so the selected nodes can appear in it.
            if (!mAFPViewerPage.isSelectionEnabled() && mAFPOutlinePage.isSimpleDom()) {
                mAFPOutlinePage.switchOutLine(true);
            }
            IStructuredSelection treeSelection = (IStructuredSelection) mAFPOutlinePage.getSelection();
            // Recording the outline's new selection lets mTreeSelectionListener skip it when the
            // selection provider reports it back for this editor, so the canvas is not scrolled to
            // what the user just clicked.
            mPrevSelection = treeSelection;
            mAFPViewerPage.getBoundingBoxPainter().ifPresent(painter -> painter.selectNodesFromOutline(treeSelection));
        }
    };
    public AFPViewerPage getViewerPage() {
        return mAFPViewerPage;
    }
}
