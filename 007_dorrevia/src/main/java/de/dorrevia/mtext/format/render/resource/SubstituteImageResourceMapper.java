/*
 * An image mapper whose entries are recognised by a "substitute" attribute and whose replacement
 * changes only part of the name. Its setups compile their own pattern from the match expression
 * alone, without the ".*?" prefix, and use it in place of the inherited pattern when mapping
 * names.
 */
package de.dorrevia.mtext.format.render.resource;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import de.dorrevia.mtext.util.debug.Debug;

import java.util.regex.Pattern;

public class SubstituteImageResourceMapper extends ImageResourceMapper {
    private String IMAGE_MAPPING_ATTRIBUTE_NAME = "substitute";

    public class SubstituteResourceSetup extends ImageResourceMapper.ResourceSetup {

        private Pattern mPattern = null;

        public SubstituteResourceSetup( Configuration item, String mappingAttribute ) throws ConfigurationException {
            super( item, IMAGE_MAPPING_ATTRIBUTE_NAME );
        }

        public String createMappedName( String name, Integer pageReference ) {
            if ( null == mPattern ) {
                String matchRegular = getMatchRegular();
                // Compiled on first use. The negative lookahead allows a match only if no further
                // match of the same expression follows, so replaceAll substitutes the last
                // occurrence and leaves the text before it unchanged.
                mPattern = Pattern.compile( "(?:" + matchRegular + ")(?!.*?(?:" + matchRegular + "))" );
            }
            return super.createMappedName( name, pageReference, mPattern );
        }
    }

    public String getImageMappingAttributeName() {
        return IMAGE_MAPPING_ATTRIBUTE_NAME;
    }

    public ImageResourceMapper.ResourceSetup createResourceSetup( Configuration item, String mappingAttribute )
            throws ConfigurationException {
        return new SubstituteResourceSetup( item, mappingAttribute );
    }

    public boolean isOurConfigurationItem( Configuration item ) {
        if ( super.isOurConfigurationItem( item ) ) {
            // A type other than "image" only produces a warning; the item is still accepted.
            String type = item.getAttribute( "type", ImageResourceMapper.RESOURCE_TYPE );
            if ( !ImageResourceMapper.RESOURCE_TYPE.equals( type ) ) {
                Debug.message( "The image to image mapping should be configured with the type \""
                                + ImageResourceMapper.RESOURCE_TYPE + "\" rather than \"" + type + "\"", 3 );
            }
            return true;
        }
        return false;
    }
}
