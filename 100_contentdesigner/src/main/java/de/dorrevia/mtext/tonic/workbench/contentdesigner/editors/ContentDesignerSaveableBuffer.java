/*
 * Wraps one Eclipse text file buffer as the saveable unit of the content designer. Its dirty state
 * combines the buffer's own flag with SaveListener objects that report further unsaved state, and
 * those listeners are notified after each commit. A reference count, raised by connect and lowered
 * by disconnect, tells whether one source or several use the buffer. Equality and hash code come
 * only from the wrapped buffer. Saving commits the buffer between error-marker start and finish
 * calls for the active designer's file, then notifies the listeners and the connected editors.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.workbench.common.compiler.TonicErrorMarkerManager;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.TextFileBufferManager;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.ISaveablesLifecycleListener;
import org.eclipse.ui.ISaveablesSource;

public class ContentDesignerSaveableBuffer implements IAdaptable
  {

  public static interface SaveListener
    {

    /**
     * inspect, if the content designer needs to be saved.
     *
     * @return true, if the content designer needs to be saved
     */
    boolean needSave();

    /**
     * called, if the content of the content designer is saved.
     */
    void onSave(IProgressMonitor pMonitor);

    }

  private final ITextFileBuffer mBuffer;
  private final DocumentName mDocumentName;
  /**
   * Number of connect calls minus disconnect calls, starting at 0; isShared and isConnected read
   * it.
   */
  private int mReferenceCount;
  /**
   * A LinkedHashSet keeps listeners in insertion order and drops duplicates; add and remove lock
   * on the set itself.
   */
  private Set<SaveListener> mSaveListeners;

  public ContentDesignerSaveableBuffer(ITextFileBuffer pBuffer)
    {
    mReferenceCount = 0;
    mBuffer = pBuffer;
    // The document name is worked out once from the buffer location at construction, with false
    // passed as the second argument to toMTextPath.
    mDocumentName = DocumentName.fromPath(PathUtil.toMTextPath(pBuffer.getLocation(), false));
    mSaveListeners = new LinkedHashSet<>();
    }

  /**
   * The buffer's own dirty flag is checked first; listeners are then asked in insertion order, and
   * the first one that answers true ends the search.
   */
  public boolean isDirty()
    {
    if (mBuffer.isDirty())
      return true;
    for (SaveListener saveListener : mSaveListeners)
      if (saveListener.needSave())
        return true;
    return false;
    }

  /**
   * Tooltip and name both return the document name's name.
   */
  public String getToolTipText()
    {
    return mDocumentName.getName();
    }

  public String getName()
    {
    return mDocumentName.getName();
    }

  @Override
  public int hashCode()
    {
    return mBuffer.hashCode();
    }

  /**
   * Equality depends only on the wrapped buffer, which keeps it consistent with hashCode.
   */
  @Override
  public boolean equals(Object pObject)
    {
    if (this == pObject)
      return true;
    if (pObject == null)
      return false;
    if (getClass() != pObject.getClass())
      return false;
    ContentDesignerSaveableBuffer other = (ContentDesignerSaveableBuffer)pObject;
    if (mBuffer == null)
      {
      if (other.mBuffer != null)
        return false;
      }
    else if (!mBuffer.equals(other.mBuffer))
      return false;
    return true;
    }

  public void doSave(IProgressMonitor pMonitor) throws CoreException
    {
    ContentDesignerSaveableManager contentDesignerSaveableManager = ContentDesignerSaveableManager.INSTANCE;
    ContentDesigner activeContentDesigner = contentDesignerSaveableManager.getActiveContentDesigner();
    IFile activeFile = null;
    if (activeContentDesigner != null)
      {
      activeFile = activeContentDesigner.getCurrentFile();
      // Registers this document name with the active designer before the commit starts.
      activeContentDesigner.addPendingFileBufferChange(mDocumentName);
      }
    try
      {
      // The finally block below calls saveFinished even when the commit throws, but only when a
      // designer was active; with no designer, saveStarted receives a null file.
      TonicErrorMarkerManager.INSTANCE.saveStarted(activeFile);
      // Commits the buffer contents to its file; true is the overwrite flag.
      mBuffer.commit(pMonitor, true);
      }
    finally
      {
      if (activeContentDesigner != null)
        {
        TonicErrorMarkerManager.INSTANCE.saveFinished(activeFile);
        }
      }
    // Listeners run only after a successful commit; if commit throws, they and the later
    // notifications are skipped.
    for (SaveListener saveListener : mSaveListeners)
      {
      saveListener.onSave(pMonitor);
      }

    if (activeContentDesigner != null)
      {
      activeContentDesigner.fireDirtyPropertyChange();
      }
    // getAdapter(IFile.class) resolves the workspace file from the buffer location before the
    // connected editors are told.
    TextFileBufferManager.getInstance().nofifyConnectedEditorsOfChange(getAdapter(IFile.class));
    }

  /**
   * Only the reference count changes here.
   */
  void connect(ISaveablesSource pSource, ISaveablesLifecycleListener pLifecycleListener, boolean pCanHandleLifecycleEvent)
    {
    mReferenceCount++;
    }

  void disconnect(ISaveablesSource pSource, ISaveablesLifecycleListener pLifecycleListener, boolean pCanHandleLifecycleEvent)
    {
    mReferenceCount--;
    }

  /**
   * determines, if this buffer is connected more than once.
   * 
   * @return {@code true}, if this buffer is connected more than once
   */
  public boolean isShared()
    {
    // Two or more connections count as shared; one does not.
    if (mReferenceCount > 1)
      return true;
    return false;
    }

  /**
   * determines, if this buffer is connected at all.
   * 
   * @return {@code true}, if this buffer has at least one connection
   */
  public boolean isConnected()
    {
    if (mReferenceCount > 0)
      return true;
    return false;
    }

  public void addSaveListener(SaveListener pSaveListener)
    {
    synchronized (mSaveListeners)
      {
      mSaveListeners.add(pSaveListener);
      }
    }

  public boolean removeSaveListener(SaveListener pSaveListener)
    {
    synchronized (mSaveListeners)
      {
      return mSaveListeners.remove(pSaveListener);
      }
    }

  public DocumentName getDocumentName()
    {
    return mDocumentName;
    }

  /**
   * Five adapter types are answered, all from the wrapped buffer or the stored name; any other
   * type yields null. IPath gives the raw buffer location, and IFile maps that location to a
   * workspace file.
   */
  @Override
  @SuppressWarnings("unchecked")
  public <T> T getAdapter(Class<T> pAdapter)
    {
    if (ITextFileBuffer.class.equals(pAdapter))
      return (T)mBuffer;
    if (IDocument.class.equals(pAdapter))
      return (T)mBuffer.getDocument();
    if (DocumentName.class.equals(pAdapter))
      return (T)mDocumentName;
    if (IPath.class.equals(pAdapter))
      {
      IPath location = mBuffer.getLocation();
      return (T)location;
      }
    if (IFile.class.equals(pAdapter))
      {
      IPath location = mBuffer.getLocation();
      IFile file = WorkspaceResourceUtils.getFile(location);
      return (T)file;
      }
    return null;
    }

  @Override
  public String toString()
    {
    return "Buffer(" + mBuffer.getLocation() + ")";
    }

  public IPath getLocation()
    {
    return mBuffer.getLocation();
    }

  }
