package de.dorrevia.mtext.tonic.servlet.resource;

import de.dorrevia.mtext.api.server.MTextServer;

import jakarta.annotation.security.PermitAll;
import jakarta.inject.Singleton;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;

/**
 * This is a very simple servlet class meant to provide information useful for diagnosis. Currently
 * only the servers version information is available.
 * <p>
 * Subclasses have to add the correct path annotations in order to be able to access this API.
 *
 */
@Singleton
@PermitAll
@Produces(MediaType.APPLICATION_XML)
public abstract class AbstractInfoServlet {

	/**
	 * Returns the "Server.Version" entry as plain text. Without an MTextServer on the request, it
	 * still answers 200 with a fixed notice instead of failing.
	 */
	@PermitAll
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	@Path("version")
	public Response getServerInfo(@Context HttpServletRequest httpRequest) throws IOException {

		MTextServer mtext = (MTextServer) httpRequest.getAttribute("de.dorrevia.mtext.tonic.Instance");
		Response.ResponseBuilder builder = null;
		if (mtext == null) {
			builder = Response.ok().entity("InfoServlet : MTextServer is null.");
		}
		else {
			builder = Response.ok().entity(mtext.getVersionInformation().get("Server.Version"));
		}

		return builder.build();
	}


}
