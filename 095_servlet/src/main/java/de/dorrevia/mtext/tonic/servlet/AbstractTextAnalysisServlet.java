/*
 * Forwards text analysis and ignore-list changes from the client to an external semantics service
 * over HTTP and relays the outcome. The service base URL is read once from the SerieM
 * configuration when the instance is built, and every endpoint shares it. Each call opens a new
 * connection to an operation below that URL and writes a JSON body carrying the current user's
 * GUID, taken from the MTextServer request attribute. A 200 reply becomes OK. Any other status, or
 * a missing URL, becomes a 500 error response built by MTextStatelessAuthFilter.
 */
package de.dorrevia.mtext.tonic.servlet;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.api.server.MTextServer;
import de.dorrevia.mtext.tonic.resource.ErrorMessage;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.servlet.resource.DesignerContext;
import de.dorrevia.mtext.tonic.servlet.resource.MTextStatelessAuthFilter;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.util.context.ContextException;
import de.dorrevia.util.seriem.SerieMContext;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.security.PermitAll;
import jakarta.inject.Singleton;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLStreamException;

import org.json.JSONObject;

@Singleton
@PermitAll
public abstract class AbstractTextAnalysisServlet {

	private final static Log LOG = LogFactory.getLog( AbstractTextAnalysisServlet.class );

	/**
	 * Base URL without a trailing slash, or null when the configuration lookup throws. It is
	 * final, so it is fixed for the lifetime of this singleton.
	 */
	private final String mSemanticsServiceURL;

	private String getSemanticsServiceURL() {
		try {
			// Reads key url in section Tonic/SemanticsTextAnalysis, with null as the default.
			// Exactly one trailing slash is cut, so "base/" plus "/analyze" gives "base/analyze",
			// but "base//" still keeps one slash.
			String url = SerieMContext.getInstance().getString( new String[]{ "Tonic", "SemanticsTextAnalysis" }, "url", null );
			if ( !Utils.isEmpty( url ) && url.endsWith( "/" ) ) {
				url = url.substring( 0, url.length() - 1 );
			}
			return url;
		}
		catch ( ContextException e ) {
			return null;
		}
	}

	/**
	 * The lookup happens eagerly. If it fails, the field is left null, and this is reported only
	 * when an endpoint first needs a connection.
	 */
	public AbstractTextAnalysisServlet() {
		mSemanticsServiceURL = getSemanticsServiceURL();
	}

	@SuppressFBWarnings( "URLCONNECTION_SSRF_FD" )
	private HttpURLConnection getSemanticsServiceConnection( String operation ) throws ContextException, IOException {
		// A null or empty URL becomes a ContextException, which each caller turns into a 500
		// response instead of letting it propagate.
		if ( Utils.isEmpty( mSemanticsServiceURL ) ) {
			throw new ContextException( "[Tonic|SemanticsTextAnalysis]url configuration property is required." );
		}
		return (HttpURLConnection)new URL( mSemanticsServiceURL + "/" + operation ).openConnection();
	}

	/**
	 * Executes a semantic analysis request against the configured semantics service.
	 */
	@PermitAll
	@POST
	@Produces( MediaType.APPLICATION_JSON )
	@Consumes( MediaType.APPLICATION_FORM_URLENCODED )
	@Path( "semantics" )
	public Response getSemanticsAnalysis( @FormParam( "content" ) String content, @FormParam( "params" ) String parameters, @Context HttpServletRequest httpRequest ) throws IOException, SerializationException, XMLStreamException {
		HttpURLConnection connection;
		try {
			connection = getSemanticsServiceConnection( "analyze" );
		}
		catch ( ContextException e ) {
			LOG.error( e.getMessage(), e );
			return MTextStatelessAuthFilter.buildErrorResponse( Response.Status.INTERNAL_SERVER_ERROR, new ErrorMessage( ErrorMessage.Code.UNKNOWN, ErrorMessage.Subcode.UNKNOWN, e.getMessage() ) );
		}
		connection.setRequestMethod( "POST" );
		connection.setRequestProperty( "Content-Type", "application/json" );
		connection.setDoOutput( true );

		// The body has to be written before getResponseCode is called, because asking for the
		// status completes the request and ends the output phase.
		OutputStream output = connection.getOutputStream();
		String data = createSemanticsAnalyzeRequestData( httpRequest, content, parameters );
		output.write( data.getBytes( StandardCharsets.UTF_8 ) );
		output.flush();
		output.close();

		int status = connection.getResponseCode();

		if ( status == 200 ) {
			Response.ResponseBuilder builder = Response.status( Response.Status.OK );
			// The service's response stream is handed to JAX-RS unparsed as the entity, so the
			// JSON passes straight through to the client.
			builder.entity( connection.getInputStream() );
			return builder.build();
		}
		return semanticsFail( status, connection.getResponseMessage() );
	}

	/**
	 * Builds the request payload for semantic analysis, including user-specific options.
	 */
	private String createSemanticsAnalyzeRequestData( HttpServletRequest httpRequest, String content, String parameters ) {
		// A non-empty params value must be a JSON object string, or the JSONObject constructor
		// throws. The three fixed keys are put afterwards, so they override any client values with
		// the same names.
		JSONObject params = Utils.isEmpty( parameters ) ? new JSONObject() : new JSONObject( parameters );
		params.put( "formatType", "txt" );
		params.put( "getAlsoIgnoredMatches", true );
		params.put( "userId", getCurrentUserId(httpRequest) );

		JSONObject root = new JSONObject();
		root.put( "params", params );
		root.put( "text", content );
		return root.toString();
	}

	/**
	 * Stores a semantics ignore entry for the current user (optionally global if in designer context).
	 */
	@PermitAll
	@POST
	@Consumes( MediaType.APPLICATION_FORM_URLENCODED )
	@Produces( MediaType.TEXT_PLAIN )
	@Path( "semantics/ignore" )
	public Response addSemanticsIgnore( @FormParam( "match" ) String match, @Context HttpServletRequest httpRequest ) throws IOException, SerializationException, XMLStreamException {
		// The ignore entry is flagged global only when DesignerContext reports designer support
		// for the request's MTextServer. revertSemanticsIgnore always passes false, so its body
		// never contains the global key.
		boolean global = DesignerContext.getDesignerSupport( (MTextServer) httpRequest.getAttribute( "de.dorrevia.mtext.tonic.Instance" )) != null;
		String data = createSemanticsIgnoreRequestData( httpRequest, match, global );
		return setSemanticsIgnore( data, true );
	}

	/**
	 * Removes a previously stored semantics ignore entry.
	 */
	@PermitAll
	@POST
	@Consumes( MediaType.APPLICATION_FORM_URLENCODED )
	@Produces( MediaType.TEXT_PLAIN )
	@Path( "semantics/revertIgnore" )
	public Response revertSemanticsIgnore( @FormParam( "match" ) String match, @Context HttpServletRequest httpRequest ) throws IOException, SerializationException, XMLStreamException {
		String data = createSemanticsIgnoreRequestData( httpRequest, match, false );
		return setSemanticsIgnore( data, false );
	}

	/**
	 * Sends an ignore/un-ignore request to the semantics service.
	 */
	private Response setSemanticsIgnore( String data, boolean ignore ) throws IOException, SerializationException, XMLStreamException {
		HttpURLConnection connection;
		String requestMethod;

		try {
			connection = getSemanticsServiceConnection( "userIgnoreList" );
			// Both directions use the same userIgnoreList operation. POST adds the entry and
			// DELETE removes it, and the JSON body carries the match either way.
			requestMethod = ignore ? "POST" : "DELETE";
		}
		catch ( ContextException e ) {
			LOG.error( e.getMessage(), e );
			return MTextStatelessAuthFilter.buildErrorResponse( Response.Status.INTERNAL_SERVER_ERROR, new ErrorMessage( ErrorMessage.Code.UNKNOWN, ErrorMessage.Subcode.UNKNOWN, e.getMessage() ) );
		}

		connection.setRequestMethod( requestMethod );
		connection.setRequestProperty( "Content-Type", "application/json" );
		connection.setDoOutput( true );

		OutputStream output = connection.getOutputStream();
		output.write( data.getBytes( StandardCharsets.UTF_8 ) );
		output.flush();
		output.close();

		int status = connection.getResponseCode();
		if ( status == 200 ) {
			// Any body in the service reply is discarded, and the client gets an empty OK.
			return Response.status( Response.Status.OK ).build();
		}

		return semanticsFail( status, connection.getResponseMessage() );
	}

	/**
	 * Builds a standardized error response when the semantics service fails.
	 */
	private Response semanticsFail( int status, String responseMessage ) throws SerializationException, XMLStreamException {
		// For example, status 404 with message Not Found yields "The semantics analysis service
		// exited with the status 404 Not Found.". The client always receives 500, never the
		// service's own status.
		String message = "The semantics analysis service exited with the status " + status + " " + responseMessage + ".";
		LOG.error( message );

		return MTextStatelessAuthFilter.buildErrorResponse( Response.Status.INTERNAL_SERVER_ERROR, new ErrorMessage( ErrorMessage.Code.UNKNOWN, ErrorMessage.Subcode.UNKNOWN, message ) );
	}

	/**
	 * Builds the request payload for ignoring a semantics match.
	 */
	private String createSemanticsIgnoreRequestData( HttpServletRequest httpRequest, String match, boolean global ) {
		JSONObject result = new JSONObject();
		result.put( "userId", getCurrentUserId(httpRequest) );
		// The match value must be a JSON object string. It is embedded as a nested object rather
		// than as text, and a malformed value makes the constructor throw.
		result.put( "match", new JSONObject( match ));
		if ( global ) {
			result.put( "global", true );
		}
		return result.toString();
	}

	/**
	 * Resolves the current MText user ID from the request context.
	 */
	private String getCurrentUserId( HttpServletRequest httpRequest ) {
		// Without the MTextServer attribute, the request ends with 401 through a
		// WebApplicationException instead of producing a null user.
		MTextServer result = (MTextServer)httpRequest.getAttribute( "de.dorrevia.mtext.tonic.Instance" );
		if ( result == null ) {
			throw new WebApplicationException( Response.status( Response.Status.UNAUTHORIZED ).build());
		}
		return result.getCurrentUser().getGuid();
	}
}
