/*
 * Designer tree object for inline radio buttons that exposes the data node, group id and value
 * index as properties on top of the inline-field base. Strings are shown with an empty default and
 * stored as null when emptied, while the index travels through the property sheet as decimal text.
 * Each write becomes a span-scoped Operation from one of the public modify methods and is applied
 * through changePropertyValue.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.dom.InlineRadioButton;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;

/**
 * AbstractObject class for <code>InlineRadioButton</code> elements.
 *  
 */
public class InlineRadioButtonObject extends AbstractInlineFieldObject<InlineRadioButton> 
{
    public InlineRadioButtonObject(InlineRadioButton element, AbstractObject parent,
            ContentDesigner editor)
    {
        super(element, parent, editor);
    }

    @Override
    protected PropertyDescriptorInfo[] getPropertyDescriptorInfos()
    {
        return PropertyDescriptors.InlineRadioButtonPropertyDescriptors.INSTANCE.getPropertyDescriptors();
    }
    
    @Override
    public Object getPropertyValue(Object propertyId)
    {
        if (PropertyDescriptors.DATA_NODE_PROPERTY.equals(propertyId))
        {
            String dataNode = getDataNode();
            // The data node branch returns early, so the group id check below is reached only for
            // other ids.
            return (dataNode == null) ? "" : dataNode;
        }
        if (PropertyDescriptors.GROUP_ID_PROPERTY.equals(propertyId))
        {
            String groupId = getGroupId();
            return (groupId == null) ? "" : groupId;
        }
        else if (PropertyDescriptors.VALUE_INDEX_PROPERTY.equals(propertyId))
        {
            Integer index = getValueIndex();
            // The index is shown as text, e.g. 2 becomes "2", which applyPropertyValue parses
            // back.
            return index.toString();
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
            if (Utils.isEmpty(dataNode))
            {
                dataNode = null;
            }
            changePropertyValue(modifyDataNode(dataNode));
        }
        else if (PropertyDescriptors.GROUP_ID_PROPERTY.equals(id))
        {
            String groupId = (String) value;
            // An emptied group id is stored as null, the same way as an emptied data node.
            if (Utils.isEmpty(groupId))
            {
                groupId = null;
            }
            changePropertyValue(modifyGroupId(groupId));
        }
        else if (PropertyDescriptors.VALUE_INDEX_PROPERTY.equals(id))
        {
            // Integer.valueOf parses the text back, so "3" becomes 3; text that is not a whole
            // number raises NumberFormatException.
            Integer index = Integer.valueOf((String) value);
            changePropertyValue(modifyValueIndex(index));
        }
        else
        {
            super.applyPropertyValue(id, value);
        }
    }
    
    private String getGroupId() {
        return mElement.getGroupId();
    }

    private Integer getValueIndex() {
        // Returned as an Integer object, which getPropertyValue converts with toString.
        return mElement.getValueIndex();
    }
    
    // =====================================================
    // DataNode support
    // =====================================================
    /**
     * Returns the data node.
     * 
     * @return the data node.
     */
    public String getDataNode() {
        return mElement.getDataNode();
    }

    /**
     * Modifies the data node of this radio button within the current span.
     * 
     * @return the resulting operation.
     */
    public Operation modifyDataNode(String dataNode) {
        // Each modify method builds its change for the current span and only returns the
        // Operation; nothing changes until it reaches changePropertyValue.
        return mElement.setDataNode(getSpan(), dataNode);
    }
    
    public Operation modifyGroupId(String groupId) {
        return mElement.setGroupId(getSpan(), groupId);
    }
    
    public Operation modifyValueIndex(Integer index) {
        return mElement.setValueIndex(getSpan(), index);
    }
}
