/*
 * Builds the effective metadata tree for a resource or project and turns such trees into property
 * sets. The main loadMetadata lists the METADATA_CONTAINER resources of the project folder and
 * merges each project metadata file into one MetadataNodeInstance through
 * loadDatamodelFromContent. It then filters the result by resource-type masks, merges the
 * resource's own content on top as top-level values, stamps the real resource name and optionally
 * computes values. Merging goes through mergeDataModelInstances for metadata trees and through
 * mergeResourceDataModelInstances for generic providers, with mergeMetadataValues handling
 * multiple-valued nodes by UUID. pushInherited keeps a deep copy of earlier values as the
 * inherited branch. Loaded content is cached as a deep copy in the parent resource's user data,
 * and callers always receive further copies.
 */
package de.dorrevia.mtext.format.datamapping;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.api.databinding.GenericDataProvider;
import de.dorrevia.mtext.api.databinding.ScriptEvalException;
import de.dorrevia.mtext.data.Node;
import de.dorrevia.mtext.data.NodeDef;
import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.model.Compression;
import de.dorrevia.mtext.docstore.model.project.HierarchicalTreeBuilder;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceProviderDecorator;
import de.dorrevia.mtext.docstore.resource.DocumentResource;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjects;
import de.dorrevia.mtext.format.dataprovider.EmbeddedObjectsResourceProvider;
import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.MultiProperties;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Helper class which manages metadata instances.
 */
public class MetadataBuilder {

	/**
	 * Message key whose localized text prefixes property names of non-system metadata nodes in
	 * computeDocumentProperties.
	 */
	public static final String CUSTOM_METADATA  = "MetadataBuilder.CUSTOM_METADATA"; //$NON-NLS-1$
	/**
	 * Message key whose localized text prefixes property names of system metadata nodes in
	 * computeDocumentProperties.
	 */
	public static final String STANDARD_METADATA = "MetadataBuilder.STANDARD_METADATA"; //$NON-NLS-1$
	/**
	 * Provider name that computeDocumentProperties compares case-insensitively and maps to an
	 * empty name before its "CURRENT" check.
	 */
	public static final String METADATA = "METADATA";
	
	/**
	 * Name given to the root model node by createEmptyMetadata.
	 */
	public static String METADATA_ROOT = "Metadata";
	
	/**
	 * File name of project-level metadata; loadMetadata merges only containers with exactly this
	 * name and treats any document name ending in it as project metadata.
	 */
	public static String METADATAFILENAME = "project.metadata";
	
	public static DocumentName METADATA_DOCUMENT = new DocumentName(METADATAFILENAME);
	
	public static String EMBEDDED_METADATA_DATAMODEL = METADATA_ROOT + ".metadataembedded";
	/**
	 * With METADATA_ROOT as "Metadata", this evaluates to ~\Metadata.metadataembedded, because the
	 * Java literal "~\\" is a tilde followed by one backslash.
	 */
	public static String EMBEDDED_METADATA_DATAMODEL_FILENAME = "~\\" + EMBEDDED_METADATA_DATAMODEL;
	
	
	/**
	 * Creates a new metadata node instance for insertion in templates etc.
	 * 
	 * @return <code>Metadata</code> metadata node
	 */
	public static MetadataNodeInstance createEmptyMetadata() {
		
		// A fresh model is built for every call, so instances returned here share no node tree
		// with each other.
		DataModel model = new MetaDataModel( EMBEDDED_METADATA_DATAMODEL_FILENAME);
		
	    // Renaming the model to the root name makes the instance's node name "Metadata", the same
	    // as the root of loaded metadata.
	    model.setName(METADATA_ROOT);
	    return MetadataNodeInstance.createFrom(model, null);
	}
	
	/**
	 * Translates resource name into metadata name.
	 * 
	 * @param fileName UMS resource name (for example <code>test.mmod</code>).
	 * @return metadata name
	 */
	public static String getResourceMetadataFileName(String fileName ) {

		// Example: "#test.mmod" becomes "test.mmod" here and then ".test.mmod.metadata". A name
		// already ending in ".metadata" comes back with only the '#' removed.
		if( fileName.startsWith("#") ) {
			fileName = fileName.substring(1); // let metadata filename without number sign
		}
		if( !fileName.endsWith(".metadata")) {
			return "." + fileName + ".metadata";
		} else {
			return fileName;
		}
	}
	
	/**
	 * Translates resource-metadata name into resource name.
	 * 
	 * @param fileName resource-metadata name (for example <code>.test.mmod.metadata</code>).
	 * @return resource name
	 */
	public static String getResourceForMetadata(String fileName ) {

		// Inverse of getResourceMetadataFileName: the leading dot and the 9-character ".metadata"
		// suffix are cut off, so ".test.mmod.metadata" gives "test.mmod". Any name shorter than 10
		// characters makes substring throw StringIndexOutOfBoundsException.
		String result = fileName.substring(1, fileName.length() - ".metadata".length());
		int idx = result.lastIndexOf('.');
		// Names without a dot keep no extension and are returned as they are.
		if (idx > -1) {
			String extension = result.substring(idx);
			// The extension is compared with its leading dot. Only a match with the first default
			// extension of ResourceType.MODEL restores the '#' that the forward mapping strips.
			if ( ResourceType.MODEL.getDefaultExtensions()[0].equals(extension) ) {
				result = "#" + result; // models begin with number sign
			}
		}
		return result;
	}
	
	/**
	 * Translates document name into metadata document name.
	 * 
	 * @param name document name.
	 * @return document name.
	 */
	public static DocumentName getResourceMetadataName(DocumentName name, ResourceType resourceType) {
		
		// The resource type's appendDefaultExtension is applied first, so the metadata name
		// includes the extension. The result is then mapped like getResourceMetadataFileName, but
		// the folder of the original name is kept.
		String resourceName = resourceType.appendDefaultExtension( name.getName() );
		
		if( resourceName.startsWith("#") ) {
			resourceName = resourceName.substring(1); // let metadata filename without number sign
		}
		
		return( new DocumentName(name.getFolderName(), "." + resourceName + ".metadata" ) );
	}
	
	
	/**
	 * allowedResourceType and insertToDocResourceType are bit masks matched against node masks in
	 * filterProviders, where -1 turns the check off. The result is null when no project container
	 * contributes and either contentParent is null or its content yields no provider.
	 */
	public static MetadataNodeInstance loadMetadata (IResource parent, Content contentParent, IResourceProvider resourceProvider, DocumentName name , int allowedResourceType, int insertToDocResourceType,
			boolean filterEmptyMultipleInst, boolean backupTopInherited, boolean filterSpecialValues, boolean skipComputeValues)
			throws ProviderException, IOException {
		
		DataProvider provider;
		MetadataNodeInstance mergedDataModel = null;
		// This is a suffix test, so any name ending in the project metadata file name counts,
		// including one in a subfolder.
		boolean isProjectMetadata = name.getName().endsWith(METADATAFILENAME);
				
		List<ResourceInfo> metaResources = new ArrayList<ResourceInfo>();
		// Collects the metadata containers of the whole project folder, not only those of the
		// document's own folder.
		resourceProvider.listResources(metaResources, name.getFolderName().getProjectFolder(), null, ResourceType.METADATA_CONTAINER, null, false, null);
		
		// check parent-meta-resource for related sub-metadatas
		for (int i = metaResources.size() - 1; i >= 0; i--) {
			// The list is walked backwards, so the last listed container seeds the model and
			// earlier entries are merged over it, with later merges overwriting single values.
			ResourceInfo actInfo = metaResources.get(i);
			
			String foundMetaName = actInfo.getName().getName();
			if( foundMetaName.equals(METADATAFILENAME) ) {
				// The requested document itself is skipped here; its content can only enter
				// through contentParent below.
				if( name.equals(new DocumentName( actInfo.getBase(), foundMetaName )) ) {
					continue;
				}
				IResource found = resourceProvider.loadResource(actInfo.getBase(), actInfo.getName(), ResourceType.METADATA_CONTAINER);
				if( found != null && (found instanceof DocumentResource) ) {
					// Each container is merged with topLevel false and projectMetadata true under
					// its own name. The first one found also receives the mandatory system nodes
					// and instances through fillMandatatoryMetadataInstances.
					mergedDataModel = loadDatamodelFromContent(found, ((DocumentResource)found).getContent(), mergedDataModel, resourceProvider, false, allowedResourceType, insertToDocResourceType, backupTopInherited, filterSpecialValues, true, found.getName());
				}
			}
		}
		
		// The inherited part is filtered for resources, and for project metadata only when there
		// is no content to merge. Empty multiple instances are dropped here only when no content
		// follows.
		if( (!isProjectMetadata || (contentParent == null)) && mergedDataModel != null ) {
			filterProviders( mergedDataModel, allowedResourceType, insertToDocResourceType, 
					(contentParent == null) && filterEmptyMultipleInst,
					filterSpecialValues );
		}
		
		// check parent-resource
		if( contentParent != null ) {
			// The resource's own content is merged as top level. With backupTopInherited set, the
			// merge first pushes the values collected so far as the inherited branch.
			mergedDataModel = loadDatamodelFromContent(parent, contentParent, mergedDataModel, resourceProvider, true, allowedResourceType, insertToDocResourceType, backupTopInherited, filterSpecialValues, isProjectMetadata, name);
			if( mergedDataModel != null ) {
				// Filtering runs again after the merge, so nodes brought in by the resource
				// content are also checked against the masks.
				filterProviders( mergedDataModel, allowedResourceType, insertToDocResourceType, filterEmptyMultipleInst, filterSpecialValues );
			}
		}
		
		if( mergedDataModel != null ) {
			// The real resource name is set on the model node and on the inherited copy's node.
			// Both casts require these nodes to be MetaDataModel instances.
			DataModelNode node = mergedDataModel.getNode();
			((MetaDataModel)node).setRealResourceName(name.toString());
			MetadataNodeInstance inheritedFrom = mergedDataModel.getInheritedFrom();
			if( inheritedFrom != null ) {
				((MetaDataModel)inheritedFrom.getNode()).setRealResourceName(name.toString());
			}

			if( !skipComputeValues ) {
				// Computed values are reset before computeAll so that values from the merged
				// sources are recomputed.
				mergedDataModel.resetComputed();
				try {
					// A ScriptEvalException is swallowed, so the model is still returned with
					// whatever values were computed before the failure.
					mergedDataModel.computeAll(resourceProvider);
				} catch (ScriptEvalException e) {
					// computation errors are ignored
				}
			}
			try {
				// get(name, 0) throws IndexOutOfBoundsException when no assignee instance exists;
				// the catch below covers that case.
				provider = mergedDataModel.get(MetadataNode.METADATA_ASSIGNEE_NAME, 0);
				String asigneeVal = provider.getValue();
				// addMandatorySystemMetadataInstances defaults the assignee to
				// SYSTEM_METADATA_VALUE_REMOVED. When filterSpecialValues is set, an assignee
				// still holding that value, in any letter case, is dropped from the result.
				if( filterSpecialValues && asigneeVal.equalsIgnoreCase(MetadataNodeInstance.SYSTEM_METADATA_VALUE_REMOVED) ) {
					mergedDataModel.remove( provider );
				}
			} catch (IndexOutOfBoundsException ioobe) {
				// no assignee instance present
			}
		}
		
		return( mergedDataModel );
	}

	/**
	 * Loads metadata from input stream.
	 * 
	 * @param is stream containing compressed metadata.
	 */
	public static MetadataNodeInstance loadMetadata(InputStream is, IResourceProvider resourceProvider, DocumentName name , int allowedResourceType, int insertToDocResourceType, boolean filterEmptyMultipleInst, boolean backupTopInherited, boolean filterSpecialValues)
		throws IOException, ProviderException {
		
		// The stream is read as ZIP-compressed content with no parent resource, so nothing is
		// cached and values are always computed.
		return( loadMetadata( null, new Content(is, Compression.ZIP), resourceProvider, name, allowedResourceType, insertToDocResourceType, filterEmptyMultipleInst, backupTopInherited, filterSpecialValues, false ) );
		
	}

	/**
	 * Loads metadata from resource.
	 */
	public static MetadataNodeInstance loadMetadata(IResource resource, IResourceProvider resourceProvider, int allowedResourceType, int insertToDocResourceType,
			boolean filterEmptyMultipleInst, boolean backupTopInherited, boolean filterSpecialValues, boolean skipComputeValues)
		throws ProviderException, IOException {
		
		Content content = null;

		// For a resource that is not a DocumentResource, content stays null, so only the project
		// containers are merged and filtered.
		boolean isDocumentResource = (resource instanceof DocumentResource);
		if( isDocumentResource ) {
			content = ((DocumentResource)resource).getContent();
		}
		
		return( loadMetadata( resource, content, resourceProvider, resource.getName(), allowedResourceType, insertToDocResourceType, filterEmptyMultipleInst, backupTopInherited, filterSpecialValues, skipComputeValues ) );
	}

	
	/**
	 * Adds a dataprovider to the root dataprovider and appends its node
	 * to the root node or replaces the root's child node of the same name.
	 * @param originRootInstance initial root instance.
	 * @param changeToNode node to set for inserted instance
	 * @param changeToNodeInstance instance to add
	 * @param setTopLevel true, if the instance become a 'top-level' node
	 */
	private static void addChildDataNodeInstance(
			MetadataNodeInstance originRootInstance,
			DataModelNode changeToNode,
			MetadataNodeInstance changeToNodeInstance,
			boolean setTopLevel) {

		// The instance is added first and its node is attached afterwards. Replacing an existing
		// same-name child keeps exactly one node per name under the root node.
		originRootInstance.add(changeToNodeInstance);
		DataModelNode origin = originRootInstance.getNode();
		DataModelNode modelForProvider = origin.getChildByName(changeToNode.getName());

    	// setTopLevel marks the node, the instance and, recursively, every sub-provider of the
    	// instance.
    	if( setTopLevel ) {
    		((MetadataNode)changeToNode).setTopLevel(true);
    		changeToNodeInstance.setTopLevel(true);
    		setSubProvidersTopLevel(changeToNodeInstance);
    	}
		
		if(  modelForProvider == null ) {
			originRootInstance.getNode().appendChild( changeToNode );
		} else {
			originRootInstance.getNode().replaceChild(modelForProvider, changeToNode );
		}
	}
	
	/**
	 * Loads metadata from content and merges it into the parent data model.
	 * @param parentResource resource whose user data caches the loaded metadata (can be null).
	 * @param resourceProvider resource provider.
	 * @return loaded root metadata node instance.
	 * @throws IOException thrown if a loading problem occur.
	 */
	public static MetadataNodeInstance loadDatamodelFromContent(IResource parentResource, Content content, MetadataNodeInstance parentDataModel, IResourceProvider resourceProvider, boolean topLevel, int allowedResourceType, int insertToDocResourceType, boolean backupTopInherited, boolean filterSpecialValues, boolean projectMetadata, DocumentName name) throws IOException, ProviderException {

		// A new EmbeddedObjects is used per call, so loaded embedded objects are never shared
		// between loads.
		EmbeddedObjects eo = new EmbeddedObjects();

		DataProvider metaProv = null;
		MetadataNodeInstance newMetaDataModel = null;
		
		// Cache lookup: when the resource's user data already holds a MetadataModelUserData, a
		// deep copy of its instance is used and the content is not read.
		if( parentResource != null ) {
			if( parentResource.getUserData() instanceof MetadataModelUserData ) {
				MetadataNodeInstance dataModel = ((MetadataModelUserData)parentResource.getUserData()).getInstance();
				metaProv = deepCopy( dataModel );				
			} else {
				// Locking on the resource and checking again keeps two threads from both loading
				// and storing the same resource's metadata.
				synchronized( parentResource ) {
					if( parentResource.getUserData() instanceof MetadataModelUserData ) {
						MetadataNodeInstance dataModel = ((MetadataModelUserData)parentResource.getUserData()).getInstance();
						metaProv = deepCopy( dataModel );				
					} else {
						metaProv = loadProviderFromContent(content, resourceProvider, eo, metaProv);
						if( metaProv instanceof MetadataNodeInstance ) {
							// Only MetadataNodeInstance results are cached, and as their own deep
							// copy, so merges on the returned provider do not change the cache.
							// Other provider types are loaded again on every call.
							parentResource.setUserData( new MetadataModelUserData(null, deepCopy( (MetadataNodeInstance)metaProv ) ) );
						}
					}
				}
			}
		} else {
			metaProv = loadProviderFromContent(content, resourceProvider, eo, metaProv);
		}
		
		if( metaProv != null ) {
			
			// A metadata tree from project metadata either seeds the model, when nothing has been
			// collected yet, or is merged into it through mergeDataModelInstances.
			if( projectMetadata && metaProv instanceof MetadataNodeInstance ) {
				newMetaDataModel = (MetadataNodeInstance)metaProv;
				setOriginResourceName( newMetaDataModel, name );
				
				if( parentDataModel == null ) {
					fillMandatatoryMetadataInstances(topLevel, allowedResourceType,
							insertToDocResourceType, newMetaDataModel);
					parentDataModel = newMetaDataModel;
				} else {
					mergeDataModelInstances(parentDataModel,
							newMetaDataModel, topLevel, backupTopInherited, filterSpecialValues, name);
				}
			} else {
				// For resource content with nothing collected so far, an empty metadata model is
				// returned, and the loaded provider is not merged in this case.
				if( parentDataModel == null ) {
					parentDataModel = createEmptyMetadata();
				} else {
					// With projectMetadata set but a provider that is not a MetadataNodeInstance,
					// nothing is merged and the collected model is returned unchanged.
					if( !projectMetadata ) {

						MetadataNodeInstance defaultGroupAssignee = null;
						// mergeResourceDataModelInstances only visits names already present in the
						// destination. A source group assignee therefore needs a destination
						// instance, which is created here with an empty value. createDefaultValue
						// returns null if the model has no such node.
						DataProvider mgatProvider = metaProv.getSubProvider(MetadataNode.METADATA_GROUP_ASSIGNEE_NAME);
						DataProvider mgapProvider = parentDataModel.getSubProvider(MetadataNode.METADATA_GROUP_ASSIGNEE_NAME);
						if(  mgatProvider != null && mgapProvider == null ) {
							defaultGroupAssignee = createDefaultValue(parentDataModel, MetadataNode.METADATA_GROUP_ASSIGNEE_NAME, "");
						}
					
						mergeResourceDataModelInstances(parentDataModel,
								(GenericDataProvider)metaProv, backupTopInherited, filterSpecialValues, name);
						
						if( defaultGroupAssignee != null ) {
							// The placeholder is removed by instance after the merge, whether or
							// not the merge wrote into it.
							parentDataModel.remove(defaultGroupAssignee); // remove default group assignee value if not filled from resource
						}
					}
				}
			}
			
		}
		return( parentDataModel );
	}

	/**
	 * Embedded objects are resolved through a decorator that puts the embedded-object provider
	 * first and the given provider second. A compression failure becomes an IOException that keeps
	 * the original cause. Only the first data provider is returned; when there is none, the passed
	 * metaProv is returned, which is null at both call sites.
	 */
	private static DataProvider loadProviderFromContent(Content content,
			IResourceProvider resourceProvider, EmbeddedObjects eo,
			DataProvider metaProv) throws IOException {
		try {
				eo.loadFromContent(content, ResourceProviderDecorator.decorate(
					new EmbeddedObjectsResourceProvider(eo), resourceProvider,
					ResourceProviderDecorator.DecorateMode.FIRST));
		}
		catch (Content.ContentCompressionException e) {
			throw new IOException(e.getMessage(), e);
		}

		Iterator<DataProvider> iterator = eo.getDataProviders();
		
		if( iterator.hasNext() ) {
			metaProv = iterator.next();
		}
		return metaProv;
	}

	/**
	 * Adds obligate meta data instances
	 * 
	 * @param topLevel
	 * @param allowedResourceType
	 * @param insertToDocResourceType
	 * @param newMetaDataModel
	 */
	public static void fillMandatatoryMetadataInstances(boolean topLevel,
			int allowedResourceType, int insertToDocResourceType,
			MetadataNodeInstance newMetaDataModel) {
		// With topLevel set, the whole loaded subtree is marked top level before defaults are
		// added.
		if( topLevel ) {
			setSubProvidersTopLevel( newMetaDataModel );
		}
		// Node definitions must be added before instances, because createDefaultValue returns null
		// for names that the model does not define.
		addMandatorySystemMetadata( newMetaDataModel.getNode(), allowedResourceType, insertToDocResourceType );
		addMandatorySystemMetadataInstances(newMetaDataModel);
	}

	/**
	 * Recursively drops instances whose nodes do not fit the masks, or that are deleted or empty,
	 * and returns the number of children that remain. On exit i equals root.count().
	 */
	private static int filterProviders( MetadataNodeInstance root, int allowedResourceType, int insertToDocResourceType, boolean filterEmptyMultipleInst, boolean filterDeletedFlag ) {
		
		int i = 0;
		
		// i advances only when nothing was removed, because a removal shifts the next provider
		// into position i.
		while( root.count() > i ) {
			DataProvider dataProvider = root.get(i);
			boolean next = true;
			if( dataProvider instanceof MetadataNodeInstance ) {
				DataModelNode node = ((MetadataNodeInstance)dataProvider).getNode();
				if( node instanceof MetadataNode ) {
					
					// The child count is read before the recursion, since the recursion can remove
					// child nodes from this node.
					int origCnt = node.getChildLength();
					
					int childCnt = filterProviders( (MetadataNodeInstance)dataProvider, allowedResourceType, insertToDocResourceType, filterEmptyMultipleInst, filterDeletedFlag );
					
					// A group that had child nodes but lost all of them is removed, as is any
					// instance flagged deleted when filterDeletedFlag is set. Only the instance is
					// removed here; its node stays in the model.
					if( ((origCnt > 0) && (childCnt == 0)) || (filterDeletedFlag && ((MetadataNodeInstance)dataProvider).isDeleted()) ) {
						root.remove(i);
						continue;
					}
					
					// An empty multiple instance counts only for a multiple node without child
					// nodes and only when filterEmptyMultipleInst is set.
					boolean emptyMultiple = node.isMultiple() && (node.getChildLength() == 0) && filterEmptyMultipleInst && ((MetadataNodeInstance)dataProvider).isEmpty();
					
					// Example: with a node type mask of 2 and allowedResourceType 1, 2 & 1 = 0, so
					// a leaf is removed; with allowedResourceType -1 that test is skipped. The
					// insert-to-document mask is tested the same way, and either mismatch is
					// enough.
					if( 
							((childCnt == 0) && ((allowedResourceType != -1) && (((((MetadataNode)node).getMetadataResourceType() & allowedResourceType) == 0)) 
								|| ((insertToDocResourceType != -1) && ((((MetadataNode)node).getMetadataInsertToDocResourceType() & insertToDocResourceType) == 0 ))) )
						|| emptyMultiple ) {
						root.remove(i);
						// Besides the instance, the node definition is removed from the parent
						// node, except for an empty multiple node that still has surviving
						// children.
						if( !emptyMultiple || (childCnt == 0) ) {
							root.getNode().removeChild(node);
						}
						next = false;
					}
					
				}
			}
			if( next ) {
				i++;
			}
		}
		
		return( i );
	}

	/**
	 * Merges the instances of a resource into the destination metadata.
	 * 
	 * @param originRootInstance destination top level metadata
	 * @param rootInstance source top level metadata
	 * @param backupTopInherited
	 * @param filterSpecialValues 
	 */
	private static void mergeResourceDataModelInstances(
			MetadataNodeInstance originRootInstance, GenericDataProvider rootInstance, boolean backupTopInherited, boolean filterSpecialValues, DocumentName name) {
		
		// The inherited backup is taken before any value is overwritten, so it holds the values
		// from before this resource.
		if( backupTopInherited ) {
			pushInherited(originRootInstance);
			originRootInstance.setOriginResourceName(name);
		}
		
		// iterate over found metadata instances
		int j = 0;
		// Find an origin-instance from the loaded stack
		for( ;j < originRootInstance.count(); ) {

			// get metadata instance from start instance tree (cfg)
			MetadataNodeInstance originChildInstance = (MetadataNodeInstance)originRootInstance.get(j);
			
			String name_ = originChildInstance.getNode().getName();
			// check for same instance
			List<DataProvider> list = rootInstance.getSubProviderList(name_);
			
			// A source that supplies values for this name marks the destination's metadata node
			// for storing.
			if( list != null && list.size() > 0 ) {
				MetadataNode metadata = originChildInstance.getMetadata();
				if( metadata != null ) {
					metadata.setMarkForStore(true);
				}
				// For a multiple node, every source instance is merged separately through
				// mergeMetadataValues with resetNode true, matched by UUID.
				if( originChildInstance.getNode().isMultiple() ) {
					// list instances in destination
					for (DataProvider newSourceChildInstance : list) {
						mergeMetadataValues(originRootInstance, true, backupTopInherited, filterSpecialValues, metadata, (GenericDataProvider)newSourceChildInstance, true, name);
					}
				} else {
					// For a single node, only the first source instance is used. Its children are
					// merged first, then its value and value description are copied, and the
					// instance becomes top level with this origin.
					GenericDataProvider newSourceChildInstance = (GenericDataProvider)list.get(0);
					mergeResourceDataModelInstances(originChildInstance, newSourceChildInstance, backupTopInherited, filterSpecialValues, name);
					originChildInstance.setValue(newSourceChildInstance.getValue());
					if( newSourceChildInstance instanceof DataModelNodeInstance ) {
						originChildInstance.setValueDescription(((DataModelNodeInstance)newSourceChildInstance).getValueDescription());
					}
					originChildInstance.setTopLevel(true);
					originChildInstance.setOriginResourceName(name);
				}
			}
			// skip the following instances of the same node
			for( ;j < originRootInstance.count(); j++ ) {
				DataProvider originChildProviderToTest = originRootInstance.get(j);
				if( name_ != originChildProviderToTest.getNodeName()) {
					break;
				}
			}
		}

	}

	/**
	 * Merges the instances of a metadata tree into the destination metadata.
	 * 
	 * @param originRootInstance destination top level metadata
	 * @param rootInstance source top level metadata
	 * @param isTopLevelResource true, if rootInstance is a top-level metadata resource
	 * @param backupTopInherited true, if the inherited values of a top-level resource must be backed up
	 * @param filterSpecialValues true, if all the deleted flags must be checked
	 * @param name resource name (document name)
	 */
	public static void mergeDataModelInstances(
			MetadataNodeInstance originRootInstance, MetadataNodeInstance rootInstance, boolean isTopLevelResource, boolean backupTopInherited, boolean filterSpecialValues, DocumentName name ) {
		
		// Driven by the source: every source child is merged into the destination, and unmatched
		// children are appended. The backup happens only for top-level resources that request it.
		int i = 0;
		if( isTopLevelResource ) {
			if( backupTopInherited ) {
				pushInherited(originRootInstance);
				originRootInstance.setOriginResourceName(name);
			}
		}
		
		// iterate over found metadata instances
		while( i < rootInstance.count() ) {

			// Providers that are not MetadataNodeInstance are logged at level 3 and skipped.
			if( !(rootInstance.get(i) instanceof MetadataNodeInstance) ) {
				Debug.message(String.format("Data provider with name '%s' has wrong type '%s'", 
						rootInstance.get(i).getName(), rootInstance.get(i).getClass().toString()), 3); //$NON-NLS-1$
				i++;
				continue;
			}
			MetadataNodeInstance newChildInstance = (MetadataNodeInstance)rootInstance.get(i);

			boolean found = false;
			String name_ = newChildInstance.getName();
			DataModelNode node = newChildInstance.getNode();
			// For a multiple node, the whole following run of source instances with the same name,
			// compared case-insensitively, is consumed at once. If the destination has a same-name
			// node that is not multiple, only one source instance is skipped per pass.
			if( node.isMultiple() ) {
				DataModelNode childByName = originRootInstance.getNode().getChildByName(name_);
				if( (childByName != null) && !childByName.isMultiple() ) {
					i++;
					continue; // types not equals
				}
				// When the destination already defines the node, values are merged by UUID;
				// otherwise each source instance is attached with the source's node, which
				// replaces the node added in the previous pass.
				boolean mergeValues = childByName != null;
				while( (i < rootInstance.count()) && rootInstance.get(i).getName().equalsIgnoreCase(name_) ) {
					if( !(rootInstance.get(i) instanceof MetadataNodeInstance) ) {
						Debug.message(String.format("Data provider with name '%s' has wrong type '%s'", 
								rootInstance.get(i).getName(), rootInstance.get(i).getClass().toString()), 3); //$NON-NLS-1$
						i++;
						continue;
					}
					MetadataNodeInstance child = (MetadataNodeInstance)rootInstance.get(i);
					if( mergeValues ) {
						mergeMetadataValues(originRootInstance, isTopLevelResource, backupTopInherited,filterSpecialValues, childByName, child, false, name);
					} else {
						child.setOriginResourceName(name);
						addChildDataNodeInstance(originRootInstance, newChildInstance.getNode(), child, isTopLevelResource);
					}
					i++;
				}
				continue;
			}
			
			
			// For a single node, the first same-name destination instance that is not multiple
			// takes the stored value, description and origin, and its children are merged
			// recursively. Later matches or multiple matches only set found.
			for(int j=0; j < originRootInstance.count();j++) {
				MetadataNodeInstance originChildInstance = (MetadataNodeInstance)originRootInstance.get(j);
			
				if( name_.equalsIgnoreCase(originChildInstance.getName()) ) {
					if (found || originChildInstance.getNode().isMultiple() ) {
						// there is already a metadata instance where this instance could be stored
						found = true;
					} else {
						if( isTopLevelResource ) {
							((MetadataNode)originChildInstance.getNode()).setMarkForStore(true);
							originChildInstance.setTopLevel(true);
						}
						originChildInstance.setValue( newChildInstance.getStoredValue() );
						originChildInstance.setValueDescription( newChildInstance.getValueDescription() );
						originChildInstance.setOriginResourceName(name);
						mergeDataModelInstances(originChildInstance, newChildInstance, isTopLevelResource, backupTopInherited, filterSpecialValues, name);
						found = true;
					}
				}
			}
			
			// A source child without a destination counterpart is attached as a new child together
			// with its node.
			if( !found ) {
				addChildDataNodeInstance(originRootInstance, newChildInstance.getNode(), newChildInstance, isTopLevelResource);
			}
			i++;
		}
	}

	/**
	 * Cleans the tree on add and removing of multi meta values
	 * @param destRootInstance
	 * @param isTopLevelResource
	 * @param backupTopInherited
	 * @param filterSpecialValues 
	 * @param childByName
	 * @param newSourceChildInstance
	 * @param resetNode true, if the values are merged from a resource
	 */
	private static void mergeMetadataValues(
			MetadataNodeInstance destRootInstance,
			boolean isTopLevelResource,
			boolean backupTopInherited, boolean filterSpecialValues,
			DataModelNode childByName,
			GenericDataProvider newSourceChildInstance,
			boolean resetNode,
			DocumentName name) {
		
		boolean removed = false;

		// Only for a system node, a source value equal to SYSTEM_METADATA_VALUE_EVERYONE_REMOVED,
		// in any letter case, marks the removal of the "everyone" value.
		if( (childByName instanceof MetadataNode) && ((MetadataNode)childByName).isSystemNode() ) {
			String value = newSourceChildInstance.getValue();
			removed = value.equalsIgnoreCase(MetadataNodeInstance.SYSTEM_METADATA_VALUE_EVERYONE_REMOVED);
		}
		
		if( !removed || !filterSpecialValues ) { // check if value 'everyone' was not removed and should be filtered
			// Skip removed UUIDS
			MetadataNodeInstance originInstance = null;
			if( newSourceChildInstance instanceof MetadataNodeInstance ) {

				MetadataNodeInstance newSourceChildMetadataInstance = (MetadataNodeInstance)newSourceChildInstance;
				// A UUID is generated on the source before the lookup, so the destination is
				// searched by name and UUID.
				newSourceChildMetadataInstance.generateUUID();
				originInstance = destRootInstance.getChildByUID(newSourceChildMetadataInstance.getName(), newSourceChildMetadataInstance.getUUID());

				// A deleted source with filtering removes its matching destination instance;
				// without a match the method returns at once and does no further work.
				if( newSourceChildMetadataInstance.isDeleted() && filterSpecialValues ) {
					if( originInstance == null ) {
						return;
					} else {
						destRootInstance.remove(originInstance);
					}
				}
			}
			if (originInstance == null) {
				// add the node to the found list in the merge result
				// this marks position for this instance and its parents
				originInstance = new MetadataNodeInstance(childByName, destRootInstance);
				// get last provider from current subprovider list.
				int lastIndexOfSubRPorvider = destRootInstance.lastIndexOfSubprovider( childByName.getName() );
				// check if new multi node is empty and there is alread an empty multi node at the
				// list end
				boolean lastProvEmptyAngMulti = (newSourceChildInstance.count() == 0) && (lastIndexOfSubRPorvider >= 0) && ( childByName.getChildLength() == 0 ) && (destRootInstance.get( lastIndexOfSubRPorvider ).getValue().length() == 0);
				if( lastProvEmptyAngMulti ) {
					destRootInstance.remove( lastIndexOfSubRPorvider );
				}
				destRootInstance.add(lastProvEmptyAngMulti ? lastIndexOfSubRPorvider : lastIndexOfSubRPorvider + 1, originInstance);
				if( newSourceChildInstance instanceof MetadataNodeInstance ) {
					// The source UUID is copied, so later merges of the same value find this
					// instance through getChildByUID.
					originInstance.setUUID(((MetadataNodeInstance)newSourceChildInstance).getUUID());
				}
				originInstance.setValue(newSourceChildInstance.getValue());
			} else if( isTopLevelResource ) {
				// An existing instance hit by a top-level resource keeps its prior values as
				// inherited when backupTopInherited is set.
				if( backupTopInherited ) {
					pushInherited(originInstance);
				}
			}
			// If childList is empty simply copy loaded Metadata instances into the tree
			if( originInstance.getNode().getChildLength() == 0 ) {
				if( resetNode ) {
					newSourceChildInstance.clear();
				}
				originInstance.loadStoredValueFromProvider(newSourceChildInstance);
			} else {
				// copy the stored values into the new direkt found node instance
				if( newSourceChildInstance instanceof MetadataNodeInstance ) {
					originInstance.setDeleted(((MetadataNodeInstance)newSourceChildInstance).isDeleted());
				}
				// For a multiple group, an instance is ensured for every child node before
				// merging, so the merge has destinations to fill.
				if( originInstance.getNode().isMultiple() ) {
					makeEmptyChildren( originInstance );
				}
				// Both branches pass false for backupTopInherited, so the inherited backup is
				// taken only at this level and not for nested values.
				if( resetNode ) {
					
					mergeResourceDataModelInstances(originInstance, newSourceChildInstance, false, filterSpecialValues, name);
					
				} else {
					mergeDataModelInstances(originInstance, (MetadataNodeInstance)newSourceChildInstance, isTopLevelResource, false, filterSpecialValues, name);
				}
				if( resetNode && originInstance.getNode().isHierarchyPart() ) {
					originInstance.loadStoredValueFromProvider(newSourceChildInstance, false);
				}
			}
			// The top-level flag and the store mark follow isTopLevelResource, so a merge that is
			// not top level clears them.
			originInstance.setTopLevel(isTopLevelResource);
			originInstance.setOriginResourceName(name);
			if( childByName instanceof MetadataNode ) {
				((MetadataNode)childByName).setMarkForStore(isTopLevelResource);
			}

		}
		
		// The "everyone" value is removed even when filterSpecialValues is false, as long as the
		// removal marker was seen.
		if( removed && (childByName != null) ) {
			removeEveryoneValue(destRootInstance, childByName);
		}
	}

	/**
	 * Adds an empty instance for each child node that has none; multiple ones get
	 * USE_FIRST_VALID_UIID as their UUID. Child nodes that already have instances are walked
	 * recursively.
	 */
	private static void makeEmptyChildren(MetadataNodeInstance originInstance) {
		List<DataModelNode> children = originInstance.getNode().getChildren();
		for (DataModelNode dataModelNode : children) {
			List<DataProvider> list = originInstance.getSubProviderList( dataModelNode.getName() );
			if( list == null ) {
				MetadataNodeInstance mei = new MetadataNodeInstance(dataModelNode, originInstance);
				if( mei.getNode().isMultiple() ) {
					mei.setUUID( MetadataNodeInstance.USE_FIRST_VALID_UIID );
				}
				originInstance.add( mei );
				// The recursion runs on originInstance again, not on the new instance, so all
				// children are scanned again and the new instance is reached through the
				// existing-list branch.
				makeEmptyChildren( originInstance );
			} else {
				for (DataProvider dataProvider : list) {
					makeEmptyChildren( (MetadataNodeInstance)dataProvider );
				}
			}
		}
	}

	/**
	 * Removes only the first instance whose value equals SYSTEM_METADATA_VALUE_EVERYONE, in any
	 * letter case, then stops.
	 */
	private static void removeEveryoneValue(MetadataNodeInstance originRootInstance, DataModelNode childByName) {
		
		List<DataProvider> list = originRootInstance.getSubProviderList(childByName.getName());
		if( list != null ) {
			for (int j=0; j < list.size();j++) {
				DataProvider dataProvider = list.get(j);
				if( dataProvider.getValue().equalsIgnoreCase(MetadataNodeInstance.SYSTEM_METADATA_VALUE_EVERYONE) ) {
					originRootInstance.remove( dataProvider );
					return;
				}
			}
		}
	}

	/**
	 * Backups the inherited value and sub-values to the node
	 * @param originRootInstance
	 */
	protected static void pushInherited(MetadataNodeInstance originRootInstance) {
		// The copy is taken before the merge overwrites values, so the inherited branch holds the
		// state from before the merge.
		MetadataNodeInstance inherited = deepCopy( originRootInstance );
		// Set the inherited as new branch on the instance for later computing.
		originRootInstance.setInheritedFrom( inherited );
	}

	/**
	 * The node definition is copied with copy(true) and the stored values are loaded into the new
	 * instance. The parent reference is kept only when it is a MetadataNodeInstance, otherwise it
	 * is null.
	 */
	protected static MetadataNodeInstance deepCopy( MetadataNodeInstance originRootInstance ) {
		DataModelNodeInstance parent = originRootInstance.getParent();
		MetadataNodeInstance inherited = new MetadataNodeInstance(originRootInstance.getNode().copy(true), (parent instanceof MetadataNodeInstance) ? (MetadataNodeInstance)parent : null);
		inherited.loadStoredValueFromProvider( originRootInstance );
		return( inherited );
	}

	/**
	 * Marks every descendant instance and its MetadataNode as top level. The cast throws
	 * ClassCastException for any sub-provider that is not a MetadataNodeInstance.
	 */
	private static void setSubProvidersTopLevel( MetadataNodeInstance toplevel ) {
		Iterator<DataProvider> iter = toplevel.iterator();
		while (iter.hasNext()) {
			DataProvider provider = iter.next();
			MetadataNodeInstance prov = (MetadataNodeInstance)provider;
			DataModelNode model = prov.getNode();
			if( model instanceof MetadataNode ) {
				((MetadataNode)model).setTopLevel(true);
			}
			prov.setTopLevel(true);
			setSubProvidersTopLevel(prov);
		}
	}

	/**
	 * The root instance gets the name; each MetadataNodeInstance child also gets it as the origin
	 * document name of its node, which must be a MetadataNode. Other provider types are skipped
	 * together with their subtrees.
	 */
	private static void setOriginResourceName( MetadataNodeInstance toplevel, DocumentName name ) {
		toplevel.setOriginResourceName( name );
		Iterator<DataProvider> iter = toplevel.iterator();
		while (iter.hasNext()) {
			DataProvider provider = iter.next();
			
			if( provider instanceof MetadataNodeInstance ) {
			
				MetadataNodeInstance prov = (MetadataNodeInstance)provider;
				((MetadataNode)prov.getNode()).setOriginDocumentName(name);
				setOriginResourceName(prov, name);
			}
		}
	}
	
	/**
	 * Inserts system-nodes into node hierarchy.
	 * 
	 * @param root metadata node
	 */
	public static void addMandatorySystemMetadata( DataModelNode root, int allowedResourceType, int insertToDocResourceType ) {
		
		// Adds missing system node definitions by name, so existing nodes are never duplicated or
		// replaced. -1 means every resource type. Role, versioning and deprecation nodes are added
		// only when insertToDocResourceType is -1.
		if( MetadataNode.METADATA_RESOURCETYPE_DATABINDING == allowedResourceType || allowedResourceType == -1 ) {
			if( root.getChildByName(MetadataNode.METADATA_ASSIGNEE_NAME) == null ) {
				root.appendChild(MetadataNode.METADATA_ASSIGNEE.copy(true));
			}
			if( root.getChildByName(MetadataNode.METADATA_STATE_NAME) == null ) {
				DataModelNode state = MetadataNode.METADATA_STATE.copy(true);
				// The copied state node's validation values are replaced by the single allowed
				// value SYSTEM_METADATA_STATE_CREATED.
				state.getValidation().setValues( new DataModelNodeValidation.ValidationValue[]{ new DataModelNodeValidation.ValidationValue( MetadataNodeInstance.SYSTEM_METADATA_STATE_CREATED ) } );
				root.appendChild(state);
			}
			if( root.getChildByName(MetadataNode.METADATA_VALIDATION_STATE_NAME) == null ) {
				root.appendChild(MetadataNode.METADATA_VALIDATION_STATE.copy(true));
			}
			if( insertToDocResourceType == -1 ) {
				if( root.getChildByName(MetadataNode.METADATA_TEMPLATE_ROLES_NAME) == null ) {
					root.appendChild(MetadataNode.METADATA_TEMPLATE_ROLES.copy(true));
				}
				if( root.getChildByName(MetadataNode.METADATA_VERSIONING_NAME) == null ) {
					root.appendChild(MetadataNode.METADATA_VERSIONING.copy(true));
				}
			}
			if( root.getChildByName(MetadataNode.METADATA_DOCUMENT_LANGUAGE_NAME) == null ) {
				root.appendChild(MetadataNode.METADATA_DOCUMENT_LANGUAGE.copy(true));
			}
			if( root.getChildByName(MetadataNode.METADATA_INITIAL_DATA_BINDING_NAME) == null ) {
				root.appendChild(MetadataNode.METADATA_INITIAL_DATA_BINDING.copy(true));
			}
			if( root.getChildByName(MetadataNode.METADATA_GROUP_ASSIGNEE_NAME) == null ) {
				root.appendChild(MetadataNode.METADATA_GROUP_ASSIGNEE.copy(true));
			}
			// An existing editor node is completed with its missing sub-nodes instead of being
			// replaced, so its configured children stay in place.
			DataModelNode editor = root.getChildByName(MetadataNode.METADATA_EDITOR_NAME);
			if( editor == null ) {
				root.appendChild(MetadataNode.METADATA_EDITOR.copy(true));
			} else {
				DataModelNode node = editor.getChildByName("Models");
				if( node == null ) {
					editor.appendChild(MetadataNode.METADATA_EDITOR_MODELS.copy(true));
				}
				node = editor.getChildByName("Freetext");
				if( node == null ) {
					editor.appendChild(MetadataNode.METADATA_EDITOR_FREETEXT.copy(true));
				}
				node = editor.getChildByName("Annotations");
				if( node == null ) {
					editor.appendChild(MetadataNode.METADATA_EDITOR_ANNOTATIONS.copy(true));
				}
				node = editor.getChildByName(MetadataNode.METADATA_DEFAULT_DOCUMENT_NAME);
				if( node == null ) {
					editor.appendChild(MetadataNode.METADATA_EDITOR_DEFAULT_NAME.copy(true));
				}
				node = editor.getChildByName(MetadataNode.METADATA_DEFAULT_DOCUMENT_DESCRIPTION);
				if( node == null ) {
					editor.appendChild(MetadataNode.METADATA_EDITOR_DEFAULT_DESCRIPTION.copy(true));
				}
				node = editor.getChildByName(MetadataNode.METADATA_EDITOR_VIOLATION_BLACKLIST_NAME);
				if( node == null ) {
					editor.appendChild(MetadataNode.METADATA_EDITOR_VIOLATION_BLACKLIST.copy(true));
				}
			}
			if( insertToDocResourceType == -1 ) {
				if( root.getChildByName(MetadataNode.METADATA_DEPRECATION_NAME) == null ) {
					root.appendChild(MetadataNode.METADATA_DEPRECATION.copy(true));
				}
			}
		}
		
		// For models, only model roles and deprecation are added, and only when
		// insertToDocResourceType is -1. Deprecation may already be present from the data binding
		// branch, which the name check covers.
		if( (MetadataNode.METADATA_RESOURCETYPE_MODEL == allowedResourceType) || allowedResourceType == -1 ) {
			if( insertToDocResourceType == -1 ) {
				if( root.getChildByName(MetadataNode.METADATA_MODEL_ROLES_NAME) == null ) {
					root.appendChild(MetadataNode.METADATA_MODEL_ROLES.copy(true));
				}
				if( root.getChildByName(MetadataNode.METADATA_DEPRECATION_NAME) == null ) {
					root.appendChild(MetadataNode.METADATA_DEPRECATION.copy(true));
				}
			}
		}
	}

	
	
	/**
	 * Collects the metadata values of a provider tree into the given properties.
	 * @param properties target properties
	 * @param provider provider tree
	 * @param noStdMetadata true, if system metadata must be skipped
	 */
	
	public static void getDocumentProperties( MultiProperties properties, DataProvider provider, boolean noStdMetadata ) {
		// Thin public entry to the recursive walk.
		computeDocumentProperties( properties, provider, noStdMetadata );
	}
	
	/**
	 * Visits children depth first and then writes the provider's own value. A provider named
	 * "CURRENT", in any letter case, has its children skipped but its own value still written;
	 * METADATA is mapped to "" only for this comparison.
	 */
	private static void computeDocumentProperties( MultiProperties properties, DataProvider provider, boolean noStdMetadata ) {
		if(  provider.count() > 0 ) {
			for (int i = 0; i < provider.count(); i++) {
				String nodeName = provider.getName();
				if( METADATA.equalsIgnoreCase( nodeName ) ) {
					nodeName = "";
				}
				if( !"CURRENT".equalsIgnoreCase( nodeName ) ) {
					computeDocumentProperties(properties, provider.get(i), noStdMetadata);
				}
			}

		} 

		if (provider instanceof DataModelNodeInstance) {
			DataModelNode model = ((DataModelNodeInstance)provider).getNode();
			// For a metadata node, the key is cut at its first '.', so "Metadata.State" becomes
			// ".State" and then gets the localized prefix. A key without '.' makes substring(-1)
			// throw StringIndexOutOfBoundsException.
			String name = ((DataModelNodeInstance)provider).getMetadataKey();
			boolean add = true;
			if( model instanceof MetadataNode ) {
				add = true;
				MetadataNode metadata = (MetadataNode)model;
				int i = name.indexOf('.');
				name = name.substring(i);
				if( metadata.isSystemNode() ) {
					// With noStdMetadata set, system nodes write nothing, but their children were
					// already visited.
					if( noStdMetadata )
						return;
					name = Messages.getString(STANDARD_METADATA)+name;
				} else {
					name = Messages.getString(CUSTOM_METADATA)+name; 
				}
			} else {
				// Nodes that are not metadata nodes are written only when searchable, under their
				// full metadata key.
				add = model.isSearchable();
			}
			if( add ) {
				properties.setProperty( name, provider.getValue(), false, false );
			}
		}
	}
	


	/**
	 * Inserts system-meta-data node-providers into node tree.
	 * 
	 * @param rootNodeInstance metadata node instance
	 */
	public static void addMandatorySystemMetadataInstances( MetadataNodeInstance rootNodeInstance ) {
		
		// Each default is created only when the node exists and has no instance yet, so loaded
		// values are never overwritten. The assignee default is the removed marker, which
		// loadMetadata strips when filterSpecialValues is set.
		createDefaultValue(rootNodeInstance, MetadataNode.METADATA_ASSIGNEE_NAME, MetadataNodeInstance.SYSTEM_METADATA_VALUE_REMOVED);
		createDefaultValue(rootNodeInstance, MetadataNode.METADATA_STATE_NAME, MetadataNodeInstance.SYSTEM_METADATA_STATE_CREATED);
		createDefaultValue(rootNodeInstance, MetadataNode.METADATA_VALIDATION_STATE_NAME, ""); //$NON-NLS-1$
		createDefaultValue(rootNodeInstance, MetadataNode.METADATA_TEMPLATE_ROLES_NAME, MetadataNodeInstance.SYSTEM_METADATA_VALUE_EVERYONE);
		createDefaultValue(rootNodeInstance, MetadataNode.METADATA_MODEL_ROLES_NAME, MetadataNodeInstance.SYSTEM_METADATA_VALUE_EVERYONE);
		createDefaultValue(rootNodeInstance, MetadataNode.METADATA_VERSIONING_NAME, "false"); //$NON-NLS-1$
		MetadataNodeInstance editor = createDefaultValue(rootNodeInstance, MetadataNode.METADATA_EDITOR_NAME, ""); //$NON-NLS-1$
		// Editor defaults are added only when the model defines the editor node.
		if( editor != null ) {
			createDefaultValue(editor, MetadataNode.METADATA_DEFAULT_DOCUMENT_NAME, ""); //$NON-NLS-1$
			createDefaultValue(editor, MetadataNode.METADATA_DEFAULT_DOCUMENT_DESCRIPTION, ""); //$NON-NLS-1$
		}
		createDefaultValue(rootNodeInstance, MetadataNode.METADATA_DOCUMENT_LANGUAGE_NAME, ""); //$NON-NLS-1$
		createDefaultValue(rootNodeInstance, MetadataNode.METADATA_INITIAL_DATA_BINDING_NAME, ""); //$NON-NLS-1$
		createDefaultValue(rootNodeInstance, MetadataNode.METADATA_DEPRECATION_NAME, ""); //$NON-NLS-1$

	}

	/**
	 * Returns the first existing instance unchanged, a new instance holding the value, or null
	 * when the model has no node with this name.
	 */
	private static MetadataNodeInstance createDefaultValue(
			MetadataNodeInstance rootNodeInstance, String nodeName,
			String value) {
		MetadataNodeInstance mNode;
		DataModelNode rootNode = rootNodeInstance.getNode();
		DataModelNode assigneeNode = rootNode.getChildByName(nodeName);
		
		if( assigneeNode != null ) {
			List<DataProvider> list = rootNodeInstance.getSubProviderList(nodeName);
			if( (list == null) || list.isEmpty() ) {
				mNode = new MetadataNodeInstance(assigneeNode, rootNodeInstance);
				rootNodeInstance.add(mNode);
				mNode.setValue( value );
			} else {
				mNode = (MetadataNodeInstance) list.get(0);
			}
		} else {
			mNode = null;
		}
		return mNode;
	}
	
	/**
	 * Starts a walk with empty tracking state and no multiple ancestor.
	 */
	public static void updateUserDefinedProperties( MultiProperties properties, DataProvider dataProvider, boolean searchable ) {
		updateUserDefinedProperties(properties, dataProvider, new HashMap<String, Integer>(), new HashSet<String>(), searchable, false);
	}

	/**
	 * The two collections live for one walk. They make each key reset exactly once before values
	 * are appended, so values gathered earlier in the same walk are not wiped.
	 */
	private static void updateUserDefinedProperties(MultiProperties properties,
			DataProvider dataProvider,
			HashMap<String, Integer> updatedMultiNodes,
			HashSet<String> updatedHierarchicalKeys,
			boolean searchable,
			boolean multiValueParent) {
		
		boolean multiValue = multiValueParent; 

		// Only Node providers are handled; any other provider and its subtree are skipped.
		if( !(dataProvider instanceof Node) ) {
			return; 
		}
		
		Node nodeInstance = (Node) dataProvider;
		
		NodeDef dataModel = nodeInstance.getDef();

		// Multiplicity is inherited, so every descendant of a multiple node is written as a
		// multi-value property.
		multiValue |= (dataModel != null) && dataModel.isMultiple();

		// In searchable mode, a hierarchy root contributes generated hierarchical keys. Each key
		// is reset once per walk and then appended, so several roots that produce the same key add
		// up.
		if (searchable && (dataModel != null) && dataModel.isHierarchyRoot()) {
			
			MultiProperties hprops = new MultiProperties();
			HierarchicalTreeBuilder.buildHierarchicalValues( dataProvider, nodeInstance.getMetadataKey(), hprops );
			Enumeration<String> propertyNames = hprops.propertyNames();
			while( propertyNames.hasMoreElements() ) {
				String key = propertyNames.nextElement();
				if( !updatedHierarchicalKeys.contains(key) ) {
					updatedHierarchicalKeys.add(key);
					properties.resetProperty(key);
				}
				Iterator<String> values = hprops.getPropertyValues(key);
				while( values.hasNext() ) {
					String val = values.next();
					properties.setProperty(key, val, false, false);
				}
			}
		}

		// Only nodes whose searchable flag equals the requested mode are written.
		if ( (dataModel != null) && (dataModel.isSearchable() == searchable) ) {
			String fullName = nodeInstance.getMetadataKey();
			String value = dataProvider.getValue();
			boolean emptyValue = StringUtilities.isEmpty(value);

			// Multi-value rule: empty values are only counted, and are written as "" placeholders
			// just before the next non-empty value. Example: "", "", "a" gives "", "", "a", while
			// "a", "" gives only "a", so trailing empty values are dropped.
			if (multiValue) {
				if( !updatedMultiNodes.containsKey(fullName) ) {
					properties.resetProperty( fullName );
					updatedMultiNodes.put( fullName, 0);
				}
				Integer prev = updatedMultiNodes.get(fullName);
				if( !emptyValue ) {
					for (int i = 0; i < prev.intValue(); i++) { // erst alle vorangehenden leeren Eigenschaften
						properties.setProperty( fullName, "", false ); //$NON-NLS-1$
					}
					updatedMultiNodes.put( fullName, 0);
					properties.setProperty( fullName, value, false );
				} else {
					updatedMultiNodes.put( fullName, prev.intValue() + 1);
				}
			} else {
				// A single value replaces the property, and an empty one removes it.
				if( !emptyValue ) {
					properties.setProperty( fullName, value, true );
				} else {
					properties.resetProperty( fullName );
				}
			}
		}
		// In non-searchable mode every child is visited; in searchable mode only nodes with a
		// searchable child are descended into.
		if( (dataModel != null) && ( !searchable || dataModel.hasSearchableChild() ) ) {
			Iterator<DataProvider> children = dataProvider.iterator();
			while (children.hasNext()) {
				DataProvider child = children.next();
				updateUserDefinedProperties(properties, child, updatedMultiNodes, updatedHierarchicalKeys, searchable, multiValue);
			}
		}
	}


}
