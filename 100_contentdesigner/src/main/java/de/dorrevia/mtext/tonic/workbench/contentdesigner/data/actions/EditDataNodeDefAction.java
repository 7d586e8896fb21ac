/*
 * Edits the definition of the selected data node in one of three ways. If the definition is
 * changeable it is edited in place through the provider. For a definition taken from a data model,
 * the referenced data model file is resolved and opened, and the node is selected by its path
 * relative to the referencing node. For metadata, the initial data binding's metadata container is
 * loaded, the matching metadata node or nearest ancestor gives the origin document, and the
 * metadata editor opens there. Load or open failures are logged as warnings and end the action.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.data.actions;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;
import de.dorrevia.mtext.format.dataprovider.ResourceMetadataProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.DataNodeRef;
import de.dorrevia.mtext.tonic.dom.Metadata;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.DataView;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.data.model.AbstractDataNodeObject;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.util.EclipseUtils;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.DataModelEditor;
import de.dorrevia.mtext.workbench.datamapping.editors.metadata.MetadataEditor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PartInitException;

/**
 * Data view node action that edits the definition of the selected data node.
 * <br/>
 * If the definition can't be changed here, the data model editor or the metadata editor
 * the definition comes from is opened at the corresponding node.
 */
public class EditDataNodeDefAction extends AbstractDataViewNodeAction {

	public EditDataNodeDefAction() {
		super(Messages.getString("EditDataNodeDefAction.Text"), ContentDesignerPlugin.getImageDescriptor("icons/edit.gif")); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	@Override
	public void run() {
		AbstractDataNodeObject selectedDataNodeObject = getSelectedDataNodeObject();
		if (selectedDataNodeObject != null) {
			if (selectedDataNodeObject.canChangeDefinition()) {
				mDataViewProvider.editDataDef(selectedDataNodeObject, getActionListener());
			} else if (selectedDataNodeObject.isDataModelNodeDefinition()) {
				// open data model node
				AbstractDataNodeObject nodeObjectWithReferencedDefinition = selectedDataNodeObject.getNodeWithReferencedDefinition();
				DataNode nodeWithReferencedDefinition = nodeObjectWithReferencedDefinition.getDataNode();
				DataNode baseReferencedDataNode = nodeWithReferencedDefinition;
				// Follows reference nodes until it reaches one that is not a reference; this node
				// is later the stop point for the relative path of the selected node.
				while (baseReferencedDataNode instanceof DataNodeRef) {
					baseReferencedDataNode = ((DataNodeRef)baseReferencedDataNode).getResolvedReference();
				}
				String ref = nodeWithReferencedDefinition.getDefinition().getRef();
				DocumentName fromPath = DocumentName.fromPath(ref);
				// A relative reference is resolved against the project of the current base
				// context, so the live workspace file of the data model can be found.
				if (!fromPath.isAbsolute()) {
					//convert ref to "absolute" document name by using workspace project 
					FolderName checkBase = BaseContext.checkBase(null);
					FolderName projectFolder = checkBase.getProjectFolder();
					
					String projectName = projectFolder.getProjectName();
					IProject project = WorkspaceResourceUtils.findProject(projectName);
					
					// we have to resolve it, to get hold on the current live resource
					String resourceReference = WorkspaceResourceUtils.resolveResourceReference(project, ref, ResourceType.DATA_MODEL, true, true);
					
					fromPath = DocumentName.fromPath(resourceReference);
				}
				
				IPath documentName = PathUtil.fromDocumentName(fromPath, null);
				IFile file = WorkspaceResourceUtils.getFile(documentName);
				IEditorPart editor = null;
				try {
					// If opening fails, editor stays null and the instanceof check below skips
					// node selection.
					editor = EclipseUtils.openEditor(file);
				} catch (PartInitException ex) {
					CommonPlugin.logWarning(getClass(), ex.getLocalizedMessage());
				}
				if (editor instanceof DataModelEditor) {
					DataModelEditor dataModelEditor = (DataModelEditor)editor;
					editor.setFocus();
					DataNode dataNode = selectedDataNodeObject.getDataNode();
					// Example: for a selected node c whose parent is b, with b as the base node,
					// the path is the separator followed by c.
					String nodePath = getDataModelNodePath(dataNode, baseReferencedDataNode);
					dataModelEditor.selectNode(nodePath, false);
				}
			} else if (selectedDataNodeObject.isMetadata()) {
				// open metadata
				Root root = selectedDataNodeObject.getInstance().getRoot();
				// The name stored under the initial data binding metadata key names the metadata
				// container loaded below.
				String initialDataBindingName = (String)root.getMetadata(Metadata.INITIAL_DATA_BINDING, null);
				
				DocumentName name = new DocumentName(initialDataBindingName);
				ResourceType type = ResourceType.METADATA_CONTAINER;
				IResourceProvider resourceProvider = CommonPlugin.getWorkbenchResourceProvider();
				MetadataNodeInstance resourceMetadata = null;
				try {
					resourceMetadata = ResourceMetadataProvider.loadResourceMetadata(name, type, resourceProvider);
				} catch (ProviderException ex) {
					CommonPlugin.logWarning(DataView.class, ex.getLocalizedMessage());
				} catch (IOException ex) {
					CommonPlugin.logWarning(DataView.class, ex.getLocalizedMessage());
				}
				// Either caught exception leaves resourceMetadata null, so the action ends here
				// after logging.
				if (resourceMetadata == null) {
					return;
				}
				
				DataNode dataNode = selectedDataNodeObject.getDataNode();
				String path = dataNode.getPath();
				List<DataModelNodeInstance> metadataNodes = new ArrayList<DataModelNodeInstance>();
				resourceMetadata.findMetadataNode(path, -1, metadataNodes);
				
				DataModelNodeInstance dataModelNodeInstance = null;
				DocumentName originDocumentName = null;
				if (!metadataNodes.isEmpty()) {
					// Only the first match is used.
					dataModelNodeInstance = metadataNodes.get(0);
					originDocumentName = this.getOriginDocumentName(dataModelNodeInstance);
				} else {
					// use the metadata node of the nearest ancestor that has one
					DataModelNodeInstance o = null;
					// Walks up the parent nodes until one has a metadata node. If none has one,
					// the loaded container itself is used. dataModelNodeInstance stays null on
					// this path, which selects the node by data node paths later.
					DataNode dn = dataNode.getParentNode();
					while (dn != null) {
						String dnPath = dn.getPath();
						List<DataModelNodeInstance> dnMetadataNodes = new ArrayList<DataModelNodeInstance>();
						resourceMetadata.findMetadataNode(dnPath, -1, dnMetadataNodes);
						if (!dnMetadataNodes.isEmpty()) {
							o = dnMetadataNodes.get(0);
							break;
						} else {
							dn = dn.getParentNode();
						}
					}
					
					if (o == null) {
						o = resourceMetadata;
					}
					
					originDocumentName = this.getOriginDocumentName(o);
				}
				
				if (originDocumentName == null) {
					CommonPlugin.logWarning(DataView.class, "Origin document name of metadata node \"" + path + "\" not found." ); //$NON-NLS-1$ //$NON-NLS-2$
					return;
				}
				
				String ref = originDocumentName.toString();
				IFile file = WorkspaceResourceUtils.getFile(ref);
				IEditorPart editor = null;
				try {
					editor = EclipseUtils.openEditor(file);
				} catch (PartInitException ex) {
					CommonPlugin.logWarning(getClass(), ex.getLocalizedMessage());
				}
				if (editor instanceof MetadataEditor) {
					MetadataEditor metadataEditor = (MetadataEditor)editor;
					editor.setFocus();
					// Without an exact match, the node's own path is tried first and then each
					// ancestor's, stopping at the first path the editor manages to select.
					if (dataModelNodeInstance == null) {
						DataNode n = dataNode;
						while (n != null) {
							String nodePath = this.getDataModelNodePath(n, null);
							if (metadataEditor.selectNode(nodePath, true)) {
								break;
							}
							n = n.getParentNode();
						}
					} else {
						// With an exact match, climbs to the nearest enclosing
						// MetadataNodeInstance and selects its node path; nothing is selected if
						// there is none.
						DataModelNodeInstance n = dataModelNodeInstance;
						while (n != null && !(n instanceof MetadataNodeInstance)) {
							n = n.getParent();
						}
						if (n != null) {
							String nodePath = n.getNode().getPath();
							metadataEditor.selectNode(nodePath, true);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Builds the path by walking up parents and prepending the separator plus each node's name. It
	 * stops at the top node, whose name is left out, or once root is reached, whose name is also
	 * left out. A null root yields the full path below the top node.
	 */
	private String getDataModelNodePath(DataNode dataNode, DataNode root) {
		StringBuffer sb = new StringBuffer();
		DataNode node = dataNode;
		while (true) {
			String name = node.getName();
			DataNode parent = node.getParentNode();
			if (parent == null) {
			    break;
			}
			sb.insert(0, DataModelNode.NODE_PATH_SEPARATOR_STRING + name);
			node = parent;
			if (node == root) {
			    break;
			}
		}
		return sb.toString();
	}
	
	/**
	 * Starting at the given instance and climbing parents, returns the first MetadataNodeInstance
	 * whose origin resource name is not null, or null if none exists.
	 */
	private MetadataNodeInstance getMetadataNodeInstanceWithOriginResourceName(DataModelNodeInstance nodeInstance) {
		if (nodeInstance == null) {
			return null;
		}
		DataModelNodeInstance instance = nodeInstance;
		while (instance != null) {
			if (instance instanceof MetadataNodeInstance) {
				MetadataNodeInstance metadataNodeInstance = (MetadataNodeInstance)instance;
				DocumentName originDocumentName = metadataNodeInstance.getOriginResourceName();
				if (originDocumentName != null) {
					return metadataNodeInstance;
				}
			}
			instance = instance.getParent();
		}
		return null;
	}
	
	/**
	 * Gives the origin document name of the nearest metadata instance that carries one, or null
	 * for a null input or when no instance in the parent chain has one.
	 */
	private DocumentName getOriginDocumentName(DataModelNodeInstance nodeInstance) {
		if (nodeInstance == null) {
			return null;
		}
		MetadataNodeInstance metadataNodeInstance = this.getMetadataNodeInstanceWithOriginResourceName(nodeInstance);
		if (metadataNodeInstance == null) {
			return null;
		}
		DocumentName result = metadataNodeInstance.getOriginResourceName();
		if (result == null) {
			result = metadataNodeInstance.getMetadata().getOriginDocumentName();
		}
		return result;
	}
}
