/*
 * Mounts the base logger service at "logger", passing it the servlet context and the relative path
 * WEB-INF/deploy.
 */
package de.dorrevia.mtext.tonic.servlet.logger;

import jakarta.servlet.ServletContext;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Context;

@Path("logger")
public class LoggerService extends AbstractLoggerService {

    public LoggerService(@Context final ServletContext servletContext) {
        super(servletContext, "WEB-INF/deploy");
    }
}
