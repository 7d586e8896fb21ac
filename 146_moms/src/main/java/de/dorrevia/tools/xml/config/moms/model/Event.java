package de.dorrevia.tools.xml.config.moms.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An event of the moms configuration model: handlers subscribe and are called with the source
 * and the event's value when it is raised.
 */
public class Event<T> {

	public interface EventHandler<T> {
		void handle(Object source, T args);
	}

	private final List<EventHandler<T>> mHandlers = new CopyOnWriteArrayList<EventHandler<T>>();

	public void subscribe(EventHandler<T> handler) {
		if (handler != null && !mHandlers.contains(handler)) {
			mHandlers.add(handler);
		}
	}

	public void unsubscribe(EventHandler<T> handler) {
		mHandlers.remove(handler);
	}

	public void raise(Object source, T args) {
		for (EventHandler<T> handler : mHandlers) {
			handler.handle(source, args);
		}
	}
}
