/*
 * Builds the editable tree model of one Git repository entry, either from an existing
 * GitRepository DTO or from just a new id, with one nested subclass per host type. Each subclass
 * adds a single host-specific string leaf. The user-info, authentication and permission fields are
 * each linked to the matching field of the parent GitHostTreeItem. The static from factories
 * choose the subclass from the host type. export() turns the current leaf values back into a DTO
 * and, as a side effect, sets mExportable, so isExportable() only reflects the state after the
 * most recent export call.
 */
package de.dorrevia.mtext.workbench.common.views.vcsconfig.model;

import de.dorrevia.mtext.contenthubsupport.vcsconfig.VCSConfigVariableResolver;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitAuth;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitAuthType;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitHostType;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitRepository;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitUserInfo;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitUserInfoType;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.RepoPermission;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.validators.BranchValidator;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.validators.IdValidator;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.validators.URLValidator;

/**
 * The tree label and the id both come from the repo id leaf, so renaming the repository also
 * changes getItemId().
 */
public abstract class GitRepositoryTreeItem implements IVCSConfigParentItem, IVCSConfigLabeledItem, IVCSConfigHasId {

    protected final VCSConfigStringTreeLeaf mRepoId;
    protected final VCSConfigStringTreeLeaf mCloneUrl;
    protected final VCSConfigStringTreeLeaf mDefaultBranch;
    /**
     * Holds several possible user-info items, and mUserInfoType decides which one is selected;
     * parentExportable and export read only the selected item.
     */
    protected final EnumDependentTreeItem   mUserInfo;
    protected final VCSConfigEnumTreeLeaf<RepoPermission> mPermission;

    protected final VCSConfigEnumTreeLeaf<GitAuthType> mAuthType;
    /**
     * Works like mUserInfo but is driven by mAuthType; the selected item must be a
     * GitAuthTreeItem, because export casts it to that type.
     */
    protected final EnumDependentTreeItem mAuth;
    /**
     * Stays false until a subclass export() runs, even when every field holds a valid value.
     */
    protected boolean                        mExportable        = false;

    /**
     * Built with an empty label string, unlike the other enum leaves, which use message keys.
     */
    private final VCSConfigEnumTreeLeaf<GitUserInfoType> mUserInfoType;
    protected final VCSConfigIgnoredFoldersTreeLeaf mIgnoredFolders;

    /**
     * Copies an existing DTO into leaves; missing parts fall back to enum defaults rather than
     * staying null, and each enum leaf receives the parent host's corresponding leaf as its last
     * argument.
     */
    protected GitRepositoryTreeItem(final GitRepository repo, final GitHostTreeItem parent, final VCSConfigVariableResolver resolver, final boolean editable,
            final boolean isUserAdmin) {
        mRepoId = new VCSConfigStringTreeLeaf(repo.getRepoId(), "ContentHubConfigUtils.Repos.RepoID", editable, IdValidator.getInstance(), resolver);
        mCloneUrl = new VCSConfigStringTreeLeaf(repo.getCloneUrl(), "ContentHubConfigUtils.CloneURL", editable, URLValidator.getInstance(), resolver);
        mDefaultBranch = new VCSConfigStringTreeLeaf(repo.getDefaultBranch(), "ContentHubConfigUtils.DefaultBranch", editable, BranchValidator.getInstance(), resolver);

        // Fill user info model
        mUserInfoType = new VCSConfigEnumTreeLeaf<>(repo.getUserInfo() == null ? GitUserInfoType.INHERIT : GitUserInfoType.CONFIGURED, "", editable,
                parent.getUserInfoType());
        // mUserInfoType must be assigned before this line, because the dependent item is driven by
        // that leaf.
        mUserInfo = new EnumDependentTreeItem(repo.getUserInfo(), mUserInfoType, "ContentHubConfigUtils.UserInformaion", false, editable, resolver, parent.getUserInfo());

        // Fill authentication model
        mAuthType = new VCSConfigEnumTreeLeaf<>(repo.getAuth()!=null ? repo.getAuth().getType() : GitAuthType.NOT_CONFIGURED, "ContentHubConfigUtils.AuthorizationType", editable, parent.getAuthType());
        mAuth = new EnumDependentTreeItem(repo.getAuth(), mAuthType, false, editable, isUserAdmin, resolver, parent.getAuth());

        // A null permission is stored as NOT_CONFIGURED, so getPermissionField().getValue() never
        // starts out null.
        mPermission = new VCSConfigEnumTreeLeaf<>(repo.getPermission()!=null ? repo.getPermission():RepoPermission.NOT_CONFIGURED, "ContentHubConfigUtils.Permission", editable, parent.getPermissionField());

        // Unlike the string leaves, this one takes no validator and no resolver.
        mIgnoredFolders = new VCSConfigIgnoredFoldersTreeLeaf(repo.getIgnored(), "ContentHubConfigUtils.IgnoredFolders", editable);
    }

    /**
     * Creates a blank repository that has only an id: the clone URL and default branch leaves
     * start without a value, user info starts as INHERIT, and auth starts as NOT_CONFIGURED.
     */
    protected GitRepositoryTreeItem(GitHostTreeItem parent, final String id, final VCSConfigVariableResolver resolver, final boolean editable, final boolean isUserAdmin) {
        mRepoId = new VCSConfigStringTreeLeaf(id, "ContentHubConfigUtils.Repos.RepoID", editable, IdValidator.getInstance(), resolver);
        mCloneUrl = new VCSConfigStringTreeLeaf("ContentHubConfigUtils.CloneURL", editable, URLValidator.getInstance(), resolver);
        mDefaultBranch = new VCSConfigStringTreeLeaf("ContentHubConfigUtils.DefaultBranch", editable, BranchValidator.getInstance(), resolver);

        // Fill user info model
        mUserInfoType = new VCSConfigEnumTreeLeaf<>(GitUserInfoType.INHERIT, "", editable, parent.getUserInfoType());
        // Passes an empty GitUserInfo instead of null, so the dependent item always receives a
        // user-info object.
        mUserInfo = new EnumDependentTreeItem(new GitUserInfo(), mUserInfoType, "ContentHubConfigUtils.UserInformaion", false, editable, resolver, parent.getUserInfo());

        // Fill authentication model
        mAuthType = new VCSConfigEnumTreeLeaf<>(GitAuthType.NOT_CONFIGURED, "ContentHubConfigUtils.AuthorizationType", editable, parent.getAuthType());
        // An empty GitAuth.Static likewise stands behind the NOT_CONFIGURED auth type.
        mAuth = new EnumDependentTreeItem(new GitAuth.Static(), mAuthType, false, editable, isUserAdmin, resolver, parent.getAuth());

        mPermission = new VCSConfigEnumTreeLeaf<>(RepoPermission.NOT_CONFIGURED, "ContentHubConfigUtils.Permission", editable, parent.getPermissionField());

        mIgnoredFolders = new VCSConfigIgnoredFoldersTreeLeaf("ContentHubConfigUtils.IgnoredFolders", editable);
    }

    /**
     * Chooses the subclass by repo.getHostType() and casts the DTO to the matching nested
     * GitRepository type; if the runtime class disagrees with the host type, the cast throws
     * ClassCastException, and a null host type makes the enum switch throw NullPointerException.
     */
    public static Object from(GitRepository repo, final GitHostTreeItem parent, final VCSConfigVariableResolver resolver, final boolean editable,
            final boolean isUserAdmin) {
        switch (repo.getHostType()) {
        case GITEA:
            return new Gitea((GitRepository.Gitea) repo, parent, resolver, editable, isUserAdmin);
        case GITLAB:
            return new GitLab((GitRepository.GitLab) repo, parent, resolver, editable, isUserAdmin);
        case GITHUB:
            return new GitHub((GitRepository.GitHub) repo, parent, resolver, editable, isUserAdmin);
        case BITBUCKET_CLOUD:
            return new BitbucketCloud((GitRepository.BitbucketCloud) repo, parent, resolver, editable, isUserAdmin);
        case BITBUCKET_SERVER:
            return new BitbucketServer((GitRepository.BitbucketServer) repo, parent, resolver, editable, isUserAdmin);
        default:
            throw new IllegalArgumentException("Unknown host type");
        }
    }

    /**
     * The counterpart of the DTO factory for new entries; it takes the host type explicitly,
     * because no DTO exists yet.
     */
    public static Object from(final GitHostType gitHostType, final GitHostTreeItem parent, final String id, final VCSConfigVariableResolver resolver,
            final boolean editable, final boolean isUserAdmin) {
        switch (gitHostType) {
        case GITEA:
            return new Gitea(parent, id, resolver, editable, isUserAdmin);
        case GITLAB:
            return new GitLab(parent, id, resolver, editable, isUserAdmin);
        case GITHUB:
            return new GitHub(parent, id, resolver, editable, isUserAdmin);
        case BITBUCKET_CLOUD:
            return new BitbucketCloud(parent, id, resolver, editable, isUserAdmin);
        case BITBUCKET_SERVER:
            return new BitbucketServer(parent, id, resolver, editable, isUserAdmin);
        default:
            throw new IllegalArgumentException("Unknown host type");
        }
    }

    public EnumDependentTreeItem getUserInfo() {
        return mUserInfo;
    }

    public EnumDependentTreeItem getAuth() {
        return mAuth;
    }

    @Override
    public String getLabel() {
        return getId();
    }

    @Override
    public String getId() {
        return mRepoId.getString();
    }

    /**
     * Example: a repo id "docs" gives "ContentHubConfigUtils.Repos.Repo.docs".
     */
    @Override
    public String getItemId() {
        return "ContentHubConfigUtils.Repos.Repo." + getId();
    }

    /**
     * Each implementation must both return the DTO and update mExportable.
     */
    protected abstract GitRepository export();

    public boolean isExportable() {
        return mExportable;
    }

    public VCSConfigStringTreeLeaf getIdField() {
        return mRepoId;
    }

    public VCSConfigStringTreeLeaf getDefaultBranchField() {
        return mDefaultBranch;
    }

    public VCSConfigStringTreeLeaf getCloneUrlField() {
        return mCloneUrl;
    }

    /**
     * Checks the fields every host type shares; the user-info and auth flags it reads are set only
     * by their own export() calls, so it gives an up-to-date answer only after those calls have
     * run.
     */
    protected boolean parentExportable() {
        // Casts the selected items, so those items must be GitUserInfoTreeItem and GitAuthTreeItem
        // instances or a ClassCastException follows.
        if (!mRepoId.isExportable() || !mCloneUrl.isExportable() || !mDefaultBranch.isExportable() || !((GitUserInfoTreeItem) mUserInfo.getSelectedItem()).isExportable()
                || !((GitAuthTreeItem) mAuth.getSelectedItem()).isExportable() || !mIgnoredFolders.isExportable()) {
            return false;
        }
        return true;
    }

    public VCSConfigEnumTreeLeaf<GitAuthType> getAuthType() {
        return mAuthType;
    }

    public VCSConfigEnumTreeLeaf<GitUserInfoType> getUserInfoType() {
        return mUserInfoType;
    }

    public VCSConfigEnumTreeLeaf<RepoPermission> getPermissionField() {
        return mPermission;
    }

    /**
     * Represents a Gitea repository in cascade of other model items.
     */
    public static class Gitea extends GitRepositoryTreeItem {
        private final VCSConfigStringTreeLeaf mOwner;

        public Gitea(final GitRepository.Gitea repo, final GitHostTreeItem parent, final VCSConfigVariableResolver resolver, final boolean editable, final boolean isUserAdmin) {
            super(repo, parent, resolver, editable, isUserAdmin);
            mOwner = new VCSConfigStringTreeLeaf(repo.getOwner(), "ContentHubConfigUtils.Owner", editable, resolver);
        }

        public Gitea(final GitHostTreeItem parent, final String id, final VCSConfigVariableResolver resolver, final boolean editable, final boolean isUserAdmin) {
            super(parent, id, resolver, editable, isUserAdmin);
            mOwner = new VCSConfigStringTreeLeaf("ContentHubConfigUtils.Owner", editable, resolver);
        }

        @Override
        public Object[] getChildren() {
            // The array order fixes the child order, with the host-specific owner leaf placed
            // directly after the repo id.
            return new Object[] {mRepoId, mOwner, mCloneUrl, mDefaultBranch, mPermission, mAuth, mUserInfo, mIgnoredFolders};
        }

        @Override
        protected GitRepository export() {
            // Evaluating these constructor arguments calls export() on the selected user-info and
            // auth items, which refreshes their exportable flags.
            final GitRepository result = new GitRepository.Gitea(mRepoId.getString(), mCloneUrl.getString(), mDefaultBranch.getString(),
                    ((GitUserInfoTreeItem) mUserInfo.getSelectedItem()).export(), ((GitAuthTreeItem) mAuth.getSelectedItem()).export(), mOwner.getString(),
                        mPermission.getValue(), mIgnoredFolders.export());
            // Must run after the result is built, because parentExportable reads the flags that
            // the nested export() calls set just above.
            mExportable = parentExportable() && mOwner.isExportable();
            return result;
        }
    }

    /**
     * Represents a GitLab repository in cascade of other model items.
     */
    public static class GitLab extends GitRepositoryTreeItem {
        private final VCSConfigStringTreeLeaf mProjectId;

        public GitLab(final GitRepository.GitLab repo, final GitHostTreeItem parent, final VCSConfigVariableResolver resolver, final boolean editable,
                final boolean isUserAdmin) {
            super(repo, parent, resolver, editable, isUserAdmin);
            mProjectId = new VCSConfigStringTreeLeaf(repo.getProjectId(), "ContentHubConfigUtils.ProjectId", editable, resolver);
        }

        public GitLab(final GitHostTreeItem parent, final String id, final VCSConfigVariableResolver resolver, final boolean editable, final boolean isUserAdmin) {
            super(parent, id, resolver, editable, isUserAdmin);
            mProjectId = new VCSConfigStringTreeLeaf( "ContentHubConfigUtils.ProjectId", editable, resolver);
        }

        @Override
        public Object[] getChildren() {
            // Same layout as the Gitea item, with the project id leaf in the second position.
            return new Object[] {mRepoId, mProjectId, mCloneUrl, mDefaultBranch, mPermission, mAuth, mUserInfo, mIgnoredFolders};
        }

        @Override
        protected GitRepository export() {
            // Passes the project id string where the Gitea variant passes the owner.
            final GitRepository result = new GitRepository.GitLab(mRepoId.getString(), mCloneUrl.getString(), mDefaultBranch.getString(),
                    ((GitUserInfoTreeItem) mUserInfo.getSelectedItem()).export(), ((GitAuthTreeItem) mAuth.getSelectedItem()).export(), mProjectId.getString(), mPermission.getValue(), mIgnoredFolders.export());
            // Evaluated after building the DTO for the same reason as in the Gitea variant; the
            // project id leaf must also be exportable.
            mExportable = parentExportable() && mProjectId.isExportable();
            return result;
        }
    }

    /**
     * Represents a GitHub repository in cascade of other model items.
     */
    public static class GitHub extends GitRepositoryTreeItem {
        private final VCSConfigStringTreeLeaf mOwner;

        public GitHub(final GitRepository.GitHub repo, final GitHostTreeItem parent, final VCSConfigVariableResolver resolver, final boolean editable, final boolean isUserAdmin) {
            super(repo, parent, resolver, editable, isUserAdmin);
            mOwner = new VCSConfigStringTreeLeaf(repo.getOwner(), "ContentHubConfigUtils.Owner", editable, resolver);
        }

        public GitHub(final GitHostTreeItem parent, final String id, final VCSConfigVariableResolver resolver, final boolean editable, final boolean isUserAdmin) {
            super(parent, id, resolver, editable, isUserAdmin);
            mOwner = new VCSConfigStringTreeLeaf("ContentHubConfigUtils.Owner", editable, resolver);
        }

        @Override
        public Object[] getChildren() {
            return new Object[] {mRepoId, mOwner, mCloneUrl, mDefaultBranch, mPermission, mAuth, mUserInfo, mIgnoredFolders};
        }

        @Override
        protected GitRepository export() {
            // Arguments follow the Gitea order, with the owner string after the auth DTO.
            final GitRepository result = new GitRepository.GitHub(mRepoId.getString(), mCloneUrl.getString(), mDefaultBranch.getString(),
                    ((GitUserInfoTreeItem) mUserInfo.getSelectedItem()).export(), ((GitAuthTreeItem) mAuth.getSelectedItem()).export(), mOwner.getString(), mPermission.getValue(), mIgnoredFolders.export());
            // The owner leaf joins the shared checks; this runs after the nested export() calls
            // have refreshed their flags.
            mExportable = parentExportable() && mOwner.isExportable();
            return result;
        }
    }

    /**
     * Represents a BitBucket Server repository in cascade of other model items.
     */
    public static class BitbucketServer extends GitRepositoryTreeItem {
        private final VCSConfigStringTreeLeaf mProject;

        public BitbucketServer(final GitRepository.BitbucketServer repo, final GitHostTreeItem parent, final VCSConfigVariableResolver resolver, final boolean editable,
                final boolean isUserAdmin) {
            super(repo, parent, resolver, editable, isUserAdmin);
            mProject = new VCSConfigStringTreeLeaf(repo.getProject(), "ContentHubConfigUtils.Project", editable, resolver);
        }

        public BitbucketServer(final GitHostTreeItem parent, final String id, final VCSConfigVariableResolver resolver, final boolean editable, final boolean isUserAdmin) {
            super(parent, id, resolver, editable, isUserAdmin);
            mProject = new VCSConfigStringTreeLeaf( "ContentHubConfigUtils.Project", editable, resolver);
        }

        @Override
        public Object[] getChildren() {
            // The project leaf takes the second position, after the repo id.
            return new Object[] {mRepoId, mProject, mCloneUrl, mDefaultBranch, mPermission, mAuth, mUserInfo, mIgnoredFolders};
        }

        @Override
        protected GitRepository export() {
            final GitRepository result = new GitRepository.BitbucketServer(mRepoId.getString(), mCloneUrl.getString(), mDefaultBranch.getString(),
                    ((GitUserInfoTreeItem) mUserInfo.getSelectedItem()).export(), ((GitAuthTreeItem) mAuth.getSelectedItem()).export(), mProject.getString(), mPermission.getValue(), mIgnoredFolders.export());
            // Exportable only when the shared fields and the project leaf are all exportable.
            mExportable = parentExportable() && mProject.isExportable();
            return result;
        }
    }

    /**
     * Represents a BitBucket Cloud repository in cascade of other model items.
     */
    public static class BitbucketCloud extends GitRepositoryTreeItem {
        private final VCSConfigStringTreeLeaf mWorkspace;

        public BitbucketCloud(final GitRepository.BitbucketCloud repo, final GitHostTreeItem parent, final VCSConfigVariableResolver resolver, final boolean editable,
                final boolean isUserAdmin) {
            super(repo, parent, resolver, editable, isUserAdmin);
            mWorkspace = new VCSConfigStringTreeLeaf(repo.getWorkspace(), "ContentHubConfigUtils.Workspace", editable, resolver);
        }

        public BitbucketCloud(final GitHostTreeItem parent, final String id, final VCSConfigVariableResolver resolver, final boolean editable, final boolean isUserAdmin) {
            super(parent, id, resolver, editable, isUserAdmin);
            mWorkspace = new VCSConfigStringTreeLeaf( "ContentHubConfigUtils.Workspace", editable, resolver);
        }

        @Override
        public Object[] getChildren() {
            // The workspace leaf takes the second position, after the repo id.
            return new Object[] {mRepoId, mWorkspace, mCloneUrl, mDefaultBranch, mPermission, mAuth, mUserInfo, mIgnoredFolders};
        }

        @Override
        protected GitRepository export() {
            // The workspace string is passed in the host-specific argument position.
            final GitRepository result = new GitRepository.BitbucketCloud(mRepoId.getString(), mCloneUrl.getString(), mDefaultBranch.getString(),
                    ((GitUserInfoTreeItem) mUserInfo.getSelectedItem()).export(), ((GitAuthTreeItem) mAuth.getSelectedItem()).export(), mWorkspace.getString(), mPermission.getValue(), mIgnoredFolders.export());
            // Exportable only when the shared fields and the workspace leaf are all exportable.
            mExportable = parentExportable() && mWorkspace.isExportable();
            return result;
        }
    }
}
