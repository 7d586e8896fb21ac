/*
 * Serves one HTML start page for both the empty path and index.html. It loads index_template.html
 * from a resource folder that the subclass names through getResourceContextPrefix, then passes the
 * template's root-path placeholders and their values to AbstractUIServlet.replaceAll. The filled
 * page is returned as text/html.
 */
package de.dorrevia.mtext.tonic.servlet;

import de.dorrevia.mtext.tonic.utils.shared.EscapeUtil;

import jakarta.annotation.security.PermitAll;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;

public abstract class AbstractIndexServlet {

	@PermitAll
	@GET
	@Produces( MediaType.TEXT_HTML )
	@Path( "index.html" )
	public Response loadIndex( @Context HttpServletRequest httpRequest ) throws IOException {
		return getIndexContent( httpRequest );
	}

	@PermitAll
	@GET
	@Produces( MediaType.TEXT_HTML )
	@Path( "" )
	public Response loadRoot( @Context HttpServletRequest httpRequest ) throws IOException {
		return getIndexContent( httpRequest );
	}

	public Response getIndexContent( HttpServletRequest httpRequest ) throws IOException {
		String resourceContextPrefix = getResourceContextPrefix();
		String source = resourceContextPrefix + "/index_template.html";

		String content = AbstractUIServlet.readStream( httpRequest.getServletContext().getResourceAsStream( source ) );
		String rootPathPrefix = AbstractUIServlet.getRootPathPrefix();
		String jsRootPathPrefix = EscapeUtil.escapeJavaScriptConstant( rootPathPrefix );
		content = AbstractUIServlet.replaceAll( content, "${rootPathPrefixJs}", jsRootPathPrefix );
		content = AbstractUIServlet.replaceAll( content, "${params}", "var rootPathPrefix = '" + jsRootPathPrefix + "';" );
		// The JavaScript placeholders get the prefix without a leading slash, but
		// ${rootPathPrefix} gets one added, and only when the prefix is non-empty. For example
		// "app" becomes "/app", while "" stays "" rather than becoming "/".
		if ( !rootPathPrefix.isEmpty() ) {
			rootPathPrefix = "/" + rootPathPrefix;
		}
		content = AbstractUIServlet.replaceAll( content, "${rootPathPrefix}", EscapeUtil.escape( rootPathPrefix, true ) );
		return Response.ok().entity( content ).build();
	}

	protected abstract String getResourceContextPrefix();
}
