package de.dorrevia.mtext.tonic.dom.style.proptypes.numbering;

/**
 * Lists the six number formats, from arabic numerals to asterisks.
 */
public enum NumberingFormat {
	ARABIC_NUMERALS,
	LATIN_ALPHABET_LOWER,
	LATIN_ALPHABET_UPPER,
	ROMAN_NUMERALS,
	ROMAN_NUMERALS_LOWER,
	ASTERISKS
}
