/*
 * Matches elements by node name, but keeps their children unmerged.
 */
package de.dorrevia.mtext.util.dom;

public class NoMergeChildrenMergeRule extends DefaultMergeRule
    {
    public boolean isNoMergeChildren()
        {
        return true;
        }
    }
