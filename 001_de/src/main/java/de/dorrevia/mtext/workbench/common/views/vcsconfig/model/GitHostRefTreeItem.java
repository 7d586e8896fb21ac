/*
 * Holds the editable tree model for one host reference (a user's or a role's settings for a host),
 * built on top of a GitHostTreeItem and an optional GitHostRef. The constructor builds the
 * permission, auth type, auth, user info type and user info fields, plus one repository reference
 * item per repository of the host. Each field's option array combines the matching fields of the
 * role host references with, unless this is a role model, the host's own field. In a role model,
 * getChildren shows only modified parts. export() rebuilds a GitHostRef and, as a side effect,
 * records whether it can be exported, which isExportable() then reports.
 */
package de.dorrevia.mtext.workbench.common.views.vcsconfig.model;

import de.dorrevia.mtext.contenthubsupport.vcsconfig.VCSConfigVariableResolver;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitAuthType;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitHostRef;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitUserInfo;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitUserInfoType;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.RepoPermission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

public class GitHostRefTreeItem implements IVCSConfigParentItem, IVCSConfigLabeledItem, IVCSConfigHasId, IVCSConfigHideableItem {

    private final VCSConfigStringTreeLeaf mHostId;
    /**
     * Stays false until export() runs, and each call to export() recomputes it.
     */
    private boolean mExportable = false;
    /**
     * Shared with the host tree item rather than copied, so getItemId follows whatever host type
     * is currently selected there.
     */
    private VCSConfigEnumTreeLeaf<?> mHostType;

    /**
     * Authorization Type Field
     */
    private final VCSConfigEnumTreeLeaf<GitAuthType> mAuthType;
    private final EnumDependentTreeItem mAuth;

    private final VCSConfigEnumTreeLeaf<GitUserInfoType> mUserInfoType;
    private final EnumDependentTreeItem mUserInfo;

    private final VCSConfigEnumTreeLeaf<RepoPermission> mPermission;
    private final VCSConfigListTreeItem<GitRepositoryRefTreeItem> mRepoRefs;
    /**
     * Entries may be null; every use of this list filters them out first.
     */
    private final List<GitHostRefTreeItem> mRoleHostRefs;
    /**
     * When true, the host's own fields are left out of the merged option arrays, and getChildren
     * lists only modified children.
     */
    private final boolean mIsRoleModel;
    private final GitHostRef mHostRef;
    private final boolean mIsUserAdmin;

    public GitHostRefTreeItem(GitHostTreeItem hostTreeItem, GitHostRef hostRef, List<GitHostRefTreeItem> roleHostRefs, VCSConfigVariableResolver resolver, boolean isRoleModel, boolean editable, boolean isUserAdmin) {
        // The host id leaf is read-only here whatever the editable flag says.
        mHostId = new VCSConfigStringTreeLeaf(hostTreeItem.getId(), "ContentHubConfigUtils.Hosts.HostID", false, resolver);
        mHostType = hostTreeItem.getHostType();
        // These three fields must be set before the merge calls and repository mapping below,
        // because mergeRoleAndUserModel and getRoleRepoRefs read mRoleHostRefs, mIsRoleModel and
        // mIsUserAdmin.
        mRoleHostRefs = roleHostRefs;
        mIsRoleModel = isRoleModel;
        mHostRef = hostRef;
        mIsUserAdmin = isUserAdmin;

        // With two non-null role refs and a non-role model, each array holds three entries: the
        // two role values in list order, then the host's field last. In a role model it holds only
        // the two role values.
        VCSConfigEnumTreeLeaf<GitAuthType>[] allAuthTypes = mergeRoleAndUserModel(hostTreeItem.getAuthType(), r -> r.getAuthType(), new VCSConfigEnumTreeLeaf[0]);
        EnumDependentTreeItem[] allAuths = mergeRoleAndUserModel(hostTreeItem.getAuth(), r -> r.getAuth(), new EnumDependentTreeItem[0]);
        VCSConfigEnumTreeLeaf<GitUserInfoType>[] allUserInfoTypes = mergeRoleAndUserModel(hostTreeItem.getUserInfoType(), r -> r.getUserInfoType(), new VCSConfigEnumTreeLeaf[0]);
        EnumDependentTreeItem[] allUserInfos = mergeRoleAndUserModel(hostTreeItem.getUserInfo(), r -> r.getUserInfo(), new EnumDependentTreeItem[0]);
        VCSConfigEnumTreeLeaf<RepoPermission>[] allPermissions = mergeRoleAndUserModel(hostTreeItem.getPermissionField(), r -> r.getPermissionField(), new VCSConfigEnumTreeLeaf[0]);

        if (hostRef != null) {
            // A reference without auth starts at NOT_CONFIGURED.
            mAuthType = new VCSConfigEnumTreeLeaf<>(hostRef.getAuth() != null ? hostRef.getAuth().getType() : GitAuthType.NOT_CONFIGURED, "ContentHubConfigUtils.AuthorizationType", editable, allAuthTypes);
            mAuth = new EnumDependentTreeItem(hostRef.getAuth(), mAuthType, isRoleModel, editable, isUserAdmin, resolver, allAuths);

            // The user info type is derived, not stored: a null user info means INHERIT, and any
            // value means CONFIGURED.
            mUserInfoType = new VCSConfigEnumTreeLeaf<>(hostRef.getUserInfo() == null ? GitUserInfoType.INHERIT : GitUserInfoType.CONFIGURED, "", editable, allUserInfoTypes);
            mUserInfo = new EnumDependentTreeItem(hostRef.getUserInfo(), mUserInfoType, "ContentHubConfigUtils.DefaultUserInformation", isRoleModel, editable, resolver, allUserInfos);

            mPermission = new VCSConfigEnumTreeLeaf<>(hostRef.getPermission() != null ? hostRef.getPermission() : RepoPermission.NOT_CONFIGURED, "ContentHubConfigUtils.Permission", editable, allPermissions);

            // The existing repo ref is looked up by repository id, and getRepoRef can return null,
            // as the filter in getRoleRepoRefs shows. Each item also gets the role refs configured
            // for that same repository.
            List<GitRepositoryRefTreeItem> repoList  = hostTreeItem.getRepos().stream().map(repo -> (GitRepositoryTreeItem)repo.getSelectedItem()).map(repo -> new GitRepositoryRefTreeItem(hostTreeItem, this, repo, hostRef.getRepoRef(repo.getId()), getRoleRepoRefs(hostTreeItem, repo, resolver), resolver, isRoleModel, editable, isUserAdmin)).collect(Collectors.toList());
            mRepoRefs = new VCSConfigListTreeItem<>(GitRepositoryRefTreeItem.class, "ContentHubConfigUtils.Repos", repoList);

        } else {
            // Without a host reference, every field starts at its default: NOT_CONFIGURED auth and
            // permission, INHERIT with an empty GitUserInfo, and repository items with no existing
            // ref.
            mAuthType = new VCSConfigEnumTreeLeaf<>(GitAuthType.NOT_CONFIGURED, "ContentHubConfigUtils.AuthorizationType", editable, allAuthTypes);
            mAuth = new EnumDependentTreeItem(mAuthType, isRoleModel, editable, isUserAdmin, resolver, allAuths);

            mUserInfoType = new VCSConfigEnumTreeLeaf<>(GitUserInfoType.INHERIT, "", editable, allUserInfoTypes);
            mUserInfo = new EnumDependentTreeItem(new GitUserInfo(), mUserInfoType, "ContentHubConfigUtils.DefaultUserInformation", isRoleModel, editable, resolver, allUserInfos);

            mPermission = new VCSConfigEnumTreeLeaf<>(RepoPermission.NOT_CONFIGURED, "ContentHubConfigUtils.Permission", editable, allPermissions);
            List<GitRepositoryRefTreeItem> repoList = hostTreeItem.getRepos().stream().map(repo -> (GitRepositoryTreeItem)repo.getSelectedItem()).map(repo -> new GitRepositoryRefTreeItem(hostTreeItem, this, repo, null,getRoleRepoRefs(hostTreeItem, repo, resolver), resolver, isRoleModel, editable, isUserAdmin)).collect(Collectors.toList());
            mRepoRefs = new VCSConfigListTreeItem<>(GitRepositoryRefTreeItem.class, "ContentHubConfigUtils.Repos", repoList);
        }
    }

    /**
     * Keeps only the role refs whose GitHostRef has a ref for this repository's id, and wraps each
     * one as a read-only role-model item (role flag true, editable false) with no nested role
     * refs.
     */
    private List<GitRepositoryRefTreeItem> getRoleRepoRefs(GitHostTreeItem host, GitRepositoryTreeItem repo, VCSConfigVariableResolver resolver) {
        return mRoleHostRefs.stream().filter(r -> r != null && r.mHostRef != null && r.mHostRef.getRepoRef(repo.getId()) != null).map(r -> new GitRepositoryRefTreeItem(host, r, repo, r.mHostRef.getRepoRef(repo.getId()), Collections.emptyList(),  resolver, true, false, mIsUserAdmin)).collect(Collectors.toList());
    }

    /**
     * The array argument only fixes the runtime type of the result for toArray. Null role entries
     * and null function results are both dropped before the host's field is appended.
     */
    private <E> E[] mergeRoleAndUserModel(E hostItem, Function<GitHostRefTreeItem, E> function, E[] array) {
        List<E> mergedList = mRoleHostRefs.stream().filter(Objects::nonNull).map(function::apply).filter(Objects::nonNull).collect(Collectors.toList());
        if (!mIsRoleModel) mergedList.add(hostItem);
        return mergedList.toArray(array);
    }

    @Override
    public Object[] getChildren() {
        // A non-role item always shows all five children, in this order.
        if (!mIsRoleModel){
            return new Object[]{mHostId, mPermission, mAuth, mUserInfo, mRepoRefs};
        }
        // For a role, permission is included when it is not empty, auth and user info when their
        // selected item reports a modified child, and the repository list when any repository ref
        // is modified.
        List<Object> modifiedObjects = new ArrayList<>();
        if (!mPermission.isEmpty()) modifiedObjects.add(mPermission);
        if (((GitAuthTreeItem)mAuth.getSelectedItem()).isChildModified()) modifiedObjects.add(mAuth);
        if (((GitUserInfoTreeItem) mUserInfo.getSelectedItem()).isChildModified()) modifiedObjects.add(mUserInfo);
        if (mRepoRefs.stream().anyMatch(ref -> ref.isChildModified())) modifiedObjects.add(mRepoRefs);
        return modifiedObjects.toArray();
    }

    @Override
    public String getId() {
        return mHostId.getString();
    }

    @Override
    public String getLabel() {
        return getId();
    }

    @Override
    public String getItemId() {
        return "ContentHub.VCSConfig.Hosts.HostRef." + mHostType.getValue().name();
    }

    public EnumDependentTreeItem getUserInfo() {
        return mUserInfo;
    }

    public EnumDependentTreeItem getAuth() {
        return mAuth;
    }

    /**
     * The permission is exported as is, so NOT_CONFIGURED is written into the DTO as well.
     */
    public GitHostRef export() {
        GitHostRef result = new GitHostRef(mHostId.getString(),
                    ((GitAuthTreeItem)mAuth.getSelectedItem()).export(),
                    ((GitUserInfoTreeItem) mUserInfo.getSelectedItem()).export(),
                    mPermission.getValue(),
                    mRepoRefs.stream().map(ref -> ref.export()).collect(Collectors.toList())

        );

        // Permission is not part of this check. An empty repository list passes allMatch, so host
        // id, auth and user info alone then decide the result.
        mExportable =  mHostId.isExportable() &&
                       ((GitAuthTreeItem)mAuth.getSelectedItem()).isExportable() &&
                       ((GitUserInfoTreeItem) mUserInfo.getSelectedItem()).isExportable() &&
                       mRepoRefs.stream().allMatch(ref -> ref.isExportable());

        return result;
    }

    /**
     * Reflects only the most recent export(); it is false before the first call.
     */
    public boolean isExportable() {
        return mExportable;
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

    public boolean isRoleItem() {
        return mIsRoleModel;
    }

    @Override
    public boolean isChildModified() {
        // Only a role item with no modified children reports itself as unmodified; a non-role item
        // always reports true.
        if (mIsRoleModel && getChildren().length <= 0) return false;
        return true;
    }

}
