package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.docstore.model.project.AbstractSearchTreeFolderBase;
import de.dorrevia.mtext.editor.model.IBausteinSearchFolderDataProvider;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;

/**
 * Tree representation of the model search folder hierarchy.
 *
 * <p>To create an instance build() has to be used.
 *
 *
 */
public class BausteinSearchFolderTree {

  private AbstractSearchTreeFolderBase mBausteinSearchFolderRoot;

  /**
   * Constructs a model search folder tree with the given root.
   *
   * @param bausteinSearchFolderRoot the search folder tree root
   */
  public BausteinSearchFolderTree(
      AbstractSearchTreeFolderBase bausteinSearchFolderRoot) {
  
    mBausteinSearchFolderRoot = bausteinSearchFolderRoot;
  }

  /**
   * Returns the search folder tree root.
   */
  public AbstractSearchTreeFolderBase getBausteinSearchFolderRoot() {
    return mBausteinSearchFolderRoot;
  }

  /**
   * Builds a search tree using the given data provider.
   *
   * <p>If rootPath is not null it will be used to construct a virtual root
   * for the returned tree.
   *
   * <p>The given provider is responsible for selecting the correct project
   * used as source of this folder tree and of selecting the root folder for
   * the tree base.
   *
   *
   * @param dataProvider the object providing specific information to build the
   *                     tree
   * @param rootPath optional list of search folder names to use as virtual root
   *                 folders.
   */
  public static BausteinSearchFolderTree build(IBausteinSearchFolderDataProvider dataProvider,
    String[] rootPath) throws OperationFailedException {
    AbstractSearchTreeFolderBase root = dataProvider.buildTree();
    // With no path, an empty path or a null root, the loaded root is used unchanged, and it may
    // itself be null.
    if (rootPath != null && rootPath.length > 0 && root != null) {
      // A leading element equal to the root name is skipped, so for root A both ["A","B"] and
      // ["B"] descend to B.
      int firstIndex = (rootPath[0].equals(root.getName()) ? 1 : 0);
      for (int i = firstIndex; i < rootPath.length; i++) {
        AbstractSearchTreeFolderBase tmp;
        try {
          tmp = root.getSubFolder(rootPath[i]);
        } catch (IOException ex) {
          Debug.reportException("Error reading model search tree", ex);
          // On a read error or a missing folder the descent stops, and the tree is rooted at the
          // deepest folder found so far rather than the requested one.
          break;
        }
        if (tmp == null) {
          Debug.message(
            MessageFormat.format("Model search folder \"{0}\" "
                                 + "not found in \"{1}\", requested path was"
                                 + " \"{2}\"",
                                 rootPath[i], root.getName(),
                                 Arrays.toString(rootPath)),
            3);
          break;
        }
        root = tmp;
      }
    }

    return new BausteinSearchFolderTree(root);
  }
}
