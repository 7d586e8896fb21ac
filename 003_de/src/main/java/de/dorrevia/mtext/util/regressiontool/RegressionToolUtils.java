/*
 * Turns a path format with ${...} placeholders into path segments and then into a Path.
 * resolveCustomPathSegments fills the placeholders through formatPath. It URL-encodes the
 * destination, template name, test case and extension, but not the project or template folder, so
 * these two can still carry separators. The filled format is split on slashes and backslashes, and
 * the segments are resolved one by one below a root folder.
 */
package de.dorrevia.mtext.util.regressiontool;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegressionToolUtils
{
    public static String sanitize(String string)
    {
        // Uses URL form encoding in UTF-8, so "a b/c" becomes "a+b%2Fc" and an encoded value can
        // never add path segments.
        return URLEncoder.encode(string, StandardCharsets.UTF_8);
    }

    public static String[] resolveCustomPathSegments(String pathFormat, String destination, String project,
            String templatePath, String templateName, String testcaseName, String extension)
    {
        Map<String, String> mapping = new HashMap<>();
        mapping.put("destination", sanitize(destination));
        mapping.put("project", project);
        mapping.put("templatefolder", templatePath);
        mapping.put("template", sanitize(templateName));
        mapping.put("testcase", sanitize(testcaseName));
        mapping.put("extension", sanitize(extension));

        pathFormat = formatPath(pathFormat, mapping);

        // Backslashes become slashes first so both act as separators, for example "p/x\y.pdf"
        // gives ["p", "x", "y.pdf"]. A leading or doubled separator yields an empty segment, and
        // trailing empty ones are dropped by split.
        return pathFormat.replace('\\', '/').split("/");
    }

    public static Path resolveFilePath(String pathFormat, String destination, String project,
            String templatePath, String templateName, String testcaseName, String extension, Path filePathRoot)
    {
        return resolveFilePath(
                resolveCustomPathSegments(pathFormat, destination, project, templatePath, templateName, testcaseName,
                        extension),
                filePathRoot);
    }

    /**
     * Works like resolveFilePath, but resolves firstSegment below the root before the other
     * segments.
     */
    public static Path resolveCustomPath(String[] pathSegments, String firstSegment, Path rootFolder)
    {
        rootFolder = rootFolder.resolve(firstSegment);

        for (String segment : pathSegments)
        {
            rootFolder = rootFolder.resolve(segment);
        }

        return rootFolder;
    }

    public static Path resolveFilePath(String[] pathSegments, Path rootFolder)
    {
        for (String segment : pathSegments)
        {
            rootFolder = rootFolder.resolve(segment);
        }

        return rootFolder;
    }

    /**
     * Replaces each ${key} placeholder in the path format by the value that args holds for the lower-cased key.
     */
    public static String formatPath(String pathFormat, Map<String, String> args)
    {
        // Percent signs are doubled so the final String.format prints them literally, and only the
        // %s markers inserted below act as specifiers.
        StringBuilder formatter = new StringBuilder(pathFormat.replace("%", "%%"));

        List<String> valueList = new ArrayList<>();

        Matcher matcher = Pattern.compile("\\$\\{(\\w+)}").matcher(pathFormat);

        while (matcher.find())
        {
            String key = matcher.group(1);

            String formatKey = String.format("${%s}", key);

            // Each match replaces the first remaining occurrence, so a repeated placeholder is
            // filled once per occurrence, in order.
            int index = formatter.indexOf(formatKey);

            if (index != -1)
            {
                formatter.replace(index, index + formatKey.length(), "%s");
                // A key missing from args adds null, which String.format prints as "null". For
                // example, "${project}/${testCase}" with project P and testcase T becomes "P/T".
                valueList.add(args.get(key.toLowerCase()));
            }
        }

        return String.format(formatter.toString(), valueList.toArray());
    }
}
