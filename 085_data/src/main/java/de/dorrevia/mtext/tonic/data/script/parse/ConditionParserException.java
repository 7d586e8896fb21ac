/*
 * Checked exception raised by ConditionParser, carrying a message and, for many errors, the input
 * position.
 */
package de.dorrevia.mtext.tonic.data.script.parse;

public class ConditionParserException extends Exception {

    public ConditionParserException() {
        super();
    }

    public ConditionParserException(String message) {
        super(message);
    }

    public ConditionParserException(String message, Throwable e) {
        super(message, e);
    }
}
