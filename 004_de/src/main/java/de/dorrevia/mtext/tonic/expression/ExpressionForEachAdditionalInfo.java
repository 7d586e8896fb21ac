/*
 * Holds the parsed path of a part's for-each script; its element is the part it wraps, and asking
 * it for an update operation returns null.
 */
package de.dorrevia.mtext.tonic.expression;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.Part;

public class ExpressionForEachAdditionalInfo extends ExpressionInfo<Part> {
	public ExpressionForEachAdditionalInfo(Part element, ExpressionType type) {
		super(element, type);
	}

	@Override
	public Operation createUpdateExpressionOperation(String prefixToDelete) {
		return null;
	}

	@Override
	public Element getElement() {
		return (Element) this.getInfoObject();
	}
}
