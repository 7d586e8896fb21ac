/*
 * Holds the document background image and the ordered list of designer objects placed on it, and
 * routes the adding and removing of children. Adding and removing fire structure change events.
 * Removal also detaches the child's backing marking format, image configuration or modification
 * from its owner. Move areas are kept as pairs: adding a source adds its target right after it,
 * and removing either half removes both.
 */
package de.dorrevia.mtext.workbench.markingdesigner.model;

import de.dorrevia.mtext.workbench.markingdesigner.editor.MarkingDesignerEditor;
import de.dorrevia.mtext.workbench.markingdesigner.model.events.StructureChangeEvent;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.ImageConfigurationWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.ModificationWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.property.DocumentPropertySource;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.ui.views.properties.IPropertySource;

/**
 * model object for the EditPart that represents the document. It shows the background
 * image of the document and acts as container for other model objects.
 */
public class DesignerObjectContainer extends AbstractDesignerObject
{
    /**
     * The editor that owns this document, used to build the property source.
     */
    private MarkingDesignerEditor mEditor;
    /**
     * Children in display order; getChildren hands out this same list.
     */
    private final List<AbstractDesignerObject> mModelObjects;
    private BufferedImage mImage;
    /**
     * Created lazily and reused for the life of the container.
     */
    private IPropertySource mPropertySource;
    
    /**
     * return the background image or null if no image is set
     * @return the background image of the document
     */
    public BufferedImage getImage()
    {
        return mImage;
    }
    
    /**
     * set the background image of the document. This updates the bounds of the container.
     * @param image image to be set
     */
    public void setImage(BufferedImage image)
    {
        mImage = image;
        // A null image keeps the previous bounds. Otherwise the bounds start at the origin and
        // take the image's pixel size, with no event fired.
        if (mImage != null)
            setBounds(new Rectangle(0, 0, mImage.getWidth(), mImage.getHeight()), false, true, false);
    }

    public DesignerObjectContainer(MarkingDesignerEditor editor, int orientation)
    {
        // The document itself always works at zoom 1.0.
        super(editor.getMomsConfigurationHandler(), orientation , 1.0);
        mEditor = editor;
        mModelObjects = new ArrayList<>();
    }

    @Override
    protected Rectangle validateBounds(Rectangle bounds)
    {
        // Any bounds are accepted as they are.
        return bounds;
    }

    @Override
    public boolean remove(AbstractDesignerObject model)
    {
        // A move-area target stands for its source, so removal proceeds with the source and
        // removes the target further down.
        if(model instanceof MoveAreaTargetDesignerObject)
        {
            model = ((MoveAreaTargetDesignerObject)model).getSource();
        }
        // When the object is not a child, nothing else happens and false is returned.
        boolean result = mModelObjects.remove(model);
        if (result)
        {
            // The type checks are independent rather than exclusive, so an object matching several
            // types gets every matching cleanup.
            if (model instanceof AbstractMarkingDesignerObject)
            {
                AbstractMarkingDesignerObject markingModel = (AbstractMarkingDesignerObject)model;
                if (markingModel.getMarkingWrapper() != null)
                {
                    // remove markingFormat Wrapper from parent markingWrapper
                    markingModel.getMarkingWrapper().removeMarkingFormatWrapper(markingModel.getMarkingFormatWrapper());
                }
            }
            if (model instanceof ImageDesignerObject)
            {
                ImageDesignerObject imageModel = (ImageDesignerObject)model;
                ImageConfigurationWrapper imageConfigurationWrapper = imageModel.getImageConfigurationWrapper();
                if(imageConfigurationWrapper != null)
                    imageModel.getHandler().getCurrentOwner().removeImageConfigurationWrapper(imageConfigurationWrapper);
            }
            if (model instanceof AbstractModificationDesignerObject)
            {
                AbstractModificationDesignerObject modificationModel = (AbstractModificationDesignerObject)model;
                ModificationWrapper modificationWrapper = modificationModel.getModificationWrapper();
                if (modificationWrapper != null)
                {
                    modificationWrapper.getParent().removeModificationWrapper(modificationWrapper);
                }
            }
            // Remove the move area target too
            if (model instanceof MoveAreaDesignerObject)
            {
                // The target's own removal result is ignored and no separate event is fired for
                // it.
                model = ((MoveAreaDesignerObject)model).getTarget();
                mModelObjects.remove(model);
            }
            
            int size = mModelObjects.size();
            // One event reports the change as going from one more child than now to the current
            // count, e.g. 6 to 5.
            fireModelEvent(new StructureChangeEvent(this, size + 1, size));
        }

        return result;
    }

    public AbstractDesignerObject getChild(int index)
    {
        return mModelObjects.get(index);
    }
    
    public List<AbstractDesignerObject> getChildren()
    {
        // The returned list is the internal one, so changing it directly bypasses parent setting
        // and events.
        return mModelObjects;
    }
    
    public int getChildCount()
    {
        return mModelObjects.size();
    }
    
    public int indexOf(AbstractDesignerObject child)
    {
        return mModelObjects.indexOf(child);
    }
    
    /**
     * add the passed object as child
     */
    @Override
    public void add(AbstractDesignerObject model)
    {
        // Appends the object, and a move area's target is appended right after it, each with its
        // own event.
        add(mModelObjects.size(), model);
        if(model instanceof MoveAreaDesignerObject)
        {
            // The target move area has to be added too
            add(mModelObjects.size(), ((MoveAreaDesignerObject)model).getTarget());
        }
    }
    
    public void add(int childIndex, AbstractDesignerObject child)
    {
        // The parent is set before insertion. The index must lie between 0 and the current size,
        // as ArrayList requires.
        child.setParent(this);
        mModelObjects.add(childIndex, child);
        int size = mModelObjects.size();
        // Reports growth from the previous count to the new one, e.g. 4 to 5.
        fireModelEvent(new StructureChangeEvent(this, size - 1, size));
    }
    
    /**
     * The document has no location of its own to keep in sync, so both sync methods do nothing.
     */
    @Override
    public void updateLocationFromBounds()
    {
    }
    
    @Override
    public void updateBoundsFromLocation()
    {
    }
    
    @Override
    public Object getAdapter(Class adapter)
    {
        if (adapter == IPropertySource.class)
            return getPropertySource();
        else
            return super.getAdapter(adapter);
    }

    private IPropertySource getPropertySource()
    {
        if (mPropertySource == null)
        {
            mPropertySource = new DocumentPropertySource(mEditor);
        }
        return mPropertySource;
    }
    
    public void clearChildren()
    {
        // Empties the list directly. Unlike remove, it fires no event and detaches no wrappers.
        if (mModelObjects != null)
            mModelObjects.clear();
    }

    public MarkingDesignerEditor getEditor()
    {
        return mEditor;
    }

    @Override
    public String createXPath()
    {
        // The document has no XPath of its own, so null is returned.
        return null;
    }
}
