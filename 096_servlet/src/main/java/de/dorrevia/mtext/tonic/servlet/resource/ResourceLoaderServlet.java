/*
 * Mounts the base resource loader at "resource" with an empty resource context prefix.
 */
package de.dorrevia.mtext.tonic.servlet.resource;

import jakarta.ws.rs.Path;

@Path("resource")
public class ResourceLoaderServlet extends AbstractResourceLoaderServlet {

    protected String getResourceContextPrefix() {
        return "";
    }
}
