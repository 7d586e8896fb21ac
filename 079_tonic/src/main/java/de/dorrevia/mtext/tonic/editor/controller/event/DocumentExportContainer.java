/*
 * Export variant of the print container that also carries a file name; its factory resolves
 * destinations from an optional action parameter.
 */
package de.dorrevia.mtext.tonic.editor.controller.event;

import java.util.Arrays;

public class DocumentExportContainer extends AbstractDocumentPrintContainer {

	private final String mFilename;


	private DocumentExportContainer(String documentContent, String filename, String[] destinations) {
		super(documentContent, destinations);
		mFilename = filename;
	}

	public String getFileName() {
		return mFilename;
	}


	public static DocumentExportContainer fromActionParameter(String documentContent, String fileName, String[] defaultDestinations, String parameter) {
		String[] destinations = defaultDestinations;
		if (parameter != null) {
			// With a parameter, the first default becomes the main destination and the rest become
			// the default additional destinations; for example, defaults [A, B, C] give A and [B,
			// C].
			String defaultDestination = defaultDestinations != null && defaultDestinations.length >= 1 ? defaultDestinations[0] : "export-application/pdf";
			String[] defaultAdditionalDestinations = null;
			if (defaultDestinations != null && defaultDestinations.length > 1) {
				defaultAdditionalDestinations = Arrays.copyOfRange(defaultDestinations, 1, defaultDestinations.length);
			}
			destinations = extractDestinationsFromParameter(defaultDestination, defaultAdditionalDestinations, parameter);
		}
		// Reached with no parameter and null or empty defaults, in which case the fixed
		// export-application/pdf destination is used.
		if (destinations == null || destinations.length == 0) {
			destinations = new String[] { "export-application/pdf" };
		}
		return new DocumentExportContainer(documentContent, fileName, destinations);
	}


}
