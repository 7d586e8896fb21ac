package de.dorrevia.mtext.fop.render.pcl;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.fop.apps.FOUserAgent;

/**
 * Base class for resource handlers. Each handler serves one PCLResourceType and maps resource keys
 * to configured resource objects.
 */
public abstract class PCLAbstractResourceHandler {

    /**
     * A wildcard key for the default resource configuration.
     */
    public static final String WILDCARD = "*";

    /**
     * Mapping for resource configurations.
     */
    protected HashMap<String, Object> mMapping = new HashMap<String, Object>();

    /**
     * The type of the resource configurations.
     */
    protected PCLResourceType mType = null;

    public PCLAbstractResourceHandler(PCLResourceType type) {
        mType = type;
    }

    public PCLResourceType getType() {
        return mType;
    }

    public abstract void configure(Configuration cfg, FOUserAgent userAgent, Log log) throws ConfigurationException;

    /**
     * Returns the resource object for a given key, falling back to the wildcard entry.
     * @param key A URI or id key identifying the requested resource.
     * @return the resource object associated with that key, or the wildcard entry.
     */
    public Object getResourceObject(String key) {
        // A key with no entry, or one mapped to null, falls back to the WILDCARD entry. The result
        // is null when neither exists.
        Object url = mMapping.get(key);
        if (null == url) {
            url = mMapping.get(WILDCARD);
        }
        return url;
    }

}
