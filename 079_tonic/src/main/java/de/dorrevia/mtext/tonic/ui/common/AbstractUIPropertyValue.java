/*
 * UIPropertyValue base whose small icon defaults to null.
 */
package de.dorrevia.mtext.tonic.ui.common;

public abstract class AbstractUIPropertyValue implements UIPropertyValue
{
	@Override
	public String getPropertySmallIcon()
	{
		return null;
	}
}
