/*
 * Stand-in for the Subclipse Subversion plug-in (org.tigris.subversion), which no registry serves:
 * only the members that 137_subversion calls. It has no Subversion client: a repository location
 * keeps its properties, and validating it or checking out from it fails with an SVNException that
 * says so, which the wizard shows as its error.
 */
package org.tigris.subversion.subclipse.core;

/** A folder in a Subversion repository. */
public interface ISVNRemoteFolder
{
  ISVNRepositoryLocation getRepository();
}
