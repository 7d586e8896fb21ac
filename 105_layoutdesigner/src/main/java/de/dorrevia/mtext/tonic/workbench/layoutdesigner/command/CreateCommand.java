/*
 * Creates a model element under a parent and removes it again on undo, setting its bounds on each
 * redo. The parent is kept as a ModelTreePath and resolved on every redo and undo, so the command
 * acts on whatever object currently sits at that path rather than on a stored reference. The child
 * property is fixed once, at construction.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.command;

import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.core.property.ModelTreePath;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.AbstractBoundsModel;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.ModelPageTypeProvider;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.ModelProvider;

import org.eclipse.draw2d.geometry.PrecisionRectangle;

/**
 * Command for creating a new model element.
 */
public class CreateCommand extends AbstractModelCommand
{
    private final ModelTreePath mParent;
    private final Property mParentProperty;
    private final BasicModel mCreatedObject;
    private final PrecisionRectangle mBounds;

    public CreateCommand(ModelProvider modelProvider, ModelPageTypeProvider pageProvider, BasicModel parent,
                         BasicModel createdObject, PrecisionRectangle bounds)
    {
        // The label key is built from the created object's class name, so a RegionModel gives the
        // key "Create.RegionModel".
        super(Messages.getString("Create." + createdObject.getClass().getSimpleName()), modelProvider, pageProvider);
        
        mParent = new ModelTreePath(parent);
        // Looked up once here, before the created object is added; redo and undo both reuse this
        // property.
        mParentProperty = parent.getChildProperty(createdObject);
        mCreatedObject = createdObject;
        mBounds = bounds;
    }

    @Override
    public void execute()
    {
        redo();
    }
    
    @Override
    public void redo()
    {
        BasicModel parent = resolve(mParent);
        // Bounds are set only when both the new element and its parent are bounds models;
        // otherwise the element is added unchanged. The bounds are applied relative to the freshly
        // resolved parent.
        if(mCreatedObject instanceof AbstractBoundsModel && parent instanceof AbstractBoundsModel)
        {
            ((AbstractBoundsModel)mCreatedObject).setBounds((AbstractBoundsModel)parent, mBounds, 72000);
        }
        parent.add(mParentProperty, mCreatedObject);
    }

    @Override
    public void undo()
    {
        BasicModel parent = resolve(mParent);
        parent.remove(mParentProperty, mCreatedObject);
    }

    public BasicModel getCreatedObject()
    {
        return mCreatedObject;
    }
}
