/*
 * Serializes metadata instance documents by adding two attribute-based extension fields to those
 * of the generic serialization factory: the UUID with id 2 and the deleted flag with id 3.
 * Instances are created on read through MetadataNodeInstanceFactory, using the deserialized model
 * root. filterItem decides which nodes get stored and gives each stored multiple node a UUID
 * first. The combined field list and its id map are built lazily once and shared across all
 * instances.
 */
package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.api.databinding.WritableDataProviderFactory;
import de.dorrevia.mtext.docstore.content.ContentDataReader;
import de.dorrevia.mtext.docstore.content.ContentDataWriter;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.datamapping.MetadataNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Factory for serialization/deserialization of {@link MetadataNodeInstance} documents.
 */
public class MetadataNodeInstanceSerializationFactory extends DataModelNodeInstanceSerializationFactory {
	
	private static final String ATTR_UUID = "uuid";
	private static final String ATTR_DELETED = "deleted";
	
	@Override
	protected WritableDataProviderFactory createProviderFactory() {
		return new MetadataNodeInstanceFactory(mDeserializedDataModel.get());
	}

	@Override
	protected boolean filterItem(DataProvider provider) {
		// Every provider passed in is cast to MetadataNodeInstance.
		MetadataNodeInstance metadataProvider = (MetadataNodeInstance) provider;
		DataModelNode node = metadataProvider.getNode();
		if (node instanceof MetadataNode) {
			// A metadata node is stored only if it is not the model root, its model is top level
			// or marked for store, and the instance itself is top level or computed; other model
			// node types are always kept.
			boolean result =	node.getParentNode() != null 
					&& (((MetadataNode) node).isTopLevel() || ((MetadataNode) node).isMarkedForStore()) 
					&& ((metadataProvider).isTopLevel());
			if (result && metadataProvider.getNode().isMultiple()) {
				// uuid required per definition
				metadataProvider.generateUUID();
			}

			return result;
		} else {
			return true;
		}
	}

	/* Extension fields below */
	private static final ExtensionField[] EXTENSION_FIELDS = new ExtensionField[] {
		new ExtensionField(2) {
			@Override
			boolean readToInstance(DataModelNodeInstance instance, ContentDataReader input) {
				UUID uuid = input.getUUIDAttribute(ATTR_UUID);
				// A missing attribute reports that the field was absent; with a null instance the
				// attribute is only checked, not stored.
				if (uuid == null) return false;
				
				if (instance != null) {
					((MetadataNodeInstance) instance).setUUID(uuid);
				}
				return true;
			}
			
			@Override
			boolean needWrite(DataModelNodeInstance instance) throws ContentDataWriter.ContentDataOutputException {
				// Written for every multiple node, regardless of the deleted state.
				return instance.getNode().isMultiple();
			}
			
			@Override
	    void writeFromInstance(DataModelNodeInstance instance, ContentDataWriter output)
	    throws ContentDataWriter.ContentDataOutputException {
		    if (needWrite(instance)) {
	    		output.writeUUIDAttribute(ATTR_UUID, ((MetadataNodeInstance) instance).getUUID());
	    	}
	    }
		},
		new ExtensionField(3) {
			@Override
			boolean readToInstance(DataModelNodeInstance instance, ContentDataReader input) {
				Boolean deleted = input.readBooleanAttr(ATTR_DELETED);
				// Because only a true flag is ever written, an absent attribute leaves the
				// instance's flag as it was.
				if (deleted == null) return false;
				
				if (instance != null) {
					((MetadataNodeInstance)instance).setDeleted(deleted);
				}
				return true;
			}
			
			@Override
			boolean needWrite(DataModelNodeInstance instance) throws ContentDataWriter.ContentDataOutputException {
				return ((MetadataNodeInstance)instance).isDeleted();
			}
			
			@Override
	    void writeFromInstance(DataModelNodeInstance instance, ContentDataWriter output)
	    throws ContentDataWriter.ContentDataOutputException {
		    if (needWrite(instance)) {
	    		output.writeBooleanAttribute(ATTR_DELETED, true);
	    	}
	    }
		}
	};
	
	private static volatile List<ExtensionField> EXTENSION_FIELDS_LIST = null;
	
	private static volatile Map<Integer, ExtensionField> EXTENSION_FIELDS_MAP = null;
	
	@Override
	protected Map<Integer, ExtensionField> getExtensionFieldsMap() {
		// The list is obtained first so the map is filled from the complete, sorted list,
		// including the superclass fields.
		List<ExtensionField> list = getExtensionFields();
		// The field is checked again under the class lock, and the map is assigned only once it is
		// fully filled, so readers never see a partial map.
		if (EXTENSION_FIELDS_MAP == null) {
			synchronized (getClass()) {
				if (EXTENSION_FIELDS_MAP == null) {
					Map<Integer, ExtensionField> map = new HashMap<Integer, ExtensionField>();
					for (ExtensionField extensionField : list) {
						map.put(extensionField.getId(), extensionField);
					}
					EXTENSION_FIELDS_MAP = map;
				}
			}
		}
		
		return EXTENSION_FIELDS_MAP;
	}
	
	@Override
	protected List<ExtensionField> getExtensionFields() {
		if (EXTENSION_FIELDS_LIST == null) {
			synchronized (getClass()) {
				if (EXTENSION_FIELDS_LIST == null) {
					List<ExtensionField> extensionFieldsList = 
						new ArrayList<ExtensionField>();
					
					extensionFieldsList.addAll(super.getExtensionFields());
					extensionFieldsList.addAll(Arrays.asList(EXTENSION_FIELDS));
					// Orders the fields by ascending id, whichever class defined them.
					Collections.sort(extensionFieldsList, new Comparator<ExtensionField>(){

						public int compare(ExtensionField arg0, ExtensionField arg1) {
							return arg0.getId()-arg1.getId();
						}});
					
					EXTENSION_FIELDS_LIST = extensionFieldsList;
				}
			}
		}
		
		return EXTENSION_FIELDS_LIST;
	}
}
