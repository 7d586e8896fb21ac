package de.dorrevia.mtext.tonic.dom.style.proptypes;

/**
 * Represents css style font family definition with a set of typeface family names or a generic family name.
 */
public class FontFamily implements FontAttribute {

	/**
	 * A null family is allowed and equals only another null family.
	 */
	private final String mFamily;

	public FontFamily(String family) {
		mFamily = family;
	}

	public String getFamily() {
		return mFamily;
	}

	@Override
	public String toString() {
		// Returns null, not the string "null", when no family is set.
		return getFamily();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mFamily == null) ? 0 : mFamily.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FontFamily other = (FontFamily) obj;
		if (mFamily == null) {
			if (other.mFamily != null)
				return false;
		}
		else if (!mFamily.equals(other.mFamily))
			return false;
		return true;
	}
}
