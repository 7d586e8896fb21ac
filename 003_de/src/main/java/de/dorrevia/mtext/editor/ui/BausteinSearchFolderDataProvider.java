package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.docstore.model.project.AbstractSearchTreeFolderBase;
import de.dorrevia.mtext.docstore.model.project.ModelSearchTreeFactoryBase;
import de.dorrevia.mtext.editor.model.IBausteinSearchFolderDataProvider;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.IOException;

/**
 * Default implementation for <code>IBausteinSearchFolderDataProvider</code> that uses a
 * <code>ModelSearchTreeFactoryBase</code> to build the search tree folder hierarchy.
 *
 */
public class BausteinSearchFolderDataProvider
  implements IBausteinSearchFolderDataProvider {

  private final ModelSearchTreeFactoryBase mFactory;
  private FolderName mTreeBase;

  /**
   * Creates a provider for search tree folders.
   *
   * @param factory the factory for building the tree root
   * @param base the source for resolving the tree project and tree base folder.
   */
  public BausteinSearchFolderDataProvider(ModelSearchTreeFactoryBase factory,
    FolderName base) {
    mFactory = factory;
    mTreeBase = base;
  }

  /**
   * Builds the search tree root using the given factory.
   */
  public AbstractSearchTreeFolderBase buildTree() {
    AbstractSearchTreeFolderBase root = null;
    try {
      // Only the project name of the base is used here. An IOException is reported and null is
      // returned, so callers must handle a null root.
      root = mFactory.loadSearchTreeRoot(mTreeBase.getProjectName());
    } catch (IOException ex) {
      Debug.reportException("Error building model search tree", ex);
    }
    return root;
  }

  /**
   * Returns the configured tree project name.
   *
   * @see IBausteinSearchFolderDataProvider
   */
  public String getFolderTreeProject() {
    FolderName name = mFactory.getSearchTreeProject(mTreeBase);
    // A missing tree project yields the empty string, never null.
    return (name == null) ? "" : name.getName();
  }
}
