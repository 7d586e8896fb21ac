package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.style.propgroup.StretchProperties;

/**
 * Factory class for defaults overrides created by inline image style.
 */
public class InlineImageStyleDefaultsOverrides implements DefaultsOverridesProvider {

	@Override
	public PropertyValues createDefaultsOverrides() {
		// Only fill-container-height is overridden here; every other property keeps its general
		// default.
		PropertyValues result = new PropertyValues();

		// Enable "fill-container-height" per default for inline images:
		result.put(StretchProperties.FILL_CONTAINER_HEIGHT, Boolean.TRUE);

		return result;
	}
}
