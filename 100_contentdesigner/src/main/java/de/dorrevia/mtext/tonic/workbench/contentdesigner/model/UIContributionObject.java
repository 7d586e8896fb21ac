/*
 * Tree node that wraps a UI contribution model element. Property descriptors, values and edits go
 * to the edit part that the editor finds for the element, and fall back to the base class when no
 * part is found. It has no id, cannot be moved up or down, and accepts only
 * AbstractUIContributionObject children.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.UIContributionModel;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.parts.AbstractPart;

import org.eclipse.ui.views.properties.IPropertyDescriptor;

public class UIContributionObject<E extends UIContributionModel> extends AbstractObject implements UIContributionAwareObject
{
    private E mElement;

    public UIContributionObject(E element, AbstractObject parent, ContentDesigner editor)
    {
        super(parent, editor);
        mElement = element;
    }

    @Override
    protected String getId()
    {
        return null;
    }

    @Override
    protected String getObjectName()
    {
        // The key is built from the element's runtime class, so an element of class FooModel is
        // looked up as FooModel.Label.
        String key = mElement.getClass().getSimpleName() + ".Label";
        return Messages.getString(key);
    }

    @Override
    protected Operation modifyId(String value)
    {
        return null;
    }

    @Override
    public Long getGeneratedId()
    {
        return null;
    }

    @Override
    public E getElement()
    {
        return mElement;
    }

    @Override
    public UIContributionModel getUIContributionModel()
    {
        return getElement();
    }

    @Override
    public boolean canMoveUp()
    {
        return false;
    }

    @Override
    public boolean canMoveDown()
    {
        return false;
    }

    @Override
    public IPropertyDescriptor[] getPropertyDescriptors()
    {
        AbstractPart part = getEditPart();
        // Returns null descriptors when the editor has no edit part for this element.
        return part == null ? null : part.getPropertyDescriptors();
    }

    @Override
    public Object getPropertyValue(Object id)
    {
        AbstractPart part = getEditPart();
        // Without an edit part the value comes from the base class handling.
        return part == null ? super.getPropertyValue(id) : part.getPropertyValue(id);
    }

    @Override
    public void applyPropertyValue(Object id, Object value)
    {
        AbstractPart part = getEditPart();
        if (part != null)
            part.setPropertyValue(id, value);
        else
            super.applyPropertyValue(id, value);
    }

    /**
     * Looked up on every call rather than cached, so the result follows the editor's current
     * parts.
     */
    protected AbstractPart getEditPart()
    {
        AbstractPart part = mEditor.findUIContributionEditPart(mElement);
        return part;
    }

    @Override
    protected PropertyDescriptorInfo[] getPropertyDescriptorInfos()
    {
        return PropertyDescriptors.AbstractObjectPropertyDescriptors.INSTANCE.getPropertyDescriptors();
    }

    @Override
    public boolean canExtractToModel()
    {
        return false;
    }

    @Override
    public boolean canAcceptChild(AbstractObject child)
    {
        // Only UI contribution objects can be nested under this node.
        return child instanceof AbstractUIContributionObject;
    }
}
