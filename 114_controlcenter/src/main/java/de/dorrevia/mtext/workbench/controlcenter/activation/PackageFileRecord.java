package de.dorrevia.mtext.workbench.controlcenter.activation;

import de.dorrevia.mtext.clientserver.updates.PackageInfo;

import java.util.Date;

import org.eclipse.core.resources.IFile;

/**
 * Represents a package file.
 * It may belong to a different project as
 * its dependent partner.
 */
public class PackageFileRecord {
  
  private PackageInfo info;
  private IFile file;
  private String nameAndVersion;
  private Date minimalActivationDate;
  private String mActivationDependentNameAndVersion; 
  
  /**
   * A record links a package file to its name-and-version key and its parsed info.
   */
  public PackageFileRecord(IFile packageFile, 
                           String packageNameAndVersion,
                           PackageInfo packageInfo) {
    info = packageInfo;
    file = packageFile;
    nameAndVersion = packageNameAndVersion;
    
    // Initial value - any candidate date is later than this
    minimalActivationDate = new Date(0);
  }
  
  public PackageInfo getInfo() {
    return info;
  }
  
  public IFile getFile() {
    return file;
  }
  
  public String getNameAndVersion() {
    return nameAndVersion;
  }

  public Date getMinimalDate() {
    return minimalActivationDate;
  }
  
  /**
   * Keeps the latest candidate date. A strictly later date wins, so the first of equal dates is
   * kept. candidate must not be null.
   */
  public void addMinimalDateCandidate(Date candidate, String candidateNameAndVersion) {
    if (candidate.after(minimalActivationDate)) {
      minimalActivationDate = candidate;
      mActivationDependentNameAndVersion = candidateNameAndVersion;
    }
  }

  /**
   * @return The name (and version) of that package that is responsible for a 
   *   later activation date than the activation date of that package that 
   *   depends on it.
   */
  public String getActivationDependentName() {
    // Null until a candidate later than the epoch has been accepted.
    return mActivationDependentNameAndVersion;
  }
}
