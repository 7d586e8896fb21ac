/*
 * Stand-in for the Subclipse Subversion plug-in (org.tigris.subversion), which no registry serves:
 * only the members that 137_subversion calls. It has no Subversion client: a repository location
 * keeps its properties, and validating it or checking out from it fails with an SVNException that
 * says so, which the wizard shows as its error.
 */
package org.tigris.subversion.subclipse.core.repo;

import java.util.Properties;

import org.eclipse.core.runtime.IProgressMonitor;
import org.tigris.subversion.subclipse.core.ISVNRepositoryLocation;
import org.tigris.subversion.subclipse.core.SVNException;

public class SVNRepositoryLocation implements ISVNRepositoryLocation
{
  private final Properties mProperties;

  private SVNRepositoryLocation(Properties properties)
  {
    mProperties = properties;
  }

  /** The location of the properties url, user, password and rootUrl; the url is required. */
  public static SVNRepositoryLocation fromProperties(Properties properties) throws SVNException
  {
    if (properties.getProperty("url") == null)
    {
      throw new SVNException("A repository location needs a url.");
    }
    return new SVNRepositoryLocation((Properties) properties.clone());
  }

  public String getLocation()
  {
    return mProperties.getProperty("url");
  }

  public void validateConnection(IProgressMonitor monitor) throws SVNException
  {
    throw new SVNException("No Subversion client is installed in this workbench: " + getLocation());
  }
}
