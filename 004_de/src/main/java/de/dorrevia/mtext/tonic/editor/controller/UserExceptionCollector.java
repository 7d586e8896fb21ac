/*
 * Implements the user exception handler by recording the GUID of each pending user load and
 * forwarding load completion or error to registered PendingLoadListeners. Recording and
 * notification are separate: recording a GUID notifies no one, and the fire methods do not touch
 * the GUID list.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.data.script.UserExceptionHandler;
import de.dorrevia.mtext.tonic.data.script.UserLoadPendingException;

import java.util.ArrayList;
import java.util.List;

public class UserExceptionCollector implements UserExceptionHandler {

  private final List<String> mPendingGuidList = new ArrayList<String>();

  public List<String> getPendingGuidList() {
    return mPendingGuidList;
  }

  private ArrayList<PendingLoadListener> mListeners = new ArrayList<PendingLoadListener>();  
  
  @Override
  public void handleUserLoadPending(final UserLoadPendingException e) {
    // Duplicates are kept, so the same GUID can appear more than once.
    mPendingGuidList.add(e.getGuid());
  }

  /**
   * True once at least one pending load has been recorded.
   */
  public boolean pendingWasRaised() {
    if (mPendingGuidList.size() > 0) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public void addPendingLoadListener(PendingLoadListener listener) {    
    mListeners.add(listener);
  }

  @Override
  public void removePendingLoadListener(PendingLoadListener listener) {    
    mListeners.remove(listener);
  }
  
  /**
   * Listeners are called in the order they were added.
   */
  @Override
  public void fireLoadCompleted() {
    for (PendingLoadListener l : mListeners) {
      l.loadFinished();
    }
  }
  
  @Override
  public void fireLoadError(Throwable error) {
    for (PendingLoadListener l : mListeners) {
      l.loadError(error);
    }
  }  
}
