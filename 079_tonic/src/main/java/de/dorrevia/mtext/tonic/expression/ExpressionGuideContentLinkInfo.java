/*
 * Rewrites either the data node or the visible-if expression of a guide content link, as the
 * expression type selects, and returns the set operation for the owning part. Other types, a
 * prefix that does not occur, or an unchanged rewrite give null.
 */
package de.dorrevia.mtext.tonic.expression;

import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.ui.ContentLink;

public class ExpressionGuideContentLinkInfo extends ExpressionNonElementInfo<ContentLink, Part> {

	public ExpressionGuideContentLinkInfo(ContentLink element, ExpressionType type,
			Part parentElement) {
		super(element, type, parentElement);
	}

	@Override
	public Operation createUpdateExpressionOperation(String prefixToDelete) {
		ContentLink contentLink = getInfoObject();
		String expression = "";
		Operation result = null;
		// The expression type decides whether the data node or the visible-if text is read and
		// set.
		switch (getExpressionType()) {
			case CONTENT_LINK_DATA_NODE:
				expression = contentLink.getDataNode();
				if (expression.contains(prefixToDelete)) {
					String newExpression = prepareNewExpression(prefixToDelete, expression);
					// An unchanged rewrite gives no operation.
					if (!expression.equals(newExpression)) {
						result = contentLink.setDataNode(getElement(), newExpression);
					}
				}
				break;
			case CONTENT_LINK_VISIBLE_IF:
				expression = contentLink.getVisibleIf();
				if (expression.contains(prefixToDelete)) {
					String newExpression = prepareNewExpression(prefixToDelete, expression);
					if (!expression.equals(newExpression)) {
						result = contentLink.setVisibleIf(getElement(), newExpression);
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
