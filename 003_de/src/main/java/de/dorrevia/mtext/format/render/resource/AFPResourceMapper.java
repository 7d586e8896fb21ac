package de.dorrevia.mtext.format.render.resource;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import de.dorrevia.mtext.format.extensions.afp.pageobject.AfpResourceType;
import de.dorrevia.mtext.format.resource.AbstractResourceMapper;
import de.dorrevia.mtext.util.debug.Debug;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.fop.afp.util.ResourceAccessor;
import org.apache.fop.apps.FOURIResolver;
import org.apache.fop.apps.FOUserAgent;

/**
 * Maps AFP resource names of one type to aliases and to accessors that load them from a configured
 * base URI.
 */
public class AFPResourceMapper
extends AbstractResourceMapper
{
    /**
     * One configured resource item, with its match expression, alias rule and resource accessor.
     */
    public class ResourceSetup
    extends ResourceSetupMapper
    {
        private final ResourceAccessor mAccessor;
        private final boolean mTruncate;

        public ResourceSetup(Configuration item, String typeId, FOUserAgent userAgent, boolean truncate)
        throws ConfigurationException
        {
            super( item, typeId, "alias");
            mAccessor = this.configureResourceAccessor( typeId, item, userAgent);
            mTruncate = truncate;
        }

        /**
         * An empty prefix means the match expression must cover the whole resource name.
         */
        @Override
        protected String getPatternPrefix()
        {
            return "";
        }

        /**
         * Without a configured alias, the name is reduced to its last path segment minus the
         * extension. Example: "fonts/helveticamono.afp" becomes "helveticamono", which truncation
         * turns into "helvetic".
         */
        public String createMappedName( String name, Integer pageReference)
        {
            String alias = super.createMappedName( name, pageReference);

            if ( alias == null)
            {
                alias = name;
                int pos = name.lastIndexOf('/');
                if ( pos >= 0)
                {
                    alias = name.substring( pos + 1);
                }

                pos = alias.lastIndexOf('.');
                if ( pos >= 0)
                {
                    alias = alias.substring( 0, pos);
                }
            }

            // Truncation to 8 characters also applies to configured aliases, not only derived
            // ones.
            if ( mTruncate && alias.length() > 8)
            {
                Debug.message( "<resources><" + mType.getConfigurationName() + ">: mapping alias \"" + alias + "\" longer than 8 characters - will be shortened", 3);
                alias = alias.substring( 0, 8);
            }

            return alias;
        }

        public ResourceAccessor getAccessor()
        {
            return this.mAccessor;
        }

        /**
         * Configures a {@code ResourceAccessor} with a
         * given configuration, for the given resourceType.
         * @param item Configuration for a given resourceType
         * @param userAgent A FOP User Agent
         * @return ResourceAccessor configured for the given type of resource.
         * @throws ConfigurationException In case of invalid configuration
         */
        protected ResourceAccessor configureResourceAccessor( String typeId, Configuration item, FOUserAgent userAgent)
        throws ConfigurationException
        {
            // base-uri is mandatory.
            String uri = item.getAttribute( "base-uri", null);
            if ( uri == null)
            {
                throw new ConfigurationException( typeId + " configuration attribute 'base-uri=' is missing");
            }

            // The trailing slash makes names resolve beneath the base rather than replacing its
            // last segment.
            uri = FOURIResolver.appendTrailingSlash( uri);

            String ext = item.getAttribute( "ext", null);

            URI baseURI;
            try
            {
                baseURI = new URI( uri);
            }
            catch ( URISyntaxException e)
            {
                // An unparsable URI is only logged; the setup then holds a null accessor.
                Debug.message( "Invalid URI configured for \"" + this.getMatchRegular() + "\":" + e.getMessage(), 3);
                return null;
            }

            return new AFPDefaultResourceAccessor( userAgent, userAgent.getBaseURL(), baseURI, ext);
        }
    }

    private final AfpResourceType mType;

    public AFPResourceMapper( AfpResourceType type)
    {
        mType = type;
    }

    public AfpResourceType getType()
    {
        return mType;
    }

    /**
     * A resource mapping looks like:
     * <pre>{@code
     * <resources>
     *     <font base-uri="file://../debug/fonts" match-regular="helveticamono" alias="hmono"/>
     * </resources>
     * }</pre>
     * @param resources The resources configuration
     * @throws ConfigurationException In case of invalid configuration
     */
    public void configure( Configuration resources, FOUserAgent userAgent, boolean truncateOutputNames)
    throws ConfigurationException
    {
        final String typeId = mType.getConfigurationName();
        Configuration[] items = resources.getChildren( typeId);
        for ( Configuration item : items)
        {
            ResourceSetup itemSetup = new ResourceSetup( item, typeId, userAgent, truncateOutputNames);

            // Check if duplicates exists
            int pos;
            // Setups are equal when their compiled pattern text is equal. The first configured
            // item is kept and later duplicates are skipped.
            for ( pos = 0; pos < mMapping.size(); pos++)
            {
                ResourceSetup current = (ResourceSetup)mMapping.get( pos);
                if ( current.equals( itemSetup))
                {
                    Debug.message( typeId + " configuration attribute 'match=' is duplicated", 3);
                    pos = -1;
                    break;
                }
            }

            if ( pos >= 0)
            {
                // After a full loop pos equals the list size, so new items are appended in
                // configuration order.
                mMapping.add( pos, itemSetup);
            }
        }
    }

    /**
     * Returns the configured {@code ResourceAccessor} for a resource name.
     * @param name The name of the resource that the ResourceAccessor is needed for.
     * @return The accessor for the given name, or null if no mapping matches.
     */
    public ResourceAccessor getResourceAccessor( String name)
    {
        // Null when no mapping matches, or when the matching setup has no accessor.
        ResourceSetupSearchResult result = this.getResourceSetup( name);
        if ( result != null)
        {
            ResourceSetup setup = (ResourceSetup)result.getSetup();
            return setup.getAccessor();
        }

        return null;
    }
}
