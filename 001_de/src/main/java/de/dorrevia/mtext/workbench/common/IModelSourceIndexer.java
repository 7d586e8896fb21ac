package de.dorrevia.mtext.workbench.common;

import de.dorrevia.mtext.workbench.common.syntax.UsesData;

import java.io.IOException;
import java.util.List;

import org.eclipse.core.resources.IFile;

/**
 * Each query takes a handle from openSearch, and the handle must be released with closeSearch; a
 * closed handle cannot be reused. Unlike the dependents and uses queries, getModelReferences may
 * return null when the document is not indexed, so callers must check its result before iterating.
 */
public interface IModelSourceIndexer {
  /**
   * Returns a list of the MText model files that are dependents from the MText model file <code>mtextFile</code>.
   * 
   * @param searchEngine The search handle to the search engine
   * @param mtextFile The MText model file for which the dependents should be returned
   * @return A list of the dependent MText model files
   */
  public List<IFile> getModelDependents(SourceIndexHandle searchEngine, IFile mtextFile);

  /**
   * Returns a list of the MText model files that are dependents from the model with the public name <code>modelPublicName</code>.
   * 
   * @param searchEngine The search handle to the search engine
   * @param modelPublicName The public name of the model for which the dependents should be returned
   * @param onlyProcessables <code>true</code> if only those model files should be returned which instances are processable <code>MTextModel</code> instances, otherwise
   *          <code>false</code>
   * @return A list of the dependent MText model files
   */
  public List<IFile> getModelDependents(SourceIndexHandle searchEngine, String modelPublicName, boolean onlyProcessables);

  /**
   * Returns a list of the MText model files that are used by the MText model file <code>mtextFile</code>.
   * 
   * @param searchEngine The search handle to the search engine
   * @param mtextFile The MText model file for which the references should be returned
   * @return A list of the model files that are references by the given MText file or <code>null</code> if the document is not indexed
   */
  public List<IFile> getModelReferences(SourceIndexHandle searchEngine, IFile mtextFile);

  /**
   * Returns the model uses meta data of the MText file <code>mtextFile</code>
   * 
   * @param searchEngine The search handle of the search engine
   * @param mtextFile The model file whose uses meta data should be returned
   * @return The model uses meta data of the model file
   */
  public List<UsesData> getUses(SourceIndexHandle searchEngine, IFile mtextFile);

  /**
   * Creates and returns a new search engine handle that is used for search work with the engine.
   * 
   * @return The handle that can be used for search work
   */
  public SourceIndexHandle openSearch() throws IOException;

  /**
   * This method releases all necessary objects of the search handle. After the search handle is closed, the handle cannot be used for further
   * operations.
   * 
   * @param handle The handle that should be closed
   */
  public void closeSearch(SourceIndexHandle handle);
}
