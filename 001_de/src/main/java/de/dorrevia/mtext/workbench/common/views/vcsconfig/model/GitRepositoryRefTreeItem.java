/*
 * Builds one editable tree node for a Git repository reference, whose children are leaves for repo
 * id, default branch, permission, auth and user info. The constructor first gathers candidate
 * values from the role-model references and the inherited parent host ref, global repo and global
 * host items, then hands each array to the matching leaf. In a role model, getChildren and
 * isChildModified expose only the children that hold values. export() turns the current leaf
 * values into a GitRepositoryRef and, as a side effect, records whether the result is exportable.
 */
package de.dorrevia.mtext.workbench.common.views.vcsconfig.model;

import de.dorrevia.mtext.contenthubsupport.vcsconfig.VCSConfigVariableResolver;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitAuthType;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitRepositoryRef;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitUserInfo;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitUserInfoType;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.RepoPermission;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.validators.BranchValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class GitRepositoryRefTreeItem implements IVCSConfigParentItem, IVCSConfigLabeledItem, IVCSConfigHasId, IVCSConfigHideableItem {
	
	private final VCSConfigStringTreeLeaf mRepoId;

	private final VCSConfigStringTreeLeaf mDefaultBranch;
	
	private final EnumDependentTreeItem mUserInfo;

	private final VCSConfigEnumTreeLeaf<RepoPermission> mPermission;

	private final VCSConfigEnumTreeLeaf<GitAuthType> mAuthType;

	private final EnumDependentTreeItem mAuth;
	
	private boolean mExportable = false;
	
	private final VCSConfigEnumTreeLeaf<GitUserInfoType> mUserInfoType;
	
	/**
	 * Role-model references whose own and host-level values are offered as merge candidates; read
	 * by mergeRoleAndUserModel, so it must be non-null.
	 */
	private final List<GitRepositoryRefTreeItem> mRoleRepoRefs;
	
	private final boolean mIsRoleModel;
	
	/**
	 * Host-reference parent, read from other items' instances during their merge to reach
	 * host-level values.
	 */
	private final GitHostRefTreeItem mGitHostRefItem;
	
	public GitRepositoryRefTreeItem(GitHostTreeItem globalHostItem, 
			GitHostRefTreeItem parentItem, 
			GitRepositoryTreeItem globalRepoItem, 
			GitRepositoryRef repoRef,
			List<GitRepositoryRefTreeItem> roleRepoRefs, 
			VCSConfigVariableResolver resolver, 
			boolean isRoleModel, 
			boolean editable, 
			boolean isUserAdmin) {
		super();
		
		// These three fields must be assigned before any mergeRoleAndUserModel call, because the
		// merge reads all of them.
		this.mRoleRepoRefs = roleRepoRefs;
		this.mIsRoleModel = isRoleModel;
		this.mGitHostRefItem = parentItem;
		
				// Host refs supply no branch, so the host function returns null and the leading
				// inherited slot is null; outside a role model this null is prepended and then
				// removed, so only role branches and the global branch remain.
				VCSConfigStringTreeLeaf[] allBranches = mergeRoleAndUserModel(r -> r.getDefaultBranch(),
						h-> null,
						new VCSConfigStringTreeLeaf[0],  null,
						globalRepoItem.getDefaultBranchField());

		VCSConfigEnumTreeLeaf[] allAuthTypes = mergeRoleAndUserModel(r -> r.getAuthType(),h->h.getAuthType(), 
				new VCSConfigEnumTreeLeaf[0], 
			parentItem.getAuthType(), 
			globalRepoItem.getAuthType(), 
			globalHostItem.getAuthType());
		
		EnumDependentTreeItem[] allAuths = mergeRoleAndUserModel(r -> r.getAuth(),h->h.getAuth(), 
				new EnumDependentTreeItem[0], 
			parentItem.getAuth(), 
			globalRepoItem.getAuth(), 
			globalHostItem.getAuth());
		
		VCSConfigEnumTreeLeaf[] allUserInfoTypes = mergeRoleAndUserModel(r -> r.getUserInfoType(),h->h.getUserInfoType(), 
				new VCSConfigEnumTreeLeaf[0], 
			parentItem.getUserInfoType(), 
			globalRepoItem.getUserInfoType(), 
			globalHostItem.getUserInfoType());
		
		EnumDependentTreeItem[] allUserInfos = mergeRoleAndUserModel(r -> r.getUserInfo(),h->h.getUserInfo(), 
				new EnumDependentTreeItem[0], 
			parentItem.getUserInfo(), 
			globalRepoItem.getUserInfo(), 
			globalHostItem.getUserInfo());
		
		VCSConfigEnumTreeLeaf[] allPermissions = mergeRoleAndUserModel(r -> r.getPermissionField(),h->h.getPermissionField(), 
				new VCSConfigEnumTreeLeaf[0], 
			parentItem.getPermissionField(), 
			globalRepoItem.getPermissionField(), 
			globalHostItem.getPermissionField());
		
		// Without a stored reference the node starts from the global repo's id with INHERIT and
		// NOT_CONFIGURED defaults.
		if(repoRef != null)
		{
			// The repo id leaf is always created non-editable, so the id cannot be changed in the
			// tree.
			this.mRepoId = new VCSConfigStringTreeLeaf(repoRef.getRepoId(), "ContentHubConfigUtils.Repos.RepoID", false, resolver);
			this.mDefaultBranch = new VCSConfigStringTreeLeaf(repoRef.getDefaultBranch(), "ContentHubConfigUtils.DefaultBranch", editable, BranchValidator.getInstance(), resolver, allBranches);
			// The user info type is derived rather than stored: CONFIGURED when the reference
			// carries user info, otherwise INHERIT.
			this.mUserInfoType = new VCSConfigEnumTreeLeaf<>(repoRef.getUserInfo() == null? GitUserInfoType.INHERIT : GitUserInfoType.CONFIGURED, "", editable, allUserInfoTypes);
			this.mUserInfo = new EnumDependentTreeItem(repoRef.getUserInfo(), mUserInfoType, "ContentHubConfigUtils.UserInformaion", isRoleModel, editable, resolver, allUserInfos);
			this.mAuthType = new VCSConfigEnumTreeLeaf<>(repoRef.getAuth() != null?repoRef.getAuth().getType() :  GitAuthType.NOT_CONFIGURED, "ContentHubConfigUtils.AuthorizationType", editable, allAuthTypes);
			this.mAuth = new EnumDependentTreeItem(repoRef.getAuth(),  mAuthType, isRoleModel, editable, isUserAdmin, resolver, allAuths);
			this.mPermission = new VCSConfigEnumTreeLeaf<>(repoRef.getPermission() != null? repoRef.getPermission() : RepoPermission.NOT_CONFIGURED, "ContentHubConfigUtils.Permission", editable, allPermissions);
		} else {
			this.mRepoId = new VCSConfigStringTreeLeaf(globalRepoItem.getId(), "ContentHubConfigUtils.Repos.RepoID", false, resolver);
			this.mDefaultBranch = new VCSConfigStringTreeLeaf("ContentHubConfigUtils.DefaultBranch", editable, BranchValidator.getInstance(), resolver, allBranches);
			this.mUserInfoType = new VCSConfigEnumTreeLeaf<>(GitUserInfoType.INHERIT, "", editable, allUserInfoTypes);
			this.mUserInfo = new EnumDependentTreeItem(new GitUserInfo(), mUserInfoType, "ContentHubConfigUtils.UserInformaion", isRoleModel, editable, resolver, allUserInfos);
			this.mAuthType = new VCSConfigEnumTreeLeaf<>(GitAuthType.NOT_CONFIGURED, "ContentHubConfigUtils.AuthorizationType", editable, allAuthTypes);
			this.mAuth = new EnumDependentTreeItem(mAuthType, isRoleModel, editable, isUserAdmin, resolver, allAuths);
			this.mPermission = new VCSConfigEnumTreeLeaf<>(RepoPermission.NOT_CONFIGURED, "ContentHubConfigUtils.Permission", editable, allPermissions);
		}
	}

	/**
	 * Orders candidates as: first inherited item, then each role ref's repo value followed by its
	 * host-ref value, then the remaining inherited items. Example, not a role model, inherited (P,
	 * G, H), one role ref yielding R and HR: result [P, R, HR, G, H]. In a role model only P is
	 * kept: [P, R, HR].
	 */
	private <E>  E[] mergeRoleAndUserModel(
			Function<GitRepositoryRefTreeItem,E> repoRefFunction,
			Function<GitHostRefTreeItem,E> hostRefFunction,
			E[] array, E ...inheritedItems) {

		List<E> mergedList = mRoleRepoRefs
				.stream()
				.filter(Objects::nonNull)
				.flatMap(e -> Stream.of(repoRefFunction.apply(e), hostRefFunction.apply(e.mGitHostRefItem)))
				.filter(Objects::nonNull)
				.collect(Collectors.toList());

		if(!mIsRoleModel && inheritedItems.length != 0)
		{
			List<E> list = new ArrayList<>(Arrays.asList(inheritedItems));
			// The first inherited item may be null here; the removeIf below drops it.
			mergedList.add(0, list.remove(0));
			mergedList.addAll(list);
		} else
		{
			// Role models keep only the direct parent item, never the global ones.
			if(inheritedItems.length != 0 && inheritedItems[0] != null)
			{
				mergedList.add(0, inheritedItems[0]);
			}
		}

		mergedList.removeIf(Objects::isNull);

		// Passing a zero-length typed array lets toArray allocate a correctly typed result of the
		// merged size.
		return mergedList.toArray(array);
	}

	@Override
	public String getId() {
		return mRepoId.getString();
	}
	
	@Override
	public String getItemId() {
		// For an id of docs this gives ContentHubConfigUtils.Repos.RepoRef.docs.
		return "ContentHubConfigUtils.Repos.RepoRef." + getId();
	}
	
	@Override
	public String getLabel() {
		return getId();
	}

	@Override
	public Object[] getChildren() {
		// Outside a role model all five children are always shown, set or not.
		if(mIsRoleModel == false)
			return new Object[] { mRepoId, mDefaultBranch, mPermission, mAuth, mUserInfo };

			// A role model lists only children holding a value. The casts assume the selected
			// items of the auth and user info nodes are GitAuthTreeItem and GitUserInfoTreeItem.
			List<Object> modifiedObjects = new ArrayList<Object>();

			if(mDefaultBranch.isEmpty() == false) modifiedObjects.add(mDefaultBranch);
			if(mPermission.isEmpty() == false) modifiedObjects.add(mPermission);
			if(((GitAuthTreeItem)mAuth.getSelectedItem()).isChildModified()) modifiedObjects.add(mAuth);
			if(((GitUserInfoTreeItem)mUserInfo.getSelectedItem()).isChildModified()) modifiedObjects.add(mUserInfo);

			return modifiedObjects.toArray();
	}
	
	/**
	 * Each export call also recomputes mExportable, so isExportable reflects the last export and
	 * stays false until the first one.
	 */
	public GitRepositoryRef export() {
		GitRepositoryRef result = 
				new GitRepositoryRef(mRepoId.toString(),mDefaultBranch.getString(),((GitUserInfoTreeItem)mUserInfo.getSelectedItem()).export(),((GitAuthTreeItem)mAuth.getSelectedItem()).export(),mPermission.getValue());
		
		// Computed from the repo id, default branch and the selected user info and auth items; the
		// permission leaf takes no part in it.
		mExportable = mRepoId.isExportable() && mDefaultBranch.isExportable() &&  
						((GitUserInfoTreeItem)mUserInfo.getSelectedItem()).isExportable() &&
						((GitAuthTreeItem)mAuth.getSelectedItem()).isExportable();
		return result;
	}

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

	public EnumDependentTreeItem getUserInfo() {
		return mUserInfo;
	}

	public EnumDependentTreeItem getAuth() {
		return mAuth;
	}

	public VCSConfigStringTreeLeaf getDefaultBranch() {
		return mDefaultBranch;
	}
	
	@Override
	public boolean isChildModified() {
		// Outside a role model this always returns true; a role model counts as modified only when
		// getChildren lists at least one child.
		if(mIsRoleModel && getChildren().length <= 0)
		{
			return false;
		}
		return true;
	}
}
