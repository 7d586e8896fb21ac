/*
 * Describes one activation package within a project: its ids, state, activation and scheduled
 * dates, scheduler, package type, folder and project name. It gives the package content both as a
 * raw stream and as a parsed folder tree.
 */
package de.dorrevia.mtext.internalapi.activation;

import de.dorrevia.mtext.api.activation.ActivationPackageType;

import java.io.InputStream;
import java.util.Date;

public interface ProjectActivationInformation
{
  public long getProjectPackageId();
  
  public long getPackageId();
  
  public ActivationPackageInformation getPackageInformation();
  
  /**
   * Reloads the data behind getPackageInformation.
   */
  public void refreshPackageInformation();
  
  public PackageState getState();
  
  public Date getActivationDate();
  
  public Date getScheduledDate();
  
  public String getSchedulerGuid();
  
  public ActivationPackageType getPackageType();
  
  public long getFolderId();
  
  /**
   * Building the folder tree can fail, and the failure is reported as ReadPackageContentException.
   */
  public UpdatePackageContentStructure getUpdatePackageContentStructure() throws ReadPackageContentException;
  
  public String getProjectName();

  public InputStream getContents();
}
