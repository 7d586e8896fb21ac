/*
 * Holds a map of properties together with a hash over every key and value, computed once in the
 * constructor with the slow hasher from the ServiceRegistry; the hash can later be replaced
 * through the setter.
 */
package de.dorrevia.mtext.tonic.data.script;

import de.dorrevia.mtext.tonic.data.hasher.Hasher;
import de.dorrevia.mtext.tonic.data.hasher.HasherFactory;
import de.dorrevia.mtext.tonic.serialize.context.Context;
import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;

import java.util.Map;

/**
 * A context holding global properties (i.e. system environment variables). The properties should be fixed for
 * the whole context lifetime.
 */
public class SystemEnvironmentPropertiesContext implements Context {

    private Map<String, String> mProperties;

    private String mPropertiesHashes;

    /**
     * Keys and values are added in the map's iteration order, so equal contents in maps that
     * iterate differently can give different hashes.
     */
    public SystemEnvironmentPropertiesContext(Map<String, String> properties) {
        super();
        this.mProperties = properties;
        HasherFactory factory = ServiceRegistry.getInstance().getService(HasherFactory.class);
        Hasher hasher = factory.createSlowHasher();
        for (Map.Entry<String, String> e : properties.entrySet()) {
            hasher.addString(e.getKey());
            hasher.addString(e.getValue());
        }
        mPropertiesHashes = hasher.computeHash();
    }

    /**
     * Overrides the computed hash; nothing recomputes it from the map afterwards.
     */
    public void setPropertiesHashes(String hash) {
        mPropertiesHashes = hash;
    }

    public Map<String, String> getProperties() {
        return mProperties;
    }

    public String getPropertiesHash() {
        return mPropertiesHashes;
    }

}
