/*
 * Ties the XML multi-page editor to a shared text file buffer and a ContentDesignerSaveable, so
 * dirty state and saving go through the saveable rather than the editor's own pages. init builds
 * the document and buffer listeners, but connectFileBuffer only acts once createPages has set
 * mPagesCreated. Connecting to the buffer manager, listening to the document and registering the
 * saveable with ContentDesignerSaveableManager happen together in connectFileBuffer and are undone
 * together in disconnectFileBuffer. An input change disconnects from the old file and reconnects
 * to the new one. The editor also listens to part events on its own page to tell the saveable
 * manager when it opens and closes.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.TextFileBufferManager;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.util.EclipseUtils;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.IFileBuffer;
import org.eclipse.core.filebuffers.IFileBufferListener;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.filebuffers.ITextFileBufferManager;
import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.ISaveablesLifecycleListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.Saveable;
import org.eclipse.wst.xml.ui.internal.tabletree.XMLMultiPageEditorPart;

/**
 * An editor implemented in a Multi-Page textdesigner style. Support
 * of @ISaveablesLifecycleListener.
 */
public class XMLSaveableAwareEditor extends XMLMultiPageEditorPart implements IPartListener,
      IContentDesignerSaveablesSource
{

   /** The file buffer */
   private ITextFileBuffer mBuffer;

   /** The file that is associated with <code>mBuffer</code> */
   private IFile mBufferFile;

   /** The file buffer listener */
   private IFileBufferListener mFileBufferListener;

   /**
    * Saveable obtained from ContentDesignerSaveableManager; it is null while no buffer is
    * connected, and isDirty and getSaveables then report nothing to save.
    */
   private ContentDesignerSaveable mSaveable;

   /**
    * Passed unchanged to both connectSaveable and disconnectSaveable.
    */
   private ContentDesignerSaveableBuffer.SaveListener mSaveListener;

   /**
    * Turns every edit of the buffer's document into a PROP_DIRTY event.
    */
   private IDocumentListener mDocumentListener;

   /**
    * Flag used to keep track of whether the editor pages have been
    * created.
    */
   boolean mPagesCreated;

   @Override
   public void init(IEditorSite site, IEditorInput input) throws PartInitException
   {
      // Initialize super.
      super.init(site, input);

      // After each edit the workbench is told to query isDirty again, and isDirty asks the
      // saveable.
      mDocumentListener = new IDocumentListener()
      {
         public void documentAboutToBeChanged(DocumentEvent event)
         {
         }

         public void documentChanged(DocumentEvent event)
         {
            XMLSaveableAwareEditor.this.fireDirtyPropertyChange();
         }
      };

      // Registered with the global text file buffer manager, which reports events for all buffers;
      // only deletion is acted on here.
      mFileBufferListener = new IFileBufferListener()
      {

         public void bufferCreated(IFileBuffer buffer)
         {
         }

         public void bufferDisposed(IFileBuffer buffer)
         {
         }

         public void bufferContentAboutToBeReplaced(IFileBuffer buffer)
         {
         }

         public void bufferContentReplaced(IFileBuffer buffer)
         {
         }

         public void stateChanging(IFileBuffer buffer)
         {
         }

         public void dirtyStateChanged(IFileBuffer buffer, boolean isDirty)
         {
         }

         public void stateValidationChanged(IFileBuffer buffer, boolean isStateValidated)
         {
         }

         public void underlyingFileMoved(IFileBuffer buffer, IPath path)
         {
         }

         public void underlyingFileDeleted(IFileBuffer buffer)
         {
            // Events for other files' buffers are ignored.
            if (buffer == mBuffer)
            {
               // The editor is closed before the deleted file's buffer is released through the
               // plugin's TextFileBufferManager.
               EclipseUtils.closeEditor(XMLSaveableAwareEditor.this, true);
               TextFileBufferManager.getInstance().disconnectDeletedFileBuffer(buffer,
                     XMLSaveableAwareEditor.this, this.getClass());
            }
         }

         public void stateChangeFailed(IFileBuffer buffer)
         {
         }
      };

      // Returns early here unless createPages has already run, because the connection needs
      // mPagesCreated.
      connectFileBuffer();
   }

   /*
    * @see org.eclipse.ui.IEditorPart#isDirty()
    */
   @Override
   public boolean isDirty()
   {
      // Without a connected saveable, for example when the input is not a workspace file, the
      // editor never reports itself dirty.
      ContentDesignerSaveable saveable = getSaveable();
      if (saveable != null && saveable.isDirty())
      {
         return true;
      }
      return false;
   }

   public boolean isSaveOnCloseNeeded()
   {
      return isDirty();
   }

   public void doSave(IProgressMonitor monitor)
   {
      ContentDesignerSaveable saveable = getSaveable();
      try
      {
         saveable.doSave(monitor);
      }
      catch (CoreException e)
      {
         // CoreException is wrapped unchecked because doSave cannot declare it.
         throw new RuntimeException(e);
      }
   }

   private IFile getFile()
   {
      // Inputs that do not adapt to an IFile yield null, and then no buffer or saveable is
      // connected.
      Object adapter = getAdapter(IResource.class);
      if (adapter instanceof IFile)
      {
         return (IFile) adapter;
      }
      return null;
   }

   private ContentDesignerSaveable getSaveable()
   {
      return mSaveable;
   }

   public Saveable[] getSaveables()
   {
      ContentDesignerSaveable saveable = getSaveable();
      if (saveable != null)
      {
         // The editor contributes at most one saveable, the one for its connected buffer.
         return new Saveable[] { saveable };
      }

      return new Saveable[0];
   }

   @Override
   public Saveable[] getActiveSaveables()
   {
      return getSaveables();
   }

   @Override
   public void dispose()
   {
      // The buffer and saveable are released first, while mBufferFile still names the connected
      // file; the part listener is removed before super.dispose while the editor site is still
      // reachable.
      disconnectFileBuffer();
      ContentDesignerSaveableManager.INSTANCE.partClosing(this);
      removePartListener();
      super.dispose();
   }

   @Override
   protected void setInputWithNotify(IEditorInput input)
   {
      doSetInput(input, true);
   }

   @Override
   protected void setInput(IEditorInput input)
   {
      doSetInput(input, false);
   }

   private void doSetInput(IEditorInput input, boolean withNotify)
   {
      // Setting the same input again keeps the existing connection.
      IEditorInput previousInput = getEditorInput();
      if (previousInput != null && previousInput.equals(input))
         return;

      // Disconnecting must happen before the superclass switches input; disconnectFileBuffer works
      // from mBufferFile, so it still releases the old file's path.
      if (mPagesCreated)
         disconnectFileBuffer();

      if (withNotify)
         super.setInputWithNotify(input);
      else
         super.setInput(input);

      // Reconnects to the file behind the new input, now reported by getFile.
      if (mPagesCreated)
         connectFileBuffer();
   }

   /*
    * @see org.eclipse.ui.part.MultiPageEditorPart#createPages
    */
   @Override
   protected void createPages()
   {
      super.createPages();
      // The flag is set only after the pages exist, which unblocks connectFileBuffer.
      mPagesCreated = true;
      connectFileBuffer();
   }

   /**
    * Connect the implicitly set file buffer.
    */
   private void connectFileBuffer()
   {
      IFile file = getFile();
      connectFileBuffer(file);
   }

   /**
    * Connect a file buffer for the newly set file, but only if the
    * pages have been created.
    * 
    * @param file
    *           the file in use for this editor
    */
   private void connectFileBuffer(IFile file)
   {
      // No workspace file means nothing to connect.
      if (file == null)
         return;

      if (!mPagesCreated)
         return;

      // While a buffer is connected this does nothing, so switching files needs
      // disconnectFileBuffer first.
      if (mBuffer == null)
      {
         ITextFileBufferManager manager = FileBuffers.getTextFileBufferManager();
         // The listener is added before connect, so deletion events for this buffer are seen from
         // the start.
         manager.addFileBufferListener(mFileBufferListener);
         IPath path = file.getFullPath();
         try
         {
            // Each connect is counted by the buffer manager and is balanced by the disconnect in
            // disconnectFileBuffer.
            manager.connect(path, LocationKind.IFILE, null);
         }
         catch (CoreException e)
         {
            // On failure only a log entry is written; the lookup below may then return null and no
            // saveable is created.
            CommonPlugin.logError(getClass(), "Error connecting file buffer: " + path.toString(), e);
         }
         mBuffer = manager.getTextFileBuffer(FileBuffers.normalizeLocation(path), LocationKind.IFILE);

         if (mBuffer != null)
         {
            mBufferFile = file;
            mBuffer.getDocument().addDocumentListener(mDocumentListener);

            ISaveablesLifecycleListener lifecycleListener = ContentDesignerSaveableManager
                  .getLifecycleListener(this);
            mSaveable = ContentDesignerSaveableManager.INSTANCE.connectSaveable(mBuffer, this,
                  lifecycleListener, mSaveListener);
         }
      }
   }

   /**
    * Disconnect the connected file buffer.
    */
   private void disconnectFileBuffer()
   {
      // The saveable is unregistered while mBufferFile still identifies the file it was registered
      // for.
      if (mSaveable != null)
      {
         ISaveablesLifecycleListener lifecycleListener = ContentDesignerSaveableManager
               .getLifecycleListener(this);
         ContentDesignerSaveableManager.INSTANCE.disconnectSaveable(mBufferFile, this,
               lifecycleListener, mSaveListener);
         mSaveable = null;
      }

      if (mBuffer != null)
      {
         IDocument document = mBuffer.getDocument();
         if (document != null)
         {
            document.removeDocumentListener(mDocumentListener);
         }

         // Unsaved changes are thrown away only when no other client holds the buffer, so edits
         // seen through other connections survive.
         if (mBuffer.isDirty() && !mBuffer.isShared())
         {
            try
            {
               mBuffer.revert(null);
            }
            catch (CoreException e)
            {
               CommonPlugin.logError(this.getClass(), "Error reverting file buffer.", e);
            }
         }
         if (mBuffer.isSynchronizationContextRequested())
         {
            mBuffer.releaseSynchronizationContext();
         }
         ITextFileBufferManager manager = FileBuffers.getTextFileBufferManager();
         manager.removeFileBufferListener(mFileBufferListener);
         // Uses the file recorded at connect time, not the current input.
         IPath path = mBufferFile.getFullPath();
         try
         {
            manager.disconnect(path, LocationKind.IFILE, null);
         }
         catch (CoreException e)
         {
            CommonPlugin.logError(getClass(), "Error disconnecting file buffer: " + path.toString(),
                  e);
         }

         // Clearing both fields lets a later connectFileBuffer connect again.
         mBuffer = null;
         mBufferFile = null;
      }
   }

   public void partActivated(IWorkbenchPart part)
   {
   }

   public void partDeactivated(IWorkbenchPart part)
   {
   }

   public void partOpened(IWorkbenchPart part)
   {
      // The page reports events for all its parts; only this editor's own events are forwarded.
      if (this == part)
      {
         ContentDesignerSaveableManager.INSTANCE.partOpened(this);
      }
   }

   public void partClosed(IWorkbenchPart part)
   {
      if (this == part)
      {
         // partClosing is reached from here and also from dispose.
         ContentDesignerSaveableManager.INSTANCE.partClosing(this);
      }
   }

   public void partBroughtToTop(IWorkbenchPart part)
   {
   }

   /**
    * Remove the part listener from the page in which the editor is
    * contained.
    */
   private void removePartListener()
   {
      IEditorSite editorSite = this.getEditorSite();
      if (editorSite != null)
      {
         IWorkbenchPage page = editorSite.getPage();
         if (page != null)
         {
            page.removePartListener(this);
         }
      }
   }

   /**
    * Retrieve the workbench page of the editor site and add a part
    * listener.
    */
   private void addPartListener()
   {
      IEditorSite editorSite = this.getEditorSite();
      if (editorSite != null)
      {
         IWorkbenchPage page = editorSite.getPage();
         if (page != null)
         {
            page.addPartListener(this);
         }
      }
   }

   /*
    * @see org.eclipse.ui.part.WorkbenchPart#setSite(org.eclipse.ui.IWorkbenchPartSite)
    */
   @Override
   protected void setSite(IWorkbenchPartSite site)
   {
      // The listener moves from the old site's page to the new one; removing it first keeps it
      // from being registered twice on the same page.
      removePartListener();
      super.setSite(site);
      addPartListener();
   }

   /**
    * Notify listeners that the dirty state has changed.
    */
   public void fireDirtyPropertyChange()
   {
      // Public so the document listener and other callers can make the workbench re-read isDirty.
      firePropertyChange(IEditorPart.PROP_DIRTY);
   }

}
