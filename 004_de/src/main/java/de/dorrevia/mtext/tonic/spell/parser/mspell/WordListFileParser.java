/*
 * Adds one dictionary entry per line of a word list read by the superclass. Every hyphenation
 * caret is removed first, so "Haus^tür" becomes "Haustür".
 */
package de.dorrevia.mtext.tonic.spell.parser.mspell;

import de.dorrevia.mtext.tonic.spell.SpellCheckerBuilder;
import de.dorrevia.mtext.tonic.spell.parser.AbstractTextFileParser;

import java.nio.charset.Charset;

/**
 * Parser for the <code>*.utf8</code> file format used by the M/Spell
 * dictionaries.
 */
class WordListFileParser extends AbstractTextFileParser {

	private static final String HYPHENATION_CHAR = "^";

	private final SpellCheckerBuilder mBuilder;

	WordListFileParser(SpellCheckerBuilder builder, Charset charset) {
		super(charset);
		mBuilder = builder;
	}

	@Override
	protected void processLine(String line) {
		mBuilder.add(line.replace(HYPHENATION_CHAR, ""));
	}
}
