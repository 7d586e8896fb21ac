/*
 * Pairs a parameter name with an optional script; getExpression returns the script text, or null
 * without a script, which DataProvisioning evaluates as a string expression.
 */
package de.dorrevia.mtext.tonic.data.provisioning;

import de.dorrevia.mtext.tonic.data.Script;

public class DataProvisioningParamDef
{
	private final String mName;
	private final Script mExpression;

	public DataProvisioningParamDef(String name, Script expressionScript)
	{
		super();
		mName = name;
		mExpression = expressionScript;
	}

	public String getName()
	{
		return mName;
	}

	public String getExpression()
	{
		return mExpression == null ? null : mExpression.getScript();
	}

	public Script getExpressionScript()
	{
		return mExpression;
	}
}
