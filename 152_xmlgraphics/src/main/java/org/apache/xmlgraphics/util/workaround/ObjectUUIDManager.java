package org.apache.xmlgraphics.util.workaround;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

/** Can be used for fast assignment of unique IDs to unique objects. */
public class ObjectUUIDManager {

	/** Main instance of the manager. */
	public static final ObjectUUIDManager INSTANCE = new ObjectUUIDManager();

	/**
	 * Uses weak keys, so entries vanish once an object is collected. Lookups use equals and
	 * hashCode, so equal objects share one UUID.
	 */
	private Map<Object, UUID> liveObjects = new WeakHashMap<>();

	private ObjectUUIDManager() {
	}

	/** Returns the UUID for the specified object, creating a random one on first request. */
	public synchronized UUID needObjectUUID(Object object) {
		UUID uuid = liveObjects.get(object);
		if (uuid == null) {
			uuid = UUID.randomUUID();
			liveObjects.put(object, uuid);
		}
		return uuid;
	}

}
