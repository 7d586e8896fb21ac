package de.dorrevia.mtext.api;

import java.io.InputStream;

public class TransportableFormatFactory {

	private static TransportableFormatFactoryImpl mFactoryImpl;
	
    /**
     * Looks up the implementation by class name on first use and caches it; a failed lookup leaves
     * the field null, so the next call tries again.
     */
    private static TransportableFormatFactoryImpl getFactoryImpl() {
        if (mFactoryImpl == null) {
        	try {
	        	mFactoryImpl = (TransportableFormatFactoryImpl) FactorySupport.findFactory(null, "de.dorrevia.mtext.client.impl.server.TransportableFormatFactory");
            } catch(FactorySupport.FactoryNotFoundException e) {
                // A missing implementation surfaces as IllegalStateException with the lookup
                // failure as its cause.
                throw new IllegalStateException(e);
            }
        }

        return mFactoryImpl;
    }
    
    /**
     * Creates a TransportableFormat object using an Base64 Document contained within a String.
     * The String must be Base64 encoded.
     * 
     * @param encodedString the String containing the data in encoded form
     * @param configurationFactory a configurationFactory, which provides a <code>Configuration</code> for the new {@code TransportableFormat} object
     * @return object with transportable data
     */
    public static TransportableFormat createFromEncodedString(ConfigurationFactory configurationFactory, String encodedString) {
        // Arguments pass through unchecked; any validation happens in the implementation.
        return getFactoryImpl().createFromEncodedString(configurationFactory, encodedString);
    }
    
    /**
     * Creates a TransportableFormat object using an InputStream. This can be either a regular MTS or MFD Stream.
     * mtext does provide no check for empty streams or if the stream contains valid documents.
     * 
     * @param in InputStream with document data
	 * @param configurationFactory a configurationFactory, which provides a <code>Configuration</code> for the new {@code TransportableFormat} object
     * @return object with transportable data 
     */
    public static TransportableFormat createFromStream(ConfigurationFactory configurationFactory, InputStream in) {
        return getFactoryImpl().createFromStream(configurationFactory, in);
    }
}
