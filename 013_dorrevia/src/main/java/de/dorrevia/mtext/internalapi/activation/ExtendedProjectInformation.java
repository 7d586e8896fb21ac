/*
 * Project information extended with its activation entries, a call to refresh that package list,
 * and the project's type.
 */
package de.dorrevia.mtext.internalapi.activation;

import de.dorrevia.mtext.api.ProjectInformation;
import de.dorrevia.mtext.docstore.model.ProjectType;

import java.util.Iterator;

public interface ExtendedProjectInformation extends ProjectInformation
{
  Iterator<ProjectActivationInformation> getPackages();

  void refreshPackageList();

  ProjectType getProjectType();
}
