/*
 * Default merge rule: two elements correspond when their node names match, and matched elements
 * get their children merged.
 */
package de.dorrevia.mtext.util.dom;

import org.w3c.dom.Element;

public class DefaultMergeRule implements IMergeRule
    {
    public boolean equalsElements(Element element1, Element element2)
        {
        // getNodeName gives the qualified name, so "x:item" and "item" differ.
        String localName1 = element1.getNodeName();
        String localName2 = element2.getNodeName();
        return localName1.equals(localName2);
        }

    public boolean isNoMergeChildren()
        {
        return false;
        }
    }
