/*
 * Holds the settings of an SQL extension as a serializable bean: the SQL text, a data source name
 * and an int event value, plus three lists. The lists are final and start empty, so their getters
 * never return null. They have no setters, so callers fill them in place.
 */
package de.dorrevia.moms.configuration.extension.sqlextension;

import java.util.List;
import de.dorrevia.moms.configuration.extension.api.dynval.Parameter;
import java.util.ArrayList;
import java.io.Serializable;

/**
 * Configuration of an SQL extension: the SQL it runs, its data source, and its bind and result parameters.
 */
public class SqlExtensionConfiguration implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String sql;

	private String dataSourceName;

	/**
	 * A plain int, so it is 0 until it is set.
	 */
	private int eventToCall;

	public String getSql()
	{
		return sql;
	}

	public void setSql( String sql )
	{
		this.sql = sql;
	}

	public String getDataSourceName()
	{
		return dataSourceName;
	}

	public void setDataSourceName( String dataSourceName )
	{
		this.dataSourceName = dataSourceName;
	}

	public int getEventToCall()
	{
		return eventToCall;
	}

	public void setEventToCall( int eventToCall )
	{
		this.eventToCall = eventToCall;
	}

	/**
	 * The getter hands out this same list, so whatever a caller adds or removes changes the
	 * configuration itself.
	 */
	private final List<Parameter> bindParameters = new ArrayList<Parameter>();

	private final List<Parameter> resultParameters = new ArrayList<Parameter>();

	private final List<String> momsParameterNames = new ArrayList<String>();

	public List<Parameter> getBindParameters()
	{
		return bindParameters;
	}

	public List<Parameter> getResultParameters()
	{
		return resultParameters;
	}

	public List<String> getMomsParameterNames()
	{
		return momsParameterNames;
	}
}
