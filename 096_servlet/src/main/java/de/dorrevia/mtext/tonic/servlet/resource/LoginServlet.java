/*
 * Exposes AbstractLoginServlet's behaviour under the "login" path.
 */
package de.dorrevia.mtext.tonic.servlet.resource;

import jakarta.ws.rs.Path;

@Path("login")
public class LoginServlet extends AbstractLoginServlet {
}
