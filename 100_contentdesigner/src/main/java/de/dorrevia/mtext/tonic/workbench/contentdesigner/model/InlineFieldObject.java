/*
 * Designer tree object for inline fields that exposes the field's data node and spellchecking flag
 * as properties. Reads map a null data node to an empty string. Writes become Operations scoped to
 * the object's current span and are handed to changePropertyValue, while all other property ids go
 * to the inline-field base.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.dom.InlineField;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;

/**
 * AbstractObject class for <code>InlineField</code> elements.
 *
 */
public class InlineFieldObject extends AbstractInlineFieldObject<InlineField> 
{
    public InlineFieldObject(InlineField element, AbstractObject parent, ContentDesigner editor)
    {
        super(element, parent, editor);
    }

    // =====================================================
    // DataNode support
    // =====================================================
    /**
     * Returns the data node.
     * 
     * @return the data node.
     */
    public String getDataNode()
    {
        return mElement.getDataNode();
    }

    /**
     * Modifies the data node of this field within the current span.
     * 
     * @return the resulting operation.
     */
    public Operation modifyDataNode(String dataNode)
    {
        // The change is built for the span from getSpan and only returned; it takes effect once it
        // is passed to changePropertyValue, as applyPropertyValue does.
        return mElement.setDataNode(getSpan(), dataNode);
    }

    private Operation modifySpellchecking(Boolean value)
    {
        return mElement.setSpellchecking(getSpan(), value);
    }
    
    @Override
    protected PropertyDescriptorInfo[] getPropertyDescriptorInfos()
    {
        return PropertyDescriptors.InlineFieldPropertyDescriptors.INSTANCE.getPropertyDescriptors();
    }

    @Override
    public Object getPropertyValue(Object propertyId)
    {
        if (PropertyDescriptors.DATA_NODE_PROPERTY.equals(propertyId))
        {
            String dataNode = getDataNode();
            return (dataNode == null) ? "" : dataNode;
        }
        else if (PropertyDescriptors.SPELLCHECKING_PROPERTY.equals(propertyId))
        {
            // Spellchecking is passed through as the element reports it, unlike the data node,
            // which gets an empty-string default.
            return mElement.isSpellchecking();
        }
        else
        {
            return super.getPropertyValue(propertyId);
        }
    }

    @Override
    public void applyPropertyValue(Object id, Object value)
    {
        if (PropertyDescriptors.DATA_NODE_PROPERTY.equals(id))
        {
            String dataNode = (String) value;
            // An emptied entry clears the data node by storing null, so "" and null both mean
            // unset.
            if (Utils.isEmpty(dataNode))
            {
                dataNode = null;
            }
            changePropertyValue(modifyDataNode(dataNode));
        }
        else if (PropertyDescriptors.SPELLCHECKING_PROPERTY.equals(id))
        {
            // The value is cast straight to Boolean, so the property editor must supply a Boolean.
            changePropertyValue(modifySpellchecking((Boolean) value));
        }
        else
        {
            super.applyPropertyValue(id, value);
        }
    }
}
