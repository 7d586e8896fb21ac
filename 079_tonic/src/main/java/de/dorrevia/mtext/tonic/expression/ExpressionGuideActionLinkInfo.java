/*
 * Rewrites the script or the visible-if expression of a guide action link, chosen by the
 * expression type, and returns the set operation for the owning part. Other types, a prefix that
 * does not occur, or an unchanged rewrite give null.
 */
package de.dorrevia.mtext.tonic.expression;

import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.ui.ActionLink;

public class ExpressionGuideActionLinkInfo extends ExpressionNonElementInfo<ActionLink, Part> {

	public ExpressionGuideActionLinkInfo(ActionLink element, ExpressionType type,
			Part parentElement) {
		super(element, type, parentElement);
	}

	@Override
	public Operation createUpdateExpressionOperation(String prefixToDelete) {
		ActionLink actionLink = getInfoObject();
		String expression = "";
		Operation result = null;
		// The expression type decides which of the two link properties is read and set.
		switch (getExpressionType()) {
			case ACTION_LINK_SCRIPT:
				expression = actionLink.getScript();
				if (expression.contains(prefixToDelete)) {
					String newExpression = prepareNewExpression(prefixToDelete, expression);
					// An unchanged rewrite gives no operation.
					if (!expression.equals(newExpression)) {
						result = actionLink.setScript(getElement(), newExpression);
					}
				}
				break;
			case ACTION_LINK_VISIBLE_IF:
				expression = actionLink.getVisibleIf();
				if (expression.contains(prefixToDelete)) {
					String newExpression = prepareNewExpression(prefixToDelete, expression);
					if (!expression.equals(newExpression)) {
						result = actionLink.setVisibleIf(getElement(), newExpression);
					}
				}
				break;
			// Any other type leaves the result null.
			default:
				break;
		}
		return result;
	}
	
}
