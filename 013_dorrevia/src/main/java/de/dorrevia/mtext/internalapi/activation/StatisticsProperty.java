package de.dorrevia.mtext.internalapi.activation;

/**
 * List all properties available for the
 * {@link de.dorrevia.mtext.internalapi.activation.ServerStatistics} interface.
 * Can be used by
 * {@link de.dorrevia.mtext.internalapi.activation.ServerStatistics#getProperty(StatisticsProperty)}
 * 
 * Example:
 * 
 * <pre>
 * ServerStatistics serverStats = serverComp.getStatistics();
 * ServerType type = (ServerType) serverStats.getProperty(StatisticsProperty.SERVER_TYPE);
 * String hostname = (String) serverStats.getProperty(StatisticsProperty.HOST_NAME);
 * Long executionTime = (Long) serverStats.getProperty(StatisticsProperty.JOB_EXECUTION_TIME);
 * </pre>
 * 
 */
public enum StatisticsProperty
{
	
	/**
	 * The value is a ServerType; other properties need casts too.
	 */
	SERVER_TYPE,
	
	HOST_NAME,
	
	JOB_EXECUTION_TIME,
	
	JOB_WAITING_TIME,
	
	FINISHED_JOBS,
	
	AVERAGE_JOB_WAITING_TIME,
	
	AVERAGE_JOB_EXECUTION_TIME,
	
	JAVA_HEAP_SIZE,
	
	JAVA_FREE_MEMORY,
	
	/**
	 * No constant matches isAvailable(), so availability is only read through that method.
	 */
	SERVER_TIME
	
}
