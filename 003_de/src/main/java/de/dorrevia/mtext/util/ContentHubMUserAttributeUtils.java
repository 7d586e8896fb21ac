/*
 * Reads tenant lists written as bracketed fragments, writes them back, and merges several such
 * strings into one without repeats.
 */
package de.dorrevia.mtext.util;

import de.dorrevia.mtext.resource.FolderName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ContentHubMUserAttributeUtils
{
    /**
     * The lazy group stops at the first closing bracket, so "[a][b]" yields a and b, text outside
     * brackets is ignored and "[]" yields an empty string.
     */
    private static final Pattern PATTERN = Pattern.compile("\\[(.*?)\\]");

    private ContentHubMUserAttributeUtils()
    {

    }

    public static String getMergedFragmentValues(String... values)
    {
        // The HashSet removes tenants repeated across inputs but does not keep their order. Any
        // null value makes deserializeTenants throw.
        Set<String> mergedFragments = new HashSet<>();
        for (String value : values)
        {
            List<String> vals = deserializeTenants(value);
            mergedFragments.addAll(vals);
        }
        return serializeTenants(mergedFragments);
    }

    /**
     * @param text for example [Tenant1][Tenant2][Tenant3]
     * @return List for example [Tenant1, Tenant2, Tenant3]
     */
    public static List<String> deserializeTenants(String text)
    {
        if (text == null)
        {
            throw new IllegalArgumentException("Input text cannot be null");
        }
        List<String> tenants = new ArrayList<>();
        Matcher matcher = PATTERN.matcher(text);

        while (matcher.find())
        {
            tenants.add(matcher.group(1));
        }

        return tenants;
    }

    public static String serializeTenants(Collection<String> tenants)
    {
        // Empty tenants are dropped, so one read from "[]" does not survive; an empty collection
        // yields only the two fragment brackets.
        return FolderName.LEFT_FRAGMENT_BRACKET + tenants.stream().filter(t -> !t.isEmpty()).collect(Collectors.joining("][")) + FolderName.RIGHT_FRAGMENT_BRACKET;
    }
}
