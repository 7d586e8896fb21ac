/*
 * Holds the fixed strings that name HTTP headers, query and form parameters, request path
 * segments, servlet entry points, URL templates and cookies, plus one helper that splits path
 * constants. Almost every value is a literal and therefore a compile-time constant that the
 * compiler copies into using code. The exceptions are the three SERVLET_URL_* values, which
 * Utils.concat computes once when the class initializes, from segment constants declared in this
 * class. getSplittedPathConstant breaks a constant that contains slashes or backslashes into its
 * non-empty segments. Every field is static final and holds either a String or a long, so there is
 * no shared mutable state.
 */
package de.dorrevia.mtext.tonic.resource;

import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.ArrayList;

/**
 * Only static members live here, and the private constructor keeps the class from being
 * instantiated.
 */
public class ServletConstants {

    // Headers

    private ServletConstants() {
    }

    /**
     * All header names here are lowercase and share the x-kw- prefix. HTTP compares header names
     * case-insensitively, so a request sending X-KW-TMP-DOCUMENT-ID still names the same header.
     */
    public static final String HEADER_TMP_DOCUMENT_ID = "x-kw-tmp-document-id";
    public static final String HEADER_ORIGINAL_DOCUMENT_ID = "x-kw-original-document-id";
    public static final String HEADER_DEFAULT_LANGUAGE = "x-kw-default-language";
    public static final String HEADER_DOC_PROJECT = "x-kw-project";
    public static final String HEADER_DOC_DESRCIPTION = "x-kw-description";

    public static final String HEADER_DOC_CREATED_BY = "x-kw-created-by";
    public static final String HEADER_DOC_CREATED_AT = "x-kw-created-at";
    public static final String HEADER_DOC_MODIFIED_BY = "x-kw-modified-by";
    public static final String HEADER_DOC_MODIFIED_AT = "x-kw-modified-at";
    public static final String HEADER_DOC_PRINTED_BY = "x-kw-printed-by";
    public static final String HEADER_DOC_PRINTED_AT = "x-kw-printed-at";

    /**
     * These header constants continue the same x-kw- naming. Renaming one changes what is written
     * and read on both sides of any exchange that uses it.
     */
    public static final String HEADER_DOC_FRAGMENTS = "x-kw-fragments";
    public static final String HEADER_DOC_VERSIONING = "x-kw-versioning";
    public static final String HEADER_DOC_READONLY = "x-kw-readonly";
    public static final String HEADER_PRELOAD_EDITOR = "x-kw-preload";
    public static final String HEADER_USER_LANGUAGE = "x-kw-user-language";
    public static final String HEADER_USER_ROLES = "x-kw-user-roles";
    public static final String HEADER_LAST_ACTIVATION_DATE = "x-kw-last-activation";
    public static final String HEADER_RESOURCE_STORE_HASH = "x-kw-root-hash";
    public static final String HEADER_PRINCIPAL_HASH = "x-kw-principal-hash";
    public static final String HEADER_LOG_LEVEL = "x-kw-log-level";
    public static final String HEADER_SCRIPTS_TO_INJECT = "x-kw-scripts-to-inject";
    public static final String HEADER_CSRF_TOKEN = "x-kw-csrf-token";
    public static final String HEADER_DOC_REFERENCED_RESOURCE_NAMES = "x-kw-referenced-resource-names";
    public static final String HEADER_VERSION_CHANGED = "x-kw-version-changed";

    public static final String HEADER_USE_FAVOURITES = "x-kw-use-favourites";

    public static final String HEADER_MODIFY_FAVOURITES = "x-kw-modify-favourites";

    public static final String HEADER_ACTIVE_REQUESTS_LIMIT = "x-kw-active-requests-limit";

    public static final String HEADER_RETRY_FAILED_REQUESTS = "x-kw-retry-failed";

    public static final String HEADER_RELOAD_ON_FAILURE_REQUESTS = "x-kw-reload-on-failure";
    
    public static final String HEADER_PRELOAD_EXCEPTION_OCCURED = "x-kw-preload-exception-occured";
    
    public static final String HEADER_ESCAPE_OPTIONS = "x-kw-escape-options";

    public static final String HEADER_MISSING_DATA_SOURCE = "x-kw-missing-data-source";

    // Query parameter names
    public static final String QUERY_PARAM_HASH = "hash";
    /**
     * Query parameter names are compared as exact strings, so a value like "key" or "hash" must
     * stay in step with every place that builds or parses the query.
     */
    public static final String QUERY_PARAM_KEY = "key";
    public static final String QUERY_PARAM_HASH_VERSION = "hv";
    /**
     * Unlike its neighbours, this is a value rather than a parameter name; it is declared next to
     * the hv parameter name QUERY_PARAM_HASH_VERSION.
     */
    public static final String SCRIPT_HASH_VERSION = "1";
    public static final String QUERY_PARAM_VALID_AT = "validAt";
    public static final String QUERY_PARAM_ORIGINAL = "original";
    public static final String QUERY_PARAM_TO_REMOVE = "toRemove";
    public static final String QUERY_PARAM_TEMPORARY = "tmp";
    public static final String QUERY_PARAM_MODIFIED_AT = "modifiedAt";
    public static final String QUERY_PARAM_BASE = "base";
    /**
     * "document" is also the value of REQUEST_DOCUMENT_FOLDER, but the two are used in different
     * places: one as a query key and one as a path segment.
     */
    public static final String QUERY_PARAM_DOCUMENT = "document";
    /**
     * This has the same value as PARAM_TARGET_DOCUMENTS, so the two cannot be told apart by their
     * string alone.
     */
    public static final String QUERY_PARAM_DOCUMENTS = "documents";
    public static final String QUERY_PARAM_PAGE = "page";
    public static final String QUERY_PARAM_PAGE_RANGE = "pageRange";
    public static final String QUERY_PARAM_FORM_DATA = "formData";
    public static final String QUERY_PARAM_CONTENT = "content";
    public static final String QUERY_PARAM_PROJECT = "project";

    public static final String QUERY_PARAM_INSERTION_POINT = "mipr";
    public static final String QUERY_PARAM_INSERTION_POINT_HASH = "miprhash";
    public static final String QUERY_PARAM_INSERTION_USEDPROVIDERS_HASH = "miprprovhash";
    public static final String QUERY_PARAM_INSERTION_USEDPROVIDER = "up";
    public static final String QUERY_PARAM_DESTINATION = "destination";
    public static final String QUERY_PARAM_DESTINATIONS = "destinations";
    public static final String QUERY_PARAM_USER_FILENAME = "userFileName";
    public static final String QUERY_PARAM_CONTENT_DISPOSITION = "contentDisposition";
    public static final String QUERY_PARAM_DESCRIPTION = "description";
    public static final String QUERY_PARAM_FONT_FAMILY = "family";
    public static final String QUERY_PARAM_FONT_STYLE = "style";
    public static final String QUERY_PARAM_FONT_WEIGHT = "weight";
    public static final String QUERY_PARAM_UNICODE_RANGE = "range";
    public static final String QUERY_PARAM_NAME = "name";
    public static final String QUERY_PARAM_LANGUAGE_LANGUAGE = "language";
    public static final String QUERY_PARAM_LANGUAGE_COUNTRY = "country";
    public static final String QUERY_PARAM_LANGUAGE_VARIANT = "variant";

    public static final String QUERY_PARAM_REPLACE = "replace";

    public static final String QUERY_PARAM_INLINE_DATA = "inlineData";

    public static final String QUERY_PARAM_IMAGE_TYPE = "imageType";

    public static final String QUERY_PARAM_SECURITY_TOKEN = "securitytoken";

    public static final String QUERY_PARAM_DATASOURCES = "datasources";

    public static final String QUERY_PARAM_FAVOURITES = "favourites";

    public static final String QUERY_PARAM_DATASOURCE_RESOURCES = "dsres";

    // Request resources
    public static final String REQUEST_TEMPLATE_TREE = "templateTree";
    public static final String REQUEST_TEMPLATE_FAVOURITES = "templateFavourites";
    public static final String REQUEST_ADD_FAVOURITE = "addFavourite";
    public static final String REQUEST_REMOVE_FAVOURITE = "removeFavourite";
    /**
     * This is the only request constant with a slash in it, so it spans two path segments.
     * getSplittedPathConstant turns it into {"document", "tree"}, and the first segment equals
     * REQUEST_DOCUMENT_FOLDER.
     */
    public static final String REQUEST_DOCUMENT_TREE = "document/tree";
    public static final String REQUEST_DOCUMENT_FOLDER = "document";
    public static final String REQUEST_DOCUMENT_SUBFOLDERS = "folders";
    public static final String REQUEST_FOLDER_RIGHTS = "folderRights";
    public static final String REQUEST_DOCUMENT_METADATA = "documentMetadata";
    public static final String REQUEST_TEMPLATE_METADATA = "templateMetadata";
    public static final String REQUEST_HYPHENATION = "hyphenation";
    /**
     * These SUBREQUEST_* values are single segments with no slash, unlike REQUEST_DOCUMENT_TREE.
     */
    public static final String SUBREQUEST_DOCUMENT_ROOT_FOLDER = "root";
    public static final String SUBREQUEST_DOCUMENT_POSTBOX = "postbox";
    public static final String SUBREQUEST_DOCUMENT_GROUPPOSTBOX = "grouppostbox";
    public static final String SUBREQUEST_DOCUMENT_HOME = "home";

    public static final String REQUEST_EXPORT = "export";
    public static final String REQUEST_EXPORT_DOCUMENT_POPUP = "exportDocumentPopup";
    public static final String REQUEST_PREVIEW = "preview";
    public static final String REQUEST_TEMPLATE_PREVIEW = "templatePreview";
    public static final String REQUEST_INLINEDATA_PREVIEW = "inlinePreview";
    /**
     * The metadata request names carry a trailing 2 in their values. Callers must use these exact
     * strings, not the bare words.
     */
    public static final String REQUEST_METADATA = "metadata2";
    public static final String REQUEST_PAGED_METADATA = "pagedMetadata2";
    public static final String REQUEST_INLINEDATA_METADATA = "inlineMetadata2";
    public static final String REQUEST_FONT = "font";
    public static final String REQUEST_FONT_METRIC = "fontMetrics";
    public static final String REQUEST_FONT_METRIC_LIST = "list";
    public static final String REQUEST_READ = "read";
    public static final String REQUEST_READ_SCRIPT = "readScr";
    public static final String REQUEST_READ_INSERTION_POINT_FREETEXT = "readInsertionPointFreetext";
    public static final String REQUEST_READ_INSERTION_POINT_USED_PROVIDERS = "readInsertionPointUsedProviders";
    public static final String REQUEST_OPEN = "open";
    public static final String REQUEST_PRELOAD = "preload";
    public static final String REQUEST_CREATE = "create";
    public static final String REQUEST_OPEN_TEMPORARY = "openTemporary";
    public static final String REQUEST_TEST = "test";
    public static final String REQUEST_USERINFO = "userInfo";
    public static final String REQUEST_MODELSEARCH = "modelSearch";
    public static final String REQUEST_CODEPAGE = "codepage";
    public static final String REQUEST_UPDATE = "update";
    public static final String REQUEST_UPLOAD = "upload";
    public static final String REQUEST_DELETE = "delete";
    public static final String REQUEST_CLOSE = "close";
    public static final String REQUEST_SAVE = "save";
    public static final String REQUEST_EXIST = "exists";
    public static final String REQUEST_DATA_PROVISIONING = "provisioning";
    public static final String REQUEST_PRINT = "print";
    public static final String REQUEST_LOG = "log";
    public static final String REQUEST_GET_LOG_LEVEL = "getLogLevel";
    public static final String REQUEST_GET_DOCUMENT_VERSIONS = "documentVersions";
    public static final String REQUEST_GET_VERSION_DIFF = "versionDiff";
    
    // Parameter names =========================

    // Post parameters etc.
    public static final String PARAM_TARGET = "target";

    public static final String PARAM_DOCUMENT_SEARCH_TREE_EXISTS = "documentSearchTreeExists";

    public static final String PARAM_PORTAL_CONFIG_HASH = "portalConfigHash";

    public static final String PARAM_CSRF_TOKEN = "csrfToken";

    // Resources
    public static final String REQUEST_DOCUMENT_METADATA_DEF = "documentMetadataDef";
    /**
     * These resource request names follow the same camelCase, slash-free style as the other
     * request segments, so each one is a single path segment.
     */
    public static final String REQUEST_AUTO_CORRECTION_CONFIG = "autoCorrectionConfig";
    public static final String REQUEST_RESOURCE_STORE_HASHES = "resourceStoreHashes";

    // Parameter names
    public static final String PARAM_ORIGINAL_PATH = "originalPath";
    public static final String PARAM_FILE = "file";
    public static final String PARAM_TITLE = "title";
    public static final String PARAM_BG_ICON_PREFIX = "bgPrefix";
    public static final String PARAM_FG_ICON_PREFIX = "fgPrefix";
    public static final String PARAM_ICON_BRANDING = "branding_";
    public static final String PARAM_ICON_WHITE = "white_";
    public static final String PARAM_ICON_BLACK = "black_";

    // Target values
    public static final String PARAM_TARGET_LOGIN = "login";
    public static final String PARAM_TARGET_MENU = "menu";
    /**
     * Besides naming a target, this value is the last segment of SERVLET_URL_DOCUMENTS. Changing
     * it therefore also changes that computed URL.
     */
    public static final String PARAM_TARGET_DOCUMENTS = "documents";
    /**
     * This value likewise ends SERVLET_URL_TEMPLATES, so it counts as both a target value and a
     * URL segment.
     */
    public static final String PARAM_TARGET_TEMPLATES = "templates";
    public static final String PARAM_TARGET_SEARCH = "Search";
    public static final String PARAM_TARGET_BENCHMARK = "benchmark";

    // Generic query parameter. Use this e.g. for GET calles with parameter value as context.
    public static final String PARAM_TYPE = "type";
    /**
     * Path template in which a name in braces marks a variable segment. This one takes a single
     * segment as type.
     */
    public static final String URL_PARAM_TYPE = "/{type}";
    public static final String PARAM_PATH = "path";
    /**
     * The regex after the colon is .+, which requires at least one character and may include
     * slashes, so path can capture several segments, such as a/b/c, but never an empty remainder.
     */
    public static final String URL_PARAM_PATH = "/{path:.+}";
    /**
     * This fixed literal segment has no variable, so it matches only /dummy.
     */
    public static final String URL_PARAM_DUMMY_PATH = "/dummy";
    /**
     * Both parts can match empty. The optional slash goes into p and the rest (.*) into path, so a
     * bare base URL matches with path equal to "".
     */
    public static final String URL_PARAM_OPTIONAL_PATH = "{p:/?}{path:.*}";

    // Special query paramerts load data tree data
    public static final String PARAM_FROM = "from";
    public static final String PARAM_COUNT = "count";
    public static final String PARAM_ORDER_BY = "orderBy";

    public static final String PARAM_FOLDER_TIMESTAMP = "fldrTime";

    public static final String PARAM_DIRECTION_ASCENDING = "orderDirectionAscending";

    public static final String PARAM_ATTACHMENT_NAME = "attName";
    public static final String PARAM_ATTACHMENT_OVERWRITE = "overwrite";

    public static final String PARAM_MAPPING_NAME = "mapping";

    public static final String PARAM_USE_SSO = "use_sso";

    // Document export requests
    public static final String PARAM_READ_ONLY = "readonly";

    public static final String PARAM_VERSION = "version";
    public static final String PARAM_DIFF = "diff";

    public static final String PARAM_WSCTX = "wsctx";

    public static final String PARAM_CHECK_HEAD = "checkHead";
    public static final String PARAM_CONTENTHUB_RETURN_URI = "contentHubReturnURI";
    public static final String PARAM_DATASOURCE_NAME = "datasourceName";
    public static final String PARAM_DATASOURCE_TYPE = "datasourceType";
    public static final String PARAM_ATTACHMENT_PROVIDER_URI = "attProviderName";
    public static final String PARAM_OBJECT_NAME = "objectName";
    public static final String PARAM_OBJECT_DATA = "objectData";
    public static final String PARAM_DECODE_OBJECT_DATA = "decodeObjectData";

    // Servlets / entry points
    public static final String SERVLET_RESOURCE = "resource";
    public static final String SERVLET_UI = "ui";
    /**
     * The value "login" is shared with PARAM_TARGET_LOGIN; the two constants name a servlet and a
     * target respectively.
     */
    public static final String SERVLET_LOGIN = "login";
    public static final String SERVLET_LOGOUT = "logout";
    public static final String SERVLET_LOGGER = "logger";
    public static final String SERVLET_INFO = "info";
    public static final String SERVLET_DOC_SERVICE = "documentService";
    public static final String SERVLET_FORMIO = "formio";
    public static final String SERVLET_TEXT_ANALYSIS = "analyze";

    /**
     * Together with MTEXT_APPLICATION_PATH and SERVLET_UI, this forms the leading segments of
     * every SERVLET_URL_* value below.
     */
    public static final String ROOT_CONTEXT_ID = "mtext";

    public static final String MTEXT_APPLICATION_PATH = "app";
    public static final String SLASH = "/";
    /**
     * This value comes from a method call, so unlike the literals it is not a compile-time
     * constant and cannot appear in an annotation attribute or a switch case label. Every argument
     * is itself a compile-time constant, so declaration order cannot make any of them read as null
     * here.
     */
    public static final String SERVLET_URL_DOCUMENTS = Utils.concat(SLASH, ROOT_CONTEXT_ID, MTEXT_APPLICATION_PATH,
            SERVLET_UI, PARAM_TARGET_DOCUMENTS);
    /**
     * This uses the same leading segments as SERVLET_URL_DOCUMENTS and ends with the templates
     * target.
     */
    public static final String SERVLET_URL_TEMPLATES = Utils.concat(SLASH, ROOT_CONTEXT_ID, MTEXT_APPLICATION_PATH,
            SERVLET_UI, PARAM_TARGET_TEMPLATES);
    /**
     * Here the final segment is the open request name rather than a target value.
     */
    public static final String SERVLET_URL_OPEN = Utils.concat(SLASH, ROOT_CONTEXT_ID, MTEXT_APPLICATION_PATH,
            SERVLET_UI, REQUEST_OPEN);

    /**
     * Cookie names are compared exactly, so the dotted and underscored forms used here are not
     * interchangeable.
     */
    public static final String COOKIE_USER = "de.dorrevia.mtext.user";
    public static final String COOKIE_USER_LANGUAGE = "de_dorrevia_mtext_user_language";

    /** Cookie containing the size of the editor's input area */
    public static final String COOKIE_INPUT_AREA_SIZE = "de.dorrevia.mtext.editor.IAsize.v2";
    /**
     * The .v1 and .v2 suffixes are part of each cookie name. Changing a suffix creates a different
     * cookie, and any value stored under the old name is no longer found by lookups of the new
     * one.
     */
    public static final String COOKIE_LEFT_PANEL_SIZE = "de.dorrevia.mtext.editor.LPsize.v1";
    public static final String COOKIE_PROPERTY_AREA_SIZE = "de.dorrevia.mtext.editor.PAsize.v1";
    public static final String COOKIE_INSERT_MODEL_AREA_VIEW_SIZE = "de.dorrevia.mtext.editor.MAVsize.v2";

    public static final String COOKIE_RESOURCE_GRID_COLUMN_SORTING = "de.dorrevia.mtext.resource.GColumnSorting";
    public static final String COOKIE_RESOURCE_GRID_COLUMN_SORTING_DIR = "de.dorrevia.mtext.resource.GColumnSortingDir";
    public static final String COOKIE_RESOURCE_GRID_DOCUMENT_FOLDER = "de.dorrevia.mtext.resource.GCDocumentFolder";
    public static final String COOKIE_RESOURCE_GRID_TEMPLATE_FOLDER = "de.dorrevia.mtext.resource.GCTemplateFolder";

    public static final String COOKIE_EDITOR_LAYOUT_HASH = "de.dorrevia.mtext.layout.hash";

    public static final String COOKIE_SCREEN_READER_SUPPORT = "de.dorrevia.mtext.editor.screenReaderSupport.v1";
    public static final String COOKIE_BRAILLE_SUPPORT = "de.dorrevia.mtext.editor.brailleSupport.v1";
    public static final String COOKIE_FORMATTING_READING = "de.dorrevia.mtext.editor.formattingReading.v1";

    /**
     * Only COOKIE_LAST_DYNAMIC_QUERY_FOLDER is built from this prefix. The other cookie names
     * spell the prefix out literally, so changing it affects that one cookie alone.
     */
    public static final String COOKIE_BASE = "de.dorrevia.mtext.";

    /**
     * A compile-time constant built from the prefix, giving "de.dorrevia.mtext.LastDynQueryFolder".
     */
    public static final String COOKIE_LAST_DYNAMIC_QUERY_FOLDER = COOKIE_BASE + "LastDynQueryFolder";

    /**
     * 365 × 24 × 3,600,000 = 31,536,000,000. That exceeds the int maximum of 2,147,483,647, so the
     * L suffixes keep the multiplication in long arithmetic. Leap days are ignored.
     */
    public static final long APPROX_YEAR_IN_MILLIS = 365L * 24L * 3600000L;

    // Favourit commands
    public static final String PARAM_FAVOURITE_DATA = "favouriteData";
    public static final String PARAM_FAVOURITE_SOURCE_FOLDER = "favouriteSourceFolder";
    public static final String PARAM_FAVOURITE_TARGET_FOLDER = "favouriteTargetFolder";

    // Resource and user management
    public static final String REQUEST_USERS_BY_ATTRIBUTE = "usersByAttribute";
    public static final String PARAM_ATTRIBUTE_NAME = "attributeName";
    public static final String PARAM_ATTRIBUTE_VALUE = "attributeValue";

    public static final String PARAM_ROLE_NAME = "roleName";

    public static final String REQUEST_ROLES_BY_NAME_OR_ATTRIBUTE = "rolesByNameOrAttribute";
    public static final String REQUEST_ROLES_BY_ATTRIBUTE = "rolesByAttribute";
    
    public static final String PARAM_EXPORT_PAGE_SRC = "exportPageSrc";
    public static final String PARAM_ROOT_PATH_PREFIX = "rootPathPrefix";
    
    /**
     * This has the same value "version" as PARAM_VERSION.
     */
    public static final String SERVER_VERSION_INFO = "version";
    
    public static final String REQUEST_PUT_ATTACHMENT = "putAttachment";
    public static final String REQUEST_ATTACHMENT_INFO = "attachmentInfo";
    public static final String REQUEST_EXECUTE_CUSTOM_ACTION = "customAction";

    public static final String PARAM_CUSTOM_ACTION_NAME = "customActionName";
    public static final String PARAM_CUSTOM_ACTION_PARAM = "customActionParam";

    public static final String FORMIO_FORM = "form";

    public static final String REQUEST_UPLOAD_DATASOURCE = "uploadDatasource";

    public static final String AUTH_COOKIES_ATTR = "de.dorrevia.mtext.tonic.authCookies";

    public static final String QUERY_PARAM_APPLICATION_TIMESTAMP = "appTimestamp";

    public static final String QUERY_PARAM_RESOURCE_HASH = "resourceHash";

    public static final String REQUEST_EMBED_OBJECT = "embedObject";

    public static final String REQUEST_FAVOURITE_FOLDERS = "favouriteFolder";
    /**
     * This request name has the same value as QUERY_PARAM_FAVOURITES, "favourites".
     */
    public static final String REQUEST_FAVOURITES = "favourites";
    public static final String REQUEST_STORE_FAVOURITE = "storeFavourite";
    public static final String REQUEST_UPDATE_FAVOURITE_NAME = "updateFavouriteName";
    public static final String REQUEST_DELETE_FAVOURITES = "deleteFavourites";
    public static final String REQUEST_DELETE_FAVOURITE_FOLDERS = "deleteFavouriteFolders";
    public static final String REQUEST_CREATE_FAVOURITE_FOLDER = "createFavouriteFolder";
    public static final String REQUEST_UPDATE_FAVOURITE_FOLDER_NAME = "updateFavouriteFolderName";
    public static final String REQUEST_MOVE_FAVOURITES = "moveFavourites";
    
    public static final String REQUEST_GET_SERVER_ENV_PROP = "serverEnvProperies";
    
    public static final String REQUEST_SEMANTICS_ANALYSIS = "semantics";
    public static final String REQUEST_IGNORE = "ignore";
    public static final String REQUEST_REVERT_IGNORE = "revertIgnore";
    
    public static final String PARAM_MATCH = "match";
    public static final String PARAM_PARAMS = "params";

    public static final String QUERY_PARAM_NO_CONTENT = "noContent";

    /**
     * Splits on both slash and backslash and drops empty segments. Examples: "document/tree" gives
     * {"document", "tree"}; "/a//b\\c/" gives {"a", "b", "c"}; "" or "/" gives an empty array. A
     * null argument throws NullPointerException at the first length() call.
     */
    public static String[] getSplittedPathConstant(String pathConstant) {
        ArrayList<String> result = new ArrayList<>();
        // start marks the index where the current segment begins, that is, just after the last
        // separator seen.
        int start = 0;
        for (int i = 0; i < pathConstant.length(); i++) {
            char c = pathConstant.charAt(i);
            if (c == '\\' || c == '/') {
                // A zero length here means two separators in a row, or a separator at index 0, so
                // no empty string is added.
                if (i - start > 0) {
                    result.add(pathConstant.substring(start, i));
                }
                // The next segment begins after this separator, whether or not the previous one
                // was kept.
                start = i + 1;
            }
        }

        // The loop only emits segments that end at a separator, so this adds the final segment
        // when the input does not end with one.
        if (start < pathConstant.length()) {
            result.add(pathConstant.substring(start));
        }
        // The array comes back in input order and is empty when no segment was found.
        return result.toArray(new String[result.size()]);
    }

}
