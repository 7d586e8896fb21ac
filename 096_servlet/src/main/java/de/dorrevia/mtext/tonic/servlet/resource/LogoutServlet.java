/*
 * Exposes AbstractLogoutServlet's behaviour under the "logout" path.
 */
package de.dorrevia.mtext.tonic.servlet.resource;

import jakarta.ws.rs.Path;

@Path("logout")
public class LogoutServlet extends AbstractLogoutServlet {
}
