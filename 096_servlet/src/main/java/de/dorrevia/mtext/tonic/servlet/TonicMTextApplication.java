/*
 * Configures the JAX-RS application served under the "app" path. The constructor first installs
 * the server logger factory into the static logger factory. It then creates one instance of each
 * resource class and keeps them in a set. getSingletons returns that same set on every call, so
 * each of those resources is one shared instance for all requests. getClasses instead returns the
 * exception mapper classes, which the runtime instantiates itself. The constructor also sets
 * Jersey's servlet component loggers to severe level.
 */
package de.dorrevia.mtext.tonic.servlet;

import de.dorrevia.mtext.tonic.servlet.logger.LoggerService;
import de.dorrevia.mtext.tonic.servlet.resource.BarcodeExceptionMapper;
import de.dorrevia.mtext.tonic.servlet.resource.CustomActionExecutionExceptionMapper;
import de.dorrevia.mtext.tonic.servlet.resource.DataProvisioningExceptionMapper;
import de.dorrevia.mtext.tonic.servlet.resource.DefaultExceptionMapper;
import de.dorrevia.mtext.tonic.servlet.resource.FileUploadExceptionMapper;
import de.dorrevia.mtext.tonic.servlet.resource.FormioServlet;
import de.dorrevia.mtext.tonic.servlet.resource.ImageCacheExceptionMapper;
import de.dorrevia.mtext.tonic.servlet.resource.InfoServlet;
import de.dorrevia.mtext.tonic.servlet.resource.JobExecutionExceptionMapper;
import de.dorrevia.mtext.tonic.servlet.resource.LoginServlet;
import de.dorrevia.mtext.tonic.servlet.resource.LogoutServlet;
import de.dorrevia.mtext.tonic.servlet.resource.MTextCommunicationExceptionMapper;
import de.dorrevia.mtext.tonic.servlet.resource.MTextExceptionMapper;
import de.dorrevia.mtext.tonic.servlet.resource.ResourceLoaderServlet;
import de.dorrevia.mtext.tonic.utils.server.logger.ServerLoggerFactory;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;

import jakarta.servlet.ServletContext;
import jakarta.ws.rs.ApplicationPath;
import jakarta.ws.rs.core.Application;
import jakarta.ws.rs.core.Context;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

@ApplicationPath("app")
public class TonicMTextApplication extends Application {

    /**
     * Filled once in the constructor and not changed afterwards; the runtime receives this same
     * set from getSingletons.
     */
    private final Set<Object> mSingletons;

    /**
     * The runtime injects the servlet context, which is passed on only to LoggerService.
     */
    public TonicMTextApplication(@Context ServletContext servletContext) {
        // Runs before any resource is created, so the static factory is set up by the time their
        // constructors run.
        StaticLoggerFactory.init(ServerLoggerFactory.get());
        mSingletons = new HashSet<Object>();
        mSingletons.add(new ResourceLoaderServlet());
        mSingletons.add(new LoginServlet());
        mSingletons.add(new LogoutServlet());
        mSingletons.add(new UIServlet());
        mSingletons.add(new LoggerService(servletContext));
        mSingletons.add(new InfoServlet());
        mSingletons.add(new FormioServlet());
        mSingletons.add(new TextAnalysisServlet());
        mSingletons.add(new IndexServlet());
        // Limit Jersey servlet component logging to severe messages
        Logger jerseyLogger = Logger.getLogger("org.glassfish.jersey.servlet.WebComponent");
        // Messages from this logger below SEVERE, such as warnings, are now dropped.
        jerseyLogger.setLevel(Level.SEVERE);
        // if previous API is used
        jerseyLogger = Logger.getLogger("com.sun.jersey.spi.container.servlet.WebComponent");
        jerseyLogger.setLevel(Level.SEVERE);
    }

    @Override
    public Set<Class<?>> getClasses() {
        // A new set is built on each call; adding a mapper class here registers it with the
        // application.
        final HashSet<Class<?>> result = new HashSet<Class<?>>();
        result.add(JobExecutionExceptionMapper.class);
        result.add(MTextExceptionMapper.class);
        result.add(DataProvisioningExceptionMapper.class);
        result.add(CustomActionExecutionExceptionMapper.class);
        result.add(DefaultExceptionMapper.class);
        result.add(MTextCommunicationExceptionMapper.class);
        result.add(FileUploadExceptionMapper.class);
        result.add(ImageCacheExceptionMapper.class);
        result.add(BarcodeExceptionMapper.class);
        return result;
    }

    @Override
    public Set<Object> getSingletons() {
        return mSingletons;
    }
}
