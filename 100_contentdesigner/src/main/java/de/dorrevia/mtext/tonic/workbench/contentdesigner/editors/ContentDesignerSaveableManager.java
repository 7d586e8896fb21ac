/*
 * Keeps a single registry of content designer saveables in two layers: one buffer wrapper per file
 * location, shared by all sources, and one saveable per source and location. connectSaveable
 * creates or reuses both layers and connects the saveable. disconnectSaveable and
 * disconnectAllSaveables reverse this and prune entries that are no longer connected. Whether
 * lifecycle events can be handled depends on whether the source was registered through partOpened
 * and not yet removed by partClosing. The manager also holds the active content designer, which
 * the buffer's doSave reads.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISaveablesLifecycleListener;
import org.eclipse.ui.ISaveablesSource;

public class ContentDesignerSaveableManager
  {

  public static final ContentDesignerSaveableManager INSTANCE = new ContentDesignerSaveableManager();

  /**
   * One wrapper per location, so every source that saves the same file uses the same buffer,
   * listeners and reference count.
   */
  private Map<IPath, ContentDesignerSaveableBuffer> mSaveables;
  /**
   * Per-source maps from location to that source's saveable; guarded by synchronizing on this map.
   */
  private Map<ISaveablesSource, Map<IPath, ContentDesignerSaveable>> mSourceSaveables;
  /**
   * Sources between partOpened and partClosing; membership decides the lifecycle flag passed on
   * connect and disconnect.
   */
  private Set<IContentDesignerSaveablesSource> mOpenedContentDesigners;
  private ContentDesigner mActiveContentDesigner;

  public ContentDesignerSaveableManager()
    {
    mSaveables = new HashMap<>();
    mSourceSaveables = new HashMap<>();
    mOpenedContentDesigners = new HashSet<>();
    }

  /**
   * Normalizes the file's workspace full path. disconnectSaveable and getSaveable use this as the
   * map key, while connectSaveable keys by pBuffer.getLocation(), so lookups match only when both
   * give the same path.
   */
  public IPath getFileLocation(IFile pFile)
    {
    IPath path = pFile.getFullPath();
    IPath normalizeLocation = FileBuffers.normalizeLocation(path);
    return normalizeLocation;
    }

  /**
   * @return The content designer saveable. Is never <code>null</code>.
   */
  public ContentDesignerSaveable connectSaveable(ITextFileBuffer pBuffer, ISaveablesSource pSource, ISaveablesLifecycleListener pLifecycleListener,
          ContentDesignerSaveableBuffer.SaveListener pSaveListener)
    {
    // The whole lookup-or-create runs under the same lock the disconnect methods take, so the two
    // layers change together.
    synchronized (mSourceSaveables)
      {
      Map<IPath, ContentDesignerSaveable> saveables = mSourceSaveables.get(pSource);
      if (saveables == null)
        {
        saveables = new HashMap<>();
        mSourceSaveables.put(pSource, saveables);
        }

      IPath location = pBuffer.getLocation();
      ContentDesignerSaveable saveable = saveables.get(location);
      // Example: source A connects file X, creating a new wrapper and saveable. Source B then
      // connects X, reusing that wrapper with a new saveable for B. A connecting X again reuses
      // its existing saveable.
      if (saveable == null)
        {
        ContentDesignerSaveableBuffer fileBuffer = mSaveables.get(location);
        if (fileBuffer == null)
          {
          fileBuffer = new ContentDesignerSaveableBuffer(pBuffer);
          mSaveables.put(location, fileBuffer);
          }
        saveable = new ContentDesignerSaveable(fileBuffer, pSource);
        saveables.put(location, saveable);
        }
      boolean canHandleLifecycleEvent = canHandleLifecycleEvent(pSource);
      // Connect is called on every call, including reuse, so a saveable is connected once per
      // connectSaveable call.
      saveable.connect(pLifecycleListener, canHandleLifecycleEvent);
      // A null listener is accepted and simply not registered.
      if (pSaveListener != null)
        saveable.addSaveListener(pSaveListener);
      return saveable;
      }
    }

  private boolean canHandleLifecycleEvent(ISaveablesSource pSource)
    {
    synchronized (mOpenedContentDesigners)
      {
      return mOpenedContentDesigners.contains(pSource);
      }
    }

  public void disconnectSaveable(IFile pFile, ISaveablesSource pSource, ISaveablesLifecycleListener pLifecycleListener,
          ContentDesignerSaveableBuffer.SaveListener... pSaveListeners)
    {
    synchronized (mSourceSaveables)
      {
      Map<IPath, ContentDesignerSaveable> saveables = mSourceSaveables.get(pSource);
      // An unknown source or location leaves everything unchanged.
      if (saveables != null)
        {
        IPath location = getFileLocation(pFile);
        ContentDesignerSaveable saveable = saveables.get(location);
        if (saveable != null)
          {
          boolean canHandleLifecycleEvent = canHandleLifecycleEvent(pSource);
          saveable.disconnect(pLifecycleListener, canHandleLifecycleEvent);
          boolean connected = saveable.isConnected();
          // The saveable leaves its source's map only once it reports no connection; an empty
          // per-source map is then dropped.
          if (!connected)
            {
            saveables.remove(location);
            }
          if (saveables.isEmpty())
            {
            mSourceSaveables.remove(pSource);
            }

          ContentDesignerSaveableBuffer fileBuffer = saveable.getBuffer();
          // Given listeners are removed from the shared wrapper, and null entries are skipped.
          for (ContentDesignerSaveableBuffer.SaveListener saveListener : pSaveListeners)
            {
            if (saveListener != null)
              fileBuffer.removeSaveListener(saveListener);
            }
          // The shared wrapper is dropped only when the buffer itself reports no connection, so
          // other sources that still use the file keep it.
          connected = fileBuffer.isConnected();
          if (!connected)
            {
            mSaveables.remove(location);
            }
          }
        }
      }
    }

  /**
   * Reads the saveables lifecycle listener service from the editor's site.
   */
  public static ISaveablesLifecycleListener getLifecycleListener(IEditorPart pEditorPart)
    {
    return (ISaveablesLifecycleListener)pEditorPart.getSite().getService(ISaveablesLifecycleListener.class);
    }

  /**
   * Disconnects each of the source's saveables once, so a saveable connected twice stays
   * registered after one pass.
   */
  public void disconnectAllSaveables(ISaveablesSource pSource, ISaveablesLifecycleListener pLifecycleListener,
          ContentDesignerSaveableBuffer.SaveListener pSaveListener)
    {
    synchronized (mSourceSaveables)
      {
      Map<IPath, ContentDesignerSaveable> saveables = mSourceSaveables.get(pSource);
      if (saveables != null)
        {
        // iterate over a copy, entries are removed from the map inside the loop
        Collection<ContentDesignerSaveable> values = new ArrayList<>(saveables.values());
        for (ContentDesignerSaveable saveable : values)
          {
          if (saveable != null)
            {
            IPath location = saveable.getBuffer().getLocation();
            boolean canHandleLifecycleEvent = canHandleLifecycleEvent(pSource);
            saveable.disconnect(pLifecycleListener, canHandleLifecycleEvent);
            boolean connected = saveable.isConnected();
            if (!connected)
              {
              saveables.remove(location);
              }
            if (saveables.isEmpty())
              {
              mSourceSaveables.remove(pSource);
              }

            ContentDesignerSaveableBuffer fileBuffer = saveable.getBuffer();
            if (pSaveListener != null)
              fileBuffer.removeSaveListener(pSaveListener);
            connected = fileBuffer.isConnected();
            if (!connected)
              {
              mSaveables.remove(location);
              }
            }
          }
        }
      }
    }

  public ContentDesigner getActiveContentDesigner()
    {
    return mActiveContentDesigner;
    }

  public void setActiveContentDesigner(ContentDesigner pActiveContentDesigner)
    {
    mActiveContentDesigner = pActiveContentDesigner;
    }

  /**
   * After this call, connects and disconnects for this part pass true as the lifecycle flag.
   */
  public void partOpened(IContentDesignerSaveablesSource pPart)
    {
    synchronized (mOpenedContentDesigners)
      {
      if (!mOpenedContentDesigners.contains(pPart))
        mOpenedContentDesigners.add(pPart);
      }
    }

  public void partClosing(IContentDesignerSaveablesSource pPart)
    {
    synchronized (mOpenedContentDesigners)
      {
      mOpenedContentDesigners.remove(pPart);
      }
    }

  /**
   * Returns null for a null file, a source with no saveables, or a location that source never
   * connected.
   */
  public ContentDesignerSaveable getSaveable(IFile pFile, ISaveablesSource pSource)
    {
    if (pFile != null)
      {
      Map<IPath, ContentDesignerSaveable> saveables = mSourceSaveables.get(pSource);
      if (saveables == null)
        return null;

      IPath location = getFileLocation(pFile);
      ContentDesignerSaveable saveable = saveables.get(location);
      if (saveable != null)
        return saveable;
      }
    return null;
    }

  /**
   * Returns a copy, so callers cannot change the registry; a missing or empty map yields the
   * immutable empty list.
   */
  public List<ContentDesignerSaveable> getAllSaveables(ContentDesigner pContentDesigner)
    {
    Map<IPath, ContentDesignerSaveable> saveables = mSourceSaveables.get(pContentDesigner);
    if (saveables == null || saveables.isEmpty())
      return Collections.emptyList();

    return new ArrayList<>(saveables.values());
    }

  }
