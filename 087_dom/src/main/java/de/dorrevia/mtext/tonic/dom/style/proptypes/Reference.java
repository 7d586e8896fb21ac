package de.dorrevia.mtext.tonic.dom.style.proptypes;

/**
 * Wraps a URI String that points to an element of type <tt>T</tt>.
 * 
 * @param <T>
 *        The type to which an instance of this class should refer to.
 */
public class Reference<T> {

	/**
	 * Stored exactly as given. It is not parsed or checked here and may be null.
	 */
	private final String mURI;

	public Reference(String uRI) {
		this.mURI = uRI;
	}

	public String getURI() {
		return mURI;
	}

}
