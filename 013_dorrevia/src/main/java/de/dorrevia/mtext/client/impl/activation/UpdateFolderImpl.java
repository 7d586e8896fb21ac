/*
 * Builds an in-memory folder tree from backslash-separated paths and keeps a list of update
 * entries in each folder. createSubPath walks the path one segment at a time, reusing a child with
 * the same name or creating it, and findFolderByPath follows the same walk without creating
 * anything. Qualified names are derived by walking parent links up to the root.
 */
package de.dorrevia.mtext.client.impl.activation;

import de.dorrevia.mtext.clientserver.updates.UpdateInfo;
import de.dorrevia.mtext.internalapi.activation.UpdateFolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;

public class UpdateFolderImpl
        implements UpdateFolder
{ 
    private final String mName;
    private final UpdateFolder mParent;

    /**
     * Children are searched by linear scan in insertion order; the first child with a matching
     * name wins.
     */
    private ArrayList<UpdateFolderImpl> mChildren = new ArrayList<UpdateFolderImpl>();

    private ArrayList<UpdateInfo> mResources = new ArrayList<UpdateInfo>();


    public UpdateFolderImpl(UpdateFolder parent, String name)
    {
        mName = name; 
        mParent = parent;
    }

    protected UpdateFolderImpl createSubFolder(String folderName)
    {
        UpdateFolderImpl child = new UpdateFolderImpl(this, folderName);
        mChildren.add(child);
        return child;
    }

    public String getName()
    {
        return mName;
    }

    public UpdateFolder getParent()
    {
        return mParent;
    }

    public String getQualifiedName()
    {
        // A folder with no parent, or one that is its own parent, is the root and contributes an
        // empty name; for root, then "a", then "b" the result is "\a\b".
        if (mParent == null || mParent == this)
            return "";
        else
            return mParent.getQualifiedName() + "\\" + mName;
    }

    public ListIterator getSubFolders()
    {
        // The returned iterator cannot add, remove or set elements; such calls throw
        // UnsupportedOperationException.
        return Collections.unmodifiableList(mChildren).listIterator();
    }

    public int getSubFoldersCount()
    {
        return mChildren.size();
    }
             
    protected void createSubPath(String path)
    {
        // StringTokenizer skips empty segments, so doubled, leading or trailing backslashes are
        // ignored, and an empty path creates nothing.
        StringTokenizer tokenizer = new StringTokenizer(path, "\\");
        createSubPathInternal(tokenizer);
    }

    protected void createSubPathInternal(StringTokenizer tokenizer)
    {
        if (tokenizer.hasMoreTokens()) {
            String folderName = tokenizer.nextToken();
            Iterator it = mChildren.iterator();
            UpdateFolderImpl currentFolder = null;
            while (it.hasNext()) {
                UpdateFolderImpl fldr = (UpdateFolderImpl)it.next();
                if (folderName.equals(fldr.getName())) {
                    currentFolder = fldr;
                    break;
                }
            }
            // Creating only when no match was found keeps sibling names unique along this route,
            // so calling createSubPath twice with the same path adds nothing the second time.
            if (currentFolder == null)
                currentFolder = createSubFolder(folderName);
            currentFolder.createSubPathInternal(tokenizer); 
        }
    }

    public void addResource(UpdateInfo info)
    {
        mResources.add(info);
    }

    public int getResourcesCount()
    {
        return mResources.size();
    }

    public List getResources()
    {
        return Collections.unmodifiableList(mResources);
    }

    public boolean hasResources()
    {
        return !mResources.isEmpty();
    }

    public UpdateFolderImpl findFolderByPath(String path)
    {
        StringTokenizer tokenizer = new StringTokenizer(path, "\\");
        return findSubPathInternal(tokenizer);
    }  


    protected UpdateFolderImpl findSubPathInternal(StringTokenizer tokenizer)
    {
        // Once the tokens run out, the folder reached is the result, so an empty path returns this
        // folder; a segment with no matching child returns null at once.
        if (tokenizer.hasMoreTokens()) {
            String folderName = tokenizer.nextToken();
            Iterator it = mChildren.iterator();
            while (it.hasNext()) {
                UpdateFolderImpl fldr = (UpdateFolderImpl)it.next();
                if (folderName.equals(fldr.getName()))
                    return fldr.findSubPathInternal(tokenizer);
            }
            return null;
        }
        else
            return this;
    }
}
