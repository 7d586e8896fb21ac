/*
 * An empty marker class, and copied format positions share one instance.
 */
package de.dorrevia.mtext.tonic.format.line;

public class FormattingToken {
}
