/*
 * Keeps one shared, lazily created state object for the client: icon prefixes, document paths,
 * save and versioning flags and a few other settings. Some values are stored through setters.
 * Others are read again on each call from the navigation parameters of the `NavigationStrategy` or
 * from cookies. Callers reach the state through `get()`, never through the constructor, so every
 * part of the client sees and changes the same fields.
 */
package de.dorrevia.mtext.tonic.client;

import com.google.gwt.http.client.URL;
import com.google.gwt.user.client.Cookies;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.navigation.NavigationStrategy;
import de.dorrevia.mtext.tonic.resource.LoadRequestBuilder;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.function.Supplier;

/**
 * Globally available context information for this client.
 */
public class ClientContext {

    private final NavigationStrategy mNavigation;
    /**
     * Initialised when `get()` first creates the instance, from the window variable `bgPrefix`,
     * with "branding_" passed to `Utils.stringValue` as the fallback; that window variable
     * therefore has to exist before the first `get()` call to take effect.
     */
    private String mBackgroundIconPrefix = Utils.stringValue((String) NativeUtils.getVariableValue("bgPrefix"), "branding_");
    private String mForegroundIconPrefix = Utils.stringValue((String) NativeUtils.getVariableValue("fgPrefix"), "white_");
    private static ClientContext mInstance;
    private String mCurrentDocumentPath;
    private String mOriginalDocumentPath;
    private String mLastModifiedAt;
    /**
     * Built once at construction by `LoadRequestBuilder` with a null argument; `setDefaultAppPath`
     * replaces it afterwards.
     */
    private String mDefaultAppPath = LoadRequestBuilder.buildDocumentsUiQuery(null);
    /**
     * Held as a `Supplier` so the name is produced only when a caller asks for it; null until
     * `setDefaultDocumentName` is called.
     */
    private Supplier<String> mDefaultDocumentName;
    private Language mUserLanguage;
    private boolean mDaemonClientOn = false;
    private boolean mSaveForced = false;
    private boolean mDisposeOnClose = true;
    private boolean mVersioning = false;
    private boolean mDocumentTesting = false;
    /** Optional return URI for Content Hub operations. */
    private String mContentHubReturnURI;
    private boolean mExportDownloadAlways = false;

    /**
     * Use get().
     */
    private ClientContext() {
        // Fixed for the lifetime of the instance; every navigation parameter this class reads
        // (target, base, file, readonly, version, diff, use_sso, rootPathPrefix) comes from this
        // strategy.
        mNavigation = new NavigationStrategy.JSNavigationStrategy();
        // Null means "not loaded yet", which makes `getUserLanguage` read the cookie on demand.
        mUserLanguage = null;
    }

    /**
     * Double-checked creation under the class lock; the field initialisers (window variables,
     * default app path) run inside this first call.
     */
    public static ClientContext get() {
        if (mInstance == null) {
            synchronized (ClientContext.class) {
                if (mInstance == null) {
                    mInstance = new ClientContext();
                }
            }
        }
        return mInstance;
    }

    public String getBackgroundIconPrefix() {
        return mBackgroundIconPrefix;
    }

    public void setBackgroundIconPrefix(String bgIconPrefix) {
        mBackgroundIconPrefix = bgIconPrefix;
    }

    public String getForegroundIconPrefix() {
        return mForegroundIconPrefix;
    }

    public void setForegroundIconPrefix(String fgIconPrefix) {
        mForegroundIconPrefix = fgIconPrefix;
    }

    public String getCurrentDocumentPath() {
        return mCurrentDocumentPath;
    }

    public void setCurrentDocumentPath(String currentDocumentPath) {
        mCurrentDocumentPath = currentDocumentPath;
    }

    public String getOriginalDocumentPath() {
        return mOriginalDocumentPath;
    }

    public void setOriginalDocumentPath(String originalDocumentPath) {
        mOriginalDocumentPath = originalDocumentPath;
    }

    public Supplier<String> getDefaultDocumentName() {
        return mDefaultDocumentName;
    }

    public void setLastModifiedAt(String lastChangeAt) {
        mLastModifiedAt = lastChangeAt;
    }

    public String getLastModifiedAt() {
        return mLastModifiedAt;
    }

    public void setDefaultDocumentName(Supplier<String> defaultDocumentName) {
        mDefaultDocumentName = defaultDocumentName;
    }

    /**
     * With navigation parameter target=create, builds a new name in the library folder from the
     * base and file parameters. For example, base=letters and file=offer gives a document "offer"
     * in library folder "letters". Any other target parses `mOriginalDocumentPath`, so that path
     * must be set beforehand.
     */
    public DocumentName getDocumentName() {
        if ("create".equals(mNavigation.getNavigationParam("target"))) {
            FolderName folder = new FolderName(FolderName.LIB_FOLDER_NAME, (String) mNavigation.getNavigationParam("base"));
            return new DocumentName(folder, (String) mNavigation.getNavigationParam("file"));
        } else {
            return new DocumentName(mOriginalDocumentPath);
        }
    }

    /**
     * URL-decodes the cookie value only when it is non-empty; an absent or empty cookie is
     * returned unchanged.
     */
    public String getUser() {
        String user = Cookies.getCookie("de.dorrevia.mtext.user");
        if (!Utils.isEmpty(user)) {
            user = URL.decode(user);
        }
        return user;
    }

    public NavigationStrategy getNavigation() {
        return mNavigation;
    }

    public boolean isUsingSSO() {
        // Only the exact string "1" enables SSO; "true" or "yes" do not.
        return "1".equals(mNavigation.getNavigationParam("use_sso"));
    }

    /**
     * Caches the first language it resolves; while the cookie is absent the field stays null and
     * the cookie is read again on the next call.
     */
    public Language getUserLanguage() {
        if (mUserLanguage == null) {
            String userLanguage = Cookies.getCookie("de_dorrevia_mtext_user_language");
            if (!Utils.isEmpty(userLanguage)) {
                userLanguage = URL.decode(userLanguage);
            }
            if (userLanguage != null) {
                // Expects language and country joined by an underscore, e.g. "de_DE" yields "de"
                // and "DE" for `Language.fromLanguageCountry`.
                String[] ul = userLanguage.split("_");
                mUserLanguage = Language.fromLanguageCountry(ul[0], ul[1]);
            }
        }
        return mUserLanguage;
    }

    /**
     * There is no matching switch-off method, so once set the flag stays true for this instance.
     */
    public void daemonClientOn() {
        mDaemonClientOn = true;
    }

    public boolean isDaemonClientOn() {
        return mDaemonClientOn;
    }

    public void setSaveForced(boolean saveForced) {
        mSaveForced = saveForced;
    }

    public boolean isSaveForced() {
        return mSaveForced;
    }

    public void setDisposeOnClose(boolean dispose) {
        mDisposeOnClose = dispose;
    }

    public boolean isDisposeOnClose() {
        return mDisposeOnClose;
    }

    public void setVersioning(boolean versioning) {
        mVersioning = versioning;
    }

    public boolean isVersioning() {
        return mVersioning;
    }

    public void setDocumentTesting(boolean documentTesting) {
        mDocumentTesting = documentTesting;
    }

    public boolean isDocumentTesting() {
        return mDocumentTesting;
    }

    /**
     * Retrieves the Content Hub return URI, if available.
     * 
     * @return the Content Hub return URI.
     */
    public String getContentHubReturnURI() {
        return mContentHubReturnURI;
    }

    /**
     * Sets the Content Hub return URI.
     * 
     * @param contentHubReturnURI the URI.
     */
    public void setContentHubReturnURI(String contentHubReturnURI) {
        mContentHubReturnURI = contentHubReturnURI;
    }

    /**
     * Determines if this document is opened read only.
     * 
     * @return true if read only, false otherwise.
     */
    public boolean isReadOnly() {
        // `Boolean.parseBoolean` accepts "true" in any case and treats null as false; a non-empty
        // version or diff parameter forces read-only regardless of readonly.
        return Boolean.parseBoolean((String) mNavigation.getNavigationParam("readonly"))
                // versions and diffs are always read only
                || !Utils.isEmpty((String) mNavigation.getNavigationParam("version")) || !Utils.isEmpty((String) mNavigation.getNavigationParam("diff"));
    }

    /**
     * Retrieve the root path prefix, if any.
     * 
     * @return the root path prefix or the empty string.
     */
    public String getRootPathPrefix() {
        final String result = (String) mNavigation.getNavigationParam("rootPathPrefix");
        // Absent parameter maps to the empty string, so callers never get null here.
        return (result == null) ? "" : result;
    }

    /**
     * Retrieve the root path prefix from the navigation params if any and prefix it with a slash / if the retrieved prefix is for example
     * marketing/latest the result is /marketing/latest.
     * 
     * @return any prefix found in the navigation parameters or empty string.
     */
    public String getRootPathPrefixWithLeadingSlash() {
        // Goes through `get()`, which is this same singleton, so the result equals calling
        // `getRootPathPrefix()` directly.
        final String rootPathPrefix = get().getRootPathPrefix();
        return rootPathPrefix.isEmpty() ? "" : "/" + rootPathPrefix;
    }

    /**
     * Retrieve the optional root path prefix or <code>null</code> if none is specified.
     * 
     * @return the optional root path prefix or <code>null</code>.
     */
    public String getRootPathPrefixOrNull() {
        final String rootPathPrefix = getRootPathPrefix();
        // An absent parameter and one set to the empty string both produce null.
        return rootPathPrefix.isEmpty() ? null : rootPathPrefix;
    }

    public String getDefaultAppPath() {
        return mDefaultAppPath;
    }

    public void setDefaultAppPath(String path) {
        mDefaultAppPath = path;
    }

    public boolean isExportDownloadAlways() {
        return mExportDownloadAlways;
    }

    public void setExportDownloadAlways(boolean exportAlwaysDownload) {
        mExportDownloadAlways = exportAlwaysDownload;
    }
}
