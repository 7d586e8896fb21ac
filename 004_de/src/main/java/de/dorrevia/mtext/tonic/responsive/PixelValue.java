package de.dorrevia.mtext.tonic.responsive;

/**
 * A width or gap of a responsive layout, given in pixels. The text form is the CSS length, for
 * example "600.0px".
 */
public class PixelValue {

	private final double mValue;

	public PixelValue(double value) {
		mValue = value;
	}

	public double getValue() {
		return mValue;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(mValue);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		return Double.compare(mValue, ((PixelValue) obj).mValue) == 0;
	}

	@Override
	public String toString() {
		return String.valueOf(mValue) + "px";
	}
}
