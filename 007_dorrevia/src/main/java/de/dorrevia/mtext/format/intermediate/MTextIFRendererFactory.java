/*
 * Holds the destination configuration from which MTextIFRenderer instances look up their
 * destinations, and creates those renderers. The configuration is either parsed from a UTF-8 XML
 * stream using the resource provider's content checksum, handed in as a ready object, or created
 * as an empty DestinationConfiguration. Every constructor passes the barcode resolver and null to
 * the superclass.
 */
package de.dorrevia.mtext.format.intermediate;

import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.config.DestinationConfiguration;
import de.dorrevia.mtext.config.DestinationConfigurationParser;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.editor.model.BarcodeImageResolver;
import de.dorrevia.mtext.format.FOPFactoryHolder;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.xml.transform.stream.StreamSource;

public class MTextIFRendererFactory extends FOPFactoryHolder
{
	private final DestinationConfiguration mDestinationConfiguration;
	
	public MTextIFRendererFactory(InputStream configStream, 
			BarcodeImageResolver barcodeImageResolver, 
			IResourceProvider resourceProvider) throws ConfigurationException
	{
	    super(barcodeImageResolver, null);
		DestinationConfigurationParser parser = new DestinationConfigurationParser(resourceProvider);
		try
        {
            // The checksum argument is null when no resource provider is given.
            mDestinationConfiguration = parser.parse(
                    new StreamSource(CharsetHelper.newInputStreamReader(configStream, "UTF-8")), 
                    resourceProvider == null ? null : resourceProvider.getContentChecksum(null));
        }
		catch (UnsupportedEncodingException e)
        {
            // The Java platform requires UTF-8 support, but the checked exception still has to be
            // wrapped.
            throw new ConfigurationException(e);
        }
	}
	
	public MTextIFRendererFactory(DestinationConfiguration configuration, BarcodeImageResolver barcodeImageResolver)
	        throws ConfigurationException
	{
	    super(barcodeImageResolver, null);
	    mDestinationConfiguration = configuration;
	}
	
	public MTextIFRendererFactory(BarcodeImageResolver barcodeImageResolver)
	{
	    super(barcodeImageResolver, null);
	    mDestinationConfiguration = new DestinationConfiguration();
	}
	
	public MTextIFRenderer newRenderer(String destination) throws ConfigurationException
	{
		return new MTextIFRenderer(this, destination);
	}

	/**
	 * Uses an empty destination name, and returns null instead of throwing when construction fails
	 * with a ConfigurationException.
	 */
	public MTextIFRenderer newRenderer()
    {
	    try
        {
            return new MTextIFRenderer(this, "");
        }
	    catch (ConfigurationException e)
        {
            return null;
        }
    }

	@Override
	protected DestinationConfiguration getDestinationConfiguration()
	{
		return mDestinationConfiguration;
	}
}
