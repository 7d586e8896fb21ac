package de.dorrevia.mtext.workbench.testuser;

import de.dorrevia.mtext.clientserver.userprops.UserProperty;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.internalapi.activation.MTextUser;
import de.dorrevia.mtext.internalapi.activation.MUserObject;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.editor.IRefreshableEditor;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.activation.IActiveServerDescriptorListener;
import de.dorrevia.mtext.workbench.controlcenter.activation.ServerDescriptor;
import de.dorrevia.mtext.workbench.controlcenter.api.IServerDescriptor;
import de.dorrevia.mtext.workbench.controlcenter.user.IUserChangeListener;
import de.dorrevia.mtext.workbench.controlcenter.user.MUserOperationHandler;
import de.dorrevia.mtext.workbench.testuser.cache.ITestUserInformationChangeListener;
import de.dorrevia.mtext.workbench.testuser.cache.TestUserInformation;
import de.dorrevia.mtext.workbench.testuser.cache.TestUserInformationList;
import de.dorrevia.mtext.workbench.testuser.model.TestUser;
import de.dorrevia.mtext.workbench.testuser.model.TestUserList;
import de.dorrevia.mtext.workbench.testuser.model.TestUserStorage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Synchronization / update operations between the currently known MText-Users and the defined test user list.
 * The test user list contains objects for all test users known within the current workbench.
 */
public class TestUserHandler
{
    private final ActiveServerDescriptorListener mActiveServerDescriptorListener;
    /**
     * the current server's descriptor
     */
    public IServerDescriptor mCurrentServerDescriptor;
    private final ResourceChangeListener mResourceChangeListener;
    /**
     * listeners for test user changes. Used to update the listening views.
     */
    private ArrayList<ITestUserChangeListener> mTestUserChangeListeners = new ArrayList<>();
    /**
     * cache for the detail information about the test users. This information can be used in dialogs to provide
     * information about a certain user.
     */
    private TestUserInformationList mTestUserInformationList = new TestUserInformationList();
    /**
     * the test users
     */
    private TestUserList mTestUserList;
    /**
     * Set only by the information cache listener. userSaved and doAfterServerConnect reset it at
     * their start and check it at their end to trigger further updates.
     */
    private boolean mUserChanged;
    private final UserChangeListener mUserChangeListener;
    /**
     * flag to indicate an internal update of the test user list. While set, a reload keeps the list in memory.
     */
    private boolean mInternalUpdate = false;
    
    /**
     * Never vetoes a descriptor change; it only records the active descriptor and re-synchronizes
     * on update.
     */
    private class ActiveServerDescriptorListener implements IActiveServerDescriptorListener
    {
        @Override
        public boolean allowDescriptorChange(final IServerDescriptor activeServerDescriptor, boolean connect)
        {
            return true;
        }
        
        @Override
        public void activeDescriptorChanged(final IServerDescriptor aDescriptor)
        {
            // doAfterServerConnect and userSaved dereference this field, so a descriptor change
            // must arrive before either runs.
            mCurrentServerDescriptor = aDescriptor;
        }
        
        public void activeDescriptorUpdated(final IServerDescriptor aDescriptor)
        {
            // Only a descriptor with an MText triggers the synchronization, which looks users up
            // on the server.
            if (aDescriptor != null && aDescriptor.getMText() != null)
                doAfterServerConnect();
        }
    }
    
    private class ResourceChangeListener implements IResourceChangeListener
    {
        /**
         * Built once in the instance initializer and reused for every change event.
         */
        private final IResourceDeltaVisitor mDeltaVisitor;
        
        {
            mDeltaVisitor = createDeltaVisitor();
        }
        
        private IResourceDeltaVisitor createDeltaVisitor()
        {
            return new IResourceDeltaVisitor()
            {
                public boolean visit(final IResourceDelta aDelta) throws CoreException
                {
                    final IResource resource = aDelta.getResource();
                    final int kind = aDelta.getKind();
                    final int flags = aDelta.getFlags();
                    
                    // a moved server descriptor changes the server ID of its test users.
                    if (resource instanceof IFile)
                    {
                        IFile iFile = (IFile) resource;
                        WorkbenchResourceType workbenchResourceType = WorkbenchResourceType.getResourceType(iFile);
                        // Only a removal whose flags are exactly MOVED_TO counts as a move; a
                        // removal with any other flag bit is ignored here.
                        if (workbenchResourceType == WorkbenchResourceType.SERVER_DESCRIPTOR &&
                            kind == IResourceDelta.REMOVED &&
                            flags == IResourceDelta.MOVED_TO)
                        {
                            // Runs as a workspace job because the workspace cannot be modified
                            // while resource change listeners are notified, and storing the list
                            // writes the configuration file.
                            WorkspaceJob processEntryJob = new WorkspaceJob(
                                Messages.getString("TestUserHandler.UPDATING_TEST_USERS"))
                            {
                                @Override
                                public IStatus runInWorkspace(final IProgressMonitor aMonitor) throws CoreException
                                {
                                    try
                                    {
                                        // Server IDs are the descriptors' full paths, so test
                                        // users of the old path are switched to the moved-to path.
                                        updateDescriptorFile(iFile.getFullPath(), aDelta.getMovedToPath());
                                        return Status.OK_STATUS;
                                    }
                                    catch (Exception e)
                                    {
                                        CommonPlugin.logError(getClass(), e.getLocalizedMessage(), e);
                                        // Errors are logged and the job ends as cancelled.
                                        return Status.CANCEL_STATUS;
                                    }
                                }
                            };
                            processEntryJob.schedule();
                            return false;
                        }
                    }
                    
                    if (resource instanceof IFile && WorkspaceResourceUtils.isResourceContentChange(kind, flags))
                    {
                        IFile file = (IFile) resource;
                        // Only this exact workspace path, in portable form and compared
                        // case-sensitively, counts as the test user file.
                        if (file.getFullPath().toPortableString().equals("/Configuration/TestUsers.xml"))
                        {
                            // A reload while mInternalUpdate is set keeps the in-memory list and
                            // only notifies the listeners.
                            reloadTestUsers();
                            return false;
                        }
                    }
                    
                    // Returning true descends into folders so nested files are visited.
                    return true;
                }
            };
        }
        
        public void resourceChanged(final IResourceChangeEvent aEvent)
        {
            final IResourceDelta delta = aEvent.getDelta();
            // Some events, such as PRE_CLOSE or PRE_DELETE, carry no delta.
            if (delta != null)
                try
                {
                    delta.accept(mDeltaVisitor);
                }
                catch (CoreException e)
                {
                    // A failing visit only stops the traversal of this event; later events are
                    // still handled.
                    ControlCenterPlugin.logError(getClass(), "Resource change listener failed.", e);
                }
        }
    }
    
    /**
     * update the model if some other part changes relevant test user information
     */
    private class TestUserInformationChangeListener implements ITestUserInformationChangeListener
    {
        @Override
        public void testUserInformationChanged(final TestUserInformation aInfo)
        {
            // Only sets a flag; userSaved and doAfterServerConnect react to it after their own
            // cache updates.
            mUserChanged = true;
        }
    }
    
    private class UserChangeListener implements IUserChangeListener
    {
        @Override
        public void userObjectsRefreshed()
        {
            // nothing to do
        }
        
        @Override
        public void userSaved(final MUserObject aUser, final Object aSavePara)
        {
            boolean testUserUpdated = false;
            
            try
            {
                // Reset before the cache update so only changes caused by this save are seen.
                mUserChanged = false;
                if (aUser instanceof MTextUser) {
                    MTextUser mTextUser = (MTextUser) aUser;
                    // The lookup uses the current server's ID together with the GUID, so a save
                    // only touches the test user of the connected server.
                    TestUser testUser = mTestUserList.get(mCurrentServerDescriptor.getResourceName(), mTextUser.getGuid());
                    if (testUser != null) {
                        // Refreshing the cache may set mUserChanged through the information change
                        // listener.
                        mTestUserInformationList.updateOrCreateCachedData(testUser, mCurrentServerDescriptor);
                        if (synchronizeTestUser(mTextUser, testUser)) {
                            testUserUpdated = true;
                            updateTestUser(testUser);
                        }
                    }
                }
                if (testUserUpdated)
                    storeUserList();
                // Roles may have changed even when no test user did, so the proposals are always
                // refreshed.
                updateRolesUsersProposals();
                if (mUserChanged)
                    updateCurrentUserProposal();
            }
            catch (final RuntimeException rte)
            {
                // Runtime errors are shown to the user instead of propagating to the notifier of
                // the save.
                CommonPlugin.errorMessage(getClass(), null,
                    Messages.getString("TestUserHandler.ERROR_TESTUSERS_STORE"),
                    String.format("%s: %s", new Object[]{rte.getClass().getName(), rte.getLocalizedMessage()}), rte);
            }
        }
        
        @Override
        public int getPriority()
        {
            return 0;
        }
    }
    
    // ---------------------------------- directly available functionality ----------------------------------------
    
    public TestUserHandler()
    {
        mUserChangeListener = new UserChangeListener();
        mActiveServerDescriptorListener = new ActiveServerDescriptorListener();
        mResourceChangeListener = new ResourceChangeListener();
        
        // If loading fails the error is only logged and mTestUserList stays null.
        reloadTestUsers();
        ResourcesPlugin.getWorkspace().addResourceChangeListener(mResourceChangeListener);
        
        // This listener is the only place that sets mUserChanged.
        mTestUserInformationList.addTestUserInformationChangeListener(new TestUserInformationChangeListener());
    }
    
    /**
     * add the user with the details as test user
     * @param aLoginId  login ID of the user
     * @param aGuid     GUID of the user
     * @param aPresentationName presentation name of the user
     * @param aServerId ID of the related server
     * @return true if the user was added
     */
    public boolean addTestUser(String aLoginId, String aGuid, String aPresentationName,
                               String aServerId)
    {
        // When addItem reports false, nothing is cached, stored or notified.
        boolean added = mTestUserList.addItem(aLoginId, aPresentationName, aGuid, aServerId);
        if (added)
        {
            List<TestUser> currentTestUsers = mTestUserList.getItems();
            // With no current user yet, the first entry becomes current and setCurrentTestUser
            // caches and stores. Otherwise the last entry, taken as the new one, is cached and the
            // list stored here.
            if (mTestUserList.getCurrentUser() == null)
                setCurrentTestUser(currentTestUsers.get(0));
            else
            {
                mTestUserInformationList.updateOrCreateCachedData(
                    currentTestUsers.get(currentTestUsers.size() - 1), mCurrentServerDescriptor);
                storeUserList();
            }
            updateRolesUsersProposals();
            refreshEditors();
        }
        return added;
    }
    
    /**
     * register a change listener for the test users
     *
     * @param aUserChangeListener used to be notified of changes to the user list
     */
    public void addTestUserChangeListener(final ITestUserChangeListener aUserChangeListener)
    {
        mTestUserChangeListeners.add(aUserChangeListener);
    }
    
    /**
     * do all relevant operations right after the server connection for the test users, e.g. check validity
     * of users etc.
     *
     */
    public void doAfterServerConnect()
    {
        mUserChanged = false;
        
        // can only be processed if the test users are relevant for the current server.
        boolean testUserUpdated = false;
        
        List<TestUser> currentTestUsers = mTestUserList.getItems();
        // Walking from the end keeps the loop valid if removeTestUser removes entries from this
        // same list.
        for (int i = currentTestUsers.size() - 1; i >= 0 ; --i)
        {
            final TestUser user = currentTestUsers.get(i);
            // Users of other servers cannot be checked without their connection and are left
            // unchanged.
            if (!user.getServerId().equals(mCurrentServerDescriptor.getResourceName()))
                continue;
            
            MUserOperationHandler userOperationHandler =
                ControlCenterPlugin.getDefault().getMUserOperations().getCurrentMUserOperationHandler();
            final MTextUser textUser = userOperationHandler.getMUserHelper().getUserByGUID(user.getGUID());
            if (textUser == null)
            {
                // test user does not exist any longer. remove the reference from the list.
                removeTestUser(user.getGUID(), user.getServerId());
                testUserUpdated = true;
            }
            else
            {
                mTestUserInformationList.updateOrCreateCachedData(user, mCurrentServerDescriptor);
                
                if (synchronizeTestUser(textUser, user))
                    testUserUpdated = true;
            }
        }
        
        // One store and one null notification cover all users changed in the loop; removals have
        // already stored.
        if (testUserUpdated)
        {
            storeUserList();
            updateTestUser(null);
        }
        
        // Cache changes alone still need a view update, but no second notification if one was
        // already sent.
        if (mUserChanged && !testUserUpdated)
            updateTestUser(null);
        updateRolesUsersProposals();
        // the editors might use other test users then before now. Refresh the formatted editors
        refreshEditors();
        updateCurrentUserProposal();
    }
    
    /**
     * get a listener for changes to the active descriptor. Used in the plugin, if this class is instanciated to
     * listen to changes.
     *
     * @return the listener to be registered at the descriptor registry
     */
    public ActiveServerDescriptorListener getActiveServerDescriptorListener()
    {
        return mActiveServerDescriptorListener;
    }
    
    /**
     * Return the ServerDescriptor for the given resource name, e.g. the splice's ID.
     *
     * @return the ServerDescriptor; null if none found for the given resource name.
     */
    public ServerDescriptor getServerDescriptor(final String id)
    {
        // Linear search matching the resource name exactly; a null or unknown id finds nothing.
        ArrayList<ServerDescriptor> allServerDescriptors =
            ControlCenterPlugin.getDefault().getServerDescriptorRegistry().getDescriptors();
        ServerDescriptor serverDescriptor;
        for (Iterator iterator2 = allServerDescriptors.iterator(); iterator2.hasNext();)
        {
            serverDescriptor = (ServerDescriptor) iterator2.next();
            if (serverDescriptor.getResourceName().equals(id))
                return serverDescriptor;
        }
        return null;
    }
    
    /**
     * get the user friendly name (the splice's name, not the server ID) for the given server ID.
     * @param id ID of the server
     * @return  the name of the server for user friendly presentation; the server ID if none is found.
     */
    public String getServerName(final String id)
    {
        ServerDescriptor descriptor = getServerDescriptor(id);        
        if (descriptor != null)
            return descriptor.getName();
        // Falls back to the raw ID so a test user of an unknown descriptor still shows something.
        return id;
    }

    /**
     * get the cache for detailed test user information
     *
     * @return the internally used cache for test user details
     */
    public TestUserInformationList getTestUserInformationList()
    {
        return mTestUserInformationList;
    }
    
    public TestUserList getTestUserList()
    {
        return mTestUserList;
    }
    
    public UserChangeListener getUserChangeListener()
    {
        return mUserChangeListener;
    }
    
    /**
     * Let the test user provider evaluate the current test user again.
     */
    public void updateCurrentUserProposal()
    {
        final DocumentUserInformationProvider docUserProvider = TestUserPlugin.getDefault().getTestUserProvider();
        // getCurrent is called only for its side effect; the result is not used.
        if (docUserProvider != null)
            docUserProvider.getCurrent();
    }

    /**
     * refresh all opened formatted editors. Used for new values within the format context, e.g. if a new test user is
     * specified.
     */
    public void refreshEditors()
    {
        // get all opened editors and update the formatted ones.
        for (final IWorkbenchWindow workbenchWindow : PlatformUI.getWorkbench().getWorkbenchWindows())
            for (final IWorkbenchPage workbenchPage : workbenchWindow.getPages())
                for (final IEditorReference editorReference : workbenchPage.getEditorReferences())
                {
                    // Passing false leaves editors that are not yet restored alone instead of
                    // instantiating them for a refresh.
                    final IEditorPart editorPart = editorReference.getEditor(false);
                    if (editorPart instanceof IRefreshableEditor)
                        ((IRefreshableEditor) editorPart).refresh();
                }
    }
    
    /**
     * load the whole test user list from the resource. Set a fresh instance of the user list.
     */
    protected void reloadTestUsers()
    {
        try
        {
            // During storeUserList the in-memory list is the source of the file, so it is kept;
            // listeners are still notified.
            if (!mInternalUpdate)
                mTestUserList = TestUserStorage.loadUserList();
            // Listeners are views, and a reload can come from the resource change thread, so they
            // are notified later on the UI thread.
            Display.getDefault().asyncExec(new Runnable()
            {
                @Override
                public void run()
                {
                    // all test users have changed.
                    for (ITestUserChangeListener listener : mTestUserChangeListeners)
                        listener.testUsersReloaded();
                }
            });
        }
        catch (CoreException e)
        {
            // On failure the previous list stays in place and the listeners are not notified.
            CommonPlugin.logError(getClass(),
                Messages.format("TestUserHandler.ERROR_TESTUSERS_LOAD", e.getLocalizedMessage()), e);
        }
    }
    
    /**
     * remove the user from the test user list.
     * @param aGuid     GUID of the user
     * @param aServerId ID of the related server
     * @return true if the user was removed
     */
    public boolean removeTestUser(final String aGuid, final String aServerId)
    {
        // if this is the current user remove it there.
        TestUser tmpCurrentUser = mTestUserList.getCurrentUser();
        boolean removed = mTestUserList.removeItem(aGuid, aServerId);
        if (removed)
        {
            storeUserList();
            // remove the assigned details on the test user
            mTestUserInformationList.removeCachedData(new TestUser("", aGuid, "", aServerId));

            // Compares against the current user from before the removal. setCurrentTestUser then
            // uses whatever the list now reports as current, possibly null.
            if (tmpCurrentUser != null && Objects.equals(tmpCurrentUser.getGUID(), aGuid) &&
                Objects.equals(tmpCurrentUser.getServerId(), aServerId))
                setCurrentTestUser(mTestUserList.getCurrentUser());
            updateRolesUsersProposals();
            refreshEditors();
        }
        return removed;
    }

    /**
     * remove a change listener for the test users
     *
     * @param aUserChangeListener used to be notified of changes to the user list
     */
    public void removeTestUserChangeListener(final ITestUserChangeListener aUserChangeListener)
    {
        mTestUserChangeListeners.remove(aUserChangeListener);
    }
    
    /**
     * set the current test user
     *
     * @param aTestUser the user to be used as the current test user
     */
    public void setCurrentTestUser(final TestUser aTestUser)
    {
        // A null user clears the current user and skips the cache update, but the list is still
        // stored and editors refreshed.
        mTestUserList.setCurrentUser(aTestUser);
        if (aTestUser != null)
        {
            // Looked up by the user's own server ID, not the active one; may be null for an
            // unknown server.
            ServerDescriptor serverDescriptor = getServerDescriptor(aTestUser.getServerId());
            mTestUserInformationList.updateOrCreateCachedData(aTestUser, serverDescriptor);
        }
        storeUserList();
        updateCurrentUserProposal();
        // the users data within the format context might have changed.
        refreshEditors();

    }
    
    /**
     * store the current user list as configuration file.
     */
    private void storeUserList()
    {
        try
        {
            try
            {
                // The flag is set only for the write itself; finally resets it even when storing
                // fails.
                mInternalUpdate = true;
                TestUserStorage.storeUserList(mTestUserList);
            }
            finally
            {
                mInternalUpdate = false;
            }
        }
        catch (CoreException e)
        {
            // Store errors are only logged, so the list in memory and the file may then differ.
            CommonPlugin.logError(getClass(),
                Messages.format("TestUserHandler.ERROR_TESTUSERS_STORE", e.getLocalizedMessage()), e);
        }
    }
    
    /**
     * synchronize the test user information with the MText information. Synchronization is only possible for the
     * current MText. Other informations cannot be synchronized as the MText is not connected. However, this does
     * not matter as the GUID is used as unique reference.
     * @param textUser the MText user
     * @param testUser the test user information
     *
     * @return <code>true</code> if the information has been changed
     */
    private boolean synchronizeTestUser(MTextUser textUser, TestUser testUser)
    {
        boolean testUserUpdated = false;
        
        // Without an MText user or a login ID nothing is compared or changed.
        if (textUser == null) return false;
        // check if the current information has changed
        String loginId = (String) textUser.getUserProperties().getProperty(UserProperty.LOGINID, null);
        if (loginId == null) return false;
        // Compared case-insensitively, so a difference only in case is not written back.
        if (!loginId.equalsIgnoreCase(testUser.getLoginId()) || 
            !textUser.getPresentationName().equalsIgnoreCase(testUser.getPresentationName()))
        {
            testUser.setLoginId(loginId);
            testUser.setPresentationName(textUser.getPresentationName());
            testUserUpdated = true;
        }

        return testUserUpdated;
    }
    
    /**
     * the given server descriptor has been moved/renamed within the workspace. Use the new descriptor name as new
     * ID for the related test user(s).
     *
     * @param aFullPath    /path/to/old/descriptor.splicelist
     * @param aMovedToPath /path/to/new/descriptor.splicelist
     */
    protected void updateDescriptorFile(final IPath aFullPath, final IPath aMovedToPath)
    {
        // Example: after moving /p/a.splicelist to /p/b.splicelist, every test user with server ID
        // /p/a.splicelist gets /p/b.splicelist.
        final String fullPath = aFullPath.toPortableString();
        for (TestUser user : mTestUserList.getItems())
        {
            if (user.getServerId().equals(fullPath))
            {
                user.setServerId(aMovedToPath.toPortableString());
                storeUserList();
            }
        }
        storeUserList();
    }

    /**
     * notify all listeners that a test user has been updated.
     *
     * @param aUser the user that has been updated, maybe <code>null</code>
     */
    protected void updateTestUser(final TestUser aUser)
    {
        // Listeners are notified on the caller's thread, unlike testUsersReloaded, which is posted
        // to the UI thread.
        for (ITestUserChangeListener listener : mTestUserChangeListeners)
            listener.testUserUpdated(aUser);
    }
    
    /**
     * notify all listeners that the test users and roles has been updated.
     */
    protected void updateRolesUsersProposals()
    {
        // Also notified on the caller's thread.
        for (ITestUserChangeListener listener : mTestUserChangeListeners)
            listener.updateRolesUsersProposals();
    }
}
