/*
 * Compares tree node names against the filter level by level. equal decides whether a node at a
 * given depth is skipped, descended into or added, and length gives the filter's character count
 * up to that depth.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import java.util.Arrays;
import java.util.List;

/**
 * Splits a script proposal filter into an optional "$" prefix, its dot separated segments and an optional trailing ".".
 */
public class ScriptProposalFilter {

  private String mPrefix = null;
  private List<String> mText;
  private String mPostfix = null;

  enum Mode {
    CHILDREN, ADD, SKIP
  }

  public ScriptProposalFilter(String filter) {
    String f = filter;

    if (filter.startsWith("$")) {
      mPrefix = "$";
      f = filter.substring(1);
    }

    // The trailing dot asks for the children of the last segment, which shifts where equal
    // switches from CHILDREN to ADD.
    if (filter.endsWith(".")) {
      mPostfix = ".";
      f = f.substring(0, f.length() - 1);
    }

    mText = Arrays.asList(f.split("\\."));
  }

  public int length(int level) {
    int result = 0;

    if (mPrefix != null) {
      result++;
    }

    if (mPostfix != null) {
      result++;
    }

    // The loop stops at whichever is smaller, level plus one or the segment count. For "$a.b." at
    // level 1 the count is 1 + 1 + 2 + 2 - 1 = 5, the full length.
    for (int i = 0; i < (level + 1 < mText.size() ? level + 1 : mText.size()); i++) {
      result += mText.get(i).length() + 1;
    }

    return result - 1;
  }

  public Mode equal(String nodeName, int level) {
    String temp = getFilter(level);
    boolean startsWith = nodeName.startsWith(temp);

    if (startsWith) {
      if (mPostfix != null) {
        // With a trailing dot the last segment still yields CHILDREN. For "$a.b." a node "$a.bc"
        // at level 1 is CHILDREN, while for "$a.b" it is ADD.
        return level <= (mText.size() - 1) ? Mode.CHILDREN : Mode.ADD;
      } else {
        return level < (mText.size() - 1) ? Mode.CHILDREN : Mode.ADD;
      }
    } else {
      return Mode.SKIP;
    }
  }

  private String getFilter(int level) {
    StringBuilder result = new StringBuilder();

    if (mPrefix != null) {
      result.append(mPrefix);
    }

    for (int i = 0; i < (level + 1 < mText.size() ? level + 1 : mText.size()); i++) {
      result.append(mText.get(i));
      result.append('.');
    }

    // Removes the dot appended after the last segment, so level 0 of "$a.b" gives "$a".
    result.delete(result.length() - 1, result.length());

    return result.toString();
  }

  public String getPrefix() {
    return mPrefix;
  }

  public void setPrefix(String prefix) {
    mPrefix = prefix;
  }

  public List<String> getText() {
    return mText;
  }

  public String getPostfix() {
    return mPostfix;
  }

  @Override
  public String toString() {
    return mPrefix + mText + mPostfix;
  }
}
