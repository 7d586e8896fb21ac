package de.dorrevia.mtext.tonic.spell.parser.hunspell;

/**
 * Thrown when the *.aff or *.dic file cannot be parsed, e.g. by
 * {@link HunspellParser#load(java.io.File, java.io.File)}.
 */
public class HunspellParseException extends RuntimeException {
    /**
     * When a command parser throws this, the line is logged and skipped. It leaves load only for
     * an unsupported charset.
     */
    public HunspellParseException(String message) {
        super(message);
    }
}
