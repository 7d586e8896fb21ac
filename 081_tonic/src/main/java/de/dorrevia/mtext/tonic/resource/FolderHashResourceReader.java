/*
 * Collects the folders and resources reported to it into one ResourceTreeNode rooted at the given
 * folder name. Each addResource and addFolder call adds its info to that node. getResult returns
 * the node as filled so far, so it reflects only the calls made before it is read.
 */
package de.dorrevia.mtext.tonic.resource;

import de.dorrevia.mtext.resource.AbstractFolderHashResourceReader;
import de.dorrevia.mtext.resource.FolderInfo;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceInfo;

/**
 * Folder hash resource reader implementation.
 */
public class FolderHashResourceReader extends AbstractFolderHashResourceReader {
  private final ResourceTreeNode mResult;

  public FolderHashResourceReader(FolderName folderName) {
    super(folderName);
    mResult = new ResourceTreeNode(folderName);
  }

  @Override
  public void addResource(ResourceInfo resourceInfo) {
    mResult.add(resourceInfo);

  }

  @Override
  public void addFolder(FolderInfo info) {
    mResult.add(info);
  }

  public ResourceTreeNode getResult() {
    return mResult;
  }
}
