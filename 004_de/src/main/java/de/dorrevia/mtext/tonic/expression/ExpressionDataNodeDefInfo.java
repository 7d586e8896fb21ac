/*
 * Rewrites the script of a data node definition that belongs to a part, and it is always typed
 * DATA_NODE_DEF_SCRIPT. A changed script produces a new definition copied from the old one with
 * only the script replaced. The part's editDataDefinition then receives both the old and the new
 * definition.
 */
package de.dorrevia.mtext.tonic.expression;

import de.dorrevia.mtext.tonic.data.DataNodeDef;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.Part;

public class ExpressionDataNodeDefInfo extends ExpressionNonElementInfo<DataNodeDef, Part>
{
    public ExpressionDataNodeDefInfo(DataNodeDef infoObject, Part parentElement)
    {
        super(infoObject, ExpressionType.DATA_NODE_DEF_SCRIPT, parentElement);
    }

    @Override
    public Operation createUpdateExpressionOperation(String prefixToDelete)
    {
        DataNodeDef def = getInfoObject();
        Part part = (Part)getElement();
        String expression = def.getScript();
        Operation result = null;
        // A definition without a script yields null instead of failing on contains.
        if (expression != null && expression.contains(prefixToDelete))
        {
            String newExpression = prepareNewExpression(prefixToDelete, expression);
            if (!newExpression.equals(expression))
            {
                DataNodeDef newDef = DataNodeDef.builder()
                    .setDefinition(def)
                    .setScript(newExpression)
                    .build();
                result = part.editDataDefinition("", def, newDef);
            }
        }
        return result;
    }
}
