/*
 * Adds what the search tree actions need to the common editor callbacks: translation keys, the
 * document name and its connected translations, and the editor input. It also adds full-tree file
 * mapping, plain file names and setting a selection from a string.
 */
package de.dorrevia.mtext.workbench.searchtree.editor;

import de.dorrevia.mtext.resource.DocumentName;

import java.util.List;
import java.util.Locale;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.IEditorInput;

public interface ISearchTreeEditorOperations extends ICommonTreeEditorOperationsExtension
{
  public String getFreeTranslationResourceKey();

  /**
   * The folder actions use this both to validate names and to list available translations.
   */
  public DocumentName getDocumentName();

  public List<Locale> getConnectedTranslations(DocumentName docName) throws CoreException;

  public IEditorInput getEditorInput();

  public boolean isFullTreeFile(IFile file);

  public IFile getFullTreeFile(IFile file);

  public String getPureFileName(IFile file);

  public void setSelection(String selection);

}
