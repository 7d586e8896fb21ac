/*
 * Maps logical paper source names to paper source selectors, asking the selected printer's info
 * provider first and falling back to configured entries.
 */
package de.dorrevia.mtext.fop.render;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

import java.io.IOException;

import org.apache.fop.render.intermediate.IFDocumentHandler;

public class PaperSourceMapper extends PrintInfoMapper {

	public PaperSourceMapper(IFDocumentHandler handler) {
		super(handler, Kind.PAPER_SOURCE);
	}

	public String getPaperSource(String key) {
		return getTray(key);
	}

	/**
	 * Subclasses may override this per-entry step; a missing element, name attribute or value
	 * raises ConfigurationException.
	 */
	protected void addPaperSource(Configuration paperSourceCfg) throws ConfigurationException, IOException {
		if (null == paperSourceCfg) throw new ConfigurationException("Configuration element '<paper-source...' is missing");
		String name = paperSourceCfg.getAttribute("name");
		if (null == name) throw new ConfigurationException("paper-source configuration attribute 'name=' is missing");
		String value = paperSourceCfg.getValue();
		if (null == value) throw new ConfigurationException("paper-source(" + name + ") configuration value is missing");
		put(name, value);
	}

	/**
	 * An optional default-paper-source value goes under the null key, so a lookup of null finds
	 * it; each paper-source child then adds its name and value, and a later duplicate name
	 * replaces the earlier one.
	 */
	public void put(Configuration cfg) throws ConfigurationException, IOException {
		Configuration defaultPaperSource = cfg.getChild("default-paper-source", false);
		if (null != defaultPaperSource) {
			String value = defaultPaperSource.getValue();
			if (null == value) throw new ConfigurationException("default-paper-source configuration value is missing");
			put(null, value);
		}

		Configuration[] paperSources = cfg.getChildren("paper-source");
		for (Configuration paperSource : paperSources) {
			addPaperSource(paperSource);
		}
	}
}
