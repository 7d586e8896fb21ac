/*
 * Designer tree object for inline push buttons that adds a localizable title property to the
 * inline-field base. The title is read from the element and written as a span-scoped Operation
 * through changePropertyValue; all other property ids go to the base class.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.dom.InlinePushButton;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;

/**
 * AbstractObject class for <code>InlinePushButton</code> elements.
 *
 */
public class InlinePushButtonObject extends AbstractInlineFieldObject<InlinePushButton> 
{
    public InlinePushButtonObject(InlinePushButton element, AbstractObject parent,
            ContentDesigner editor)
    {
        super(element, parent, editor);
    }

    @Override
    protected PropertyDescriptorInfo[] getPropertyDescriptorInfos()
    {
        return PropertyDescriptors.InlinePushButtonPropertyDescriptors.INSTANCE.getPropertyDescriptors();
    }
    
    @Override
    public Object getPropertyValue(Object propertyId)
    {
        if (PropertyDescriptors.TITLE_PROPERTY.equals(propertyId))
        {
            Localizable title = getTitle();
            // The Localizable goes to the property sheet exactly as the element returns it, with
            // no empty-string substitute.
            return title;
        }
        else
        {
            return super.getPropertyValue(propertyId);
        }
    }
    
    private Localizable getTitle() 
    {
        return mElement.getTitle();
    }
    
    @Override
    public void applyPropertyValue(Object id, Object value)
    {
        if (PropertyDescriptors.TITLE_PROPERTY.equals(id))
        {
            // The incoming value is cast to Localizable, so the title editor has to produce one.
            Localizable title = (Localizable) value;
            changePropertyValue(modifyTitle(title));
        }
        else
        {
            super.applyPropertyValue(id, value);
        }
    }

    private Operation modifyTitle(Localizable title) {
        // Scoped to the current span, like the other inline-field edits.
        return mElement.setTitle(getSpan(), title);
    }

}
