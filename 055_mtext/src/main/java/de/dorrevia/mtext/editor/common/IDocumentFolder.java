package de.dorrevia.mtext.editor.common;

import de.dorrevia.mtext.api.FolderAccessRights;
import de.dorrevia.mtext.api.FolderOrigin;
import de.dorrevia.mtext.resource.FolderName;

import java.util.Iterator;

/**
 * A document folder.
 *
 * @dependencies none
 */
public interface IDocumentFolder
{

    // ------------------------------------ public interface

    /**
     * Returns the nam of this folder.
     * @return folder name
     */
    String getName();
    
    /**
     * Return the document folder name.
     * @return document folder name
     */
    FolderName getFolderName(); 

    /**
     * Indicates whether this folder does not have subfolders.
     * @return true if this folder does not have subfolders
     */
    boolean isLeaf();
    
    /**
     * Returns true if this is the root folder.
     * @return root folder (true/false)
     */
    boolean isRoot();

    /**
     * Returns an iterator to access the subfolders of this folder.
     * 
     * @return Iterator of type IDocumentFolder
     */
    Iterator listSubfolders();       

    /**
     * Returns the subfolder with the given index, if any.
     *
     * @param index index of subfolder
     * 
     * @return subfolder with the given index
     */
    IDocumentFolder getSubfolder(int index);    

    /**
     * Returns the number of subfolders contained in the folder.
     *
     * @return number of subfolders
     */
    int getSubfolderCount();
    
    /**
     * Returns the parent folder.
     * 
     * @return the parent folder
     */
    IDocumentFolder getParent();
    
    /**
     * Returns a list of documents contained in the folder.
     * 
     * @return documents in the folder
     */
    IDocumentList getDocumentList();
    
    /**
     * Returns true if the folder is empty.
     * 
     * @return The empty state of the folder.
     */
    boolean isEmpty();
    
    /**
     * Returns a subfolder given the folder name.
     * @param folderName folder name
     * @return folder or null
     */
    IDocumentFolder getFolderByName(FolderName folderName);
    
    /**
     * Return the origin of the folder.
     * @return origin of folder
     */
    FolderOrigin getOrigin();
    
    /**
     * Return the access rights of the folder.
     * @return access rights
     */
    FolderAccessRights getAccessRights();
    
}
