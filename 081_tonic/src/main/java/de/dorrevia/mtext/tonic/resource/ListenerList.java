/*
 * Keeps listeners in registration order, allows duplicates, and runs an action on each one.
 */
package de.dorrevia.mtext.tonic.resource;

import java.util.ArrayList;
import java.util.List;

/**
 * Container for listeners.
 */
public class ListenerList<L> {

  public interface ListenerAction<L> {
    void run(L listener);
  }

  private List<L> mListeners = new ArrayList<>();

  void add(L listener) {
    mListeners.add(listener);
  }

  void remove(L listener) {
    mListeners.remove(listener);
  }

  void forEach(ListenerAction action) {
    // The loop walks a copy of the list, so a listener can add or remove listeners during the run
    // without breaking the loop; such changes take effect from the next call.
    List<L> listeners = new ArrayList<>(mListeners);
    for (L listener : listeners) {
      action.run(listener);
    }
  }
}
