/*
 * Holds the override rules for one serialized class, keyed by property name. It is built once
 * through the static factory and then read by package code for a class and property pair.
 */
package de.dorrevia.mtext.tonic.serialize.override;

import java.util.HashMap;
import java.util.Map;

public class ClassOverrideRules
{
	// Fields =================================================================

	private final Class<?> mSerializedClass;
	private final Map<String, OverrideRule> mRules = new HashMap<>();

	// Constructors ===========================================================

	private ClassOverrideRules(Class<?> serializedClass, OverrideRule... rules)
	{
		mSerializedClass = serializedClass;

		// Rules are keyed by their property name, so if two rules share a name, the later one in
		// the argument list replaces the earlier.
		for (OverrideRule rule : rules)
			mRules.put(rule.getPropertyName(), rule);
	}

	// Methods ================================================================

	public static ClassOverrideRules of(Class<?> serializedClass, OverrideRule... rules)
	{
		return new ClassOverrideRules(serializedClass, rules);
	}

	Class<?> getSerializedClass()
	{
		return mSerializedClass;
	}

	OverrideRule get(String property)
	{
		return mRules.get(property);
	}
}
