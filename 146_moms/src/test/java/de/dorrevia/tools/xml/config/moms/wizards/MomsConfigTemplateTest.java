/*
 * Parses templates/moms.conf.xml with the moms configuration parser and expects a configuration
 * without any stacks.
 */
package de.dorrevia.tools.xml.config.moms.wizards;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.moms.configuration.ConfigurationParser;
import de.dorrevia.moms.configuration.model.Configuration;

import java.io.FileInputStream;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

class MomsConfigTemplateTest {

	@Test
	void newConfigurationIsOneTheMomsParserReads() throws Exception {
		// The path is relative to the working directory, so the test runs from the module's
		// directory.
		try (InputStream in = new FileInputStream("templates/moms.conf.xml")) {
			Configuration configuration = new ConfigurationParser().loadMomsConfigurationFromStream(in);
			assertTrue(configuration.getStacks().isEmpty());
		}
	}
}
