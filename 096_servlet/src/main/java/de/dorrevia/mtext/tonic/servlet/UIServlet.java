/*
 * Mounts the base UI resource at "ui" with an empty resource context prefix.
 */
package de.dorrevia.mtext.tonic.servlet;

import jakarta.ws.rs.Path;

@Path("ui")
public class UIServlet extends AbstractTonicUIServlet {

    protected String getResourceContextPrefix() {
        return "";
    }
}
