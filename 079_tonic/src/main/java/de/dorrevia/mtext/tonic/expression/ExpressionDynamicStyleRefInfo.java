/*
 * Builds the update operation for the visible-if expression of a dynamic style reference that
 * belongs to a content element. The expression is rewritten with prepareNewExpression, and a
 * change operation is returned only when the text really changes; otherwise the result is null.
 */
package de.dorrevia.mtext.tonic.expression;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.style.DynamicStyleRef;

public class ExpressionDynamicStyleRefInfo extends ExpressionNonElementInfo<DynamicStyleRef, ContentElement> {

	public ExpressionDynamicStyleRefInfo (DynamicStyleRef element, ExpressionType type,
			ContentElement parentElement) {
		super(element, type, parentElement);
	}

	@Override
	public Operation createUpdateExpressionOperation(String prefixToDelete) {
		DynamicStyleRef dynamicStyleRef = getInfoObject();
		String expression = dynamicStyleRef.getVisibleIf();
		if (expression.contains(prefixToDelete)) {
			String newExpression = prepareNewExpression(prefixToDelete, expression);
			// An unchanged result gives null instead of an operation that would change nothing.
			if (!expression.equals(newExpression)) {
				// The operation is placed at the tree position of getElement(), not of the style
				// reference itself.
				return dynamicStyleRef.changeDynamicStyleVisibleIf(new TreePosition(getElement()), newExpression);
			}
		}
		return null;
	}

}
