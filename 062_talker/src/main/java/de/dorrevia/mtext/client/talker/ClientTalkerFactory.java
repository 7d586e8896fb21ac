package de.dorrevia.mtext.client.talker;

/**
 * Interface for the factory that creates a <code>ClientTalker</code> instance
 * according to the commType- property of a <code>CommOptions</code> object.
 * <p>
 * The CommType to be used with this CommOptions object is set at the
 * time of registering the factory.
 * <p>
 * Created implementation can be registered via the ClientTalkerRegistry.
 * 
 * @see de.dorrevia.mtext.client.talker.CommOptions
 * @see de.dorrevia.mtext.client.talker.ClientTalkerRegistry
 * @see de.dorrevia.mtext.client.talker.ClientTalker
 */
public interface ClientTalkerFactory
{
	/**
	 * Strategy method for creating {@code ClientTalker} instances.
	 * 
	 * @param aOptions the CommOptions, containing the data, which the created instance has to be configured with
	 * @param connectActivationServer - true, if authentication should be done at the activation server; otherwise false.
	 * @return a new instance of a {@code ClientTalker}.
	 * @throws Exception if the talker could not be created
	 */
	public ClientTalker createTalker(CommOptions aOptions, boolean connectActivationServer) throws Exception;

	/**
	 * Strategy method for creating {@code TalkerOptions} objects.
	 * @param serverType the server type targeted by the Options to be created.
	 * @return the new TalkerOptions object or NULL.
	 */
	public TalkerOptions createTalkerOptions(ServerType serverType);
	
	/**
	 * Returns whether this is the preferred talker for the current environment.
	 * <p>
	 * The default implementation returns false.
	 * @return whether this is the preferred talker for the current environment
	 */
	public default boolean isPreferred() {
		// Consulted only after no talker options reported isPreferredFor the properties; the first
		// preferred factory in map order wins.
		return false;
	}

}
