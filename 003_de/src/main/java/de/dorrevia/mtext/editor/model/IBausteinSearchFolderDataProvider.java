/*
 * Declares two operations: building an AbstractSearchTreeFolderBase tree and returning the folder
 * tree project as a string.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.docstore.model.project.AbstractSearchTreeFolderBase;

public interface IBausteinSearchFolderDataProvider
{
	public abstract AbstractSearchTreeFolderBase buildTree();
	public abstract String getFolderTreeProject();
}
