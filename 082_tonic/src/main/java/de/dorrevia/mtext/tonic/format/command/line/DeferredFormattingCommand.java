package de.dorrevia.mtext.tonic.format.command.line;

import de.dorrevia.mtext.tonic.format.line.loader.SpanOffsetContext;

/**
 * Interface for command that need both the size of surrounding span items and the offset difference of the current span item to format properly.
 */
public interface DeferredFormattingCommand<S extends SpanOffsetContext> {

	/**
	 * The offset difference of the current span item, applied once the surrounding span sizes are
	 * known.
	 */
	int getDeferredFormattingOffsetDifference();

	int getSpanItemId();

	S getSpanContext();
}
