package de.dorrevia.mtext.workbench.common.views.vcsconfig.wizard;

import de.dorrevia.mtext.contenthubsupport.vcsconfig.VCSConfigVariableResolver;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitHostType;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.validators.BranchValidator;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.validators.IdValidator;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.validators.RelativeURLValidator;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.validators.URLValidator;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.views.vcsconfig.VCSConfigTextField;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Utils.
 *
 */
public class VCSConfigWizardUtils {

    private static final String HTTPS = "https";

    private static final String HTTP = "http";

    private static final String CONTENTHUB_APP = "/contenthub/app";

    // Wizard relate strings
    public static final String WIZARD_AUTH_DESC = Messages.getString("ContentHubConfigWizardUtils.WizardAuthDescription"); //$NON-NLS-1$

    public static final String WIZARD_AUTH_TITLE = Messages.getString("ContentHubConfigWizardUtils.WizardAuthTitle"); //$NON-NLS-1$

    public static final String WIZARD_REPO_DESC = Messages.getString("ContentHubConfigWizardUtils.WizardRepoDescription"); //$NON-NLS-1$

    public static final String WIZARD_REPO_TITLE = Messages.getString("ContentHubConfigWizardUtils.WizardRepoTitle"); //$NON-NLS-1$

    public static final String WIZARD_HOST_DESC = Messages.getString("ContentHubConfigWizardUtils.WizardHostDescription"); //$NON-NLS-1$

    public static final String WIZARD_HOST_TITLE = Messages.getString("ContentHubConfigWizardUtils.WizardHostTitle"); //$NON-NLS-1$

    public static final String WIZARD_FILL_USER_INFO = Messages.getString("ContentHubConfigWizardUtils.WizardFillUserInfo"); //$NON-NLS-1$

    public static final String WIZARD_INPUT_ERROR = Messages.getString("ContentHubConfigWizardUtils.WizardInputErrorHint"); //$NON-NLS-1$

    public static final String WIZARD_FIELD_EMPTY = Messages.getString("ContentHubConfigWizardUtils.WizardFieldEmpty"); //$NON-NLS-1$

    public static final String WIZARD_FIELD_NUMERICAL = Messages.getString("ContentHubConfigWizardUtils.WizardFieldNumerical"); //$NON-NLS-1$

    public static final String WIZARD_URL_INVALID = Messages.getString("ContentHubConfigWizardUtils.WizardUrlInvalid"); //$NON-NLS-1$

    /**
     * These two messages are formatted once at class load with the invalid sequences of the
     * validators.
     */
    public static final String WIZARD_ID_INLAVID = Messages.format("ContentHubConfigWizardUtils.WizardIdInvalid", //$NON-NLS-1$
            IdValidator.getInstance().getInvalidSequencesString());

    public static final String WIZARD_BRANCH_INLAVID = //
            Messages.format("ContentHubConfigWizardUtils.WizardBranchInvalid", //$NON-NLS-1$
                    BranchValidator.getInstance().getInvalidSequencesString());

    public static final String WIZARD_GIT_EMAIL_TOOLTIP = Messages.getString("ContentHubConfigWizardUtils.WizardGitEmailTooltip"); //$NON-NLS-1$

    public static final String WIZARD_GIT_USERNAME_TOOLTIP = Messages.getString("ContentHubConfigWizardUtils.WizardGitUsernameTooltip"); //$NON-NLS-1$

    public static final String WIZARD_HOST_TYPE_TOOLTIP = Messages.getString("ContentHubConfigWizardUtils.WizardHostTypeTooltip"); //$NON-NLS-1$

    public static final String WIZARD_HOST_ID_TOOLTIP = Messages.getString("ContentHubConfigWizardUtils.WizardHostIdTooltip"); //$NON-NLS-1$

    public static final String WIZARD_REPO_ID_TOOLTIP = Messages.getString("ContentHubConfigWizardUtils.WizardRepoIdTooltip"); //$NON-NLS-1$

    public static final String WIZARD_PERMISSION_TOOLTIP = Messages.getString("ContentHubConfigWizardUtils.WizardPermissionTooltip"); //$NON-NLS-1$

    public static final String WIZARD_DEFAULT_BRANCH_TOOLTIP = Messages.getString("ContentHubConfigWizardUtils.WizardDefaultBranchTooltip"); //$NON-NLS-1$

    public static final String WIZARD_AUTH_TYPE_TOOLTIP = Messages.getString("ContentHubConfigWizardUtils.WizardAuthTypeTooltip"); //$NON-NLS-1$

    public static final String WIZARD_OAUTH_CLIENT_SECRET_TOOLTIP = Messages.getString("ContentHubConfigWizardUtils.WizardOAuthSecretTooltip"); //$NON-NLS-1$

    public static final String WIZARD_OAUTH_CLIENT_ID_TOOLTIP = Messages.getString("ContentHubConfigWizardUtils.WizardOAuthIdTooltip"); //$NON-NLS-1$

    public static final String WIZARD_STATIC_ACCESS_TOKEN_TOOLTIP = Messages.getString("ContentHubConfigWizardUtils.WizardAccessTokenTooltip"); //$NON-NLS-1$

    public static final String HOST_API_URL_TOOLTIP = Messages.getString("ContentHubConfigWizardUtils.ApiUrlTooltip"); //$NON-NLS-1$

    public static final String HOST_URL_LABEL = Messages.getString("ContentHubConfigWizardUtils.HostUrlLabel"); //$NON-NLS-1$

    public static final String HOST_URL_TOOLTIP = Messages.getString("ContentHubConfigWizardUtils.HostUrlTooltip"); //$NON-NLS-1$

    public static final String GITLAB_REPO_PARAMETER_TOOLTIP = Messages.getString("ContentHubConfigWizardUtils.GitLabParamTooltip"); //$NON-NLS-1$

    // dynamic id
    public static final String DEFAULT_REPO_PARAMETER_TOOLTIP_ID = "ContentHubConfigWizardUtils.DefaultRepoParamTooltip"; //$NON-NLS-1$

    public static final String CLONE_URL_LABEL = Messages.getString("ContentHubConfigWizardUtils.WizardAddRepo.CloneUrlLabel"); //$NON-NLS-1$

    public static final String CLONE_URL_TOOLTIP = Messages.getString("ContentHubConfigWizardUtils.CloneUrlTooltip"); //$NON-NLS-1$

    public static final String OAUTH_HOST_AUTH_URI_TOOLTIP = Messages.getString("ContentHubConfigWizardUtils.OAuthHostAuthUriTooltip"); //$NON-NLS-1$

    public static final String OAUTH_HOST_ACCESS_TOKEN_URI_TOOLTIP = Messages.getString("ContentHubConfigWizardUtils.OAuthHostAccessTokenUriTooltip"); //$NON-NLS-1$

    public static final String OAUTH_CONTENTHUB_REDIRECT_URI_TOOLTIP = Messages.getString("ContentHubConfigWizardUtils.OAuthContentHubRedirectUriTooltip");

    public static final String CONTENTHUB_URL = Messages.getString("ContentHubConfigWizardUtils.ContentHubUrl");

    public static final String CONTENTHUB_URL_TOOLTIP = Messages.getString("ContentHubConfigWizardUtils.ContentHubUrlTooltip");

    public static final String WIZARD_ADDITIONAL_INFORMATION_DESC = Messages.getString("ContentHubConfigWizardUtils.WizardAdditionalInfoPageDesc");

    public static final String WIZARD_ADDITIONAL_INFORMATION_TITLE = Messages.getString("ContentHubConfigWizardUtils.WizardAdditionalInfoPageTitle");

    public static final String WIZARD_FIELD_WITH_VARIABLES_PREVIEW_LABEL = "ContentHubConfigWizardUtils.FieldWithVariablesPreviewLabel";

    public static final String WIZARD_FIELD_WITH_VARIABLES_RESOLVES_TO_EMPTY_VALUE = "ContentHubConfigWizardUtils.FieldWithVariablesResolvesToEmptyValue";

    public static final String WIZARD_FIELD_WITH_VARIABLES_HINT_LABEL = "ContentHubConfigWizardUtils.FieldWithVariablesHintLabel";

    /**
     * This map is created at its declaration, which runs before the static block fills it.
     */
    private static final Map<GitHostType, String[]> OAUTH_DEFAULT_URLS = new EnumMap<>(GitHostType.class);

    static final EnumMap<GitHostType, String> HOST_API_DEFAULT_URLS;

    static final Map<GitHostType, String> REPO_PARAM_NAME_IDS;

    static final Map<GitHostType, String> GIT_CLOUD_DEFAULT_URL;

    static {
        // Each array is ordered access token, authorize, redirect. The first two contain "%s" for
        // the host URL. The redirect entry is a relative path checked by isRedirectUrlValid.
        OAUTH_DEFAULT_URLS.put(GitHostType.GITEA, new String[]{"%s/login/oauth/access_token", "%s/login/oauth/authorize",
                "/contenthub/app/oauth/gitea/callback"});
        OAUTH_DEFAULT_URLS.put(GitHostType.GITHUB, new String[]{"%s/login/oauth/access_token", "%s/login/oauth/authorize",
                "/contenthub/app/oauth/github/callback"});
        OAUTH_DEFAULT_URLS.put(GitHostType.GITLAB, new String[]{"%s/oauth/token", "%s/oauth/authorize",
                "/contenthub/app/oauth/gitlab/callback"});
        OAUTH_DEFAULT_URLS.put(GitHostType.BITBUCKET_CLOUD, new String[]{"%s/site/oauth2/access_token",
                "%s/site/oauth2/authorize", "/contenthub/app/oauth/bitbucket/callback"});
        OAUTH_DEFAULT_URLS.put(GitHostType.BITBUCKET_SERVER, new String[]{"%s/rest/oauth2/latest/token",
                "%s/rest/oauth2/latest/authorize", "/contenthub/app/oauth/bitbucket/callback"});
        // accessToken, authorize, redirect

        HOST_API_DEFAULT_URLS = new EnumMap<>(GitHostType.class);
        // Each pattern has exactly one "%s", which estimateApiUrl fills with the host URL.
        HOST_API_DEFAULT_URLS.put(GitHostType.GITEA, "%s/api/v1"); //$NON-NLS-1$
        HOST_API_DEFAULT_URLS.put(GitHostType.GITHUB, "%s"); //$NON-NLS-1$
        HOST_API_DEFAULT_URLS.put(GitHostType.GITLAB, "%s/api/v4"); //$NON-NLS-1$
        HOST_API_DEFAULT_URLS.put(GitHostType.BITBUCKET_CLOUD, "%s/2.0"); //$NON-NLS-1$
        HOST_API_DEFAULT_URLS.put(GitHostType.BITBUCKET_SERVER, "%s/rest/api/1.0"); //$NON-NLS-1$

        // These values are message keys and are not resolved here.
        REPO_PARAM_NAME_IDS = new EnumMap<>(GitHostType.class);
        REPO_PARAM_NAME_IDS.put(GitHostType.GITEA, "ContentHubConfigUtils.Owner"); //$NON-NLS-1$
        REPO_PARAM_NAME_IDS.put(GitHostType.GITHUB, "ContentHubConfigUtils.Owner"); //$NON-NLS-1$
        REPO_PARAM_NAME_IDS.put(GitHostType.GITLAB, "ContentHubConfigUtils.ProjectId"); //$NON-NLS-1$
        REPO_PARAM_NAME_IDS.put(GitHostType.BITBUCKET_CLOUD, "ContentHubConfigUtils.Workspace"); //$NON-NLS-1$
        REPO_PARAM_NAME_IDS.put(GitHostType.BITBUCKET_SERVER, "ContentHubConfigUtils.Project"); //$NON-NLS-1$

        GIT_CLOUD_DEFAULT_URL = new EnumMap<>(GitHostType.class);
        GIT_CLOUD_DEFAULT_URL.put(GitHostType.GITEA, "https://gitea.com"); //$NON-NLS-1$
        GIT_CLOUD_DEFAULT_URL.put(GitHostType.GITLAB, "https://gitlab.com"); //$NON-NLS-1$
        GIT_CLOUD_DEFAULT_URL.put(GitHostType.GITHUB, "https://github.com"); //$NON-NLS-1$
        GIT_CLOUD_DEFAULT_URL.put(GitHostType.BITBUCKET_CLOUD, "https://bitbucket.org"); //$NON-NLS-1$
        // BITBUCKET_SERVER has no public cloud instance, so its default is empty rather than a
        // URL.
        GIT_CLOUD_DEFAULT_URL.put(GitHostType.BITBUCKET_SERVER, ""); //$NON-NLS-1$
    }

    public static void showErrorHint(boolean valid, ControlDecoration error) {
        // A null decoration is ignored, so fields created without one can share this call.
        if (error != null) {
            if (valid) {
                error.hide();
            } else {
                error.show();
            }
        }
    }

    /**
     * Check that the field's string contains text and that the variable are correctly resolved.
     *
     * @param field the field to check
     * @param sb    the string builder that will contain the resolved text
     * @return true if the field is not empty <b>and</b> the variables are correctly resolved
     */
    public static boolean checkNotEmpty(Text field, StringBuilder sb, VCSConfigVariableResolver resolver) {
        // Blank raw text is rejected before the resolver is called, and in that case sb is left
        // untouched.
        if (field.getText().isBlank()) {
            return false;
        }
        // The resolved text is appended to sb. Every caller in this class passes a fresh builder.
        // The result is false when variables are missing, and also when they resolve to blank
        // text.
        var missingVariables = resolver.evaluateString(field.getText(), sb);
        return missingVariables.isEmpty() && !sb.toString().isBlank();
    }

    /**
     * Check that the field's string contains text and that the variable are correctly resolved.
     *
     * @param field the field to check
     * @return true if the field is not empty <b>and</b> the variables are correctly resolved
     */
    public static boolean checkNotEmpty(Text field, VCSConfigVariableResolver resolver) {
        StringBuilder sb = new StringBuilder();
        return checkNotEmpty(field, sb, resolver);
    }

    /**
     * Supplement an input url with a given suffix if necessary.
     *
     * @param inputUrl        url
     * @param desiredSuffix   ending that the url should have
     * @param replaceProtocol if protocol should be replaced with https
     * @return the generated url
     */
    public static String autocompleteURL(String inputUrl, String desiredSuffix, boolean replaceProtocol) {
        if (desiredSuffix.startsWith(CONTENTHUB_APP) && inputUrl.contains(CONTENTHUB_APP)) {
            inputUrl = inputUrl.substring(0, inputUrl.indexOf(CONTENTHUB_APP));
            return replaceProtocol ? replaceProtocol(inputUrl + desiredSuffix) : inputUrl + desiredSuffix;
        }

        for (int suffixIndex = 0; suffixIndex < inputUrl.length(); suffixIndex++) {
            if (desiredSuffix.startsWith(inputUrl.substring(suffixIndex))) {
                return replaceProtocol ? replaceProtocol(inputUrl.substring(0, suffixIndex) + desiredSuffix) :
                        inputUrl.substring(0, suffixIndex) + desiredSuffix;
            }
        }

        return replaceProtocol ? replaceProtocol(inputUrl + desiredSuffix) : inputUrl + desiredSuffix;
    }

    /**
     * Private constructor. Only constant.
     */
    private VCSConfigWizardUtils() {
    }

    /**
     * Create an error decoration for a field.
     *
     * @param field       field which uses this warning.
     * @param description description
     */
    public static ControlDecoration createErrorWarning(Control field, String description) {
        // The decoration sits at the top-left corner of the control and uses the standard error
        // image from the registry.
        ControlDecoration decoration = new ControlDecoration(field, SWT.TOP | SWT.LEFT);
        decoration.setDescriptionText(description);
        decoration.setImage(FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage());
        return decoration;
    }

    /**
     * Create a warning decoration for a field.
     *
     * @param field       field which uses this warning.
     * @param description description
     */
    public static ControlDecoration createWarning(Control field, String description) {
        ControlDecoration decoration = new ControlDecoration(field, SWT.TOP | SWT.LEFT);
        decoration.setDescriptionText(description);
        decoration.setImage(FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_WARNING).getImage());
        return decoration;
    }

    /**
     * Create a label and a text field.
     *
     * @param accessTokenComposite base composite
     * @param labelId              label id. Some of it set from dynamic.
     * @param tooltip              tooltip
     * @param modifListener        modify listener
     * @param layoutData           grid data
     * @return vcs config text field
     */
    public static VCSConfigTextField createTextField(Composite accessTokenComposite, String labelId, String tooltip,
                                                     ModifyListener modifListener, GridData layoutData, VCSConfigVariableResolver resolver) {
        return createTextField(accessTokenComposite, labelId, tooltip, modifListener, layoutData, resolver, false);
    }

    /**
     * Create a label and a text field.
     *
     * @param accessTokenComposite base composite
     * @param labelId              label id. Some of it set from dynamic.
     * @param tooltip              tooltip
     * @param modifListener        modify listener
     * @param layoutData           grid data
     * @return vcs config text field
     */
    public static VCSConfigTextField createTextField(Composite accessTokenComposite, String labelId, String tooltip,
                                                     ModifyListener modifListener, GridData layoutData, VCSConfigVariableResolver resolver,
                                                     boolean enableProposals) {
        // The label is created before the field so that it takes the grid cell in front of it.
        // labelId is a message key resolved here, and ": " is appended.
        Label fieldLabel = new Label(accessTokenComposite, SWT.NONE);
        fieldLabel.setText(Messages.getString(labelId) + ": ");
        fieldLabel.setToolTipText(tooltip);

        VCSConfigTextField field = new VCSConfigTextField(accessTokenComposite, SWT.BORDER, resolver, enableProposals);
        field.setLayoutData(layoutData);
        // A null listener is allowed and simply not registered.
        if (modifListener != null) {
            field.addModifyListener(modifListener);
        }
        field.setToolTipText(tooltip);
        return field;
    }

    /**
     * Check whether the resolved text of the field is a valid URL.
     *
     * @param field GUI field
     * @return true if urlString of the field is valid. Otherwise false.
     */
    public static boolean isUrlValid(Text field, VCSConfigVariableResolver resolver) {
        StringBuilder urlStringBuilder = new StringBuilder();
        // The URL check runs on the resolved text, so a field holding variables is judged by what
        // it expands to.
        if (checkNotEmpty(field, urlStringBuilder, resolver) && URLValidator.getInstance().isValid(urlStringBuilder.toString())) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isRedirectUrlValid(Text field, VCSConfigVariableResolver resolver) {
        StringBuilder urlStringBuilder = new StringBuilder();
        // Unlike isUrlValid, this accepts a relative URL, matching the path-only redirect
        // defaults.
        if (checkNotEmpty(field, urlStringBuilder, resolver) && RelativeURLValidator.getInstance().isValid(urlStringBuilder.toString())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Create base composite.
     *
     * @param parent parent
     * @return base composite.
     */
    public static Composite createBaseComposite(Composite parent) {
        // The base composite has a single column.
        Composite composite = createComposite(parent, new GridData(SWT.FILL, SWT.FILL, true, true), true, 1);
        ((GridLayout) composite.getLayout()).marginTop = 15;
        return composite;
    }

    public static Composite createComposite(Composite parent, GridData layoutData, boolean visible) {
        return createComposite(parent, layoutData, visible, 3);
    }

    /**
     * Create a composite.
     *
     * @param parent parent
     * @return base composite.
     */
    private static Composite createComposite(Composite parent, GridData layoutData, boolean visible, int cols) {
        Composite childComposite = new Composite(parent, SWT.NONE);
        childComposite.setLayoutData(layoutData);
        // Columns are forced to equal width, so in the three-column default each column gets a
        // third of the width.
        GridLayout gridLayout = new GridLayout(cols, true);
        gridLayout.marginWidth = 10;
        gridLayout.marginHeight = 0;
        gridLayout.horizontalSpacing = 10;
        gridLayout.verticalSpacing = 10;
        childComposite.setLayout(gridLayout);
        // The composite can be created hidden and revealed later without rebuilding its children.
        childComposite.setVisible(visible);

        return childComposite;
    }

    /**
     * Class to popluate a map for variable resolution in MUser Section
     */
    public static class VCSConfigMUserResolverInfo {
        private Supplier<String> mLoginIdProvider;
        private Function<String, Map<VCSConfigVariableResolver.UserVariableWithHint, String>> mNewResolverMapFunction;

        public VCSConfigMUserResolverInfo(Supplier<String> loginIdProvider,
                Function<String, Map<VCSConfigVariableResolver.UserVariableWithHint, String>> newResolverMapFunction) {
            mLoginIdProvider = loginIdProvider;
            mNewResolverMapFunction = newResolverMapFunction;
        }

        /**
         * Provider function for acquiring the Login Id.
         *
         * @return The (login) ID of the current MUser.
         */
        public Supplier<String> getLoginIdProvider() {
            // This returns the supplier itself, so the login id is read only when the caller
            // invokes it.
            return mLoginIdProvider;
        }

        /**
         * Provider of the new resolver map
         *
         * @param loginId The login id of the MUser which should be loaded.
         * @return A Map for variable resolution.
         */
        public Map<VCSConfigVariableResolver.UserVariableWithHint, String> getResolverMap(String loginId) {
            // The function runs on every call, so each call can build a new map for the given
            // login id.
            return mNewResolverMapFunction.apply(loginId);
        }

        /**
         * Update current login id and resolver map provider.
         *
         * @param newResolverInfo New variable resolution Info object.
         */
        public void refresh(VCSConfigMUserResolverInfo newResolverInfo) {
            // Both providers are replaced in place, so anyone already holding this instance sees
            // the new ones.
            mLoginIdProvider = newResolverInfo.mLoginIdProvider;
            mNewResolverMapFunction = newResolverInfo.mNewResolverMapFunction;
        }
    }

    /**
     * Simple class to represent the MUser-information used by VCSConfig.
     * This is necessary, as there is no direct use of MUser in this bundle.
     * MUser is or acts similar to the following fields.
     */
    public static class VCSConfigMUserName {
        private final String mLoginId;
        private final String mNameWithGuid;

        public VCSConfigMUserName(String loginId, String nameWithGuid) {
            mLoginId = loginId;
            mNameWithGuid = nameWithGuid;
        }

        public String getLoginId() {
            return mLoginId;
        }

        public String getNameWithGuid() {
            return mNameWithGuid;
        }
    }

    /**
     * Return defaulr URLs of {@link GitHostType}
     *
     * @param hostType    Host type
     * @param urlTypeIdex Which kind of URL
     * @return URL which has typeURLID.
     */
    public static String getOAuthDefaultUrl(GitHostType hostType, int urlTypeIdex) {
        // urlTypeIdex must be 0, 1 or 2, following the array order above. A host type with no
        // entry gets null from the map, and the array access then throws.
        return OAUTH_DEFAULT_URLS.get(hostType)[urlTypeIdex];
    }

    /**
     * Get Cleaned Git url. A trailing slash is removed and an http protocol is replaced with https.
     *
     * @return cleaned git url
     */
    public static String getGitUrl(Text gitUrlField) {
        // Reads the raw field text without resolving variables.
        String cleanedText = gitUrlField.getText();
        cleanedText = stripEndSlash(cleanedText);
        cleanedText = replaceProtocol(cleanedText);
        return cleanedText;
    }

    public static String stripEndSlash(String cleanedText) {
        if (cleanedText.endsWith("/")) {
            cleanedText = cleanedText.substring(0, cleanedText.length() - 1);
        }
        return cleanedText;
    }

    public static String replaceProtocol(String url) {
        // The "https" test must come first, because "https" also starts with "http" and would
        // otherwise become "httpss". The match is case-sensitive and applies only at the start of
        // the string.
        if (!url.startsWith(HTTPS) && url.startsWith(HTTP)) {
            url = url.replaceFirst(HTTP, HTTPS);
        }
        return url;
    }

    /**
     * Estimate Api url from url.
     *
     * @param gitUrlField field including the git url
     * @param gitHostType GitHostType
     * @param resolver    variable resolver
     * @return empty when apiUrl is empty or there is no apiURL, otherwisae api Url
     */
    public static String estimateApiUrl(Text gitUrlField, GitHostType gitHostType, VCSConfigVariableResolver resolver) {
        if (!isUrlValid(gitUrlField, resolver)) {
            return "";
        }
        if (gitHostType == GitHostType.GITEA || gitHostType == GitHostType.GITLAB || gitHostType == GitHostType.BITBUCKET_SERVER) {
            return String.format(HOST_API_DEFAULT_URLS.get(gitHostType), getGitUrl(gitUrlField));
        } else if (gitHostType == GitHostType.GITHUB || gitHostType == GitHostType.BITBUCKET_CLOUD) {

            // get URI from the url string
            try {
                // This parses the raw field text, not the variable-resolved text that isUrlValid
                // checked above.
                URI uri = new URI(gitUrlField.getText());
                String protocol = uri.getScheme();
                String domain = uri.getAuthority();
                String path = uri.getPath();

                // Without an authority (host part) no API host can be derived, so an empty string
                // is returned. The same applies to a host with no dot and to an unparsable URI.
                if (domain == null) {
                    return "";
                }

                String[] hostParts = domain.split("\\."); //$NON-NLS-1$
                if (hostParts.length < 2) {
                    return "";
                }

                String newPath;
                if (hostParts.length > 2) {
                    hostParts[0] = "api"; //$NON-NLS-1$
                    newPath = String.join(".", hostParts) + path;
                } else {
                    newPath = "api." + domain + path;
                }
                String modifiedUrl = replaceProtocol(protocol) + "://" + newPath; //$NON-NLS-1$

                return String.format(HOST_API_DEFAULT_URLS.get(gitHostType), modifiedUrl);
            } catch (URISyntaxException e) {
                return "";
            }
        }
        return "";
    }

    /**
     * Return Default Cloud Url for some kind of Git.
     *
     * @param hostType GitHostType
     * @return default cloud url, e.g. GitLab https://gitlab.com, Gitea https://gitea.com
     */
    public static String getCloudDefaultUrl(GitHostType hostType) {
        // This returns null for a host type without an entry in the map.
        return GIT_CLOUD_DEFAULT_URL.get(hostType);
    }
}
