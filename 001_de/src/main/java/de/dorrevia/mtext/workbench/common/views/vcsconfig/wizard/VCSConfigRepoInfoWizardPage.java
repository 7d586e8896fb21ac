/*
 * Builds a wizard page where a repository gets a permission and an optional git user name and
 * email. Each text field is paired with a label that previews how its variables resolve. The page
 * holds its own resolver, built from the one passed in, and both the text fields and the preview
 * logic use it. invokeUserDialog swaps that resolver's variable map for a chosen login, then
 * refreshes both previews. createControl must run before refresh, getConfiguredPermission or
 * getConfiguredUserInfo, since those read the widgets it creates.
 */
package de.dorrevia.mtext.workbench.common.views.vcsconfig.wizard;

import de.dorrevia.mtext.contenthubsupport.vcsconfig.VCSConfigVariableResolver;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitUserInfo;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.RepoPermission;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.VCSConfigTextField;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.model.GitHostTreeItem;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.model.GitUserInfoTreeItem;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.wizard.VCSConfigWizardUtils.VCSConfigMUserResolverInfo;

import java.util.List;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Add additional information such as user name or permission to an existing git repository
 */
public class VCSConfigRepoInfoWizardPage extends WizardPage {
  private Combo mPermissionCombo;
  private VCSConfigTextField mUsernameField;
  private VCSConfigTextField mEmailField;
  private VCSConfigVariableResolver mResolver;
  private GitHostTreeItem mHost;
  /**
   * When true, NOT_CONFIGURED is left out of the permission combo.
   */
  private boolean mFilterNotSetPermission;
  private VCSConfigMUserResolverInfo mResolverInfo;
  private Label mUsernameResolved;
  private Label mEmailResolved;
  private Composite mComposite;
  /**
   * Grey is a display system colour and is not disposed here; orange is allocated by this page and
   * released when the parent shell is disposed.
   */
  private Color mGrey;
  private Color mOrange;
  /**
   * Set only to true in this class; isPageComplete returns it as is.
   */
  private boolean mIsValid = true;
  /**
   * Permissions offered in the combo, in combo order; getConfiguredPermission indexes this array
   * with the combo's selection index, so both must come from the same filtered list.
   */
  private RepoPermission[] mValidPerm;

  protected VCSConfigRepoInfoWizardPage(boolean filterNotSetPermission,
                                        VCSConfigVariableResolver resolver,
                                        VCSConfigMUserResolverInfo resolverInfo)
  {
    super(VCSConfigWizardUtils.WIZARD_ADDITIONAL_INFORMATION_TITLE, VCSConfigWizardUtils.WIZARD_ADDITIONAL_INFORMATION_TITLE, null);
    setDescription(VCSConfigWizardUtils.WIZARD_ADDITIONAL_INFORMATION_DESC);

    mFilterNotSetPermission = filterNotSetPermission;
    // A separate resolver is built from the given one, and invokeUserDialog later replaces its
    // variable map, so the previews and getResolver work with this instance rather than the
    // argument.
    mResolver = new VCSConfigVariableResolver(resolver);
    mResolverInfo = resolverInfo;
  }

  /**
   * With a host, the text fields default to the host's selected git user, and the NOT_CONFIGURED
   * entry is labelled as inheriting the host's permission; the protected constructor leaves mHost
   * null, giving empty defaults.
   */
  public VCSConfigRepoInfoWizardPage(boolean filterNotSetPermission,
                                     VCSConfigVariableResolver resolver,
                                     GitHostTreeItem host,
                                     VCSConfigMUserResolverInfo resolverInfo)
  {
    this(filterNotSetPermission, resolver, resolverInfo);
    mHost = host;
  }

  @Override
  public void createControl(Composite parent)
  {
    mComposite = VCSConfigWizardUtils.createBaseComposite(parent);

    Composite permissionComposite = VCSConfigWizardUtils.createComposite(mComposite,
        new GridData(SWT.FILL, SWT.TOP, true, false), true);
    // Spans two grid columns; this one GridData object is shared by the combo and both text
    // fields.
    GridData layoutDataField = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);

    Label permissionLabel = new Label(permissionComposite, SWT.NONE);
    permissionLabel.setText(Messages.getString("ContentHubConfigUtils.Permission") + ": ");
    permissionLabel.setToolTipText(VCSConfigWizardUtils.WIZARD_PERMISSION_TOOLTIP);
    mPermissionCombo = new Combo(permissionComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
    mPermissionCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    // Example: with mFilterNotSetPermission false every RepoPermission is kept; with true only
    // NOT_CONFIGURED is dropped, and the rest stay in enum order.
    mValidPerm = List.of(RepoPermission.values()).stream().filter(perm -> !mFilterNotSetPermission || perm != RepoPermission.NOT_CONFIGURED).toArray(RepoPermission[]::new);
    mPermissionCombo.setItems(List.of(mValidPerm).stream().map(this::getPermissionTranslation).toArray(String[]::new));
    // Preselects the first permission so getConfiguredPermission has a valid index without any
    // user action.
    mPermissionCombo.select(0);
    mPermissionCombo.setToolTipText(VCSConfigWizardUtils.WIZARD_PERMISSION_TOOLTIP);
    mPermissionCombo.setLayoutData(layoutDataField);

    Composite userInfoComposite = VCSConfigWizardUtils.createComposite(mComposite,
        new GridData(SWT.FILL, SWT.TOP, true, false), true);

    mGrey = parent.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY);
    mOrange = new Color(parent.getDisplay(), new RGB(255, 140, 0));
    // Ties the custom colour's lifetime to the shell; the null and isDisposed checks avoid
    // disposing it twice.
    parent.getShell().addListener(SWT.Dispose, e -> { if (mOrange != null  && !mOrange.isDisposed()) mOrange.dispose(); });

    mUsernameField = VCSConfigWizardUtils.createTextField(userInfoComposite, "ContentHubConfigUtils.UserName", VCSConfigWizardUtils.WIZARD_GIT_USERNAME_TOOLTIP,
            null, layoutDataField, mResolver, true);
    // Evaluated lazily; casts the host's selected user info item to GitUserInfoTreeItem, and
    // yields an empty default when there is no host.
    mUsernameField.setDefaultText(() -> mHost != null ? ((GitUserInfoTreeItem) mHost.getUserInfo().getSelectedItem()).getGitUserName().getDisplayedValue() : "");
    // Empty spacer taking one grid cell ahead of the two-column preview label.
    Label usernameSpaceLabel = new Label(userInfoComposite, SWT.NONE);
    usernameSpaceLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
    mUsernameResolved = new Label(userInfoComposite, SWT.NONE);
    mUsernameResolved.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
    mUsernameResolved.setText(getResolvedText(mUsernameField));
    mUsernameResolved.setForeground(mGrey);

    mEmailField = VCSConfigWizardUtils.createTextField(userInfoComposite, "ContentHubConfigUtils.UserEmail", VCSConfigWizardUtils.WIZARD_GIT_EMAIL_TOOLTIP, null,
            layoutDataField, mResolver, true);
    mEmailField.setDefaultText(() -> mHost != null ? ((GitUserInfoTreeItem) mHost.getUserInfo().getSelectedItem()).getGitUserEmail().getDisplayedValue() : "");
    Label emailSpaceLabel = new Label(userInfoComposite, SWT.NONE);
    emailSpaceLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
    mEmailResolved = new Label(userInfoComposite, SWT.NONE);
    mEmailResolved.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
    mEmailResolved.setText(getResolvedText(mEmailField));
    mEmailResolved.setForeground(mGrey);

    // Each edit re-evaluates the field's variables and updates its preview label.
    mUsernameField.addModifyListener(e -> refresh(mUsernameField, mUsernameResolved));
    mEmailField.addModifyListener(e -> refresh(mEmailField, mEmailResolved));
    // Run once now so the labels show the hint, preview or warning text and colour instead of the
    // raw resolved text set above.
    refresh(mUsernameField, mUsernameResolved);
    refresh(mEmailField, mEmailResolved);
    setControl(mComposite);

    mIsValid = true;
    setPageComplete(mIsValid);
  }

  /**
   * Picks the label text by comparing the resolved value with the raw field text. If they are
   * equal, no variables took effect, e.g. text without variables, or an empty field resolving to
   * empty, and a grey hint is shown. If they differ and the result is blank, including a failed
   * evaluation that getResolvedText turns into "", an orange warning is shown. Otherwise the label
   * gets a grey preview prefix plus the resolved value.
   */
  public void refresh(VCSConfigTextField field, Label label)
  {
    String resolvedText = getResolvedText(field);
    boolean hasVariable = !resolvedText.equals(field.getText());
    if (!hasVariable)
    {
      resolvedText = Messages.getString("ContentHubConfigWizardUtils.FieldWithVariablesHintLabel");
      label.setForeground(mGrey);
    }
    else
    {
      if (resolvedText.isBlank())
      {
        resolvedText = Messages.getString("ContentHubConfigWizardUtils.FieldWithVariablesResolvesToEmptyValue");
        label.setForeground(mOrange);
      }
      else
      {
        resolvedText = Messages.getString("ContentHubConfigWizardUtils.FieldWithVariablesPreviewLabel") + resolvedText;
        label.setForeground(mGrey);
      }
    }
    label.setText(resolvedText);

    // Relayout is needed because the label text length changes with every refresh.
    mComposite.layout(true, true);
  }

  /**
   * Returns the builder contents only when evaluateString's return value is blank; any non-blank
   * return yields an empty string, whatever was written to the builder.
   */
  private String getResolvedText(VCSConfigTextField field)
  {
    StringBuilder sb = new StringBuilder();
    if (mResolver.evaluateString(field.getText(), sb).isBlank())
    {
      return sb.toString();
    }
    return "";
  }

  private String getPermissionTranslation(RepoPermission permission)
  {
    // Only the NOT_CONFIGURED entry changes, and only when a host exists whose own permission is
    // set; the label then names the host permission that would be inherited.
    if (permission == RepoPermission.NOT_CONFIGURED && mHost != null && mHost.getPermissionField().getValue() != RepoPermission.NOT_CONFIGURED)
    {
      return Messages.format("ContentHubConfigRepoInfoWizardPage.NotConfiguredInherit", Messages.getString(mHost.getPermissionField().getValue().toString()));
    }
    return Messages.getString(permission.toString());
  }

  /**
   * Returns the configured user information, only if it is set in some location
   *
   * @return user information or null
   */
  public GitUserInfo getConfiguredUserInfo()
  {
    // Returns null only if both fields are blank; otherwise both raw, unresolved texts are
    // returned, even if one of them is blank.
    return mUsernameField.getText().isBlank() && mEmailField.getText().isBlank() ? null : new GitUserInfo(mUsernameField.getText(), mEmailField.getText());
  }

  /**
   * Returns the configured repo permission
   *
   * @return repo permission
   */
  public RepoPermission getConfiguredPermission()
  {
    // Relies on mValidPerm and the combo items sharing order; a selection index of -1 would raise
    // an ArrayIndexOutOfBoundsException.
    return mValidPerm[mPermissionCombo.getSelectionIndex()];
  }

  @Override
  public boolean isPageComplete()
  {
    return mIsValid;
  }

  /**
   * Activate the user selection dialog
   */
  public void invokeUserDialog()
  {
    // A null login id leaves the resolver and previews unchanged; otherwise the variables for that
    // login replace the resolver's map, and both previews are redrawn.
    String loginId = mResolverInfo.getLoginIdProvider().get();
    if (loginId != null)
    {
      mResolver.replaceVariablesMap(mResolverInfo.getResolverMap(loginId));
      refresh(mUsernameField, mUsernameResolved);
      refresh(mEmailField, mEmailResolved);
    }
  }

  /**
   * Returns the page's own resolver; the dialog reads its user name for the preview label.
   */
  public VCSConfigVariableResolver getResolver()
  {
    return mResolver;
  }
}
