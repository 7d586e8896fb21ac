/*
 * Receives the finished text of each known element when its end is reached.
 */
package de.dorrevia.mtext.docstore.provider;

public interface ElementProcessor
{
	public void process(ElementType elementType, String text);
}
