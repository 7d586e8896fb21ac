/*
 * Keeps a searchable index of descriptions from chosen workbench file types, held in one
 * workspace-wide instance backed by LuceneStorage. Building the instance opens the storage and
 * then registers a resource change listener, so from then on changed and added files are written
 * into the storage and removed files are taken out of it. attemptRefresh schedules a background
 * job that walks all open projects and adds every matching file, but only when the storage reports
 * itself as new. findDescription hands queries straight to the storage, and INDEXED_FILE_TYPES
 * decides which files both the full walk and the listener pick up.
 */
package de.dorrevia.mtext.workbench.common.property.descriptionindex;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class DescriptionIndex
{

    /**
     * Created lazily and written only inside the synchronized block in init().
     */
    private static DescriptionIndex mInstance = null;

    /**
     * Filled once by the static block below; refresh() and getAffectedFiles both check it, so
     * adding a type here widens both the full walk and the incremental updates.
     */
    private static final HashSet<WorkbenchResourceType> INDEXED_FILE_TYPES = new HashSet<WorkbenchResourceType>();
    static
    {
        // những loại file sẽ được đánh chỉ mục description
        INDEXED_FILE_TYPES.add(WorkbenchResourceType.PROJECT_CONFIGURATION);
        INDEXED_FILE_TYPES.add(WorkbenchResourceType.DOCUMENT);
        INDEXED_FILE_TYPES.add(WorkbenchResourceType.DOCUMENT_CONTAINER);
        INDEXED_FILE_TYPES.add(WorkbenchResourceType.MODEL);
        INDEXED_FILE_TYPES.add(WorkbenchResourceType.DOCUMENT_DATA_BINDING);
    }

    private LuceneStorage mLuceneStorage;
    private DescriptionChangeListener mChangeListener;

    /**
     * Holds the class lock, so concurrent first calls build only one instance and register only
     * one listener; later calls do nothing. If the constructor throws IllegalStateException,
     * mInstance stays null and the next call tries again.
     */
    public static void init()
    {
        synchronized (DescriptionIndex.class)
        {
            if (mInstance == null)
            {
                mInstance = new DescriptionIndex();
            }
        }
    }

    /**
     * Calls init() every time, so callers need not call init first, at the cost of taking the
     * class lock on each call.
     */
    public static DescriptionIndex getInstance()
    {
        init();
        return mInstance;
    }

    /**
     * The storage is opened before the listener is registered, so no change event can reach the
     * visitor while the storage is missing; on IOException the error is logged and rethrown and no
     * listener is added.
     */
    private DescriptionIndex()
    {

        try
        {
            mLuceneStorage = new LuceneStorage();
        }
        catch (IOException except)
        {
            CommonPlugin.logError(getClass(), "Error initializing description index. " + except.getLocalizedMessage(), except);
            throw new IllegalStateException("Error initializing description index.", except);
        }

        // Đăng ký để nhận thông báo thay đổi tài nguyên
        mChangeListener = new DescriptionChangeListener();
        ResourcesPlugin.getWorkspace().addResourceChangeListener(mChangeListener);
    }

    /**
     * Only a new, empty storage starts the full walk; an existing index is left to the listener.
     * The job runs in the background, so this returns before indexing is done.
     */
    public void attemptRefresh()
    {
        if (mLuceneStorage.isNew())
        {
            Job job = new RefreshJob();
            job.schedule();
        }
    }

    /**
     * On IOException from the storage, the exception reaches the caller unchanged.
     */
    public List<LuceneStorage.DescriptionSearchResult> findDescription(String description, boolean caseSensitive, boolean wholeWords,
            Set<DescriptionSearchType> searchFor) throws IOException
    {
        return mLuceneStorage.findDescription(description, caseSensitive, wholeWords, searchFor);
    }

    /**
     * <p>
     * Job hướng dẫn việc tạo mới hoặc refresh chỉ mục description.<br>
     * Sẽ duyệt qua tất cả project đang mở và những file nguồn chứa description của chúng
     * </p>
     */
    private class RefreshJob extends Job
    {

        public RefreshJob()
        {
            super(Messages.getString("DescriptionIndex.Creating_description_index")); //$NON-NLS-1$
        }

        @Override
        protected IStatus run(IProgressMonitor monitor)
        {
            try
            {
                IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
                IProject[] wsProjects = root.getProjects();
                // One unit per project plus one for the final step, so three projects give four
                // units; closed projects still use up their unit.
                monitor.beginTask(Messages.getString("DescriptionIndex.Indexing_descriptions"), wsProjects.length + 1);
                for (IProject project : wsProjects)
                {
                    monitor.subTask(project.getName());
                    if (project.isOpen())
                    {
                        // A fresh map for each project, so each project's files go to the storage
                        // as one batch before the next project is walked.
                        HashMap<IFile, WorkbenchResourceType> filesToIndex = new HashMap<IFile, WorkbenchResourceType>();
                        refresh(project, filesToIndex);
                        mLuceneStorage.addDescriptionFiles(filesToIndex);
                    }
                    monitor.worked(1);
                }
                // The last unit only reports progress; no call is made on the storage here.
                monitor.subTask(Messages.getString("DescriptionIndex.Optimizing_index"));
                monitor.worked(1);
            }
            catch (CoreException except)
            {
                // A CoreException from any project ends the job; files from projects already added
                // stay in the storage, and CANCEL_STATUS is returned instead of an error status.
                CommonPlugin.logError(getClass(), "Refresh of description index failed. " + except.getLocalizedMessage(), except);
                return Status.CANCEL_STATUS;
            }
            return Status.OK_STATUS;
        }
    }

    /**
     * <p>
     * Thu thập tất cả file chứa description bên dưới container đã cho.<br>
     * Sẽ chèn các file tìm thấy vào trong filesToIndex để sau này dùng đến.
     * </p>
     * 
     * @param container
     *            container đang được duyệt.
     * @param filesToIndex
     *            map các file được tìm thấy<br>
     *            key: file, value: loại tài nguyên workbench
     * @throws CoreException
     *             khi có lỗi trong khi truy cập tài nguyên.
     */
    private void refresh(IContainer container, HashMap<IFile, WorkbenchResourceType> filesToIndex) throws CoreException
    {
        // Recursion goes as deep as the folder nesting; members() throws CoreException for a
        // container it cannot read, which ends the whole walk.
        IResource[] resources = container.members();
        for (int iLoop = 0; iLoop < resources.length; iLoop++)
        {
            IResource resource = resources[iLoop];
            if (resource instanceof IContainer)
            {
                refresh((IContainer) resource, filesToIndex);
            }
            else if (resource instanceof IFile)
            {
                WorkbenchResourceType type = WorkbenchResourceType.getResourceType((IFile) resource);
                if (INDEXED_FILE_TYPES.contains(type))
                {
                    filesToIndex.put((IFile) resource, type);
                }
            }
        }
    }

    /**
     * <p>
     * Lắng nghe thay đổi tài nguyên (workspace) và cập nhật chỉ mục description của workbench.
     * </p>
     */
    private class DescriptionChangeListener implements IResourceChangeListener
    {

        /**
         * A single visitor is reused for every event; it keeps no state between visits.
         */
        private DescriptionDeltaVisitor mVisitor;

        public DescriptionChangeListener()
        {
            mVisitor = new DescriptionDeltaVisitor();
        }

        @Override
        public void resourceChanged(IResourceChangeEvent event)
        {
            // getDelta can be null, for example for pre-close or pre-delete events, and then there
            // is nothing to index.
            IResourceDelta delta = event.getDelta();
            if (delta != null)
            {
                try
                {
                    delta.accept(mVisitor);
                }
                catch (CoreException except)
                {
                    // Failures are logged and dropped, so one bad delta does not stop later events
                    // from being handled.
                    CommonPlugin.logError(getClass(), "Error processing resource change envent.", except); //$NON-NLS-1$
                }
            }
        }

        /**
         * <p>
         * Delta visitor tìm tất cả thay đổi có ảnh hưởng đến chỉ mục description.
         * </p>
         */
        private class DescriptionDeltaVisitor implements IResourceDeltaVisitor
        {

            /**
             * Looks only at the direct children of this delta with the given kind; deeper files
             * are handled later when visit is called on their own parent folder. A child is kept
             * only if isResourceContentChange accepts the kind and flags, it is a file, and its
             * type is indexed.
             */
            private Map<IFile, WorkbenchResourceType> getAffectedFiles(IResourceDelta delta, int changeKind)
            {
                IResourceDelta[] deltas = delta.getAffectedChildren(changeKind);
                Map<IFile, WorkbenchResourceType> fileMap = new HashMap<IFile, WorkbenchResourceType>(deltas.length);
                for (int iLoop = 0; iLoop < deltas.length; iLoop++)
                {
                    IResource res = deltas[iLoop].getResource();
                    if ((WorkspaceResourceUtils.isResourceContentChange(changeKind, deltas[iLoop].getFlags())) && (res instanceof IFile))
                    {
                        IFile file = (IFile) res;
                        WorkbenchResourceType descriptionType = WorkbenchResourceType.getResourceType(file);
                        if (INDEXED_FILE_TYPES.contains(descriptionType))
                        {
                            fileMap.put(file, descriptionType);
                        }
                    }
                }
                return fileMap;
            }

            /**
             * Because each node looks at its children, every file is handled once, from its
             * parent's visit. Changed and added files both go through addDescriptionFiles, and
             * removed files go through removeDescriptionFiles; empty maps make no storage call.
             */
            @Override
            public boolean visit(IResourceDelta delta) throws CoreException
            {
                // thu thập tất cả file chứa description bị tác động
                Map<IFile, WorkbenchResourceType> changedFiles = getAffectedFiles(delta, IResourceDelta.CHANGED);
                Map<IFile, WorkbenchResourceType> addedFiles = getAffectedFiles(delta, IResourceDelta.ADDED);
                Map<IFile, WorkbenchResourceType> removedFiles = getAffectedFiles(delta, IResourceDelta.REMOVED);

                if (changedFiles.size() > 0)
                {
                    mLuceneStorage.addDescriptionFiles(changedFiles);
                }
                if (addedFiles.size() > 0)
                {
                    mLuceneStorage.addDescriptionFiles(addedFiles);
                }
                if (removedFiles.size() > 0)
                {
                    mLuceneStorage.removeDescriptionFiles(removedFiles);
                }
                // Returning true lets the delta walk go on into the children, which is how nested
                // folders are reached.
                return true;
            }

        }

    }

}
