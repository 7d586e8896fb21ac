/*
 * Holds merge rules keyed by node path or node name, plus a default rule. Lookups for a node try
 * its resolved path first, then its local name, then fall back to the default. A path registration
 * therefore overrides a name registration for the same element.
 */
package de.dorrevia.mtext.util.dom;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MergeRuleManager implements IMergeRuleManager
    {
    private IMergeRule mDefaultRule = new DefaultMergeRule();
    private Map<String, IMergeRule> mMergeRuleMap = new HashMap<String, IMergeRule>();

    public boolean equalsElements(Element element1, Element element2)
        {
        IMergeRule rule = getRule(element1);
        return rule.equalsElements(element1, element2);
        }

    public IMergeRule getDefaultRule()
        {
        return mDefaultRule;
        }

    public void setDefaultRule(IMergeRule defaultMergeRule)
        {
        // Rejecting null means getRule(Node) never returns null.
        if(defaultMergeRule == null)
            throw new NullPointerException("Default Merge Rule must be not null!");

        mDefaultRule = defaultMergeRule;
        }

    public IMergeRule getRule(String pathOrNodeName)
        {
        // Returns null for an unregistered key; the Node overload supplies the fallback.
        IMergeRule result = mMergeRuleMap.get(pathOrNodeName);
        return result;
        }

    public IMergeRule getRule(Node node)
        {
        String nodePath = DOMUtils.resolveNodePath(node);
        IMergeRule result = getRule(nodePath);
        if(result == null)
            {
            String localName = node.getLocalName();
            result = getRule(localName);
            }
        if(result == null)
            result = getDefaultRule();
        return result;
        }

    public void registerRule(String pathOrNodeName, IMergeRule mergeRule)
        {
        // Registering the same key again replaces the earlier rule.
        mMergeRuleMap.put(pathOrNodeName, mergeRule);
        }
    }
