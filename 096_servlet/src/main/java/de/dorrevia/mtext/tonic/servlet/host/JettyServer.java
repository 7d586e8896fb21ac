/*
 * Stand-in host: the servlet container that the web editor's back end is deployed into (an
 * application server in production), here embedded Jetty 11 with Jersey 3. It is no part of the
 * program's own code: it deploys TonicMTextApplication and the @WebFilter filters the way a
 * container does for the web application.
 */
package de.dorrevia.mtext.tonic.servlet.host;

import de.dorrevia.mtext.tonic.servlet.TonicMTextApplication;
import de.dorrevia.mtext.tonic.servlet.resource.GZipServletFilter;
import de.dorrevia.mtext.tonic.servlet.resource.MTextStatelessAuthFilter;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.annotation.WebFilter;
import jakarta.ws.rs.ApplicationPath;

import java.util.EnumSet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;
import org.glassfish.jersey.servlet.ServletContainer;

/**
 * The web application takes the server's root; its first path segment is the root context
 * "mtext", as the @WebFilter url patterns (/mtext/app/…) and the client's URLs have it, and the
 * JAX-RS application answers below /mtext/app. The pages lie in the class path folder "webapp".
 * <p>
 * Start: <code>JettyServer [port]</code> (default 8080); the document server is named by the
 * system property <code>Url</code> of the client API.
 */
public final class JettyServer {

	public static final String ROOT_CONTEXT = "mtext";

	private JettyServer() {
	}

	public static void main(String[] args) throws Exception {
		Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		server.join();
	}

	/**
	 * Starts the web application on the port (0 picks a free one).
	 */
	public static Server start(int port) throws Exception {
		Server server = new Server(port);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/");
		context.setBaseResource(Resource.newClassPathResource("/webapp"));

		// the login page that the auth filter forwards to lies below the root context
		MTextStatelessAuthFilter.setRootContextSupplier(() -> ROOT_CONTEXT);
		addWebFilter(context, MTextStatelessAuthFilter.class);
		addWebFilter(context, GZipServletFilter.class);

		ServletHolder jersey = new ServletHolder(ServletContainer.class);
		jersey.setInitParameter("jakarta.ws.rs.Application", TonicMTextApplication.class.getName());
		jersey.setAsyncSupported(true);
		jersey.setInitOrder(1);
		context.addServlet(jersey, "/" + ROOT_CONTEXT + "/"
				+ TonicMTextApplication.class.getAnnotation(ApplicationPath.class).value() + "/*");

		server.setHandler(context);
		server.start();
		return server;
	}

	public static int getPort(Server server) {
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	/**
	 * Registers a filter as its @WebFilter annotation declares it.
	 */
	private static void addWebFilter(ServletContextHandler context, Class<? extends Filter> filterClass) {
		WebFilter webFilter = filterClass.getAnnotation(WebFilter.class);
		FilterHolder holder = new FilterHolder(filterClass);
		holder.setAsyncSupported(webFilter.asyncSupported());
		EnumSet<DispatcherType> dispatcherTypes = EnumSet.noneOf(DispatcherType.class);
		for (DispatcherType type : webFilter.dispatcherTypes())
			dispatcherTypes.add(type);
		for (String pattern : webFilter.urlPatterns())
			context.addFilter(holder, pattern, dispatcherTypes);
	}
}
