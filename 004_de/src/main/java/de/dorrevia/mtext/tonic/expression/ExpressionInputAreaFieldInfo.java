/*
 * Builds the operation that removes a given prefix from one expression of an input-area field:
 * either the data node or the visible-if condition, chosen by the expression type. Both branches
 * take the same steps: skip when the prefix is absent, rewrite through prepareNewExpression, and
 * call the matching setter with getElement() only when the text changed.
 */
package de.dorrevia.mtext.tonic.expression;

import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.ui.Field;

public class ExpressionInputAreaFieldInfo extends ExpressionNonElementInfo<Field, Part> {
	public ExpressionInputAreaFieldInfo(Field infoObject, ExpressionType expressionType, Part parentElement) {
		super(infoObject, expressionType, parentElement);
	}
	
	@Override
	public Operation createUpdateExpressionOperation(String prefixToDelete) {
		Field field = getInfoObject();
		String expression = "";
		Operation result = null;
		switch (getExpressionType()) {
		case FIELD_DATA_NODE:
			expression = field.getDataNode();
			if (expression.contains(prefixToDelete)) {
				String newExpression = prepareNewExpression(prefixToDelete, expression);
				if (!expression.equals(newExpression)) {
					result = field.setDataNode(getElement(), newExpression);
				}
			}
			break;
		case FIELD_VISIBLE_IF:
			expression = field.getVisibleIf();
			if (expression.contains(prefixToDelete)) {
				String newExpression = prepareNewExpression(prefixToDelete, expression);
				if (!expression.equals(newExpression)) {
					result = field.setVisibleIf(getElement(), newExpression);
				}
			}
			break;
		// Any other expression type leaves result null, the same value returned for an unchanged
		// expression.
		default:
			break;
		}
		return result;
	}	
}
