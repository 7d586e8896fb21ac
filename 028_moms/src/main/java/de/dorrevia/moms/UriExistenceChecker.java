/*
 * Checks whether a URL or resource name exists; the check may throw any exception.
 */
package de.dorrevia.moms;

public interface UriExistenceChecker
{
	public boolean exists(String urlOrResourceName) throws Exception;
}
