package de.dorrevia.mtext.tonic.dom.style;

/**
 * Factory class for defaults overrides created by optional container style. No property default
 * is known to differ for optional containers, so the result is empty and every property keeps its
 * general default.
 */
public class OptionalContainerStyleDefaultsOverrides implements DefaultsOverridesProvider {

	@Override
	public PropertyValues createDefaultsOverrides() {
		return new PropertyValues();
	}
}
