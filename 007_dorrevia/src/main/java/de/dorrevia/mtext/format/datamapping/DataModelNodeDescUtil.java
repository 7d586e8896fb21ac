/*
 * Walks a tree of metadata node instances and, for each searchable or hierarchy-part node, works
 * out a description for each of its possible or current values. It does this for every locale that
 * has a translation file, and also stores a default set under a null locale. buildHelperList fills
 * four parallel lists that share one index per value: values, bundle key sources, description
 * helpers and default descriptions. The locale list comes from the translation file names that
 * belong to the first value's origin document. Translated texts are looked up per value through
 * the helper's bundle key and handed to the storage one locale at a time.
 */
package de.dorrevia.mtext.format.datamapping;

import de.dorrevia.mtext.api.databinding.DataProvider;
import de.dorrevia.mtext.docstore.i18n.LocalizedStringResolver;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DataModelNodeDescUtil
{
    /**
     * Update the language related metadata value descriptions for the lists of the specified node
     * 
     * @param nodeInstance
     *            the metadata node instance
     * @param languageFiles
     *            the available language files for a specified document
     * @param resourceProvider
     *            the resource provider
     * @param metadataStorage
     *            stores the computed descriptions
     * @throws ProviderException
     *             on resource provider error
     */
    public static void updateMetadataValueDescriptions(MetadataNodeInstance nodeInstance, List<ResourceInfo> languageFiles, IResourceProvider resourceProvider, IMetadataDesriptionStorage metadataStorage) throws ProviderException
    {
        // update the description for the current node instance
        MetadataNode meta = nodeInstance.getMetadata();
        // The current node is handled before its children, so descriptions are stored in
        // pre-order.
        updateMetadataValueDescriptions(nodeInstance, meta, languageFiles, resourceProvider, metadataStorage);
        
        // update the child nodes
        for(int i = 0; i < nodeInstance.count(); i++)
        {
            DataProvider child = nodeInstance.get(i);
            // Only children that are metadata node instances are followed; other data providers
            // and their subtrees are skipped.
            if(child instanceof MetadataNodeInstance)
            {
                updateMetadataValueDescriptions((MetadataNodeInstance) child, languageFiles, resourceProvider, metadataStorage);
            }
        }
    }

    private static void updateMetadataValueDescriptions(MetadataNodeInstance nodeInstance, MetadataNode meta, List<ResourceInfo> languageFiles, IResourceProvider resourceProvider, IMetadataDesriptionStorage metadataStorage) throws ProviderException
    {
        // Nodes without metadata, or that are neither searchable nor part of a hierarchy, store
        // nothing.
        if(meta != null && (meta.isSearchable() || meta.isHierarchyPart()))
        {
            DataModelNodeValidation validation = meta.getValidation();
            ArrayList<String> values = new ArrayList<String>();
            ArrayList<String> descriptionKeyList = new ArrayList<String>();
            ArrayList<String> defaultDescriptionList = new ArrayList<String>();
            ArrayList<DataModelNodeDescriptionHelper> descHelperList = new ArrayList<DataModelNodeDescriptionHelper>();
            // Only LIST validation switches the bundle key to the per-item description key;
            // DATAMODEL_NODE validation still looks values up by the value itself.
            boolean isListValidation = validation != null && validation.getValidationType() == DataModelNodeValidation.ValidationType.LIST;
            
            buildHelperList(nodeInstance, validation, values, descHelperList, descriptionKeyList, defaultDescriptionList);
            
            String metadataName = nodeInstance.getMetadataKey();
            
            // An empty value list means no storage call at all, not even for the default locale.
            // This happens for a non-top-level instance or when resolving the validation values
            // failed.
            if(values.size() > 0)
            {
                // All values are taken to share one origin document, so the first helper alone
                // decides which locales are tried.
                List<Locale> documentLocales = getDocumentLocales(descHelperList.get(0).getOriginResourceName(), languageFiles);
                
                // always include the default description
                documentLocales.add(null);
                
                // The null entry appended last makes the default descriptions the final store call
                // for this node.
                for(Locale locale : documentLocales)
                {
                    ArrayList<String> descriptions = new ArrayList<String>();
                    
                    for(int i = 0; i < values.size(); i++)
                    {
                        // An encoding failure adds an empty string instead, so descriptions stays
                        // index-aligned with values.
                        try
                        {
                            if(locale == null)
                                descriptions.add(defaultDescriptionList.get(i));
                            else
                            {
                                // The bundle is read per value because each value's helper may
                                // name a different origin document.
                                LocalizedStringResolver readResourceBundle = getTranslationResource(locale, descHelperList.get(i).getOriginResourceName(), resourceProvider);
                                // Example: with LIST validation and an item whose ID is 7, the key
                                // source is "__VAL_LI_DESC__7", which the helper URL-encodes and
                                // prefixes with the node's relative path.
                                String description = readResourceBundle.resolve(descHelperList.get(i).getResourceBundleKey(isListValidation ? descriptionKeyList.get(i) : values.get(i)));
                                descriptions.add(description);
                            }
                        }
                        catch(UnsupportedEncodingException e)
                        {
                            // ignore
                            descriptions.add("");
                        }
                    }
                    
                    // Here descriptions has exactly one entry per value, and the same values list
                    // is passed for every locale.
                    metadataStorage.storeMetadataDescriptions(values, metadataName, locale, descriptions);
                }
            }
        }
    }
    
    /**
     * Derives locales from translation file names made of the document name, an underscore, a
     * locale and a suffix. Example: for document "doc" the prefix is "doc_" (4 chars).
     * "doc_de_DE.translation" (21 chars) passes the bound of 4 + 19, is cut down to "de_DE" and
     * yields language "de" with country "DE". "doc_de.translation" yields language "de" alone.
     */
    private static List<Locale> getDocumentLocales(DocumentName docName, List<ResourceInfo> languageFiles)
    {
        ArrayList<Locale> result = new ArrayList<Locale>();
        
        String docNameStr = docName.toString() + "_";
        for(ResourceInfo tryRes : languageFiles)
        {
            String fullName = tryRes.getFullName().toString();
            // Files of other documents fail the prefix test, and overlong locale parts fail the
            // length bound.
            if(fullName.startsWith(docNameStr) && (fullName.length() <= docNameStr.length() + 19))
            {
                String localeName = fullName.substring(docNameStr.length());
                // The suffix is removed by its length only; its text is not compared.
                localeName = localeName.substring(0, localeName.length() - ".translation".length());
                
                // Only the first underscore splits, so "de_DE_x" gives country "DE_x", which the
                // length check then drops.
                int idx = localeName.indexOf('_');
                if(idx < 0)
                {
                    // language only
                    if(localeName.length() == 2)
                        result.add(new Locale(localeName));
                }
                else
                {
                    final String language = localeName.substring(0, idx);
                    final String country = localeName.substring(idx + 1);
                    
                    // check length
                    if(language.length() != 2 || country.length() != 2)
                        continue;
                    
                    // create and store the locale
                    result.add(new Locale(language, country));
                }
            }
        }
        
        return result;
    }

    /**
     * Fills the four output lists in step, one entry per value, and only for top-level instances;
     * for any other instance all lists stay empty.
     */
    private static void buildHelperList(MetadataNodeInstance nodeInstance, DataModelNodeValidation validation, ArrayList<String> values, ArrayList<DataModelNodeDescriptionHelper> descHelperList, ArrayList<String> descriptionKeyList, ArrayList<String> defaultDescriptionList)
    {
        if(nodeInstance.isTopLevel())
        {
            if(validation != null && (validation.getValidationType() == DataModelNodeValidation.ValidationType.LIST || validation.getValidationType() == DataModelNodeValidation.ValidationType.DATAMODEL_NODE))
            {
                DataModelNodeDescriptionHelper descriptionHelper = new DataModelNodeDescriptionHelper(nodeInstance.getMetadata());
                
                // If resolving the allowed values throws, the exception is swallowed and nothing
                // more is added after the failing call.
                try
                {
                    // Allowed values are resolved against the whole instance tree, starting at
                    // this instance's root.
                    DataModelNodeValidation.ValidationValue[] allowed = validation.getValues(new DataModelNodeInstanceProvider(nodeInstance.getRootInstance()));
                    
                    if(allowed != null)
                    {
                        for(int i = 0; i < allowed.length; i++)
                        {
                            // A null value is stored as an empty string so it can still serve as a
                            // key.
                            values.add(allowed[i].getValue() == null ? "" : allowed[i].getValue().toString());
                            DataModelNodeDescriptionHelper itemDescriptionHelper = allowed[i].getDescriptionHelper();
                            
                            // add the description key
                            descriptionKeyList.add(validation.getValidationType() == DataModelNodeValidation.ValidationType.LIST ? DataModelNodeDescriptionHelper.getListValidationDescKey(allowed[i]) : allowed[i].getDescription());
                            // Items without their own helper fall back to one shared helper built
                            // from the node's metadata.
                            descHelperList.add(itemDescriptionHelper != null ? itemDescriptionHelper : descriptionHelper);
                            defaultDescriptionList.add(allowed[i].getDescription());
                        }
                    }
                }
                catch(IDataModelNodeInstanceProvider.DataModelNodeInstanceProviderException e)
                {
                    // cannot process validation
                }
            }
            else
            {
                // Without list or data-model-node validation, the instance contributes its own
                // current value, keyed by that value, with its value description as the default.
                descHelperList.add(new MetadataNodeInstanceDescriptionHelper(nodeInstance));
                values.add(nodeInstance.getValue());
                descriptionKeyList.add(nodeInstance.getValue());
                defaultDescriptionList.add(nodeInstance.getValueDescription());
            }
        }
    }

    private static LocalizedStringResolver getTranslationResource(final Locale locale, DocumentName docname, IResourceProvider resourceProvider)
    {
        // Bundles are read from the metadata-container resource type for the given document and
        // locale.
        LocalizedStringResolver readResourceBundle = LocalizedStringResolver.readResourceBundle(resourceProvider, ResourceType.METADATA_CONTAINER, docname, locale);
        return readResourceBundle;
    }
}
