/*
 * Holds the editable tree model for one Git host definition: id, type, API URL, permission, auth,
 * user info and its repositories. The constructor builds each field from a GitHost DTO, and the id
 * and URL fields get validators. export() turns the current values back into a GitHost and, at the
 * same time, decides whether the host can be exported. GitHostRefTreeItem reads this item's host
 * type, auth, user info, permission fields and repositories through the getters, and casts each
 * repository's selected item to GitRepositoryTreeItem.
 */
package de.dorrevia.mtext.workbench.common.views.vcsconfig.model;

import de.dorrevia.mtext.contenthubsupport.vcsconfig.VCSConfigVariableResolver;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitAuthType;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitHost;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitHostType;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitUserInfoType;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.RepoPermission;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.validators.HostIdValidator;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.validators.URLValidator;

import java.util.stream.Collectors;

public class GitHostTreeItem implements IVCSConfigParentItem, IVCSConfigLabeledItem, IVCSConfigHasId {

    private final VCSConfigStringTreeLeaf mHostId;
    private final VCSConfigEnumTreeLeaf<GitHostType> mHostType;
    private final VCSConfigStringTreeLeaf mHostApiUrl;
    private final VCSConfigEnumTreeLeaf<RepoPermission> mPermission;
    private final VCSConfigListTreeItem<EnumDependentTreeItem> mRepos;

    /**
     * False until export() has run once; each later export() overwrites it.
     */
    private boolean mExportable = false;

    /**
     * Authorization Type Field
     */
    private final VCSConfigEnumTreeLeaf<GitAuthType> mAuthType;
    private final EnumDependentTreeItem mAuth;

    private final VCSConfigEnumTreeLeaf<GitUserInfoType> mUserInfoType;
    private final EnumDependentTreeItem mUserInfo;

    public GitHostTreeItem(GitHost host, VCSConfigVariableResolver resolver, boolean editable, boolean isUserAdmin) {
        // The id is checked by HostIdValidator, and the API URL below by URLValidator, both
        // resolved through the same variable resolver.
        mHostId = new VCSConfigStringTreeLeaf(host.getHostId(), "ContentHubConfigUtils.Hosts.HostID", editable, HostIdValidator.getInstance(), resolver);
        mHostType = new VCSConfigEnumTreeLeaf<>(host.getHostType(),"ContentHubConfigUtils.Hosts.HostType", editable);
        mHostApiUrl = new VCSConfigStringTreeLeaf(host.getHostApiUrl(), "ContentHubConfigUtils.APIURL", editable, URLValidator.getInstance(), resolver);

        // A host without auth starts at NOT_CONFIGURED.
        mAuthType = new VCSConfigEnumTreeLeaf<>(host.getAuth() != null ? host.getAuth().getType() : GitAuthType.NOT_CONFIGURED, "ContentHubConfigUtils.AuthorizationType", editable, true);
        mAuth = new EnumDependentTreeItem(host.getAuth(), mAuthType, false, editable, isUserAdmin, resolver);

        // As in the host reference, the type is derived: a null user info means INHERIT, and any
        // value means CONFIGURED.
        mUserInfoType = new VCSConfigEnumTreeLeaf<>(host.getUserInfo() == null ? GitUserInfoType.INHERIT : GitUserInfoType.CONFIGURED, "", editable, true);
        mUserInfo = new EnumDependentTreeItem(host.getUserInfo(), mUserInfoType, "ContentHubConfigUtils.DefaultUserInformation", false, editable, resolver);

        // A host always starts with a concrete permission: both null and NOT_CONFIGURED are
        // replaced by READ_ONLY, and any other value is kept.
        mPermission = new VCSConfigEnumTreeLeaf<>(host.getPermission() != null && host.getPermission() != RepoPermission.NOT_CONFIGURED ? host.getPermission() :  RepoPermission.READ_ONLY, "ContentHubConfigUtils.Permission", editable, RepoPermission.NOT_CONFIGURED);
        // Each repository DTO is wrapped with this host as its parent, so repository items can
        // reach host fields that were already built above.
        mRepos = new VCSConfigListTreeItem<EnumDependentTreeItem>(EnumDependentTreeItem.class, "ContentHubConfigUtils.Repos", host.getRepos().stream().map(repo -> new EnumDependentTreeItem(repo, this,resolver, editable, isUserAdmin)).collect(Collectors.toList()));
    }

    @Override
    public Object[] getChildren() {
        // Unlike the host reference, the host type and API URL appear here as well, and the list
        // is fixed rather than filtered.
        return new Object[] {mHostId, mHostType,mHostApiUrl, mPermission, mAuth, mUserInfo, mRepos};
    }

    public EnumDependentTreeItem getUserInfo() {
        return mUserInfo;
    }

    @Override
    public String getLabel() {
        return getId();
    }

    @Override
    public String getItemId() {
        // For example, the id ends with the name of the currently selected host type constant.
        return "ContentHubConfigUtils.Hosts.Host." + mHostType.getValue().name();
    }

    public EnumDependentTreeItem getAuth() {
        return mAuth;
    }

    /**
     * The DTO is built even when the values are not exportable; callers must check isExportable()
     * afterwards.
     */
    public GitHost export() {
        GitHost result = new GitHost(mHostId.getString(),
                mHostType.getValue(),
                mHostApiUrl.getString(),
                ((GitAuthTreeItem)mAuth.getSelectedItem()).export(),
                ((GitUserInfoTreeItem) mUserInfo.getSelectedItem()).export(),
                mPermission.getValue(),
                mRepos.stream().map(repo -> ((GitRepositoryTreeItem)repo.getSelectedItem()).export()).collect(Collectors.toList())
        );


        // duplicate repository ids make the host not exportable
        if (mRepos.stream().map(repo -> ((GitRepositoryTreeItem)repo.getSelectedItem()).getId()).distinct().count() == mRepos.size()) {
            // Reached only when repository ids are unique: ids a and b give a distinct count of 2,
            // which equals the size of 2, while a, b, a gives 2 against 3 and goes to the else
            // branch. Host type and permission are not checked.
            mExportable = mHostId.isExportable() && mHostApiUrl.isExportable() &&
                    ((GitAuthTreeItem)mAuth.getSelectedItem()).isExportable() &&
                    ((GitUserInfoTreeItem) mUserInfo.getSelectedItem()).isExportable() &&
                    mRepos.stream().allMatch(repo -> ((GitRepositoryTreeItem)repo.getSelectedItem()).isExportable());
        } else {
            mExportable = false;
        }

        return result;
    }

    @Override
    public String getId() {
        return mHostId.getString();
    }

    public VCSConfigEnumTreeLeaf<GitHostType> getHostType() {
        return mHostType;
    }

    public VCSConfigListTreeItem<EnumDependentTreeItem> getRepos() {
        return mRepos;
    }

    /**
     * Reports the outcome of the last export(), not the current field values.
     */
    public boolean isExportable() {
        return mExportable;
    }
    /**
     * Exposes the id leaf itself, so its validation and string value can be read or changed
     * directly.
     */
    public VCSConfigStringTreeLeaf getIdField() {
        return mHostId;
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
}
