/*
 * Base class for editor inputs whose content comes from memory instead of a workspace file.
 * Subclasses supply getContents, and this class holds the name, the tooltip and an optional
 * save-as file. The inner Storage forwards each call to the outer input, so its contents, path,
 * name and read-only state follow that input, and it always reports UTF-8. getAdapter hands out a
 * Storage for IStorage requests, and editors read the content through it.
 */
package de.dorrevia.mtext.workbench.common.util;

import de.dorrevia.mtext.util.StringUtilities;

import java.io.InputStream;

import org.eclipse.core.resources.IEncodedStorage;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IStorageEditorInput;

/**
 * Class which implements a <code>IStorageEditorInput</code> which is based on a character buffer.
 * 
 */
public abstract class MemoryBasedEditorInput implements IStorageEditorInput
{
    /** The encoding for the export file. */
    public final static String ENCODING = "UTF-8";

    /** The name of that represents this editor. */
    private String mName;

    /** The tooltip for that represents this editor. */
    private String mToolTipText;

    /** The file to which the dom shall be saved. */
    private IFile mSaveAsFile;

    // storage delegating to this editor input
    private class Storage implements IStorage, IEncodedStorage
    {
        /**
         * Contents are fetched from the outer input on every call, not captured when the storage
         * is created.
         */
        public InputStream getContents() throws CoreException
        {
            return MemoryBasedEditorInput.this.getContents();
        }

        /**
         * Null unless a save-as file has been set.
         */
        public IPath getFullPath()
        {
            return MemoryBasedEditorInput.this.getFullPath();
        }

        public String getName()
        {
            return MemoryBasedEditorInput.this.getName();
        }

        public boolean isReadOnly()
        {
            return MemoryBasedEditorInput.this.getReadOnly();
        }

        public Object getAdapter(Class adapter)
        {
            return MemoryBasedEditorInput.this.getAdapter(adapter);
        }

        /**
         * Always returns the fixed ENCODING, whatever the save-as file's settings are.
         */
        public String getCharset() throws CoreException
        {
            return ENCODING;
        }
    }

    /**
     * Rejects a name that StringUtilities.isEmpty reports as empty; the tooltip is stored as
     * given, null included.
     */
    public MemoryBasedEditorInput(String name, String tooltip)
    {
        if (StringUtilities.isEmpty(name))
        {
            throw new IllegalArgumentException("Editor input name must not be null.");
        }

        setToolTipText(tooltip);
        setName(name);
    }

    /**
     * Always true because the content lives in memory.
     */
    public boolean exists()
    {
        return true;
    }

    public ImageDescriptor getImageDescriptor()
    {
        return null;
    }

    public String getName()
    {
        return mName;
    }

    public void setName(String name)
    {
        mName = name;
    }

    /**
     * Checks only for null; setName can clear the name after construction.
     */
    public boolean isNameSet()
    {
        if (mName != null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns null, so the IPersistableElement adapter is null as well.
     */
    public IPersistableElement getPersistable()
    {
        return null;
    }

    public String getToolTipText()
    {
        return mToolTipText;
    }

    public void setToolTipText(String toolTipText)
    {
        mToolTipText = toolTipText;
    }

    /**
     * IStorage yields a new Storage, IPersistableElement yields getPersistable, and every other
     * type yields null.
     */
    public Object getAdapter(Class adapter)
    {
        if (IStorage.class.equals(adapter))
        {
            return getStorage();
        }

        if (IPersistableElement.class.equals(adapter))
        {
            return getPersistable();
        }

        return null;
    }

    public IFile getSaveAsFile()
    {
        return mSaveAsFile;
    }

    public void setSaveAsFile(IFile saveAsFile)
    {
        mSaveAsFile = saveAsFile;
    }

    /**
     * Each call returns a new wrapper, and all wrappers read the same outer state.
     */
    public IStorage getStorage()
    {
        return new Storage();
    }

    /**
     * Subclasses can override this; Storage.isReadOnly reports whatever it returns.
     */
    public boolean getReadOnly()
    {
        return false;
    }

    /**
     * Returns the <code>InputStream</code> which represents the editor contents.
     * 
     * @return the <code>InputStream</code> which represents the editor contents.
     */
    public abstract InputStream getContents() throws CoreException;

    /**
     * Returns the save-as file's full path when one is set, otherwise null.
     */
    public IPath getFullPath()
    {
        if (getSaveAsFile() != null)
        {
            return getSaveAsFile().getFullPath();
        }
        else
        {
            return null;
        }
    }
}
