package de.dorrevia.mtext.workbench.datadictionary;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The variable search names its result with the searched variable and the number of matches. */
class LocalizatorTest {

	@Test
	void variableSearchLabelCarriesVariableAndMatchCount() {
		Localizator loc = Localizator.getInstance(PluginResource.class.getName());
		assertEquals("Variable 'CUSTOMER' - 3 matches found", loc.formatString("VARIABLE_SEARCH", "CUSTOMER", 3));
	}
}
