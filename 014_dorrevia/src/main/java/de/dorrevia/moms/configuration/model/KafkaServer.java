/*
 * Describes one Kafka connection: an id, the server URL string and a list of producer property
 * entries, stored as given with no trimming or defaults.
 */
package de.dorrevia.moms.configuration.model;

import java.util.List;

public class KafkaServer extends Node {

	private static final long serialVersionUID = 1L;

	private String serverId;
	private String serverURLs;

	/**
	 * Stays null until setProducerProperties is called, so callers must check it before iterating.
	 */
	private List<KafkaProducerConfigProperty> producerProperties;


	public String getServerId() {
		return serverId;
	}


	public void setServerId(String serverId) {
		this.serverId = serverId;
	}


	public String getServerURLs() {
		return serverURLs;
	}


	public void setServerURLs(String serverURLs) {
		this.serverURLs = serverURLs;
	}


	public List<KafkaProducerConfigProperty> getProducerProperties() {
		return producerProperties;
	}


	public void setProducerProperties(List<KafkaProducerConfigProperty> producerProperties) {
		this.producerProperties = producerProperties;
	}

}
