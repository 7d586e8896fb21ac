/*
 * Immutable pairing of a parameter name with the Script expression for its value.
 */
package de.dorrevia.mtext.tonic.data;

public class ResolvedParam {

	private final String mName;
	private final Script mValueExpression;
	
	public ResolvedParam(String name, Script valueExpression) {
		super();
		mName = name;
		mValueExpression = valueExpression;
	}

	public String getName() {
		return mName;
	}

	public Script getValueExpression() {
		return mValueExpression;
	}
	
}
