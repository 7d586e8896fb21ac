/*
 * Removes a model element from its parent and, on undo, puts it back at the index it had when it
 * was last removed. The element's place is recorded as a ModelTreePath that is recomputed on every
 * redo. When a GuidelineHandler is given and the element is a RegionModel, its attached guidelines
 * are saved and detached before removal, then reattached after re-insertion.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.command;

import de.dorrevia.mtext.tonic.workbench.core.property.BasicModel;
import de.dorrevia.mtext.tonic.workbench.core.property.ModelTreePath;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.editors.GuidelineHandler;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.Guideline;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.ModelPageTypeProvider;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.ModelProvider;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.RegionModel;

/**
 * Delete command for implementing a redoable delete operation on a model object.
 */
public class DeleteCommand extends AbstractModelCommand
{
    private final Property mParentProperty;
    private ModelTreePath mDeletedPath;
    private BasicModel mDeletedObject;
    private GuidelineHandler mGuidelineHandler; 
    private Guideline[] mDeletedObjectGuidelines;
    
    public DeleteCommand(BasicModel parent, ModelProvider modelProvider, ModelPageTypeProvider pageProvider, BasicModel deletedObject,
                    GuidelineHandler guidelineHandler)
    {
        // The label key is "Delete" plus the class name without a trailing "Model", so RegionModel
        // gives "DeleteRegion".
        super(getCommandLabel(deletedObject), modelProvider, pageProvider);

        mParentProperty = parent.getChildProperty(deletedObject);
        mDeletedPath = new ModelTreePath(deletedObject); 

        mGuidelineHandler = guidelineHandler;
        // The stored object is the one resolved at this path, not necessarily the passed
        // reference.
        mDeletedObject = resolve(mDeletedPath);
    }

    private static String getCommandLabel(BasicModel deletedObject)
    {
        String name = deletedObject.getClass().getSimpleName();
        // remove potential Model suffix
        if(name.endsWith("Model"))
        {
            name = name.substring(0, name.length() - "Model".length());
        }
        
        return Messages.getString("Delete" + name);
    }

    @Override
    public void execute()
    {
        redo();
    }
    
    @Override
    public void redo()
    {
        // The path is rebuilt before each removal so that its leaf index matches the element's
        // current position; undo reinserts at that index.
        mDeletedPath = new ModelTreePath(mDeletedObject); 
        BasicModel parent = resolveParent(mDeletedPath);
        
        if(mGuidelineHandler != null && mDeletedObject instanceof RegionModel)
        {
            // The attached set is captured before detaching, so undo can reattach exactly these
            // guidelines.
            mDeletedObjectGuidelines = mGuidelineHandler.getAttachedGuidelines((RegionModel)mDeletedObject);
            mGuidelineHandler.detachModelFromGuidelines(mDeletedObjectGuidelines, (RegionModel)mDeletedObject);
        }
        
        parent.remove(mParentProperty, mDeletedObject);
        mDeletedObject.clearListeners();
    }

    @Override
    public void undo()
    {
        BasicModel parent = resolveParent(mDeletedPath);
        // The element is re-added before its guidelines are reattached, the reverse of the order
        // used in redo.
        parent.add(mParentProperty, mDeletedPath.getLeafIndex(), mDeletedObject);

        if(mGuidelineHandler != null && mDeletedObject instanceof RegionModel)
        {
            mGuidelineHandler.attachModelToGuidelines(mDeletedObjectGuidelines, (RegionModel)mDeletedObject);
        }    
    }
}
