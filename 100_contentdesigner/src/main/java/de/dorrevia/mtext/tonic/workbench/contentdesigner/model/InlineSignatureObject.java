/*
 * Designer tree object for inline signatures that adds the list of reasons and the reason-optional
 * flag as properties on top of the inline-field base. Both values are read straight from the
 * element and written as Operations applied through changePropertyValue.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.dom.InlineSignature;
import de.dorrevia.mtext.tonic.dom.element.DefaultItemList;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;

/**
 * AbstractObject class for <code>InlineSignature</code> elements.
 *
 */
public class InlineSignatureObject extends AbstractInlineFieldObject<InlineSignature> 
{
    public InlineSignatureObject(InlineSignature element, AbstractObject parent,
            ContentDesigner editor)
    {
        super(element, parent, editor);
    }

    @Override
    protected PropertyDescriptorInfo[] getPropertyDescriptorInfos()
    {
        return PropertyDescriptors.InlineSignaturePropertyDescriptors.INSTANCE.getPropertyDescriptors();
    }
    
    @Override
    public void applyPropertyValue(Object propertyId, Object value) 
    {
        if (PropertyDescriptors.REASONS_PROPERTY.equals(propertyId))
        {
            // Only a DefaultItemList is applied; any other value for the reasons property is
            // dropped without a change or an error.
            if (value instanceof DefaultItemList)
            {
                changePropertyValue(modifyReasons((DefaultItemList) value));
            }
        }
        else if (PropertyDescriptors.REASON_OPTIONAL_PROPERTY.equals(propertyId))
        {
            // The flag is cast to Boolean, so the editor must hand over a Boolean.
            changePropertyValue(modifyReasonOptional((Boolean)value));
        }
        else
        {
            super.applyPropertyValue(propertyId, value);
        }
    }    

    @Override
    public Object getPropertyValue(Object propertyId) 
    {
        if (PropertyDescriptors.REASONS_PROPERTY.equals(propertyId))
        {
            // Reasons are returned as the element returns them, with no empty default.
            return getElement().getReasons();
        }
        if (PropertyDescriptors.REASON_OPTIONAL_PROPERTY.equals(propertyId))
        {
            return getElement().isReasonOptional();
        }
        else
        {
            return super.getPropertyValue(propertyId);
        }
    }    

    public Operation modifyReasons(Iterable<Localizable> reasons)
    {
        // Unlike the data node and title setters, the reasons and the optional flag are set
        // without passing getSpan().
        return mElement.setReasons(reasons);
    }

    public Operation modifyReasonOptional(Boolean value)
    {
        return mElement.setReasonOptional(value);
    }
}
