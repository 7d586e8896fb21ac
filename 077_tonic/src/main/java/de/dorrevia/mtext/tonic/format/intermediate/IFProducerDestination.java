package de.dorrevia.mtext.tonic.format.intermediate;

import org.apache.avalon.framework.configuration.Configuration;
import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.config.Destination;
import de.dorrevia.mtext.ext.PostProcessor;

/**
 * A rendering destination to create IF documents for. The specific renderer to use is optionally
 * specified using a renderer MIME type.
 */
public class IFProducerDestination
{
    /**
     * Name and FOP configuration are always read from this destination.
     */
    private final Destination mDestination;

    private final String mRendererMimeType;
    
    private final PostProcessor mPostProcessor;

    /**
     * Convenience constructor taking renderer MIME type and post processor from the destination
     */
    public IFProducerDestination(Destination destination) throws ConfigurationException
    {
        // The destination's getters may throw ConfigurationException. The other constructor never
        // throws.
        this(destination, destination.getRendererMimeType(), destination.getPostProcessor());
    }
    
    /**
     * Creates a new rendering destination
     * @param rendererMimeType the MIME type of the renderer to use for this destination (can be 
     * <code>null</code>). If there is a MIME type mapping, the destination is directly mapped. 
     * Otherwise the register FOP factory must be capable of servicing the MIME type and providing 
     * the matching <code>IFDocumentHandler</code>, e.g. for 
     * {@link org.apache.fop.apps.MimeConstants#MIME_FOP_INTERMEDIATE_FORMAT}
     * @param postProcessor the optional post processor to be used or <code>null</code>
     */
    public IFProducerDestination(Destination destination, String rendererMimeType, 
            PostProcessor postProcessor) 
    {
        mDestination = destination;
        mRendererMimeType = rendererMimeType;
        mPostProcessor = postProcessor;
    }
    
    /**
     * Returns the logical name of the destination or <code>null</code> if there is none
     * @return the name of the destination
     */
    public String getName()
    {
        // Requires a non-null destination.
        return mDestination.getName();
    }

    /**
     * @return the MIME type of the renderer used for this destination
     */
    public String getRendererMimeType()
    {
        return mRendererMimeType;
    }

    /**
     * Returns the FOP configuration for the destination or <code>null</code>
     */
    public Configuration getFopConfiguration()
    {
        return mDestination.getFOPConfig();
    }
    
    /** 
     * @return the optional post processor to be used or <code>null</code>
     */
    public PostProcessor getPostProcessor()
    {
        return mPostProcessor;
    }
    
    /**
     * Returns the destination behind this intermediate format producer destination
     * @return the destination
     */
    public Destination getDestination()
    {
        return mDestination;
    }
}
