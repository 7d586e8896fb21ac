/*
 * Holds a document's content together with the destinations it is printed to, and parses those
 * destinations from a parameter string of key=value pairs. extractDestinationsFromParameter walks
 * the pairs, using extractNextParameterApos to read each value, and falls back to the given
 * defaults for any key that is absent.
 */
package de.dorrevia.mtext.tonic.editor.controller.event;

import de.dorrevia.mtext.tonic.utils.shared.StringTokenizer;

import java.util.ArrayList;

abstract class AbstractDocumentPrintContainer {
	private final String mDocumentContent;
	private final String[] mDestinations;

	AbstractDocumentPrintContainer(final String documentContent,
			final String[] destinations) {
		mDocumentContent = documentContent;
		mDestinations = destinations;
	}

	/**
	 * Copies one value starting at position into result and returns the index just after the blank
	 * that ends it, or the length if the text runs out. Leading blanks are skipped, and blanks
	 * inside quotes are kept. For example, reading `'a b' x` from 0 appends "a b" and returns 6.
	 */
	protected static int extractNextParameterApos(final CharSequence value,
			final int position, final StringBuilder result) {
		final int len = value.length();
		int pos = position;
		boolean hadChar = false;
		char currentApos = 0;
		char c;

		for (; pos < len; pos++) {
			c = value.charAt(pos);
			switch (c) {
			case ' ':
			case '\t':
				if (hadChar) {
					if (currentApos != 0) {
						result.append(c);
					} else {
						return pos + 1;
					}
				}
				break;

			// A quote opens a quoted run only when none is open. Inside a run, the other quote
			// character is copied as text, so "it's" keeps its apostrophe.
			case '"':
			case '\'':
				if (currentApos == 0) {
					currentApos = c;
				} else {
					if (currentApos == c) {
						currentApos = 0;
					} else {
						result.append(c);
					}
				}
				hadChar = true;
				break;

			default:
				result.append(c);
				hadChar = true;
				break;
			}
		}
		return pos;
	}

	/**
	 * For example, `destination=a additionalDestinations="b, c"` yields [a, b, c]. Keys are
	 * trimmed and matched case-insensitively, and unknown keys are skipped.
	 */
	protected static String[] extractDestinationsFromParameter(
			final String defaultDestination,
			final String[] defaultAdditionalDestinations,
			final String parameter) {
		final ArrayList<String> destinationList = new ArrayList<String>();
		int pos = 0;
		int next;
		String key;
		StringBuilder value;
		String[] destinations;
		boolean mainDestinationFound = false;
		boolean additionalDestinataionsFound = false;

		while (true) {
			next = parameter.indexOf('=', pos);
			if (next <= -1) {
				break;
			}

			key = parameter.substring(pos, next);
			value = new StringBuilder();
			pos = extractNextParameterApos(parameter, next + 1, value);

			switch (key.trim().toLowerCase()) {
			case "destination":
				mainDestinationFound = true;
				// Inserting at index 0 keeps the main destination first even when the additional
				// destinations appeared earlier in the parameter.
				destinationList.add(0, value.toString());
				break;

			case "additionaldestinations":
				final StringTokenizer tok = new StringTokenizer(value
						.toString(), ",", false);

				while (tok.hasMoreTokens()) {
					destinationList.add(tok.nextToken().trim());
				}
				additionalDestinataionsFound = true;
				break;
			}
		}
		// Each default is used only when its key was absent, so an explicit empty value still
		// replaces the default.
		if (mainDestinationFound == false) {
			destinationList.add(0, defaultDestination);
		}
		if (!additionalDestinataionsFound
				&& defaultAdditionalDestinations != null) {

			for (String add : defaultAdditionalDestinations) {
				destinationList.add(add);
			}
		}
		destinations = destinationList
				.toArray(new String[destinationList.size()]);
		return destinations;
	}

	public String getDocumentContent() {
		return mDocumentContent;
	}

	public String[] getDestinations() {
		return mDestinations;
	}

	/**
	 * Joins the destinations with bare commas; an empty array gives "".
	 */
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
