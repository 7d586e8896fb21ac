/*
 * Strips a prefix from a data node definition's script and replaces the definition in its part
 * with a copy that carries the new script.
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
		final DataNodeDef def = getInfoObject();
		final Part part = getElement();

		final String expression = def.getScript();

		Part.EditDataDefinitionOperation operation = null;
		// A null script, or one without the prefix, leaves operation null.
		if (expression != null && expression.contains(prefixToDelete))
		{
			final String newExpression = prepareNewExpression(prefixToDelete, expression);
			if (!newExpression.equals(expression))
			{
				// The new definition copies every setting of def and changes only its script, and
				// the part then swaps def for it.
				final DataNodeDef newDef = DataNodeDef.builder().setDefinition(def).setScript(newExpression).build();
				operation = part.editDataDefinition("", def, newDef);
			}
		}
		return (Operation) operation;
	}

}
