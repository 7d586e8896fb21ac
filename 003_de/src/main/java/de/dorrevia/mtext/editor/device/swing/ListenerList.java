/*
 * Stores listeners in one field until a second one arrives, then moves both into an ArrayList, so
 * getCount and get read whichever store is active. Removal keeps list mode even at one entry and
 * clears the list only when it becomes empty.
 */
package de.dorrevia.mtext.editor.device.swing;

import java.util.ArrayList;

public abstract class ListenerList
{
  Object        mOneListener;
  ArrayList     mMoreListeners;

  ListenerList()
  {
  }

  int getCount() {
    if (mMoreListeners != null) {
      return mMoreListeners.size();
    }
    return mOneListener == null ? 0 : 1;
  }

  /**
   * In single mode the index is ignored and mOneListener is returned.
   */
  Object get(int index) {
    if (mMoreListeners != null) {
      return mMoreListeners.get(index);
    }
    else {
      return mOneListener;
    }
  }

  void add(Object value) {
    if (mMoreListeners != null) {
      mMoreListeners.add(value);
    }
    else if (mOneListener == null) {
      mOneListener = value;
    }
    else {
      mMoreListeners = new ArrayList();
      mMoreListeners.add(mOneListener);
      mMoreListeners.add(value);
      mOneListener = null;
    }
  }

  void remove(Object value) {
    if (mMoreListeners != null) {
      mMoreListeners.remove(value);
      if (mMoreListeners.size() == 0) {
        mMoreListeners = null;
      }
    }
    else if (value.equals(mOneListener)) {
      mOneListener = null;
    }
  }
}
