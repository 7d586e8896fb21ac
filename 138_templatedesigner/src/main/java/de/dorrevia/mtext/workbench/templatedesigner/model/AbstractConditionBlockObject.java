package de.dorrevia.mtext.workbench.templatedesigner.model;

import de.dorrevia.mtext.util.source.ISyntaxElement;

/**
 * Abstract class for a if branch, a loop etc. in the design tree.
 * The only difference to a normal block object is, that it cannot be moved
 * up or down.
 * 
 */
public abstract class AbstractConditionBlockObject extends AbstractDesignerObject
{
    public AbstractConditionBlockObject(ISyntaxElement element)
    {
        super(element);
    }
    
    /**
     * Branches and loop bodies are fixed within their enclosing construct, so both move commands
     * are always disabled.
     */
    public boolean canMoveDown()
    {
        return false;
    }
    
    public boolean canMoveUp()
    {
        return false;
    }

    public String generateDescription()
    {
        return "";
    }
}
