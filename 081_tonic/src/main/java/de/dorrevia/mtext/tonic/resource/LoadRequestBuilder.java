/*
 * Builds server URLs for the GWT client and sends HTTP requests through RequestBuilder. Static
 * settings (context path, root prefix supplier, query processor, test mode and workspace context)
 * are set first and are read each time a builder is created or built. Each command method gets a
 * QueryBuilder from a servlet factory, appends path segments and then parameters, and then either
 * returns build() as a link or sends the request. build() runs the test-mode hook and the query
 * processor. Sending goes through sendRequest into PendingRequest, whose wrapped callbacks share
 * static lists and counters to throttle active requests, retry status-0 responses or reload the
 * page.
 */
package de.dorrevia.mtext.tonic.resource;

import static com.google.gwt.http.client.RequestBuilder.GET;
import static com.google.gwt.http.client.RequestBuilder.POST;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.http.client.URL;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.impl.FailedRequest;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ProjectFragmentUtils;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.provisioning.DataProvisioningParam;
import de.dorrevia.mtext.tonic.data.script.AddedValueConverter;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Font;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.serialize.indented.ToStringHelper;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Tiny wrapper for sending requests to the server and generating URLs.
 */
public class LoadRequestBuilder
{
	/**
	 * Character threshold used by the image metadata loaders and by loadModelSearchTreeNode to
	 * switch from GET to POST. The metadata loaders check an estimate first and then check the
	 * assembled query text again; the model search compares only the combined lengths of the
	 * unbuilt URL and provider data.
	 */
	final static int URL_LENGTH_LIMIT = 2000;

	private final static String CONTENT_TYPE = "Content-Type";
	/**
	 * Content type of the POSTs built here, so that bodies assembled by a processor-less
	 * QueryBuilder are read as form fields.
	 */
	private static final String WWW_FORM_URLENCODED = "application/x-www-form-urlencoded; charset=UTF-8";

	private LoadRequestBuilder()
	{
	}

	/**
	 * Root context segment. Together with mApplicationPath it forms mRootedApplicationPath, which
	 * only setApplicationContext recomputes.
	 */
	private static String mRootContextId = "mtext";

	private static String mApplicationPath = "app";

	/**
	 * Cached join of the two context parts. It is computed at class initialisation with the
	 * defaults and again in setApplicationContext, so assigning either field anywhere else would
	 * leave this value stale.
	 */
	private static String mRootedApplicationPath =
		Utils.join("/", mRootContextId, mApplicationPath);

	/**
	 * When true, createResourceServletUrl and createUIServletUrl return builders that add
	 * test=true, and wsctx when a workspace context is set, at build time. The font URL builders
	 * add both only when a workspace context is also present.
	 */
	private static boolean mDocumentTesting = false;

	/**
	 * Processor handed to builders from the servlet factories and to several direct builders. It
	 * runs inside every build() call, after the method's own path and parameters have been
	 * written. Null means it is skipped.
	 */
	private static Consumer<QueryBuilder> mQueryProcessor = null;

	/**
	 * Sent as the wsctx parameter, and only read where mDocumentTesting is also true.
	 */
	private static String mContentHubWorkspaceContext = null;

	/**
	 * Replaces both context parts and rebuilds the cached rooted path in the same step. Strings
	 * built before this call keep the old path. getRootedMTextApplicationPath is unaffected
	 * because it uses literal segments.
	 */
	public static void setApplicationContext(String rootContetx, String applicationPath)
	{
		mRootContextId = rootContetx;
		mApplicationPath = applicationPath;
		mRootedApplicationPath = Utils.join("/", mRootContextId, mApplicationPath);
	}

	/**
	 * Takes effect only for builders created afterwards, because the factories choose between the
	 * plain and the test-mode builder at creation time.
	 */
	public static void setDocumentTesting(boolean documentTesting)
	{
		mDocumentTesting = documentTesting;
	}

	/**
	 * Sets the workspace context of the tenant. This is used for accessing
	 * resource store content from the development workspace, instead of versions
	 * in the staging/prod workspaces.<br/>
	 * Use null to always use the versions where they were configured.<br/>
	 * This setting is ignored in case the device is not used in test mode.
	 * 
	 * @param wsctx wsctx or null
	 */
	public static void setContentHubWorkspaceContext(String wsctx)
	{
		mContentHubWorkspaceContext = wsctx;
	}

	/**
	 * Sets the handler used to enforce parameters to be added to each request (e.g. tenant or user
	 * information (including authentication token) for multitenancy or token based authorization
	 * schemes
	 * 
	 * @param queryProcessor query processor, may be null
	 */
	public static void setQueryProcessor(Consumer<QueryBuilder> queryProcessor)
	{
		// Each QueryBuilder keeps the processor it was constructed with, so only builders created
		// after this call use the new processor.
		mQueryProcessor = queryProcessor;
	}

	public static Consumer<QueryBuilder> getQueryProcessor()
	{
		return mQueryProcessor;
	}

	/**
	 * prefix to the application path
	 */
	private static Supplier<String> mRootPathPrefixSupplier = () -> "";

	/**
	 * The supplier must not return null, because the path getters call isEmpty on its result. It
	 * is queried for every URL, so a changed value shows up in the next URL built.
	 */
	public static void setRootPathPrefixSupplier(Supplier<String> rootPathPrefixSupplier)
	{
		mRootPathPrefixSupplier = rootPathPrefixSupplier;
	}

	/**
	 * With an empty prefix, returns the cached context path unchanged; otherwise puts the prefix
	 * in front of it. The supplier is called twice: once for the emptiness test and once for the
	 * join.
	 */
	public static String getRootedApplicationPath()
	{
		String rootPathPrefix = mRootPathPrefixSupplier.get();
		if (!rootPathPrefix.isEmpty())
		{
			return Utils.join("/", mRootPathPrefixSupplier.get(), mRootedApplicationPath);
		}
		else
		{
			return mRootedApplicationPath;
		}
	}

	/**
	 * Unlike getRootedApplicationPath, this ignores setApplicationContext and always uses the
	 * literal segments mtext and app; only the prefix varies. buildEditorTestURL relies on it.
	 */
	public static String getRootedMTextApplicationPath()
	{
		String rootPathPrefix = mRootPathPrefixSupplier.get();
		if (!rootPathPrefix.isEmpty())
		{
			return Utils.join("/", mRootPathPrefixSupplier.get(), "mtext", "app");
		}
		else
		{
			return Utils.join("/", "mtext", "app");
		}
	}

	/**
	 * Applies the same prefix rule as getRootedApplicationPath but stops at the root context
	 * segment, without the application segment.
	 */
	public static String getRootContextIdWithRootPathPrefix()
	{
		String rootPathPrefix = mRootPathPrefixSupplier.get();
		if (!rootPathPrefix.isEmpty())
		{
			return Utils.join("/", mRootPathPrefixSupplier.get(), mRootContextId);
		}
		else
		{
			return mRootContextId;
		}
	}

	/**
	 * Shared read URL for getResourceUrl and both loadResource overloads. The full resource name
	 * becomes one escaped segment after read. Optional parameters follow in a fixed order: hash,
	 * key with hv=1 when a representation is given, document for embedded folders, then
	 * noContent=true.
	 */
	private static QueryBuilder getResource(
		DocumentName resource, String hash, Resource.RepresentationKey<?> representation, boolean noContent)
	{
		QueryBuilder url = createResourceServletUrl();
		url.appendPath("read");
		url.appendPath(resource.getFullName());
		if (hash != null)
		{
			url.append("hash", hash);
		}
		if (representation != null)
		{
			url.append("key", representation.getKey());
			url.append("hv", "1");
		}
		// The current document path is added only for embedded folders, only when a supplier is
		// registered, and only when that supplier returns non-null. Otherwise the parameter is
		// left out instead of being sent empty.
		if (resource.getFolderName().isEmbeddedFolder() && mCurrentDocumentPathSupplier != null)
		{
			String currentDocumentPath = mCurrentDocumentPathSupplier.get();
			if (currentDocumentPath != null)
			{
				url.append("document", currentDocumentPath);
			}
		}
		if (noContent)
		{
			url.append("noContent", "true");
		}

		return url;
	}

	/**
	 * Returns the built text without sending it, so any test parameters and processor output are
	 * already part of the string.
	 */
	public static String getResourceUrl(DocumentName resource, String hash)
	{
		return getResource(resource, hash, null, false).build();
	}
	
	/**
	 * Script counterpart of getResource, using the readScr command. validAt is passed through
	 * unchanged when given.
	 */
	private static QueryBuilder getScriptResource(
		DocumentName resource, FolderName base, String hash, String validAt)
	{
		QueryBuilder url = createResourceServletUrl();
		url.appendPath("readScr");
		url.appendPath(resource.getFullName());
		if (hash != null)
		{
			url.append("hash", hash);
		}
		if (base != null)
		{
			// When base belongs to a project fragment, the fragment folder's project name is sent
			// as base; otherwise base's own project name is sent.
			FolderName projectFragmentName = base.getProjectFragmentName();
			if (projectFragmentName != null) base = projectFragmentName;
			url.append("base", base.getProjectName());
		}
		if (validAt != null)
		{
			url.append("validAt", validAt);
		}

		return url;
	}

	private static QueryBuilder getInsertionPointFreetext(DocumentName resolvedResourceName, String hash)
	{
		QueryBuilder url = createResourceServletUrl();
		url.appendPath("readInsertionPointFreetext");
		url.appendPath(resolvedResourceName.getFullName());
		if (hash != null)
		{
			url.append("hash", hash);
		}
		return url;
	}

	/**
	 * Same shape as getInsertionPointFreetext; only the command segment differs.
	 */
	private static QueryBuilder getInsertionPointUsedProviders(
		DocumentName resolvedResourceName, String hash)
	{
		QueryBuilder url = createResourceServletUrl();
		url.appendPath("readInsertionPointUsedProviders");
		url.appendPath(resolvedResourceName.getFullName());
		if (hash != null)
		{
			url.append("hash", hash);
		}
		return url;
	}

	/**
	 * Sends the specified request to the server using the parameters
	 * 
	 * @param resource Document path
	 * @param hash kind of time stamp for the document return a possibly cached version instead of
	 *            a newer one (the last modification time of the requested object is included)
	 * @throws RequestException
	 */
	public static PendingRequest loadResource(
		DocumentName resource, String hash, RequestCallback callback) throws RequestException
	{
		// Returns the PendingRequest so that the caller can reach the underlying Request; the
		// other overload discards it.
		return sendGetRequest(getResource(resource, hash, null, false), callback);
	}
	
	/**
	 * Sends the specified request to the server using the parameters
	 * 
	 * @param resource Document path
	 * @param hash kind of time stamp for the document return a possibly cached version instead of
	 *            a newer one (the last modification time of the requested object is included)
	 * @param callback
	 * @param noContent if true, no content is transferred, but only the latest hash version
	 *                  is determined and returned
	 * @throws RequestException
	 */
	public static void loadResource(
		DocumentName resource,
		String hash,
		Resource.RepresentationKey<?> representation,
		RequestCallback callback,
		boolean noContent)
		throws RequestException
	{
		sendGetRequest(getResource(resource, hash, representation, noContent), callback);
	}
	
	public static void loadScriptResource(
		DocumentName resource,
		FolderName base,
		String hash,
		String validAt,
		RequestCallback callback)
			throws RequestException
	{
		sendGetRequest(getScriptResource(resource, base, hash, validAt), callback);
	}

	public static void loadInsertionPointFreetext(
		DocumentName resolvedResourceName, String hash, RequestCallback callback)
		throws RequestException
	{
		sendGetRequest(getInsertionPointFreetext(resolvedResourceName, hash), callback);
	}

	public static void loadInsertionPointUsedProviders(
		DocumentName resolvedResourceName, String hash, RequestCallback callback)
		throws RequestException
	{
		sendGetRequest(getInsertionPointUsedProviders(resolvedResourceName, hash), callback);
	}

	/**
	 * folder.getName() becomes a single segment. The order parameters always carry fldrTime=-1
	 * here, and hash is omitted when principalHash is empty.
	 */
	public static void loadTemplateTreeNode(String principalHash, FolderName folder, int offset, int limit,
			String sortField, boolean ascending, RequestCallback callback) throws RequestException
	{
		QueryBuilder url = createResourceServletUrl();
		url.appendPath("templateTree");
		url.appendPath(folder.getName());
		appendListParams(url, offset, limit);
		appendOrderParams(url, sortField, ascending, -1L);
		appendNonEmptyParam(url, "hash", principalHash);
		sendGetRequest(url, callback);
	}

	public static void loadTemplateFavourites(
		String sortField, boolean ascending, RequestCallback callback)
		throws RequestException
	{
		QueryBuilder url = createResourceServletUrl();
		url.appendPath("templateFavourites");
		appendOrderParams(url, sortField, ascending, -1L);
		sendGetRequest(url, callback);
	}
	
	/**
	 * The folder path elements and then the name are written as separate segments. The POST goes
	 * out with no body and no CSRF header, because the three-argument sendPostRequest does not add
	 * one.
	 */
	public static void addTemplateFavourite(
		DocumentName name, RequestCallback callback) throws RequestException
	{
		QueryBuilder url = createResourceServletUrl();
		url.appendPath("addFavourite");
		appendResourceNameToUrl(name, url);
		sendPostRequest(url, null, callback);
	}

	public static void removeTemplateFavourite(
		DocumentName name, RequestCallback callback)
		throws RequestException
	{
		QueryBuilder url = createResourceServletUrl();
		url.appendPath("removeFavourite");
		appendResourceNameToUrl(name, url);
		sendPostRequest(url, null, callback);
	}

	public static void loadResourceStoreHashes(RequestCallback callback) throws RequestException
	{
		QueryBuilder url = createResourceServletUrl();
		url.appendPath("resourceStoreHashes");
		sendGetRequest(url, callback);
	}

	/**
	 * Executes the data provisioning with the given procedure and parameters
	 * 
	 * @param procedure
	 * @param inputParams
	 * @param mappingName
	 * @param mappingParams
	 * @param callback
	 * @throws RequestException
	 */
	public static void executeDataProvisioning(
		String procedure,
		List<DataProvisioningParam> inputParams,
		FolderName base,
		String mappingName,
		List<DataProvisioningParam> mappingParams,
		RequestCallback callback) throws RequestException
	{
		// The procedure becomes a path segment after provisioning. Input parameters are sent as
		// _P_name and mapping parameters as _M_name, so an input id=7 is written as _P_id=7. List
		// order is kept, and a repeated name produces a repeated key.
		QueryBuilder url = createResourceServletUrl();
		url.appendPath("provisioning");
		url.appendPath(procedure);
		appendBaseProjectName(base, url);
		if (mappingName != null)
		{
			url.append("mapping", mappingName);
		}
		if (inputParams != null)
		{
			for (DataProvisioningParam param : inputParams)
			{
				url.append("_P_" + param.getName(), param.getValue());
			}
		}
		if (mappingParams != null)
		{
			for (DataProvisioningParam param : mappingParams)
			{
				url.append("_M_" + param.getName(), param.getValue());
			}
		}
		sendGetRequest(url, callback);
	}

	/**
	 * Appends nothing for a null base. For a base with fragments, the project name is replaced by
	 * ProjectFragmentUtils.getProjectFragmentName of the name and its fragments before it is sent
	 * as base.
	 */
	private static void appendBaseProjectName(FolderName base, QueryBuilder url)
	{
		if (base != null)
		{
			String projectName = base.getProjectName();
			if (base.hasFragments())
			{
				projectName = ProjectFragmentUtils.getProjectFragmentName(
					projectName, base.getFragments());
			}
			url.append("base", projectName);
		}
	}

	/**
	 * Sends a request to load the specified document tree node.
	 * 
	 * @param folder The folder containing the folders
	 * @param callback Callback handling the loaded Document
	 * @throws RequestException
	 */
	public static void loadDocumentTreeNode(
		String folder, Map<String, String> params, RequestCallback callback,
		String sortField, boolean ascending, long lastFolderUpdate) throws RequestException
	{
		QueryBuilder url = createResourceServletUrl();
		// The constant is split into elements so that each becomes its own segment, rather than
		// the whole constant being escaped as one segment by appendPath.
		String[] pathElements =
			ServletConstants.getSplittedPathConstant("document/tree");
		for (int i = 0; i < pathElements.length; i++)
		{
			url.appendPath(pathElements[i]);
		}
		url.appendPath(folder);
		// Extra parameters follow the map's iteration order and come before the three order
		// parameters.
		if (params != null)
		{
			for (Map.Entry<String, String> param : params.entrySet())
			{
				url.append(param.getKey(), param.getValue());
			}
		}
		appendOrderParams(url, sortField, ascending, lastFolderUpdate);
		sendGetRequest(url, callback);
	}

	public static void loadDocumentFolder(String folder, int offset, int count,
			RequestCallback callback, String sortField,
			boolean ascending, long lastFolderUpdate) throws RequestException
	{
		QueryBuilder url = createResourceServletUrl();
		url.appendPath("document");
		url.appendPath("root");
		url.appendPath(folder);
		appendListParams(url, offset, count);
		appendOrderParams(url, sortField, ascending, lastFolderUpdate);
		sendGetRequest(url, callback);
	}

	public static void loadDocumentHomeFolder(
		String userName, int offset, int count, RequestCallback callback,
		String sortField, boolean ascending, long lastUpdate)
			throws RequestException
	{
		QueryBuilder url = createResourceServletUrl();
		url.appendPath("document");
		url.appendPath("home");
		url.appendPath(userName);
		appendListParams(url, offset, count);
		appendOrderParams(url, sortField, ascending, lastUpdate);
		sendGetRequest(url, callback);
	}
	
	public static void loadFolderRights(String folder, RequestCallback callback)
		throws RequestException
	{
		QueryBuilder url = createResourceServletUrl();
		url.appendPath("folderRights");
		url.appendPath(folder);
		sendGetRequest(url, callback);
	}

	/**
	 * All three parameters are always written. A null sort field becomes an empty value, so a call
	 * with null, true and -1 yields orderBy=&orderDirectionAscending=true&fldrTime=-1.
	 */
	private static void appendOrderParams(
		QueryBuilder url, String sortField, boolean ascending, long lastUpdate)
	{
		if (sortField == null)
		{
			sortField = "";
		}
		url.append("orderBy", String.valueOf(sortField));
		url.append("orderDirectionAscending", String.valueOf(ascending));
		url.append("fldrTime", String.valueOf(lastUpdate));
	}

	public static void loadDocumentPostboxFolder(int offset, int count, RequestCallback callback,
			String sortField, boolean orderAscending) throws RequestException
	{
		QueryBuilder url = createResourceServletUrl();
		url.appendPath("document");
		url.appendPath("postbox");
		// appendPath writes a null segment as the backslash root marker, so the URL still has a
		// segment after postbox.
		url.appendPath(null);
		appendListParams(url, offset, count);
		appendOrderParams(url, sortField, orderAscending, -1L);

		sendGetRequest(url, callback);
	}

	public static void loadDocumentGroupPostboxFolder(int offset, int count, RequestCallback callback,
			String sortField, boolean orderAscending) throws RequestException
	{
		QueryBuilder url = createResourceServletUrl();
		url.appendPath("document");
		url.appendPath("grouppostbox");
		url.appendPath(null);
		appendListParams(url, offset, count);
		appendOrderParams(url, sortField, orderAscending, -1L);

		sendGetRequest(url, callback);
	}

	/**
	 * Values of zero or less are left out. For example, offset 0 with count 50 writes only
	 * count=50, and 0 with 0 writes neither parameter.
	 */
	private static void appendListParams(QueryBuilder url, int offset, int count)
	{
		if (offset > 0)
		{
			url.append("from", String.valueOf(offset));
		}
		if (count > 0)
		{
			url.append("count", String.valueOf(count));
		}
	}

	public static void loadDocumentFolderSubfolders(String folderName, RequestCallback callback)
			throws RequestException
	{
		QueryBuilder url = createResourceServletUrl();
		url.appendPath("folders");
		url.appendPath(folderName);
		sendGetRequest(url, callback);
	}

	public static void loadDocumentMetadata(
		DocumentName resourceName, long lastUpdate, RequestCallback callback)
		throws RequestException
	{
		QueryBuilder url = createResourceServletUrl();
		url.appendPath("documentMetadata");
		appendResourceNameToUrl(resourceName, url);
		url.append("modifiedAt", String.valueOf(lastUpdate));
		sendGetRequest(url, callback);
	}

	public static void loadTemplateMetadata(
		DocumentName resourceName, String principalHash, RequestCallback callback)
		throws RequestException
	{
		QueryBuilder url = createResourceServletUrl();
		url.appendPath("templateMetadata");
		appendResourceNameToUrl(resourceName, url);
		appendNonEmptyParam(url, "hash", principalHash);
		sendGetRequest(url, callback);
	}

	/**
	 * Writes each folder element and then the name as separate segments, unlike
	 * appendPath(getFullName()), which escapes the whole name as one segment. It must run before
	 * any parameter is appended, because appendPath always adds to the end of the text.
	 */
	private static void appendResourceNameToUrl(
		DocumentName resourceName, QueryBuilder url)
	{
		for (String pathElement : resourceName.getFolderName().getPathElements())
		{
			url.appendPath(pathElement);
		}
		url.appendPath(resourceName.getName());
	}

	/**
	 * Loads the hyphenation resource for the specified language
	 * 
	 * @param language
	 * @param hash time stamp
	 * @param callback
	 * @throws RequestException
	 */
	public static void loadHyphenation(
		Language language, String hash, RequestCallback callback)
		throws RequestException
	{
		// Each locale part is written only when non-empty. A language without country or variant
		// therefore yields just language, plus hash when one is given.
		QueryBuilder url = createResourceServletUrl();
		url.appendPath("hyphenation");
		appendNonEmptyParam(url, "language", language.getLanguage());
		appendNonEmptyParam(url, "country", language.getCountry());
		appendNonEmptyParam(url, "variant", language.getVariant());
		appendNonEmptyParam(url, "hash", hash);
		sendGetRequest(url, callback);
	}

	/**
	 * Leaves the parameter out entirely for null or empty values, as judged by Utils.isNotEmpty.
	 * Plain append would instead write name= with no value for null.
	 */
	private static void appendNonEmptyParam(QueryBuilder url, String parameterName, String value)
	{
		if (Utils.isNotEmpty(value))
		{
			url.append(parameterName, value);
		}
	}

	/**
	 * Creates a document in the storage of the application with the content of the given databinding
	 * 
	 * @param reference project of the databinding
	 * @param fieldIdentifier the databinding
	 * @param callback
	 * @throws RequestException
	 */
	public static void createDocumentFromDatabinding(
		String reference, String fieldIdentifier, String selectedDatasource,
		RequestCallback callback)
		throws RequestException
	{
		createDocumentFromDatabinding(reference, fieldIdentifier, selectedDatasource, null, callback);
	}

	/**
	 * Creates a document in the storage of the application with the content of the given databinding
	 * 
	 * @param reference project of the databinding
	 * @param fieldIdentifier the databinding
	 * @param callback
	 * @throws RequestException
	 */
	public static void createDocumentFromDatabinding(
		String reference, String fieldIdentifier, String selectedDatasource,
		String temporary, RequestCallback callback)
		throws RequestException
	{
		// base is always written, with an empty value when reference is null. datasources and tmp
		// are added only when non-null.
		QueryBuilder url = createResourceServletUrl();
		url.appendPath("create");
		url.appendPath(fieldIdentifier);
		url.append("base", reference);
		if (selectedDatasource != null)
		{
			url.append("datasources", selectedDatasource);
		}
		if (temporary != null)
		{
			url.append("tmp", temporary);
		}
		sendGetRequest(url, callback);
	}

	/**
	 * Exports the given temporary document location to the specified export formats.
	 * 
	 * @param exportDocument temporary location of the source document
	 * @param originalDocument the source document for configuration
	 *            (optional)
	 * @param formatDescriptions export format description, consecutive format elements are
	 *            separated by a comma
	 * @throws RequestException
	 */
	public static void export(
		DocumentName exportDocument,
		DocumentName originalDocument,
		String formatDescriptions,
		RequestCallback callback)
		throws RequestException
	{
		// Sends the same URL that exportToClientSideURL returns, with the user file name exported.
		// The String overload of sendGetRequest wraps the built text without a processor, so the
		// processor output is not added twice.
		String path = exportToClientSideURL(exportDocument, originalDocument, formatDescriptions, "exported");
		sendGetRequest(path, callback);
	}

	public static String exportToClientSideURL(
		DocumentName exportDocument, DocumentName originalDocument, String formatDescriptions, String userFileName)
	{
		QueryBuilder url = createResourceServletUrl();
		url.appendPath("export");
		url.appendPath(exportDocument.getFullName());
		if (originalDocument != null)
		{
			url.append("document", originalDocument.getFullName());
		}
		if (formatDescriptions != null)
		{
			url.append("destinations", formatDescriptions);
		}
		if (userFileName != null)
		{
			url.append("userFileName", userFileName);
		}
		// The session token read from the page's kw auth client goes into the query string. It is
		// appended before build, so any test parameters and processor output come after it.
		JavaScriptObject securityToken = getSecurityToken();
		if (securityToken != null)
		{
			url.append(
				"securitytoken",
				securityToken.toString());
		}

		return url.build();
	}

	public static String exportToPopupURL(
		DocumentName exportDocument, DocumentName originalDocument, String formatDescriptions, String userFileName)
	{
		// Takes the same parameters as exportToClientSideURL but targets the ui servlet under
		// exportDocumentPopup, so in test mode the UI factory's hook adds test and wsctx.
		QueryBuilder url = createUIServletUrl();
		url.appendPath("exportDocumentPopup");
		url.appendPath(exportDocument.getFullName());
		if (originalDocument != null)
		{
			url.append("document", originalDocument.getFullName());
		}
		if (formatDescriptions != null)
		{
			url.append("destinations", formatDescriptions);
		}
		if (userFileName != null)
		{
			url.append("userFileName", userFileName);
		}
		JavaScriptObject securityToken = getSecurityToken();
		if (securityToken != null)
		{
			url.append(
				"securitytoken",
				securityToken.toString());
		}

		return url.build();
	}

	/**
	 * Prints the specified document (serialized in xml) at the device.
	 * 
	 * @param xmlRepresentation the xml
	 * @param printDocument temporary location of the source document
	 * @param originalDocument the source document for configuration
	 *            (optional)
	 * @throws RequestException
	 */
	public static void printOnServer(
		String xmlRepresentation,
		DocumentName printDocument,
		DocumentName originalDocument,
		String[] printDestinations,
		RequestCallback callback)
		throws RequestException
	{
		// The XML travels in the POST body as content, while the document names, destinations and
		// token stay in the URL. A CSRF header is added when the page provides a token.
		QueryBuilder url =
			createResourceServletUrl();
		url.appendPath("print");
		url.appendPath(printDocument.getFullName());
		if (originalDocument != null)
		{
			url.append("document", originalDocument.getFullName());
		}
		if (printDestinations != null)
		{
			// convert array to comma separated value
			StringBuilder sb = new StringBuilder();
			// Joins destinations with commas and no trailing separator, so {"p1","p2"} becomes
			// p1,p2. An empty array still sends destinations with an empty value.
			for (String printDestination : printDestinations)
			{
				if (sb.length() > 0)
				{
					sb.append(",");
				}
				sb.append(printDestination);
			}
			url.append("destinations", sb.toString());
		}

		// A processor-less builder with an empty buffer never writes a leading "?", so
		// content.build() returns a bare form body such as content=... .
		QueryBuilder content = new QueryBuilder(null);
		content.append("content", xmlRepresentation);

		JavaScriptObject securityToken = getSecurityToken();
		if (securityToken != null)
		{
			url.append(
				"securitytoken",
				securityToken.toString());
		}
		RequestBuilder request = new RequestBuilder(POST, url.build());
		request.setHeader(CONTENT_TYPE, WWW_FORM_URLENCODED);
		putCsrfToken(request);
		sendRequest(request, content.build(), callback);
	}

	// Request methods

	public static PendingRequest sendGetRequest(String url, RequestCallback callback)
		throws RequestException
	{
		// The URL is expected to be built already with build(), so the processor is not applied
		// a second time here.
		return sendGetRequest(new QueryBuilder(url, null), callback);
	}

	/**
	 * This overload calls build(), so pass a builder that has not been built yet. Each build call
	 * runs the test hook and the processor again on the same buffer.
	 */
	public static PendingRequest sendGetRequest(QueryBuilder url, RequestCallback callback)
		throws RequestException
	{
		RequestBuilder request = new RequestBuilder(GET, url.build());
		return sendRequest(request, null, callback);
	}

	public static PendingRequest sendGetRequest(QueryBuilder url, RequestCallback callback, boolean csrfProtected)
		throws RequestException
	{
		RequestBuilder request = new RequestBuilder(GET, url.build());
		if (csrfProtected)
		{
			putCsrfToken(request);
		}
		return sendRequest(request, null, callback);
	}

	/**
	 * The header is set only for a non-empty value, so null or "" sends no header at all.
	 */
	public static PendingRequest sendGetRequest(
		QueryBuilder url, RequestCallback callback, String headerName, String headerValue)
		throws RequestException
	{
		RequestBuilder request = new RequestBuilder(GET, url.build());
		if (Utils.isNotEmpty(headerValue))
		{
			request.setHeader(headerName, headerValue);
		}
		return sendRequest(request, null, callback);
	}

	/**
	 * This overload adds no CSRF header; the csrfProtected variant adds one when true.
	 */
	public static PendingRequest sendPostRequest(
		QueryBuilder url,
		String content,
		RequestCallback callback)
			throws RequestException
	{
		RequestBuilder request = new RequestBuilder(POST, url.build());
		request.setHeader(CONTENT_TYPE, WWW_FORM_URLENCODED);
		return sendRequest(request, content, callback);
	}

	public static PendingRequest sendPostRequest(
		QueryBuilder url,
		String content,
		RequestCallback callback,
		boolean csrfProtected)
			throws RequestException
	{
		RequestBuilder request = new RequestBuilder(POST, url.build());
		request.setHeader(CONTENT_TYPE, WWW_FORM_URLENCODED);
		if (csrfProtected)
		{
			putCsrfToken(request);
		}
		return sendRequest(request, content, callback);
	}

	/**
	 * Accumulates a URL or form body as text. appendPath adds escaped path segments, append adds
	 * name=value pairs with encoded values, and appendParams adds a raw fragment. mFirst decides
	 * whether the next pair starts with "?" (or nothing in an empty buffer) or with "&". build()
	 * runs the optional processor and then returns the text.
	 */
	public static class QueryBuilder
	{
		private final static String PARAMS_INCEPTION = "?";

		private final StringBuilder mQuery;

		/**
		 * True until the first parameter is written. The URL constructor sets it to false when the
		 * initial text already contains "?".
		 */
		private boolean mFirst = true;

		private final Consumer<QueryBuilder> mQueryBuilderProcessor;

		public QueryBuilder(Consumer<QueryBuilder> queryProcessor)
		{
			mQueryBuilderProcessor = queryProcessor;
			mQuery = new StringBuilder();
		}

		/**
		 * The url must not be null. A start text such as ".../resource?x=1" leaves mFirst false,
		 * so the next append is joined with "&".
		 */
		public QueryBuilder(String url, Consumer<QueryBuilder> queryProcessor)
		{
			this(queryProcessor);
			mQuery.append(url);
			mFirst = !url.contains("?");
		}

		/**
		 * Only the value is encoded, with URL.encodeQueryString; the name is written as given. For
		 * example, on ".../read", append("hash","1") and then append("key","k") gives
		 * ".../read?hash=1&key=k". A null value writes name= with nothing after it.
		 */
		public void append(String parameter, String value)
		{
			if (mFirst)
			{
				// appending the parameter inception to previous path
				// elements
				if (mQuery.length() > 0) mQuery.append(PARAMS_INCEPTION);
				mFirst = false;
			}
			else
			{
				mQuery.append('&');
			}
			mQuery.append(parameter);
			mQuery.append('=');
			if (value != null)
			{
				mQuery.append(URL.encodeQueryString(value));
			}
		}

		/**
		 * Uses the same separator logic as append, but inserts the string unencoded. It must
		 * therefore already be a valid query fragment, such as page=2&x=y.
		 */
		public void appendParams(String parameters)
		{
			if (mFirst)
			{
				if (mQuery.length() > 0)
				{
					mQuery.append(PARAMS_INCEPTION);
				}
				mFirst = false;
			}
			else
			{
				mQuery.append('&');
			}
			mQuery.append(parameters);
		}

		/**
		 * Appends the given path element to the url
		 * 
		 * @param path relative path name
		 */
		public void appendPath(String path)
		{
			// A "/" is always written at the end of the text, so every segment must come before
			// the first parameter. A null or empty path becomes "\", and a leading "/" becomes
			// "\", so "/a" turns into "\a" before the whole string is escaped as one segment.
			mQuery.append("/");

			if ((path == null) || (path.length() == 0))
			{
				// set back-slash, because null or empty
				// folder means root folder
				path = "\\";
			}
			if (path.startsWith("/"))
			{
				path = "\\" + path.substring(1);
			}
			mQuery.append(URL.encodePathSegment(path));
		}

		/**
		 * Returns the live buffer. Writing to it bypasses mFirst, so a caller that adds "?" itself
		 * must also update mFirst, as loadEmbeddedImageMetadata does.
		 */
		public StringBuilder getQuery()
		{
			return mQuery;
		}

		@Override
		public String toString()
		{
			return mQuery.toString();
		}

		/**
		 * When a processor appends, this is not idempotent: each call runs the processor on the
		 * same buffer. toString returns the text without running it.
		 */
		public String build()
		{
			if (mQueryBuilderProcessor != null)
			{
				mQueryBuilderProcessor.accept(this);
			}
			return mQuery.toString();
		}

		/**
		 * Hashes the text and mFirst but not the processor, matching equals. 1231 and 1237 are the
		 * same constants Boolean.hashCode uses.
		 */
		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			result = prime * result + (mFirst ? 1231 : 1237);
			result = prime * result + ((mQuery == null) ? 0 : mQuery.toString().hashCode());
			return result;
		}

		/**
		 * Because the classes are compared with getClass, a test-mode anonymous subclass never
		 * equals a plain QueryBuilder, even when the text is identical.
		 */
		@Override
		public boolean equals(Object obj)
		{
			if (this == obj) return true;
			if (obj == null) return false;
			if (getClass() != obj.getClass()) return false;
			QueryBuilder other = (QueryBuilder) obj;
			if (mFirst != other.mFirst) return false;
			if (mQuery == null)
			{
				if (other.mQuery != null) return false;
			}
			else if (!mQuery.toString().equals(other.mQuery.toString())) return false;
			return true;
		}
	}

	/**
	 * Checks whether the specified document exists.
	 * 
	 * @throws RequestException
	 */
	public static void existDocument(DocumentName path, RequestCallback callback)
		throws RequestException
	{
		// Sends a POST with no body and no CSRF header. The full name is escaped as one segment
		// after exists.
		QueryBuilder url = createResourceServletUrl();
		url.appendPath("exists");
		url.appendPath(path.getFullName());
		RequestBuilder request = new RequestBuilder(POST, url.build());
		request.setHeader(
			CONTENT_TYPE, WWW_FORM_URLENCODED);
		GWT.log("existsDocument " + url + " " + path.getFullName());
		sendRequest(request, null, callback);
	}

	public static void putAttachment(
		String objectName,
		String objectData,
		FolderName base,
		DocumentName document,
		RequestCallback callback)
		throws RequestException
	{
		// The object data goes in the POST body as objectData. The attachment name, base project
		// and token stay in the URL, and a CSRF header is added when a token exists.
		QueryBuilder url = createResourceServletUrl();
		url.appendPath("putAttachment");
		url.appendPath(document.getFullName());
		url.append("attName", objectName);
		appendBaseProjectName(base, url);
		QueryBuilder content = new QueryBuilder(null);
		content.append("objectData", objectData);
		JavaScriptObject securityToken = getSecurityToken();
		if (securityToken != null)
		{
			url.append(
				"securitytoken",
				securityToken.toString());
		}
		RequestBuilder request = new RequestBuilder(POST, url.build());
		request.setHeader(CONTENT_TYPE, WWW_FORM_URLENCODED);
		putCsrfToken(request);
		sendRequest(request, content.build(), callback);
	}

	/**
	 * Sends a plain GET without a CSRF header. attName is written even when objectName is null,
	 * with an empty value.
	 */
	public static void attachmentInfo(String objectName, DocumentName document, FolderName base, RequestCallback callback)
		throws RequestException
	{
		QueryBuilder url = createResourceServletUrl();
		url.appendPath("attachmentInfo");
		url.appendPath(document.getFullName());
		url.append("attName", objectName);
		appendBaseProjectName(base, url);
		RequestBuilder request = new RequestBuilder(GET, url.build());
		sendRequest(request, null, callback);
	}

	public static void loadDocumentVersions(
		String path, RequestCallback callback)
		throws RequestException
	{
		QueryBuilder url = createResourceServletUrl();
		url.appendPath("documentVersions");
		url.appendPath(path);
		RequestBuilder request = new RequestBuilder(GET, url.build());
		sendRequest(request, null, callback);
	}

	/**
	 * Returns $wnd.kw.auth.$$client.config.jsessionid from the host page when the kw auth client
	 * object is defined, and null otherwise. It is read again on every call.
	 */
	private static native JavaScriptObject getSecurityToken() /*-{
	if (typeof $wnd.kw !== "undefined" && typeof $wnd.kw !== "undefined")
	{
		if (typeof $wnd.kw.auth !== "undefined" && typeof $wnd.kw.auth.$$client !== "undefined") {
			return $wnd.kw.auth.$$client.config.jsessionid;
		}
	}
	return null;
	}-*/;

	/**
	 * Reads csrf_token from the same kw auth client config, and yields null when that client is
	 * absent. putCsrfToken, closeDocument and updateDocument call it for each request.
	 */
	private static native JavaScriptObject getCsrfToken() /*-{
	if (typeof $wnd.kw !== "undefined" && typeof $wnd.kw !== "undefined")
	{
		if (typeof $wnd.kw.auth !== "undefined" && typeof $wnd.kw.auth.$$client !== "undefined") {
			return $wnd.kw.auth.$$client.config.csrf_token;
		}
	}
	return null;
	}-*/;

	/**
	 * Sends a GET that still carries the CSRF header. Both the action name and its parameter are
	 * always written, with empty values for null. The previous version's full name goes out as
	 * document when given.
	 */
	public static void executeCustomAction(
		String customActionName,
		String customActionParameter,
		DocumentName document,
		FolderName base,
		DocumentName previousVersionDocument,
		RequestCallback callback)
			throws RequestException
	{
		QueryBuilder url = createResourceServletUrl();
		url.appendPath("customAction");
		url.appendPath(document.getFullName());
		url.append("customActionName", customActionName);
		url.append("customActionParam", customActionParameter);
		if (previousVersionDocument != null)
		{
			url.append("document", previousVersionDocument.getFullName());
		}
		appendBaseProjectName(base, url);
		RequestBuilder request = new RequestBuilder(GET, url.build());
		putCsrfToken(request);
		sendRequest(request, null, callback);
	}

	/**
	 * decodeObjectData carries dataIsBinary as "true" or "false". The data itself goes in the POST
	 * body as objectData, while the object name, provider name, base and token stay in the URL.
	 */
	public static void embedObject(
		String objectName,
		String providerName,
		String objectData,
		DocumentName document,
		FolderName base,
		boolean dataIsBinary,
		RequestCallback callback)
		throws RequestException
	{
		QueryBuilder url = createResourceServletUrl();
		url.appendPath("embedObject");
		url.appendPath(document.getFullName());
		url.append("objectName", objectName);
		url.append("attProviderName", providerName);
		appendBaseProjectName(base, url);
		url.append("decodeObjectData", Boolean.toString(dataIsBinary));
		QueryBuilder content = new QueryBuilder(null);
		content.append("objectData", objectData);
		JavaScriptObject securityToken = getSecurityToken();
		if (securityToken != null)
		{
			url.append(
				"securitytoken",
				securityToken.toString());
		}
		RequestBuilder request = new RequestBuilder(POST, url.build());
		request.setHeader(CONTENT_TYPE, WWW_FORM_URLENCODED);
		putCsrfToken(request);
		sendRequest(request, content.build(), callback);
	}

	/**
	 * Returns the built upload link without sending it. The template's folder elements and name
	 * are separate segments, followed by datasourceName.
	 */
	public static String buildUploadDatasourceContentURL(DocumentName templateName, String datasourceName)
	{
		QueryBuilder builder = createResourceServletUrl();
		builder.appendPath("uploadDatasource");
		appendResourceNameToUrl(templateName, builder);
		builder.append("datasourceName", datasourceName);
		return builder.build();
	}

	public static void loadFavouriteFolder(String folder, RequestCallback callback)
		throws RequestException
	{
		QueryBuilder queryBuilder = createResourceServletUrl();
		queryBuilder.appendPath("favouriteFolder");
		queryBuilder.appendPath(folder);
		sendGetRequest(queryBuilder.build(), callback);
	}

	/**
	 * These favourite URLs are already built with build() when passed to sendGetRequest, which
	 * sends them without running the query processor again.
	 */
	public static void loadFavourites(String folder, RequestCallback callback)
		throws RequestException
	{
		QueryBuilder queryBuilder = createResourceServletUrl();
		queryBuilder.appendPath("favourites");
		queryBuilder.appendPath(folder);
		sendGetRequest(queryBuilder.build(), callback);
	}

	/**
	 * Sends the favourite data as favouriteData in a POST body without a CSRF header. The folder
	 * is escaped as one segment.
	 */
	public static void storeFavourite(String folder, String data, DefaultResponseCallback callback)
		throws RequestException
	{
		QueryBuilder queryBuilder = createResourceServletUrl();
		queryBuilder.appendPath("storeFavourite");
		queryBuilder.appendPath(folder);
		RequestBuilder request = new RequestBuilder(POST, queryBuilder.build());
		QueryBuilder postData = new QueryBuilder(null);
		postData.append("favouriteData", data);
		request.setHeader(CONTENT_TYPE, WWW_FORM_URLENCODED);
		sendRequest(request, postData.build(), callback);
	}

	public static void updateFavouriteName(String favouritePath, String value, DefaultResponseCallback callback)
		throws RequestException
	{
		QueryBuilder queryBuilder = createResourceServletUrl();
		queryBuilder.appendPath("updateFavouriteName");
		queryBuilder.appendPath(favouritePath);
		queryBuilder.append("objectName", value);
		sendGetRequest(queryBuilder.build(), callback);
	}

	public static void deleteFavourite(
		String favouriteFolderPath, List<String> favouritesNames, DefaultResponseCallback callback)
		throws RequestException
	{
		QueryBuilder queryBuilder = createResourceServletUrl();
		queryBuilder.appendPath("deleteFavourites");
		queryBuilder.appendPath(favouriteFolderPath);
		StringBuilder favouritesNamesString = new StringBuilder();
		// Each name is followed by a comma, so ["a","b"] gives a,b, with a trailing comma, and an
		// empty list gives an empty value. The whole string is then encoded as one value.
		for (String favouriteFolder : favouritesNames)
		{
			favouritesNamesString.append(favouriteFolder).append(',');
		}
		queryBuilder.append("favourites", favouritesNamesString.toString());
		sendGetRequest(queryBuilder.build(), callback);
	}

	public static void deleteFavouriteFolders(List<String> favouriteFolders, DefaultResponseCallback callback)
		throws RequestException
	{
		QueryBuilder queryBuilder = createResourceServletUrl();
		queryBuilder.appendPath("deleteFavouriteFolders");
		StringBuilder favouritesString = new StringBuilder();
		for (String favouriteFolder : favouriteFolders)
		{
			favouritesString.append(favouriteFolder).append(',');
		}
		queryBuilder.append("favourites", favouritesString.toString());
		sendGetRequest(queryBuilder.build(), callback);
	}

	public static void createFavouriteFolder(String favouriteFolderParentPath, DefaultResponseCallback callback)
		throws RequestException
	{
		QueryBuilder queryBuilder = createResourceServletUrl();
		queryBuilder.appendPath("createFavouriteFolder");
		queryBuilder.appendPath(favouriteFolderParentPath);
		sendGetRequest(queryBuilder.build(), callback);
	}

	public static void updateFavouriteFolderName(
		String favouriteFolderPath, String value, DefaultResponseCallback callback)
		throws RequestException
	{
		QueryBuilder queryBuilder = createResourceServletUrl();
		queryBuilder.appendPath("updateFavouriteFolderName");
		queryBuilder.appendPath(favouriteFolderPath);
		queryBuilder.append("objectName", value);
		sendGetRequest(queryBuilder.build(), callback);
	}

	public static void moveFavourites(
		String sourceFolderPath, String targetFolderPath, List<String> favourites,
		DefaultResponseCallback callback)
		throws RequestException
	{
		QueryBuilder queryBuilder = createResourceServletUrl();
		queryBuilder.appendPath("moveFavourites");
		// Source and target folders travel as query parameters rather than segments. The
		// favourites list uses the same trailing-comma format as deleteFavourite.
		queryBuilder.append("favouriteSourceFolder", sourceFolderPath);
		queryBuilder.append("favouriteTargetFolder", targetFolderPath);
		StringBuilder favouritesString = new StringBuilder();
		for (String favourite : favourites)
		{
			favouritesString.append(favourite).append(',');
		}
		queryBuilder.append("favourites", favouritesString.toString());
		sendGetRequest(queryBuilder.build(), callback);
	}

	/**
	 * Posts to the analyze servlet's semantics segment and asks for JSON through the Accept
	 * header. params is added to the body only when Utils.isEmpty reports it as non-empty.
	 */
	public static void getSematicsTextAnalysis(String content, String params, RequestCallback callback)
		throws RequestException
	{
		QueryBuilder queryBuilder = createTextAnalysisServletUrl();
		queryBuilder.appendPath("semantics");
		RequestBuilder request = new RequestBuilder(POST, queryBuilder.build());
		request.setHeader(CONTENT_TYPE, WWW_FORM_URLENCODED);
		request.setHeader("Accept", "application/json");
		QueryBuilder postData = new QueryBuilder(null);
		postData.append("content", content);
		if (!Utils.isEmpty(params))
		{
			postData.append("params", params);
		}
		putCsrfToken(request);
		sendRequest(request, postData.build(), callback);
	}

	public static void addSemanticsIgnore(String match, RequestCallback callback)
		throws RequestException
	{
		setSemanticsIgnore("ignore", match, callback);
	}

	public static void revertSemanticsIgnore(String match, RequestCallback callback)
		throws RequestException
	{
		setSemanticsIgnore("revertIgnore", match, callback);
	}

	/**
	 * The operation becomes a second segment, giving semantics/ignore or semantics/revertIgnore.
	 * The match travels in the body, with a CSRF header.
	 */
	private static void setSemanticsIgnore(String operation, String match, RequestCallback callback)
		throws RequestException
	{
		QueryBuilder queryBuilder = createTextAnalysisServletUrl();
		queryBuilder.appendPath("semantics");
		queryBuilder.appendPath(operation);
		QueryBuilder postData = new QueryBuilder(null);
		postData.append("match", match);
		RequestBuilder request = new RequestBuilder(POST, queryBuilder.build());
		request.setHeader(CONTENT_TYPE, WWW_FORM_URLENCODED);
		putCsrfToken(request);
		sendRequest(request, postData.build(), callback);
	}

	public static void loadUsersByAttribute(String name, Object value, RequestCallback callback)
		throws RequestException
	{
		QueryBuilder queryBuilder = createResourceServletUrl();
		queryBuilder.appendPath("usersByAttribute");
		queryBuilder.append("attributeName", name);
		AddedValueConverter converter =
			ServiceRegistry.getInstance().getService(AddedValueConverter.class);
		// The converter's result decides the form sent. A result whose string is "-1" sends the
		// value's own toString. A Long is sent as it is, and a Double is cut by longValue, so
		// 1.7E12 becomes 1700000000000. Any other result type sends no attributeValue.
		Object time = converter.getDateAsTime(value);
		if ("-1".equals(time.toString()))
		{
			queryBuilder.append("attributeValue", value.toString());
		}
		else if (time instanceof Long)
		{
			queryBuilder.append("attributeValue", Long.toString(((Long) time).longValue()));
		}
		else if (time instanceof Double)
		{
			queryBuilder.append("attributeValue", Long.toString(((Double) time).longValue()));
		}
		sendGetRequest(queryBuilder.build(), callback);
	}

	public static void loadRoleByAttribute(
		String roleName, String attributeName, Object attributeValue, RequestCallback callback)
		throws RequestException
	{
		QueryBuilder queryBuilder = createResourceServletUrl();
		queryBuilder.appendPath("rolesByNameOrAttribute");
		queryBuilder.append("roleName", roleName);
		queryBuilder.append("attributeName", attributeName);
		// A null attributeValue skips the conversion and sends no attributeValue, while roleName
		// and attributeName are always written.
		if (attributeValue != null)
		{
			AddedValueConverter converter =
				ServiceRegistry.getInstance().getService(AddedValueConverter.class);
			Object time = converter.getDateAsTime(attributeValue);
			if ("-1".equals(time.toString()))
			{
				queryBuilder.append("attributeValue", attributeValue.toString());
			}
			else if (time instanceof Long)
			{
				queryBuilder.append("attributeValue", Long.toString(((Long) time).longValue()));
			}
			else if (time instanceof Double)
			{
				queryBuilder.append("attributeValue", Long.toString(((Double) time).longValue()));
			}
		}
		sendGetRequest(queryBuilder.build(), callback);
	}

	/**
	 * Built with buildUrlWithContext rather than createResourceServletUrl, so test and wsctx are
	 * added here only when both test mode and a workspace context are set. The hash is
	 * principalHash with ".4" appended.
	 */
	public static String buildFontUrl(Font font, String principalHash)
	{
		QueryBuilder builder =
			new QueryBuilder(buildUrlWithContext(
				"resource",
				"font"),
				mQueryProcessor);
		appendFontParams(font, builder);
		if (principalHash != null)
		{
			builder.append("hash", principalHash + ".4");
		}
		if (mDocumentTesting && mContentHubWorkspaceContext != null)
		{
			builder.append("test", "true");
			builder.append(
				"wsctx",
				mContentHubWorkspaceContext);
		}
		return builder.build();

	}

	/**
	 * range carries unicodeRangeId in decimal. The other parameters follow the same rules as
	 * buildFontUrl.
	 */
	public static String buildFontMetricUrl(Font font, int unicodeRangeId, String principalHash)
	{
		QueryBuilder builder =
			new QueryBuilder(buildUrlWithContext(
				"resource",
				"fontMetrics"),
				mQueryProcessor);
		appendFontParams(font, builder);
		builder.append("range", String.valueOf(unicodeRangeId));
		if (principalHash != null)
		{
			builder.append("hash", principalHash + ".4");
		}
		if (mDocumentTesting && mContentHubWorkspaceContext != null)
		{
			builder.append("test", "true");
			builder.append(
				"wsctx",
				mContentHubWorkspaceContext);
		}
		return builder.build();
	}

	public static String buildFontMetricListUrl()
	{
		QueryBuilder builder =
			new QueryBuilder(buildUrlWithContext(
				"resource",
				"fontMetrics",
				"list"),
				mQueryProcessor);
		if (mDocumentTesting && mContentHubWorkspaceContext != null)
		{
			builder.append("test", "true");
			builder.append(
				"wsctx",
				mContentHubWorkspaceContext);
		}
		return builder.build();
	}

	/**
	 * family is always written. style and weight appear only for italic and bold fonts, so a
	 * regular font sends family alone.
	 */
	private static void appendFontParams(Font _font, QueryBuilder builder)
	{
		builder.append("family", _font.getFamily());
		if (_font.isItalic())
		{
			builder.append("style", "italic");
		}
		if (_font.isBold())
		{
			builder.append("weight", "bold");
		}
	}

	/**
	 * The code page URL gets neither the test nor the wsctx parameter, because it comes from
	 * buildUrlWithContext rather than from a servlet factory.
	 */
	public static String buildCodePageUrl(String codePage)
	{
		QueryBuilder builder = new QueryBuilder(buildUrlWithContext(
			"resource",
			"codepage"),
			mQueryProcessor);
		builder.append("name", codePage);
		return builder.build();
	}

	/**
	 * Creates an image preview URL for the image with the specified resolved document name and page
	 * number
	 * 
	 * @param documentName resolved document name
	 * @param page page number, 1 based (0 for default page)
	 * @param hash optional hash
	 * @return preview URL for the image
	 */
	public static String buildImagePreviewURL(
		DocumentName documentName, int page, String hash)
	{
		// The image is named by the path query parameter, not by a segment. Pages of zero or less
		// are omitted, which per the parameter docs selects the default page.
		QueryBuilder url = createResourceServletUrl();
		url.appendPath("preview");
		url.append("path", documentName.getFullName());
		if (page > 0)
		{
			url.append("page", String.valueOf(page));
		}
		if (hash != null)
		{
			url.append("hash", hash);
		}
		return url.build();
	}
	
	/**
	 * The inline image data is placed in the URL itself. loadInlineDataImagePreviewPost takes the
	 * same inputs but moves the data into a POST body.
	 */
	public static String buildInlineDataImagePreviewURL(
		String imageType, String imageData, Map<String, String> url_params)
	{
		QueryBuilder url = createResourceServletUrl();
		url.appendPath("inlinePreview");
		url.append("imageType", imageType);
		url.append("inlineData", imageData);
		if (url_params != null)
		{
			for (Map.Entry<String, String> entry : url_params.entrySet())
			{
				url.append("_P_"+entry.getKey(), entry.getValue());
			}
		}
		return url.build();
	}
	
	/**
	 * Uses the same parameters as buildInlineDataImagePreviewURL, but the inline data travels in
	 * the POST body as inlineData, without a CSRF header.
	 */
	static void loadInlineDataImagePreviewPost(String imageType, String imageData, Map<String, String> url_params, RequestCallback callback)
		throws RequestException
	{
		QueryBuilder url = createResourceServletUrl();
		url.appendPath("inlinePreview");
		url.append("imageType", imageType);
		if (url_params != null)
		{
			for (Map.Entry<String, String> entry : url_params.entrySet())
			{
				url.append("_P_"+entry.getKey(), entry.getValue());
			}
		}

		QueryBuilder content = new QueryBuilder(null);
		content.append("inlineData", imageData);
		sendPostRequest(url, content.build(), callback);
	}
	
	/**
	 * Creates an image preview URL for the image with the specified name
	 * 
	 * @param imagePath path of the image on the server
	 * @return preview URL for the image
	 */
	public static String buildImagePreviewURL(String imagePath)
	{
		// Direct mode: the whole imagePath becomes the path value, with no split at "?".
		QueryBuilder url = createResourceServletUrl();
		url.appendPath("preview");
		appendImagePath(imagePath, url, true);
		return url.build();
	}
	
	/**
	 * hash is always written, with an empty value when principalHash is null.
	 */
	public static void loadTemplatePreviewUrl(DocumentName templateName, String principalHash, RequestCallback callback)
		throws RequestException
	{
		QueryBuilder url = createResourceServletUrl();
		url.appendPath("templatePreview");
		url.appendPath(templateName.getFullName());
		url.append("hash", principalHash);
		sendGetRequest(url, callback);
	}

	/**
	 * Uses the post to transfer the image path so we do not have to deal with the
	 * url length limitations for example for datainlined images
	 * 
	 * @param imageData image path or data
	 * @param page page number
	 * @param hash
	 * @param callback
	 * @throws RequestException
	 */
	static void loadImagePreviewPost(String imageData, int page, String hash, RequestCallback callback)
		throws RequestException
	{
		// The page and hash stay in the URL, while the image path or data goes in the body as
		// path.
		QueryBuilder url = createResourceServletUrl();
		url.appendPath("preview");
		if (page > 0)
		{
			url.append("page", String.valueOf(page));
		}
		if (hash != null)
		{
			url.append("hash", hash);
		}
		
		QueryBuilder content = new QueryBuilder(null);
		content.append("path", imageData);
		
		RequestBuilder request = new RequestBuilder(POST, url.build());
		request.setHeader(
			CONTENT_TYPE, WWW_FORM_URLENCODED);
		sendRequest(request, content.build(), callback);
	}
	
	public static String buildEmbeddedImagePreviewURL(
		String uri, String documentTemplateName)
	{
		// Passes page -1, which writes no page parameter because only positive pages are added.
		return buildEmbeddedImagePreviewURL(uri, -1, documentTemplateName);
	}

	public static String buildEmbeddedImagePreviewURL(
		String uri, int page, String documentTemplateName)
	{
		QueryBuilder url = createResourceServletUrl();
		url.appendPath("preview");
		appendImagePath(uri, url, false);
		if (documentTemplateName != null)
		{
			url.append("document", documentTemplateName);
		}
		if (page > 0)
		{
			url.append("page", String.valueOf(page));
		}
		return url.build();
	}

	/**
	 * In direct mode, data: URIs are appended unchanged, while other paths pass through
	 * URL.encodeQueryString here before append encodes the result again. Otherwise the string is
	 * split at its first "?", so "img.tif?page=2" yields path=img.tif&page=2, with the remainder
	 * added raw.
	 */
	private static void appendImagePath(String imageData, QueryBuilder url, boolean direct)
	{
		if (direct)
		{
			imageData =
				imageData.startsWith("data:") ? imageData : URL.encodeQueryString(imageData);
			url.append("path", imageData);
		}
		else
		{
			int param = imageData.indexOf('?');
			url.append("path", param < 0 ? imageData : imageData.substring(0, param));
			if (param > -1)
			{
				url.appendParams(imageData.substring(param + 1));
			}
		}
	}

	/**
	 * Loads the image metadata for the specified resource name and document
	 * 
	 * @param base base project
	 * @param imagePath path of the image file on the server
	 * @param formData optional form data that can be used within the metadata def
	 *            the metadata loading service
	 * @param pageRange optional page range
	 * @param hash optional pseudo hash (time stamp)
	 * @param documentTemplateName optional document path for local files
	 * @param callback callback handling the response params
	 * @throws RequestException
	 */
	public static void loadPagedImageMetadata(
		String base,
		String imagePath,
		String formData,
		String pageRange,
		String hash,
		String documentTemplateName,
		RequestCallback callback)
			throws RequestException
	{
		// Only the part before the first "?" becomes the segment. The remainder is kept in params
		// and later added raw, in both the GET and the POST form.
		String params = null;
		int idx = imagePath.indexOf('?');
		if (idx > -1)
		{
			params = imagePath.substring(idx+1);
			imagePath = imagePath.substring(0, idx);
		}

		// The estimate is the path plus formData plus the template name plus 20 for the fixed
		// parts. For example, 1900 + 60 + 30 + 20 = 2010, which exceeds 2000, so a POST is sent
		// before any GET URL is assembled.
		int approxUrlLen =
			imagePath.length() + Utils.stringLength(formData) + Utils.stringLength(documentTemplateName) + 20;
		if (approxUrlLen > URL_LENGTH_LIMIT)
		{
			loadPagedImageMetadataPost(base, imagePath, params, formData, pageRange,
				hash, documentTemplateName, callback);
			return;
		}

		QueryBuilder url = createResourceServletUrl();
		url.appendPath("pagedMetadata2");

		url.appendPath(imagePath);
		if (params != null)	url.appendParams(params);
		if (pageRange != null)
		{
			url.append("pageRange", pageRange);
		}
		if (formData != null)
		{
			url.append("formData", formData);
		}
		if (hash != null)
		{
			url.append("hash", hash);
		}
		if (base != null)
		{
			url.append("base", base);
		}
		if (documentTemplateName != null)
		{
			url.append("document", documentTemplateName);
		}

		// check once again after calculating, since approx length may be not
		// 100% exact
		if (url.getQuery().length() > URL_LENGTH_LIMIT)
		{
			loadPagedImageMetadataPost(base, imagePath, params, formData, pageRange,
				hash, documentTemplateName, callback);
		}
		else
		{
			sendGetRequest(url, callback);
		}
	}

	/**
	 * Nothing follows pagedMetadata2 as a segment. The path and formData move into the body, while
	 * the raw image parameters, page range, hash, base and document stay in the URL.
	 */
	static void loadPagedImageMetadataPost(
		String base,
		String imagePath,
		String imageParams,
		String formData,
		String pageRange,
		String hash,
		String documentTemplateName,
		RequestCallback callback)
			throws RequestException
	{
		QueryBuilder url = createResourceServletUrl();
		url.appendPath("pagedMetadata2");

		if (imageParams != null)
		{
			url.appendParams(imageParams);
		}
		if (pageRange != null)
		{
			url.append("pageRange", pageRange);
		}
		if (hash != null)
		{
			url.append("hash", hash);
		}
		if (base != null)
		{
			url.append("base", base);
		}
		if (documentTemplateName != null)
		{
			url.append("document", documentTemplateName);
		}

		QueryBuilder content = new QueryBuilder(null);
		content.append("path", imagePath);
		if (formData != null)
		{
			content.append("formData", formData);
		}

		RequestBuilder request = new RequestBuilder(POST, url.build());
		request.setHeader(
			CONTENT_TYPE, WWW_FORM_URLENCODED);
		sendRequest(request, content.build(), callback);

	}

	/**
	 * Loads the image metadata for the specified resource name and document
	 */
	public static void loadImageMetadata(
		FolderName base, String imageURI, String hash, RequestCallback callback)
			throws RequestException
	{
		// Only the URI length plus 20 is estimated, so a URI longer than 1980 characters goes
		// straight to POST.
		if (imageURI.length() + 20 > URL_LENGTH_LIMIT)
		{
			loadImageMetadataPost(base, imageURI, hash, callback);
			return;
		}
		QueryBuilder url = createResourceServletUrl();
		url.appendPath("metadata2");
		url.appendPath(imageURI);
		if (base != null)
		{
			// The base is written in its toMTextString(false) form, and the POST variant uses the
			// same form.
			url.append("base", base.toMTextString(false));
		}
		if (hash != null)
		{
			url.append("hash", hash);
		}

		// check once again after calculating, since approx length may be not
		// 100% exact
		if (url.getQuery().length() > URL_LENGTH_LIMIT)
		{
			loadImageMetadataPost(base, imageURI, hash, callback);
		}
		else
		{
			sendGetRequest(url, callback);
		}
	}

	/**
	 * Sent through sendPostRequest without a CSRF header. The URI travels in the body as path,
	 * with no segment after metadata2.
	 */
	static void loadImageMetadataPost(
		FolderName base, String imageURI, String hash, RequestCallback callback)
			throws RequestException
	{
		QueryBuilder url = createResourceServletUrl();
		url.appendPath("metadata2");

		if (base != null)
		{
			url.append("base", base.toMTextString(false));
		}
		if (hash != null)
		{
			url.append("hash", hash);
		}

		QueryBuilder content = new QueryBuilder(null);
		content.append("path", imageURI);

		sendPostRequest(url, content.build(), callback);
	}

	/**
	 * Loads the inline image metadata for the specified resource name and document
	 */
	public static void loadInlineDataImageMetadata(
		String imageType,
		String imageData,
		Map<String, String> url_params,
		RequestCallback callback)
			throws RequestException
	{
		// Estimates the type length plus the data length plus 20. The _P_ parameters are not
		// counted until the query text is checked again after assembly.
		int approxUrlLen =
			Utils.stringLength(imageType) + Utils.stringLength(imageData) + 20;
		if (approxUrlLen > URL_LENGTH_LIMIT)
		{
			loadInlineDataImageMetadataPost(imageType, imageData, url_params, callback);
			return;
		}
		QueryBuilder url = createResourceServletUrl();
		url.appendPath("inlineMetadata2");
		url.append("imageType", imageType);
		if (url_params != null)
		{
			for (Map.Entry<String, String> entry : url_params.entrySet())
			{
				url.append("_P_"+entry.getKey(), entry.getValue());
			}
		}
		// inlineData is appended last, after the _P_ parameters. The POST variant moves it into
		// the body instead.
		url.append("inlineData", imageData);
		// check once again after calculating, since approx length may be not
		// 100% exact
		if (url.getQuery().length() > URL_LENGTH_LIMIT)
		{
			loadInlineDataImageMetadataPost(imageType, imageData, url_params, callback);
		}
		else
		{
			sendGetRequest(url, callback);
		}
	}

	static void loadInlineDataImageMetadataPost(
		String type,
		String inlineData,
		Map<String, String> url_params,
		RequestCallback callback)
			throws RequestException
	{
		QueryBuilder url = createResourceServletUrl();
		url.appendPath("inlineMetadata2");
		url.append("imageType", type);
		if (url_params != null)
		{
			for (Map.Entry<String, String> entry : url_params.entrySet())
			{
				url.append("_P_"+entry.getKey(), entry.getValue());
			}
		}

		QueryBuilder content = new QueryBuilder(null);
		content.append("inlineData", inlineData);
		sendPostRequest(url, content.build(), callback);
	}

	/**
	 * Loads the embedded image metadata for the specified resource uri (for example link1, object1,...) and
	 * document
	 */
	public static void loadEmbeddedImageMetadata(
		String linkName, String documentTemplateName, RequestCallback callback)
			throws RequestException
	{
		// No length check is made here. The link name is written raw after metadata2, path and
		// query part together.
		QueryBuilder url = createResourceServletUrl();
		url.appendPath("metadata2");
		
		// the link name is encoded manually, keeping its query part as is
		String embeddedPath = encodeEmbeddedURL(linkName);
		url.getQuery().append("/").append(embeddedPath);
		// For "link1?x=1", mFirst stays false, so document is joined with "&". For "object1" it
		// becomes true, and document opens the query with "?".
		url.mFirst = !embeddedPath.contains("?");

		if (documentTemplateName != null)
		{
			url.append("document", documentTemplateName);
		}
		sendGetRequest(url, callback);
	}

	/**
	 * The URL comes straight from buildUrlWithContext, so neither the processor nor the test hook
	 * applies. The credentials travel in the body as username and pwd.
	 */
	public static void login(
		String user, String password, RequestCallback callback)
		throws RequestException
	{
		QueryBuilder content = new QueryBuilder(null);
		content.append("username", user);
		content.append("pwd", password);

		String url =
			buildUrlWithContext("login");
		RequestBuilder request = new RequestBuilder(POST, url);
		request.setHeader(
			CONTENT_TYPE, WWW_FORM_URLENCODED);
		sendRequest(request, content.build(), callback);
	}

	/**
	 * Posts an empty string body to the logout context path, again without the processor or the
	 * test hook.
	 */
	public static void logout(RequestCallback callback) throws RequestException
	{
		String url =
			buildUrlWithContext("logout");
		RequestBuilder request = new RequestBuilder(POST, url);
		request.setHeader(
			CONTENT_TYPE, WWW_FORM_URLENCODED);
		sendRequest(request, "", callback);
	}

	public static void showVersion(RequestCallback callback) throws RequestException
	{
		QueryBuilder url = createInfoServletUrl();
		url.appendPath("version");
		RequestBuilder request = new RequestBuilder(GET, url.toString());
		sendRequest(request, "", callback);
	}

	/**
	 * Creates an open URL pointing to the app UI
	 * 
	 * @param resourceName resource name
	 * @return open URL
	 */
	public static String buildEditorOpenURL(DocumentName resourceName)
	{
		return buildEditorOpenURL(resourceName.getFullName(), null);
	}
	
	/**
	 * version is added only when non-empty by Utils.isEmpty. The resource path is escaped as one
	 * segment.
	 */
	public static String buildEditorOpenURL(String resourcePath, String version)
	{
		QueryBuilder url = createUIServletUrl();
		url.appendPath("open");
		url.appendPath(resourcePath);
		if (!Utils.isEmpty(version))
		{
			url.append("version", version);
		}
		return url.build();
	}

	public static String buildEditorOpenDiffURL(String resourcePath, String diff)
	{
		QueryBuilder url = createUIServletUrl();
		url.appendPath("open");
		url.appendPath(resourcePath);
		if (!Utils.isEmpty(diff))
		{
			url.append("diff", diff);
		}
		return url.build();
	}

	/**
	 * Creates an open URL pointing to the app UI
	 * 
	 * @param resourceName databinding name
	 * @return open URL
	 */
	public static String buildEditorOpenURL(
		String resourceName, String reference, FolderName folder, String temporary)
	{
		// On the ui servlet under create, the folder elements come before the databinding name.
		// The temporary value is sent as datasources, and base is always written.
		QueryBuilder url = createUIServletUrl();
		url.appendPath("create");
		for (String pathElement : folder.getPathElements())
		{
			url.appendPath(pathElement);
		}
		url.appendPath(resourceName);
		url.append("base", reference);
		if (temporary != null)
		{
			url.append("datasources", temporary);
		}
		return url.build();
	}

	/**
	 * Uses the same path shape as the editor create URL but on the resource servlet, sending the
	 * datasource as dsres.
	 */
	public static void loadBenchmarkTemplate(
		String resourceName, String reference, FolderName folder,
		String selectedDatasource, RequestCallback callback)
			throws RequestException
	{
		QueryBuilder url = createResourceServletUrl();
		url.appendPath("create");
		for (String pathElement : folder.getPathElements())
		{
			url.appendPath(pathElement);
		}
		url.appendPath(resourceName);
		url.append("base", reference);
		if (selectedDatasource != null)
		{
			url.append("dsres", selectedDatasource);
		}
		sendGetRequest(url, callback);
	}

	/**
	 * Built from the literal mtext/app path plus ui/test with the processor attached, but without
	 * the UI factory's test hook.
	 */
	public static String buildEditorTestURL(String path)
	{
		QueryBuilder uiURL = new QueryBuilder(
			Utils.concat(
				"/",
				getRootedMTextApplicationPath(),
				"ui",
				"test"), mQueryProcessor);
		// A backslash path such as "\a\b" is turned into "root/a/b". appendPath then escapes it as
		// a single segment.
		if (path.startsWith("\\"))
		{
			path = "root/" + path.substring(1).replace("\\", "/");
		}
		uiURL.appendPath(path);
		return uiURL.build();
	}

	public static String buildLoginUiQuery()
	{
		QueryBuilder url = createUIServletUrl();
		url.appendPath("login");
		return url.build();
	}

	/**
	 * Saves the source document to the target document location.
	 * 
	 * @param sourcePath temporary location of the source document
	 * @param targetPath current location of the source document
	 * @throws RequestException
	 */
	public static void saveDocument(
		DocumentName sourcePath, DocumentName targetPath,
		Boolean replace, String documentToDelete, RequestCallback callback)
		throws RequestException
	{
		// replace must not be null, because toString is called on it. original and toRemove are
		// sent only when given, everything except the source name travels in the body, and a CSRF
		// header is added.
		QueryBuilder url =
			createResourceServletUrl();
		url.appendPath("save");
		url.appendPath(sourcePath.getFullName());
		QueryBuilder content = new QueryBuilder(null);
		if (targetPath != null)
		{
			content.append("original", targetPath.getFullName());
		}
		content.append("replace", replace.toString());
		if (documentToDelete != null)
		{
			content.append("toRemove", documentToDelete);
		}
		RequestBuilder request = new RequestBuilder(POST, url.build());
		request.setHeader(
			CONTENT_TYPE, WWW_FORM_URLENCODED);
		putCsrfToken(request);
		GWT.log("saveDocument " + url + " " + (targetPath != null ? targetPath.getFullName() : "null"));
		sendRequest(request, content.build(), callback);
	}

	/**
	 * Locates a library resource 
	 * 
	 * @param resourceName
	 * @param entryParentNames
	 * @return resource path of the specified resource name
	 */
	public static String getLibraryPath(String resourceName, Collection<String> entryParentNames)
	{
		// Uses backslash separators. For example, parents ["x","y"] with name logo give
		// \library\x\y\logo, and null parents give \library\logo.
		StringBuilder path = new StringBuilder();
		path.append('\\');
		path.append("library");
		if (entryParentNames != null)
		{
			for (String folderName : entryParentNames)
			{
				path.append('\\');
				path.append(folderName);
			}
		}
		path.append('\\');
		path.append(resourceName);
		return path.toString();
	}

	/**
	 * Sends a http request to open the specified document stored at the server 
	 * 
	 * @param path resolved document name
	 * @param callback
	 * @throws RequestException
	 */
	public static void openDocument(
		DocumentName path, RequestCallback callback)
		throws RequestException
	{
		openDocument(path.getFullName(), null, callback);
	}

	public static void openDocument(
		String originalFullName, String temporaryFullName, RequestCallback callback)
		throws RequestException
	{
		// With null timestamp, hash and credentials, this sends a GET, though a security token
		// found on the page is still appended.
		openDocument(originalFullName, temporaryFullName, null, null, null, null, callback);
	}

	/**
	 * Sends a http request to open the specified document stored at the server 
	 * 
	 * @param originalFullName resolved document name
	 * @param temporaryFullName when opening an already opened document, this is to select a
	 *            different tmp location
	 * @param applicationTimestamp application timestamp string
	 * @param resourceStoreHash resource store document hash
	 * @param user user name, may be null
	 * @param password user password, may be null
	 * @param callback
	 * @throws RequestException
	 */
	public static void openDocument(
		String originalFullName, String temporaryFullName, String applicationTimestamp,
		String resourceStoreHash, String user, String password, RequestCallback callback)
		throws RequestException
	{
		QueryBuilder url = createResourceServletUrl();
		url.appendPath("open");
		url.appendPath(originalFullName);
		if (temporaryFullName != null)
		{
			url.append("tmp", temporaryFullName);
		}
		if (applicationTimestamp != null)
		{
			url.append("appTimestamp", applicationTimestamp);
		}
		if (resourceStoreHash != null)
		{
			url.append(
				"resourceHash",
				resourceStoreHash);
		}
		QueryBuilder content = null;
		JavaScriptObject securityToken = getSecurityToken();
		// A present, non-empty token takes precedence: it goes in the URL and the credentials are
		// ignored. Without a token, the user goes in the URL, and only a password that is
		// non-blank after trimming switches to POST. The untrimmed password is what gets sent.
		if (securityToken != null && !Utils.isEmpty(securityToken.toString()))
		{
			url.append(
				"securitytoken",
				securityToken.toString());
		}
		else
		{
			if (user != null && user.trim().length() > 0)
			{
				url.append("user", user);
			}
			if (password != null && password.trim().length() > 0)
			{
				// the password is transferred in the request body, not in the url
				content = new QueryBuilder(null);
				content.append("password", password);
			}
		}
		if (content != null)
		{
			sendPostRequest(url, content.build(), callback);
		}
		else
		{
			sendGetRequest(url, callback);
		}
	}

	public static void preloadEditor(RequestCallback callback)
		throws RequestException
	{
		QueryBuilder url = createResourceServletUrl();
		url.appendPath("preload");
		sendGetRequest(url, callback);
	}

	/**
	 * Sends a http request to open the specified document stored at the server
	 * 
	 * @param documentName original document name
	 * @param version version to check out, must be an existing version
	 * @param callback
	 * @throws RequestException
	 */
	public static void openDocumentVersion(
		DocumentName documentName, String version, RequestCallback callback)
			throws RequestException
	{
		QueryBuilder url = createResourceServletUrl();
		url.appendPath("open");
		url.appendPath(documentName.getFullName());
		if (version != null)
		{
			url.append("version", version);
		}
		sendGetRequest(url, callback);
	}

	/**
	 * Sends a http request to open the specified document stored at the server
	 * 
	 * @param documentName original document name
	 * @param diff diff version
	 * @param callback
	 * @throws RequestException
	 */
	public static void openDocumentDiff(
		DocumentName documentName, String diff, RequestCallback callback)
			throws RequestException
	{
		QueryBuilder url = createResourceServletUrl();
		url.appendPath("versionDiff");
		url.appendPath(documentName.getFullName());
		if (diff != null)
		{
			url.append("diff", diff);
		}
		sendGetRequest(url, callback);
	}

	/**
	 * Sends a http request to open the specified document stored at the server 
	 * 
	 * @param path resolved document name
	 * @param callback
	 * @throws RequestException
	 */
	public static void openTemporaryDocument(DocumentName path, RequestCallback callback)
		throws RequestException
	{
		QueryBuilder url = createResourceServletUrl();
		url.appendPath("openTemporary");
		url.appendPath(path.getFullName());
		// checkHead is always true for temporary documents opened through this method.
		url.append("checkHead", Boolean.toString(true));
		sendGetRequest(url, callback);
	}

	/**
	 * Deletes multiple documents from the server's file system. 
	 * 
	 * @param documentNames
	 * @throws RequestException
	 */
	public static void deleteDocument(List<DocumentName> documentNames, RequestCallback callback)
			throws RequestException
	{
		QueryBuilder url =
				createResourceServletUrl();
		url.appendPath("delete");
		QueryBuilder content = new QueryBuilder(null);
		StringBuilder docNamesStr = new StringBuilder();
		// Each full name is followed by a tab, so two documents give "a\tb\t". The list travels in
		// the POST body as documents.
		for (DocumentName documentName : documentNames)
		{
			docNamesStr.append(documentName.getFullName()).append('\t');
		}
		content.append("documents", docNamesStr.toString());
		RequestBuilder request = new RequestBuilder(POST, url.build());
		request.setHeader(
				CONTENT_TYPE, WWW_FORM_URLENCODED);
		putCsrfToken(request);
		sendRequest(request, content.build(), callback);
	}

	/**
	 * Notifies the server that the client has been closed so release potential held resources
	 * 
	 * @param temporaryLocation temporary location that was opened
	 * @param original location
	 * @param callback
	 * @throws RequestException
	 */
	public static void closeDocument(
		DocumentName temporaryLocation,
		DocumentName original, RequestCallback callback)
		throws RequestException
	{
		QueryBuilder url = createResourceServletUrl();
		url.appendPath("close");
		url.appendPath(temporaryLocation.getFullName());
		QueryBuilder content = new QueryBuilder(null);
		if (original != null)
		{
			content.append("original", original.getFullName());
		}
		RequestBuilder request = new RequestBuilder(POST, url.build());
		request.setHeader(
			CONTENT_TYPE,
			WWW_FORM_URLENCODED);
		// Sets the same header as putCsrfToken, but inline here.
		JavaScriptObject csrfTokenVal = getCsrfToken();
		if(csrfTokenVal!=null){
			request.setHeader("x-kw-csrf-token",csrfTokenVal.toString());
		}
		sendRequest(request, content.build(), callback);
	}

	/**
	 * Updates the cached source document so it corresponds to the current document engine state.
	 * 
	 * @param dataSourceXML the new source document
	 * @param temporaryLocation temporary location that was opened
	 * @param original location
	 * @param lastModifiedAt time stamp of the document's last modification time of
	 *            the displayed version. Used to detect out-dated documents.
	 * @param callback
	 * @throws RequestException
	 */
	public static void updateDocument(
		String dataSourceXML, DocumentName temporaryLocation,
		DocumentName original, String lastModifiedAt,
		RequestCallback callback)
		throws RequestException
	{
		// The content field is always appended last, after original and modifiedAt when those are
		// present. The CSRF header is set inline as in closeDocument.
		QueryBuilder url = createResourceServletUrl();
		url.appendPath("update");
		url.appendPath(temporaryLocation.getFullName());
		QueryBuilder content = new QueryBuilder(null);
		if (original != null)
		{
			content.append("original", original.getFullName());
		}
		if (lastModifiedAt != null)
		{
			content.append("modifiedAt", lastModifiedAt);
		}
		content.append("content", dataSourceXML);
		RequestBuilder request = new RequestBuilder(POST, url.build());
		request.setHeader(
			CONTENT_TYPE, WWW_FORM_URLENCODED);
		GWT.log("updateDocument " + url + " " + (original != null ? original.getFullName() : "null"));
		JavaScriptObject csrfTokenVal = getCsrfToken();
		if(csrfTokenVal!=null){
			request.setHeader("x-kw-csrf-token",csrfTokenVal.toString());
		}
		sendRequest(request, content.build(), callback);
	}

	/**
	 * Logs a message on the server side (or elsewhere depending on the server log
	 * configuration).
	 * 
	 * @param logContainer the entries to log
	 * @param callback
	 * @throws RequestException
	 */
	public static void remoteLog(RemoteLogContainer logContainer, RequestCallback callback)
			throws RequestException
	{
		// Uses the logger servlet with the processor but without the test hook. The container is
		// serialized by ToStringHelper.toXMLString into the content field, and no CSRF header is
		// set.
		String url = buildUrlWithContext("logger");
		QueryBuilder builder = new QueryBuilder(url, mQueryProcessor);
		builder.appendPath("log");
		RequestBuilder request = new RequestBuilder(POST, builder.build());
		request.setHeader(
				CONTENT_TYPE, WWW_FORM_URLENCODED);
		QueryBuilder content = new QueryBuilder(null);
		String logContainerInXML =  ToStringHelper.toXMLString(logContainer);
		content.append("content", logContainerInXML);		
		sendRequest(request, content.build(), callback);
	}

	/**
	 * Requests the log level from the server.
	 * 
	 * @param callback Callback handling the response
	 */
	public static void getLogLevel(RequestCallback callback)
			throws RequestException
	{
		String url = buildUrlWithContext("logger");
		QueryBuilder builder = new QueryBuilder(url, mQueryProcessor);
		builder.appendPath("getLogLevel");
		sendGetRequest(builder, callback);
	}

	/**
	 * Sends a request to load the specified user data node.
	 * 
	 * @param loginId user login id
	 * @param callback Callback handling the loaded Document
	 */
	public static void loadUserDataNode(String loginId, RequestCallback callback)
			throws RequestException
	{
		QueryBuilder queryBuilder = createResourceServletUrl();
		queryBuilder.appendPath("userInfo");
		queryBuilder.appendPath(loginId);
		RequestBuilder request = new RequestBuilder(GET, queryBuilder.build());
		sendRequest(request, null, callback);
	}

	/**
	 * Gets the server environment properties.
	 * 
	 * @param callback
	 * @throws RequestException
	 */
	public static void getServerEnvProperties(RequestCallback callback)
			throws RequestException
	{
		QueryBuilder queryBuilder = createResourceServletUrl();
		queryBuilder.appendPath("serverEnvProperies");
		RequestBuilder request = new RequestBuilder(GET, queryBuilder.build());
		sendRequest(request, null, callback);
	}

	/**
	 * Retrieves the document metadata definition
	 * 
	 * @param base base project
	 * @param hash optional hash
	 * @param callback
	 * @throws RequestException
	 */
	public static void loadDocumentMetadataDef(
		FolderName base, String hash, RequestCallback callback)
		throws RequestException
	{
		// base must not be null, because its project name is read unconditionally and sent as
		// project.
		QueryBuilder url = createResourceServletUrl();
		url.appendPath("documentMetadataDef");
		url.append("project", base.getProjectName());
		if (hash != null)
		{
			url.append("hash", hash);
		}
		sendGetRequest(url, callback);
	}

	/**
	 * Loads the auto correction config for a specified language.
	 * 
	 * @param language
	 * @param resourceStoreHash
	 * @param callback
	 * @throws RequestException
	 */
	public static void loadAutoCorrectionConfig(
		Language language, String resourceStoreHash, RequestCallback callback)
		throws RequestException
	{
		QueryBuilder url = createResourceServletUrl();
		url.appendPath("autoCorrectionConfig");
		appendNonEmptyParam(url, "language", language.getLanguage());
		appendNonEmptyParam(url, "country", language.getCountry());
		appendNonEmptyParam(url, "variant", language.getVariant());
		appendNonEmptyParam(url, "hash", resourceStoreHash);
		// appendNonEmptyParam with the literal "1" always writes version=1.
		appendNonEmptyParam(url, "version", "1");
		sendGetRequest(url, callback);
	}

	public static String buildUploadURL(String resourceStorePath)
	{
		QueryBuilder builder = createResourceServletUrl();
		builder.appendPath("upload");
		builder.appendPath(resourceStorePath);
		return builder.build();
	}
	

	/**
	 * Loads model search tree node
	 * 
	 * @param validAt valid at
	 * @param base path of base project
	 * @param subFolder path of sub folder
	 * @param insertionPointName insertion point name
	 * @param insertionPointHash insertion point hash
	 * @param usedProviders metadata which is known before
	 * @param callback request callback
	 */
	public static void loadModelSearchTreeNode(
		String validAt, FolderName base, String subFolder, DocumentName insertionPointName, String insertionPointHash,
		UsedProviders usedProviders, Language userLanguage, RequestCallback callback)
		throws RequestException
	{
		// subFolder becomes the segment. validAt and base are always written, while mipr, miprhash
		// and language appear only when non-empty.
		QueryBuilder queryBuilder = createResourceServletUrl();
		queryBuilder.appendPath("modelSearch");
		queryBuilder.appendPath(subFolder);
		queryBuilder.append("validAt", validAt);
		queryBuilder.append("base", base.getProjectName());
		appendNonEmptyParam(
			queryBuilder, "mipr", insertionPointName == null ? null : insertionPointName
				.getFullName());
		appendNonEmptyParam(queryBuilder, "miprhash", insertionPointHash);
		if (userLanguage != null)
		{
			appendNonEmptyParam(queryBuilder, "language", userLanguage.toString());
		}

		boolean post = false;
		QueryBuilder data = new QueryBuilder(null);
		// Each provider adds two up entries, expression first and then value, so the server
		// receives alternating pairs in list order.
		if (usedProviders != null && usedProviders.hasUsedProviders())
		{
			for (Provider prov : usedProviders.getUsedProviders())
			{
				data.append("up", prov.getExpression());
				data.append("up", prov.getValue());
			}
			// Both lengths come from the unbuilt text, so the query processor and the test-mode
			// hook on the URL builder are not run here.
			post = (queryBuilder.toString().length() + data.toString().length()) > URL_LENGTH_LIMIT;
		}
		if (post)
		{
			// transmit the provider list as content together with its hash
			data = new QueryBuilder(null);
			// POST form: the whole provider list is sent as XML in content. miprprovhash in the
			// URL carries the hex from Sha256 over that same XML string.
			String providerStr = ToStringHelper.toXMLString(usedProviders);
			data.append("content", providerStr);
			Sha256 sha = Sha256.create();
			sha.update(providerStr);
			queryBuilder.append("miprprovhash", sha.hex());

			RequestBuilder request = new RequestBuilder(POST, queryBuilder.build());
			request.setHeader(
				CONTENT_TYPE, WWW_FORM_URLENCODED);
			sendRequest(request, data.build(), callback);
		}
		else
		{
			// GET form: the already encoded up pairs are joined onto the URL as raw parameters.
			// data has no processor, so its build only returns the text.
			queryBuilder.appendParams(data.build());
			sendGetRequest(queryBuilder, callback);
		}
	}

	public static String buildDocumentsUiQuery(Map<String, List<String>> params)
	{
		return buildCurrentHostRequest(ServletConstants.SERVLET_URL_DOCUMENTS, params);
	}

	public static String buildTemplatesUiQuery()
	{
		return buildCurrentHostRequest(ServletConstants.SERVLET_URL_TEMPLATES, null);
	}

	/**
	 * Only the first value of each list is used, and values are not encoded, so {view:[list,grid]}
	 * adds ?view=list. A servletUrl without a leading "/" gets one inserted.
	 */
	public static String buildCurrentHostRequest(String servletUrl, Map<String, List<String>> params)
	{
		String host = buildQueryToCurrentHost().toString();
		StringBuilder result;
		if (servletUrl.startsWith("/"))
		{
			result = new StringBuilder(host + servletUrl);
		}
		else
		{
			result = new StringBuilder(host + "/" + servletUrl);
		}
		if (params != null)
		{
			int counter = 0;
			for (Map.Entry<String, List<String>> e : params.entrySet())
			{
				result
					.append((counter == 0 ? "?" : "&") + e.getKey() + "=" + e.getValue().get(0));
				counter++;
			}
		}
		return result.toString();
	}

	/**
	 * Window.Location gives the protocol with its trailing colon, so protocol plus "//" plus host
	 * forms the origin. A non-empty prefix gets a leading "/". The caller uses only toString, so
	 * the processor does not run.
	 */
	private static QueryBuilder buildQueryToCurrentHost()
	{
		String host = Window.Location.getHost();
		String protocol = Window.Location.getProtocol();
		String rootPathPrefix = mRootPathPrefixSupplier.get();
		if (!rootPathPrefix.isEmpty())
		{
			rootPathPrefix = "/" + rootPathPrefix;
		}
		return new QueryBuilder(protocol + "//" + host + rootPathPrefix, mQueryProcessor);
	}

	/**
	 * In test mode, the returned subclass appends test=true, and wsctx when set, at build time
	 * before the processor runs. Whether a builder has this hook is fixed when it is created.
	 */
	static QueryBuilder createResourceServletUrl()
	{
		String url = buildUrlWithContext("resource");
		if (mDocumentTesting)
		{
			return new QueryBuilder(url, mQueryProcessor) {
				@Override
				public String build()
				{
					append("test", "true");
					if (mContentHubWorkspaceContext != null)
					{
						append("wsctx", mContentHubWorkspaceContext);
					}
					return super.build();
				}
			};
		}
		else
		{
			return new QueryBuilder(url, mQueryProcessor);
		}
	}

	/**
	 * Same scheme as createResourceServletUrl, but for the ui servlet that serves the editor, open
	 * and login links.
	 */
	private static QueryBuilder createUIServletUrl()
	{
		String url = buildUrlWithContext("ui");
		if (mDocumentTesting)
		{
			return new QueryBuilder(url, mQueryProcessor) {
				@Override
				public String build()
				{
					append("test", "true");
					if (mContentHubWorkspaceContext != null)
					{
						append("wsctx", mContentHubWorkspaceContext);
					}
					return super.build();
				}
			};
		}
		else
		{
			return new QueryBuilder(url, mQueryProcessor);
		}
	}

	/**
	 * Unlike the resource and ui factories, this builder has no test-mode hook, and neither does
	 * the analyze factory below.
	 */
	private static QueryBuilder createInfoServletUrl()
	{
		String url = buildUrlWithContext("info");
		return new QueryBuilder(url, mQueryProcessor);
	}
	
	private static QueryBuilder createTextAnalysisServletUrl()
	{
		String url = buildUrlWithContext("analyze");
		return new QueryBuilder(url, mQueryProcessor);
	}

	/**
	 * A single String argument binds to the non-varargs overload below. This one serves two or
	 * more parts, which Utils.concat joins with "/" first.
	 */
	private static String buildUrlWithContext(String... path)
	{
		return buildUrlWithContext(Utils.concat("/", path));
	}

	/**
	 * A leading "/" is dropped before joining with getRootedApplicationPath, so "/login" and
	 * "login" produce the same URL.
	 */
	static String buildUrlWithContext(String path)
	{
		if (path.startsWith("/"))
		{
			path = path.substring(1);
		}
		return Utils.concat("/", getRootedApplicationPath(), path);
	}

	/**
	 * Only the part before the first "?" is escaped. Because the test is index > 0, a string that
	 * starts with "?" is escaped whole.
	 */
	private static String encodeEmbeddedURL(String url)
	{
		int index = url.indexOf('?');
		if (index > 0)
		{
			String path = url.substring(0, index);
			return URL.encodePathSegment(path) + url.substring(index);
		}
		else
		{
			return URL.encodePathSegment(url);
		}
	}

	/**
	 * Keeps the builder, data and callback so that a request can be sent later when postponed, or
	 * sent again on retry. mRequest is replaced on each send, so the identity lookup in hasRequest
	 * matches only the latest attempt.
	 */
	public static class PendingRequest
	{
		private final RequestBuilder mRequestBuilder;

		private final String mData;

		private final RequestCallback mCallback;

		private Request mRequest;

		private int mNumberOfRetries;

		public PendingRequest(
			RequestBuilder requestBuilder,
			String data, RequestCallback callback)
		{
			mRequestBuilder = requestBuilder;
			mData = data;
			mCallback = callback;
		}
		
		/**
		 * Wraps a request that has already failed. trySend returns at once for it, and the
		 * builder, data and callback stay null.
		 */
		public PendingRequest(FailedRequest request)
		{
			this(null, null, null);
			mRequest = request;
		}

		/**
		 * A RequestException becomes onError(null, e) on the unwrapped callback, so postponed and
		 * retried sends report failures through the callback rather than by throwing.
		 */
		public void send()
		{
			try
			{
				trySend();
			}
			catch (RequestException e)
			{
				mCallback.onError(null, e);
			}
		}

		/**
		 * With a limit L above 0, the request is postponed only when more than L requests are
		 * active, for example L = 4 with 5 active. Otherwise it is sent with wrapped callbacks and
		 * counted. With retries enabled, it is tracked once in mPendingRequests for the retry
		 * wrapper.
		 */
		public void trySend() throws RequestException
		{
			if (mRequest instanceof FailedRequest) return;
			if (mActiveRequestsLimit > 0 && mActiveRequests > mActiveRequestsLimit)
			{
				mPostponedRequests.add(this);
			}
			else
			{
				mRequest =
					mRequestBuilder.sendRequest(mData, wrapCallback(mCallback));
				if (mActiveRequestsLimit > 0) mActiveRequests++;
				if (mRetryFailedRequests > 0 && !mPendingRequests.contains(this)) mPendingRequests.add(this);
			}
		}

		/**
		 * Returns the sent request, if any
		 */
		public Request getRequest()
		{
			return mRequest;
		}

		public boolean hasRequest(Request request)
		{
			return mRequest == request;
		}

		/**
		 * mNumberOfRetries counts retries already started. With mRetryFailedRequests = 2, the
		 * third status-0 response stops retrying and drops the request from tracking.
		 *
		 * @return true if a retry was started, false if retrying was given up
		 */
		public boolean retry()
		{
			if (mNumberOfRetries < mRetryFailedRequests)
			{
				trace("Retrying failed request " + mRequestBuilder.getUrl() + " for the "
					+ (mNumberOfRetries + 1) + ". time.");
				// send replaces mRequest, and trySend finds this object already tracked and does
				// not add it again, so the next response is matched to the same PendingRequest.
				send();
				mNumberOfRetries++;
				return true;
			}
			else
			{
				trace("Aborting retrying request " + mRequestBuilder.getUrl()
					+ " it has already been retried "
					+ mNumberOfRetries + ". times.");
				mPendingRequests.remove(this);
				return false;
			}
		}
	}
	
	/**
	 * FIFO of requests held back by the active-request limit. sendPostponedRequests drains it in
	 * insertion order.
	 */
	private final static List<PendingRequest> mPostponedRequests = new ArrayList<>();
	
	private final static boolean DEBUG_TRACE = false;
	
	/**
	 * The limit wrapper is outermost, so the active count is lowered and postponed requests are
	 * sent before the retry logic or the caller's callback runs.
	 */
	private static RequestCallback wrapCallback(RequestCallback callback)
	{
		return wrapActiveRequestsLimit(wrapRetryFailed(callback));
	}
	
	private static RequestCallback wrapActiveRequestsLimit(RequestCallback callback)
	{
		// Decided when the request is sent. With no limit at that moment, no counting wrapper is
		// added, and trySend does not count the request either.
		if (mActiveRequestsLimit == 0) return callback;
		return new RequestCallback() {
			
			@Override
			public void onResponseReceived(Request request, Response response)
			{
				if (mActiveRequestsLimit > 0) mActiveRequests--;
				sendPostponedRequests();
				callback.onResponseReceived(request, response);
			}
			
			@Override
			public void onError(Request request, Throwable exception)
			{
				if (mActiveRequestsLimit > 0) mActiveRequests--;
				sendPostponedRequests();
				callback.onError(request, exception);
			}
		};
	}

	private static RequestCallback wrapRetryFailed(RequestCallback callback)
	{
		// With no retries and no reload configured, the caller's callback is used as it is.
		if (mRetryFailedRequests == 0 && !mReloadOnFailure) return callback;

		return new RequestCallback() {

			@Override
			public void onResponseReceived(Request request, Response response)
			{
				// Retries take precedence: while mRetryFailedRequests is positive, the reload
				// option is never consulted. A non-zero status ends tracking, and a status-0
				// response for an untracked request goes straight to the caller.
				if (mRetryFailedRequests > 0)
				{
					// While a retry is started, the original callback does not receive this
					// status-0 response; it only gets it once retrying is given up.
					if (response.getStatusCode() == 0)
					{
						PendingRequest pendingRequest = findPendingRequest(request);
						if (pendingRequest != null)
						{
							if (pendingRequest.retry()) return;
						}
					}
					else
					{
						removePendingRequest(request);
					}
				}
				else if (mReloadOnFailure && response.getStatusCode() == 0)
				{
					// Reloads the current page by assigning its own address. The caller's callback
					// is never called for this response.
					String originalPath = Window.Location.getHref();
					Window.Location.assign(originalPath);
					return;
				}
				callback.onResponseReceived(request, response);
			}

			@Override
			public void onError(Request request, Throwable exception)
			{
				callback.onError(request, exception);
			}
		};
	}

	/**
	 * Removes at most the first tracked entry whose current request matches.
	 */
	private static void removePendingRequest(Request request)
	{
		for (int i = 0; i < mPendingRequests.size(); i++)
		{
			if (mPendingRequests.get(i).hasRequest(request))
			{
				mPendingRequests.remove(i);
				break;
			}
		}
	}

	/**
	 * Returns null when the request is not tracked, for example because it was sent before retries
	 * were enabled.
	 */
	private static PendingRequest findPendingRequest(Request request)
	{
		for (PendingRequest pendingRequest : mPendingRequests)
		{
			if (pendingRequest.hasRequest(request))
			{
				return pendingRequest;
			}
		}
		return null;
	}

	/**
	 * Zero disables throttling. It is read both when callbacks are wrapped and in trySend.
	 */
	private static int mActiveRequestsLimit = 0;
	
	/**
	 * Number of retries if a request fails (this is only applied if the response code is not
	 * available, like in the case of lost connections). 0 causes no retries.
	 */
	private static int mRetryFailedRequests = 0;
	
	/**
	 * Only has an effect while mRetryFailedRequests is 0, because the retry branch is checked
	 * first.
	 */
	private static boolean mReloadOnFailure = false;

	/**
	 * Takes effect for requests sent afterwards. Requests already in flight keep whatever wrapping
	 * they were sent with.
	 */
	public static void setActiveRequestsLimit(int value)
	{
		mActiveRequestsLimit = value;
	}

	public static void setRetryFailedRequests(int value)
	{
		mRetryFailedRequests = value;
	}
	
	/**
	 * Incremented in trySend and decremented in the limit wrapper, both only while the limit is
	 * positive.
	 */
	private static int mActiveRequests = 0;

	// capacity kept free before postponed requests are sent again
	private final static int ACTIVE_REQUESTS_LIMIT_THRESHOLD = 6;

	/**
	 * When the limit is above the threshold, postponed requests resume only while at most limit −
	 * 6 are active; for example, a limit of 20 allows up to 14. A limit of 6 or less uses the
	 * limit itself. The loop stops at the first request it cannot send.
	 */
	private static void sendPostponedRequests()
	{
		if (!mPostponedRequests.isEmpty())
		{
			Iterator<PendingRequest> iterator = mPostponedRequests.iterator();
			while (iterator.hasNext())
			{
				int limit = mActiveRequestsLimit;
				if (limit > ACTIVE_REQUESTS_LIMIT_THRESHOLD)
				{
					limit = mActiveRequestsLimit - ACTIVE_REQUESTS_LIMIT_THRESHOLD;
				}
				if (mActiveRequests > limit)
				{
					break;
				}
				// send goes through trySend, which increments mActiveRequests, so the next
				// iteration's check sees the updated count.
				iterator.next().send();
				iterator.remove();
			}

		}
	}

	/**
	 * Requests still awaiting a response. It is filled only while retries are enabled and maps a
	 * Request back to its PendingRequest.
	 */
	private final static List<PendingRequest> mPendingRequests = new ArrayList<>();

	/**
	 * Each request built here passes through this method. It calls trySend rather than send, so a
	 * RequestException from the first attempt propagates to the caller.
	 */
	private static PendingRequest sendRequest(
		RequestBuilder builder, String data,
		RequestCallback callback) throws RequestException
	{
		PendingRequest result = new PendingRequest(builder, data, callback);
		result.trySend();
		return result;
	}
	
	/**
	 * Writes to the browser console when one exists. Retry and abort messages are logged through
	 * this.
	 */
	private native static void trace(String message) /*-{
		if ($wnd.console) {
			$wnd.console.log(message);		
		}
	}-*/;

	/**
	 * Adds the x-kw-csrf-token header only when the page provides a token; otherwise the request
	 * goes out without it.
	 */
	public static void putCsrfToken(RequestBuilder requestBuilder)
	{
		JavaScriptObject csrfTokenVal = getCsrfToken();
		if (csrfTokenVal != null)
		{
			requestBuilder.setHeader("x-kw-csrf-token", csrfTokenVal.toString());
		}
	}
	
	/**
	 * Read by getResource for embedded-folder resources. Null means no document parameter is
	 * added.
	 */
	private static Supplier<String> mCurrentDocumentPathSupplier;
	
	public static void setCurrentDocumentPathSupplier(Supplier<String> currentDocumentPathSupplier) {
		mCurrentDocumentPathSupplier = currentDocumentPathSupplier;
	}
	
	public static void setReloadOnFailure(boolean reloadOnFailure) {
		mReloadOnFailure = reloadOnFailure;
	}
}
