/*
 * Builds resource-bundle keys and origin document names for data model node values, wrapping a
 * holder whose node supplies the relative path, validation and data type. The static prefixes are
 * joined with a validation item's ID to form list-item keys.
 */
package de.dorrevia.mtext.format.datamapping;

import de.dorrevia.mtext.resource.DocumentName;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class DataModelNodeDescriptionHelper implements DataDescriptionHelper
{
    public static final String VALIDATION_ERROR_MESSAGE = "__VALIDATION_ERROR_MESSAGE__";
    public static final String VALIDATION_TEXT_PATTERN = "__VALIDATION_TEXT_PATTERN__";
    public static final String VALIDATION_LABEL = "__VALIDATION_LABEL__";

    public static final String VALIDATION_LIST_ITEM_VALUE = "__VAL_LI_VALUE__";
    public static final String VALIDATION_LIST_ITEM_DESC = "__VAL_LI_DESC__";
    
    protected final IDataModelNodeHolder mInstance;
    
    @Override
    public IDataModelNodeHolder getInstance()
    {
        return mInstance;
    }
    
    public DataModelNodeDescriptionHelper(IDataModelNodeHolder instance)
    {
        mInstance = instance;
    }
    
    @Override
    public String getResourceBundleKey(String valueKey) throws UnsupportedEncodingException
    {
        // The doubled percent sign yields a literal "%". For a relative path "a/b" and value "x y"
        // the key is "%a/b/x+y", since URLEncoder turns the space into a plus.
        return String.format("%%%s/%s", mInstance.getNode().getRelativePath(), URLEncoder.encode(valueKey, "UTF-8"));
    }
    
    public static String getListValidationValueKey(DataModelNodeValidation.ValidationValue value)
    {
        return VALIDATION_LIST_ITEM_VALUE + value.getID();
    }

    public static String getListValidationDescKey(DataModelNodeValidation.ValidationValue value)
    {
        return VALIDATION_LIST_ITEM_DESC + value.getID();
    }

    @Override
    public DocumentName getOriginResourceName()
    {
        // A metadata node's own origin document wins when set; otherwise the name comes from the
        // node's root, which has to implement IScriptableResource for the cast to succeed.
        if(mInstance.getNode() instanceof MetadataNode)
        {
            DocumentName document = ((MetadataNode)mInstance.getNode()).getOriginDocumentName();
            if(document != null)
                return document;
        }
        
        return new DocumentName(((IScriptableResource)mInstance.getNode().getRoot()).getRealResourceName());
    }

    @Override
    public boolean localizableValue()
    {
        // True only for a non-metadata node that has list validation and the TEXT data type.
        return !(mInstance.getNode() instanceof MetadataNode) && mInstance.getNode().getValidation().isListValidation() && DataModelNode.DataModelNodeDataType.TEXT.equals(mInstance.getNode().getDataType());
    }

    @Override
    public DataModelNodeValidation getValidation()
    {
        return mInstance.getNode().getValidation();
    }
    
}
