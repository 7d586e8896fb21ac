/*
 * Works out, from raw XML text and a position, the path of name attributes of the Node elements
 * that enclose that position, joined from outermost to innermost with
 * DataModelNode.NODE_PATH_SEPARATOR_STRING. No parser is used: findEnclosingStartTag walks
 * backwards over '<' characters. It skips comments, CDATA, processing instructions and
 * declarations, and counts closing Node tags so that siblings that are already closed are passed
 * over. findNodeNamePathToDataNode repeats that scan from just before each tag it finds,
 * collecting ancestors from the inside out, and convertPath reverses them into the path string.
 */
package de.dorrevia.mtext.workbench.datamapping.editors.datamodel;

import de.dorrevia.mtext.format.datamapping.DataModelNode;

import java.util.ArrayList;
import java.util.List;

public class NodePathFinder {

  /**
   * Returns null for a negative, reversed or too-long range, or when no Node encloses startIncl;
   * endExcl is only validated, and the search starts from startIncl. Example: for <Node
   * name="a"><Node name="b">| with startIncl at |, the collected list is [b, a] and the result is
   * a, then the separator, then b.
   */
  public static String findNodeNamePathToDataNode(CharSequence xml, int startIncl, int endExcl) {
    if (startIncl < 0) {
      return null;
    }
    if (endExcl < 0) {
      return null;
    }
    if (startIncl > endExcl) {
      return null;
    }
    if (endExcl > xml.length()) {
      return null;
    }
    ParentElem nearestNode = findEnclosingStartTag(xml, startIncl, "Node");
    if (nearestNode == null) {
      return null;
    }
    List<String> innerToOuter = new ArrayList<>();
    // Resuming one character before the found tag's '<' keeps the next scan from returning the
    // same tag.
    int cursor = nearestNode.startLt - 1;
    innerToOuter.add(nearestNode.nameAttr);
    // Stops once no further unbalanced Node start tag lies before the cursor, so the last entry
    // added is the outermost Node.
    while (true) {
      ParentElem parentNode = findEnclosingStartTag(xml, cursor, "Node");
      if (parentNode == null) {
        break;
      }
      innerToOuter.add(parentNode.nameAttr);
      cursor = parentNode.startLt - 1;
    }
    return convertPath(innerToOuter);
  }

  /**
   * The list runs innermost to outermost, so it is read from the end; an empty list yields "".
   */
  private static String convertPath(List<String> nodePathListBW) {
    StringBuilder sb = new StringBuilder();
    if (nodePathListBW.size() > 0) {
      sb.append(nodePathListBW.get(nodePathListBW.size() - 1));
    }
    for (int i = nodePathListBW.size() - 2; i >= 0; i--) {
      sb.append(DataModelNode.NODE_PATH_SEPARATOR_STRING);
      sb.append(nodePathListBW.get(i));
    }
    return sb.toString();
  }

  /**
   * Returns the nearest Node start tag whose element is still open at cursor, or null. Example
   * scanning back from the end of <Node name="a"><Node name="b"/><Node name="c"></Node>: </Node
   * raises balance to 1, <Node name="c"> brings it back to 0 without matching, the self-closing b
   * tag is ignored, and a is returned.
   */
  private static ParentElem findEnclosingStartTag(CharSequence s, int cursor, String tagName) {
    String openNeedle = "<" + tagName;
    String closeNeedle = "</" + tagName;
    int balance = 0;
    // Clamps the cursor to the last valid index so that a cursor past the end still works.
    int i = Math.min(cursor, s.length() - 1);
    while (i >= 0) {
      i = lastIndexOf(s, "<", i);
      if (i < 0) {
        return null;
      }
      // Markup that is not an element tag is stepped over without touching balance.
      if (startsWith(s, i, "<!--") || startsWith(s, i, "<![CDATA[") || startsWith(s, i, "<?") || startsWith(s, i, "<!")) {
        i--;
        continue;
      }
      // A '<' with no closing '>' after it ends the whole search with null.
      int gt = findTagEndGt(s, i);
      if (gt < 0) {
        return null;
      }
      if (regionMatches(s, i, closeNeedle)) {
        balance++;
      } else if (regionMatches(s, i, openNeedle) && (i + 1 >= s.length() || s.charAt(i + 1) != '/')) {
        // Self-closing Node tags contain nothing, so they neither match nor change balance.
        boolean empty = isEmptyElementTag(s, i, gt);
        if (!empty) {
          if (balance == 0) {
            CharSequence inside = s.subSequence(i + 1, gt);
            // Falls back to an attribute called "Node"; if both are absent, nameAttr stays null in
            // the result.
            String nameAttr = extractAttributeValue(inside, "name");
            if (nameAttr == null) {
              nameAttr = extractAttributeValue(inside, "Node");
            }
            return new ParentElem(tagName, nameAttr, i, gt);
          } else {
            balance--;
          }
        }
      }
      i--;
    }
    return null;
  }

  /**
   * Finds the '>' that ends the tag starting at lt, ignoring any '>' inside single- or
   * double-quoted attribute values; returns -1 if there is none.
   */
  private static int findTagEndGt(CharSequence s, int lt) {
    boolean inQuote = false;
    char q = 0;
    for (int i = lt + 1; i < s.length(); i++) {
      char c = s.charAt(i);
      if (inQuote) {
        if (c == q) {
          inQuote = false;
        }
        continue;
      }
      if (c == '"' || c == '\'') {
        inQuote = true;
        q = c;
        continue;
      }
      if (c == '>') {
        return i;
      }
    }
    return -1;
  }

  /**
   * A tag is self-closing when the last non-whitespace character before '>' is '/', as in <Node
   * name="x" />.
   */
  private static boolean isEmptyElementTag(CharSequence s, int lt, int gt) {
    int j = gt - 1;
    while (j > lt && Character.isWhitespace(s.charAt(j))) {
      j--;
    }
    return j > lt && s.charAt(j) == '/';
  }

  /**
   * Scans tag text that starts just after '<' as key=value tokens; the element name has no '=' and
   * is skipped. Quoted values end at the matching quote and unquoted values end at whitespace.
   * Returns null on an unterminated quote or a trailing '=', even if the wanted key would come
   * later.
   */
  private static String extractAttributeValue(CharSequence inside, String attrName) {
    int i = 0;
    int n = inside.length();
    while (i < n) {
      while (i < n && Character.isWhitespace(inside.charAt(i))) {
        i++;
      }
      if (i >= n) {
        break;
      }
      int keyStart = i;
      while (i < n) {
        char c = inside.charAt(i);
        if (c == '=' || Character.isWhitespace(c)) {
          break;
        }
        i++;
      }
      int keyEnd = i;
      String key = inside.subSequence(keyStart, keyEnd).toString();

      while (i < n && Character.isWhitespace(inside.charAt(i))) {
        i++;
      }
      if (i < n && inside.charAt(i) == '=') {
        i++;
        while (i < n && Character.isWhitespace(inside.charAt(i))) {
          i++;
        }
        if (i >= n) {
          return null;
        }
        char quote = inside.charAt(i);
        if (quote == '"' || quote == '\'') {
          i++;
          int vStart = i;
          while (i < n && inside.charAt(i) != quote) {
            i++;
          }
          if (i >= n) {
            return null;
          }
          String value = inside.subSequence(vStart, i).toString();
          i++;
          if (key.equals(attrName)) {
            return value;
          }
          continue;
        } else {
          int vStart = i;
          while (i < n && !Character.isWhitespace(inside.charAt(i))) {
            i++;
          }
          if (key.equals(attrName)) {
            return inside.subSequence(vStart, i).toString();
          }
          continue;
        }
      } else {
        // A token without '=' is a bare name; scanning resumes at the following character.
        continue;
      }
    }
    return null;
  }

  /**
   * Backward literal search starting at fromIndex, clamped so that the needle still fits inside s;
   * -1 if not found.
   */
  private static int lastIndexOf(CharSequence s, String needle, int fromIndex) {
    int n = needle.length();
    for (int i = Math.min(fromIndex, s.length() - n); i >= 0; i--) {
      boolean ok = true;
      for (int j = 0; j < n; j++) {
        if (s.charAt(i + j) != needle.charAt(j)) {
          ok = false;
          break;
        }
      }
      if (ok) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Compares needle at pos with a bounds check, so it returns false instead of reading past either
   * end.
   */
  private static boolean regionMatches(CharSequence s, int pos, String needle) {
    if (pos < 0 || pos + needle.length() > s.length()) {
      return false;
    }
    for (int i = 0; i < needle.length(); i++) {
      if (s.charAt(pos + i) != needle.charAt(i)) {
        return false;
      }
    }
    return true;
  }

  private static boolean startsWith(CharSequence s, int pos, String prefix) {
    if (pos < 0 || pos + prefix.length() > s.length()) {
      return false;
    }
    for (int i = 0; i < prefix.length(); i++) {
      if (s.charAt(pos + i) != prefix.charAt(i)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Location of a matched start tag: startLt is the index of its '<' and startGt the index of its
   * '>'.
   */
  private record ParentElem(String tagName, String nameAttr, int startLt, int startGt) {
  }
}
