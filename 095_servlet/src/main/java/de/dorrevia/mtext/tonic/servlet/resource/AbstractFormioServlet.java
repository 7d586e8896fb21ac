package de.dorrevia.mtext.tonic.servlet.resource;

import static de.dorrevia.mtext.tonic.resource.ErrorMessage.Code.UNKNOWN;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IDocumentResource;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.tonic.resource.ErrorMessage;
import de.dorrevia.mtext.tonic.resource.ErrorMessage.Subcode;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.util.debug.Debug;

import jakarta.annotation.security.PermitAll;
import jakarta.inject.Singleton;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Tonic servlet providing access to form resources. Subclasses have to add the correct
 * path annotations in order to be able to access this API.
 *
 */
@Singleton
@PermitAll
@Produces(MediaType.APPLICATION_JSON)
public abstract class AbstractFormioServlet {

	/**
	 * This method returns a list of all forms that reside below the given directory base name.
	 *
	 * @param base the base directory name (without leading slash)
	 * @param namePrefix a prefix String for name filtering; only files with names starting with this prefix will be returned; can be null
	 * @param httpRequest the current HTTP request
	 * @return the HTTP response
	 * @throws IOException if building the response fails
	 */
	@PermitAll
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	@Path("{base}")
	public Response getFormList(@PathParam("base") String base, @QueryParam("title__regex") String namePrefix,
							   @Context HttpServletRequest httpRequest) throws IOException,
			SerializationException, XMLStreamException {

		// Each request resolves its own provider; the singleton servlet keeps no per-request
		// state.
		IResourceProvider resourceProvider = AbstractResourceLoaderServlet.getResourceProvider(httpRequest);

		List<ResourceInfo> forms = new ArrayList<ResourceInfo>();
		JSONArray formsListJson = new JSONArray();

		try{
			// The Java literal "\\\\" is two backslashes, so base "forms" becomes folder \\forms.
			// namePrefix is passed on unchanged and may be null.
			resourceProvider.listResources(forms, FolderName.fromPath("\\\\"+base), namePrefix, ResourceType.TONIC_FORM_IO);

			for (ResourceInfo resourceInfo : forms) {

				JSONObject item = new JSONObject();

				// The full name is URL-encoded so it can travel as a single path segment. For
				// example, "my form" becomes "my+form" and "/" becomes "%2F".
				item.put("_id", URLEncoder.encode(
						resourceInfo.getName().getFullName(),
						StandardCharsets.UTF_8.name()));

				// "\\" is one backslash here, so project P and name f give the title \\P\f.
				item.put("title",
						"\\\\"+resourceInfo.getBase().getProjectName()+"\\"+resourceInfo.getName().getFullName());

				formsListJson.put(item);
			}
		} catch (ProviderException | JSONException | UnsupportedEncodingException e) {
			Debug.reportException("getFormList failed.", e);
			return MTextStatelessAuthFilter.buildErrorResponse(Response.Status.INTERNAL_SERVER_ERROR,
					new ErrorMessage(UNKNOWN, Subcode.UNKNOWN, e.getMessage()));
		}

		// The body is the JSON array text, for example [{"_id":"f","title":"\\P\f"}].
		Response.ResponseBuilder builder = Response.ok().entity(formsListJson.toString());

		return builder.build();
	}

	/**
	 * This method returns the description of the form with the given name.
	 *
	 * @param base the name of the folder within the resource provider
	 * @param fragments the comma separated folder fragments below the base folder
	 * @param formName the name of the form
	 * @param httpRequest the current HTTP request
	 * @return the HTTP response
	 * @throws IOException if reading the form fails
	 */
	@PermitAll
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	@Path("{base}/{fragments: .*}/{form-name}")
	public Response getFormComponents(@PathParam("base") String base, @PathParam("fragments") String fragments, @PathParam("form-name") String formName,
									@Context HttpServletRequest httpRequest)
			throws IOException, SerializationException, XMLStreamException {

		IResourceProvider resourceProvider = AbstractResourceLoaderServlet.getResourceProvider(httpRequest);

		char[] buffer = new char[1024];
		StringBuilder out = new StringBuilder();

		try {
			ArrayList<String> fragmentList = new ArrayList<String>();
			// Fragments are comma separated: "a,b" gives [a, b], and an empty string gives one
			// empty fragment. The .* template also lets fragments contain slashes.
			fragmentList.addAll(Arrays.asList(fragments.split(",")));

			// Assumes a TONIC_FORM_IO resource loads as an IDocumentResource. Any other type fails
			// with ClassCastException, which reaches the exception mappers.
			IDocumentResource resource = (IDocumentResource) resourceProvider.loadResource(FolderName.fromPath("\\\\"+base).getWithFragments(fragmentList),
					DocumentName.fromResourceName(formName), ResourceType.TONIC_FORM_IO);

			// Stored bytes are always decoded as UTF-8.
			try (Reader in = new InputStreamReader(resource.getStream(), StandardCharsets.UTF_8)) {

				// stop reading if -1 is returned
				int charsRead;
				while((charsRead = in.read(buffer, 0, buffer.length)) > 0) {
					out.append(buffer, 0, charsRead);
				}
			}

		} catch (ProviderException e) {
			Debug.reportException("getFormComponents failed.", e);
			return MTextStatelessAuthFilter.buildErrorResponse(Response.Status.INTERNAL_SERVER_ERROR,
					new ErrorMessage(UNKNOWN, Subcode.UNKNOWN, e.getMessage()));
		}
		// The stored form text is returned as is, without parsing.
		Response.ResponseBuilder builder = Response.ok().entity(out.toString());
		return builder.build();
	}

	/**
	 * This method returns the description of the form with the given name.
	 *
	 * @param base the name of the folder within the resource provider
	 * @param formName the name of the form
	 * @param httpRequest the current HTTP request
	 * @return the HTTP response
	 * @throws IOException if reading the form fails
	 */
	@PermitAll
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	@Path("{base}/{form-name}")
	public Response getFormComponents(@PathParam("base") String base, @PathParam("form-name") String formName,
									@Context HttpServletRequest httpRequest)
			throws IOException, SerializationException, XMLStreamException {

		// Two-segment paths match this variant. Paths with segments between base and form name go
		// to the fragments variant.
		IResourceProvider resourceProvider = AbstractResourceLoaderServlet.getResourceProvider(httpRequest);

		char[] buffer = new char[1024];
		StringBuilder out = new StringBuilder();

		try {
			IDocumentResource resource = (IDocumentResource) resourceProvider.loadResource(FolderName.fromPath("\\\\"+base),
					DocumentName.fromResourceName(formName), ResourceType.TONIC_FORM_IO);

			try (Reader in = new InputStreamReader(resource.getStream(), StandardCharsets.UTF_8)) {

				// stop reading if -1 is returned
				int charsRead;
				while((charsRead = in.read(buffer, 0, buffer.length)) > 0) {
					out.append(buffer, 0, charsRead);
				}
			}

		} catch (ProviderException e) {
			Debug.reportException("getFormComponents failed.", e);
			return MTextStatelessAuthFilter.buildErrorResponse(Response.Status.INTERNAL_SERVER_ERROR,
					new ErrorMessage(UNKNOWN, Subcode.UNKNOWN, e.getMessage()));
		}
		Response.ResponseBuilder builder = Response.ok().entity(out.toString());
		return builder.build();
	}

	/**
	 * Submissions are always refused with 403, and nothing in the request is read.
	 */
	@PermitAll
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	@Path("{base}/{fragments: .*}/{form-name}/submission")
	public Response postFormSubmission(@PathParam("base") String base,
									   @PathParam("fragments") String fragments,
									   @PathParam("form-name") String formName,
									   @Context HttpServletRequest httpRequest
									   )
			throws IOException {

		Response.ResponseBuilder builder = Response.status(Response.Status.FORBIDDEN);
		return builder.build();
	}

	@PermitAll
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	@Path("{base}/{form-name}/submission")
	public Response postFormSubmission(@PathParam("base") String base, @PathParam("form-name") String formName,
										@Context HttpServletRequest httpRequest)
			throws IOException {

		Response.ResponseBuilder builder = Response.status(Response.Status.FORBIDDEN);
		return builder.build();
	}



}
