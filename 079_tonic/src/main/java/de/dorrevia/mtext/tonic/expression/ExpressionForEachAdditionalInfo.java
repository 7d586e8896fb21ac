package de.dorrevia.mtext.tonic.expression;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.Part;

/**
 * Holds a part whose ForEach script serves as the path source for aliases. It never rewrites
 * expressions.
 */
public class ExpressionForEachAdditionalInfo extends ExpressionInfo<Part>{

	public ExpressionForEachAdditionalInfo(Part element, ExpressionType type) {
		super(element, type);
	}

	/**
	 * Creates an operation that replaces the prefixToDelete in the expressions.
	 *
	 * @param prefixToDelete prefix which has to be deleted.
	 * @return always null for this type
	 */
	@Override
	public Operation createUpdateExpressionOperation(String prefixToDelete) {
		return null;
	}

	@Override
	public Element getElement() {
		// The part itself is the element.
		return getInfoObject();
	}


}
