/*
 * Exposes AbstractFormioServlet's behaviour under the "formio" path.
 */
package de.dorrevia.mtext.tonic.servlet.resource;

import jakarta.ws.rs.Path;

@Path("formio")
public class FormioServlet extends AbstractFormioServlet {
}
