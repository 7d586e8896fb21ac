/*
 * Tracks, for one remote client id, which components it has and an optional details object for
 * each component. Every map access locks on the map itself.
 */
package de.dorrevia.notifications.api;

import java.util.HashMap;

public class RemoteClientInfo {
    private final String mClientId;
    private final HashMap<ComponentId, Object> mComponents = new HashMap<>();
    
    
    public RemoteClientInfo(String clientId) {
        mClientId = clientId;
    }


    /**
     * Stores null details and replaces any details already set for this component.
     */
    public void addComponent(ComponentId component) {
        synchronized (mComponents) {
            mComponents.put(component, null);
        }
    }
    
    public void removeComponent(ComponentId component) {
        synchronized (mComponents) {
            mComponents.remove(component);
        }
    }
    
    public boolean isEmpty() {
        boolean isEmpty;
        synchronized (mComponents) {
            isEmpty = mComponents.isEmpty();
        }
        return isEmpty;
    }
    
    /**
     * Copies the keys while holding the lock, so later changes do not affect the returned array.
     */
    public ComponentId[] getComponents() {
        ComponentId[] components;
        synchronized (mComponents) {
            components = mComponents.keySet().toArray(new ComponentId[mComponents.size()]);
        }
        return components;
    }
    
    public String getClientId() {
        return mClientId;
    }
    
    /**
     * Returns null both for an absent component and for one added without details.
     */
    public Object getDetails(ComponentId component) {
        Object details;
        synchronized (mComponents) {
            details = mComponents.get(component);
        }
        return details;
    }
    
    /**
     * Also adds the component if it was not yet present.
     */
    public void setDetails(ComponentId component, Object details) {
        synchronized(mComponents) {
            mComponents.put(component, details);
        }
    }
}
