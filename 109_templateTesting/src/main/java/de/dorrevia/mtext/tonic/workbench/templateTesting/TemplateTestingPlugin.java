/*
 * Runs the OSGi bundle that hosts an embedded Jetty server serving the web app from the bundle's
 * web directory under the context path below. The server is not started in start();
 * getRunningJettyURI starts it on first use through getJettyServer, and stopMTextServer shuts it
 * down and closes the FOP stub class loader. A listener registered on the server descriptor
 * registry calls stopMTextServer when the active descriptor reports DISCONNECTED, so the next URI
 * request starts a fresh server. A static initializer configures log4j once per logger context
 * before the plug-in runs.
 */
package de.dorrevia.mtext.tonic.workbench.templateTesting;

import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;
import de.dorrevia.mtext.util.escapers.URIEscaper;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.controlcenter.TestDestinationActionHelper;
import de.dorrevia.mtext.workbench.controlcenter.activation.IActiveServerDescriptorListener;
import de.dorrevia.mtext.workbench.controlcenter.activation.ServerDescriptorRegistry;
import de.dorrevia.mtext.workbench.controlcenter.api.IServerDescriptor;
import de.dorrevia.util.context.ContextException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.config.Configuration;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppClassLoader;
import org.eclipse.jetty.webapp.WebAppContext;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * The activator class controls the plug-in life cycle
 */
public class TemplateTestingPlugin extends Plugin
{
    /**
     * The plug-in ID.
     */
    public static final String PLUGIN_ID = "de.dorrevia.mtext.tonic.workbench.templateTesting";

    /**
     * Context path at which the web app is mounted inside the Jetty server.
     */
    public static final String MTEXT_SERVER_CONTEXT_PATH = "/mtext";

    /**
     * Bundle-relative directory that getPluginResource resolves and that is handed to Jetty as the
     * web app location.
     */
    public static final String JETTY_WEBAPP_DIR = "/web";

    // The bundle context of this plug-in
    private static BundleContext context;

    /**
     * Null while no server runs; set by startJettyServer and cleared again by stopMTextServer.
     */
    private Server mServer;
    /**
     * Loader over the FOP stub jar created in startJettyServer; stopMTextServer closes it and
     * resets it to null.
     */
    private URLClassLoader mFopServiceFiles;
    private static TemplateTestingPlugin instance;

    /**
     * Loads the logging configuration into the current log4j context before anything in this class
     * logs.
     */
    static
    {
        try
        {
            // Passing false asks for the context without looking up the caller's class loader.
            org.apache.logging.log4j.spi.LoggerContext loggerContext = LogManager.getContext(false);
            final String MARKER = "dorrevia-configuration";

            // Configure each LoggerContext only once
            Object configured = loggerContext.getObject(MARKER);
            // The marker is stored on the context itself, so a second class load that shares the
            // same context skips reconfiguration.
            if (configured == null)
            {
                loggerContext.putObject(MARKER, Boolean.TRUE);
                // Only the log4j core implementation exposes a Configuration; any other context is
                // marked but left unconfigured.
                if (loggerContext instanceof org.apache.logging.log4j.core.LoggerContext)
                {
                    Configuration config = ((org.apache.logging.log4j.core.LoggerContext)loggerContext).getConfiguration();
                    de.dorrevia.logging.configuration.ConfigurationReader.readAndInjectConfiguration( null, config );

                }
            }
        }
        catch (ContextException ex)
        {
            // A failure aborts class initialization, so the plug-in cannot be activated without a
            // working log configuration.
            throw new de.dorrevia.logging.LogConfigurationException(ex);
        }
    }

    /**
     * Returns the bundle context
     *
     * @return
     *          BundleContext
     */
    public static BundleContext getContext()
    {
        return context;
    }

    /**
     * Stores the bundle context and the static instance before the listener is registered; if the
     * descriptor registry is null, no listener is added and the server is only stopped in stop().
     */
    @Override
    public void start(BundleContext bundleContext) throws Exception
    {
        super.start(bundleContext);
        this.context = bundleContext;
        instance = this;

        ServerDescriptorRegistry registry = TestDestinationActionHelper.getServerDescriptorRegistry();
        if (registry != null)
        {
            IActiveServerDescriptorListener activeDescriptorChangeListener = new IActiveServerDescriptorListener()
            {
                @Override
                public boolean allowDescriptorChange(IServerDescriptor activeServerDescriptor, boolean stateChange)
                {
                    // Never vetoes a descriptor change; this listener only reacts after the fact.
                    return true;
                }

                /**
                 * Stops the Jetty server if the active server descriptor is disconnected.
                 */
                @Override
                public void activeDescriptorChanged(IServerDescriptor activeServerDescriptor)
                {
                    try
                    {
                        // A null descriptor, or any state other than DISCONNECTED, leaves the
                        // server running.
                        if (activeServerDescriptor != null
                                && IServerDescriptor.ServerState.DISCONNECTED.equals(activeServerDescriptor.getState()))
                        {
                            stopMTextServer();
                        }
                    }
                    catch (Exception e)
                    {
                        // Failures while stopping are logged here and not passed on to the caller
                        // of this listener.
                        CommonPlugin.logError(this.getClass(), Messages.getString("TemplateTesting.ErrorStartingJettyServer"), e);
                    }
                }

                /**
                 * Stops the Jetty server if the updated server descriptor is disconnected.
                 */
                @Override
                public void activeDescriptorUpdated(IServerDescriptor activeServerDescriptor)
                {
                    try
                    {
                        if (activeServerDescriptor != null
                                && IServerDescriptor.ServerState.DISCONNECTED.equals(activeServerDescriptor.getState()))
                        {
                            stopMTextServer();
                        }
                    }
                    catch (Exception e)
                    {
                        CommonPlugin.logError(this.getClass(), Messages.getString("TemplateTesting.ErrorStartingJettyServer"), e);
                    }
                }
            };
            registry.addActiveDescriptorChangeListener(activeDescriptorChangeListener);
        }
    }

    /**
     * Builds and starts the server and then adds the web app's loader and the core bundle's loader
     * to ServiceRegistry; callers go through getJettyServer, which undoes a partial start.
     */
    public void startJettyServer() throws Exception
    {
        mServer = new Server();

        HttpConfiguration httpConfig = new HttpConfiguration();
        // Sets both the request and the response header limit to the same byte count.
        httpConfig.setRequestHeaderSize(65568);
        httpConfig.setResponseHeaderSize(65568);

        ServerConnector httpConnector = new ServerConnector(mServer,
                new ConnectionFactory[]{new HttpConnectionFactory(httpConfig)});
        mServer.addConnector(httpConnector);

        WebAppContext webapp = new WebAppContext();
        // Warning: The path separator char for the Jetty WebAPpContext is "/"


        URL warPath = getPluginResource(JETTY_WEBAPP_DIR);
        // The URL from getPluginResource has already been escaped, so toURI can parse it.
        webapp.setWar(warPath.toURI().toASCIIString());
        webapp.setContextPath(MTEXT_SERVER_CONTEXT_PATH);
        // Classes are looked up in the parent chain, built below, before the web app's own
        // classes.
        webapp.setParentLoaderPriority(true);
        // The formatter reads FOP's service files (document handlers, image writers) through the request
        // thread's context class loader, the web app's: its parent is this bundle, with the service files
        // of the core bundle's FOP library and the FOP classes they name from the core, which does not
        // export all of them.
        final ClassLoader coreLoader = ServiceRegistry.class.getClassLoader();
        // A null parent means this loader finds resources only in the stub jar and delegates
        // nowhere else.
        final URLClassLoader fopServiceFiles = new URLClassLoader(new URL[] {
                FileLocator.toFileURL(FrameworkUtil.getBundle(ServiceRegistry.class).getEntry("lib/stubs-fop.jar")) }, null);
        mFopServiceFiles = fopServiceFiles;
        // findClass of this anonymous parent runs only after this bundle's class loader fails to
        // load a name.
        webapp.setClassLoader(new WebAppClassLoader(new ClassLoader(TemplateTestingPlugin.class.getClassLoader())
        {
            @Override
            protected Class<?> findClass(String name) throws ClassNotFoundException
            {
                // Every other name fails here, so only FOP and xmlgraphics classes are taken from
                // the core bundle.
                if (!name.startsWith("org.apache.fop.") && !name.startsWith("org.apache.xmlgraphics."))
                {
                    throw new ClassNotFoundException(name);
                }
                return coreLoader.loadClass(name);
            }

            @Override
            protected Enumeration<URL> findResources(String name) throws IOException
            {
                // ClassLoader.getResources merges these stub-jar entries with those found through
                // this bundle's loader.
                return fopServiceFiles.findResources(name);
            }
        }, webapp));
        mServer.setHandler(webapp);
        // The web app class loader registered next is in use once the context has started.
        mServer.start();

        // Set webapp classloader for service resolution
        ServiceRegistry.addClassLoader(webapp.getClassLoader());
        // The core bundle registers its services (e.g. PlatformProvider) in its own META-INF/services,
        // which a request thread's context class loader, the web app's, does not see.
        ServiceRegistry.addClassLoader(coreLoader);
    }

    @Override
    public void stop(BundleContext bundleContext) throws Exception
    {
        // The server is stopped before the context and instance are cleared.
        stopMTextServer();
        this.context = null;
        instance = null;
        super.stop(bundleContext);
    }

    /**
     * Get the workbench plugin.
     * @return The workbench plugin instance.
     */
    public static TemplateTestingPlugin getInstance()
    {
        return instance;
    }

    /**
     * Resolves a path inside this bundle to a file URL; FileLocator.toFileURL gives a file-system
     * location for the entry.
     */
    private static URL getPluginResource(String pPathName) throws IOException, URISyntaxException
    {
        // Lookup plugin bundle
        Bundle bundle = Platform.getBundle(TemplateTestingPlugin.PLUGIN_ID);

        URL resourceURL = bundle.getResource(pPathName);
        URL fileURL =  FileLocator.toFileURL(resourceURL);
        // The text is escaped and reparsed so that the later toURI() call accepts characters that
        // are not legal in a URI.
        fileURL = new URL( URIEscaper.escape( fileURL.toString() ) );

        return fileURL;
    }

    /**
     * Starts the server on the first call; later calls return the URI of the server already
     * running.
     */
    public URI getRunningJettyURI() throws Exception
    {
        return getJettyServer().getURI();
    }

    private Server getJettyServer() throws Exception
    {
        // Don't know if has been started
        if (mServer == null)
        {
            // A failed start is rolled back: whatever part was created is stopped and the stub
            // loader closed.
            try
            {
                startJettyServer();
            }
            catch (Exception e)
            {
                try
                {
                    stopMTextServer();
                }
                catch (Exception stopFailure)
                {
                    // A failure during cleanup is attached to the original exception instead of
                    // replacing it.
                    e.addSuppressed(stopFailure);
                }
                // Cleared even when stopping failed, so the next call tries a full start again.
                mServer = null;
                throw e;
            }
        }

        return mServer;
    }

    /**
     * Can be called repeatedly; each resource is released only when present, and if mServer.stop
     * throws, the stub loader stays open.
     */
    public void stopMTextServer() throws Exception
    {
        if (mServer != null)
        {
            mServer.stop();
            mServer = null;
        }
        if (mFopServiceFiles != null)
        {
            mFopServiceFiles.close();
            mFopServiceFiles = null;
        }
    }
}
