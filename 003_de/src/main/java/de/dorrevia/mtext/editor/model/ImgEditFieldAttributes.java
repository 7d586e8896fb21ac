package de.dorrevia.mtext.editor.model;

/**
 * Immutable value wrapper for the edit field attributes.
 */
public class ImgEditFieldAttributes implements Cloneable {
	/**
	 * The internal attributes.
	 */
	private final int mValue;
	
	/**
	 * Constant for the bit representing the read-only flag: {@value #READ_ONLY_MASK}.
	 */
	public final static int READ_ONLY_MASK = 0x00000001;
	/**
	 * Constant for the bit representing the password flag: {@value #PASSWORD_MASK}.
	 */
	public final static int PASSWORD_MASK = 0x00000002;
	/**
	 * Constant for the bit representing the numeric flag: {@value #NUMERIC_MASK}.
	 */
	public final static int NUMERIC_MASK = 0x00000004;
	/**
	 * Constant for the bit representing the modified flag: {@value #MODIFIED_MASK}.
	 */
	public final static int MODIFIED_MASK = 0x00000008;
	/**
	 * Constant for the bit representing the invisible flag: {@value #INVISIBLE_MASK}.
	 */
	public final static int INVISIBLE_MASK = 0x00000010;
	/**
	 * Constant for the bit representing the output format flag: {@value #OUTPUT_FORMAT_MASK}.
	 */
	public final static int OUTPUT_FORMAT_MASK = 0x00000020;

	/**
	 * Construct a default attribute instance without any properties.
	 */
	public ImgEditFieldAttributes() {
		// All flags are cleared; toMTextString gives "A7".
		this.mValue = 0;
	}

	/**
	 * Construct the attribute instance from an internal integer value.
	 * @param pAttributeInteger the combined integer value of attributes.
	 */
	public ImgEditFieldAttributes(int pAttributeInteger) {
		// Stored unchanged. Bits outside the six masks are kept, returned by getAttributes, and
		// count for equals and hashCode.
		this.mValue = pAttributeInteger;
	}

	/**
	 * Construct an attribute instance from a list of booleans.
	 * @param pReadOnly a flag indicating a read-only field ({@value #READ_ONLY_MASK})
	 * @param pPassword a flag indicating a password field ({@value #PASSWORD_MASK})
	 * @param pNumeric a flag indicating a numeric field ({@value #NUMERIC_MASK})
	 * @param pModified a flag indicating a modified field ({@value #MODIFIED_MASK})
	 * @param pInvisible a flag indicating an invisible field ({@value #INVISIBLE_MASK})
	 * @param pOutputFormat a flag indicating a output formatted field ({@value #OUTPUT_FORMAT_MASK})
	 */
	public ImgEditFieldAttributes(boolean pReadOnly, boolean pPassword, boolean pNumeric, boolean pModified, boolean pInvisible, boolean pOutputFormat) {
		// Example: read-only and numeric give 0x01 | 0x04 = 0x05.
		int value = 0;
		if(pReadOnly) {
			value |= READ_ONLY_MASK;
		}
		if(pPassword) {
			value |= PASSWORD_MASK;
		}
		if(pNumeric) {
			value |= NUMERIC_MASK;
		}
		if(pModified) {
			value |= MODIFIED_MASK;
		}
		if(pInvisible) {
			value |= INVISIBLE_MASK;
		}
		if(pOutputFormat) {
			value |= OUTPUT_FORMAT_MASK;
		}
		this.mValue = value;
	}
	
	/**
	 * Helper method for the bit value of the attributes.
	 * @param pMask the mask of the bit to be checked
	 * @return true when the bit is set in the internal attribute flags
	 */
	private boolean isSet(int pMask) {
		// Nonzero only when the masked bit is set in mValue.
		if((this.mValue & pMask) > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @return If this edit field is read-only.
	 */
	public boolean isReadOnly() {
		return this.isSet(READ_ONLY_MASK);
	}

	/**
	 * @return If this edit field is used with password.
	 */
	public boolean isPassword() {
		return this.isSet(PASSWORD_MASK);
	}

	/**
	 * @return If only numeric values are allowed for this edit field.
	 */
	public boolean isNumeric() {
		return this.isSet(NUMERIC_MASK);
	}

	/**
	 * @return If this edit field was modified.
	 */
	public boolean isModified() {
		return this.isSet(MODIFIED_MASK);
	}

	/**
	 * @return If this edit field is invisible.
	 */
	public boolean isInvisible() {
		return this.isSet(INVISIBLE_MASK);
	}

	/**
	 * @return If this edit field has the output format flag.
	 */
	public boolean isOutputFormat() {
		return this.isSet(OUTPUT_FORMAT_MASK);
	}
	
	/**
	 * Returns only a shallow copy of this instance. This copy is immutable like the original instance!
	 */
	@Override
	public Object clone() {
		// The class implements Cloneable, so super.clone does not throw here. The copy holds its
		// own int.
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// shouldn't occur
			return null;
		}
	}
	
	/**
	 * @return the MTEXT conform string describing the edit field character type
	 *         (N = numeric, A = alpha) followed by the edit field properties
	 */
	public String toMTextString() {
		StringBuffer result = new StringBuffer();

		// The letter order is fixed: N or A, then C, M, D, then P. Example: numeric, read-only and
		// output format give "NPO7".
		if(this.isNumeric()) {
			result.append("N");
		} else {
			result.append("A");
		}
		if(this.isInvisible()) {
			result.append("C");
		}
		if(this.isModified()) {
			result.append("M");
		}
		if(this.isPassword()) {
			result.append("D");
		}

		if(this.isReadOnly()) {
			result.append("P");
			// O is written only together with P. Output format without read-only adds nothing, so
			// 0x20 alone yields "A7".
			if(this.isOutputFormat()) {
				result.append("O");
			}
		}

		result.append("7");

		return result.toString();
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Example: mValue 5 gives 31 + 5 = 36.
		result = prime * result + this.mValue;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj) {
			return true;
		}
		if(obj == null) {
			return false;
		}
		// Compares classes instead of using instanceof, so an instance of a subclass never equals
		// one of this class.
		if(this.getClass() != obj.getClass()) {
			return false;
		}
		final ImgEditFieldAttributes other = (ImgEditFieldAttributes) obj;
		if(this.mValue != other.mValue) {
			return false;
		}
		return true;
	}

	/**
	 * @return the internal value containing the combined edit field attributes
	 */
	public int getAttributes() {
		return this.mValue;
	}
}
