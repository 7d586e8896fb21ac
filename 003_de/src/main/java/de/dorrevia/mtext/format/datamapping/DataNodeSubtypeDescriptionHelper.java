package de.dorrevia.mtext.format.datamapping;

import de.dorrevia.mtext.resource.ConfigurationResourceUtils;
import de.dorrevia.mtext.resource.DocumentName;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Helps to find a key for a value within a resource file
 * such that the value can be localizable
 */
public class DataNodeSubtypeDescriptionHelper implements DataDescriptionHelper {

	private DataNodeSubtype mSubtype;
		
	/**
	 * Creates a new description helper
	 */
	public DataNodeSubtypeDescriptionHelper(DataNodeSubtype subtype) {               
		mSubtype = subtype;
	}
		
	@Override
	public String getResourceBundleKey(String valueKey) throws UnsupportedEncodingException {
		// Same key shape as for data model nodes, but the subtype name replaces the node path. For
		// example, subtype "S" with value "x y" gives "%S/x+y".
		return String.format("%%%s/%s", mSubtype.getName(), URLEncoder.encode(valueKey,"UTF-8"));
	}
	
	@Override
	public DocumentName getOriginResourceName() {
		// All subtypes share the one subtypes configuration document.
		return ConfigurationResourceUtils.DATANODE_SUBTYPES_CONFIGURATION_DOCUMENT_NAME;
	}
	
	@Override
	public IDataModelNodeHolder getInstance() {
		// There is no node instance; callers receive null.
		return null;
	}
	
	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.format.datamapping.DataDescriptionHelper#localizableValue()
	 */
	@Override
	public boolean localizableValue()
	{
		// The subtype's validation must not be null, or this throws NullPointerException.
		if(getValidation().isListValidation()
			&& DataModelNode.DataModelNodeDataType.TEXT.equals(mSubtype.getDataType())) {
			return true;
		}
		return false;
	}
	
	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.format.datamapping.DataDescriptionHelper#getValidation()
	 */
	@Override
	public DataModelNodeValidation getValidation() {
		return mSubtype.getValidation();
	}
}
