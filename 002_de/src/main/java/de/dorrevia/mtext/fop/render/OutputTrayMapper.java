/*
 * Maps logical output tray names to tray selectors, first through the selected printer's info
 * provider and then through entries read from configuration.
 */
package de.dorrevia.mtext.fop.render;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

import java.io.IOException;

import org.apache.fop.render.intermediate.IFDocumentHandler;

public class OutputTrayMapper extends PrintInfoMapper {

	public OutputTrayMapper(IFDocumentHandler handler) {
		super(handler, Kind.OUTPUT_TRAY);
	}

	public String getOutputTray(String key) {
		return getTray(key);
	}

	private void addOutputTray(Configuration outputTrayCfg) throws ConfigurationException, IOException {
		// Each entry needs a name attribute and a text value, or loading stops with a
		// ConfigurationException.
		if (null == outputTrayCfg) throw new ConfigurationException("Configuration element '<output-tray...' is missing");
		String name = outputTrayCfg.getAttribute("name");
		if (null == name) throw new ConfigurationException("output-tray configuration attribute 'name=' is missing");
		String value = outputTrayCfg.getValue();
		if (null == value) throw new ConfigurationException("output-tray(" + name + ") configuration value is missing");
		put(name, value);
	}

	/**
	 * Stores an optional default-output-tray value under the null key, which a lookup with no tray
	 * name finds, then each output-tray child as name to value; a repeated name keeps the last
	 * value.
	 */
	public void put(Configuration cfg) throws ConfigurationException, IOException {
		Configuration defaultOutputTray = cfg.getChild("default-output-tray", false);

		if (null != defaultOutputTray) {
			String value = defaultOutputTray.getValue();
			if (null == value) throw new ConfigurationException("default-output-tray configuration value is missing");
			put(null, value);
		}

		Configuration[] outputTrays = cfg.getChildren("output-tray");
		for (Configuration outputTray : outputTrays) {
			addOutputTray(outputTray);
		}
	}
}
