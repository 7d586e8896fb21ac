/*
 * Lists rotations of 0, 90, 180 and 270 degrees and maps an integer angle back to its constant.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import java.util.HashMap;
import java.util.Map;

public enum Rotation
{
	NONE(0),
	CCW_90(90),
	CCW_180(180),
	CCW_270(270); 

	public static final Rotation DEFAULT = NONE;
	
	private final int mAngle;
	private static Map<Integer, Rotation> BY_ANGLE = new HashMap<Integer, Rotation>(); 
	static
	{
		for (Rotation rotation : Rotation.values())
		{
			BY_ANGLE.put(rotation.mAngle, rotation);
		}
	}
	
	private Rotation(int angle)
	{
		this.mAngle = angle;
	}
	
	public int getAngle()
	{
		return this.mAngle;
	}

	@Override
	public String toString()
	{
		return Integer.toString(this.mAngle);
	}
	
	/**
	 * Only exact matches succeed: 45, -90, 360 or null return null.
	 */
	public static Rotation fromAngle(Integer angle)
	{
		return BY_ANGLE.get(angle);
	}
}
