/*
 * Records the GUID of each pending user load reported through the UserExceptionHandler callback,
 * and keeps PendingLoadListener objects that the fire methods notify in registration order. The
 * GUID list and the listeners are independent: firing does not clear the list, so pendingWasRaised
 * stays true once any GUID has been added.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.data.script.UserExceptionHandler;
import de.dorrevia.mtext.tonic.data.script.UserLoadPendingException;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the GUIDs of pending user loads and notifies registered pending load listeners.
 */
public class UserExceptionCollector	implements UserExceptionHandler
{
    private final List<String> mPendingGuidList = new ArrayList<>();
    
    
    /**
     * Returns the live list, so changes the caller makes also affect pendingWasRaised.
     */
    public List<String> getPendingGuidList() {
		return mPendingGuidList;
	}

	private ArrayList<PendingLoadListener> mListeners = new ArrayList<>();
    
    public void handleUserLoadPending(UserLoadPendingException e) {
        mPendingGuidList.add(e.getGuid());
    }
    
    public boolean pendingWasRaised() {
        return mPendingGuidList.size() > 0;
    }

	public void addPendingLoadListener(PendingLoadListener listener) {
		mListeners.add(listener);
	}
	
	public void removePendingLoadListener(PendingLoadListener listener) {
		mListeners.remove(listener);
	}

	public void fireLoadCompleted() {
		for (PendingLoadListener listener : mListeners) {
			listener.loadFinished();
		}
	}

	public void fireLoadError(Throwable t) {
		for (PendingLoadListener listener : mListeners) {
			listener.loadError(t);
		}
	}
}
