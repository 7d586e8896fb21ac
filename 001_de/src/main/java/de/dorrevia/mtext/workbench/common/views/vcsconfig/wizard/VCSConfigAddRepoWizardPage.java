/*
 * Wizard page that collects a Git repository's clone URL, default branch, host-specific repository
 * parameter and repository ID, and turns them into a GitRepository of the chosen host type. Every
 * text field calls validateInput on change, which updates the error decorations, the page error
 * message and the completion flag. Editing the clone URL refreshes the ID and parameter fields,
 * whose default texts are derived from the URL's last path segments. setAdvancedVisible shows or
 * hides the ID and parameter parts and then revalidates, because validity depends on which parts
 * are visible.
 */
package de.dorrevia.mtext.workbench.common.views.vcsconfig.wizard;

import de.dorrevia.mtext.contenthubsupport.vcsconfig.VCSConfigVariableResolver;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitHostType;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitRepository;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.validators.BranchValidator;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.validators.IdValidator;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.VCSConfigTextField;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.model.EnumDependentTreeItem;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.model.GitRepositoryTreeItem;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.model.VCSConfigListTreeItem;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/**
 * The host type fixed at construction decides the parameter tooltip, the default parameter value,
 * the numeric warning and the GitRepository subtype built at the end.
 */
public class VCSConfigAddRepoWizardPage extends WizardPage implements IVCSConfigAdvancedWizard
{
   private GitHostType mHostType;

	private Composite mAdvancedComposite;
	private VCSConfigTextField mCloneUrlField;
	private VCSConfigTextField mBranchField;
	private VCSConfigTextField mRepoIdField;
	private VCSConfigTextField mRepoParamField;
	private ControlDecoration mCloneUrlError;
	private ControlDecoration mBranchError;
	private ControlDecoration mRepoIdError;
	private ControlDecoration mRepoParamError;
	private ControlDecoration mRepoParamWarn;
	/**
	 * Stays false until validateInput first runs, so the page starts incomplete.
	 */
	private boolean mIsValid;
	/**
	 * Repositories already configured; a new ID must not match any of their IDs.
	 */
	private VCSConfigListTreeItem<EnumDependentTreeItem> mExistingItems;
	private Composite mRepoParamComposite;
	private VCSConfigVariableResolver mResolver;

	public VCSConfigAddRepoWizardPage(GitHostType type,
			VCSConfigListTreeItem<EnumDependentTreeItem> existingItems, VCSConfigVariableResolver resolver)
	{
		super(VCSConfigWizardUtils.WIZARD_REPO_TITLE, VCSConfigWizardUtils.WIZARD_REPO_TITLE, null);
		setDescription(VCSConfigWizardUtils.WIZARD_REPO_DESC);
		mHostType = type;
		mExistingItems = existingItems;
		mResolver = resolver;
	}

	@Override
	public void createControl(Composite parent)
	{
	  var composite = VCSConfigWizardUtils.createBaseComposite(parent);
	  var layoutDataField = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
    var baseComposite = VCSConfigWizardUtils.createComposite(composite,
        new GridData(SWT.FILL, SWT.FILL, true, false), true);

    mCloneUrlField = VCSConfigWizardUtils.createTextField(baseComposite, VCSConfigWizardUtils.CLONE_URL_LABEL,
        VCSConfigWizardUtils.CLONE_URL_TOOLTIP, e -> validateInput(), layoutDataField, mResolver);
    // The lambda runs only on later edits, so it can use the ID and parameter fields even though
    // they are assigned further down.
    mCloneUrlField.addModifyListener(e -> {mRepoIdField.refresh(); mRepoParamField.refresh(); });
    mCloneUrlError = VCSConfigWizardUtils.createErrorWarning(mCloneUrlField, VCSConfigWizardUtils.WIZARD_URL_INVALID);
    mBranchField = VCSConfigWizardUtils.createTextField(baseComposite, "ContentHubConfigUtils.DefaultBranch",
        VCSConfigWizardUtils.WIZARD_DEFAULT_BRANCH_TOOLTIP, e -> validateInput(), layoutDataField, mResolver);
    mBranchError = VCSConfigWizardUtils.createErrorWarning(mBranchField, VCSConfigWizardUtils.WIZARD_BRANCH_INLAVID);
    // The last argument is true only for GitLab; setAdvancedVisible later recomputes this part's
    // visibility.
    mRepoParamComposite = VCSConfigWizardUtils.createComposite(composite,
        new GridData(SWT.FILL, SWT.FILL, true, false), mHostType == GitHostType.GITLAB);
      // GitLab gets its own tooltip; other hosts get a generic tooltip formatted with the host's
      // parameter name.
      var repoParamTooltip = mHostType == GitHostType.GITLAB ? VCSConfigWizardUtils.GITLAB_REPO_PARAMETER_TOOLTIP
          : Messages.format("ContentHubConfigWizardUtils.DefaultRepoParamTooltip",
          Messages.getString(VCSConfigWizardUtils.REPO_PARAM_NAME_IDS.get(mHostType)));
      mRepoParamField = VCSConfigWizardUtils.createTextField(mRepoParamComposite,
          Messages.getString(VCSConfigWizardUtils.REPO_PARAM_NAME_IDS.get(mHostType)),
          repoParamTooltip, e -> validateInput(), layoutDataField, mResolver);
      mRepoParamError = VCSConfigWizardUtils.createErrorWarning(mRepoParamField,
          VCSConfigWizardUtils.WIZARD_FIELD_EMPTY);
      mRepoParamWarn = VCSConfigWizardUtils.createWarning(mRepoParamField,
          VCSConfigWizardUtils.WIZARD_FIELD_NUMERICAL);
      // The numeric warning starts hidden and is only toggled by validateInput for GitLab.
      mRepoParamWarn.hide();
      mAdvancedComposite = VCSConfigWizardUtils.createComposite(composite,
          new GridData(SWT.FILL, SWT.FILL, true, false), false);
      mRepoIdField = VCSConfigWizardUtils.createTextField(mAdvancedComposite,
          "ContentHubConfigUtils.Repos.RepoID", VCSConfigWizardUtils.WIZARD_REPO_ID_TOOLTIP, e -> validateInput(),
          layoutDataField, mResolver);
      mRepoIdError = VCSConfigWizardUtils.createErrorWarning(mRepoIdField,
          VCSConfigWizardUtils.WIZARD_ID_INLAVID);
    setControl(composite);
    composite.layout();
    // Default-text suppliers are attached only after all fields exist, because they read the clone
    // URL field.
    mRepoIdField.setDefaultText(this::getRepoId);
    mRepoParamField.setDefaultText(this::getRepoParam);
    mBranchField.setDefaultText(() -> "master");
	}

  private String getRepoId()
  {
    return getLastUrlElement(0);
  }

  private String getLastUrlElement(int indexOfElementFromEnd)
  {
    if (!VCSConfigWizardUtils.isUrlValid(mCloneUrlField, mResolver))
    {
      return "";
    }
    indexOfElementFromEnd = indexOfElementFromEnd + 1;
    try
    {
      URI uri = new URI(mCloneUrlField.getText());
      if (uri.getPath() == null)
      {
        return "";
      }
      String[] splitUrl = uri.getPath().split("/");
      if (splitUrl.length < indexOfElementFromEnd)
      {
        return "";
      }
      String repoId = splitUrl[splitUrl.length - indexOfElementFromEnd];
      // Only the last segment loses a ".git" suffix, so a ".git" in an earlier segment stays as it
      // is.
      if (indexOfElementFromEnd == 1 && repoId.endsWith(".git"))
      {
        return repoId.substring(0, repoId.length() - 4);
      } else
      {
        return repoId;
      }
    } catch (URISyntaxException e)
    {
      return "";
    }
  }

  /**
   * Outside GitLab the default parameter is the segment before the repository name, such as "org".
   * For GitLab it stays empty for the user to enter.
   */
  private String getRepoParam()
  {
    if (mHostType != GitHostType.GITLAB)
    {
      return getLastUrlElement(1);
    }
    return "";
  }

  /**
   * Drops the repository parameter and everything after its last occurrence from the path.
   * "/a/org/repo.git" has four segments, so with parameter "org" the path becomes "/a/". A path of
   * up to three segments, like "/org/repo", is reduced to "/". For GitLab the parameter is "",
   * lastIndexOf returns the path length, and the whole path is kept.
   */
  public String getGitUrl()
  {
    try
    {
      var uri = new URI(mCloneUrlField.getText());
      var path = uri.getPath();
      if (path == null || path.isEmpty())
      {
        return uri.toString();
      }
      var segments = path.split("/");
      if (segments.length <= 3)
      {
        return new URI(uri.getScheme(), uri.getAuthority(), "/", uri.getQuery(), uri.getFragment()).toString();
      }
      path = path.substring(0, path.lastIndexOf(getRepoParam()));
      return new URI(uri.getScheme(), uri.getAuthority(), path, uri.getQuery(), uri.getFragment()).toString();
    } catch (URISyntaxException e)
    {
      return "";
    }
  }

  @Override
  public boolean isPageComplete()
  {
    return mIsValid;
  }

  public void validateInput()
  {
    var idStringBuilder = new StringBuilder();
    var urlValid = VCSConfigWizardUtils.isUrlValid(mCloneUrlField, mResolver);
    VCSConfigWizardUtils.showErrorHint(urlValid, mCloneUrlError);
    var branchStringBuilder = new StringBuilder();
    var branchValid = VCSConfigWizardUtils.checkNotEmpty(mBranchField, branchStringBuilder, mResolver)
        && BranchValidator.getInstance().isValid(branchStringBuilder.toString());
    VCSConfigWizardUtils.showErrorHint(branchValid, mBranchError);
    // Unlike the checks below, URL and branch always count toward validity.
    mIsValid = urlValid && branchValid;
    // The ID counts toward validity only while the advanced part is shown, the repository
    // parameter only while its part is shown.
    if (mAdvancedComposite.isVisible())
    {
      // The ID must be non-empty, unused by the existing items and accepted by IdValidator; the
      // checks short-circuit in that order.
      var idValid = VCSConfigWizardUtils.checkNotEmpty(mRepoIdField, idStringBuilder, mResolver)
          && isUniqueId(idStringBuilder.toString()) && IdValidator.getInstance().isValid(idStringBuilder.toString());
      VCSConfigWizardUtils.showErrorHint(idValid, mRepoIdError);
      mIsValid = mIsValid & idValid;
    }
    if (mRepoParamComposite.getVisible())
    {
      var repoParamValid = VCSConfigWizardUtils.checkNotEmpty(mRepoParamField, mResolver);
      VCSConfigWizardUtils.showErrorHint(repoParamValid, mRepoParamError);
      // The numeric check runs when the field is non-empty, or when the warning is already shown
      // so it can be cleared again. The pattern also matches an empty string. The warning never
      // changes mIsValid.
      if (mHostType == GitHostType.GITLAB && (!mRepoParamError.isVisible() || mRepoParamWarn.isVisible()))
      {
        VCSConfigWizardUtils.showErrorHint(mRepoParamField.getText().matches("\\d*"), mRepoParamWarn);
      }
       mIsValid = mIsValid & repoParamValid;
    }
		// A null message clears any earlier error once all visible fields are valid.
		setErrorMessage(mIsValid ? null : VCSConfigWizardUtils.WIZARD_INPUT_ERROR);
		setPageComplete(mIsValid);
	}
		
	public GitRepository getConfiguredRepo()
	{
		// The raw field texts are passed on unchanged to the GitRepository constructor.
		String repoId = mRepoIdField.getText(), repoParam = mRepoParamField.getText();
		String cloneUrl = mCloneUrlField.getText(), branch = mBranchField.getText();
		if (mHostType == GitHostType.GITEA)
		{
			return new GitRepository.Gitea(repoId, cloneUrl, branch, null, null, repoParam, null,
					new ArrayList<>());
		}
		else if (mHostType == GitHostType.GITLAB)
		{
			return new GitRepository.GitLab(repoId, cloneUrl, branch, null, null, repoParam, null,
					new ArrayList<>());
		}
		else if (mHostType == GitHostType.GITHUB)
		{
			return new GitRepository.GitHub(repoId, cloneUrl, branch, null, null, repoParam, null,
					new ArrayList<>());
		}
		else if (mHostType == GitHostType.BITBUCKET_SERVER)
		{
			return new GitRepository.BitbucketServer(repoId, cloneUrl, branch, null, null, repoParam,
					null, new ArrayList<>());
		}
		else
		{
			// Any host type not matched above, including Bitbucket Cloud, ends up here.
			return new GitRepository.BitbucketCloud(repoId, cloneUrl, branch, null, null, repoParam,
					null, new ArrayList<>());
		}
	}
	
	/**
	 * Each existing item's selected item is cast to GitRepositoryTreeItem, so any other kind of
	 * item there throws ClassCastException.
	 */
	private boolean isUniqueId(String id)
	{
		if (mExistingItems.stream().map(item -> (GitRepositoryTreeItem) item.getSelectedItem())
				.filter(item -> item.getId().equals(id))
				.count() == 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	@Override
	public void setAdvancedVisible(boolean visible)
	{
		mAdvancedComposite.setVisible(visible);
		// repo parameter part stays visible for GitLab even when advanced options are hidden
		mRepoParamComposite.setVisible((visible || mHostType == GitHostType.GITLAB));
		// Revalidates because showing or hiding a part adds or removes its checks from the
		// validity result.
		validateInput();
	}
}
