package de.dorrevia.mtext.client.talker;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry for {@code ClientTalkerFactory} instances.
 *
 */
public class ClientTalkerRegistry {
	private static final ClientTalkerRegistry INSTANCE = new ClientTalkerRegistry();
	
	/**
	 * One factory per CommType: register replaces an existing entry, and get returns null for an
	 * unknown type.
	 */
	private final Map<Integer,ClientTalkerFactory> mClientTalkerFactories = new HashMap<>();

	/**
	 * Register the given <code>ClientTalker</code> factory for the given CommType.
	 *
	 * @param commType the CommType
	 * @param factory the ClientTalkerFactory
	 * @see de.dorrevia.mtext.client.talker.CommOptions
	 * @see de.dorrevia.mtext.client.talker.ClientTalker
	 */
	public void register(int commType, ClientTalkerFactory factory) {
		mClientTalkerFactories.put(commType, factory);
	}
	
	public ClientTalkerFactory get(int commType) {
		return mClientTalkerFactories.get(commType);
	}


	public static ClientTalkerRegistry getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Returns the {@code Map} of currently known {@code ClientTalkerFactory} instances.
	 * <p>
	 * <strong>Attention</strong>: Should only be used if absolutely necessary!
	 * @return this factory configuration map
	 */
	public Map<Integer,ClientTalkerFactory> getFactories() {
		// The live map is returned, so changes to it change the registry.
		return mClientTalkerFactories;
	}
}
