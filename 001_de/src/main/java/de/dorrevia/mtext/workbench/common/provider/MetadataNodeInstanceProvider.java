/*
 * Supplies data-model node instances taken from a document's resource metadata for a dotted node
 * path. Each call loads the metadata tree of the root document through the workbench resource
 * provider and collects the matching nodes. It then drops nodes marked deleted and fails when none
 * remain. Nothing is cached between calls, so every lookup reloads the metadata.
 */
package de.dorrevia.mtext.workbench.common.provider;

import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.format.datamapping.IDataModelNodeInstanceProvider;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;
import de.dorrevia.mtext.format.dataprovider.ResourceMetadataProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MetadataNodeInstanceProvider implements IDataModelNodeInstanceProvider {
	private DocumentName mRoot;
	private ResourceType mResourceType;

	public MetadataNodeInstanceProvider(DocumentName root, ResourceType resourceType) {
		mRoot = root;
		mResourceType = resourceType;
	}
	
	@Override
	public List<DataModelNodeInstance> getDatamodelInstances(String nodePath) throws DataModelNodeInstanceProviderException {
		List<DataModelNodeInstance> result = new ArrayList<DataModelNodeInstance>();
		// A null path yields an empty list without loading anything.
		if (nodePath == null) {
			return result;
		}
		try {
			MetadataNodeInstance root = ResourceMetadataProvider.loadResourceMetadata(mRoot, mResourceType, CommonPlugin.getWorkbenchResourceProvider(), true, true);
			// The path is prefixed with the root node's own name; for example, root "meta" and
			// path "author" are searched as "meta.author".
			root.findMetadataNode(String.format("%s.%s", root.getNodeName(), nodePath), -1, result);
			int index = 0;
			// The index advances only when nothing is removed, so the element shifted into a
			// removed slot is still checked.
			while (index < result.size()) {
				if (result.get(index) instanceof MetadataNodeInstance) {
					if (((MetadataNodeInstance) result.get(index)).isDeleted()) {
						result.remove(index);
						continue;
					}
				}
				index++;
			}			
			// An empty result is an error here, unlike the null-path case.
			if (result.isEmpty()) {
				throw new DataModelNodeInstanceProviderException(String.format("Cannot find '%s' metadata instance for document '%s'.", nodePath, mRoot.toString()));
			}
		} catch (ProviderException e) {
			// Load failures are wrapped so callers deal with a single exception type.
			throw new DataModelNodeInstanceProviderException(e);
		} catch (IOException e) {
			throw new DataModelNodeInstanceProviderException(e);
		}
		return result;
	}
}
