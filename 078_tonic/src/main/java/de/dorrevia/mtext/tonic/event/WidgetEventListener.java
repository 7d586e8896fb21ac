/*
 * Receives a text message from its caller through clientMessage.
 */
package de.dorrevia.mtext.tonic.event;

public interface WidgetEventListener {
	public void clientMessage(String message);
}
