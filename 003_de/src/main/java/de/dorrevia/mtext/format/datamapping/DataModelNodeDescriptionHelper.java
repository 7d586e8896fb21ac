package de.dorrevia.mtext.format.datamapping;

import de.dorrevia.mtext.resource.DocumentName;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Helps to find a key for a value within a resource file
 * such that the value can be localizable
 */
public class DataModelNodeDescriptionHelper implements DataDescriptionHelper {

	public static final String VALIDATION_ERROR_MESSAGE = "__VALIDATION_ERROR_MESSAGE__";
	public static final String VALIDATION_TEXT_PATTERN = "__VALIDATION_TEXT_PATTERN__";
	public static final String VALIDATION_LABEL = "__VALIDATION_LABEL__";
	public static final String VALIDATION_LIST_ITEM_VALUE = "__VAL_LI_VALUE__";
	public static final String VALIDATION_LIST_ITEM_DESC = "__VAL_LI_DESC__";
		
	protected final IDataModelNodeHolder mInstance;
	
    
	@Override
	public IDataModelNodeHolder getInstance() {
		return mInstance;
	}
	
	public DataModelNodeDescriptionHelper(IDataModelNodeHolder instance) {               
		mInstance = instance;
	}
		
	@Override
	public String getResourceBundleKey(String valueKey) throws UnsupportedEncodingException {
		// Key is "%" + relative node path + "/" + URL-encoded value. For example, path "a/b" and
		// value "x y" give "%a/b/x+y". UTF-8 support is required on every Java platform.
		return String.format("%%%s/%s", mInstance.getNode().getRelativePath(), URLEncoder.encode(valueKey,"UTF-8"));
	}
	    
	public static String getListValidationValueKey(DataModelNodeValidation.ValidationValue value) {
	     return VALIDATION_LIST_ITEM_VALUE + value.getID();
	}

	/**
	 * DataModelNodeDescUtil uses this key as the value to encode when looking up LIST item
	 * descriptions.
	 */
	public static String getListValidationDescKey(DataModelNodeValidation.ValidationValue value) {
	     return VALIDATION_LIST_ITEM_DESC + value.getID();
	}
	
	
	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.format.datamapping.DataDescriptionHelper#getOriginResourceName()
	 */
	@Override
	public DocumentName getOriginResourceName() {
		// If the node is a metadata node which defines its own resource, we use this resource name; 
		// else, we use the name of the resource which defines the union of all nodes (ie. the resource on top of the resource tree containing this node)
		if (mInstance.getNode() instanceof MetadataNode) {
			DocumentName document = ((MetadataNode)mInstance.getNode()).getOriginDocumentName();
			if (document != null) 
				return document;
		}			
		// Fallback resource is the tree root's real resource name. The root must implement
		// IScriptableResource, or the cast throws ClassCastException.
		return new DocumentName(((IScriptableResource)mInstance.getNode().getRoot()).getRealResourceName());
	}
	
	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.format.datamapping.DataDescriptionHelper#localizableValue()
	 */
	@Override
	public boolean localizableValue() {
		// Only non-metadata nodes of type TEXT with list validation count as localizable.
		if(!(mInstance.getNode() instanceof MetadataNode)
			&& mInstance.getNode().getValidation().isListValidation()
			&& DataModelNode.DataModelNodeDataType.TEXT.equals(mInstance.getNode().getDataType())) {
			return true;
		}
		return false;
	}
	
	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.format.datamapping.DataDescriptionHelper#getValidation()
	 */
	@Override
	public DataModelNodeValidation getValidation() {
		return mInstance.getNode().getValidation();
	}
	
}
