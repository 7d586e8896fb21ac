/*
 * Ends a login by invalidating the server session and telling the browser to drop the credentials
 * and user cookies, answering with an empty logout XML element.
 */
package de.dorrevia.mtext.tonic.servlet.resource;

import jakarta.annotation.security.PermitAll;
import jakarta.inject.Singleton;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.NewCookie;
import jakarta.ws.rs.core.Response;

/**
 * This class is meant to be a foundation for M/Text authentication servlets.
 *
 */
@Singleton
@PermitAll
@Produces(MediaType.APPLICATION_XML)
public abstract class AbstractLogoutServlet {

	@POST
	@Produces(MediaType.APPLICATION_XML)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public Response doLogout(MultivaluedMap<String, String> values, @Context HttpServletRequest httpRequest) {
		// getSession creates a session when none exists, so invalidate always has a session to act
		// on.
		HttpSession session = httpRequest.getSession();
		session.invalidate();

		Response.ResponseBuilder response = Response.ok();
		response.entity("<?xml version=\"1.0\" encoding=\"UTF-8\"?><logout />");
		// An empty value with max age 0 makes the browser delete the cookie; the path "/" matches
		// the one used when login set it.
		NewCookie credentialsCookie = new NewCookie("de.dorrevia.mtext.credentials", "",
				"/", null, null, 0, false);
		NewCookie userCookie = new NewCookie("de.dorrevia.mtext.user", "",
				"/", null, null, 0, false);
		CookieUtil.cookie(response, httpRequest, credentialsCookie, userCookie);
		return response.build();
	}

}
