/*
 * Fixed set of three attribute origins, each pairing an int code with an English label that
 * toString returns; the private constructor keeps USERDEF, ROLEDEF and GENERATED the only
 * instances.
 */
package de.dorrevia.mtext.workbench.muser;

/**
 * Represent the Origin of an Attribute of an MUser
 */
public class MUserAttributeOrigin {

	private final int attributeOrigin;
	private final String displayName;

	public static final int ATT_USERDEF = 0;
	public static final int ATT_ROLEDEF = 1;
	public static final int ATT_GENERATED = 2;

	private MUserAttributeOrigin(final int attributeOrigin, final String displayName) {
		this.attributeOrigin = attributeOrigin;
		this.displayName = displayName;
	}

	/**
	 * Returns one of the ATT_ codes, matching the constant passed to the constructor.
	 */
	public int getValue() {
		return this.attributeOrigin;
	}

	/**
	 * The int constants above are declared first, so they are set before these instances are
	 * built.
	 */
	public static final MUserAttributeOrigin USERDEF = new MUserAttributeOrigin(ATT_USERDEF, "user defined");
	public static final MUserAttributeOrigin ROLEDEF = new MUserAttributeOrigin(ATT_ROLEDEF, "role defined");
	public static final MUserAttributeOrigin GENERATED = new MUserAttributeOrigin(ATT_GENERATED, "generated");


	@Override
	public String toString() {
		return this.displayName;
	}
	
}  // MUserAttributeOrigin
