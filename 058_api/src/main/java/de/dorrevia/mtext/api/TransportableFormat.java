package de.dorrevia.mtext.api;

import java.io.InputStream;

/**
 * Interface for any implementation of transportable document formats
 *
 */
public interface TransportableFormat {
	
	/**
	 * Get the complete document format data as stream. The stream can be read to 
     * transfer the data to other locations. Only documents that are in state
     * "printable" can be returned in transportable format. That means all edits
     * to the document need to be finished before retrieving. 
	 * @return the InputStream with the data or <code>null</code>, if the transportable format is unavailable (can not be serialized)
	 * @throws MTextInstanceClosedException when the instance was already closed, before get() was called
	 * @throws DocumentClosedException when the document is not open anymore (previously closed)
	 * @throws DocumentEditedException when the stream is called and there is still valid edit data for that document
	 * @throws TransportableFormatNotAvailableException when the transportable format is not available
	 */
	InputStream getAsStream() throws TransportableFormatNotAvailableException, DocumentEditedException, DocumentClosedException, MTextInstanceClosedException;
	
	/**
	 * Returns the transportable format data as String. The String is Base64 encoded
	 * and can be used for further distribution, without worrying about character corruption.
	 * 
	 * @param encoding to convert the data to a string
	 * @return a Base64 encoded String or <code>null</code>, if the transportable format is unavailable (can not be serialized). 
	 * @throws MTextInstanceClosedException when the instance was already closed, before get() was called
	 * @throws DocumentClosedException when the document is not open anymore (previously closed)
	 * @throws DocumentEditedException when the stream is called and there is still valid edit data for that document
	 * @throws TransportableFormatNotAvailableException when the transportable format is not available
	 */
	String getAsEncodedString(TransportableEncoding encoding) throws TransportableFormatNotAvailableException, DocumentEditedException, DocumentClosedException, MTextInstanceClosedException;

	/**
	 * Supported encoding schemes for getAsEncodedString() of a TransportableFormat.
	 */
	public final static class TransportableEncoding {
		
		/**
		 * All three fields are set once in the constructor, so instances never change.
		 */
		private final String mName;
		private final String mSignature;
		private final int mIdent;
		
		/**
		 * Private, so UNKNOWN and BASE64 are the only instances; their idents 0 and 1 must stay
		 * distinct because equality uses them.
		 */
		private TransportableEncoding (int ident, String signature, String displayName) {
			this.mIdent		= ident;
			this.mName		= displayName;
			this.mSignature = signature;
		}

		@Override
		public boolean equals (Object obj) {
			// Equality depends on the ident alone; display name and signature are ignored.
			return obj != null && obj instanceof TransportableEncoding && ((TransportableEncoding) obj).mIdent == mIdent;
		}
		
		@Override
		public int hashCode () {
			// Returning the ident keeps hashCode consistent with equals.
			return mIdent;
		}	
		
		@Override
		public String toString () {
			// Example: BASE64 renders as the Object identity followed by "( Transportable
			// encoding: base64(1) )".
			return super.toString() + "( Transportable encoding: "+ getDisplayName() + "(" + mIdent +") )";
		}
		
		public String getDisplayName () {
			return mName;
		}
		
		public int getIdent () {
			return mIdent;
		}

		public String getSignature() {
			return mSignature;
		}

		/** Signature of {@link #UNKNOWN} */
		private static final String CODE_UNKNOWN = "UNKN";

		/**
		 * TransportableEncoding used only as fail-safe initialization value and for
		 * return value of {@link TransportableEncoding#getById(int)} in case of
		 * parameter unknown ID.
		 */
		public static final TransportableEncoding UNKNOWN = new TransportableEncoding(0, CODE_UNKNOWN, "unknown");

		/** Signature of {@link #BASE64} */
		private static final String CODE_BASE64 = "BS64";

		/** Base64 Encoding for MFD and MTS documents*/
		public static final TransportableEncoding BASE64		= new TransportableEncoding(1, CODE_BASE64 , "base64");
		
		/**
		 * Reconstruct TransportableEncoding instance by stored ID
		 * 
		 * @param id ID of the document
		 * @return TransportableEncoding instance with the given ID if existing, {@code UNKNOWN} otherwise
		 */
		public static TransportableEncoding getById(int id) {
			
			TransportableEncoding result;
			
			// Only ident 1 is mapped; 0 and every other value, negative ones included, fall back
			// to UNKNOWN instead of failing.
			switch (id) {
				case 1: result = BASE64; break;
				default: result = UNKNOWN;
			}
			
			return result;
		}
		
		/**
		 * Reconstruct TransportableEncoding instance by encoding signature (which is stored at the beginning of the MFD files)
		 * 
		 * @param encSignature Encoding signature which was stored at the beginning of MFD files
		 * @return TransportableEncoding instance with the given encoding signature if existing, {@code UNKNOWN} otherwise
		 */
		public static TransportableEncoding getBySignature(String encSignature) {
			
			TransportableEncoding result;
			
			// Calling equals on the constant makes a null signature yield UNKNOWN; the match is
			// case-sensitive.
			if (CODE_BASE64.equals(encSignature)) {
				result = BASE64;
			} else {
				result = UNKNOWN;
			}
			
			return result;
		}
	}
}
