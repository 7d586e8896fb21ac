package de.dorrevia.mtext.format.datamapping;

import de.dorrevia.mtext.docstore.provider.ProviderException;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Defines the method to store the metadata descriptions of a single or a set of
 * metadata elements.
 */
public interface IMetadataDesriptionStorage {
    /**
     * Stores the metadata descriptions in a storage.
     * 
     * @param infoElementResourceNames
     * @param resourceName
     * @param locale
     * @param infoElementDescrptions
     * @throws ProviderException
     */
    public void storeMetadataDescriptions(
            ArrayList<String> infoElementResourceNames, String resourceName,
            Locale locale, ArrayList<String> infoElementDescrptions)
            throws ProviderException;
}
