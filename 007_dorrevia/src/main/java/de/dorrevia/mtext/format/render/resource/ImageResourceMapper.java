/*
 * Collects image resource setups from the "image" children of a resources element. A subclass
 * names the attribute that holds the mapped name and creates the setup object. configure keeps
 * only the items that carry that attribute, appends each new setup in configuration order, and
 * drops any setup whose pattern equals an earlier one, logging the duplicate.
 */
package de.dorrevia.mtext.format.render.resource;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import de.dorrevia.mtext.format.resource.AbstractResourceMapper;
import de.dorrevia.mtext.util.debug.Debug;

public abstract class ImageResourceMapper extends AbstractResourceMapper {

    /**
     * Setups compile their expression behind this lazy prefix, so a match only has to cover the
     * end of a name; any leading directory part is absorbed by the prefix.
     */
    public static final String PATTERN_PREFIX = ".*?";

    public static final String RESOURCE_TYPE = "image";

    public class ResourceSetup extends ResourceSetupMapper {
        public ResourceSetup( Configuration item, String mappingAttribute ) throws ConfigurationException {
            super( item, RESOURCE_TYPE, mappingAttribute );
        }

        protected String getPatternPrefix() {
            return PATTERN_PREFIX;
        }
    }

    public abstract String getImageMappingAttributeName();
    
    public boolean isOurConfigurationItem( Configuration item ) {
        String mappingAttribute = item.getAttribute ( getImageMappingAttributeName(), null );
        return mappingAttribute != null;
    }

    public abstract ResourceSetup createResourceSetup ( Configuration item, String mappingAttribute ) throws ConfigurationException;
    
    public void configure( Configuration resources ) throws ConfigurationException {
        Configuration[] items = resources.getChildren( RESOURCE_TYPE );
        for ( Configuration item : items ) {
            if ( isOurConfigurationItem( item ) ) {
                String mappingAttribute = item.getAttribute ( getImageMappingAttributeName(), null );
                ResourceSetup itemSetup = createResourceSetup( item, mappingAttribute );
                int pos = 0;
                // pos stays at the list size unless a duplicate is found, so a new setup is always
                // appended at the end, never inserted earlier.
                while ( pos < mMapping.size() ) {
                    ResourceSetup current = (ResourceSetup) mMapping.get( pos );
                    if( current.equals( itemSetup ) ) {
                        Debug.message( "image configuration attribute 'match='" + current.getMatchRegular()
                                        + " is duplicated", 3 );
                        pos = -1;
                        break;
                    }
                    pos++;
                }
                if ( pos >= 0 ) {
                    mMapping.add( pos, itemSetup );
                }
            }
        }
    }

    public boolean isEmpty() {
        return mMapping.size() == 0;
    }
}
