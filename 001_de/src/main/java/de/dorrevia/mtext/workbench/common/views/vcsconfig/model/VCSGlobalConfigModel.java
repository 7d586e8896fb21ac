/*
 * Wraps a global version-control config in a tree model and rebuilds it for export. The
 * constructor turns each configured host into a GitHostTreeItem under one list root. export()
 * builds a new VCSGlobalConfig from the current tree items and, in the same call, updates the
 * exportable flag that isExportable() reports.
 */
package de.dorrevia.mtext.workbench.common.views.vcsconfig.model;

import de.dorrevia.mtext.contenthubsupport.vcsconfig.VCSConfigVariableResolver;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.VCSGlobalConfig;

import java.util.stream.Collectors;

public class VCSGlobalConfigModel implements IVCSConfigParentItem
{
	private final VCSConfigListTreeItem<GitHostTreeItem> mHosts;
	
	private final String mVersion;
	
	/**
	 * Stays false until export() has run at least once.
	 */
	private boolean mExportable = false;
	
	public VCSGlobalConfigModel(VCSGlobalConfig config, VCSConfigVariableResolver resolver, boolean isUserRightsAdmin)
	{
		// A null config gives an empty version and a host root with no items.
		if(config != null) {
			mVersion = config.getVersion();
			mHosts = new VCSConfigListTreeItem<>(
					GitHostTreeItem.class,
					"ContentHubConfigUtils.Hosts.Root", 
					config.getHosts().stream().map(host -> new GitHostTreeItem(host, resolver, isUserRightsAdmin, isUserRightsAdmin)).collect(Collectors.toList()));
		} else {
			mVersion = "";
			mHosts = new VCSConfigListTreeItem<>(
					GitHostTreeItem.class,
					"ContentHubConfigUtils.Hosts.Root");
		}
	}

	@Override
	public Object[] getChildren()
	{
		return new Object[] {mHosts};
	}

	public VCSGlobalConfig export()
	{
		VCSGlobalConfig result = new VCSGlobalConfig(mVersion, mHosts.stream().map(host -> host.export()).collect(Collectors.toList()));
		// Host ids must be distinct. For example, ids a, b and a give 2 distinct ids against a
		// size of 3, so the result is not exportable. An empty list gives 0 == 0, and allMatch on
		// an empty stream is true, so it counts as exportable.
		if(mHosts.stream().map(host -> host.getId()).distinct().count() == mHosts.size()) {
			mExportable = mHosts.stream().allMatch(host -> host.isExportable());			
		} else {
			mExportable = false;
		}
		return result;
	}
	
	public VCSConfigListTreeItem<GitHostTreeItem> getHosts()
	{
		return mHosts;
	}
	
	public boolean isExportable()
	{
		return mExportable;
	}

}
