/*
 * Image mapping that puts one image in place of another. It claims image items that carry a
 * substitute attribute and builds setups that look for the last match of their expression in a
 * name.
 */
package de.dorrevia.mtext.format.render.resource;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import de.dorrevia.mtext.util.debug.Debug;

import java.util.regex.Pattern;

public class SubstituteImageResourceMapper
extends ImageResourceMapper
{
    private String IMAGE_MAPPING_ATTRIBUTE_NAME = "substitute";

    /**
     * Creates a mapping from one image to another.
     *
     * <pre>{@code
     * <resources>
     *   <image match="e:\\windows.*\.jpg" type="image" substitute="duke.jpg">
     * </resources>
     * }</pre>
     */
    public class SubstituteResourceSetup
    extends ImageResourceMapper.ResourceSetup
    {
        private Pattern mPattern = null;

        public SubstituteResourceSetup(Configuration item, String mappingAttribute)
        throws ConfigurationException
        {
            super( item, IMAGE_MAPPING_ATTRIBUTE_NAME);
        }

        /**
         * Builds the pattern on the first call and reuses it. A match of the expression counts
         * only if no later match follows, so for expression ab in ab-ab only the match at index 3
         * qualifies.
         */
        @Override
        public String createMappedName( String name, Integer pageReference)
        {
            if ( mPattern == null)
            {
                String matchRegular = this.getMatchRegular();
                // match only the last occurrence of the expression
                mPattern = Pattern.compile( "(?:" + matchRegular + ")(?!.*?(?:" + matchRegular + "))");
            }
            return super.createMappedName( name, pageReference, mPattern);
        }
    }

    public String getImageMappingAttributeName()
    {
        return IMAGE_MAPPING_ATTRIBUTE_NAME;
    }

    public ImageResourceMapper.ResourceSetup createResourceSetup(Configuration item, String mappingAttribute)
    throws ConfigurationException
    {
        return new SubstituteResourceSetup( item, mappingAttribute);
    }

    /**
     * @return true if we should process the configuration item
     */
    public boolean isOurConfigurationItem( Configuration item)
    {
        // Any item with a substitute attribute is accepted; a type attribute other than image,
        // when present, only triggers a message.
        if ( super.isOurConfigurationItem( item))
        {
            String type = item.getAttribute( "type", ImageResourceMapper.RESOURCE_TYPE);
            if ( !ImageResourceMapper.RESOURCE_TYPE.equals( type))
            {
                Debug.message( "The image to image mapping should be configured with the type \"" + ImageResourceMapper.RESOURCE_TYPE + "\" rather than \"" + type + "\"", 3);
            }
            return true;
        }
        return false;
    }
}
