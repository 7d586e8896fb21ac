/*
 * Builds the tree of per-user or per-role host references on top of the global model's hosts. Each
 * global host becomes one GitHostRefTreeItem. That item joins the user's own reference with one
 * read-only reference from each role config. The label of the list root depends on whether the
 * config is a role that copies the global config, an inherited role, or a user. export() rebuilds
 * a VCSUserConfig from the items and refreshes the flag that isExportable() returns.
 */
package de.dorrevia.mtext.workbench.common.views.vcsconfig.model;

import de.dorrevia.mtext.contenthubsupport.vcsconfig.VCSConfigVariableResolver;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitHostRef;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.VCSRoleConfig;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.VCSUserConfig;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class VCSUserConfigModel implements IVCSConfigParentItem
{
	private final VCSConfigListTreeItem<GitHostRefTreeItem> mHostRefs;
	
	private final String mVersion;
	private final VCSUserConfig mUserConfig;
	private final List<VCSRoleConfig> mRoleConfigs;
	
	/**
	 * Stays false until export() has run; after that it reflects only the latest call.
	 */
	private boolean mExportable = false;
	
	private boolean mIsUserAdmin; // Indicates if the current MTEXT-User is Admin

	@SuppressWarnings("unchecked")
	public VCSUserConfigModel(
			VCSGlobalConfigModel globalModel,
			VCSUserConfig userConfig,
			List<VCSRoleConfig> roleConfigs,
			boolean editable,
			VCSConfigVariableResolver resolver,
			String username,
			boolean showRoleRoot,
			boolean isUserAdmin)
	{
		// These three fields must be set before the host stream below runs, because getHostRef and
		// getRoleHostRefs read them while it runs.
		mUserConfig = userConfig;
		mRoleConfigs = roleConfigs;
		mIsUserAdmin = isUserAdmin;
		// When userConfig is non-null, roleConfigs must also be non-null, since getRoleHostRefs
		// streams over it for every host.
		if(mUserConfig != null) {
			mVersion = mUserConfig.getVersion();
			// One item per global host, in the global order. The editable flag turns off the
			// read-only argument, and the next argument is true only when the config is editable
			// and the user is an admin.
			List<GitHostRefTreeItem> hostRefsList = globalModel.getHosts().stream().map(host -> new GitHostRefTreeItem(host, getHostRef(host), getRoleHostRefs(host, resolver), resolver, !editable, editable && isUserAdmin, isUserAdmin)).collect(Collectors.toList());
			if(userConfig instanceof VCSRoleConfig) {
				VCSRoleConfig vcsRoleConfig = (VCSRoleConfig)userConfig;
				// For a role config, the global-copy flag picks the global root label. Otherwise
				// the label is the inherited root, which also receives the role name.
				mHostRefs = vcsRoleConfig.isIsGlobalCopy() ? 					
						new VCSConfigListTreeItem<>(
								GitHostRefTreeItem.class,
								"ContentHubConfigUtils.Hosts.Role.Global.Root",
								hostRefsList)
						: new VCSConfigListTreeItem<>(
								GitHostRefTreeItem.class,
								"ContentHubConfigUtils.Hosts.Role.Inherited.Root",
								vcsRoleConfig.getRoleName(),
								hostRefsList);
			} else {
				mHostRefs = new VCSConfigListTreeItem<>(
						GitHostRefTreeItem.class,
						showRoleRoot ? "ContentHubConfigUtils.Hosts.Role.Root" :  "ContentHubConfigUtils.Hosts.User.Root",
						username,
						hostRefsList);
			}


		} else {
			mVersion = "";
			mHostRefs = new VCSConfigListTreeItem<>(
					GitHostRefTreeItem.class,
					"ContentHubConfigUtils.Hosts.User.Root");
		}
	}

	/**
	 * Yields one read-only reference per role config for this host id, in role order. It passes
	 * whatever getHostRef returns for that id, and each of these references gets no nested role
	 * references of its own.
	 */
	private List<GitHostRefTreeItem> getRoleHostRefs(GitHostTreeItem host, VCSConfigVariableResolver resolver)
	{
		return mRoleConfigs.stream()
				.map(r -> r.getHostRef(host.getId()))
				.map(
				r -> new GitHostRefTreeItem(
						host,
						r,
						Collections.emptyList(),
						resolver,
						true,
						false,
						mIsUserAdmin))
			.collect(Collectors.toList());
	}

	private GitHostRef getHostRef(GitHostTreeItem host)
	{
		return mUserConfig.getHostRef(host.getId());
	}

	public VCSUserConfig export()
	{
		VCSUserConfig result = new VCSUserConfig(mVersion, mHostRefs.stream().map(ref -> ref.export()).collect(Collectors.toList()));
		mExportable = mHostRefs.stream().allMatch(ref -> ref.isExportable());
		return result;
	}
	
	@Override
	public Object[] getChildren()
	{
		return new Object[] {mHostRefs};
	}
	
	public boolean isExportable()
	{
		return mExportable;
	}
	
	/**
	 * Gives false when there are no host references, because anyMatch on an empty stream is false.
	 */
	public boolean isChildModified()
	{
		return mHostRefs.stream().anyMatch(ref -> ref.isChildModified());
	}

}
