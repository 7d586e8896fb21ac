/*
 * Base model for loop objects that carry an alias and a data provider. Child syntax is added to
 * and removed from the loop's command block rather than the loop element itself, and copyFrom
 * carries both properties over from another object.
 */
package de.dorrevia.mtext.workbench.templatedesigner.model;

import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.syntax.AbstractLoopSyntax;
import de.dorrevia.mtext.workbench.common.syntax.BlockCommandSyntax;

public abstract class AbstractDataProviderDesignerObject extends AbstractDesignerObject implements
        IDataProviderDesignerObject
{
    public AbstractDataProviderDesignerObject(ISyntaxElement element)
    {
        super(element);
    }

    public abstract String getAlias();
    public abstract void setAlias(String alias);
    
    public abstract String getDataProvider();
    public abstract void setDataProvider(String dataProvider);

    protected void addChildElement(ISyntaxElement child)
    {
        // getElement must be an AbstractLoopSyntax; when it or its command block is null, no child
        // is added.
        AbstractLoopSyntax element = (AbstractLoopSyntax) getElement();
        if (element != null && child != null)
        {
            BlockCommandSyntax commandBlock = element.getCommandBlock();
            if (commandBlock != null)
            {
                commandBlock.addChild(child);
                child.fullUpdate();
            }
        }
    }

    protected void removeChildElement(ISyntaxElement child, boolean destroyElement)
    {
        AbstractLoopSyntax element = (AbstractLoopSyntax) getElement();
        if (element != null && child != null)
        {
            BlockCommandSyntax commandBlock = element.getCommandBlock();
            if (commandBlock != null)
            {
                boolean removed = commandBlock.remove(child, destroyElement);
                // A child nested below the command block's direct children is removed through its
                // own parent, and then the whole block is refreshed.
                if (!removed && commandBlock.isInChildTree(child))
                    child.getParent().remove(child, destroyElement);
                commandBlock.fullUpdate();
            }
        }
    }
    
    public void copyFrom(AbstractDesignerObject source)
    {
        // A source of any other type leaves this object unchanged.
        if (source instanceof AbstractDataProviderDesignerObject)
        {
            setAlias(((AbstractDataProviderDesignerObject)source).getAlias());
            setDataProvider(((AbstractDataProviderDesignerObject)source).getDataProvider());
        }
    }
}
