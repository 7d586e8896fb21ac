package de.dorrevia.mtext.api;

/**
 * An exception to be thrown when the transportable format of a document is not available
 * for some reason. The reason is given in the message text of the exception
 * 
 *
 */
public final class TransportableFormatNotAvailableException extends DocumentRuntimeException {
	/**
	 * Changing this value makes previously serialized instances of this exception unreadable.
	 */
	private static final long serialVersionUID = 8909901304929520388L;
	
	/**
	 * Package-private; stored as given and exposed only through the package-private getter.
	 */
	TransportableFormat mTransportable;
	
	public TransportableFormatNotAvailableException(String message, Document doc, TransportableFormat trafo) {
		super (message, doc);
		mTransportable = trafo;
	}

	public TransportableFormatNotAvailableException(String message, Document doc, TransportableFormat trafo, Throwable cause) {
		super (message, doc, cause);
		mTransportable = trafo;
	}
	
	TransportableFormat getTransportableFormat () {
		return mTransportable;
	}
}
