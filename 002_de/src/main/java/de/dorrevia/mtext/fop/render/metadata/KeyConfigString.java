/*
 * Key item that formats its value with a java.util.Formatter pattern from the "format" attribute,
 * defaulting to plain "%s".
 */
package de.dorrevia.mtext.fop.render.metadata;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

import java.util.Formatter;
import java.util.Locale;

public class KeyConfigString extends KeyConfigItem {
	public static final String TYPE = "String";

	private String mFormat = "%s";

	public KeyConfigString(KeyConfig keyConfig) {
		super(keyConfig);
	}

	// Inherit JavaDoc
	@Override
	public void configure(final Configuration cfg, final String type) throws ConfigurationException {
		super.configure(cfg, type);

		String format = cfg.getAttribute("format", null);
		if (format != null) {
			mFormat = format;
		}
	}

	@Override
	protected String formatValue(final String name, final String value) {
		// The US locale keeps output independent of the default locale; pattern "[%s]" turns "abc"
		// into "[abc]", while a pattern needing another argument type, such as "%d", throws.
		Formatter formatter = new Formatter(Locale.US);
		formatter.format(mFormat, value);
		return formatter.toString();
	}
}
