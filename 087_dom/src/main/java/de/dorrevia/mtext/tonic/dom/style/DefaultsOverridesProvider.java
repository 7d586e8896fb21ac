package de.dorrevia.mtext.tonic.dom.style;

/**
 * Supplies the property values that replace the general defaults for one kind of style, see
 * {@link de.dorrevia.mtext.tonic.dom.style.annotation.Styled#defaultsOverrides()}.
 */
public interface DefaultsOverridesProvider {

	/**
	 * @return the overriding default values, or <code>null</code> if there are none
	 */
	PropertyValues createDefaultsOverrides();
}
