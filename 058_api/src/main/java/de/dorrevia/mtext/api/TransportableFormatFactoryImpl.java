package de.dorrevia.mtext.api;

import java.io.InputStream;

/**
 * Located by TransportableFormatFactory through FactorySupport; each method receives the arguments
 * of the matching static factory method unchanged.
 */
public interface TransportableFormatFactoryImpl {
    /**
     * Creates a TransportableFormat object using an Base64 Document contained within a String.
     * The String must be Base64 encoded.
     * 
     * @param encodedString the String containing the data in encoded form
	 * @param configurationFactory a configurationFactory, which provides a <code>Configuration</code> for the new {@code TransportableFormat} object
     * @return object with transportable data
     */
    public TransportableFormat createFromEncodedString(ConfigurationFactory configurationFactory, String encodedString);
    
    /**
     * Creates a TransportableFormat object using an InputStream. This can be either a regular MTS or MFD Stream.
     * mtext does provide no check for empty streams or if the stream contains valid documents.
     * 
     * @param in InputStream with document data
	 * @param configurationFactory a configurationFactory, which provides a <code>Configuration</code> for the new {@code TransportableFormat} object
     * @return object with transportable data 
     */
    public TransportableFormat createFromStream(ConfigurationFactory configurationFactory, InputStream in);
}
