package de.dorrevia.mtext.workbench.searchtree.modeltree;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;
import de.dorrevia.mtext.workbench.searchtree.Messages;
import de.dorrevia.mtext.workbench.searchtree.editor.TreeNode;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.swt.widgets.Display;

/**
 * The node instance refers to an underlying reference file. The referred content is loaded lazily on access, so 
 * the node is reloaded on external reference modification.
 */
public class ModelTreeNodeRefLazy extends ModelTreeNode {

	private boolean mLoaded = false;  // true, if underlying reference is loaded 

	private String mRefFile; 		// underlying reference file
	
	private IResourceProvider mResourceProvider;
	
	private long mModificationTimestamp;
	
	// leading reference root: references are virtual "project roots"
	private static final String PATH_DELIMITER = "/";
	private static final String PATH_ROOT = PATH_DELIMITER + PATH_DELIMITER; 
	

	public ModelTreeNodeRefLazy(NodeType type, String name, String description, String id, IResourceProvider resourceProvider) {
		super(type, name, description, id);
		mResourceProvider = resourceProvider;
	}

	/**
	 * The stamp is taken before loading. On ProviderException an error is shown and mLoaded stays
	 * false, so every later access retries the load and shows the message again. IOException is
	 * rethrown unchecked.
	 */
	private void loadRef() {
		String ref = getRefFile();
		
		mModificationTimestamp = getReferenceModification();
		
		ModelTreeNode dataModel;
		try {
			dataModel = ModelTreeLoader.loadModelTreeDocument(ref, mResourceProvider);
		} catch (ProviderException e) {
			// display error message
			CommonPlugin.displayMessage(
					Display.getCurrent().getActiveShell(), 
					Messages.getString("ModelTreeEditorUndoRedoOperations.ERROR"),
					Messages.format("ModelTreeNodeRefLazy.REFERENCED_TREE_NOT_FOUND", getRefFile())
					);
			return;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// The first child of the loaded document is its root; its children are moved under this
		// node.
		ModelTreeNode root = (ModelTreeNode)dataModel.getFirstChild();
		
		// The id is taken over before children are appended, so nested references back to this
		// document are caught as cycles by id.
		setId(root.getId());		// ensure ids are synchron to referenced document.
		
		ModelTreeNode[] children = root.childrenToArray();
		for (ModelTreeNode node : children) {
			appendChild(node);
		}
		
		mLoaded = true;
	}

	
	public String toString() {
		String pattern = "ModelTreeNode(type = \"{0}\" name = \"{1}\", ref = \"{2}\")";
		String msg = MessageFormat.format(pattern, getType(), getName(), getRefFile() );
		return msg;		
	}
	
	/**
	 * Checks, if tree is already loaded and reloads it if not loaded or modified.
	 */
	protected void checkLoaded() {
		// Reloads on first access and whenever the workspace file's modification stamp differs
		// from the one recorded at the last load.
		if (!mLoaded || mModificationTimestamp != getReferenceModification()) {
			// detect modification and initialize lazy tree.
			loadRef();
		}
	}


	/**
	 * Every child accessor loads the reference first.
	 */
	public int getChildCount() {
		checkLoaded();
		return super.getChildCount();
	}
	
	
	public List<TreeNode> getChildren() {
		checkLoaded();
		return super.getChildren();
	}

	
	public TreeNode getChild(int index) {
		checkLoaded();
		return super.getChild(index);
	}
	
	
	public ModelTreeNode[] childrenToArray() {
		checkLoaded();
		return super.childrenToArray();
	}
	
	
	public ModelTreeNode deepCopy() {
		// Copies only the reference itself: the copy starts unloaded and loads its children on
		// first access.
		ModelTreeNodeRefLazy result = new ModelTreeNodeRefLazy(getType(), getName(), getDescription(), getId(), mResourceProvider);
		result.setSortOrder(getSortOrder());
		result.setRefFile(getRefFile());
		return result;
	}
	
	
	public String getRefFile() {
		return mRefFile;
	}
	
	private IFile getReferencedFile() {
		return WorkspaceResourceUtils.getFile(mRefFile);
	}
	
	private long getReferenceModification() {
		return getReferencedFile().getModificationStamp();
	}
	
	public void setRefFile(String refFile) {
		mRefFile = refFile;
		
		// set project name from referenced document path
		String projectName = getProjectFromPath(refFile);
		
		setProjectName(projectName);
	}
	
	/**
	 * "//proj/dir/a.xml" and "\\proj\dir\a.xml" both give "proj". A path without the leading "//",
	 * or with no '/' after the project, gives null.
	 */
	private String getProjectFromPath(String path) {
		path = path.replace("\\", "/"); // normalize to UNIX-path
		
		if (path.startsWith(PATH_ROOT)) {
			int end = path.indexOf(PATH_DELIMITER, PATH_ROOT.length());
			if (end > 0) {
				return path.substring(PATH_ROOT.length(), end); // remove root
			}
		}

		return null;
	}
	
	/**
	 * isRoot and isReferenced stop at nodes that return true here.
	 */
	public boolean isReferenceNode() {
		return true;
	}

}
