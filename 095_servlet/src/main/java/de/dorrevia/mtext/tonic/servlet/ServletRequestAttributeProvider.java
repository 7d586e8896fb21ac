package de.dorrevia.mtext.tonic.servlet;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;
import java.util.List;

/**
 * A service (registered through java.util.ServiceLoader) that sets further attributes on an
 * authenticated request after the auth filter has attached the mtext connection. Resources it adds
 * to the list are closed when the request ends.
 */
public interface ServletRequestAttributeProvider
{
	/**
	 * A check of the caller's access that the auth filter may hand on; it may be null.
	 */
	interface AccessCheck
	{
	}

	boolean isSupported(ServletRequest request);

	void inject(ServletRequest request, ServletResponse response, List<AutoCloseable> resources,
			AccessCheck accessCheck) throws ServletException, IOException;
}
