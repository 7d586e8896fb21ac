/*
 * Declares one method that returns an int span offset.
 */
package de.dorrevia.mtext.tonic.view;

public interface SpanOffsetView
{
    int getSpanOffset();
}
