/*
 * Wizard page where the user picks a Git authorization type in a combo and enters either a static
 * access token or OAuth client settings, which getConfiguredAuth turns into a GitAuth. Every text
 * field's listener calls validateInput, which marks bad fields, sets the page error message and
 * the completion flag. The combo listener shows only the composite for the chosen type and
 * revalidates. The three OAuth URL fields take default texts computed from the host-type and
 * Git-URL suppliers, and pageChanged refreshes them. createControl has to run before the other
 * public methods, because it creates the combo and fields they read.
 */
package de.dorrevia.mtext.workbench.common.views.vcsconfig.wizard;

import de.dorrevia.mtext.contenthubsupport.vcsconfig.VCSConfigVariableResolver;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitAuth;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitAuthType;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitHostType;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.VCSConfigTextField;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.model.GitHostTreeItem;

import java.util.List;
import java.util.function.Supplier;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class VCSConfigAuthWizardPage extends WizardPage implements IVCSConfigAdvancedWizard
{
  private Composite                                  mAdvancedComposite;
  private Combo                                      mAuthCombo;
  private VCSConfigTextField                         mAccessTokenField, mClientIdField, mClientSecretField, mContentHubUrlField, mOAuthTokenExchangeUrlField, mOAuthEndpointUrlField,
      mOAuthRedirectUrlField;
  private ControlDecoration                          mAccessTokenError, mClientIdError, mClientSecretError, mContentHubUrlError, mOAuthTokenExchangeUrlError, mOAuthEndpointUrlError,
      mOAuthRedirectUrlError;
  /**
   * Starts true, so the page counts as complete until validateInput first runs. Only validateInput
   * changes it afterwards.
   */
  private boolean                                    mIsValid = true;
  private Supplier<GitHostType>                      mGitHostSupplier;
  private Supplier<String>                           mGitUrlSupplier;
  /**
   * Holds the last advanced toggle, so that switching the combo back to OAuth restores the
   * advanced fields' visibility.
   */
  private boolean                                    mAdvancedChecked;
  private VCSConfigVariableResolver                  mResolver;
  /**
   * Null in the add-host version. In the repo-info version it is used only to label the
   * NOT_CONFIGURED entry with the host's own auth type.
   */
  private GitHostTreeItem                            mHost;

  /**
   * Add host wizard version
   */
  public VCSConfigAuthWizardPage(Supplier<GitHostType> pGitHostSupplier, Supplier<String> pGitUrlSupplier, VCSConfigVariableResolver pResolver)
  {
    // The same text serves as page name and title, and the page has no image.
    super(VCSConfigWizardUtils.WIZARD_AUTH_TITLE, VCSConfigWizardUtils.WIZARD_AUTH_TITLE, null);
    this.setDescription(VCSConfigWizardUtils.WIZARD_AUTH_DESC);
    this.mGitHostSupplier = pGitHostSupplier;
    this.mGitUrlSupplier = pGitUrlSupplier;
    mResolver = pResolver;
  }

  /**
   * Repo info version
   */
  public VCSConfigAuthWizardPage(Supplier<GitHostType> pGitHostSupplier, Supplier<String> pGitUrlSupplier, VCSConfigVariableResolver pResolver, GitHostTreeItem pHost)
  {
    this(pGitHostSupplier, pGitUrlSupplier, pResolver);
    mHost = pHost;
  }

  @Override
  public void createControl(Composite pParent)
  {
    Composite lComposite = VCSConfigWizardUtils.createBaseComposite(pParent);

    final GridData lLayoutDataField = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
    // Each composite gets its own GridData. The combo listener can then set exclude on each one
    // separately and collapse the hidden composite's space.
    final GridData lAccessTokenLayoutData = new GridData(SWT.FILL, SWT.TOP, true, false);
    final GridData lOAuthLayoutData = new GridData(SWT.FILL, SWT.TOP, true, false);

    Composite comboControl = VCSConfigWizardUtils.createComposite(lComposite, new GridData(SWT.FILL, SWT.TOP, true, false), true);
    Label havingLabel = new Label(comboControl, SWT.NONE);
    havingLabel.setText(Messages.getString("ContentHubConfigUtils.Authorization") + ": ");
    havingLabel.setToolTipText(VCSConfigWizardUtils.WIZARD_AUTH_TYPE_TOOLTIP);
    mAuthCombo = new Combo(comboControl, SWT.DROP_DOWN | SWT.READ_ONLY);
    mAuthCombo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
    // Items are built in enum declaration order, so a combo index equals the GitAuthType.values()
    // index that getAuthType relies on.
    String[] authTypes = List.of(GitAuthType.values()).stream().map(this::getAuthTypeTranslation).toArray(String[]::new);
    mAuthCombo.setItems(authTypes);
    mAuthCombo.select(0);
    mAuthCombo.setToolTipText(VCSConfigWizardUtils.WIZARD_AUTH_TYPE_TOOLTIP);

    Composite oAuthComposite = VCSConfigWizardUtils.createComposite(lComposite, lAccessTokenLayoutData, false);
    mAccessTokenField = VCSConfigWizardUtils.createTextField(oAuthComposite, "ContentHubConfigUtils.StaticAccessToken", VCSConfigWizardUtils.WIZARD_STATIC_ACCESS_TOKEN_TOOLTIP, (e) -> validateInput(),
        lLayoutDataField, mResolver);
    mAccessTokenError = VCSConfigWizardUtils.createErrorWarning(mAccessTokenField, VCSConfigWizardUtils.WIZARD_FIELD_EMPTY);

    Composite oAuthComposite2 = VCSConfigWizardUtils.createComposite(lComposite, lOAuthLayoutData, false);
    mContentHubUrlField = VCSConfigWizardUtils.createTextField(oAuthComposite2, VCSConfigWizardUtils.CONTENTHUB_URL, VCSConfigWizardUtils.CONTENTHUB_URL_TOOLTIP, (e) -> validateInput(),
        lLayoutDataField, mResolver);
    mContentHubUrlError = VCSConfigWizardUtils.createErrorWarning(mContentHubUrlField, VCSConfigWizardUtils.WIZARD_URL_INVALID);
    // The redirect default is derived from the content hub URL, so it is refreshed on every edit.
    // The lambda reads mOAuthRedirectUrlField when the event fires, after the next line has
    // assigned it.
    mContentHubUrlField.addModifyListener((e) -> mOAuthRedirectUrlField.refresh());
    mOAuthRedirectUrlField = VCSConfigWizardUtils.createTextField(oAuthComposite2, "ContentHubConfigUtils.ContentHubRedirectUri", VCSConfigWizardUtils.OAUTH_CONTENTHUB_REDIRECT_URI_TOOLTIP,
        (e) -> validateInput(), lLayoutDataField, mResolver);
    mOAuthRedirectUrlError = VCSConfigWizardUtils.createErrorWarning(mOAuthRedirectUrlField, VCSConfigWizardUtils.WIZARD_URL_INVALID);
    mClientIdField = VCSConfigWizardUtils.createTextField(oAuthComposite2, "ContentHubConfigUtils.ClientId", VCSConfigWizardUtils.WIZARD_OAUTH_CLIENT_ID_TOOLTIP, (e) -> validateInput(), lLayoutDataField,
        mResolver);
    mClientIdError = VCSConfigWizardUtils.createErrorWarning(mClientIdField, VCSConfigWizardUtils.WIZARD_FIELD_EMPTY);
    mClientSecretField = VCSConfigWizardUtils.createTextField(oAuthComposite2, "ContentHubConfigUtils.ClientSecret", VCSConfigWizardUtils.WIZARD_OAUTH_CLIENT_SECRET_TOOLTIP, (e) -> validateInput(),
        lLayoutDataField, mResolver);
    mClientSecretError = VCSConfigWizardUtils.createErrorWarning(mClientSecretField, VCSConfigWizardUtils.WIZARD_FIELD_EMPTY);
    // Holds the host authorization and token URLs. It is shown only for OAuth while the advanced
    // toggle is on.
    mAdvancedComposite = VCSConfigWizardUtils.createComposite(lComposite, new GridData(SWT.FILL, SWT.TOP, true, false), false);
    mOAuthEndpointUrlField = VCSConfigWizardUtils.createTextField(mAdvancedComposite, "ContentHubConfigUtils.HostAuthUri", VCSConfigWizardUtils.OAUTH_HOST_AUTH_URI_TOOLTIP, (e) -> validateInput(),
        lLayoutDataField, mResolver);
    mOAuthEndpointUrlError = VCSConfigWizardUtils.createErrorWarning(mOAuthEndpointUrlField, VCSConfigWizardUtils.WIZARD_URL_INVALID);
    mOAuthTokenExchangeUrlField = VCSConfigWizardUtils.createTextField(mAdvancedComposite, "ContentHubConfigUtils.HostAccessTokenUri", VCSConfigWizardUtils.OAUTH_HOST_ACCESS_TOKEN_URI_TOOLTIP,
        (e) -> validateInput(), lLayoutDataField, mResolver);
    mOAuthTokenExchangeUrlError = VCSConfigWizardUtils.createErrorWarning(mOAuthTokenExchangeUrlField, VCSConfigWizardUtils.WIZARD_URL_INVALID);

    mAuthCombo.addSelectionListener(new SelectionAdapter()
    {
      @Override
      public void widgetSelected(SelectionEvent e)
      {
        var selectedItem = getAuthType();

        // Hides everything first and then re-shows only the parts for the selected type. Any type
        // other than STATIC or OAUTH therefore leaves all input hidden.
        oAuthComposite.setVisible(false);
        oAuthComposite2.setVisible(false);
        mAdvancedComposite.setVisible(false);

        // With exclude set, the grid layout skips the hidden composites instead of leaving blank
        // space for them.
        lAccessTokenLayoutData.exclude = true;
        lOAuthLayoutData.exclude = true;

        if (selectedItem == GitAuthType.STATIC)
        {
          lAccessTokenLayoutData.exclude = false;
          oAuthComposite.setVisible(true);
        }
        else if (selectedItem == GitAuthType.OAUTH)
        {
          lOAuthLayoutData.exclude = false;
          oAuthComposite2.setVisible(true);
          mAdvancedComposite.setVisible(mAdvancedChecked);
        }

        // The layout pass is needed for the exclude changes to take effect.
        lComposite.layout();
        validateInput();
      }
    });

    setControl(lComposite);
    pageChanged();

    // Method references are re-evaluated on each refresh, so the defaults follow the current host
    // type and Git URL.
    mOAuthTokenExchangeUrlField.setDefaultText(this::getTokenExchangeUrl);
    mOAuthEndpointUrlField.setDefaultText(this::getOAuthEndpointUrl);
    mOAuthRedirectUrlField.setDefaultText(this::getRedirectUrl);
  }

  private String getAuthTypeTranslation(GitAuthType pAuthTypeKey)
  {
    // When a host is given and already has an auth type, the NOT_CONFIGURED entry names that type.
    // This shows the user what will be inherited.
    if (pAuthTypeKey == GitAuthType.NOT_CONFIGURED && mHost != null && mHost.getAuthType().getValue() != GitAuthType.NOT_CONFIGURED)
    {
      return Messages.format("ContentHubConfigRepoInfoWizardPage.NotConfiguredInherit", Messages.getString(mHost.getAuthType().getValue().toString()));
    }
    // A wizard-specific message key wins when it is defined. Otherwise the generic key named after
    // the enum constant is used.
    String specificKey = "ContentHubConfigWizardUtils.WizardAddHost." + pAuthTypeKey;
    if (Messages.isDefined(specificKey))
    {
      return Messages.getString(specificKey);
    }
    return Messages.getString(pAuthTypeKey.toString());
  }

  private String getTokenExchangeUrl()
  {
    // Index 0 selects the token-exchange template of getOAuthDefaultUrl, and 1 selects the
    // endpoint template.
    return getOAuthUrl(0);
  }

  private String getOAuthEndpointUrl()
  {
    return getOAuthUrl(1);
  }

  private String getRedirectUrl()
  {
    // Returns an empty default while the content hub URL is invalid, so no redirect is built from
    // bad input.
    if (!VCSConfigWizardUtils.isRedirectUrlValid(mContentHubUrlField, mResolver))
    {
      return "";
    }
    else
    {
      // Completes the content hub URL with the host type's default redirect template, which is
      // index 2.
      return VCSConfigWizardUtils.autocompleteURL(mContentHubUrlField.getText(), VCSConfigWizardUtils.getOAuthDefaultUrl(mGitHostSupplier.get(), 2), false);
    }
  }

  private String getOAuthUrl(int pId)
  {
    GitHostType type = mGitHostSupplier.get();
    // The template contains a format placeholder that receives the Git URL. The placeholder result
    // then passes through replaceProtocol.
    String tokenUrl = VCSConfigWizardUtils.getOAuthDefaultUrl(type, pId);
    String gitUrl = VCSConfigWizardUtils.stripEndSlash(mGitUrlSupplier.get());
    tokenUrl = String.format(tokenUrl, gitUrl);
    tokenUrl = VCSConfigWizardUtils.replaceProtocol(tokenUrl);
    return tokenUrl;
  }

  public GitAuthType getAuthType()
  {
    // The selection index has to be a valid position in values(). The read-only combo with an
    // initial select(0) keeps an entry selected.
    return GitAuthType.values()[mAuthCombo.getSelectionIndex()];
  }

  public GitAuth getConfiguredAuth()
  {
    // Stays null for any type other than STATIC or OAUTH, such as NOT_CONFIGURED.
    GitAuth auth = null;
    GitAuthType authType = getAuthType();
    if (authType == GitAuthType.STATIC)
      auth = new GitAuth.Static(mAccessTokenField.getText());
    else if (authType == GitAuthType.OAUTH)
      auth = new GitAuth.OAuth(mClientIdField.getText(), mClientSecretField.getText(), mOAuthTokenExchangeUrlField.getText(), mOAuthEndpointUrlField.getText(), mOAuthRedirectUrlField.getText());
    return auth;
  }

  @Override
  public boolean isPageComplete()
  {
    // Returns the flag cached by validateInput rather than recomputing it.
    return mIsValid;
  }

  public void validateInput()
  {
    GitAuthType authType = getAuthType();

    if (authType == GitAuthType.STATIC)
    {
      mIsValid = VCSConfigWizardUtils.checkNotEmpty(mAccessTokenField, mResolver);
      VCSConfigWizardUtils.showErrorHint(mIsValid, mAccessTokenError);
    }
    else if (authType == GitAuthType.OAUTH)
    {
      boolean isValidClientId = VCSConfigWizardUtils.checkNotEmpty(mClientIdField, mResolver);
      boolean isValidClientSecret = VCSConfigWizardUtils.checkNotEmpty(mClientSecretField, mResolver);
      boolean isValidContentHubUrl = VCSConfigWizardUtils.isUrlValid(mContentHubUrlField, mResolver);
      // The redirect field uses isRedirectUrlValid, not the plain URL check applied to the content
      // hub URL.
      boolean isValidRedirectUrl = VCSConfigWizardUtils.isRedirectUrlValid(mOAuthRedirectUrlField, mResolver);
      // Hints are updated for all four fields before combining the results, so every faulty field
      // is marked at once and not only the first.
      VCSConfigWizardUtils.showErrorHint(isValidClientId, mClientIdError);
      VCSConfigWizardUtils.showErrorHint(isValidClientSecret, mClientSecretError);
      VCSConfigWizardUtils.showErrorHint(isValidContentHubUrl, mContentHubUrlError);
      VCSConfigWizardUtils.showErrorHint(isValidRedirectUrl, mOAuthRedirectUrlError);
      mIsValid = isValidClientId && isValidClientSecret && isValidContentHubUrl && isValidRedirectUrl;

      // The advanced URLs are checked only while their composite is visible, so hidden fields
      // never block completion.
      if (mAdvancedComposite.isVisible())
      {
        boolean isValidOAuthTokenExchangeUrl = VCSConfigWizardUtils.isUrlValid(mOAuthTokenExchangeUrlField, mResolver);
        boolean isValidOAuthEndpointUrl = VCSConfigWizardUtils.isUrlValid(mOAuthEndpointUrlField, mResolver);
        VCSConfigWizardUtils.showErrorHint(isValidOAuthTokenExchangeUrl, mOAuthTokenExchangeUrlError);
        VCSConfigWizardUtils.showErrorHint(isValidOAuthEndpointUrl, mOAuthEndpointUrlError);
        mIsValid = mIsValid && isValidOAuthTokenExchangeUrl && isValidOAuthEndpointUrl;
      }
    }
    else
    {
      // Types other than STATIC and OAUTH need no input and always count as valid.
      mIsValid = true;
    }

    // Passing null clears any earlier error message.
    setErrorMessage(mIsValid ? null : VCSConfigWizardUtils.WIZARD_INPUT_ERROR);
    setPageComplete(mIsValid);
  }

  public void pageChanged()
  {
    // Recomputes the default texts, for example after the host type or Git URL on another page has
    // changed.
    mOAuthEndpointUrlField.refresh();
    mOAuthRedirectUrlField.refresh();
    mOAuthTokenExchangeUrlField.refresh();
  }

  @Override
  public void setAdvancedVisible(boolean pVisible)
  {
    // Stored even when OAuth is not selected, so that a later switch to OAuth honours it.
    mAdvancedChecked = pVisible;

    if (getAuthType() == GitAuthType.OAUTH)
    {
      mAdvancedComposite.setVisible(mAdvancedChecked);
    }
    else
    {
      mAdvancedComposite.setVisible(false);
    }

    // Revalidates because visibility decides whether the advanced URLs take part in validation.
    validateInput();
  }
}
