/*
 * Root-path resource that gives its base class an empty resource context prefix.
 */
package de.dorrevia.mtext.tonic.servlet;

import jakarta.ws.rs.Path;

@Path("")
public class IndexServlet extends AbstractIndexServlet {

    protected String getResourceContextPrefix() {
        return "";
    }
}
