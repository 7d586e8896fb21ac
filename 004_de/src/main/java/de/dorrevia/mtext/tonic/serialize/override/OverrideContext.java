/*
 * Keeps a stack of override rule sets so that nested serialization scopes can push their own rules
 * and get the enclosing ones back on pop; lookups consult only the top set.
 */
package de.dorrevia.mtext.tonic.serialize.override;

import java.util.Stack;

public class OverrideContext
{
	// Fields =================================================================

	private Stack<OverrideRules> mOverrideRules;

	// Methods ================================================================

	public void pushOverrideRules(OverrideRules overrideRules)
	{
		if (mOverrideRules == null)
			mOverrideRules = new Stack<>();

		mOverrideRules.push(overrideRules);
	}

	public void popOverrideRules()
	{
		// Must follow a matching push: with no push ever made the stack field is still null, and
		// pop on an empty stack throws.
		mOverrideRules.pop();
	}

	public OverrideRules getOverrideRules()
	{
		// Null when nothing was pushed or every pushed set was popped, which makes getOverrideRule
		// and isOverriden report no override.
		return (mOverrideRules == null || mOverrideRules.isEmpty()) ? null : mOverrideRules.peek();
	}

	public OverrideRule getOverrideRule(Class<?> serializedClass, String propertyName)
	{
		final OverrideRules rules = getOverrideRules();
		if (rules != null)
			return rules.get(serializedClass, propertyName);

		return null;
	}

	public boolean isOverriden(Class<?> serializedClass, String property)
	{
		if (getOverrideRule(serializedClass, property) != null)
			return true;

		return false;
	}
}
