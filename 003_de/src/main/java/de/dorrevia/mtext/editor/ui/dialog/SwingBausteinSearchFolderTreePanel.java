/*
 * Shows a folder hierarchy from a BausteinSearchFolderTree in a single-selection Swing tree and
 * reports folder selections to registered listeners. An inner TreeModel adapts
 * AbstractSearchTreeFolderBase nodes on demand, asking a folder for its subfolders each time the
 * tree queries it. A renderer picks the opened or closed icon by selection state. initialize wires
 * the model, renderer and selection listener together and then selects the root. setSelectionPath
 * restores a selection from a path of folder names, and getSelectionPath reads the current
 * selection back; both use the tree built in initialize.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.docstore.model.project.AbstractSearchTreeFolderBase;
import de.dorrevia.mtext.docstore.model.project.SearchTreeFolderBase;
import de.dorrevia.mtext.editor.ui.BausteinSearchFolderTree;
import de.dorrevia.mtext.editor.ui.SwingLocalizator;
import de.dorrevia.mtext.editor.ui.SwingUITree;
import de.dorrevia.mtext.editor.ui.dialog.resource.DialogResources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.SystemColor;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class SwingBausteinSearchFolderTreePanel
	extends JPanel
	implements DialogResources.SearchDialogStrings
{
	/**
	 * Builds the whole component at once, so the tree field is set before any caller can reach
	 * setSelectionPath or getSelectionPath.
	 */
	public SwingBausteinSearchFolderTreePanel(SwingLocalizator localizator, BausteinSearchFolderTree bausteinSearchFolderTree)
	{
		initialize(localizator, bausteinSearchFolderTree);
	}
	
	private BausteinSearchFolderTree mBausteinSearchFolderTree;

	/**
	 * Raw list of IBausteinSearchFolderSelectionChangedListener instances. Duplicates are kept,
	 * and a listener added twice is notified twice; listeners are never removed.
	 */
	private List mFolderSelectionChangedListeners = new ArrayList();
	public void addFolderSelectionChangedListener(IBausteinSearchFolderSelectionChangedListener l)
	{
		mFolderSelectionChangedListeners.add(l);
	}
	
	private void notifyAllFolderSelectionChangedListeners(
		AbstractSearchTreeFolderBase aSelectedFolder)
	{
		Iterator iter = mFolderSelectionChangedListeners.iterator();
		while(iter.hasNext())
		{
			IBausteinSearchFolderSelectionChangedListener element = (IBausteinSearchFolderSelectionChangedListener)iter.next();
			element.folderSelectionChanged(aSelectedFolder);
		}
	}	
	
	private JTree searchFolderTree = null;

	private static final long serialVersionUID = 1L;
	
	private TreeCellRenderer createCellRenderer()
	{
		return new BausteinSearchFolderTreeRenderer();
	}

	/**
	 * Chooses the icon by selection rather than by expanded state: a selected row shows the opened
	 * icon and every other row shows the closed one.
	 */
	private static class BausteinSearchFolderTreeRenderer extends DefaultTreeCellRenderer
	{
		private static final long serialVersionUID = 1L;

		private final Icon mClosedIcon;
		private final Icon mOpenedIcon;
		private final String mAnonymousFolderName;

		BausteinSearchFolderTreeRenderer()
		{
			SwingLocalizator localizator = SwingLocalizator.getLocalizator(DialogResources.class.getName());
			mClosedIcon = localizator.getIcon("SearchDialogBAUSTEIN_SEARCHFOLDER_CLOSED_icon");
			mOpenedIcon = localizator.getIcon("SearchDialogBAUSTEIN_SEARCHFOLDER_OPENED_icon");
			mAnonymousFolderName = localizator.getString("SearchDialogBAUSTEIN_SEARCHFOLDER_ANONYMOUS");
			 
		}
		
		public Component getTreeCellRendererComponent
		(JTree tree,
		 Object value,
		 boolean sel,
		 boolean expanded,
		 boolean leaf,
		 int row,
		 boolean focused)
		{
			// These are DefaultTreeCellRenderer's protected paint flags. They are set here
			// directly instead of calling the superclass method, so the base class's own icon and
			// text handling is skipped.
			hasFocus = focused;
			selected = sel;
			if(sel)
				setIcon(mOpenedIcon);
			else
				setIcon(mClosedIcon);
			// A selected row in the focused tree gets the system highlight background; a selected
			// row without focus gets the control colour and normal text colour.
			if(hasFocus && sel)
			{
				setBackgroundSelectionColor(SystemColor.textHighlight);
				setForeground(getTextSelectionColor());
			}
			else if (sel)
			{
				setBackgroundSelectionColor(SystemColor.control);
				setForeground(getTextNonSelectionColor());
			}
			else
				setForeground(getTextNonSelectionColor());
				
			// A folder with an empty name is labelled with the localized anonymous-folder text
			// instead of a blank row.
			String text = value.toString();
			if(text == null || text.length() == 0)
				text = mAnonymousFolderName;
				
			setText(text);
			setComponentOrientation(tree.getComponentOrientation());

		
			return this;
		}

	}

	/**
	 * The model keeps no listeners, because the add and remove methods ignore them. The tree
	 * therefore never receives change events and only sees new folders when it queries the model
	 * again.
	 */
	private class SearchTreeModel implements TreeModel
	{
		/* (non-Javadoc)
		 * @see javax.swing.tree.TreeModel#getRoot()
		 */
		public Object getRoot()
		{
			// With no tree or no root folder, the model object itself stands in as root. It is not
			// a folder, so it has no children and selecting it notifies no listener.
			return (mBausteinSearchFolderTree!=null && 
					mBausteinSearchFolderTree.getBausteinSearchFolderRoot()!=null)
						? mBausteinSearchFolderTree.getBausteinSearchFolderRoot() 
						: this;
		}
		/* (non-Javadoc)
		 * @see javax.swing.tree.TreeModel#getChild(java.lang.Object, int)
		 */
		public Object getChild(Object parent, int index)
		{
			// An IOException here yields a placeholder child carrying the error text.
			if(parent instanceof AbstractSearchTreeFolderBase)
				try {
					return ((AbstractSearchTreeFolderBase) parent).getSubFolder(index);
				} catch (IOException e) {
					return e.toString();
				}
			return null;
		}
		/* (non-Javadoc)
		 * @see javax.swing.tree.TreeModel#getChildCount(java.lang.Object)
		 */
		public int getChildCount(Object parent)
		{
			// A folder whose subfolders cannot be read reports zero children.
			if(parent instanceof AbstractSearchTreeFolderBase)
				try {
					return ((AbstractSearchTreeFolderBase) parent).getSubFoldersAsList().size();
				} catch (IOException e) {
				}
			return 0;
		}
		/* (non-Javadoc)
		 * @see javax.swing.tree.TreeModel#isLeaf(java.lang.Object)
		 */
		public boolean isLeaf(Object node)
		{
			if(node instanceof AbstractSearchTreeFolderBase)
				try {
					// On a read error, and for nodes that are not folders, the node is reported as
					// a non-leaf even though getChildCount gives zero for it.
					return !((AbstractSearchTreeFolderBase) node).hasSubFolders();
				} catch (IOException e) {
					return false;
				}
			return false;
		}
		/* (non-Javadoc)
		 * @see javax.swing.tree.TreeModel#valueForPathChanged(javax.swing.tree.TreePath, java.lang.Object)
		 */
		public void valueForPathChanged(TreePath path, Object newValue) {}
		/* (non-Javadoc)
		 * @see javax.swing.tree.TreeModel#getIndexOfChild(java.lang.Object, java.lang.Object)
		 */
		public int getIndexOfChild(Object parent, Object child)
		{
			if(parent instanceof AbstractSearchTreeFolderBase)
				try {
					// The position is found with the list's indexOf, so it depends on the folders'
					// equals; the result is -1 when the child is absent or the list cannot be
					// read.
					return ((AbstractSearchTreeFolderBase)parent).getSubFoldersAsList().indexOf(child);
				} catch (IOException e) {
					return -1;
				}
			return -1;
		}
		/* (non-Javadoc)
		 * @see javax.swing.tree.TreeModel#addTreeModelListener(javax.swing.event.TreeModelListener)
		 */
		public void addTreeModelListener(TreeModelListener l) {}
		/* (non-Javadoc)
		 * @see javax.swing.tree.TreeModel#removeTreeModelListener(javax.swing.event.TreeModelListener)
		 */
		public void removeTreeModelListener(TreeModelListener l) {}
	}
	
	private void initialize(SwingLocalizator localizator, 
							BausteinSearchFolderTree bausteinSearchFolderTree)
	{
		mBausteinSearchFolderTree = bausteinSearchFolderTree;
		setLayout(new BorderLayout());

		// The model has to be created after mBausteinSearchFolderTree is assigned, because getRoot
		// reads that field.
		TreeModel treeModel = new SearchTreeModel();
		searchFolderTree  = new SwingUITree(treeModel);
		searchFolderTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		searchFolderTree.setCellRenderer(createCellRenderer());

		// The root is selected before the selection listener is attached, so this first selection
		// notifies no listener.
		TreePath treePath = new TreePath(treeModel.getRoot());		
		searchFolderTree.setSelectionPath(treePath);

		searchFolderTree.addTreeSelectionListener(new TreeSelectionListener(){
			/* (non-Javadoc)
			 * @see javax.swing.event.TreeSelectionListener#valueChanged(javax.swing.event.TreeSelectionEvent)
			 */
			public void valueChanged(TreeSelectionEvent e)
			{
				Object node = searchFolderTree.getLastSelectedPathComponent();
				if(node instanceof AbstractSearchTreeFolderBase)
					notifyAllFolderSelectionChangedListeners((AbstractSearchTreeFolderBase)node); 
			}
			
		});

		setPreferredSize(new Dimension(150, 400));
		setMinimumSize(new Dimension(100, 400));		
		
		add(new JScrollPane(searchFolderTree), BorderLayout.CENTER);
	}

	/* (non-Javadoc)
	 * @see java.awt.Component#addMouseListener(java.awt.event.MouseListener)
	 */
	public synchronized void addMouseListener(MouseListener l)
	{
		// The listener is registered on both the panel and the tree, so clicks on tree rows also
		// reach it. The null check covers calls made before initialize has created the tree.
		super.addMouseListener(l);
		if(searchFolderTree != null)
			searchFolderTree.addMouseListener(l);
	}

	/**
	 * Walks the name path down from the root and selects the deepest folder it can match. Example:
	 * for {"A","X"}, where A exists under the root but X does not, the selection becomes root/A.
	 * An empty array selects the root, and nothing happens unless the root is a folder.
	 */
	void setSelectionPath(String[] aPath)
	{
		TreeModel model = searchFolderTree.getModel();
		if(model.getRoot() instanceof AbstractSearchTreeFolderBase)
		{
			AbstractSearchTreeFolderBase node = (AbstractSearchTreeFolderBase) model.getRoot();
			ArrayList treeNodes = new ArrayList();
			treeNodes.add(node);
			for (int i = 0; i < aPath.length; i++)
			{
				AbstractSearchTreeFolderBase nextNode;
				try
				{
					// A read error is treated like a missing name: the walk stops and keeps what
					// it has matched so far.
					nextNode = findChild(node, aPath[i]);
				}
				catch (IOException e)
				{
					break;
				}
				if(nextNode == null) 
					break;
				treeNodes.add(nextNode);
				node = nextNode;
			}
			
			if(node != null && treeNodes.size() > 0)
			{
				TreePath treePath = new TreePath(treeNodes.toArray());		
				// Expanding the resolved path opens the selected folder so its subfolders are
				// visible.
				searchFolderTree.expandPath(treePath);
				searchFolderTree.setSelectionPath(treePath);
			}
		}
	}

	Object[] getSelectionPath()
	{
		// Requires a selected row. The nodes are returned root first, in the same order that
		// setSelectionPath builds them.
		return searchFolderTree.getSelectionPath().getPath();
	}

	private AbstractSearchTreeFolderBase findChild(AbstractSearchTreeFolderBase node, String aString) throws IOException
	{
		List subFolders = node.getSubFoldersAsList();
		// Case-insensitive lookup of a sub folder by name
		for (Iterator iterator = subFolders.iterator(); iterator.hasNext();)
		{
			SearchTreeFolderBase nextFolder = (SearchTreeFolderBase) iterator.next();
			// The first matching name wins. Entries that are not AbstractSearchTreeFolderBase are
			// skipped even if their name matches.
			if(nextFolder.getName().equalsIgnoreCase(aString) && nextFolder instanceof AbstractSearchTreeFolderBase)
				return (AbstractSearchTreeFolderBase) nextFolder;
		}
		return null;
	}


}
