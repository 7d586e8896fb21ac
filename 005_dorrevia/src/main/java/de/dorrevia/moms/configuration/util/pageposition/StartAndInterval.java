/*
 * Holds a start page and an interval as a serializable Node. Both are plain ints, filled by the
 * setters or by the two-argument constructor with no range check, so zero or negative values are
 * kept as given.
 */
package de.dorrevia.moms.configuration.util.pageposition;

import de.dorrevia.moms.configuration.model.Node;
import java.io.Serializable;

/**
 * A start page and the interval of pages after it.
 */
public class StartAndInterval extends Node implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int start;

	private int interval;

	public int getStart()
	{
		return start;
	}

	public void setStart( int start )
	{
		this.start = start;
	}

	public int getInterval()
	{
		return interval;
	}

	public void setInterval( int interval )
	{
		this.interval = interval;
	}

	public StartAndInterval()
	{
	}

	public StartAndInterval( int start, int interval )
	{
		this.start = start;
		this.interval = interval;
	}
}
