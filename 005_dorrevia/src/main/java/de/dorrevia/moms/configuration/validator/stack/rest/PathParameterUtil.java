/*
 * Finds and substitutes {name} placeholders in URL paths, using one shared regex.
 */
package de.dorrevia.moms.configuration.validator.stack.rest;

import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PathParameterUtil
{
    /**
     * A placeholder is a brace pair with no closing brace inside it; group 1 is the text between
     * the braces, which is empty for {}.
     */
    private static final Pattern URL_PATH_PARAMETER_PATTERN = Pattern.compile("\\{([^\\}]*)\\}");

    /**
     * Example: /users/{id}/orders/{id} yields the set {id}, because repeated names collapse; a
     * path without braces yields an empty set.
     */
    public static HashSet<String> getPathParametersFromPath(String path)
    {
        Matcher matcher = URL_PATH_PARAMETER_PATTERN.matcher(path);

        HashSet<String> pathParameterNames = new HashSet<>();

        while (matcher.find())
        {
            String urlParameterName = matcher.group(1);

            pathParameterNames.add(urlParameterName);
        }

        return pathParameterNames;
    }

    /**
     * Each placeholder is resolved separately, so a repeated name calls the resolver each time,
     * and any exception from the resolver propagates. For example, /a/{x} with x mapped to 5 gives
     * /a/5.
     */
    public static String resolvePathParameters(String urlPath, PathParameterValueResolver valueResolver) throws Exception
    {
        StringBuffer sb = new StringBuffer();
        Matcher matcher = URL_PATH_PARAMETER_PATTERN.matcher(urlPath);


        while (matcher.find())
        {
            String parameterName = matcher.group(1);
            // appendReplacement reads '$' and '\' as group references and escapes, so the value
            // is quoted to keep them as literal characters.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(valueResolver.apply(parameterName)));
        }
        // Copies the text after the last placeholder, or the whole path when nothing matched.
        matcher.appendTail(sb);
        return sb.toString();
    }

    public interface PathParameterValueResolver
    {
        String apply(String parameterName) throws Exception;
    }
}
