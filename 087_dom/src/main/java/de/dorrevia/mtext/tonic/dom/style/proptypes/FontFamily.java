/*
 * Holds a font family name as a font attribute. Equality and hash code follow the name, and a null
 * name equals only another null name.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

public class FontFamily implements FontAttribute {
    
    private final String mFamily;

    public FontFamily(String family) {
    	mFamily = family;
    }
    
    public String getFamily() {
		return mFamily;
	}

	@Override
    public String toString() {
		// Returns the name itself, which is null when the family was built with null.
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
		} else if (!mFamily.equals(other.mFamily))
			return false;
		return true;
	}
}
