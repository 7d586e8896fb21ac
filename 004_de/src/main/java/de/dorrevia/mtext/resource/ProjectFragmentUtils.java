/*
 * Builds the text form of a fragment-qualified project name from an array or a list: the parent
 * name followed by the comma-joined fragment names inside the brackets FolderName defines.
 */
package de.dorrevia.mtext.resource;

import java.util.List;

public class ProjectFragmentUtils
{
  
  public static String PROJECT_FRAGMENTS_SEPARATOR = ",";
  
  /**
   * Null arguments give an empty string. When every fragment is empty, including a zero-length
   * array, the parent is returned without brackets. ("\library\p", [a, b]) gives \library\p[a,b].
   */
  public static String getProjectFragmentName(String parentProject, String[] fragments)
  {
    if ((fragments == null) || (parentProject == null)) { return ""; }
    
    StringBuilder res = new StringBuilder();
    res.append(parentProject);
    if (!isEmpty(fragments)) {
      res.append(FolderName.LEFT_FRAGMENT_BRACKET);
      res.append(getFragments(fragments));
      res.append(FolderName.RIGHT_FRAGMENT_BRACKET);
    }
    return res.toString();
  }
  
  // true if every fragment is an empty string
  private static boolean isEmpty(String[] fragments)
  {
    for (String fragment : fragments) {
      if (!fragment.isEmpty()) { return false; }
    }
    return true;
  }
  
  public static String getProjectFragmentName(String parentProject, List<String> fragments)
  {
    if ((fragments == null) || (parentProject == null)) { return ""; }
    String[] f = fragments.toArray(new String[fragments.size()]);
    return getProjectFragmentName(parentProject, f);
  }
  
  public static String getFragments(List<String> fragments)
  {
    if (fragments == null) { return ""; }
    String[] f = fragments.toArray(new String[fragments.size()]);
    return getFragments(f);
  }
  
  public static String getFragments(String[] fragments)
  {
    if (fragments == null) { return ""; }
    StringBuilder sb = new StringBuilder();
    // Puts the separator between entries only, never after the last one.
    for (int i = 0; i < fragments.length; i++) {
      String fragment = fragments[i];
      sb.append(fragment);
      if (i != (fragments.length - 1)) {
        sb.append(PROJECT_FRAGMENTS_SEPARATOR);
      }
    }
    return sb.toString();
  }
  
}
