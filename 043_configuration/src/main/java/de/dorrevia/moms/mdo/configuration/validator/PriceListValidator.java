/*
 * Validates a price list configuration, receiving the shared findings collection and a DOM node
 * resolver like the other validators.
 */
package de.dorrevia.moms.mdo.configuration.validator;

import de.dorrevia.moms.mdo.configuration.model.pricelists.PriceListConfiguration;

import java.util.Collection;

public class PriceListValidator {
	public void validate(
		final Collection<InvalidConfigurationInfo> configurationInfos,
		final NodeResolver nodeResolver,
		final PriceListConfiguration config
	) {
	}
}
