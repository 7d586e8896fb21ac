package de.dorrevia.mtext.docstore.model.naming;

import de.dorrevia.mtext.clientserver.naming.DocumentNameValidator;

/**
 *
 * Klasse zur Pr黤ung von Variablenwerten.
 * 
 *
 */
public class VariableValidator {

	/**
	 * Pr黤t einen variablen Wert.
	 * 
	 * @param varValue der zu pr黤ende variable Wert.
	 * 
	 * @throws IllegalArgumentException Wenn der variable Wert ung黮tig ist.
	 * 
	 */
	public static void checkVariableValue(String varValue) throws IllegalArgumentException {
		// All validation is delegated here, and invalid input surfaces as an
		// IllegalArgumentException.
		DocumentNameValidator.checkContainsFirstAsciiChars(varValue, true);
	}

	/**
	 * Generiert einen g黮tigen variablen Wert auf der Grundlage des 黚ergebenen Wertes.
	 * 
	 * @param varValue der variable Wert auf der Basis dessen der g黮tige Wert generiert wird.
	 * 
	 * @return der variable Wert.
	 * 
	 */
	public static String makeValidVariableValue(String varValue) {
		// Null is the only value replaced; any non-null value comes back unchanged and unchecked.
		if (varValue == null) {
			return "";
		}
		return varValue;
	}

}
