/*
 * Sends resource change and cache invalidation events to registered listeners, or forwards all
 * registrations and events to a delegate once one is set. setDelegate moves the listeners
 * registered so far to the delegate, after which this object keeps no listeners of its own. Each
 * fire method works on a copy of the listener set, so a listener may add or remove listeners while
 * being notified without disturbing the loop.
 */
package de.dorrevia.mtext.docstore.provider;

import de.dorrevia.mtext.resource.DocumentName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ResourceChanger {

    private final Set<IResourceChangeListener> mListeners =
        Collections.synchronizedSet(new HashSet<IResourceChangeListener>());

    /**
     * Null until setDelegate is called; from then on every call is forwarded.
     */
    private ResourceChanger mDelegate;

    public void addResourceChangeListener(final IResourceChangeListener listener) {
        // Locking the set keeps a concurrent setDelegate from moving the listeners between the
        // delegate check and the add.
        synchronized (mListeners) {
            if ( mDelegate != null ) {
                mDelegate.addResourceChangeListener(listener);
            } else {
                mListeners.add(listener);
            }
        }
    }

    public void removeResourceChangeListener(final IResourceChangeListener listener) {
        if ( mDelegate != null ) {
            mDelegate.removeResourceChangeListener(listener);
        } else {
            mListeners.remove(listener);
        }
    }

    public void fireResourceChanged(final DocumentName resourceName) {
        if ( mDelegate == null ) {
            // Snapshot of the listeners; addAll reads the synchronized set through a single locked
            // call.
            List<IResourceChangeListener> listeners =
                new ArrayList<IResourceChangeListener>(mListeners.size());
            listeners.addAll(mListeners);
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).resourceChanged(resourceName);
            }
        } else {
            mDelegate.fireResourceChanged(resourceName);
        }
    }

    public void fireResourceChanged(final DocumentName[] resourceNames) {
        if ( mDelegate == null ) {
            List<IResourceChangeListener> listeners =
                new ArrayList<IResourceChangeListener>(mListeners.size());
            listeners.addAll(mListeners);
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).resourceChanged(resourceNames);
            }
        } else {
            mDelegate.fireResourceChanged(resourceNames);
        }
    }

    public void fireResourceCacheInvalidated() {
        if ( mDelegate == null ) {
            List<IResourceChangeListener> listeners =
                new ArrayList<IResourceChangeListener>(mListeners.size());
            listeners.addAll(mListeners);
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).resourceCacheInvalidated();
            }
        } else {
            mDelegate.fireResourceCacheInvalidated();
        }
    }

    /**
     * The delegate must not be null, because its listener set is accessed directly.
     */
    public void setDelegate(ResourceChanger delegate) {
        synchronized (mListeners) {
            // Writes straight into the delegate's own set, bypassing any delegate that delegate
            // may itself have.
            delegate.mListeners.addAll(mListeners);
            mListeners.clear();
            mDelegate = delegate;
        }
    }

}
