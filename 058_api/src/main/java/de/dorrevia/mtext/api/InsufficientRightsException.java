package de.dorrevia.mtext.api;

/**
 * Ein Dokument kann mit gegebenen Rechten des Anwenders nicht bearbeitet
 * werden.
 * 
 */
public final class InsufficientRightsException extends DocumentException {
	/**
	 * Keep this value fixed so that serialized instances stay compatible.
	 */
	private static final long serialVersionUID = 5968465372137886607L;

	private final boolean mSystemDocument;

	private final AccessPermission mAccessPermission;

	/**
	 * Chains to document null, systemDocument false and accessPermission null.
	 */
	public InsufficientRightsException(String message) {
		this(message, null, false);
	}

	/**
	 * This Exception is thrown when the current user tries invalid accesses on
	 * the given document.
	 * 
	 * @param document
	 *            May be null for invalid accesses that are independent of a
	 *            Document.
	 */
	public InsufficientRightsException(String message, Document document) {
		this(message, document, false);
	}

	/**
	 * accessPermission stays null here, so getAccessPermission may return null.
	 */
	public InsufficientRightsException(String message, Document document, boolean systemDocument) {
		this(message, document, systemDocument, null);
	}

	/**
	 * @param accessPermission
	 *            The kind of access rights that were needed to access the
	 *            document.
	 */
	public InsufficientRightsException(String message, Document document, boolean systemDocument,
			AccessPermission accessPermission) {
		// All constructors end here, so both fields are always set once.
		super(message, document);
		mSystemDocument = systemDocument;
		mAccessPermission = accessPermission;
	}

	public final boolean isSystemDocument() {
		return mSystemDocument;
	}

	public final AccessPermission getAccessPermission() {
		return mAccessPermission;
	}
}
