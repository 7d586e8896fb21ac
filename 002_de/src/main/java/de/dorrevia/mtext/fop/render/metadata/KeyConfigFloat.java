/*
 * Key item whose value must parse as a number and can be reformatted with a decimal pattern from
 * the "format" attribute.
 */
package de.dorrevia.mtext.fop.render.metadata;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class KeyConfigFloat extends KeyConfigItem {
	public static final String TYPE = "Float";

	private DecimalFormat mFormat;

	public KeyConfigFloat(KeyConfig keyConfig) {
		super(keyConfig);
	}

	// Inherit JavaDoc
	@Override
	public void configure(final Configuration cfg, final String type) throws ConfigurationException {
		super.configure(cfg, type);

		String format = cfg.getAttribute("format", null);
		if (format != null) {
			// Fixed US symbols keep the decimal separator a dot, whatever the default locale.
			mFormat = new DecimalFormat(format, new DecimalFormatSymbols(Locale.US));
		}
	}

	/**
	 * Format value with decimal format, if specified in the key handling configuration item.
	 */
	@Override
	protected String formatValue(final String name, String value) {
		Number number;
		// Long is tried first so integers stay exact: "12" becomes a Long, "1.5" fails there and
		// becomes a Double, and "abc" fails both and throws.
		try {
			number = Long.valueOf(value);
		} catch (NumberFormatException e) {
			try {
				number = Double.valueOf(value);
			} catch (NumberFormatException e1) {
				throw new NumberFormatException("The value '" + value + "' of the key '" + name + "' is not valid floating-point value");
			}
		}

		// Without a format the original text is returned unchanged, only checked; with pattern
		// "0.00", "1.5" becomes "1.50".
		if (mFormat != null) {
			value = mFormat.format(number);
		}
		return value;
	}
}
