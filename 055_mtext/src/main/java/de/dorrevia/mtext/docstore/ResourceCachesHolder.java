/*
 * Exposes shared resource caches and accepts the ResourceChanger used for change notifications.
 */
package de.dorrevia.mtext.docstore;

import de.dorrevia.mtext.docstore.provider.ResourceCaches;
import de.dorrevia.mtext.docstore.provider.ResourceChanger;

public interface ResourceCachesHolder {
    ResourceCaches getResourceCaches();
    void setResourceChanger(ResourceChanger changer);    
}
