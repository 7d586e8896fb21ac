/*
 * Exposes one Modification of a document modifier configuration as editable properties: name,
 * description, page orientation, intersection type, and the x, y, width and height of its dynamic
 * target rectangle. Reads tolerate missing parts and fall back to "", null or 0. Rectangle setters
 * create and attach a DynamicRectangle on first use. The intersection is read from a static
 * operation resolved on each call but written to the modification's dynamic operation. The XPath
 * is derived from the parent configuration's, by name or by position.
 */
package de.dorrevia.mtext.workbench.markingdesigner.model.moms;

import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.DynamicRectangle;
import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.DynamicTargetRectangleOperation;
import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.Modification;
import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.PageOrientation;
import de.dorrevia.moms.documentprocessor.operation.targetarea.IntersectionType;
import de.dorrevia.moms.documentprocessor.operation.targetarea.TargetRectangleOperation;
import de.dorrevia.mtext.util.StringUtilities;

import java.awt.Rectangle;

public class ModificationWrapper extends AbstractMomsConfigurationObject
{
    private boolean mAutoCreated;
    private Modification mModification;
    private ModificationConfigurationWrapper mParent;

    public ModificationWrapper(MomsConfigurationHandler configurationHandler, Modification modification, ModificationConfigurationWrapper parent, boolean autoCreated)
    {
        super(configurationHandler);
        this.mParent = parent;
        this.mAutoCreated = autoCreated;
        // A null modification is accepted, and the accessors below check for it.
        mModification = modification;
    }

    public ModificationConfigurationWrapper getParent()
    {
        return this.mParent;
    }

    @Override
    public String createXPath()
    {
        String result = getParent().createXPath();
        if (result != null)
        {
            // Uses the same scheme as MarkingWrapper.createXPath: an unnamed modification is
            // addressed by its 1-based position in the parent's wrapper list, and a named one by a
            // name predicate quoted with toXPathLiteral. A null modification reads as "" and so
            // takes the position branch.
            if (StringUtilities.isEmpty(getName()))
            {
                int index = getParent().getModificationWrappers().indexOf(this);
                if (index != -1)
                {
                    return result + "/*[local-name()='Modification'][" + (index + 1) + "]";
                }
            }
            else
            {
                return result + "/*[local-name()='Modification']" + "[@name=" + MarkingWrapper.toXPathLiteral(getName()) + "]";
            }
        }
        return null;
    }

    @Override
    public String getName()
    {
        return this.mModification == null ? "" : this.mModification.getName();
    }

    @Override
    public void setName(String value)
    {
        if (mModification != null)
        {
            mModification.setName(value);
            // Setting a name also calls refresh(null) on the editor's configuration composite;
            // nothing is refreshed when no modification is present.
            mHandler.getEditor().getConfigurationComposite().refresh(null);
        }
    }

    public String getDescription()
    {
        return this.mModification == null ? "" : this.mModification.getDescription();
    }

    public void setDescription(String value)
    {
        if (this.mModification != null)
        {
            this.mModification.setDescription(value);
        }
    }

    /**
     * Returns the modification's DynamicRectangle, used here as a java.awt.Rectangle. With
     * allowCreate false, a missing rectangle gives null; with true, a new one is attached to the
     * operation and returned. The result is null whenever the modification or its target operation
     * is missing, even with allowCreate.
     */
    private Rectangle getTargetRectangle(boolean allowCreate)
    {
        DynamicTargetRectangleOperation to = mModification == null ? null : mModification.getTargetRectangleOperation();
        if (to != null)
        {
            Rectangle result = null;
            if (to.getDynamicTargetRectangle() != null)
            {
                // Setters change fields of the modification's own rectangle directly and never
                // call setDynamicTargetRectangle again for an existing one.
                result = to.getDynamicTargetRectangle();
            }
            else if (allowCreate)
            {
                result = new DynamicRectangle();
                to.setDynamicTargetRectangle((DynamicRectangle) result);

            }
            return result;
        }
        return null;
    }

    public int getPositionX()
    {
        // Reading passes false, so a getter never adds a rectangle to the model, and a missing
        // rectangle reads as 0.
        Rectangle r = getTargetRectangle(false);
        return r == null ? 0 : r.x;
    }

    public int getPositionY()
    {
        Rectangle r = getTargetRectangle(false);
        return r == null ? 0 : r.y;
    }

    public int getWidth()
    {
        Rectangle r = getTargetRectangle(false);
        return r == null ? 0 : r.width;
    }

    public int getHeight()
    {
        Rectangle r = getTargetRectangle(false);
        return r == null ? 0 : r.height;
    }

    public Modification getModification()
    {
        return this.mModification;
    }

    public TargetRectangleOperation getOperation()
    {
        if (this.mModification == null)
        {
            return null;
        }

        // The static operation is resolved with an empty parameter map on every call; no result is
        // cached in this wrapper. It is a copy to read from: writes go to the modification's own
        // DynamicTargetRectangleOperation.
        DynamicTargetRectangleOperation toDynamic =  this.mModification.getTargetRectangleOperation();
        return toDynamic == null ? null : toDynamic.getStaticTargetRectangleOperation(toDynamic.getEmptyParameterMap());
    }

    public IntersectionType getIntersection()
    {
        TargetRectangleOperation to = getOperation();
        if (to != null)
        {
            return to.getIntersectionType();
        }
        return null;
    }


    public void setIntersection(IntersectionType value)
    {
        // The guard uses the resolved static operation, but the value is written to the
        // modification's dynamic operation; getIntersection reads it back through a fresh
        // getOperation call.
        if (getOperation() != null)
        {
            mModification.getTargetRectangleOperation().setIntersectionType(value);
        }
    }

    public PageOrientation getOrientation()
    {
        return mModification != null ? mModification.getPageOrientation() : null;
    }

    public void setOrientation(PageOrientation value)
    {
        if (this.mModification != null)
        {
            this.mModification.setPageOrientation(value);
        }
    }


    public void setPositionX(int value)
    {
        // Writing passes true, so setting x on a modification that has a target operation but no
        // rectangle first creates and attaches one. Without a target operation, the value is
        // dropped.
        Rectangle r = getTargetRectangle(true);
        if (r != null)
        {
            r.x = value;
        }
    }

    public void setPositionY(int value)
    {
        Rectangle r = getTargetRectangle(true);
        if (r != null)
        {
            r.y = value;
        }
    }

    public void setWidth(int value)
    {
        Rectangle r = getTargetRectangle(true);
        if (r != null)
        {
            r.width = value;
        }
    }

    public void setHeight(int value)
    {
        Rectangle r = getTargetRectangle(true);
        if (r != null)
        {
            r.height = value;
        }
    }

    public boolean isAutoCreated()
    {
        return mAutoCreated;
    }
}
