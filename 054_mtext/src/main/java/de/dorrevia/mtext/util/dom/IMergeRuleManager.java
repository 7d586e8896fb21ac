/*
 * Looks up merge rules by path or node name, holds a default rule, and compares two elements with
 * the rule chosen for the first.
 */
package de.dorrevia.mtext.util.dom;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public interface IMergeRuleManager
    {
    public void registerRule(String pathOrNodeName, IMergeRule rule);

    public IMergeRule getDefaultRule();

    public void setDefaultRule(IMergeRule rule);

    public IMergeRule getRule(String pathOrNodeName);

    public IMergeRule getRule(Node node);

    public boolean equalsElements(Element element1, Element element2);
    }
