/*
 * Creates print containers whose destinations come from an optional action parameter, falling back
 * to the given defaults and finally to the literal OMS.
 */
package de.dorrevia.mtext.tonic.editor.controller.event;

import java.util.Arrays;

public class DocumentPrintContainer extends AbstractDocumentPrintContainer {
	
	private DocumentPrintContainer(String documentContent, String[] destinations) {
		super(documentContent, destinations);
	}

	public static DocumentPrintContainer fromActionParameter(String documentContent, String[] defaultDestinations, String parameter) {
		String[] destinations = defaultDestinations;
		if (parameter != null) {
			// A null or empty default list leaves OMS as the main destination and no additional
			// ones.
			String defaultDestination = defaultDestinations != null && defaultDestinations.length >= 1 ? defaultDestinations[0] : "OMS";
			String[] defaultAdditionalDestinations = null;
			if (defaultDestinations != null && defaultDestinations.length > 1) {
				defaultAdditionalDestinations = Arrays.copyOfRange(defaultDestinations, 1, defaultDestinations.length);
			}
			destinations = extractDestinationsFromParameter(defaultDestination, defaultAdditionalDestinations, parameter);
		}
		// Covers a null parameter combined with null or empty defaults.
		if (destinations == null || destinations.length == 0) {
			destinations = new String[] { "OMS" };
		}
		return new DocumentPrintContainer(documentContent, destinations);
	}

}
