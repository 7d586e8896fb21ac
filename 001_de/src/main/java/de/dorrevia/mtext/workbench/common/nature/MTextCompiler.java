package de.dorrevia.mtext.workbench.common.nature;

import de.dorrevia.mtext.workbench.common.SourceIndexHandle;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Per-file compiler contract: find the files that depend on a change, compile single files, and
 * end a compilation with finish.
 */
public interface MTextCompiler
{
  public static enum ChangeType
  {
    /**
     * AFFECTION marks a file that is rebuilt only because a file it depends on changed.
     * MTextModelManager gives this type to files found through getAffectedResources.
     */
    CHANGED, ADDED, AFFECTION, REMOVED
  }

  /**
   * Computes the resources affected by a change of the given file.
   *
   * @param searchHandle the handle for searching in the source index.
   * @param file the changed file.
   * @param monitor may monitor long running operations.
   * @param changeType the change type of the file.
   * @return the affected resources which must be compiled.
   * @throws CoreException
   */
  IFile[] getAffectedResources(SourceIndexHandle searchHandle, IFile file,
      IProgressMonitor monitor, ChangeType changeType) throws CoreException;

  /**
   * 
   * @param file the file to parse
   * @param monitor
   * @param changeType the change type of the file to compile.
   * @throws CoreException
   */
  void compile(IFile file, IProgressMonitor monitor, ChangeType changeType)
      throws CoreException;

  /**
   * Finishes the compilation.
   */
  void finish();
}
