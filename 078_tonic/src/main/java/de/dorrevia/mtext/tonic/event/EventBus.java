/*
 * Holds one application-wide SimpleEventBus, created once through GWT deferred binding and
 * returned by every get() call.
 */
package de.dorrevia.mtext.tonic.event;

import com.google.gwt.core.client.GWT;
import com.google.web.bindery.event.shared.SimpleEventBus;

public class EventBus {
	private static final SimpleEventBus INSTANCE = (SimpleEventBus) GWT.create(SimpleEventBus.class);

	private EventBus() {
	}

	public static SimpleEventBus get() {
		return INSTANCE;
	}
}
