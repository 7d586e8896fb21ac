/*
 * Base for image resource mappings read from image configuration children. Each subclass claims
 * the items that carry its own attribute and supplies the setup object built from them. configure
 * filters the children, builds one setup per item and keeps the setups in configuration order in
 * the inherited mapping list, dropping any item whose pattern equals one already kept.
 */
package de.dorrevia.mtext.format.render.resource;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import de.dorrevia.mtext.format.resource.AbstractResourceMapper;
import de.dorrevia.mtext.util.debug.Debug;

public abstract class ImageResourceMapper
extends AbstractResourceMapper
{
    /**
     * Lazy lead-in for every image pattern. Because patterns must match the whole name, this lets
     * an expression cover just the end of a path; for example, (logo\.png) then matches
     * c:/img/logo.png.
     */
    public static final String PATTERN_PREFIX = ".*?";

    public static final String RESOURCE_TYPE = "image";

    public class ResourceSetup
    extends ResourceSetupMapper
    {
        public ResourceSetup(Configuration item, String mappingAttribute)
        throws ConfigurationException
        {
            super( item, RESOURCE_TYPE, mappingAttribute);
        }

        @Override
        protected String getPatternPrefix()
        {
            return PATTERN_PREFIX;
        }
    }

    public abstract String getImageMappingAttributeName();
    /**
     * @return true if we should process the configuration item
     */
    public boolean isOurConfigurationItem( Configuration item)
    {
        String mappingAttribute = item.getAttribute( this.getImageMappingAttributeName(), null);
        if ( mappingAttribute != null)
        {
            return true;
        }
        return false;
    }

    public abstract ResourceSetup createResourceSetup(Configuration item, String mappingAttribute)
    throws ConfigurationException;

    /**
     * A resource mapping looks like:
     * <pre>{@code
     * <resources>
     *   <image match="c:\\saps\\.*\\(.*)\.png" source-uri="res/$1.png">
     * </resources>
     * }</pre>
     * @param resources The resources configuration
     * @throws ConfigurationException In case of invalid configuration
     */
    public void configure( Configuration resources)
    throws ConfigurationException
    {
        for ( Configuration item : resources.getChildren(RESOURCE_TYPE))
        {
            if ( !this.isOurConfigurationItem( item))
            {
                continue;
            }

            String mappingAttribute = item.getAttribute( this.getImageMappingAttributeName(), null);
            ResourceSetup itemSetup = this.createResourceSetup( item, mappingAttribute);

            // Check if duplicates exists
            int pos;
            // Scans for an equal pattern. On a hit, pos is set to -1, so the item is only logged
            // and skipped; otherwise the loop ends with pos equal to the list size, so the add
            // appends and the first configured of two equal patterns stays.
            for ( pos = 0; pos < mMapping.size(); pos++)
            {
                ResourceSetup current = (ResourceSetup)mMapping.get( pos);
                if ( current.equals( itemSetup))
                {
                    Debug.message( RESOURCE_TYPE + " configuration attribute 'match='" + current.getMatchRegular() + " is duplicated", 3);
                    pos = -1;
                    break;
                }
            }

            if ( pos >= 0)
            {
                mMapping.add( pos, itemSetup);
            }
        }
    }

    public boolean isEmpty()
    {
        if ( mMapping.size() == 0)
        {
            return true;
        }
        return false;
    }
}
