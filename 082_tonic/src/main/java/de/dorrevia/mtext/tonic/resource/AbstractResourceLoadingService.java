package de.dorrevia.mtext.tonic.resource;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Abstract super implementation for a resource loading service.
 * Keeps track of the pending resource requests and fires an
 * "all resources loaded" event to all registered listeners when
 * all pending requests are finished.
 */
public abstract class AbstractResourceLoadingService<K, V, L extends ResourceLoadListener<K, V>>
    implements ResourceLoadingService<K, V, L>
{
    /**
     * Listeners are notified in reverse order of registration.
     */
    private final List<L> mListeners = new ArrayList<>();

    private final Set<K> mPendingRequests = new LinkedHashSet<>();

    @Override
    public void addResourceListener(L listener)
    {
        mListeners.add(listener);
    }

    @Override
    public void removeResourceListener(L listener)
    {
        mListeners.remove(listener);
    }

    @Override
    public void fireResourceLoaded(K key, V value)
    {
        // Iterating backwards lets a listener remove itself during the callback. The bounds check
        // covers listeners that remove several entries.
        for (int i = mListeners.size() - 1; i >= 0; i--) {
            if (i < mListeners.size()) {
                L listener = mListeners.get(i);
                listener.resourceLoaded(key, value);
            }
        }

        // The key is removed from the pending set only after notification, so listeners still see
        // it as pending inside their callback.
        removePendingRequest(key);
    }

    @Override
    public void fireResourceLoadFailed(K key)
    {
        for (int i = mListeners.size() - 1; i >= 0; i--) {
            if (i < mListeners.size()) {
                L listener = mListeners.get(i);
                listener.resourceLoadFailed(key);
            }
        }

        removePendingRequest(key);
    }

    protected void addPendingRequest(K key)
    {
        mPendingRequests.add(key);
    }

    /**
     * Checks whether a request for the given key is already pending
     *
     * @return <code>true</code> if the key is equal to an already existing key
     */
    public boolean hasPendingRequest(K key)
    {
        return mPendingRequests.contains(key);
    }

    /**
     * Checks whether any pending requests exist (for all keys)
     *
     * @return <code>true</code> if the there is at least one pending request
     */
    public boolean hasPendingRequests()
    {
        return !mPendingRequests.isEmpty();
    }

    private void removePendingRequest(K key)
    {
        mPendingRequests.remove(key);
        // This also fires when the key was never pending and the set is already empty.
        if (mPendingRequests.isEmpty()) {
            fireAllResourcesLoaded();
        }
    }

    private void fireAllResourcesLoaded()
    {
        for (int i = mListeners.size() - 1; i >= 0; i--) {
            if (i < mListeners.size()) {
                L listener = mListeners.get(i);
                listener.allResourcesLoaded();
            }
        }
    }

    @Override
    public void cleanup()
    {
        // Clearing does not fire allResourcesLoaded, and registered listeners are kept.
        mPendingRequests.clear();
    }
}
