/*
 * Holds one name and value pair of a Kafka producer configuration as a serializable configuration
 * node; both are strings and stay null until set.
 */
package de.dorrevia.moms.configuration.model;

import java.io.Serializable;

/**
 * One property of a Kafka producer configuration.
 */
public class KafkaProducerConfigProperty extends Node implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String name;

	private String value;

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue( String value )
	{
		this.value = value;
	}
}
