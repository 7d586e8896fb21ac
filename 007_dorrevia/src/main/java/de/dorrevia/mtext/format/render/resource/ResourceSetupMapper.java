/*
 * Adds an optional name mapping to a page-aware resource setup. The replacement text is read from
 * an attribute whose name the caller chooses. A remove-page-number flag, false by default, is read
 * alongside it. createMappedName rewrites the formatted name using either the setup's own pattern
 * or one supplied by a subclass.
 */
package de.dorrevia.mtext.format.render.resource;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import de.dorrevia.mtext.util.debug.Debug;

import java.text.MessageFormat;
import java.util.regex.Pattern;

public abstract class ResourceSetupMapper extends AbstractResourceSetupWithPageRef {
    private static final String REMOVE_PAGE_NUMBER_ATTRIBUTE_NAME = "remove-page-number";

    private final String mMappedResourceName;

    private boolean mRemovePageNumber;

    public ResourceSetupMapper( Configuration item, String typeId, String mappingAttribute )
            throws ConfigurationException {
        super( item, typeId );
        mMappedResourceName = item.getAttribute ( mappingAttribute, null );
        mRemovePageNumber = item.getAttributeAsBoolean( REMOVE_PAGE_NUMBER_ATTRIBUTE_NAME, false );
    }

    public boolean isRemovePageNumber () {
        return mRemovePageNumber;
    }

    /**
     * If there is a mapping for the given name create a mapped resource name - by default return null
     */
    public String createMappedName( String name, Integer pageReference ) {
        return createMappedName( name, pageReference, mPattern );
    }

    /**
     * Example: with the image prefix, the pattern is ".*?(?:(logo\.png))#page=(\d*)" and the
     * replacement is "$1". The name "img/logo.png" at page 2 is formatted as
     * "img/logo.png#page=2", and the whole of it is replaced by "logo.png". A blank result, or a
     * RuntimeException from the replacement such as a bad group reference, is logged and gives
     * null; the AFP alias code replaces a null with the base file name.
     */
    final protected String createMappedName( String name, Integer pageReference, Pattern pattern ) {
        String mappedResourceName = null;
        name = formatPageref( name, pageReference );
        if ( mMappedResourceName != null ) {
            try {
                mappedResourceName = pattern.matcher( name ).replaceAll( mMappedResourceName ).trim();
                if ( mappedResourceName.length() == 0 ) {
                    Debug.message( "<resources><" + mTypeId + ">: mapping to name \"" + mMappedResourceName
                                    + "\" gives empty result for name \"" + name
                                    + "\" - base file name will be used instead", 3 );
                    mappedResourceName = null;
                }

            } catch ( RuntimeException e ) {

                Debug.message( MessageFormat.format(
                        "Resource mapping failed for pattern \"{0}\" and replacement string \"{1}\". Error: {2}",
                        pattern, mMappedResourceName, e ), 3 );
            }
        }
        return mappedResourceName;
    }
}
