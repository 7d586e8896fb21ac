/*
 * Keeps, for each tracked listener, the callback that detaches it, so a group of listeners can be
 * attached through caller-supplied installers and later detached one at a time or all at once.
 */
package de.dorrevia.mtext.workbench.afpviewer.views.outline;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * An utility to manage a group of listeners.
 */
public class ListenerManager {
  private Map<Object, Consumer> mListenersUninstaller = new ConcurrentHashMap<>();

  public <T> void install(final T pListener,
                          final Consumer<T> pInstaller,
                          final Consumer<T> pUninstaller) {
    // A listener may be tracked only once, and a null listener is ignored: it is neither stored
    // nor installed.
    if (pListener != null && mListenersUninstaller.containsKey(pListener)) {
      throw new IllegalStateException(String
          .format("Object \"%s (%s)\" is already tracked", pListener.getClass(), pListener));
    }
    if (pListener != null) {
      mListenersUninstaller.put(pListener, pUninstaller);
      pInstaller.accept(pListener);
    }
  }

  public <T> void uninstall(final T pListener) {
    // An untracked or null listener is skipped, so a second call for the same listener has no
    // effect.
    if (pListener != null && mListenersUninstaller.containsKey(pListener)) {
      final Consumer listenerUninstaller = mListenersUninstaller.get(pListener);
      listenerUninstaller.accept(pListener);
      mListenersUninstaller.remove(pListener);
    }
  }

  public void dispose() {
    // Runs each stored uninstaller on its own key and removes the entry; a ConcurrentHashMap
    // iterator does not throw when entries are removed during the loop.
    for (final Map.Entry<Object, Consumer> entry : mListenersUninstaller.entrySet()) {
      entry.getValue().accept(entry.getKey());
      mListenersUninstaller.remove(entry.getKey());
    }
    mListenersUninstaller = null;

  }
}
