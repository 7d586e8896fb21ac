package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import java.util.List;

/**
 * Interface implemented by all AbstractObjects behaving
 * like parents of AbstractObjects that may produce
 * ISpanItems. 
 * 
 */
public interface ISpanItemParentObject
{
    /**
     * Return the list of children.
     * 
     * @return list of {@link AbstractObject}s.
     */
    List<AbstractObject> getChildren();
}
