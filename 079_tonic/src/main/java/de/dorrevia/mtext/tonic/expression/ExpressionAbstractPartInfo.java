/*
 * Rewrites one expression stored on a part: its visible-if, its visible-if marker script, its
 * for-each script or its validation, chosen by the expression type given at construction. Each
 * branch reads the current text, lets prepareNewExpression strip the prefix, and returns the
 * part's setter operation only when the text changes. Otherwise, and for any other expression
 * type, null is returned.
 */
package de.dorrevia.mtext.tonic.expression;

import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.VisibleIfMarker;

public class ExpressionAbstractPartInfo extends de.dorrevia.mtext.tonic.expression.ExpressionElementInfo<AbstractPart>
{
	public ExpressionAbstractPartInfo(AbstractPart element, ExpressionType expressionType)
	{
		super(element, expressionType);
	}

	@Override
	public Operation createUpdateExpressionOperation(String prefixToDelete)
	{
		final AbstractPart part = getInfoObject();

		String expression = "";
		Operation result = null;
		switch (getExpressionType())
		{
			case ABSTRACT_PART_VISIBLE_IF:
				expression = part.getVisibleIf();
				// contains is called directly on the getter's result, so this expression type
				// needs a non-null visible-if.
				if (expression.contains(prefixToDelete))
				{
					final String newExpression = prepareNewExpression(prefixToDelete, expression);
					if (!expression.equals(newExpression))
					{
						final Operation operation = part.setVisibleIf(newExpression);
						return operation;
					}
				}
				break;
			case ABSTRACT_PART_VISIBLE_IF_MARKER:
				expression = part.getVisibleIfMarker().getScript();
				if (expression.contains(prefixToDelete))
				{
					final String newExpression = prepareNewExpression(prefixToDelete, expression);
					if (!expression.equals(newExpression))
					{
						VisibleIfMarker visibleIfMarker = part.getVisibleIfMarker();
						// The marker is rebuilt with the new script; its name ref, scope and
						// occurrence are copied unchanged, and the whole marker is set on the
						// part.
						visibleIfMarker = VisibleIfMarker.builder().setScript(newExpression).setNameRef(visibleIfMarker.getNameRef()).
								setScope(visibleIfMarker.getScope()).setOccurrence(visibleIfMarker.getOccurrence()).build();
						final Operation operation = part.setVisibleIfMarker(visibleIfMarker);
						return operation;
					}
				}
				break;
			case ABSTRACT_PART_FOR_EACH:
				expression = part.getForEach().getScript();
				if (expression.contains(prefixToDelete))
				{
					final String newExpression = prepareNewExpression(prefixToDelete, expression);
					if (!expression.equals(newExpression))
					{
						final Operation operation = part.setForEach(newExpression);
						return operation;
					}
				}
				break;
			case ABSTRACT_PART_VALIDATION:
				expression = part.getValidation();
				if (expression.contains(prefixToDelete))
				{
					final String newExpression = prepareNewExpression(prefixToDelete, expression);
					if (!expression.equals(newExpression))
					{
						final Operation operation = part.setValidation(newExpression);
						return operation;
					}
				}
				break;
		}
		// Each change returns from inside its case, so reaching this line means no update.
		return result;
	}
}
