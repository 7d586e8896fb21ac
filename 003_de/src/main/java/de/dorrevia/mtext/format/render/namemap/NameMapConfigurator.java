/*
 * Turns child elements of a configuration node into a map from converted source names to
 * destination names, validating each entry. The constructor fixes the element name, the two
 * attribute names, an optional pattern for the source name and the function that turns a source
 * name into the map key. parseMap then applies these to one configuration node.
 */
package de.dorrevia.mtext.format.render.namemap;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Utility class to read a name mapping rule.
 */
public final class NameMapConfigurator<K>
{
    private String mElementName;
    private String mSrcAttributeName;
    private String mDstAttributeName;
    private Pattern mKeyPattern;
    private Function<String, K> mKeyFunction;

    public NameMapConfigurator(String elementName, String srcAttributeName, String dstAttributeName, Pattern keyPattern, Function<String, K> keyFunction)
    {
        mElementName = elementName;
        mSrcAttributeName = srcAttributeName;
        mDstAttributeName = dstAttributeName;
        mKeyPattern = keyPattern;
        mKeyFunction = keyFunction;
    }

    /**
     * A null node yields an empty map; otherwise entries keep configuration order and the returned
     * map cannot be modified.
     */
    public Map<K, String> parseMap(Configuration map)
    throws ConfigurationException
    {
        if (map == null)
        {
            return Collections.emptyMap();
        }

        Map<K, String> result = new LinkedHashMap<>();

        for (Configuration alias : map.getChildren(mElementName))
        {
            String srcName = alias.getAttribute(mSrcAttributeName);

            if (srcName == null)
            {
                throw new ConfigurationException(String.format("Missing attribute '%s'",  mSrcAttributeName), alias);
            }

            String dstName = alias.getAttribute(mDstAttributeName);

            if (dstName == null)
            {
                throw new ConfigurationException(String.format("Missing attribute '%s'",  mDstAttributeName), alias);
            }

            // When a pattern is given, the whole source name must match it, not just a part.
            if (mKeyPattern != null)
            {
                final boolean fitsPattern = mKeyPattern.matcher(srcName).matches();
                if (!fitsPattern)
                {
                    throw new ConfigurationException(String.format("Invalid value for attribute '%s'",  mSrcAttributeName), alias);
                }
            }

            // Duplicates are judged on the converted key, so two different source names that the
            // function turns into the same key are rejected. The error points at the whole node
            // rather than at the entry.
            K key = mKeyFunction.apply(srcName);
            if (result.containsKey(key))
            {
                throw new ConfigurationException(String.format("Name %s mapped more than once.", srcName), map);
            }

            result.put(key, dstName);
        }

        return Collections.unmodifiableMap(result);
    }
}
