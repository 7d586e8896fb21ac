package de.dorrevia.mtext.afpbox.layout;

/**
 * AFP rotation.
 * 
 */
public final class AFPRotation
{
	/**
	 * Raw value for undefined rotation.
	 */
	private static final int UNDEFINED = 65535;

	/**
	 * Radians per degree
	 */
	private static final double DEGREE_IN_RADIANS = Math.PI / 180.0;

	/**
	 * Radians per minute
	 */
	private static final double MINUTE_IN_RADIANS = DEGREE_IN_RADIANS / 60.0;

	/**
	 * Minutes per degree
	 */
	private static final int DEGREE_IN_MINUTES = 60;

	/**
	 * Minutes per revolution
	 */
	private static final int REVOLUTION_IN_MINUTES = DEGREE_IN_MINUTES * 360;

	/**
	 * Rotation 0.
	 */
	public static final AFPRotation ROTATION_0 = new AFPRotation(0);

	/**
	 * Rotation 90 degrees.
	 */
	public static final AFPRotation ROTATION_90 = new AFPRotation(90 * 128);

	/**
	 * Rotation 180 degrees.
	 */
	public static final AFPRotation ROTATION_180 = new AFPRotation(180 * 128);

	/**
	 * Rotation 270 degrees.
	 */
	public static final AFPRotation ROTATION_270 = new AFPRotation(270 * 128);

	/**
	 * Raw AFP value.
	 */
	private final int mRawValue;

	/**
	 * Private constructor
	 * 
	 * @param p_rawValue
	 */
	private AFPRotation(final int p_rawValue)
	{
		super();
		this.mRawValue = p_rawValue;
	}

	/**
	 * Converts the rotation value to radians.
	 * 
	 * @return
	 */
	public double toRadians()
	{
		int l_degrees = this.internalGetDegrees();
		int l_minutes = this.internalGetMinutes();
		return (DEGREE_IN_RADIANS * l_degrees) + (MINUTE_IN_RADIANS * l_minutes);
	}

	/**
	 * Converts the rotation value to a raw value.
	 * 
	 * @return raw rotation value as used within the AFP format
	 */
	public int toRaw()
	{
		return this.mRawValue;
	}

	@Override
	public String toString()
	{
		int l_degrees = this.internalGetDegrees();
		int l_minutes = this.internalGetMinutes();

		if (l_minutes != 0)
		{
			return String.format("%d°%02d'", l_degrees, l_minutes);
		}
		return String.format("%d°", l_degrees);
	}

	/**
	 * Returns the number of degrees.
	 * 
	 * @return number of degrees
	 */
	private int internalGetDegrees()
	{
		// The mask 65408 keeps bits 7 to 15, which hold the degrees. For example, 90 * 128 = 11520
		// gives 11520 >>> 7 = 90. Bits above 15 are ignored.
		return (this.mRawValue & 65408) >>> 7;
	}

	/**
	 * Returns the number of minutes.
	 * 
	 * @return number of minutes
	 */
	private int internalGetMinutes()
	{
		// The mask 126 keeps bits 1 to 6, which hold the minutes. Bit 0 is ignored. A raw value
		// can carry up to 63 minutes, but normalized values stay within 0 to 59.
		return (this.mRawValue & 126) >>> 1;
	}

	@Override
	public int hashCode()
	{
		// This is consistent with equals, which compares raw values. Raws that differ only in bit
		// 0 or above bit 15 decode alike but are not equal.
		return this.mRawValue + 31;
	}

	@Override
	public boolean equals(final Object p_obj)
	{
		if (this == p_obj)
		{
			return true;
		}
		if ((p_obj == null) || (this.getClass() != p_obj.getClass()))
		{
			return false;
		}
		AFPRotation l_other = (AFPRotation) p_obj;
		if (this.mRawValue == l_other.mRawValue)
		{
			return true;
		}
		return false;
	}

	/**
	 * Adds two rotations.
	 * 
	 * @param p_rotation1
	 * @param p_rotation2
	 * @return added rotations
	 */
	public static AFPRotation add(final AFPRotation p_rotation1, final AFPRotation p_rotation2)
	{
		// The sums may pass 59 minutes or 359 degrees. The conversion below carries and wraps
		// them, so 270° + 180° gives 90°.
		int l_degrees = p_rotation1.internalGetDegrees() + p_rotation2.internalGetDegrees();
		int l_minutes = p_rotation1.internalGetMinutes() + p_rotation2.internalGetMinutes();
		return new AFPRotation(internalDegreesAndMinutesToRaw(l_degrees, l_minutes));
	}

	/**
	 * Subtracts two rotations.
	 * 
	 * @param p_rotation1
	 * @param p_rotation2
	 * @return subtracted rotations
	 */
	public static AFPRotation subtract(final AFPRotation p_rotation1, final AFPRotation p_rotation2)
	{
		// A negative difference wraps into one revolution, so 0° − 90° gives 270°.
		int l_degrees = p_rotation1.internalGetDegrees() - p_rotation2.internalGetDegrees();
		int l_minutes = p_rotation1.internalGetMinutes() - p_rotation2.internalGetMinutes();
		return new AFPRotation(internalDegreesAndMinutesToRaw(l_degrees, l_minutes));
	}

	/**
	 * Converts radians to an {@link AFPRotation} instance.
	 * 
	 * @param p_radians
	 * @return corresponding rotation
	 */
	public static AFPRotation fromRadians(final double p_radians)
	{
		// convert to minutes; normalization to one revolution happens on conversion to raw
		int l_minutes = (int) Math.round(p_radians / MINUTE_IN_RADIANS);
		return new AFPRotation(internalDegreesAndMinutesToRaw(0, l_minutes));
	}

	/**
	 * Converts degrees to an {@link AFPRotation} instance.
	 * 
	 * @param p_degrees
	 * @return corresponding rotation
	 */
	public static AFPRotation fromDegrees(final int p_degrees)
	{
		return new AFPRotation(internalDegreesAndMinutesToRaw(p_degrees, 0));
	}

	/**
	 * Returns the AFP rotation value for the given raw value. The value {@link #UNDEFINED} evaluates to {@code null}.
	 * 
	 * @param p_raw
	 * @return
	 */
	public static AFPRotation fromRaw(final int p_raw)
	{
		// Only 65535, which has all 16 bits set, maps to null. Every other raw value is kept as
		// given without a range check.
		if (p_raw != UNDEFINED)
		{
			return new AFPRotation(p_raw);
		}
		return null;
	}

	/**
	 * Converts the argument to its raw values. {@code null} evaluates to {@link #UNDEFINED}.
	 * 
	 * @param p_rotation
	 * @return
	 */
	public static int toRaw(final AFPRotation p_rotation)
	{
		if (p_rotation != null)
		{
			return p_rotation.toRaw();
		}
		return UNDEFINED;
	}

	/**
	 * Converts a degrees and minutes to a raw rotation value.
	 * 
	 * @param p_degrees
	 * @param p_minutes
	 * @return rotation value as defined in AFP specification
	 */
	private static int internalDegreesAndMinutesToRaw(final int p_degrees, final int p_minutes)
	{
		int l_minutes = p_minutes + (p_degrees * 60);

		// Floor division keeps the result within 0 to 21599 even for negative input, where Java's
		// % would keep the sign. For example, −60 minutes becomes 21540, which is 359°00'.
		int l_minutesNormalized = (int) (l_minutes - (Math.floor(l_minutes / (double) REVOLUTION_IN_MINUTES) * REVOLUTION_IN_MINUTES));
		int l_degrees = l_minutesNormalized / DEGREE_IN_MINUTES;
		l_minutes = l_minutesNormalized % DEGREE_IN_MINUTES;
		// For example, 45°30' gives (45 << 7) + (30 << 1) = 5760 + 60 = 5820. Bit 0 always stays
		// 0.
		return (l_degrees << 7) + (l_minutes << 1);
	}
}
