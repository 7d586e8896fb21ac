package de.dorrevia.mtext.tonic.servlet;

import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.api.MTextPrincipal;
import de.dorrevia.mtext.api.server.MTextServer;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.servlet.CSRFUtil.CSRFException;
import de.dorrevia.mtext.tonic.servlet.resource.CookieUtil;
import de.dorrevia.mtext.tonic.utils.shared.EscapeUtil;
import de.dorrevia.mtext.tonic.utils.shared.KeyValuePair;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.NewCookie;
import jakarta.ws.rs.core.Response;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.rmi.ServerException;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.stream.XMLStreamException;

/**
 * Base of the servlets that serve the pages of the browser editor: a page (see {@link Module}) is
 * read from the web application and its placeholders are filled: <code>${params}</code> with one
 * script variable per page parameter (the editor reads them by name), <code>${rootPathPrefix}</code>
 * and <code>${rootPathPrefixJs}</code> with the root path prefix.
 */
public abstract class AbstractUIServlet {

	/** The pages of the browser editor. */
	public enum Module {
		UI, EDITOR, EXPORT, BENCHMARK
	}

	/** System property that holds the path prefix in front of the web application's root. */
	public static final String ROOT_PATH_PREFIX_PROPERTY = "de.dorrevia.mtext.tonic.rootPathPrefix";

	private static final String AUTH_COOKIES_ATTRIBUTE = "de.dorrevia.mtext.tonic.authCookies";

	protected abstract MTextServer getMTextServer(HttpServletRequest httpRequest);

	/** Path of the page of the given module in the web application. */
	protected abstract String getResourceUri(Module module);

	protected abstract String getApplicationPath();

	protected abstract String getLayoutFileName();

	/**
	 * Opens the export popup of a document.
	 */
	public Response openExport(String path, String original, String destinations, String userFileName,
			HttpServletRequest httpRequest) throws IOException, SerializationException, XMLStreamException,
			MTextInstanceClosedException, CSRFException {

		Map params = Utils.createParamsMap(new KeyValuePair[] {
				new KeyValuePair("target", "export"),
				new KeyValuePair("file", encodeFilePath(path)),
				new KeyValuePair("title", path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1)),
				new KeyValuePair("document", original),
				new KeyValuePair("destinations", destinations),
				new KeyValuePair("userFileName", userFileName) });
		Object secToken = httpRequest.getAttribute("de.dorrevia.mtext.tonic.SecurityToken");
		if (secToken != null)
			params.put("securitytoken", secToken);
		return createContentResponse(httpRequest, params, Module.EXPORT);
	}

	/**
	 * Reads the page of the module, fills its placeholders and sets the user cookies. When a
	 * server is attached to the request, a CSRF token of its user is one of the page parameters.
	 */
	protected Response createContentResponse(HttpServletRequest httpRequest, Map params, Module module)
			throws IOException, CSRFException {

		MTextServer server = getMTextServer(httpRequest);
		Map<String, Object> pageParams = new TreeMap<>(params);
		pageParams.put("rootPathPrefix", getRootPathPrefix());
		if (server != null)
			pageParams.put("csrfToken", CSRFUtil.createCSRF(((MTextPrincipal) server.getPrincipal()).getLoginID()));

		StringBuilder script = new StringBuilder();
		for (Map.Entry<String, Object> param : pageParams.entrySet()) {
			if (param.getValue() != null)
				script.append("var ").append(param.getKey()).append(" = '")
						.append(EscapeUtil.escapeJavaScriptConstant(String.valueOf(param.getValue()))).append("';\n");
		}

		String content = readStream(httpRequest.getServletContext().getResourceAsStream(getResourceUri(module)));
		content = replaceAll(content, "${params}", script.toString());
		content = applyRootPathPrefix(content, httpRequest);

		Response.ResponseBuilder builder = Response.ok();
		setUserCookies(server, builder, httpRequest);
		return builder.entity(content).build();
	}

	/**
	 * Hands on the cookies that the auth filter made for this request; without them, the user and
	 * language cookies of the attached server's user.
	 */
	protected void setUserCookies(MTextServer server, Response.ResponseBuilder builder, HttpServletRequest httpRequest) {
		Object authCookies = httpRequest.getAttribute(AUTH_COOKIES_ATTRIBUTE);
		if (authCookies instanceof NewCookie[]) {
			CookieUtil.cookie(builder, httpRequest, (NewCookie[]) authCookies);
		}
		else if (server != null) {
			CookieUtil.cookie(builder, httpRequest,
					new NewCookie("de.dorrevia.mtext.user", escape(server.getPrincipal().getName()), "/", null, null, -1, false),
					new NewCookie("de_dorrevia_mtext_user_language", server.getPrincipalLocale().toString(), "/", null, null, -1, false));
		}
	}

	/**
	 * The request that was forwarded to the login page, so that the page can return there.
	 */
	protected KeyValuePair getOriginalRequestParam(HttpServletRequest httpRequest) {
		Object uri = httpRequest.getAttribute(RequestDispatcher.FORWARD_REQUEST_URI);
		if (uri == null)
			return null;
		Object query = httpRequest.getAttribute(RequestDispatcher.FORWARD_QUERY_STRING);
		return new KeyValuePair("originalPath", query == null ? uri : uri + "?" + query);
	}

	/**
	 * The request parameter of that name, or null when the request has none.
	 */
	protected KeyValuePair resolveParam(HttpServletRequest httpRequest, String name) {
		String value = httpRequest.getParameter(name);
		return value == null ? null : new KeyValuePair(name, value);
	}

	/**
	 * A server document path as an encoded URI path: "\library\A b.xml" gives "/library/A%20b.xml".
	 */
	protected String encodeFilePath(String filePath) throws ServerException {
		try {
			return new URI(null, null, filePath.replace("\\", "/"), null).getRawPath();
		}
		catch (URISyntaxException e) {
			throw new ServerException("File path encoding fail. " + e.getMessage(), e);
		}
	}

	/**
	 * Fills the root path prefix placeholders of a page, like the index page.
	 */
	protected String applyRootPathPrefix(String content, HttpServletRequest httpRequest) {
		String rootPathPrefix = getRootPathPrefix();
		content = replaceAll(content, "${rootPathPrefixJs}", EscapeUtil.escapeJavaScriptConstant(rootPathPrefix));
		if (!rootPathPrefix.isEmpty())
			rootPathPrefix = "/" + rootPathPrefix;
		return replaceAll(content, "${rootPathPrefix}", EscapeUtil.escape(rootPathPrefix, true));
	}

	/**
	 * The path prefix in front of the web application's root (e.g. set by a reverse proxy), without
	 * slashes at its ends; empty when none is set.
	 */
	public static String getRootPathPrefix() {
		String prefix = System.getProperty(ROOT_PATH_PREFIX_PROPERTY, "");
		while (prefix.startsWith("/"))
			prefix = prefix.substring(1);
		while (prefix.endsWith("/"))
			prefix = prefix.substring(0, prefix.length() - 1);
		return prefix;
	}

	/**
	 * Encodes a value for a header or cookie as the editor decodes it (decodeURIComponent).
	 */
	public static String escape(String value) {
		if (value == null)
			return null;
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
	}

	/**
	 * Reads a whole stream as UTF-8 text and closes it.
	 */
	public static String readStream(InputStream in) throws IOException {
		if (in == null)
			throw new FileNotFoundException("Web resource not found.");
		try (InputStream stream = in) {
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Replaces every occurrence of the literal text.
	 */
	public static String replaceAll(String content, String placeholder, String value) {
		return content.replace(placeholder, value);
	}
}
