/*
 * Turns the children of a configuration element into a read-only map from a typed key to a target
 * name. Each child with the configured element name supplies a source attribute and a destination
 * attribute. The source may be checked against a pattern, is converted to a key by the supplied
 * function, and is stored with its destination in configuration order. The five settings are fixed
 * at construction and are shared by every parseMap call.
 */
package de.dorrevia.mtext.format.render.namemap;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

public final class NameMapConfigurator < K > {

    private String mElementName;

    private String mSrcAttributeName;

    private String mDstAttributeName;

    private Pattern mKeyPattern;

    private Function<String, K> mKeyFunction;

    public NameMapConfigurator( final String elementName, final String srcAttributeName, final String dstAttributeName,
            final Pattern keyPattern, final Function<String, K> keyFunction ) {
        mElementName = elementName;
        mSrcAttributeName = srcAttributeName;
        mDstAttributeName = dstAttributeName;
        mKeyPattern = keyPattern;
        mKeyFunction = keyFunction;
    }

    @SuppressWarnings( "unchecked" )
    public Map< K, String > parseMap( final Configuration map ) throws ConfigurationException {

        // A missing configuration gives an empty map rather than an error; the raw EMPTY_MAP here
        // is why unchecked warnings are suppressed.
        if ( map == null ) { return Collections.EMPTY_MAP; }

        final Map< K, String > result = new LinkedHashMap< K, String >();

        final Configuration[] aliases = map.getChildren( mElementName );
        for ( final Configuration alias : aliases ) {

            final String srcName = alias.getAttribute( mSrcAttributeName );
            if ( srcName == null ) { throw new ConfigurationException(
                    String.format( "Missing attribute '%s'", mSrcAttributeName ), alias ); }

            final String dstName = alias.getAttribute( mDstAttributeName );
            if ( dstName == null ) { throw new ConfigurationException(
                    String.format( "Missing attribute '%s'", mDstAttributeName ), alias ); }

            // The pattern is optional; when it is set, the whole source value must match, not just
            // part of it.
            if ( mKeyPattern != null && !mKeyPattern.matcher( srcName ).matches() ) { throw new ConfigurationException(
                    String.format( "Invalid value for attribute '%s'", mSrcAttributeName ), alias ); }

            final K key = mKeyFunction.apply( srcName );

            // Duplicates are judged on the converted key, so two different source strings that the
            // function turns into the same key are rejected as well; the error points at the
            // parent element.
            if ( result.containsKey( key ) ) { throw new ConfigurationException(
                    String.format( "Name %s mapped more than once.", srcName ), map ); }

            result.put( key, dstName );
        }

        return Collections.unmodifiableMap( result );
    }
}
