package de.dorrevia.mtext.util.dom;

import org.w3c.dom.Element;

public interface IMergeRule
    {
    /**
     * if this function returns true, than children of both elements will not merge.
     * The manager will copy all children from the second element.
     * @return true if children will not merge.
     */
    public boolean isNoMergeChildren();

    /**
     * Decides whether two elements count as the same element, so they are merged into one target
     * element.
     */
    public boolean equalsElements(Element element1, Element element2);
    }
