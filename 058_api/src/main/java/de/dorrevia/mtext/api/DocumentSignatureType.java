package de.dorrevia.mtext.api;

/**
 * Signature type provided when a document is signed.
 *
 * @serial exclude
 */
public final class DocumentSignatureType
{
	private final int documentSignatureType;
	
	private final String displayName;

	/**
	 * Private, so only the three constants below exist; equality still goes by the numeric value.
	 */
	private DocumentSignatureType(int documentSignatureType, String displayName)
	{
		this.documentSignatureType = documentSignatureType;
		this.displayName = displayName;
	}
	
	/**
	 * Gets the value which represents this document signature type.
	 */
	public int getValue()
	{
		return this.documentSignatureType;
	}

	/**
	 * Gets the display name of the document signature type.
	 */
	public String getName()
	{
		return this.displayName;
	}

	public int hashCode()
	{
		// Uses the numeric value alone, matching equals; the display name plays no part.
		return this.documentSignatureType;
	}

	public boolean equals(Object object)
	{
		return object != null && (object instanceof DocumentSignatureType)
			&& ((DocumentSignatureType) object).documentSignatureType == this.documentSignatureType;
	}

	public String toString()
	{
		return super.toString() + "( Document signature type: "
			+ this.displayName + "(" + this.documentSignatureType + ") )";
	}

	// Constants which represent document signature types
	
	public static final DocumentSignatureType RIGHT =
			new DocumentSignatureType(DocumentSignatureType.SIGNATURE_TYPE_RIGHT, "Right signature");

	public static final DocumentSignatureType LEFT =
      new DocumentSignatureType(DocumentSignatureType.SIGNATURE_TYPE_LEFT, "Left signature");

	public static final DocumentSignatureType ACCEPTED =
      new DocumentSignatureType(DocumentSignatureType.SIGNATURE_TYPE_ACCEPTED, "Signed as accepted");
	
	/**
	 * These are compile-time constants, so the instances above already see their values although
	 * declared later.
	 */
	private final static int SIGNATURE_TYPE_RIGHT = 1;
	
	private final static int SIGNATURE_TYPE_LEFT = 2;
	
	private final static int SIGNATURE_TYPE_ACCEPTED = 3;	
}
