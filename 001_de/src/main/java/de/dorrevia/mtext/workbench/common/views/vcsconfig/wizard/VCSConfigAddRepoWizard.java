/*
 * Runs a three-page wizard that adds a GitRepository to an existing host. The host type comes from
 * the given host item, not from user input, and both the auth page and the repo info page also
 * receive that host. performFinish() takes the repository from the first page and attaches the
 * auth, user info and permission collected on the later pages. getConfiguredRepo() produces a
 * result even if the wizard was never finished, and canFinish() allows finishing only from the
 * repo info page.
 */
package de.dorrevia.mtext.workbench.common.views.vcsconfig.wizard;

import de.dorrevia.mtext.contenthubsupport.vcsconfig.VCSConfigVariableResolver;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitAuth;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitHostType;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitRepository;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitUserInfo;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.RepoPermission;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.model.EnumDependentTreeItem;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.model.GitHostTreeItem;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.model.VCSConfigListTreeItem;

import org.eclipse.jface.wizard.Wizard;

public class VCSConfigAddRepoWizard extends Wizard
{
	private final VCSConfigAddRepoWizardPage mAddRepoPage;
	private final VCSConfigAuthWizardPage mAuthPage;
	private VCSConfigRepoInfoWizardPage mRepoInfoPage;
	private boolean mFinished = false;

	private GitRepository mConfiguredRepo;
	
	public VCSConfigAddRepoWizard(GitHostTreeItem host, VCSConfigListTreeItem<EnumDependentTreeItem> existingItems, VCSConfigVariableResolver resolver, VCSConfigWizardUtils.VCSConfigMUserResolverInfo resolverInfo)
	{
		// The host's type value is cast to GitHostType, so that value must actually be a
		// GitHostType.
		mAddRepoPage = new VCSConfigAddRepoWizardPage((GitHostType)host.getHostType().getValue(), existingItems, resolver);
		// The lambda reads the host type again on each call, and the URL comes from the repo
		// page's current input.
		mAuthPage = new VCSConfigAuthWizardPage(() -> (GitHostType)host.getHostType().getValue(),mAddRepoPage::getGitUrl, resolver, host);
		mRepoInfoPage = new VCSConfigRepoInfoWizardPage(false, resolver, host, resolverInfo);
		addPage(mAddRepoPage);
		addPage(mAuthPage);
		addPage(mRepoInfoPage);
		
		setWindowTitle(VCSConfigWizardUtils.WIZARD_REPO_TITLE);
	}

	/**
	 * Each call asks the repo page for a new GitRepository, so a repeated call replaces
	 * mConfiguredRepo.
	 */
	@Override
	public boolean performFinish()
	{
		GitRepository repo = mAddRepoPage.getConfiguredRepo();
		GitAuth auth = mAuthPage.getConfiguredAuth();
		GitUserInfo uInfo = mRepoInfoPage.getConfiguredUserInfo();
		RepoPermission permission = mRepoInfoPage.getConfiguredPermission();
		repo.setAuth(auth);
		repo.setUserInfo(uInfo);
		repo.setPermission(permission);
		mConfiguredRepo = repo;
		mFinished = true;
		return mFinished;
	}

	/**
	 * Without a finish, the repository is built from the pages' current contents.
	 */
	public GitRepository getConfiguredRepo()
	{
		if(!mFinished) {
			performFinish();
		}
		return mConfiguredRepo;
	}

	/**
	 * Finishing is allowed only when the repo info page is showing and reports that it is
	 * complete.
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
