package de.dorrevia.mtext.format.datamapping;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.docstore.i18n.LocalizedStringResolver;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.format.datamapping.DataModelNodeValidation.ValidationType;
import de.dorrevia.mtext.format.datamapping.IDataModelNodeInstanceProvider.DataModelNodeInstanceProviderException;
import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Static functions to store metadata value descriptions for a given instance.
 * Both the default descriptions and the localized descriptions
 * from the translation resources are stored.
 */
public class DataModelNodeDescUtil 
{
    /**
     * Update all metadata value descriptions for a given metadata instance and its children
     * from the resource files in the given list of resources. 
     */
    public static void updateMetadataValueDescriptions(MetadataNodeInstance instance, 
            List<ResourceInfo> availableLanguageResources, IResourceProvider resourceProvider,
            IMetadataDesriptionStorage storage)
        throws ProviderException 
    {
        // Describe this node first, then recurse depth-first into children. Only children that are
        // MetadataNodeInstance are visited; other providers and their subtrees are skipped.
        MetadataNode meta = instance.getMetadata();
        updateMetadataValueDescriptions(instance, meta, availableLanguageResources, resourceProvider, storage);
    
        for (int i = 0; i < instance.count(); i++) {
            DataProvider child = instance.get(i);
            if (child instanceof MetadataNodeInstance) {
                updateMetadataValueDescriptions((MetadataNodeInstance) child, availableLanguageResources, resourceProvider, storage);
            } 
		}	
    }

    /**
     * Builds parallel lists with one entry per value. It then stores one description list for each
     * translation locale, plus the default descriptions under a null locale last.
     */
    private static void updateMetadataValueDescriptions(MetadataNodeInstance nodeInstance, MetadataNode meta, List<ResourceInfo> languageFiles, IResourceProvider resourceProvider, IMetadataDesriptionStorage storage)
        throws ProviderException 
    {		
        // Nur fuer durchsuchbare Metadaten oder Teile einer Hierarchie
        if (meta == null || (!meta.isSearchable() && !meta.isHierarchyPart())) {
            return;
        }
    
        DataModelNodeValidation validation = meta.getValidation();
        ArrayList<String> values = new ArrayList<String>(); 
        // This is the value that is used to perform the lookup in the localized resource.
        // If localization is allowed on the key, it is the value of the key
        // else, it is the same as the raw value
        ArrayList<String> descriptionKeyList = new ArrayList<String>();
        // These are the raw descriptions
        ArrayList<String> defaultDescriptionList = new ArrayList<String>();
            
        // This is the list of helpers that describe how to find real descriptions for values 
        // (in this or some other resource; descHelperList is available after a call to buildHelperList)
        ArrayList<DataModelNodeDescriptionHelper> descHelperList = new ArrayList<>(); 
                
        // For LIST validation the lookup key is the "__VAL_LI_DESC__" + id entry from
        // descriptionKeyList; for everything else it is the raw value.
        boolean isListValidation = (validation != null && validation.getValidationType() == ValidationType.LIST);
        buildHelperList(nodeInstance, validation, values, descHelperList, descriptionKeyList, defaultDescriptionList);
            
        String metadataName = nodeInstance.getMetadataKey();
        // Empty values mean nothing is stored at all. The check also guards descHelperList.get(0).
        // The locale set comes only from the first helper's origin resource, even though each
        // value is looked up in its own helper's resource.
        if (values.size() > 0) 
        {
            // Schritt 1: Informationen aus dem Translations File einlesen
            List<Locale> documentLocales = getDocumentLocales(descHelperList.get(0).getOriginResourceName(), languageFiles );
            // null steht fuer die Default Beschreibungen und wird als letztes gespeichert
            documentLocales.add(null);
                     
            // getDocumentLocales returns a fresh modifiable list, so appending the null entry is
            // allowed.
            for (Locale locale : documentLocales) 
            {
                ArrayList<String> descriptions = new ArrayList<>();					
                for (int i = 0; i < values.size(); i++) 
                {					
                    // An encoding failure stores "" for this value, so descriptions stay
                    // index-aligned with values.
                    try {
                        // null => use default descriptions
                        if (locale == null) {
                            descriptions.add(defaultDescriptionList.get(i));			
                        } else {
                            LocalizedStringResolver readResourceBundle = getTranslationResource(locale, descHelperList.get(i).getOriginResourceName(), resourceProvider);
                            String description = readResourceBundle.resolve(descHelperList.get(i).getResourceBundleKey(isListValidation ? descriptionKeyList.get(i) : values.get(i)));
                            descriptions.add(description);
                        }
                    } catch (UnsupportedEncodingException e) {
                        descriptions.add("");
                    }
                }
                // values and descriptions must have equal length and the same order.
                storage.storeMetadataDescriptions(values, metadataName, locale, descriptions);
            }
        }
    }
    
    /**
     * Accepts names of the form "<doc>_<ll>.translation" or "<doc>_<ll>_<CC>.translation". For
     * example, "meta_de_DE.translation" gives Locale("de","DE"). Any other locale shape is
     * skipped.
     */
    private static List<Locale>getDocumentLocales(DocumentName docName, List<ResourceInfo> languageFiles) {
        ArrayList<Locale> result = new ArrayList<Locale>();
        String docNameStr = docName.toString() + "_";
        for (ResourceInfo tryRes : languageFiles) {
            String fullName = tryRes.getFullName().toString();
            // The trailing "_" keeps "meta" from matching "metadata_de". The bound allows up to 19
            // characters after it, which is 12 for ".translation" and at most 7 for the locale
            // part.
            if (fullName.startsWith(docNameStr) && fullName.length() <= docNameStr.length()+19) {
                String localeName = fullName.substring(docNameStr.length());
                // Strip '.translation'
                localeName = localeName.substring(0, localeName.length() - ".translation".length());
                int idx = localeName.indexOf('_');
                if (idx < 0) {
                    if (localeName.length() != 2) {
                        continue;
                    }
                    result.add(new Locale(localeName));
                    continue;
                }
                String language = localeName.substring(0, idx);
                String country = localeName.substring(idx + 1);
                if (language.length() == 2 && country.length() == 2) {
                    result.add(new Locale(language, country));
                }
            }
        }
        return result;
    }
    
    /**
     * Fills the four lists in lockstep, one index per value. Only top-level instances add
     * anything. If allowed values are null or cannot be computed, all lists stay empty.
     */
    private static void buildHelperList(MetadataNodeInstance nodeInstance, DataModelNodeValidation validation, ArrayList<String> values, ArrayList<DataModelNodeDescriptionHelper> descHelperList, ArrayList<String> descriptionKeyList, ArrayList<String> defaultDescriptionList) {
        if (nodeInstance.isTopLevel()) {
            if (validation != null && 
                    (validation.getValidationType() == ValidationType.LIST ||
                     validation.getValidationType() == ValidationType.DATAMODEL_NODE)
                    ) 
            {
                DataModelNodeDescriptionHelper descriptionHelper = new DataModelNodeDescriptionHelper(nodeInstance.getMetadata());
                try {
                    DataModelNodeValidation.ValidationValue[] allowed = validation.getValues(new DataModelNodeInstanceProvider(nodeInstance.getRootInstance()));
                    if (allowed != null) {
                        for (int i = 0; i < allowed.length; i++) {
                            // A null allowed value becomes "", so values never holds null.
                            values.add(allowed[i].getValue() == null ? "" : allowed[i].getValue().toString());
                            DataModelNodeDescriptionHelper itemDescriptionHelper = allowed[i].getDescriptionHelper();
                            descriptionKeyList.add(validation.getValidationType() == ValidationType.LIST ?
                                    DataModelNodeDescriptionHelper.getListValidationDescKey(allowed[i]) 
                                    : allowed[i].getDescription());
                            // A per-item helper wins over the node's helper, which lets a value be
                            // translated from a different resource.
                            descHelperList.add(itemDescriptionHelper != null ? itemDescriptionHelper : descriptionHelper);
                            defaultDescriptionList.add(allowed[i].getDescription());
                        }
                        return;
                    }
                } catch (DataModelNodeInstanceProviderException e) {
                    // No allowed values available
                }
            } else {                
                // A single entry with the instance's own value, which also serves as its lookup
                // key.
                descHelperList.add(new MetadataNodeInstanceDescriptionHelper(nodeInstance));
                values.add(nodeInstance.getValue());
                descriptionKeyList.add(nodeInstance.getValue());
                defaultDescriptionList.add(nodeInstance.getValueDescription());
            }
        }
    }
    
	/**
	 * Get the translation resource for a given document and the given locale
	 * @param locale The desired locale of the document
	 * @param docname The name of the document
     * @param resourceProvider The provider used to read the resource
	 * @return The resolver for the translation resource
	 */
	private static LocalizedStringResolver getTranslationResource(Locale locale, DocumentName docname, IResourceProvider resourceProvider)
	{
		LocalizedStringResolver readResourceBundle = LocalizedStringResolver.readResourceBundle(resourceProvider, ResourceType.METADATA_CONTAINER, docname, locale);
		return readResourceBundle;
	}
}
