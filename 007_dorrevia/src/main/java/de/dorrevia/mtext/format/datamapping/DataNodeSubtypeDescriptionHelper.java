package de.dorrevia.mtext.format.datamapping;

import de.dorrevia.mtext.format.datamapping.DataModelNode.DataModelNodeDataType;
import de.dorrevia.mtext.resource.ConfigurationResourceUtils;
import de.dorrevia.mtext.resource.DocumentName;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * This class helps to store and retrieve descriptions of data node subtypes
 * in a way that the user has the ability to translate them.
 */
public class DataNodeSubtypeDescriptionHelper implements DataDescriptionHelper
{
	private DataNodeSubtype mSubtype;

	/**
	 * Constructor.
	 * @param aSubtype the data node subtype for which a resource key must be generated
	 */
	public DataNodeSubtypeDescriptionHelper(DataNodeSubtype aSubtype)
	{
		mSubtype = aSubtype;
	}

	@Override
	public String getResourceBundleKey(String aInternKey)
		throws UnsupportedEncodingException
	{
		// "%%" yields a literal '%'. Only the intern key is URL-encoded, e.g. subtype "Amount"
		// with key "my key" gives "%Amount/my+key".
		return String.format("%%%s/%s", mSubtype.getName(), URLEncoder.encode(aInternKey, "UTF-8"));
	}

	@Override
	public DocumentName getOriginResourceName()
	{
		return ConfigurationResourceUtils.DATANODE_SUBTYPES_CONFIGURATION_DOCUMENT_NAME;
	}

	/**
	 * A data node subtype has no node holder instance.
	 * @return always null
	 */
	@Override
	public IDataModelNodeHolder getInstance()
	{
		return null;
	}

	@Override
	public boolean localizableValue()
	{
		// Values are translatable only for TEXT subtypes whose validation is a list.
		return (getValidation().isListValidation() && DataModelNodeDataType.TEXT.equals(mSubtype.getDataType()));
	}

	@Override
	public DataModelNodeValidation getValidation()
	{
		return mSubtype.getValidation();
	}
}
