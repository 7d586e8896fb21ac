/*
 * Gathers the string keys, option section paths, project type names, resource state and type
 * lists, and attribute names used by ContentHub code; the class cannot be instantiated. Several
 * values are built from others: the section arrays extend one another and the VCS attribute names
 * are composed by concatenation, so editing a base constant changes every derived one.
 * SupportUtils.isDataSource reads DATA_SOURCE_FILE_EXTENSIONS, and VISIBLE_RESOURCE_STATES draws
 * on State.
 */
package de.dorrevia.mtext.contenthubsupport.gwtcompatible;

import de.dorrevia.mtext.resource.ResourceType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Collection of compile and config time constants
 */
public class SupportConstants
{
    /**
     * Property keys sharing the dorrevia.env.contenthub prefix; the last four add a gitmode
     * segment after it.
     */
    public static final String DISABLE_SERVICES_PROP = "dorrevia.env.contenthub.disableservices";
    public static final String BACKEND_MODE_PROP = "dorrevia.env.contenthub.backend-mode";
    public static final String FORCE_PUBLISH_SERVICE_PROP = "dorrevia.env.contenthub.gitmode.force-publish-service";
    public static final String FORCE_UNLOCK_SERVICE_PROP = "dorrevia.env.contenthub.gitmode.force-unlock-service";
    public static final String GIT_JGIT_CACHE_PATH_PROP = "dorrevia.env.contenthub.gitmode.repo-cache-root";
    public static final String USE_STATIC_AUTH_COOKIE_NAMES_PROP = "dorrevia.env.contenthub.gitmode.use-static-auth-cookie-names";

    public static final String CONTENTHUB_WORKDIR_NAME = "contenthub";
    /**
     * Default value for the cache path, the setting also named by GIT_JGIT_CACHE_PATH_PROP and
     * OPTIONS_PROPERTY_JGIT_CACHE_PATH.
     */
    public static final String DEFAULT_JGIT_CACHE_PATH = "contenthub_mirror_cache";

    public static final String OPTIONS_SECTION_TONIC = "Tonic";
    public static final String OPTIONS_SECTION_CONTENTHUB = "ContentHub";
    public static final String OPTIONS_SECTION_REPOSITORY = "Repository";
    public static final String OPTIONS_PROPERTY_REPOSITORYURL = "RepositoryURL";
    public static final String OPTIONS_PROPERTY_RATE_LIMIT_WARN_THRESHOLD = "RateLimitWarnAtPerc";
    public static final String OPTIONS_PROPERTY_UNPUBLISHED_CONFLICTS_CHECK = "checkForUnpublishedConflicts";
    public static final String OPTIONS_PROPERTY_VERSION_PRUNING = "deletePublishedResourceHistory";
    /**
     * Option names counterpart to the keys above, looked up within the section sequences defined
     * further down.
     */
    public static final String OPTIONS_PROPERTY_BACKEND_MODE = "BackendMode";
    public static final String OPTIONS_PROPERTY_JGIT_CACHE_PATH = "MirrorCachePath";
    public static final String OPTIONS_PROPERTY_USE_STATIC_AUTH_COOKIE_NAMES = "UseStaticAuthCookieNames";
    /**
     * Prefix for option names outside the fixed set; it keeps the dot that the Quarkus variant
     * below replaces.
     */
    public static final String OPTIONS_CUSTOM_PROPERTY_PREFIX = "custom.";
    // custom property prefix for Quarkus, with "." replaced by "_"
    public static final String OPTIONS_CUSTOM_PROPERTY_PREFIX_IN_QUARKUS = "custom_";

    public static final String OPTIONS_SECTION_REFERENCE_SEARCH = "ReferenceSearch";
    public static final String OPTIONS_PROPERTY_REFSEARCH_INDEX_NAME_PREFIX = "IndexNamePrefix";
    public static final String OPTIONS_PROPERTY_REFSEARCH_ENGINE_URL = "EngineURL";
    public static final String OPTIONS_PROPERTY_REFSEARCH_ANALYZER = "Analyzer";
    public static final String OPTIONS_PROPERTY_REFSEARCH_AUTH_MODE = "AuthMode";
    public static final String OPTIONS_PROPERTY_REFSEARCH_AUTH_USER = "AuthUser";
    public static final String OPTIONS_PROPERTY_REFSEARCH_AUTH_PASS = "AuthPass";
    public static final String OPTIONS_PROPERTY_REFSEARCH_AUTH_TOKEN = "AuthToken";

    /**
     * Section name sequences: the first is Tonic then ContentHub, and the other two each append
     * one more section to it, Repository or ReferenceSearch.
     */
    public static final String[] SECTION_CONTENT_HUB = new String[]{OPTIONS_SECTION_TONIC, OPTIONS_SECTION_CONTENTHUB};
    public static final String[] SECTION_REPOSITORY = new String[]{OPTIONS_SECTION_TONIC, OPTIONS_SECTION_CONTENTHUB, OPTIONS_SECTION_REPOSITORY};
    public static final String[] SECTION_REFSEARCH = new String[]{OPTIONS_SECTION_TONIC, OPTIONS_SECTION_CONTENTHUB, OPTIONS_SECTION_REFERENCE_SEARCH};

    // -------------------------------------------------
    // Project types
    // -------------------------------------------------

    public static final String ACTIVATION_SERVER_GUID = "_activationserver_";

    /**
     * Each project type string is its constant name without the _PROJECT_TYPE suffix.
     */
    public static final String APPLICATION_PROJECT_TYPE = "APPLICATION";
    public static final String FRAGMENT_PROJECT_TYPE = "FRAGMENT";
    public static final String HIDDEN_PROJECT_TYPE = "HIDDEN";
    public static final String LIBRARY_PROJECT_TYPE = "LIBRARY";


    /**
     * Holds eleven of the twelve State values; DELETED alone is left out.
     */
    public static final State[] VISIBLE_RESOURCE_STATES = new State[] {
            State.ACTIVE,
            State.ACTIVE_CHECKOUT,
            State.ACTIVE_RESTORED,
            State.PUBLISH_REQUESTED,
            State.PUBLISH_STAGED,
            State.PUBLISH_PROCESSING,
            State.PUBLISH_COMMITED,
            State.CONFLICT_PUBLISH,
            State.CONFLICT_UNLOCK,
            State.BLOCKED_PUBLISH,
            State.BLOCKED_UNLOCK
    };

    /**
     * Read-only list; calling add or remove on it throws UnsupportedOperationException.
     */
    public static final List<ResourceType> DEFAULT_PRISTINE_RESOURCE_TYPES = Collections.unmodifiableList(Arrays.asList(
            ResourceType.TONIC_MODEL,
            ResourceType.TONIC_TEMPLATE,
            ResourceType.TONIC_TESTCASE,
            ResourceType.METADATA_CONTAINER,
            ResourceType.IMAGE));

    /**
     * Same five types as DEFAULT_PRISTINE_RESOURCE_TYPES plus VERSION_LIST, the type that
     * SupportUtils gives data sources.
     */
    public static final List<ResourceType> DEFAULT_OVERLAY_RESOURCE_TYPES = Collections.unmodifiableList(Arrays.asList(
            ResourceType.TONIC_MODEL,
            ResourceType.TONIC_TEMPLATE,
            ResourceType.TONIC_TESTCASE,
            ResourceType.METADATA_CONTAINER,
            ResourceType.IMAGE,
            ResourceType.VERSION_LIST));

    /**
     * Entries carry the leading dot and are lower case because getFileExtension keeps the dot and
     * isDataSource lower-cases before the lookup; Set.of makes the set immutable.
     */
    public static final Set<String> DATA_SOURCE_FILE_EXTENSIONS = Set.of(".csv", ".json", ".xml");

    public static final String TENANTS_ATTR_NAME = "Tenants";

    public static final String VCS_GLOBAL_CONFIG_ROLE_NAME = "_contenthub_global_configuration_";
    public static final String VCS_GLOBAL_CONFIG_ATTR_NAME = "GlobalConfig";
    /**
     * Evaluates to "_contenthub_global_configuration_.GlobalConfig"; the full name prefixes
     * "Attribute.", giving "Attribute._contenthub_global_configuration_.GlobalConfig".
     */
    public static final String VCS_GLOBAL_CONFIG_ATTR_FQN = VCS_GLOBAL_CONFIG_ROLE_NAME+"."+ VCS_GLOBAL_CONFIG_ATTR_NAME;
    public static final String VCS_GLOBAL_CONFIG_ATTR_FULLNAME = "Attribute."+VCS_GLOBAL_CONFIG_ATTR_FQN;
    public static final String VCS_USER_CONFIG_ATTR_NAME = "VCSConfig";
    /**
     * Evaluates to "Rights.MText.ContentHub.VCSConfig", and the full name to
     * "Attribute.Rights.MText.ContentHub.VCSConfig".
     */
    public static final String VCS_USER_CONFIG_ATTR_FQN = "Rights.MText.ContentHub."+ VCS_USER_CONFIG_ATTR_NAME;
    public static final String VCS_USER_CONFIG_ATTR_FULLNAME = "Attribute."+ VCS_USER_CONFIG_ATTR_FQN;

    /**
     * Schema versions of the user and global VCS configuration.
     */
    public static final String VCS_CONFIG_USER_SCHEMA_VERSION = "1";
    public static final String VCS_CONFIG_GLOBAL_SCHEMA_VERSION = "1";

    /**
     * Private so the holder cannot be instantiated.
     */
    private SupportConstants() {}
}
