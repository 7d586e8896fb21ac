/*
 * Runs a three-page wizard (host, auth, repo info) that builds a new GitHost. The auth page gets
 * method references to the host page's type and URL getters, so it always reads the values
 * currently entered. performFinish() takes the host from the first page and adds the auth, user
 * info and permission from the other two.
 */
package de.dorrevia.mtext.workbench.common.views.vcsconfig.wizard;

import de.dorrevia.mtext.contenthubsupport.vcsconfig.VCSConfigVariableResolver;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitAuth;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitHost;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitUserInfo;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.RepoPermission;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.model.GitHostTreeItem;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.model.VCSConfigListTreeItem;

import org.eclipse.jface.wizard.Wizard;

public class VCSConfigAddHostWizard extends Wizard
{
	private final VCSConfigAddHostWizardPage mAddHostPage;
	private final VCSConfigAuthWizardPage mAuthPage;
	private final VCSConfigRepoInfoWizardPage mRepoInfoPage;
	private boolean mFinished = false;

	private GitHost mConfiguredHost;
	
	public VCSConfigAddHostWizard(VCSConfigListTreeItem<GitHostTreeItem> existingItems, VCSConfigVariableResolver resolver, VCSConfigWizardUtils.VCSConfigMUserResolverInfo resolverInfo)
	{
		mAddHostPage = new VCSConfigAddHostWizardPage(existingItems, resolver);
		mAuthPage = new VCSConfigAuthWizardPage(mAddHostPage::getHostType, mAddHostPage::getGitUrl, resolver);
		mRepoInfoPage = new VCSConfigRepoInfoWizardPage(true, resolver, resolverInfo);
		addPage(mAddHostPage);
		addPage(mAuthPage);
		addPage(mRepoInfoPage);
		
		setWindowTitle(VCSConfigWizardUtils.WIZARD_HOST_TITLE);
	}

	/**
	 * Each call asks the host page for a new GitHost, so a repeated call replaces mConfiguredHost.
	 */
	@Override
	public boolean performFinish()
	{
		GitHost host = mAddHostPage.getConfiguredHost();
		GitAuth auth = mAuthPage.getConfiguredAuth();
		GitUserInfo uInfo = mRepoInfoPage.getConfiguredUserInfo();
		RepoPermission permission = mRepoInfoPage.getConfiguredPermission();
		host.setAuth(auth);
		host.setUserInfo(uInfo);
		host.setPermission(permission);
		mConfiguredHost = host;
		mFinished = true;
		return mFinished;
	}

	/**
	 * If the wizard never finished, this still builds a host from whatever the pages currently
	 * hold.
	 */
	public GitHost getConfiguredHost()
	{
		if(!mFinished) {
			performFinish();
		}
		return mConfiguredHost;
	}

	/**
	 * Finishing is allowed only on the last page, and only once that page reports it is complete.
	 */
	@Override
	public boolean canFinish()
	{
		if(getContainer().getCurrentPage() instanceof VCSConfigRepoInfoWizardPage && mRepoInfoPage.isPageComplete()) {
			return true;
		} else {
			return false;
		}
	}
}
