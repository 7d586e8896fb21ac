/*
 * Exposes a default style collection's document name and workspace file as an IReferenceObject. It
 * hands buffer, dirty state and saveable to a ReferencedObjectManager that is built for the file
 * in the constructor.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.style;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.IReferenceObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.ReferencedObjectManager;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;

import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.resources.IFile;
import org.eclipse.ui.Saveable;

public class DefaultStyleCollectionObject
  implements IReferenceObject
{
  private DocumentName mDocumentName;
  private ReferencedObjectManager mRefObjectManager;
  private IFile mFile;

  public DefaultStyleCollectionObject(DocumentName documentName, IFile file, ContentDesigner editor)
  {
    this.mDocumentName = documentName;
    this.mFile = file;
    // mFile must already be assigned here, because getReferencedFile reads it to build the
    // manager.
    this.mRefObjectManager = new ReferencedObjectManager(editor, getClass(), getReferencedFile(), null);
  }

  public ITextFileBuffer getReferencedFileBuffer()
  {
    return this.mRefObjectManager.getBuffer();
  }

  public Part getReferencedRootElement()
  {
    // No root Part is exposed for this kind of reference; callers always receive null.
    return null;
  }

  public DocumentName getReferencedDocumentName() {
    return this.mDocumentName;
  }

  public IFile getReferencedFile() {
    return this.mFile;
  }

  public boolean isDirty() {
    return this.mRefObjectManager.isDirty();
  }

  public Saveable getSaveable() {
    return this.mRefObjectManager.getSaveable();
  }

  public void openReferencedResource()
  {
    IFile file = getReferencedFile();
    // Without a file, nothing is opened.
    if (file != null)
      WorkspaceResourceUtils.openFileInDefaultEditor(file);
  }
}
