package de.dorrevia.mtext.tonic.servlet.resource;

import de.dorrevia.mtext.api.InsufficientPermissionsException;
import de.dorrevia.mtext.api.LoginFailedException;
import de.dorrevia.mtext.api.LoginRevalidateException;
import de.dorrevia.mtext.client.WindowsAuthLoginResult;
import de.dorrevia.mtext.tonic.servlet.AbstractUIServlet;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import jakarta.annotation.security.PermitAll;
import jakarta.inject.Singleton;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.NewCookie;
import jakarta.ws.rs.core.Response;

import java.io.IOException;

/**
 * This class is meant to be a foundation for M/Text authentication servlets. There should be no
 * XML serialization here so no need to have a serialization strategy injected.
 *
 */
@Singleton
@PermitAll
@Produces(MediaType.APPLICATION_XML)
public abstract class AbstractLoginServlet {

	/**
	 * This method returns the login page; it consists of a username and password field in a FORM
	 * that is posted to the login resource.
	 * @return The aforementioned page
	 */
	@GET
	@Produces(MediaType.TEXT_HTML)
	@Path("loginPage")
	public Response getLoginPage()
	{
		// Serves a static form whose fields, username and pwd, are the names doLogin reads.
		Response.ResponseBuilder response = Response.ok();
		response.entity(LOGIN_FORM);
		return response.build();
	}
	private static final String LOGIN_FORM =
			"<!DOCTYPE html><html><body><form action=\"/de.dorrevia.mtext.tonic.MTextAuthFilterTest.JUnit/mtext/resource/login\" method=\"post\">User: <input type=\"text\" name=\"username\"><br>Password: <input type=\"password\" name=\"pwd\"><br><input type=\"submit\" value=\"Submit\"></form></body></html>";


	/**
	 * This method handles a basic username/password login page. The credentials are used by {@link CredentialsCookieManager}
	 * to create a cookie containing the encrypted credentials. This cookie is then used for stateless login for
	 * subsequent requests.
	 * @param values The form-encoded parameter map containing the username and password fields as described
	 *               in {@link AbstractLoginServlet#getLoginPage}
	 * @param httpRequest The current servlet request
	 * @return A response setting the credentials, user and language cookies that are used by
	 * the MTextStatelessAuthFilter for authentication. Apart from that it also contains the XML document : login/Login Successful
	 * @throws IOException if an I/O error occurs
	 */
	@POST
	@Produces(MediaType.APPLICATION_XML)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public Response doLogin(MultivaluedMap<String, String> values, @Context HttpServletRequest httpRequest)
			throws IOException
	{
		// Only the first value of each form field is used.
		String user = values.getFirst("username");
		String pwd = values.getFirst("pwd");
		String userEncrypted = values.getFirst("usernameEncrypted");

		// Fails with 401 before any connection test when neither a user name nor an encrypted user
		// is sent.
		if (user == null && userEncrypted == null) {
			Response.ResponseBuilder response = Response.status(Response.Status.UNAUTHORIZED);
			response.entity("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
							"<login>Login Failed. Missing user name.</login>");
			return response.build();
		}

		try {
			Response.ResponseBuilder response = Response.ok();
			NewCookie[] cookie = createLoginCookie(getClass(), user, pwd, userEncrypted, false);
			CookieUtil.cookie(response, httpRequest, cookie);
			response.entity("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
					"<login>Login Successful</login>");
			return response.build();
		}
		catch (ServletException e) {
			// The root cause decides the status: InsufficientPermissions gives 403, LoginFailed or
			// LoginRevalidate gives 401. Anything else is rethrown as IOException for the
			// exception mappers.
			Throwable rootCause = Utils.getRootCause(e);
			if (rootCause instanceof InsufficientPermissionsException) {
				Response.ResponseBuilder response = Response.status(Response.Status.FORBIDDEN);
				response.entity("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
						"<login>Insufficient permissions: " + e.getMessage() + "</login>");
				return response.build();
			}
			else if (rootCause instanceof LoginFailedException || rootCause instanceof LoginRevalidateException) {
				// Typically, the password is wrong.
				Response.ResponseBuilder response = Response.status(Response.Status.UNAUTHORIZED);
				response.entity("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
						"<login>Login Failed: " + e.getMessage() + "</login>");
				return response.build();
			}
			else {
				throw new IOException(e);
			}
		}
	}

	/**
	 * Tests the connection before building any cookie, so bad credentials throw and no cookie is
	 * created. A non-empty userEncrypted takes precedence over user and password.
	 */
	public static NewCookie[] createLoginCookie(Class clazz, String user, String pwd, String userEncrypted,
												boolean useSecurityToken) throws ServletException {
		ConnectionPoolInstance.UserInfo info;
		if (!Utils.isEmpty(userEncrypted)) {
			info = ConnectionPoolInstance.INSTANCE.testConnection(
					new WindowsAuthLoginResult(userEncrypted));
		}
		else {
			info = ConnectionPoolInstance.INSTANCE.testConnection(user, pwd);
		}
		String encodedCookie;
		// Encryption failures are wrapped so that callers only handle ServletException.
		try {
			encodedCookie = CredentialsCookieManager.getInstance().encrypt(
					new CredentialsCookieManager.Credentials(user, pwd, userEncrypted, useSecurityToken)
			);
		} catch (IOException e) {
			throw new ServletException("Password encryption error. ", e);
		}
		// Session cookie (max-age -1) on path "/" with httpOnly set, so scripts cannot read the
		// credentials.
		NewCookie credentialsCookie = new NewCookie("de.dorrevia.mtext.credentials", encodedCookie,
				"/", null, null, -1, false,
				true);
		// The user and language cookies lack httpOnly, so page scripts can read them. The full
		// name is escaped before use as a cookie value.
		NewCookie userCookie = new NewCookie("de.dorrevia.mtext.user", AbstractUIServlet.escape(info.getFullname()),
				"/", null, null, -1, false);
		NewCookie languageCookie = new NewCookie("de_dorrevia_mtext_user_language", info.getLanguage(),
				"/", null, null, -1, false);
		// Order: credentials, user, language.
		return new NewCookie[] { credentialsCookie, userCookie, languageCookie };
	}
}
