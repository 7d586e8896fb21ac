/*
 * Describes one web service field and cannot be changed after construction: all seven values are
 * set once in the constructor and only read back through getters. Each entry pairs a local side
 * (name, a ParameterType, a data type and a persistence flag) with the service side (element name,
 * namespace and data type).
 */
package de.dorrevia.moms.configuration.extension.wsextension;

import java.io.Serializable;

/**
 * Parameterbeschreibung für einen WebService (mögliches Request- oder Response Feld).
 */
public final class WsParameter implements Serializable
{
	private static final long serialVersionUID = 6033576763180882455L;
	
	public enum ParameterType
	{
		OMS, RUNTIME, RESOURCE
	}
	
	private final ParameterType parameterType;
	private final String name;
	private final String dataType;
	private final boolean storeResourcePersistent;
	private final String wsName;
	private final String wsNamespace;
	private final String wsDataType;

	/**
	 * The name comes before the parameter type here, unlike the field order. No argument is
	 * checked, so null values are stored and returned as given.
	 */
	public WsParameter( String name, ParameterType parameterType, String dataType, boolean storeResourcePersistent, 
			String wsName, String wsNamespace, String wsDataType )
	{
		this.parameterType = parameterType;
		this.name = name;
		this.dataType = dataType;
		this.storeResourcePersistent = storeResourcePersistent;
		this.wsName = wsName;
		this.wsNamespace = wsNamespace;
		this.wsDataType = wsDataType;
	}

	public ParameterType getParameterType()
	{
		return parameterType;
	}

	public String getName()
	{
		return name;
	}

	public String getDataType()
	{
		return dataType;
	}
	
	public boolean isStoreResourcePersistent()
	{
		return storeResourcePersistent;
	}

	public String getWsName()
	{
		return wsName;
	}

	public String getWsNamespace()
	{
		return wsNamespace;
	}

	public String getWsDataType()
	{
		return wsDataType;
	}
}
