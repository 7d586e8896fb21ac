/*
 * Maps the AFP resource names of one resource type to a resource accessor and an output alias for
 * each pattern. configure reads every child of the resources element that is named after the type,
 * builds a ResourceSetup for each one, and keeps them in configuration order, skipping any whose
 * pattern repeats an earlier one. Lookups go through the inherited getResourceSetup, and each
 * setup supplies both the accessor that loads the resource and the name it is written under.
 */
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

public class AFPResourceMapper extends AbstractResourceMapper {

    private final AfpResourceType mType;

    public class ResourceSetup extends ResourceSetupMapper {

        private final ResourceAccessor mAccessor;

        private final boolean mTruncate;

        public ResourceSetup( Configuration item, String typeId, FOUserAgent userAgent, boolean truncate )
                throws ConfigurationException {
            // Mapped names come from the "alias" attribute.
            super( item, typeId, "alias" );
            mAccessor = configureResourceAccessor( typeId, item, userAgent );
            mTruncate = truncate;
        }

        /**
         * An empty prefix means the pattern must match the formatted name from its first
         * character, including any directory part.
         */
        protected String getPatternPrefix() {
            return "";
        }

        public String createMappedName( String name, Integer pageReference ) {
            String alias = super.createMappedName( name, pageReference );
            // Without a usable alias mapping, the base name is used: "res/OVL01.ovl" loses its
            // directory and its extension to give "OVL01".
            if ( alias == null ) {
                alias = name;
                int pos = name.lastIndexOf( '/' );
                if ( pos >= 0 ) {
                    alias = name.substring( pos + 1 );
                }
                pos = alias.lastIndexOf( '.' );
                if ( pos >= 0 ) {
                    alias = alias.substring( 0, pos );
                }
            }

            // With truncation on, an alias is cut to its first 8 characters, so "LONGOVERLAYNAME"
            // becomes "LONGOVER", and a warning is logged.
            if ( mTruncate ) {
                if ( alias.length() > 8 ) {
                    Debug.message( "<resources><" + mType.getConfigurationName() + ">: " + "mapping alias \"" + alias
                                    + "\" longer than 8 characters - will be shortened", 3 );
                    alias = alias.substring( 0, 8 );
                }
            }

            return alias;
        }

        public ResourceAccessor getAccessor() {
            return mAccessor;
        }

        /**
         * The base-uri attribute is required and gets a trailing slash so that relative names
         * resolve inside it. ext is optional and is passed to the accessor to be appended to each
         * name. An unparsable base URI is logged and leaves the setup with a null accessor.
         */
        protected ResourceAccessor configureResourceAccessor( String typeId, Configuration item, FOUserAgent userAgent )
                throws ConfigurationException {

            String uri = item.getAttribute( "base-uri", null );
            if ( null == uri ) {
                throw new ConfigurationException( typeId + " configuration attribute 'base-uri=' is missing" );
            }
            uri = FOURIResolver.appendTrailingSlash( uri );

            String ext = item.getAttribute( "ext", null );

            URI baseURI;
            try {
                baseURI = new URI( uri );
            } catch ( URISyntaxException e ) {
                Debug.message( "Invalid URI configured for \"" + getMatchRegular() + "\":" + e.getMessage(), 3 );
                return null;
            }

            return new AFPDefaultResourceAccessor( userAgent, userAgent.getBaseURL(), baseURI, ext );
        }
    }

    public AFPResourceMapper( AfpResourceType type ) {
        mType = type;
    }

    public AfpResourceType getType() {
        return mType;
    }

    public void configure( Configuration resources, FOUserAgent userAgent, boolean truncateOutputNames )
            throws ConfigurationException {
        String typeId = mType.getConfigurationName();
        Configuration[] items = resources.getChildren( typeId );
        for ( Configuration item : items ) {
            ResourceSetup itemSetup = new ResourceSetup( item, typeId, userAgent, truncateOutputNames );
            int pos = 0;
            // The scan ends with pos equal to the list size unless an equal setup is found, in
            // which case pos becomes -1 and the new item is dropped. Entries are therefore
            // appended in order, and the first of any duplicates is the one kept.
            while ( pos < mMapping.size() ) {
                ResourceSetup current = (ResourceSetup) mMapping.get( pos );
                if ( current.equals( itemSetup ) ) {
                    Debug.message( typeId + " configuration attribute 'match=' is duplicated", 3 );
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

    public ResourceAccessor getResourceAccessor( String name ) {
        // Returns null when no configured pattern matches the name.
        ResourceSetupSearchResult result = getResourceSetup( name );
        if ( result != null ) {
            ResourceSetup setup = (ResourceSetup) result.getSetup();
            return setup.getAccessor();
        }
        return null;
    }
}
