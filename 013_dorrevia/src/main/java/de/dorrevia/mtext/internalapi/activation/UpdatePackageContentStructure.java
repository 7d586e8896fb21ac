/*
 * Gives access to the root UpdateFolder of a package's parsed content tree.
 */
package de.dorrevia.mtext.internalapi.activation;

public interface UpdatePackageContentStructure
{
  
  public UpdateFolder getFolderTreeRoot();

}
