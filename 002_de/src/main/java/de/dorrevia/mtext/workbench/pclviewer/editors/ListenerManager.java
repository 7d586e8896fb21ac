package de.dorrevia.mtext.workbench.pclviewer.editors;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Helper class to install and uninstall listeners for widget-elements and close the connection on dispose.
 *
 */
public class ListenerManager {

	/**
	 * Maps each tracked listener to the uninstaller passed with it. Raw Consumer because each
	 * entry has its own listener type.
	 */
	private Map<Object, Consumer> mListenersUninstaller = new ConcurrentHashMap<>();

	/**
	 * Installs the listener using the provided method to install the listener and tracks the installation to be uninstalled later. If listener is already tracked an exception will be thrown.
	 */
	public <T> void install(final T listener, final Consumer<T> installer, final Consumer<T> uninstaller) {
		// A listener can be tracked only once. A second install of the same object is rejected
		// before anything is recorded.
		if (listener != null && mListenersUninstaller.containsKey(listener)) {
			throw new IllegalStateException(String.format("Object \"%s (%s)\" is already tracked", listener.getClass(), listener));
		}

		if (listener != null) {
			mListenersUninstaller.put(listener, uninstaller);
			installer.accept(listener);
		}
	}

	public <T> void uninstall(T listener) {
		if (listener != null && mListenersUninstaller.containsKey(listener)) {
			mListenersUninstaller.get(listener).accept(listener);
			mListenersUninstaller.remove(listener);
		}
	}

	/**
	 * Removing entries while iterating is allowed because the map is a ConcurrentHashMap. The map
	 * is released afterwards, so the manager must not be used once disposed.
	 */
	public void dispose() {
		for (final Map.Entry<Object, Consumer> listenerEntry : mListenersUninstaller.entrySet()) {
			listenerEntry.getValue().accept(listenerEntry.getKey());
			mListenersUninstaller.remove(listenerEntry.getKey());
		}
		mListenersUninstaller = null;
	}

}
