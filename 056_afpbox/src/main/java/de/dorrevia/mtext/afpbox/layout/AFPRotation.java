/*
 * Holds an angle as a packed raw value, with whole degrees in bits 7 to 15 and minutes in bits 1
 * to 6; the raw value 0xFFFF is reserved to mean undefined and maps to null. Conversions and
 * arithmetic unpack degrees and minutes, combine them, and repack them through
 * internalDegreesAndMinutesToRaw, which wraps the result into one turn.
 */
package de.dorrevia.mtext.afpbox.layout;

public final class AFPRotation {
	private static final int UNDEFINED = 0xFFFF;

	private static final double DEGREE_IN_RADIANS = Math.PI / 180;
	private static final double MINUTE_IN_RADIANS = 0.0002908882086657216;

	private static final int DEGREE_IN_MINUTES = 60;
	private static final int REVOLUTION_IN_MINUTES = 360 * DEGREE_IN_MINUTES;

	public static final AFPRotation ROTATION_0 = new AFPRotation(0);
	public static final AFPRotation ROTATION_90 = new AFPRotation(90 << 7);
	public static final AFPRotation ROTATION_180 = new AFPRotation(180 << 7);
	public static final AFPRotation ROTATION_270 = new AFPRotation((270 << 7));

	private final int mRawValue;

	private AFPRotation(int rawValue) {
		mRawValue = rawValue;
	}

	public double toRadians() {
		int degrees = internalGetDegrees();
		int minutes = internalGetMinutes();

		return degrees * DEGREE_IN_RADIANS + minutes * MINUTE_IN_RADIANS;
	}

	public int toRaw() {
		return mRawValue;
	}

	@Override
	public String toString() {
		int degrees = internalGetDegrees();
		int minutes = internalGetMinutes();

		if (minutes != 0) {
			return String.format("%d°%02d'", degrees, minutes);
		} else {
			return String.format("%d°", degrees);
		}
	}

	private int internalGetDegrees() {
		// Bits 7 to 15 give a value from 0 to 511; bit 0 is read by neither getter.
		return (mRawValue & 0xFF80) >>> 7;
	}

	private int internalGetMinutes() {
		return (mRawValue & 0x007E) >>> 1;
	}

	@Override
	public int hashCode() {
		return mRawValue + 31;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		AFPRotation other = (AFPRotation) obj;
		return mRawValue == other.mRawValue;
	}

	public static AFPRotation add(AFPRotation a, AFPRotation b) {
		int degrees = a.internalGetDegrees() + b.internalGetDegrees();
		int minutes = a.internalGetMinutes() + b.internalGetMinutes();
		// Minutes may exceed 59 or go negative here; repacking carries them into degrees, so 0°40'
		// plus 0°30' gives 1°10'.
		return new AFPRotation(internalDegreesAndMinutesToRaw(degrees, minutes));
	}

	public static AFPRotation subtract(AFPRotation a, AFPRotation b) {
		int degrees = a.internalGetDegrees() - b.internalGetDegrees();
		int minutes = a.internalGetMinutes() - b.internalGetMinutes();
		return new AFPRotation(internalDegreesAndMinutesToRaw(degrees, minutes));
	}

	public static AFPRotation fromRadians(double radians) {
		// Converts the whole angle into minutes and lets repacking split it: pi/2 rounds to 5400
		// minutes, stored as 90 degrees, raw 11520.
		int minutes = (int)Math.round(radians / MINUTE_IN_RADIANS);
		return new AFPRotation(internalDegreesAndMinutesToRaw(0, minutes));
	}

	public static AFPRotation fromDegrees(int degrees) {
		return new AFPRotation(internalDegreesAndMinutesToRaw(degrees, 0));
	}

	public static AFPRotation fromRaw(int rawValue) {
		return rawValue != UNDEFINED ? new AFPRotation(rawValue) : null;
	}

	public static int toRaw(AFPRotation rotation) {
		return rotation != null ? rotation.toRaw() : UNDEFINED;
	}

	private static int internalDegreesAndMinutesToRaw(int degrees, int minutes) {
		int allInMinutes = minutes + degrees * DEGREE_IN_MINUTES;
		// Normalize into a single revolution
		allInMinutes -= Math.floor((double)allInMinutes / REVOLUTION_IN_MINUTES) * REVOLUTION_IN_MINUTES;

		degrees = allInMinutes / DEGREE_IN_MINUTES;
		minutes = allInMinutes % DEGREE_IN_MINUTES;

		return (degrees << 7) + (minutes << 1);
	}
}
