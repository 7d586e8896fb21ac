package de.dorrevia.mtext.tonic.dom.style.css;

import de.dorrevia.mtext.tonic.dom.style.proptypes.Color;

/**
 * CSS colour property converter, for example for "color" or "background-color". Colours are
 * written as "rgb(r,g,b)" and a transparent colour as "transparent". Reading accepts these forms,
 * "rgba(r,g,b,a)" with a in 0..1, and "#rgb" or "#rrggbb"; any other text gives null.
 */
public class ColorPropertyConverter extends SingleCssPropertyConverter<Color> {

	public ColorPropertyConverter(String cssProperty) {
		super(cssProperty);
	}

	@Override
	protected String getPropertyValue(Color property) {
		if (property.getAlpha() == Color.ALPHA_TRANSPARENT) {
			return "transparent";
		}
		return property.toRGBString();
	}

	@Override
	protected Color parsePropertyValue(String propertyValue) {
		final String value = propertyValue.trim().toLowerCase();
		try {
			if ("transparent".equals(value)) {
				return Color.NONE;
			}
			if (value.startsWith("#")) {
				return parseHex(value.substring(1));
			}
			if (value.endsWith(")") && (value.startsWith("rgb(") || value.startsWith("rgba("))) {
				final String[] parts = value.substring(value.indexOf('(') + 1, value.length() - 1).split(",");
				if (parts.length != 3 && parts.length != 4) {
					return null;
				}
				final int alpha = parts.length == 4
						? Math.round(Float.parseFloat(parts[3].trim()) * Color.ALPHA_OPAQUE)
						: Color.ALPHA_OPAQUE;
				return Color.fromRGBA(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
						Integer.parseInt(parts[2].trim()), alpha);
			}
		} catch (final NumberFormatException e) {
			// the value must be invalid
		}
		return null;
	}

	/**
	 * "f00" gives the same colour as "ff0000".
	 */
	private static Color parseHex(String hex) {
		if (hex.length() == 3) {
			hex = new StringBuilder().append(hex.charAt(0)).append(hex.charAt(0)).append(hex.charAt(1))
					.append(hex.charAt(1)).append(hex.charAt(2)).append(hex.charAt(2)).toString();
		}
		if (hex.length() != 6) {
			return null;
		}
		return Color.fromRGBA(Integer.parseInt(hex.substring(0, 2), 16), Integer.parseInt(hex.substring(2, 4), 16),
				Integer.parseInt(hex.substring(4, 6), 16), Color.ALPHA_OPAQUE);
	}
}
