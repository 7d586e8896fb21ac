/*
 * Serves the HTML pages of the Tonic web UI through JAX-RS GET endpoints. Each handler builds a
 * map of page parameters (target, title, file, flags) and passes it, with a module, to the
 * superclass's createContentResponse, which uses getResourceUri to pick the page under the
 * subclass's context prefix. Request attributes control access: a SecurityToken attribute makes
 * the login, list and create endpoints return the stateless auth filter's token error, and a
 * SecurityTokenNotSpecified flag makes open and preload answer 403. The open, preload,
 * openTemporary and test endpoints all go through createOpenResponse, which checks the web token
 * against the document name before it adds optional request parameters.
 */
package de.dorrevia.mtext.tonic.servlet;

import de.dorrevia.mtext.api.FolderDeletedException;
import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.api.RootFolder;
import de.dorrevia.mtext.api.server.MTextServer;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.tonic.resource.ErrorMessage;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.servlet.CSRFUtil.CSRFException;
import de.dorrevia.mtext.tonic.servlet.resource.AbstractResourceLoaderServlet;
import de.dorrevia.mtext.tonic.servlet.resource.MTextStatelessAuthFilter;
import de.dorrevia.mtext.tonic.utils.shared.KeyValuePair;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import jakarta.annotation.security.PermitAll;
import jakarta.inject.Singleton;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.rmi.ServerException;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

/**
 * Servlet providing Tonic UI Components.
 * <ul>
 * <li>contentHubReturnURI:
 * If a ContentHub return URI is passed via the request parameter
 * 'contentHubReturnURI' it is passed on to the editor page parameters.
 * </li>
 * </ul>
 */
@Singleton
@PermitAll
@Produces({MediaType.TEXT_HTML})
public abstract class AbstractTonicUIServlet extends AbstractUIServlet {
	
	/*
	 * Allow anonymous access to this service method.
	 */
	@PermitAll
	@GET
	@Produces({MediaType.TEXT_HTML})
	@Path("main")
	public Response loadMainContent(@Context HttpServletRequest httpRequest) throws IOException {
		
		// Cookies for the current user are added to the builder before the entity is set, so they
		// travel with the index page.
		Response.ResponseBuilder builder = Response.ok();
		setUserCookies(getMTextServer(httpRequest), builder, httpRequest);
		
		// The static index page is streamed from the web application root; it gets no parameters
		// from the content template.
		return builder
				.entity(httpRequest.getServletContext().getResourceAsStream("/index.html"))
				.build();
	}
	
	
	/*
	 * Allow anonymous access to this service method.
	 * If a security token is set on the request, the
	 * MTextStatelessAuthFilter error response is sent instead.
	 */
	@PermitAll
	@GET
	@Produces({MediaType.TEXT_HTML})
	@Path("login")
	public Response loadLoginContent(@Context HttpServletRequest httpRequest) throws
				IOException, SerializationException, XMLStreamException,
				MTextInstanceClosedException, CSRFException {

		// The original-request pair is passed as the third entry of the login page parameters.
		KeyValuePair originalRequestParam = getOriginalRequestParam(httpRequest);
		
		Map<String,String> params = Utils.createParamsMap(
						new KeyValuePair[] { new KeyValuePair("target", "login"),
										                new KeyValuePair("title", "Login"),
										                originalRequestParam });
		// The parameters are built first, but a request that carries a security token never gets
		// the login page, only the filter's token error response.
		if (httpRequest.getAttribute("de.dorrevia.mtext.tonic.SecurityToken") != null)
			return MTextStatelessAuthFilter.getSecurityTokenErrorResponse();
		else
			return createContentResponse(httpRequest, params, AbstractUIServlet.Module.UI);
	}
	
	
	/*
	 * Allow anonymous access to this service method.
	 * If a security token is set on the request, the
	 * MTextStatelessAuthFilter error response is sent instead.
	 */
	@PermitAll
	@GET
	@Produces({MediaType.TEXT_HTML})
	@Path("menu")
	public Response loadMenuContent(@Context HttpServletRequest httpRequest) throws
				IOException, SerializationException, XMLStreamException,
				MTextInstanceClosedException, CSRFException {

		// The menu page is told whether a document search tree exists and gets the portal layout
		// hash; the hash is null when the layout cannot be loaded.
		Map<String,String> params = Utils.createParamsMap(
						new KeyValuePair[] { new KeyValuePair("target", "menu"),
										                new KeyValuePair("documentSearchTreeExists", isDocumentSearchTreeConfigured(httpRequest)),
										                new KeyValuePair("portalConfigHash", getPortalConfigHash(httpRequest)) });
		if (httpRequest.getAttribute("de.dorrevia.mtext.tonic.SecurityToken") != null)
			return MTextStatelessAuthFilter.getSecurityTokenErrorResponse();
		else
			return createContentResponse(httpRequest, params, AbstractUIServlet.Module.UI);
	}
	
	
	/*
	 * Allow anonymous access to this service method.
	 * If a security token is set on the request, the
	 * MTextStatelessAuthFilter error response is sent instead.
	 */
	@PermitAll
	@GET
	@Produces({MediaType.TEXT_HTML})
	@Path("documents{p:/?}{path:.*}")
	public Response loadDocumentsContent(@PathParam("path") String path,
				@Context HttpServletRequest httpRequest) throws
					IOException, SerializationException, XMLStreamException,
					MTextInstanceClosedException, CSRFException {

		// The route matches "documents", "documents/" and any deeper path such as "documents/a/b";
		// the page parameters are the same in each case.
		Map<String,String> params = Utils.createParamsMap(
						new KeyValuePair[] { new KeyValuePair("target", "documents"),
										                new KeyValuePair("documentSearchTreeExists", isDocumentSearchTreeConfigured(httpRequest)),
							                  		new KeyValuePair("portalConfigHash", getPortalConfigHash(httpRequest)) });
		if (httpRequest.getAttribute("de.dorrevia.mtext.tonic.SecurityToken") != null)
			return MTextStatelessAuthFilter.getSecurityTokenErrorResponse();
		else
			return createContentResponse(httpRequest, params, AbstractUIServlet.Module.UI);
	}
	
	// Loads default.portal.layout.xml from the "ui" folder of the Configuration project as a
	// generic resource and returns its content hash.
	private String getPortalConfigHash(HttpServletRequest httpRequest) {
		IResourceProvider resourceProvider = AbstractResourceLoaderServlet.getResourceProvider(httpRequest);
		FolderName configFolder = new FolderName(FolderName.fromProjectName("Configuration"), "ui");
		try {
			IResource config = resourceProvider.loadResource(null, new DocumentName(configFolder, "default.portal.layout.xml"), ResourceType.GENERIC);
			return config.getContentHash(true);
		} catch(ProviderException e) {
			// A provider failure, such as a missing layout document, gives a null hash instead of
			// failing the page request.
			return null;
		}
	}
	
	// Returns FALSE when the request has no MText server instance; otherwise returns true only if
	// the search tree root has entries.
	private Boolean isDocumentSearchTreeConfigured(HttpServletRequest httpRequest) throws
				MTextInstanceClosedException, FolderDeletedException, MTextCommunicationException {

		MTextServer mtext = AbstractResourceLoaderServlet.getMText(httpRequest);
		Boolean hasSearchTree = Boolean.FALSE;

		if (mtext != null) {
			RootFolder searchTreeRoot = mtext.getDocumentSearchTreeRoot();
			// The root is refreshed on every call before its emptiness is checked.
			searchTreeRoot.refresh();
			hasSearchTree = ! searchTreeRoot.isEmpty();
		}
		return hasSearchTree;
	}
	
	
	/*
	 * Allow anonymous access to this service method.
	 * If a security token is set on the request, the
	 * MTextStatelessAuthFilter error response is sent instead.
	 */
	@PermitAll
	@GET
	@Produces({MediaType.TEXT_HTML})
	@Path("templates{p:/?}{path:.*}")
	public Response loadTemplatesContent(@PathParam("path") String path,
				@Context HttpServletRequest httpRequest) throws
					IOException, SerializationException, XMLStreamException,
					MTextInstanceClosedException, CSRFException {

		Map<String,String> params = Utils.createParamsMap(
						new KeyValuePair[] { new KeyValuePair("target", "templates"),
										                new KeyValuePair("documentSearchTreeExists", isDocumentSearchTreeConfigured(httpRequest)),
										                new KeyValuePair("portalConfigHash", getPortalConfigHash(httpRequest)) });
		if (httpRequest.getAttribute("de.dorrevia.mtext.tonic.SecurityToken") != null)
			return MTextStatelessAuthFilter.getSecurityTokenErrorResponse();
		else
			return createContentResponse(httpRequest, params, AbstractUIServlet.Module.UI);
	}
	
	
	// Opens a document in the editor; the rest of the URL after "open/" is the document path.
	@PermitAll
	@GET
	@Produces({MediaType.TEXT_HTML})
	@Path("open/{path:.+}")
	public Response loadOpenContent(@PathParam("path") String filePath,
				@Context HttpServletRequest httpRequest) throws
					IOException, SerializationException, XMLStreamException,
					MTextInstanceClosedException, CSRFException {
		
		// The attribute is cast to Boolean: if it is absent (null) or FALSE the request goes on,
		// and only TRUE is rejected with 403 and an UNAUTHORIZED / SECURITY_TOKEN_ERROR message.
		Boolean secTokenNotSpecified =  (Boolean) httpRequest.getAttribute("de.dorrevia.mtext.tonic.SecurityTokenNotSpecified");
		if (secTokenNotSpecified != null && secTokenNotSpecified)
			return MTextStatelessAuthFilter.buildErrorResponse(Response.Status.FORBIDDEN,
					new ErrorMessage(ErrorMessage.Code.UNAUTHORIZED, ErrorMessage.Subcode.SECURITY_TOKEN_ERROR,
							"A security token is required but missing from your request."));
		
		// Server side document paths use backslashes instead of slashes.
		if (filePath != null)
			filePath = filePath.replace('/', '\\');
		
		// For example, "Project/Letters/Offer" reaches createOpenResponse as
		// "Project\Letters\Offer" with target "open".
		return createOpenResponse(filePath, httpRequest, "open");
	}
	
	// Opens the editor with no document; the same token-not-specified check as for open applies.
	@PermitAll
	@GET
	@Produces({MediaType.TEXT_HTML})
	@Path("preload")
	public Response loadPreloadContent(@Context HttpServletRequest httpRequest) throws
				IOException, SerializationException, XMLStreamException,
				MTextInstanceClosedException, CSRFException {
		
		Boolean secTokenNotSpecified =  (Boolean) httpRequest.getAttribute("de.dorrevia.mtext.tonic.SecurityTokenNotSpecified");
		if (secTokenNotSpecified != null && secTokenNotSpecified)
			return MTextStatelessAuthFilter.buildErrorResponse(Response.Status.FORBIDDEN,
					new ErrorMessage(ErrorMessage.Code.UNAUTHORIZED, ErrorMessage.Subcode.SECURITY_TOKEN_ERROR,
							"A security token is required but missing from your request."));
		
		// A null path makes createOpenResponse use the title "preload" and leave out the file
		// entry.
		return createOpenResponse(null, httpRequest, "preload");
	}
	
	/*
	 * Builds the editor response for the given document path.
	 * Without a path the editor is opened in preload mode.
	 */
	private Response createOpenResponse(String filePath, HttpServletRequest httpRequest, String targetRequest) throws
			ServerException, IOException, SerializationException, XMLStreamException,
			MTextInstanceClosedException, CSRFException {
		
		// The title is the text after the last backslash: "Project\Letters\Offer" gives "Offer",
		// and a path without a backslash gives lastIndexOf -1, so substring(0) keeps the whole
		// path.
		KeyValuePair title = null, file = null;
		if (filePath != null) {
			String encodedFilePath = encodeFilePath(filePath);
			file = new KeyValuePair("file", encodedFilePath);
			title = new KeyValuePair("title", filePath.substring(filePath.lastIndexOf('\\') + 1));
		} else {
			title = new KeyValuePair("title", "preload");
		}
		KeyValuePair target = new KeyValuePair("target", targetRequest);
		// The readonly value is copied raw from the query string and is null when the parameter is
		// absent.
		KeyValuePair readOnly = new KeyValuePair("readonly", httpRequest.getParameter("readonly"));
		KeyValuePair version = resolveParam(httpRequest, "version");
		KeyValuePair diff = resolveParam(httpRequest, "diff");
		// The web token is checked against the document name, which is null in preload mode,
		// before the parameter map exists; any response it returns is sent unchanged.
		Response errResp = MTextStatelessAuthFilter.checkWebTokenDocumentName(httpRequest, filePath);
		if (errResp != null)
		  return errResp;

		// A raw Map is used so the Object values added below can be put into it; in preload mode
		// the file entry in the array is null.
		Map params = Utils.createParamsMap(
		    new KeyValuePair[] { target, file, title, readOnly, version, diff });
		
		// A security token on the request is forwarded to the editor page under the lowercase key
		// "securitytoken".
		Object secToken = httpRequest.getAttribute("de.dorrevia.mtext.tonic.SecurityToken");
		if (secToken != null)
			params.put("securitytoken", secToken);
		
		// The wsctx query parameter is forwarded only when the request sends it.
		Object wsctx = httpRequest.getParameter("wsctx");
		if (wsctx != null) {
			params.put("wsctx", wsctx);
		}
		
		// Passes the ContentHub return URI on to the editor page.
	    Object contenthubReturnURI = httpRequest.getParameter("contentHubReturnURI");
	    if (contenthubReturnURI != null)
	    	params.put("contentHubReturnURI", contenthubReturnURI);
	    
	    // The EDITOR module resolves to editor.html under the context prefix.
	    return createContentResponse(httpRequest, params, AbstractUIServlet.Module.EDITOR);
	}
	
	@PermitAll
	@GET
	@Produces({MediaType.TEXT_HTML})
	@Path("benchmark{p:/?}{path:.*}")
	public Response loadOpenBenchmark(@PathParam("path") String filePath,
				@Context HttpServletRequest httpRequest) throws
					IOException, SerializationException, XMLStreamException,
					MTextInstanceClosedException, CSRFException {
		
		// Builds the benchmark page for a document under \library\, or for the default benchmark
		// when no path follows "benchmark".
		KeyValuePair title = null, file = null;
		// if filePath is not specified, use default benchmark
		String benchmarkResource;
		// Both a missing and an empty path capture fall back to the default, because the route
		// also matches a bare "benchmark".
		if (filePath == null || filePath.isEmpty()) {
			benchmarkResource = "\\library\\Demo_Benchmark\\Default.benchmark";
		} else {
			// For example, "Demo/Fast.benchmark" becomes "\library\Demo\Fast.benchmark"; the path
			// is not encoded the way createOpenResponse encodes it.
			benchmarkResource = "\\library\\" + filePath.replace('/', '\\');
		}
		file = new KeyValuePair("file", benchmarkResource);
		title = new KeyValuePair("title", "Benchmark");

		// No target entry is set; the BENCHMARK module alone selects benchmark.html.
		Map params = Utils.createParamsMap(
		    new KeyValuePair[] { file, title });
		
		// A security token is forwarded here, as in createOpenResponse, but its presence does not
		// reject the request.
		Object secToken = httpRequest.getAttribute("de.dorrevia.mtext.tonic.SecurityToken");
		if (secToken != null)
			params.put("securitytoken", secToken);
		
		return createContentResponse(httpRequest, params, AbstractUIServlet.Module.BENCHMARK);
	}

  @PermitAll
  @GET
  @Produces({MediaType.TEXT_HTML})
  @Path("openTemporary/{path:.+}")
  public Response loadOpenTemporary(@PathParam("path") String filePath,
  		@Context HttpServletRequest httpRequest) throws IOException, SerializationException, XMLStreamException,
  				MTextInstanceClosedException, CSRFException {
    
    // Unlike open, the path is passed on without turning slashes into backslashes and without the
    // token-not-specified check, with target "openTemporary".
    return createOpenResponse(filePath, httpRequest, "openTemporary");
  }
  
	
	/**
	 * Opens the given document in testing mode.
	 */
	@PermitAll
	@GET
	@Produces({MediaType.TEXT_HTML})
	@Path("test/{path:.+}")
	public Response loadOpenTestDocument(@PathParam("path") String filePath,
			@Context HttpServletRequest httpRequest) throws IOException, 
			SerializationException, XMLStreamException,
			MTextInstanceClosedException, CSRFException {

		// Takes the shared open path with target "test"; the path keeps its forward slashes.
		return createOpenResponse(filePath, httpRequest, "test");
	}
	
	
	/**
	 * Opens the editor to create a document from the given data binding.
	 */
	@PermitAll
	@GET
	@Produces({MediaType.TEXT_HTML})
	@Path("create/{path:.+}")
	public Response loadOpenContent(@PathParam("path") String databinding, 
			@QueryParam("base")    String base, 
			@QueryParam("datasources") String tempDocWithDatasources,
			@Context HttpServletRequest httpRequest) throws IOException, 
		SerializationException, XMLStreamException,
		MTextInstanceClosedException, CSRFException {
		
		// The data binding path stays in its slash form; the base query value goes under key
		// "base" and may be null.
		KeyValuePair target        = new KeyValuePair("target", "create");
		KeyValuePair file          = new KeyValuePair("file",   databinding);
		KeyValuePair project       = new KeyValuePair("base",   base);
		// The title is the last slash segment, so "proj/bindings/Order" gives "Order".
		KeyValuePair title         = new KeyValuePair("title",  databinding.substring(databinding.lastIndexOf('/') + 1));
		// Without a datasources parameter the temp entry stays null.
		KeyValuePair temp          = null;
		
		if (tempDocWithDatasources != null)
		{
			String encodedTempDocWithDatasourcesPath = null;
			try
			{
				// Backslashes become slashes first, so the URI constructor sees a slash-separated
				// path.
				String unescaped = tempDocWithDatasources.replace("\\", "/");
				// A URI built from the path alone percent-encodes illegal characters, so "tmp\my
				// doc" becomes "tmp/my%20doc" in the raw path.
				encodedTempDocWithDatasourcesPath = new URI(null, null, unescaped, null).getRawPath();
			}
			catch (URISyntaxException e)
			{
				// An encoding failure is wrapped in java.rmi.ServerException, which
				// createOpenResponse also declares.
				throw new ServerException("File path encoding fail. " + e.getMessage(), e);
			}
			
			temp = new KeyValuePair("datasources", encodedTempDocWithDatasourcesPath);
		}
		
		// The token check comes after the datasources path has been encoded, so an encoding
		// failure throws even for a request that carries a token.
		if (httpRequest.getAttribute("de.dorrevia.mtext.tonic.SecurityToken") != null)
			return MTextStatelessAuthFilter.getSecurityTokenErrorResponse();
		else
			return createContentResponse(httpRequest, Utils.createParamsMap(
					new KeyValuePair[] { target, file, project, title, temp }), AbstractUIServlet.Module.EDITOR);
	}
	
	
	/**
	 * Opens the export popup for the given document.
	 */
	@Override
	@PermitAll
	@GET
	@Produces({MediaType.TEXT_HTML})
	@Path("exportDocumentPopup/{path:.+}")
	public Response openExport(@PathParam("path") String path,
	    @QueryParam("document") String original,
      @QueryParam("destinations") String destinations,
      @QueryParam("userFileName") String userFileName,
      @Context HttpServletRequest httpRequest) throws IOException, 
      SerializationException, XMLStreamException, MTextInstanceClosedException,
      CSRFException {

	  // All behaviour comes from the superclass; this override declares the route, the query
	  // parameters and anonymous access for it.
	  return super.openExport(path, original, destinations, userFileName, httpRequest);
	}
	
	
	/*
	 * Allow anonymous access to this service method.
	 */
	@PermitAll
	@GET
	@Produces({MediaType.TEXT_HTML})
	@Path("formIOForm")
	public Response loadFormIOForm(@Context HttpServletRequest httpRequest) throws IOException {
	  // The form page is read as text from under the context prefix so that applyRootPathPrefix
	  // can rewrite it for this request before it is returned with status 200.
	  String resourceContextPrefix = getResourceContextPrefix();
		String source = resourceContextPrefix + "/formIOForm.html";
		String content = AbstractUIServlet.readStream(httpRequest.getServletContext().getResourceAsStream(source));
		content = applyRootPathPrefix(content, httpRequest);
		return Response.ok().entity(content).build();
	}
	
	@Override
	protected MTextServer getMTextServer(HttpServletRequest httpRequest) {
		// The server instance is read from a request attribute and is null when that attribute is
		// absent.
		return (MTextServer) httpRequest.getAttribute("de.dorrevia.mtext.tonic.Instance");
	}
	
	/**
	 * Returns the resource context prefix. This prefix precedes the link to
	 * context specific resources like the ui.html file.
	 * @return the resource context prefix
	 */
	protected abstract String getResourceContextPrefix();

	// Maps each module to its HTML page under the context prefix; with a prefix of "/tonic",
	// EDITOR gives "/tonic/editor.html". Any module not listed throws IllegalArgumentException.
	@Override
	protected String getResourceUri(Module module) {
	    String resourceContextPrefix = getResourceContextPrefix();
		switch (module) {
		case UI:
			return resourceContextPrefix + "/ui.html";
		case EDITOR:
			return resourceContextPrefix + "/editor.html";
		case EXPORT:
			return resourceContextPrefix + "/export.html";
    case BENCHMARK:
      return resourceContextPrefix + "/benchmark.html";
		default:
			throw new IllegalArgumentException("Unknown module requested.");
		}
	}

	@Override
	protected String getApplicationPath() {
		// The fixed application path segment is "app".
		return "app";
	}
	
	@Override
	protected String getLayoutFileName() {
		// The editor layout is always the default editor layout file.
		return "default.editor.layout.xml";
	}
	
}
