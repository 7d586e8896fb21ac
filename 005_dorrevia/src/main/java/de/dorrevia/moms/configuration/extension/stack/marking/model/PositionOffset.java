/*
 * An x/y offset node for marking positions. Both ints start at 0, so an offset that is never set
 * moves nothing.
 */
package de.dorrevia.moms.configuration.extension.stack.marking.model;

import de.dorrevia.moms.configuration.model.Node;
import java.io.Serializable;

/**
 * An offset by which the marking positions are moved.
 */
public class PositionOffset extends Node implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int x;

	private int y;

	public int getX()
	{
		return x;
	}

	public void setX( int x )
	{
		this.x = x;
	}

	public int getY()
	{
		return y;
	}

	public void setY( int y )
	{
		this.y = y;
	}
}
