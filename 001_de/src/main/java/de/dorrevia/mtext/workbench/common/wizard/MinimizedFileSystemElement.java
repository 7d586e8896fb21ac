// Written from its callers (the import wizard pages of 052 and 106): a file system element whose
// children are read from the import structure provider the first time they are asked for.
package de.dorrevia.mtext.workbench.common.wizard;

import java.util.List;

import org.eclipse.ui.dialogs.FileSystemElement;
import org.eclipse.ui.model.AdaptableList;
import org.eclipse.ui.wizards.datatransfer.IImportStructureProvider;

public class MinimizedFileSystemElement extends FileSystemElement
{
    private boolean mPopulated;

    public MinimizedFileSystemElement(String name, FileSystemElement parent, boolean isDirectory)
    {
        super(name, parent, isDirectory);
    }

    public AdaptableList getFiles(IImportStructureProvider provider)
    {
        populate(provider);
        return super.getFiles();
    }

    public AdaptableList getFolders(IImportStructureProvider provider)
    {
        populate(provider);
        return super.getFolders();
    }

    public boolean isPopulated()
    {
        return mPopulated;
    }

    public void setPopulated()
    {
        mPopulated = true;
    }

    private void populate(IImportStructureProvider provider)
    {
        if (mPopulated)
            return;
        mPopulated = true;
        List<?> children = provider.getChildren(getFileSystemObject());
        if (children == null)
            return;
        for (Object child : children)
        {
            MinimizedFileSystemElement element = new MinimizedFileSystemElement(provider.getLabel(child), this, provider.isFolder(child));
            element.setFileSystemObject(child);
        }
    }
}
