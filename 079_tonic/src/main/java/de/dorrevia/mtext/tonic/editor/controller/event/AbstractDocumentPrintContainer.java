/*
 * Pairs a document's content with the destinations it is sent to, and parses key=value action
 * parameters into such destination lists for the subclass factories; the array passed to the
 * constructor is stored and returned as is.
 */
package de.dorrevia.mtext.tonic.editor.controller.event;

import de.dorrevia.mtext.tonic.utils.shared.StringTokenizer;

import java.util.ArrayList;

abstract class AbstractDocumentPrintContainer {

	private final String mDocumentContent;
	private final String[] mDestinations;

	AbstractDocumentPrintContainer(String documentContent, String[] destinations) {
		mDocumentContent = documentContent;
		mDestinations = destinations;
	}

	/**
	 * Extract the next parameter from the given parameter string.
	 */
	protected static int extractNextParameterApos(CharSequence value, int position, StringBuilder result) {
		// Appends one value, starting at position, to result and returns where the next key
		// begins: one past the first unquoted space or tab after the value, or the length when
		// input ends. Example: for "a b" x from 0, result becomes a b and 6 is returned.
		int len = value.length();
		int pos = position;
		boolean hadChar = false;
		char currentApos = 0;
		for (; pos < len; pos++) {
			char c = value.charAt(pos);
			switch (c) {
			case '"':
			case '\'':
				// A quote opens a quoted run that only the same quote character closes, so blanks
				// and the other quote kind inside it are kept as text; the quote marks that open
				// and close a run are not appended.
				if (currentApos == 0) {
					currentApos = c;
				} else if (currentApos == c) {
					currentApos = 0;
				} else {
					result.append(c);
				}
				hadChar = true;
				break;

			case ' ':
			case '\t':
				if (hadChar) {
					if (currentApos != 0) {
						result.append(c);
						break;
					} else {
						return pos + 1;
					}
				}
				break;

			default:
				result.append(c);
				hadChar = true;
			}
		}
		return pos;
	}

	/**
	 * Extracts destinations from "destination" and "additionalDestinations" parameters.
	 */
	protected static String[] extractDestinationsFromParameter(String defaultDestination, String[] defaultAdditionalDestinations, String parameter) {
		// Each key is the text between the previous value and the next '=', trimmed and matched
		// case-insensitively; values of unknown keys are consumed but ignored. Example:
		// destination=X additionalDestinations="a, b" gives [X, a, b].
		ArrayList<String> destinationList = new ArrayList<String>();
		int pos = 0;
		boolean mainDestinationFound = false;
		boolean additionalDestinataionsFound = false;
		for (int next; (next = parameter.indexOf('=', pos)) > -1;) {
			String key = parameter.substring(pos, next);
			StringBuilder value = new StringBuilder();
			pos = extractNextParameterApos(parameter, next + 1, value);
			switch (key.trim().toLowerCase()) {
			case "destination":
				mainDestinationFound = true;
				// Inserted at index 0 so the main destination comes first; a repeated destination
				// key pushes the earlier one back.
				destinationList.add(0, value.toString());
				break;

			case "additionaldestinations":
				StringTokenizer tok = new StringTokenizer(value.toString(), ",", false);
				while (tok.hasMoreTokens()) {
					destinationList.add(tok.nextToken().trim());
				}
				additionalDestinataionsFound = true;
				break;

			default:
				;
			}
		}
		if (!mainDestinationFound) {
			destinationList.add(0, defaultDestination);
		}
		if (!additionalDestinataionsFound && defaultAdditionalDestinations != null) {
			for (String add : defaultAdditionalDestinations) {
				destinationList.add(add);
			}
		}
		String[] destinations = destinationList.toArray(new String[destinationList.size()]);
		return destinations;
	}


	public String getDocumentContent() {
		return mDocumentContent;
	}

	public String[] getDestinations() {
		return mDestinations;
	}

	public String getDestinationsAsString() {
		StringBuilder result = new StringBuilder();
		for (String dest : mDestinations) {
			if (result.length() > 0) {
				result.append(",");
			}
			result.append(dest);
		}
		return result.toString();
	}

}
