package de.dorrevia.mtext.tonic.resource;

/**
 * Utility methods to decode URI components in GWT.
 */
public class DecodeUtil {

	/**
	 * decodeURIComponent rethrows a malformed-sequence failure as a plain JS Error that carries
	 * only the original message.
	 */
	private DecodeUtil() {
		// no instances
	}

	/** 
	 * GWT mode decodeURIComponent provided by native JS
	 * 
	 * @return decoded URI component
	 */
	public static native String decodeURIComponent(String encodedURIComponent) /*-{
		try {
			return decodeURIComponent(encodedURIComponent);
		} catch (error) {
			throw new Error(error.message);
		}
	}-*/;
}
