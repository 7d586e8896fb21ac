/*
 * Composite that edits the virtual folders of a model tree: a flat tree viewer lists the
 * virtualfolder children of the document's first child, and a toolbar offers add, remove, move
 * down and move up actions. Each edit is delegated to the shared undo/redo operations object along
 * with the file, the document, the selected node and the viewer. Any error status that comes back
 * is both logged and shown. The add action opens a metadata selection dialog and turns each chosen
 * metadata node that is not yet present into a folder named by its key path. Button enablement
 * follows the viewer selection through updateActions, which runs on every selection change and
 * after setInput.
 */
package de.dorrevia.mtext.workbench.searchtree.modeltree;

import de.dorrevia.mtext.docstore.model.project.HierarchicalTreeBuilder;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.IDataModelNodeHolder;
import de.dorrevia.mtext.format.datamapping.MetadataNode;
import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.util.MetadataLoader;
import de.dorrevia.mtext.workbench.datamapping.DataMappingPlugin;
import de.dorrevia.mtext.workbench.datamapping.dialogs.MetadataSelectionDialog;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.MetaDataTreeContentProvider;
import de.dorrevia.mtext.workbench.searchtree.Messages;
import de.dorrevia.mtext.workbench.searchtree.SearchTreePlugin;
import de.dorrevia.mtext.workbench.searchtree.editor.TreeNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;

public class VirtualTreeDesignPanel extends Composite
{

	/**
	 * Keys for the action map; createActions creates exactly one action for each key.
	 */
	enum Actions
	{
		ADD_ACTION, DELETE_ACTION, MOVE_UP_ACTION, MOVE_DOWN_ACTION,
	};

	private TreeViewer													mTreeViewer;

	private final ModelTreeEditorUndoRedoOperations	mOperations;

	private IFile                                   		mModelFile;   
	private ResourceType    																			mResourceType;
	private TreeNode  																		 	mModelDocument;

	/**
	 * Holds the four actions by key; both the buttons and the enablement logic look them up here,
	 * so createActions must run before createButtons.
	 */
	private final HashMap<Actions, IAction>	mActions	 = new HashMap<Actions, IAction>();

	/**
	 * Actions are built first because createButtons reads them from the map; the viewer made by
	 * createList is then used by setInput and by every action.
	 */
	public VirtualTreeDesignPanel(Composite parent, int style, ModelTreeEditorUndoRedoOperations operations)
	{
		super(parent, style);
		createActions();
		setBackground(parent.getBackground());
		setLayout(new GridLayout());
		createButtons(this);
		createList(this);
		mOperations = operations;
	}

	private void createActions()
	{
		mActions.put(Actions.ADD_ACTION, new AddAction(Messages.getString("VirtualTreeDesignPanel.ActionAdd"),
				getImageDescriptor("icons/add.gif")));

		mActions.put(Actions.DELETE_ACTION, new DeleteAction(Messages.getString("VirtualTreeDesignPanel.ActionRemove"),
				getImageDescriptor("icons/delete.gif")));

		mActions.put(Actions.MOVE_UP_ACTION, 
				new MoveUpDownAction(Messages.getString("VirtualTreeDesignPanel.ActionMoveUp"), getImageDescriptor("icons/up.gif"), 0));

		mActions.put(Actions.MOVE_DOWN_ACTION,
				new MoveUpDownAction(Messages.getString("VirtualTreeDesignPanel.ActionMoveDown"), getImageDescriptor("icons/down.gif"), 1));
	}

	private ImageDescriptor getImageDescriptor(String path)
	{
		return SearchTreePlugin.getDefault().getImageDescriptor(path);
	}

	private void createButtons(Composite parent)
	{
		ToolBar panel = new ToolBar(parent, SWT.FLAT);
		panel.setBackground(parent.getBackground());
		panel.setForeground(parent.getForeground());

		createButton(panel, mActions.get(Actions.ADD_ACTION));
		createButton(panel, mActions.get(Actions.DELETE_ACTION));
		// The separator splits add/remove from the move buttons.
		new ToolItem(panel, SWT.SEPARATOR);
		// Move down is placed before move up, so the toolbar reads add, remove, separator, down,
		// up.
		createButton(panel, mActions.get(Actions.MOVE_DOWN_ACTION));
		createButton(panel, mActions.get(Actions.MOVE_UP_ACTION));
	}

	/**
	 * These buttons are plain ToolItems rather than action contribution items, so this listener
	 * runs the action by hand, and the property listener in the three-argument overload mirrors
	 * the action's enabled state.
	 */
	private void createButton(ToolBar parent, final IAction action)
	{
		ToolItem button = createButton(parent, action, SWT.PUSH);
		button.addSelectionListener(new SelectionListener()
		{
			public void widgetSelected(SelectionEvent e)
			{
				action.run();
			}

			public void widgetDefaultSelected(SelectionEvent e)
			{
			}
		});
	}

	private ToolItem createButton(ToolBar parent, final IAction action, int style)
	{
		final ToolItem button = new ToolItem(parent, style);
		button.setToolTipText(action.getText());
		// The icon is looked up in the plugin image registry under the descriptor's toString key,
		// so it only appears if an image was registered under that same key.
		button.setImage(SearchTreePlugin.getDefault().getImageRegistry().get(action.getImageDescriptor().toString()));
		action.addPropertyChangeListener(new IPropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent event)
			{
				// Only the enabled property is mirrored; changes to the action's text or image do
				// not reach the button.
				if ("enabled".equals(event.getProperty()))
					button.setEnabled(action.isEnabled());
			}
		});
		return button;
	}
	private void createList(Composite parent)
	{
		mTreeViewer = new TreeViewer(parent, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
		mTreeViewer.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));
		mTreeViewer.getTree().setLinesVisible(false);
		mTreeViewer.setContentProvider(new VirtualTreeContentProvider());
		mTreeViewer.setLabelProvider(new VirtualTreeLabelProvider());
		mTreeViewer.addSelectionChangedListener(new ISelectionChangedListener()
		{
			public void selectionChanged(SelectionChangedEvent event)
			{
				updateActions();
			}
		});

	}

	/**
	 * The viewer's input is the document's first child, not the document itself, and a null input
	 * clears the viewer. The file and resource type are kept for the add action, which picks its
	 * metadata source from them.
	 */
	public void setInput(IFile file,TreeNode input, ResourceType resourceType)
	{
		mModelFile = file;
		mResourceType = resourceType;

		mModelDocument = input;

		if(input != null)
		{
			mTreeViewer.setInput(input.getChild(0));		
			mTreeViewer.expandAll();
		}
		else
			mTreeViewer.setInput(null);


		updateActions();
	}


	/**
	 * Returns null when nothing is selected; because the viewer is SWT.SINGLE, at most one node
	 * can be selected.
	 */
	private TreeNode getSelectedNode()
	{
		IStructuredSelection selection = (IStructuredSelection) mTreeViewer.getSelection();
		TreeNode selectedNode = (TreeNode) selection.getFirstElement();
		return selectedNode;
	}

	private static class VirtualTreeLabelProvider extends BaseLabelProvider implements ITableLabelProvider,
			ILabelProvider
	{		
		public Image getColumnImage(Object element, int columnIndex)
		{
			return null;
		}

		public String getColumnText(Object element, int columnIndex)
		{
			return getText(element);
		}

		public Image getImage(Object element)
		{
			return null;
		}

		/**
		 * Names that HierarchicalTreeBuilder recognises as hierarchical are shown with a "
		 * (Hierarchical)" suffix.
		 */
		public String getText(Object element)
		{
			TreeNode node = (TreeNode) element;
			String result = node.getName();
			if (HierarchicalTreeBuilder.isHierarchical(result))
				result = result + " (Hierarchical)";
			return result;
		}
	}


	/**
	 * Only a status matching ERROR is reported, both to the plugin log and in an error dialog; a
	 * null status and OK, info or warning statuses are ignored.
	 */
	private void handleActionResult(IStatus status)
	{
		if(status != null && status.matches(IStatus.ERROR))
		{
			SearchTreePlugin.logError(getClass(),status.getMessage(),status.getException());
			CommonPlugin.errorMessage(getClass(),getShell(), 
					Messages.getString("SearchQueryDesignPanel.ERROR_MESSAGE_TITLE"),
					status.getMessage(),
					status);
		}
	}

	/**
	 * Presents a single level: getElements keeps only the virtualfolder children of the input
	 * node, and every element reports no children, so the viewer never shows nested nodes even
	 * after expandAll.
	 */
	private static class VirtualTreeContentProvider implements IStructuredContentProvider, ITreeContentProvider
	{

		public void dispose()
		{
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
		{

		}

		public Object[] getElements(Object inputElement)
		{
			// A null input, as set by setInput(null), yields an empty list.
			if(inputElement == null) 
				return new Object[0];

			TreeNode root = (TreeNode) inputElement;

			List<TreeNode> elements = root.getChildren();
			ArrayList<TreeNode> result = new ArrayList<TreeNode>();
			for(int i=0;i<elements.size();i++)
			{
				TreeNode node = (TreeNode) elements.get(i);	
				// Children of other node types stay in the document but are hidden here; for
				// example, children [virtualfolder A, other B, virtualfolder C] show as A and C.
				if(NodeType.virtualfolder.equals(node.getType()))
					result.add(node);
			}

			return result.toArray();

		}

		public Object[] getChildren(Object parentElement)
		{
			return new Object[0];

		}

		public Object getParent(Object element)
		{
			return null;
		}

		public boolean hasChildren(Object element)
		{
			return false;
		}

	}

	/**
	 * Removes the selected folder through the operations object; updateActions keeps this action
	 * disabled while nothing is selected.
	 */
	private class DeleteAction extends Action
	{

		public DeleteAction(String text, ImageDescriptor image)
		{
			super(text, image);
		}

		public void run()
		{
			IStatus status = mOperations.doRemoveFolderNodeAction(mModelFile,mModelDocument, getSelectedNode(), mTreeViewer);
			handleActionResult(status);
		}

	}

	private class MoveUpDownAction extends Action
	{
		// 0 moves the folder up, 1 moves it down
		private final int mDirection;

		public MoveUpDownAction(String label, ImageDescriptor icon, int direction)
		{
			super(label, icon);
			mDirection = direction;
		}

		public void run()
		{
			IStatus status = mOperations.doMoveFolderAction(mModelFile,mModelDocument,getSelectedNode(), mDirection, mTreeViewer);		
			handleActionResult(status);
		}
	}


	/**
	 * Builds the folder name for a metadata node. A plain node gives its metadata key. A hierarchy
	 * root walks down the first child at each level and collects each name, so root key K with a
	 * first-child chain Region then City gives buildHierarchicalMetadataKey(K, [Region, City]). A
	 * null node gives null.
	 */
	private String getNodePath(MetadataNode node)
	{

		if(node != null)
		{
			if(node.isHierarchyRoot())
			{
				String root = node.getMetadataKey();
				ArrayList<String> path = new ArrayList<String>();

				// The walk relies on a hierarchy root also being a DataModelNode, since it needs
				// getChildLength and getChild.
				DataModelNode current = (DataModelNode) node;

				// The walk stops at the first node without children, so only the leftmost branch
				// of the hierarchy contributes to the path.
				while(current.getChildLength() > 0)
				{
					current = (DataModelNode) current.getChild(0);
					path.add(current.getName());
				}

				return HierarchicalTreeBuilder.buildHierarchicalMetadataKey(root, path);
			}
			else
				return node.getMetadataKey();
		}
		else
			return null;
	}

	/**
	 * Compares the computed path with the names of all children of the viewer input, including
	 * children that are not virtual folders, so a selection is skipped if any child already
	 * carries that name.
	 */
	private boolean existsInTree(MetadataNode node)
	{
		TreeNode input = (TreeNode) mTreeViewer.getInput();
		List<TreeNode> children = input.getChildren();
		String nodePath = getNodePath(node);

		for(int i=0;i<children.size();i++)
		{
			TreeNode modelTreeNode = (TreeNode) children.get(i);	
			if(nodePath.equals(modelTreeNode.getName()))
				return true;

		}

		return false;
	}  

	private class AddAction extends Action
	{

		public AddAction(String text, ImageDescriptor image)
		{
			super(text, image);
		}

		public void run()
		{
			try
			{
				// Adding only proceeds when the workbench has an active editor; otherwise the
				// action does nothing.
				IEditorPart editorPart = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
				if(editorPart != null)
				{
					MetadataNodeInstance metadata = null;

					// The content provider is told whether it serves a data binding, and hierarchy
					// roots get a dedicated metadata icon instead of the default column image.
					MetaDataTreeContentProvider contentProvider = new MetaDataTreeContentProvider(ResourceType.DOCUMENT_DATA_BINDING.equals(mResourceType)) 
					{
						public Image getColumnImage(Object element, int columnIndex)
						{
							DataModelNode node = unwrapNode(element);

							if(node.isHierarchyRoot())
								return DataMappingPlugin.getImage("icons/metadataElement.gif");
							else
								return super.getColumnImage(element, columnIndex);
						}                    

					} ;

					MetadataLoader metadataLoader = CommonPlugin.getInstance().getMetadataLoader();                    

					// Model resources first try the project's hierarchy metadata. Data bindings,
					// and any case where that lookup yields nothing, fall back to all metadata; if
					// that is also null, the user is told and the action stops.
					if(ResourceType.MODEL.equals(mResourceType))
					{
						contentProvider.setResourceType(MetadataNode.METADATA_RESOURCETYPE_MODEL);

						if(mModelFile != null)
							metadata = metadataLoader.getProjectHierarchyMetadata(mModelFile.getProject());                        
					}
					else if(ResourceType.DOCUMENT_DATA_BINDING.equals(mResourceType))
						contentProvider.setResourceType(MetadataNode.METADATA_RESOURCETYPE_DATABINDING);

					if(metadata == null)
					{
						metadata = metadataLoader.getAllMetadata();
						if(metadata == null)
						{
							CommonPlugin.errorMessage(getClass(),getShell(),
									Messages.getString("MetadataDialogCellEditor.METADATA_ERROR_TITLE"),
									Messages.getString("MetadataDialogCellEditor.NO_METADATA_FOUND"));
							return;
						}
					}


					// Only searchable metadata is offered, in sorted order, and several entries
					// may be chosen at once.
					contentProvider.setAllowedSearchable(Boolean.TRUE);    
					contentProvider.setSorted(true);                    

					MetadataSelectionDialog dlg = new MetadataSelectionDialog(getShell(), contentProvider,contentProvider);
					dlg.setAllowMultiple(true);
					dlg.setMetadataNode(metadata.getNode());
					dlg.setTitle(Messages.getString("SearchQueryDesignPanel.SELECT_CATEGORY_TITLE"));

					// Cancelling the dialog adds nothing.
					if (dlg.open() != Window.OK)
					{
						return;
					}

					Object[] dlgResult = dlg.getResult();

					for(int i=0;i<dlgResult.length;i++)
					{
						MetadataNode node = null;
						// Results that are not node holders, or whose node is not a MetadataNode,
						// are skipped.
						if(dlgResult[i] instanceof IDataModelNodeHolder)
							node =	((IDataModelNodeHolder) dlgResult[i]).getNode() instanceof MetadataNode ? (MetadataNode) ((IDataModelNodeHolder) dlgResult[i]).getNode() : null;                        

						// Each new node is created separately as a virtualfolder under the
						// document's first child, named by its path, and its status is handled on
						// its own before the next selection is processed.
						if(node != null && !existsInTree(node))                        
						{

							IStatus status = mOperations.doCreateQueryNodeAction(mModelDocument, mModelFile, mModelDocument.getChild(0), null, NodeType.virtualfolder,
									getNodePath(node), mTreeViewer);
							handleActionResult(status);

						}
					}	
				}
			}
			catch(IOException ex)
			{
				// Load failures are reported through Debug only, without a dialog to the user.
				Debug.reportException("Unable to load metadata.",ex);
			}
			catch(ProviderException ex)
			{
				Debug.reportException("Unable to load metadata.",ex);
			}

		}
	}


	private void enableAction(Actions actionKey, boolean enable)
	{
		IAction action = mActions.get(actionKey);
		action.setEnabled(enable);
	}


	/**
	 * Delete needs a selection, move up needs a previous node that is itself a virtualfolder, move
	 * down needs any next node found by getNextSameNode, and add needs only a viewer input.
	 */
	private void updateActions()
	{
		TreeNode selected = getSelectedNode();

		boolean canDelete = selected != null;
		enableAction(Actions.DELETE_ACTION, canDelete);

		// Move up also checks the previous node's type, so a folder directly after a sibling that
		// is not a folder cannot move up.
		TreeNode prev = mOperations.getPreviousSameNode(selected);		
		boolean canMoveUp = selected != null && prev != null && NodeType.virtualfolder.equals(prev.getType());
		enableAction(Actions.MOVE_UP_ACTION, canMoveUp);

		boolean canMoveDown = selected != null && mOperations.getNextSameNode(selected) != null;
		enableAction(Actions.MOVE_DOWN_ACTION, canMoveDown);

		enableAction(Actions.ADD_ACTION, mTreeViewer.getInput() != null);
	}

}
