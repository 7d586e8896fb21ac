/*
 * Runtime figures of one server component, readable through typed getters or through getProperty
 * with a StatisticsProperty key.
 */
package de.dorrevia.mtext.internalapi.activation;

import de.dorrevia.mtext.api.MTextCommunicationException;

/**
 * Statistics of a server component (mtext or mtext activation).
 * 
 */
public interface ServerStatistics
{
	public Object getProperty(StatisticsProperty property);
	
	/**
	 * Only this getter declares MTextCommunicationException, so callers must handle a
	 * communication failure here.
	 */
	public String getHostName() throws MTextCommunicationException;
	
	public long getJobExecutionTime();
	
	public long getJobWaitingTime();
	
	public long getFinishedJobs();
	
	public double getAverageJobWaitingTime();
	
	public double getAverageJobExecutionTime();
	
	public long getJavaHeapSize();
	
	public long getJavaFreeMemory();
	
	public double getServerTime();
	
	public boolean isAvailable();

}
