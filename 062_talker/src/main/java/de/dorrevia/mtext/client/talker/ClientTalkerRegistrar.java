package de.dorrevia.mtext.client.talker;

/**
 * Registers the talker factories that are on the class path (REST and resource adapter) at the
 * {@link ClientTalkerRegistry}, once. The factories live in the talker parts, which build on this
 * one, so they are looked up by name.
 */
public class ClientTalkerRegistrar {
	private static final String[] FACTORIES = {
			"de.dorrevia.mtext.client.talker.rest.RESTClientTalkerFactory",
			"de.dorrevia.mtext.client.talker.ra.RAClientTalkerFactory" };

	private static boolean sRegistered = false;

	public static synchronized void register() {
		if (sRegistered)
			return;
		for (String name : FACTORIES) {
			try {
				Class.forName(name).getMethod("register").invoke(null);
			} catch (ClassNotFoundException e) {
				// that talker is not on the class path
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Cannot register " + name, e);
			}
		}
		sRegistered = true;
	}
}
