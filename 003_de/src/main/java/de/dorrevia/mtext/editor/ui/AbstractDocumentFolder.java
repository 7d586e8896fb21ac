/*
 * Resolves a FolderName path to a folder by matching subfolder names one element at a time.
 * Relative paths start at this folder, and absolute paths start at the root of the tree.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.common.IDocumentFolder;
import de.dorrevia.mtext.resource.FolderName;

abstract class AbstractDocumentFolder implements IDocumentFolder
{
    /**
     * For an absolute path the root is reached by following getParent. A root with a non-empty
     * name must match the first path element and consumes it, while an unnamed root does not; for
     * example, absolute path A/B under a root named A only looks up B. The method returns null as
     * soon as any element has no matching subfolder.
     */
    public IDocumentFolder getFolderByName(FolderName name)
    {
        IDocumentFolder result = this;
        int firstElement     = 0;
        
        if (!name.isRelative())
        {
            while (result.getParent() != null)
            {
                result = result.getParent();
            }
            
            if (result.getName().length() != 0)
            {
                // A named root folder must match the first path element.
                if (!name.getFirstPathElement().equals(result.getName()))
                {
                    
                    return null;
                }
                firstElement = 1;
            }
        }
        
        String elements[] = name.getPathElements();
        
        for (int i = firstElement; i < elements.length; i++)
        {
            result = findSubfolder(result, elements[i]);
            if (result == null)
            {
                return null;
            }
        }
        return result;
    }

    /**
     * Searches the subfolders linearly by index and returns the first whose name equals the given
     * name exactly, case included, or null if there is none.
     */
    private IDocumentFolder findSubfolder(IDocumentFolder folder, String name)
    {
        int cnt = folder.getSubfolderCount();
        for (int i = 0; i < cnt; i++)
        {
            IDocumentFolder subfolder = folder.getSubfolder(i);
            final String subfolderName = subfolder.getName();
            if (subfolderName.equals(name))
            {
                return subfolder;
            }
        }
        
        return null;
    }
}
