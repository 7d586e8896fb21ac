/*
 * Exposes an output target as an editable node in the content designer, holding the Target itself
 * instead of going through a content element base. getPropertyValue maps each target property to a
 * display value: null strings become empty strings, the for-each is split into its script and
 * alias, and output paging becomes its enum ordinal. applyPropertyValue reverses these mappings
 * and routes each change as an Operation from a modify helper into changePropertyValue. Change
 * tracking uses the parent's reference object, the medium serves as the id, and moving, child
 * acceptance and extraction to a model are all refused.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.dom.oms.OutputPaging;
import de.dorrevia.mtext.tonic.dom.oms.Replace;
import de.dorrevia.mtext.tonic.dom.oms.Target;
import de.dorrevia.mtext.tonic.dom.oms.TargetParamDef;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.ForEach;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;

import java.util.List;

public class TargetObject extends AbstractObject
{
    /**
     * This is the wrapped target, set in the constructor and read by every property accessor and
     * modify helper.
     */
    private Target mTarget;

    public TargetObject(Target target, AbstractObject parent, ContentDesigner editor)
    {
        super(parent, editor);
        mTarget = target;
    }

    @Override
    public IReferenceObject getChangesTargetReferenceObject() {
        // Changes made on this node are recorded against whatever reference object the parent node
        // reports.
        return mParent.getChangesTargetReferenceObject();
    }

    @Override
    protected PropertyDescriptorInfo[] getPropertyDescriptorInfos()
    {
        return PropertyDescriptors.TargetPropertyDescriptors.INSTANCE.getPropertyDescriptors();
    }

    @Override
    public Object getPropertyValue(Object propertyId)
    {
        if (PropertyDescriptors.VISIBLE_IF_PROPERTY.equals(propertyId))
        {
            String value = mTarget.getVisibleIf();
            return value != null ? value : "";
        }
        
        if (PropertyDescriptors.FOR_EACH_PROPERTY.equals(propertyId))
        {
            ForEach value = mTarget.getForEach();
            // The for-each is shown as two properties, its script here and its alias below, and
            // both are empty when the target has no for-each.
            return value != null ? value.getScript() : "";
        }
        
        if (PropertyDescriptors.FOR_EACH_ALIAS_PROPERTY.equals(propertyId))
        {
            ForEach value = mTarget.getForEach();
            // This is empty both when no for-each exists and when one exists without an alias.
            return value != null && value.getAlias() != null ? value.getAlias() : "";
        }
        
        if (PropertyDescriptors.INSTANCE_ID_EXPRESSION_PROPERTY.equals(propertyId))
        {
            String value = mTarget.getInstanceIdExpression();
            return value != null ? value : "";
        }
        
        if (PropertyDescriptors.TARGET_MEDIUM_PROPERTY.equals(propertyId))
        {
            String value = mTarget.getMedium();
            return value != null ? value : "";
        }
        
        if (PropertyDescriptors.TARGET_COPIES_PROPERTY.equals(propertyId))
        {
            String value = mTarget.getCopies();
            return value != null ? value : "";
        }
        
        if (PropertyDescriptors.TARGET_PARAMS_PROPERTY.equals(propertyId))
        {
            // Parameters and replacements are returned exactly as the target gives them, with no
            // empty-value substitute, unlike the string properties above.
            Iterable<TargetParamDef> parameters = mTarget.getParameters();
            return parameters;
        }
        
        if (PropertyDescriptors.TARGET_REPLACEMENTS_PROPERTY.equals(propertyId))
        {
            Iterable<Replace> replacements = mTarget.getReplacements();
            return replacements;
        }
        
        if (PropertyDescriptors.TARGET_OUTPUT_PAGING_PROPERTY.equals(propertyId))
        {
            OutputPaging value = mTarget.getOutputPaging();
            // Paging is passed as the ordinal of its OutputPaging constant, and applyPropertyValue
            // maps the index back through OutputPaging.values(), so both directions depend on the
            // same constant order. An unset value shows as 0, the same index as the first declared
            // constant.
            return value != null ? value.ordinal() : 0;
        }
        
        if (PropertyDescriptors.TARGET_COMPUTE_ALL_DATA_PROPERTY.equals(propertyId))
        {
            return mTarget.isComputeAllData();
        }
        
        return super.getPropertyValue(propertyId);
    }

    @Override
    public void applyPropertyValue(Object id, Object value)
    {
        if (PropertyDescriptors.VISIBLE_IF_PROPERTY.equals(id))
        {
            // String properties are cast to String and passed to their setter unchanged.
            changePropertyValue(modifyVisibleIf((String) value));
        }
        else
        if (PropertyDescriptors.FOR_EACH_PROPERTY.equals(id))
        {
            changePropertyValue(modifyForEach((String) value));
        }
        else
        if (PropertyDescriptors.FOR_EACH_ALIAS_PROPERTY.equals(id))
        {
            changePropertyValue(modifyForEachAlias((String) value));
        }
        else
        if (PropertyDescriptors.INSTANCE_ID_EXPRESSION_PROPERTY.equals(id))
        {
            changePropertyValue(modifyInstanceIdExpression((String) value));
        }
        else
        if (PropertyDescriptors.TARGET_MEDIUM_PROPERTY.equals(id))
        {
            changePropertyValue(modifyMedium((String) value));
        }
        else
        if (PropertyDescriptors.TARGET_COPIES_PROPERTY.equals(id))
        {
            changePropertyValue(modifyCopies((String) value));
        }
        else
        if (PropertyDescriptors.TARGET_PARAMS_PROPERTY.equals(id))
        {
            // Parameters and replacements are changed only when the value is a List. Any other
            // value leaves the target as it was and does not reach the parent handler either.
            if (value instanceof List<?>)
            {
                changePropertyValue(modifyParameters((List) value));
            }
        }
        else
        if (PropertyDescriptors.TARGET_REPLACEMENTS_PROPERTY.equals(id))
        {
            if (value instanceof List<?>)
            {
                changePropertyValue(modifyReplacements((List) value));
            }
        }
        else
        if (PropertyDescriptors.TARGET_OUTPUT_PAGING_PROPERTY.equals(id))
        {
            int index = (Integer) value;
            // An index of -1 is skipped and leaves paging unchanged. Any other index selects
            // OutputPaging.values()[index], so 1 picks the second declared constant.
            if (index != -1)
            {
                OutputPaging outputPaging = OutputPaging.values()[index];
                changePropertyValue(modifyOutputPaging(outputPaging));
            }
        }
        else
        if (PropertyDescriptors.TARGET_COMPUTE_ALL_DATA_PROPERTY.equals(id))
        {
            changePropertyValue(modifyComputeAllData((Boolean) value));
        }
        else
        {
            // Only ids that none of the branches above match reach the parent class.
            super.applyPropertyValue(id, value);
        }
    }
    
    public ForEach getForEach()
    {
        // The result is null both when there is no target and when the target has no for-each.
        if (mTarget != null)
        {
            return mTarget.getForEach();
        }
        return null;
    }

    /**
     * Each helper returns the target setter's Operation unchanged, and the callers hand it to
     * changePropertyValue.
     */
    private Operation modifyParameters(List<TargetParamDef> params)
    {
        return mTarget.setParameters(params);
    }
    
    private Operation modifyReplacements(List<Replace> replacements)
    {
        return mTarget.setReplacements(replacements);
    }
    
    private Operation modifyInstanceIdExpression(String value)
    {
        return mTarget.setInstanceIdExpression(value);
    }

    private Operation modifyVisibleIf(String value)
    {
        return mTarget.setVisibleIf(value);
    }

    private Operation modifyForEach(String value)
    {
        return mTarget.setForEach(value);
    }

    private Operation modifyForEachAlias(String value)
    {
        return mTarget.setForEachAlias(value);
    }

    protected Operation modifyMedium(String value)
    {
        return mTarget.setMedium(value);
    }

    protected String getMedium()
    {
        return mTarget.getMedium();
    }

    protected Operation modifyCopies(String value)
    {
        return mTarget.setCopies(value);
    }

    protected Operation modifyOutputPaging(OutputPaging value)
    {
        return mTarget.setOutputPaging(value);
    }

    protected Operation modifyComputeAllData(Boolean value)
    {
        return mTarget.setComputeAllData(value);
    }
    
    @Override
    protected String getObjectName()
    {
        // The label is looked up in Messages under the target's runtime simple class name plus
        // ".Label", so a class with simple name X resolves the key X.Label.
        String key = mTarget.getClass().getSimpleName() + ".Label";
        return Messages.getString(key);
    }

    @Override
    protected String getId()
    {
        // The medium doubles as the node id. modifyId below returns null, so no id-change
        // operation is produced.
        return mTarget.getMedium();
    }

    @Override
    protected Operation modifyId(String value)
    {
        return null;
    }

    @Override
    public Long getGeneratedId()
    {
        // A target has no generated id, so null is returned.
        return null;
    }

    @Override
    public Target getElement()
    {
        return mTarget;
    }

    @Override
    public boolean canMoveDown()
    {
        // Targets cannot be moved down, moved up, given children or extracted to a model.
        return false;
    }

    @Override
    public boolean canMoveUp()
    {
        return false;
    }

    @Override
    public boolean canAcceptChild(AbstractObject child)
    {
        return false;
    }

    @Override
    public boolean canExtractToModel()
    {
        return false;
    }
}
