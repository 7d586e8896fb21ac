/*
 * Root folder type returned by MTextActivationServer.getProjectRootFolder; adds nothing to
 * RootFolder.
 */
package de.dorrevia.mtext.internalapi.activation;

import de.dorrevia.mtext.api.RootFolder;

public interface IProjectRootFolder extends RootFolder
{

}
