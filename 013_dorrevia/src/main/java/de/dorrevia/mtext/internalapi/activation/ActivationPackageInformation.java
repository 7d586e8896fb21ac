/*
 * Read-only view of one activation package: identity, version and label, creator and scheduler,
 * activation, creation and scheduled dates, dependencies, description, type and owning group, plus
 * the projects it covers. Per-project activation entries are looked up by project name through
 * getProjectPackages.
 */
package de.dorrevia.mtext.internalapi.activation;

import de.dorrevia.mtext.api.activation.ActivationPackageType;

import java.util.Date;
import java.util.Iterator;

public interface ActivationPackageInformation
{
  long getIdent();

  long getVersion();

  String getVersionLabel();

  Date getActivationDate();

  Date getCreationDate();

  String getCreatorGUID();

  String getCreatorName();

  String getDepends();

  String getDependsLabel();

  String getDescription();

  String getName();

  String getNameAndVersion();

  ActivationPackageType getPackageType();

  Date getScheduledDate();

  String getSchedulerGUID();

  String getSchedulerName();

  ActivationPackageGroup getPackageGroup();

  Iterator<ExtendedProjectInformation> getProjects();

  Iterator<ProjectActivationInformation> getProjectPackages(String pProjectName);
}
