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
     * Reluctant match, so "[1][2]" yields "1" and "2" rather than "1][2".
     */
    private static final Pattern PATTERN = Pattern.compile("\\[(.*?)\\]");

    private ContentHubMUserAttributeUtils()
    {
        // Prevents instantiation
    }

    /**
     * Merges fragment values into one serialized string.
     *
     * @param values fragment values of added members
     */
    public static String getMergedFragmentValues(String... values)
    {
        final Set<String> mergedFragments = new HashSet<>();
        for (String value : values)
        {
            List<String> vals = deserializeTenants(value);
            mergedFragments.addAll(vals);
        }

        return serializeTenants(mergedFragments);
    }

    /**
     * Deserializes a string into a list of strings representing multiple tenant IDs.
     * The input string is expected to contain tenant IDs surrounded by brackets, such as "[123][456]".
     *
     * @param text the serialized tenant IDs string, formatted as "[id1][id2][id3]..."
     *
     * @return a list of tenant IDs as strings
     *
     * @throws IllegalArgumentException if the input text is null
     */
    public static List<String> deserializeTenants(String text)
    {
        if (text == null)
        {
            throw new IllegalArgumentException("Input text cannot be null");
        }

        final List<String> tenants = new ArrayList<>();
        final Matcher matcher = PATTERN.matcher(text);

        // Text outside brackets is ignored, and "[]" yields an empty ID.
        while (matcher.find())
        {
            tenants.add(matcher.group(1));
        }

        return tenants;
    }

    /**
     * Serializes a collection of strings representing tenant IDs into a single string.
     * Each tenant ID is surrounded by brackets in the final output string, such as "[id1][id2][id3]...".
     * Empty tenant IDs are skipped.
     *
     * @param tenants a collection of tenant IDs as strings to be serialized
     *
     * @return the serialized string, formatted as "[id1][id2][id3]..."
     */
    public static String serializeTenants(final Collection<String> tenants)
    {
        // Empty IDs are dropped. An empty collection yields just the two bracket constants.
        return FolderName.LEFT_FRAGMENT_BRACKET + tenants
            .stream()
            .filter(t -> !t.isEmpty())
            .collect(Collectors.joining("]["))
            + FolderName.RIGHT_FRAGMENT_BRACKET;
    }
}
