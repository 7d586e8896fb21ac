/*
 * Maps each serialized class to its ClassOverrideRules so a rule can be found by class and
 * property name; a missing class or property yields null.
 */
package de.dorrevia.mtext.tonic.serialize.override;

import java.util.HashMap;
import java.util.Map;

public class OverrideRules
{
	// Fields =================================================================

	private final Map<Class<?>, ClassOverrideRules> mRules = new HashMap<>();

	public OverrideRule get(Class<?> serializedClass, String property)
	{
		final ClassOverrideRules classRules = mRules.get(serializedClass);
		// The class must match exactly, since the map is keyed by the Class object; a subclass
		// finds none of its parent's rules.
		return classRules != null ? classRules.get(property) : null;
	}

	private void add(ClassOverrideRules classRules)
	{
		// A second ClassOverrideRules for the same class replaces the first instead of merging
		// with it.
		mRules.put(classRules.getSerializedClass(), classRules);
	}

	// Constructors ===========================================================

	private OverrideRules(ClassOverrideRules... classRules)
	{
		for (ClassOverrideRules classRule : classRules)
			add(classRule);
	}

	// Methods ================================================================

	public static OverrideRules of(ClassOverrideRules... classRules)
	{
		return new OverrideRules(classRules);
	}
}
