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
  
  /**
   * Escapes the string as required for URLs using UTF-8 encoding
   * 
   * @param string the string to escape
   * @return the URL encoded string
   */
  public static String sanitize(String string)
  {
    // Slashes become %2F and spaces become +, so a sanitized value cannot add path levels. Null
    // throws NullPointerException.
    return URLEncoder.encode(string, StandardCharsets.UTF_8);
  }
    
  
  /**
   * Resolve custom path segments from pattern
   * @param pathFormat the pattern
   * @param destination the destination
   * @param project the project
   * @param templatePath the template folder
   * @param templateName the template name
   * @param testcaseName the test case name
   * @param extension the file extension
   * @return the path segments
   */
  public static String[] resolveCustomPathSegments(String pathFormat, String destination, String project
      , String templatePath, String templateName, String testcaseName, String extension)
  {
    Map<String, String> mapping = new HashMap<String, String>();
    mapping.put("destination", sanitize(destination));
    // Project and template folder are not encoded, so a '/' or '\' inside them splits into several
    // path segments.
    mapping.put("project", project);
    mapping.put("templatefolder", templatePath);
    mapping.put("template", sanitize(templateName));
    mapping.put("testcase", sanitize(testcaseName));
    mapping.put("extension", sanitize(extension));
    
    pathFormat = formatPath(pathFormat, mapping);
    // Backslashes are treated as separators too. A leading or doubled separator yields empty
    // segments, which Path.resolve leaves without effect.
    return pathFormat.replace('\\', '/').split("/");
  }
  
  
  /**
   * Resolve the regression test case file path from pattern
   * @param pathFormat the pattern
   * @param destination the destination
   * @param project the project
   * @param templatePath the template folder
   * @param templateName the template name
   * @param testcaseName the test case name
   * @param extension the file extension
   * @param filePathRoot the root folder
   * @return the file path
   */
  public static Path resolveFilePath(String pathFormat, String destination, String project, String templatePath
      , String templateName, String testcaseName, String extension, Path filePathRoot)
  {
    return resolveFilePath(resolveCustomPathSegments(pathFormat, destination, project, templatePath, templateName, testcaseName, extension), filePathRoot);
  }
  
  /**
   * <p>Resolves the path segments below the first segment of the root folder.</p>
   * <p>All pathSegments have to be sanitized before calling this method</p>
   * @param pathSegments the path segments
   * @param firstSegment the first segment
   * @param rootFolder the root folder
   * @return the resolved path
   */
  public static Path resolveCustomPath(String[] pathSegments, String firstSegment, Path rootFolder)
  {
    // The first segment is resolved before the others. A segment that is an absolute path replaces
    // everything before it.
    rootFolder = rootFolder.resolve(firstSegment);

    for(String segment : pathSegments)
    {
      rootFolder = rootFolder.resolve(segment);
    }
    
    return rootFolder;
  }
  
  
  /**
   * <p>Resolves the path segments below the root folder.</p>
   * <p>All pathSegments have to be sanitized before calling this method</p>
   * @param pathSegments the path segments
   * @param rootFolder the root folder
   * @return the resolved path
   */
  public static Path resolveFilePath(String[] pathSegments, Path rootFolder)
  {
    for(String segment : pathSegments)
    {
      rootFolder = rootFolder.resolve(segment);
    }
    
    return rootFolder;
  }
  
  /**
   * Replaces each ${key} with %s and fills it with the value for the lowercased key, in order of
   * appearance. For example, "${template}_${testCase}.${extension}" with a, b and pdf gives
   * "a_b.pdf". A repeated placeholder is filled once per occurrence. A key missing from the map
   * prints "null", and a literal '%' in the format text is kept as it is.
   */
  public static String formatPath(String pathFormat, Map<String, String> args) 
  {
    StringBuilder formatter = new StringBuilder(pathFormat.replace("%", "%%"));    
    List<String> valueList = new ArrayList<String>();
    
    final Pattern insertPtn = Pattern.compile("\\$\\{(\\w+)}");
    final Matcher insertMatcher = insertPtn.matcher(pathFormat);
    
    while(insertMatcher.find()) 
    {
      String key = insertMatcher.group(1);        
      String formatKey = String.format("${%s}", key);
      int index = formatter.indexOf(formatKey);

      if(index != -1) 
      {
        formatter.replace(index, index + formatKey.length(), "%s");
        // Map keys must be lowercase, because lookups always use the lowercased placeholder name.
        valueList.add(args.get(key.toLowerCase()));
      }
    }
    return String.format(formatter.toString(), valueList.toArray());   
  }
      
}
