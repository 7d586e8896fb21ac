/*
 * Builds the operation that removes a given prefix from a guide folder's visible-if expression.
 * The rewrite comes from the inherited prepareNewExpression, and the folder's setter applies it
 * against getElement().
 */
package de.dorrevia.mtext.tonic.expression;

import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.ui.GuideFolder;

public class ExpressionGuideFolderInfo extends ExpressionNonElementInfo<GuideFolder, Part> {
	public ExpressionGuideFolderInfo(GuideFolder element, ExpressionType expressionType, Part parentElement) {
		super(element, expressionType, parentElement);
	}
	
	@Override
	public Operation createUpdateExpressionOperation(String prefixToDelete) {
		GuideFolder guideFolder = getInfoObject();
		String expression = "";
		Operation result = null;
		switch (getExpressionType()) {
		case GUIDE_FOLDER_VISIBLE_IF:
			expression = guideFolder.getVisibleIf();
			// Only text that contains the prefix is rewritten. No operation is made, and null is
			// returned, if the rewrite gives identical text or the expression type is any other.
			if (expression.contains(prefixToDelete)) {
				String newExpression = prepareNewExpression(prefixToDelete, expression);
				if (!expression.equals(newExpression)) {
					result = guideFolder.setVisibleIf(getElement(), newExpression);
				}
			}
			break;
		default:
			break;
		}		
		return result;
	}	
}
