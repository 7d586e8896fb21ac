/*
 * Keeps one shared record per workspace file of the Eclipse text file buffer and of the multi-page
 * editors registered on it, so several editors can work on one buffer. Editors attach through
 * connectBuffer: the first attach for a file connects the platform buffer and creates the record,
 * and each later attach connects again and registers that editor's listeners and saveable.
 * disconnectFileBuffer undoes one attach and drops the record once its editor set is empty, so
 * each connect for an editor must be matched by one disconnect for the same editor. All state
 * lives in the singleton's map, keyed by IFile.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerSaveable;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerSaveableBuffer.SaveListener;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerSaveableManager;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.IFileBuffer;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.filebuffers.ITextFileBufferManager;
import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.internal.filebuffers.ResourceTextFileBuffer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.ui.ISaveablesLifecycleListener;
import org.eclipse.ui.ISaveablesSource;
import org.eclipse.ui.part.MultiPageEditorPart;

public class TextFileBufferManager
{
    /**
     * Created eagerly; every caller shares this one map through getInstance.
     */
    private static final TextFileBufferManager INSTANCE = new TextFileBufferManager();

    /**
     * A ConcurrentHashMap has weakly consistent iterators, so the disconnect loops can walk
     * values() while disconnectFileBuffer removes entries, without a
     * ConcurrentModificationException.
     */
    private Map<IFile, Item> mItems = new ConcurrentHashMap<IFile, Item>();

    private TextFileBufferManager()
    {
    }

    public static TextFileBufferManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * Per-file record that pairs the platform buffer with the editors registered on it;
     * disconnectFileBuffer removes it from mItems once its editor set becomes empty.
     */
    private static class Item
    {
        private IFile mFile;
        private ITextFileBuffer mBuffer;

        /**
         * A plain HashSet, not synchronized; an editor is added only in connectEditorToItem, after
         * its listeners and saveable have been registered.
         */
        private Set<MultiPageEditorPart> mEditors;

        public Item(IFile file, ITextFileBuffer buffer)
        {
            mFile = file;
            mBuffer = buffer;

            mEditors = new HashSet<MultiPageEditorPart>();
        }

        public IFile getFile()
        {
            return mFile;
        }

        public ITextFileBuffer getBuffer()
        {
            return mBuffer;
        }

        public boolean isEditorUsed(MultiPageEditorPart editor)
        {
            return mEditors.contains(editor);
        }

        public void addEditor(MultiPageEditorPart editor)
        {
            mEditors.add(editor);
        }

        public void deleteEditor(MultiPageEditorPart editor)
        {
            mEditors.remove(editor);
        }

        /**
         * True while at least one editor remains; disconnectFileBuffer uses a false result to drop
         * the record.
         */
        public boolean isUsed()
        {
            if (mEditors.size() > 0)
                return true;
            return false;
        }

        /**
         * Only ContentDesigner instances are told to refresh their dirty state; other editors in
         * the set are skipped.
         */
        public void notifyEditorsOfChange()
        {
            for (MultiPageEditorPart editor : mEditors)
            {
                if (editor instanceof ContentDesigner)
                    ((ContentDesigner) editor).fireDirtyPropertyChange();
            }
        }
    }

    /**
     * Never connects anything: it returns the buffer only if this editor is already registered for
     * the file, and null for a null or unknown file or an unregistered editor.
     */
    public ITextFileBuffer getBuffer(IFile file, MultiPageEditorPart editor, Class className)
    {
        Item item = getItem(file, editor);
        if (item != null)
            return item.getBuffer();

        return null;
    }

    /**
     * Returns null when the file is null or inaccessible, when the buffer status is not OK, or
     * when connecting fails; an editor that is already registered gets the existing buffer back
     * without a second connect.
     */
    public ITextFileBuffer connectBuffer(IFile file, MultiPageEditorPart editor, Class className,
            SaveListener saveListener)
    {
        Item item = connect(file, editor, className, saveListener);
        return item != null ? item.getBuffer() : null;
    }

    /**
     * For an existing record the editor needs its own platform connect, hence connectFileBuffer
     * true; here a CoreException is rethrown as a RuntimeException, while createNewItem only logs
     * it.
     */
    private Item connect(IFile file, MultiPageEditorPart editor, Class className, SaveListener saveListener)
    {
        Item item = getItem(file);
        if (item != null)
        {
            if (! item.isEditorUsed(editor))
            {
                try
                {
                    connectEditorToItem(editor, item, true, saveListener);
                }
                catch (CoreException e)
                {
                    throw new RuntimeException(e);
                }
            }

            return item;
        }

        return createNewItem(file, editor, className, saveListener);
    }

    /**
     * Asks the platform buffer manager directly instead of mItems, so it sees buffers that any
     * client has connected; it returns null for a null or inaccessible file.
     */
    private ITextFileBuffer getBuffer(IFile file)
    {
        ITextFileBuffer result = null;
        
        if (file != null && file.isAccessible())
        {
            ITextFileBufferManager manager = FileBuffers.getTextFileBufferManager();
            IPath normalizeLocation = getNormalizedLocation(file);
            result = manager.getTextFileBuffer(normalizeLocation, LocationKind.IFILE);
        }

        return result;
    }
    
    /**
     * Connect, lookup and disconnect all use this normalized full workspace path, so they address
     * the same platform buffer.
     */
    private IPath getNormalizedLocation(IFile file)
    {
        IPath path = file.getFullPath();
        IPath normalizeLocation = FileBuffers.normalizeLocation(path);
        return normalizeLocation;
    }
    
    /**
     * Reports the platform buffer's dirty flag no matter which editor made the change.
     */
    public boolean isDirty(IFile file)
    {
        ITextFileBuffer buffer = getInstance().getBuffer(file);
        if (buffer != null && buffer.isDirty())
            return true;
        
        return false;
    }

    public void nofifyConnectedEditorsOfChange(IFile file)
    {
        Item item = getItem(file);
        if (item != null)
            item.notifyEditorsOfChange();
    }

    /**
     * A record whose editor set lacks this editor counts as absent.
     */
    private Item getItem(IFile file, MultiPageEditorPart editor)
    {
        Item item = getItem(file);
        if (item != null && item.isEditorUsed(editor))
            return item;
        return null;
    }

    private Item getItem(IFile file)
    {
        if (file == null)
            return null;
        return mItems.get(file);
    }

    /**
     * The order is platform connect, file buffer listener, document listener, saveable, then
     * addEditor. The editor is recorded only when the buffer is non-null and the editor is an
     * ISaveablesSource, and the early return keeps an editor from being registered twice. Worked
     * case: the first editor gets its connect in createNewItem and passes false here (count 1); a
     * second editor passes true (count 2); each later disconnectFileBuffer call disconnects once.
     */
    private void connectEditorToItem(MultiPageEditorPart editor, Item item, boolean connectFileBuffer,
            SaveListener saveListener) throws CoreException
    {
        if (item == null || item.isEditorUsed(editor))
            return;

        ITextFileBufferManager manager = FileBuffers.getTextFileBufferManager();

        if (connectFileBuffer)
        {
            IPath path = getNormalizedLocation(item.getFile());
            manager.connect(path, LocationKind.IFILE, null);
        }

        if (editor instanceof ContentDesigner)
            manager.addFileBufferListener(((ContentDesigner) editor).getFileBufferListener());

        ITextFileBuffer buffer = item.getBuffer();
        if (buffer != null && editor instanceof ISaveablesSource)
        {
            if (editor instanceof ContentDesigner)
            {
                ContentDesigner contentDesigner = (ContentDesigner) editor;
                IDocumentListener refDocumentListener = contentDesigner.getRefDocumentListener();
                buffer.getDocument().addDocumentListener(refDocumentListener);
            }

            // Register the buffer as saveable of the editor
            ISaveablesLifecycleListener lifecycleListener = ContentDesignerSaveableManager
                    .getLifecycleListener(editor);

            ContentDesignerSaveableManager.INSTANCE.connectSaveable(buffer, (ISaveablesSource) editor,
                    lifecycleListener, saveListener);

            item.addEditor(editor);
        }
    }

    private Item createNewItem(IFile file, MultiPageEditorPart editor, Class className, SaveListener saveListener)
    {
        if (file == null || ! file.isAccessible())
            return null;

        ITextFileBufferManager manager = FileBuffers.getTextFileBufferManager();
        IPath path = getNormalizedLocation(file);
        try
        {
            manager.connect(path, LocationKind.IFILE, null);
            ITextFileBuffer buffer = manager.getTextFileBuffer(FileBuffers.normalizeLocation(path),
                    LocationKind.IFILE);
            // Only a ResourceTextFileBuffer has its status checked; other buffer types are used as
            // they are.
            if (buffer instanceof ResourceTextFileBuffer)
            {
                // A buffer with a non-OK status is not used
                IStatus status = ((ResourceTextFileBuffer) buffer).getStatus();
                if (! status.isOK())
                {
                    // Undoes the connect just made, so an unusable file leaves no platform
                    // connection behind.
                    manager.disconnect(path, LocationKind.IFILE, null);

                    // Buffer should only be connected for a valid file. 
                    return null;
                }
            }

            // The record is stored before the editor is registered; false is passed below because
            // the connect above already stands for this editor.
            Item item = new Item(file, buffer);
            mItems.put(file, item);

            connectEditorToItem(editor, item, false, saveListener);
            return item;
        }
        catch (CoreException e)
        {
            // On failure the error is logged under the caller's class and null is returned.
            CommonPlugin.logError(className, "Error connecting file buffer: " + path.toString(), e);
        }

        return null;
    }

    /**
     * Disconnects every file this editor is registered on.
     */
    public void disconnectAllFileBuffers(MultiPageEditorPart editor, Class className)
    {
        for (Item item : mItems.values())
        {
            if (item.isEditorUsed(editor))
            {
                IFile file = item.getFile();
                disconnectFileBuffer(file, editor, className);
            }
        }
    }

    /**
     * Matches the record by buffer identity and disconnects only the first match for this editor;
     * the result tells whether one was found.
     */
    public boolean disconnectDeletedFileBuffer(IFileBuffer buffer, MultiPageEditorPart editor, Class className)
    {
        Item item;
        for (Iterator<Item> it = mItems.values().iterator(); it.hasNext();)
        {
            item = it.next();
            
            if (item.getBuffer() == buffer && item.isEditorUsed(editor))
            {
                IFile file = item.getFile();
                disconnectFileBuffer(file, editor, className);
                
                return true;
            }
        }
        
        return false;
    }

    public void disconnectFileBuffer(IFile file, MultiPageEditorPart editor, Class className)
    {
        ITextFileBufferManager manager = FileBuffers.getTextFileBufferManager();
        // For a registered editor connectBuffer just returns the existing buffer with no new
        // platform connect.
        ITextFileBuffer buffer = connectBuffer(file, editor, className, null);
        if (buffer == null || file == null)
            return;

        IPath path = getNormalizedLocation(file);
        IDocument document = buffer.getDocument();

        // Listener removal and the revert below apply only to ContentDesigner editors.
        if (document != null && editor instanceof ContentDesigner)
        {
            document.removeDocumentListener(((ContentDesigner) editor).getRefDocumentListener());
            manager.removeFileBufferListener(((ContentDesigner) editor).getFileBufferListener());

            if (! ((ContentDesigner) editor).isIgnoreRefreshDirtyModel())
            {
                // A buffer that is not shared is connected only once, so its unsaved changes are
                // discarded; a shared buffer keeps them for the other editors. The step is skipped
                // while the editor's ignore-refresh flag is set.
                if (buffer.isDirty() && ! buffer.isShared())
                {
                    // Discard unsaved changes of a buffer that is not shared
                    try
                    {
                        buffer.revert(null);
                    }
                    catch (CoreException e)
                    {
                        CommonPlugin.logError(className, "Error reverting file buffer.", e);
                    }
                }
            }
        }

        Item item = getItem(file);
        try
        {
            // The saveable is released with this editor's own save listeners, which exist only for
            // a ContentDesigner.
            if (item != null && editor instanceof ISaveablesSource)
            {
                ContentDesignerSaveableManager manager2 = ContentDesignerSaveableManager.INSTANCE;
                ContentDesignerSaveable saveable = manager2.getSaveable(file, (ISaveablesSource) editor);
                if (saveable != null)
                {
                    SaveListener referencedResourceSaveListener = null;
                    SaveListener saveListener = null;
                    if (editor instanceof ContentDesigner)
                    {
                        referencedResourceSaveListener = ((ContentDesigner) editor).getReferencedResourceSaveListener();
                        saveListener = ((ContentDesigner) editor).getSaveListener();
                    }

                    ISaveablesLifecycleListener lifecycleListener = ContentDesignerSaveableManager
                            .getLifecycleListener(editor);
                    manager2.disconnectSaveable(file, (ISaveablesSource) editor, lifecycleListener, saveListener,
                            referencedResourceSaveListener);
                }
            }

            try
            {
                // One platform disconnect per call, which balances the one connect made when this
                // editor attached.
                manager.disconnect(path, LocationKind.IFILE, null);
            }
            catch (CoreException e)
            {
                CommonPlugin.logError(className, "Error disconnecting file buffer: " + path.toString(), e);
            }
        }
        finally
        {
            // Runs even if releasing the saveable throws, so the editor is always dropped from the
            // record, and the last editor's removal drops the record.
            if (item != null)
            {
                item.deleteEditor(editor);
                if (! item.isUsed())
                    mItems.remove(file);
            }
        }
    }
}
