/*
 * Builds a multi-page selection dialog for a URI property that may also be bound to data nodes.
 * createPages always adds a workspace file page first. It then adds a data URI page and a data
 * content page only when the constructor flags enable them. The content page can receive a copy of
 * the node container with the current-user node appended. Switching pages refreshes the OK state.
 * computeResult wraps whatever the active page selected in a ResultData whose ResultType says
 * which of its fields is filled.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties;

import de.dorrevia.mtext.tonic.data.script.UserLoadPendingException;
import de.dorrevia.mtext.tonic.dom.part.ref.DataUri;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.AbstractDataNodeDialogObject;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectContainer;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectUtils;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.dialogs.AbstractSelectionStatusDialogPage;
import de.dorrevia.mtext.workbench.common.dialogs.IFileDialogFilter;
import de.dorrevia.mtext.workbench.common.dialogs.MultiPageSelectionStatusDialogAdapter;
import de.dorrevia.mtext.workbench.common.dialogs.WorkspaceFileDialogPage;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.core.resources.IFile;
import org.eclipse.swt.widgets.Shell;

/**
 * Multi-page dialog for selecting a workspace file, a data URI or data content. Meant to be used for editing uri
 * properties that may also be bound to data nodes.
 * 
 */
@SuppressWarnings("restriction")
public class WorkspaceFileOrDataUriDialog extends MultiPageSelectionStatusDialogAdapter {
    /**
     * Tells callers which ResultData getter holds the selection. URI uses getUri, getUriFile and
     * getUriFiles; DATA_URI uses getDataUri; DATA_CONTENT uses getDataContent.
     */
    public enum ResultType {
        /** A file URI has been selected. */
        URI,

        /** A data URI has been selected. */
        DATA_URI,

        /** A data content has been selected. */
        DATA_CONTENT
    }

    private IFileDialogFilter mFilter;
    private boolean mAllowRelativePath;
    private boolean mAllowDataContent;
    private boolean mAllowDataUri;
    private boolean mAllowUrl;

    /**
     * Package-visible and handed unchanged to the data URI page and the data content page in
     * createPages.
     */
    DataNodeDialogObjectContainer mNodeContainer;
    DataNodeDialogObjectFilter mDataNodeFilter;
    boolean mMultiSelect;

    private WorkspaceFileDialogPage mWorkspaceFileDialogPage;
    private DataUriSelectionDialogPage mDataNodePage;
    private DataNodeSelectionDialogPage mDataContentPage;
    /**
     * Applies to the file page only; mMultiSelect governs both data node pages.
     */
    private boolean mFileMultiSelect;
    /**
     * Passed to the file page and the data URI page, but not to the data content page.
     */
    private boolean mAllowEmpty;

    /**
     * Create a new instance.
     *
     * @param parent The parent Shell.
     * @param filter The file dialog filter to be used.
     * @param allowRelativePath {@code true} if the URI may contain relative paths.
     * @param nodeContainer The data node container.
     * @param dataNodeFilter The data node filter.
     * @param multiSelect {@code true} if multiple selection should be allowed, {@code false} otherwise.
     * @param dataContent {@code true} if a page for selecting data content shall be offered, otherwise
     *            {@code false}.
     * @param dataUri {@code true} if a page for selecting a data URI shall be offered, otherwise {@code false}.
     * @param allowUrl {@code true} if URLs are allowed on the file page.
     * @param fileMultiSelect {@code true} if multiple files may be selected on the file page.
     * @param allowEmpty {@code true} if an empty selection is allowed.
     */
    public WorkspaceFileOrDataUriDialog(Shell parent, IFileDialogFilter filter, boolean allowRelativePath,
            DataNodeDialogObjectContainer nodeContainer, DataNodeDialogObjectFilter dataNodeFilter,
            boolean multiSelect, boolean dataContent, boolean dataUri, boolean allowUrl, boolean fileMultiSelect,
            boolean allowEmpty) {
        super(parent);
        mFilter = filter;
        mAllowRelativePath = allowRelativePath;
        mAllowDataContent = dataContent;
        mAllowDataUri = dataUri;
        mAllowUrl = allowUrl;
        mNodeContainer = nodeContainer;
        mDataNodeFilter = dataNodeFilter;
        mMultiSelect = multiSelect;
        mFileMultiSelect = fileMultiSelect;
        mAllowEmpty = allowEmpty;
        setTitle(Messages.getString("WorkspaceFileOrDataUriDialog.TITLE")); // NON-NLS-1$
    }

    /**
     * Convenience form that always offers the data URI page and allows URLs, while turning off
     * file multi-selection and empty selections.
     */
    public WorkspaceFileOrDataUriDialog(Shell parent, IFileDialogFilter filter, boolean allowRelativePath,
            DataNodeDialogObjectContainer nodeContainer, DataNodeDialogObjectFilter dataNodeFilter,
            boolean multiSelect, boolean dataContent) {
        this(parent, filter, allowRelativePath, nodeContainer, dataNodeFilter, multiSelect, dataContent, true, true,
                false, false);
    }

    @Override
    protected void createPages() {
        // An anonymous subclass makes this file page prefer relative paths for models.
        mWorkspaceFileDialogPage = new WorkspaceFileDialogPage(this, mFilter, "", // $NON-NLS-1$
                false, mFileMultiSelect, mAllowUrl, false, mAllowEmpty) {
            @Override
            protected boolean preferRelativePathForModels() {
                return true;
            }
        };
        mWorkspaceFileDialogPage.setTitle(Messages.getString("WorkspaceFileOrDataUriDialog.PageFile.TITLE")); // NON-NLS-1$
        mWorkspaceFileDialogPage
                .setPageMessage(Messages.getString("WorkspaceFileOrDataUriDialog.PageFile.MESSAGE")); // NON-NLS-1$
        // The file page is added unconditionally and first, so it is present in every
        // configuration.
        addPage((AbstractSelectionStatusDialogPage)mWorkspaceFileDialogPage);
        if (mAllowDataUri) {
            // Built only when mAllowDataUri is set; otherwise mDataNodePage stays null and
            // getDataUriPage returns null.
            mDataNodePage = new DataUriSelectionDialogPage(this, null,
                    mNodeContainer, mDataNodeFilter, mMultiSelect, null, mAllowEmpty);
            mDataNodePage.setTitle(Messages.getString("WorkspaceFileOrDataUriDialog.PageDataUri.TITLE")); // NON-NLS-1$
            mDataNodePage
                    .setPageMessage(Messages.getString("WorkspaceFileOrDataUriDialog.PageDataUri.MESSAGE")); // NON-NLS-1$
            addPage(mDataNodePage);
        }
        if (mAllowDataContent) {
            // The content page may see one extra node beyond the data URI page, namely the current
            // user's object.
            DataNodeDialogObjectContainer dataContentNodeContainer = getDataContentNodeContainerObjects(mNodeContainer);
            mDataContentPage = new DataNodeSelectionDialogPage(this, null,
                    dataContentNodeContainer, mDataNodeFilter, mMultiSelect, null);
            mDataContentPage.setTitle(Messages.getString("WorkspaceFileOrDataUriDialog.PageDataContent.TITLE")); // NON-NLS-1$
            mDataContentPage.setPageMessage(
                    Messages.getString("WorkspaceFileOrDataUriDialog.PageDataContent.MESSAGE")); // NON-NLS-1$
            addPage(mDataContentPage);
        }
    }

    protected DataNodeDialogObjectContainer getDataContentNodeContainerObjects(
            DataNodeDialogObjectContainer nodeContainer) {
        try {
            // This lookup can throw UserLoadPendingException while user data is still loading.
            List<AbstractDataNodeDialogObject> currentUserDialogObjects = DataNodeDialogObjectUtils
                    .findCurrentUserDialogObjects();
            if ((currentUserDialogObjects != null) && (currentUserDialogObjects.size() > 0)) {
                // A new container is built from the given container's children plus only the first
                // current-user object. When the list is null or empty, the original container is
                // returned as it is.
                DataNodeDialogObjectContainer result = new DataNodeDialogObjectContainer(nodeContainer.getChildren());
                result.addChild(currentUserDialogObjects.get(0));
                return result;
            } else {
                return nodeContainer;
            }
        }

        catch (UserLoadPendingException e) {
            // The error is logged and the dialog falls back to the plain container, so the dialog
            // still opens without the user node.
            CommonPlugin.logError(getClass(), e.getMessage(), e);
            return nodeContainer;
        }
    }

    @Override
    protected void pageChange(int newPageIndex) {
        // Each page keeps its own selection, so the OK button must be re-evaluated against the
        // newly active page.
        getActiveDialogPage().updateOKStatus();
    }

    /**
     * Each factory fills only the fields that match its type and leaves the rest null. mUriFiles
     * is set separately and only for file-page results.
     */
    public static class ResultData {
        private ResultType mType;
        private String mUri;
        private IFile mUriFile;
        private DataUri mDataUri;
        private String mDataContent;
        private List<IFile> mUriFiles;

        protected ResultData(ResultType type, String uri, IFile uriFile, DataUri dataUri, String dataContent) {
            mType = type;
            mUri = uri;
            mUriFile = uriFile;
            mDataUri = dataUri;
            mDataContent = dataContent;
        }

        public static ResultData createURI(String uri) {
            return new ResultData(ResultType.URI, uri, null, null, null);
        }

        public static ResultData createURI(String uri, IFile uriFile) {
            return new ResultData(ResultType.URI, uri, uriFile, null, null);
        }

        public static ResultData createDataURI(DataUri dataUri) {
            return new ResultData(ResultType.DATA_URI, null, null, dataUri, null);
        }

        public static ResultData createDataContent(String dataContent) {
            return new ResultData(ResultType.DATA_CONTENT, null, null, null, dataContent);
        }

        public ResultType getType() {
            return mType;
        }

        public String getUri() {
            return mUri;
        }

        public DataUri getDataUri() {
            return mDataUri;
        }

        public IFile getUriFile() {
            return mUriFile;
        }

        public String getDataContent() {
            return mDataContent;
        }

        public List<IFile> getUriFiles() {
            return mUriFiles;
        }

        public void setUriFiles(List<IFile> uriFiles) {
            mUriFiles = uriFiles;
        }
    }

    public WorkspaceFileDialogPage getFilePage() {
        return mWorkspaceFileDialogPage;
    }

    public DataUriSelectionDialogPage getDataUriPage() {
        return mDataNodePage;
    }

    /**
     * Identifies the active page by comparing references against the stored pages, and returns
     * null if none of them matches.
     */
    private ResultData getActiveResultData() {
        if (getActiveDialogPage() == mWorkspaceFileDialogPage) {
            IFile uriFile = (IFile)mWorkspaceFileDialogPage.getFirstResult();
            String resourceName;
            // When a workspace file is selected, its name comes from the page and respects
            // mAllowRelativePath. Otherwise the text typed into the file field is used as the URI.
            if (uriFile != null) {
                resourceName = mWorkspaceFileDialogPage.getResourceFileName(mAllowRelativePath);
            } else {
                resourceName = mWorkspaceFileDialogPage.getFileText();
            }
            ResultData resultData = ResultData.createURI(resourceName, uriFile);
            Object[] allResults = mWorkspaceFileDialogPage.getResult();
            // Entries that are not IFile are skipped. For example, a result of two files yields a
            // two-element list, while getUri still reflects only the first file. With no results,
            // getUriFiles stays null.
            if (allResults != null && allResults.length > 0) {
                List<IFile> results = new ArrayList<>();
                Stream.of(allResults).forEach(r -> {
                    if (r instanceof IFile) {
                        results.add((IFile)r);
                    }
                });
                resultData.setUriFiles(results);
            }
            return resultData;
        } else if (getActiveDialogPage() == mDataNodePage) {
            DataUri dataUri = mDataNodePage.getDialogResult();
            return ResultData.createDataURI(dataUri);
        } else if (getActiveDialogPage() == mDataContentPage) {
            String dataContent = mDataContentPage.getDialogResult();
            return ResultData.createDataContent(dataContent);
        }
        return null;
    }

    @Override
    protected void computeResult() {
        // The base computation runs first; the active page's ResultData, which may be null, is
        // then stored as the computed result.
        super.computeResult();
        ResultData activeResultData = getActiveResultData();
        setComputedResult(activeResultData);
    }
}
