/*
 * Configured key that reads its value from the document by name, falls back to the "default"
 * attribute when no value is found, and lets subclasses format the result.
 */
package de.dorrevia.mtext.fop.render.metadata;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import de.dorrevia.mtext.api.editor.KeyValuePair;
import de.dorrevia.mtext.format.render.metadata.DocumentKeys;

public class KeyConfigItem extends KeyMetadataValueExpander {
	private String mName;
	private String mDefault;

	public KeyConfigItem(KeyConfig keyConfig) {
		super();
	}

	@Override
	public void configure(final Configuration cfg, final String type) throws ConfigurationException {
		super.configure(cfg, type);

		// The name is required; getAttribute without a default throws when it is missing.
		mName = cfg.getAttribute("name");
		mDefault = cfg.getAttribute("default", null);
	}

	public String getName() {
		return mName;
	}

	/**
	 * Only null counts as empty, so an empty string value is kept and not replaced by the default.
	 */
	private boolean valueEmpty(final String value) {
		return value == null;
	}

	protected String formatValue(final String name, final String value) {
		return value;
	}

	// Inherit JavaDoc
	@Override
	protected boolean expandVariable(final String name, final DocumentKeys keys, final StringBuffer buffer) {
		KeyValuePair pair = keys.getKey(name);
		String value = null;
		if (pair != null) {
			value = pair.getValue();
		}
		if (valueEmpty(value)) {
			value = mDefault;
		}

		// Returns false when neither the document nor the default supplies a value, leaving the
		// buffer untouched.
		if (!valueEmpty(value)) {
			buffer.append(formatValue(name, value));
			return true;
		}
		return false;
	}
}
