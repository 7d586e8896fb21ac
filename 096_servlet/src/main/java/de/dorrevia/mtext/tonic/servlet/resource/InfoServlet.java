/*
 * Exposes AbstractInfoServlet's behaviour under the "info" path.
 */
package de.dorrevia.mtext.tonic.servlet.resource;

import jakarta.ws.rs.Path;

@Path("info")
public class InfoServlet extends AbstractInfoServlet {
}
