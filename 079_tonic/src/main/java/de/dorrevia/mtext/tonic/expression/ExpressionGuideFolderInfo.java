/*
 * Rewrites the visible-if expression of a guide folder and returns the set operation for the
 * owning part. Only GUIDE_FOLDER_VISIBLE_IF is handled; other types, a prefix that does not occur,
 * or an unchanged rewrite give null.
 */
package de.dorrevia.mtext.tonic.expression;

import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.ui.GuideFolder;

public class ExpressionGuideFolderInfo extends ExpressionNonElementInfo<GuideFolder, Part> {

	public ExpressionGuideFolderInfo(GuideFolder element, ExpressionType type, Part parentElement) {
		super(element, type, parentElement);
	}

	@Override
	public Operation createUpdateExpressionOperation(String prefixToDelete) {
		GuideFolder guideFolder = getInfoObject();
		String expression = "";
		Operation result = null;
		switch (getExpressionType()) {
			case GUIDE_FOLDER_VISIBLE_IF:
				expression = guideFolder.getVisibleIf();
				if (expression.contains(prefixToDelete)) {
					String newExpression = prepareNewExpression(prefixToDelete, expression);
					// An unchanged rewrite gives no operation.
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
