package de.dorrevia.mtext.workbench.datamapping.editors.metadata;

import de.dorrevia.mtext.docstore.i18n.InternationalLabel;
import de.dorrevia.mtext.format.datamapping.IDataModelNodeHolder;
import de.dorrevia.mtext.format.datamapping.MetadataNodeInstanceDescriptionHelper;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;
import de.dorrevia.mtext.workbench.common.util.DataModelResourceBundleHelper;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.MetadataEditorUndoRedoOperations;

import java.util.Locale;

/**
 * Resource bundle helper for a value of a language dependent multi language value.
 */
public class MetadataValueResourceBundleHelper extends DataModelResourceBundleHelper
{
    /**
     * Only set by the constructor that takes operations; value changes go through it so they can
     * be undone and redone. Without it the value is set on the instance directly.
     */
    private MetadataEditorUndoRedoOperations mOperations;

    /**
     * Constructor
     * 
     * @param dataModelNodeHolder data model node holder
     * @param currentLocale current locale
     */
    public MetadataValueResourceBundleHelper(IDataModelNodeHolder dataModelNodeHolder, Locale currentLocale)
    {
        super(dataModelNodeHolder, currentLocale);
    }

    /**
     * Sets the new value for the default language
     * 
     * @param value new value
     */
    public void setDefaultLanguageValue(String value)
    {
        // Only the default value of the label is written back as the value description; other
        // languages are not stored here.
        InternationalLabel val = new InternationalLabel(value);

        IDataModelNodeHolder instance = mDataModelNodeDescriptionHelper.getInstance();
        // Holders that are not DataModelNodeInstance are ignored, so the call changes nothing for
        // them.
        if (instance instanceof DataModelNodeInstance)
        {
            if (mOperations != null)
                mOperations.doSetValueDescription((DataModelNodeInstance)instance, val.getDefaultValue());
            else
                ((DataModelNodeInstance)instance).setValueDescription(val.getDefaultValue());
        }
    }

    /**
     * Rertuns the value for the default language. The value is computed by the generic resource bundle. Here we have a special implementation, so the default
     * language is always from the value description.
     */
    public String getDefaultLanguageValue()
    {
        String result = "";
        IDataModelNodeHolder instance = mDataModelNodeDescriptionHelper.getInstance();
        // For metadata instances the description always wins over the resource bundle; a null
        // description is returned as "".
        if (instance instanceof MetadataNodeInstance)
        {
            MetadataNodeInstance metadataInstance = (MetadataNodeInstance)instance;
            result = metadataInstance.getValueDescription();
            if (result == null)
                result = "";
        }
        else
        {
            result = super.getDefaultLanguageValue();
        }

        return result;
    }

    /**
     * Constructor
     */
    public MetadataValueResourceBundleHelper(MetadataEditorUndoRedoOperations operations)
    {
        // Starts without a holder or locale; the instance is supplied later through setInstance.
        this(null, null);

        this.mOperations = operations;
    }

    /**
     * Use framework description helper for instances of meta data node instances.
     */
    public void setInstance(IDataModelNodeHolder dataModelNodeHolder)
    {
        // Each call replaces the description helper, so the previous instance is no longer used.
        mDataModelNodeDescriptionHelper = new MetadataNodeInstanceDescriptionHelper(dataModelNodeHolder);
    }

    public String getValueKey()
    {
        // Precondition: the current instance must be a MetadataNodeInstance, otherwise the cast
        // fails.
        return ((MetadataNodeInstance)mDataModelNodeDescriptionHelper.getInstance()).getStoredValue();
    }
}
