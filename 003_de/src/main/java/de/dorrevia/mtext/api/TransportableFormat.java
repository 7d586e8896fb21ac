package de.dorrevia.mtext.api;

import java.io.InputStream;

/**
 * Transportable format that allows to get the content in form of a stream or in
 * encoded format.<br>
 * This interface is used to be incorporated into the composition interfaces of
 * Server and Client API for viewing a document copy.
 */
public interface TransportableFormat {
    
    // /////////////////////////////////////////////////////////////////////
    // TRANSPORTABLE FORMAT SELECTION INTERFACE.
    // /////////////////////////////////////////////////////////////////////
    /**
     * Type-safe enum to distinguish various transportable encodings. The enum does
     * not allow for revision based comparison. The IDs being transferred may be
     * inconclusive, in case another revision of MText is in the device chain.<br>
     * <br>
     * Customer code must handle encodings it does not know by the generic
     * value <code>UNKNOWN</code>.
     */
    public static final class TransportableEncoding {

        // ~ Static fields/initializers
        private static final int ID_UNKNOWN = 0;

        /**
         * Ident values are what equals and hashCode compare. Changing them changes equality
         * between instances.
         */
        private static final int ID_BASE64 = 1;

        // ~ Instance fields
        // ////////////////////////////////////////////////
        private final String mName;

        /**
         * This is the short token form, which getBySignature maps back to an instance.
         */
        private final String mSignature;

        private final int mIdent;

        /**
         * Construct a transportable encoding in type-safe enum fashion.
         * 
         * @param ident The ID of the encoding to be used for equality
         *            comparison.
         * @param code The 'code' of the encoding, i.e. an abbreviation string
         *            for transmission as a token.
         * @param name The logical name of the encoding, as displayed to a user.
         */
        private TransportableEncoding(int ident, String code, String name) {
            mIdent = ident;
            mName = name;
            mSignature = code;
        }

        /**
         * Test for equality.
         * 
         * @param obj an object for comparison
         * @return true, if comparison is successful.
         */
        @Override
        public boolean equals(Object obj) {
            // Only the ident decides equality. Display name and signature are ignored, so two
            // encodings with the same ident are equal.
            if (obj != null && obj instanceof TransportableEncoding && ((TransportableEncoding) obj).mIdent == mIdent) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Provide hash code for the transportable encoding.
         * 
         * @return hash code for the transportable encoding instance
         */
        @Override
        public int hashCode() {
            // The ident is used directly, which keeps hash codes consistent with equals.
            return mIdent;
        }

        /**
         * Create a textual representation of the transportable encoding.
         * 
         * @return textual representation of the transportable encoding
         */
        @Override
        public String toString() {
            // Besides the display name, the ident is shown because it alone determines equality.
            return super.toString() + "( Transportable encoding: " + getDisplayName() + "(" + mIdent + ") )";
        }

        /**
         * Getter for the user-visible name of the transportable encoding.
         * 
         * @return user-visible name of the transportable encoding
         */
        public String getDisplayName() {
            return mName;
        }

        /**
         * Getter for the ID of the transportable encoding.
         * 
         * @return the ID of the transportable encoding
         */
        public int getIdent() {
            return mIdent;
        }

        /**
         * Getter for the signature of the transportable encoding.
         * 
         * @return the signature of the transportable encoding
         */
        public String getSignature() {
            return mSignature;
        }

        /**
         * String value signaling an 'unknown' encoding in a human-readable
         * fashion.
         */
        public static final TransportableEncoding UNKNOWN = new TransportableEncoding(ID_UNKNOWN, TransportableEncoding.CODE_UNKNOWN, "unknown");

        /**
         * This is a compile-time constant, so it is inlined into the UNKNOWN initializer above. If
         * it were computed at runtime, UNKNOWN would be built with a null code, because UNKNOWN is
         * initialized first.
         */
        private static final String CODE_UNKNOWN = "UNKN";

        /**
         * String value signaling a 'base64' transportable encoding in a
         * human-readable fashion.
         */
        public static final TransportableEncoding BASE64 = new TransportableEncoding(ID_BASE64, TransportableEncoding.CODE_BASE64, "base64");

        /**
         * Inlined into BASE64 for the same reason as CODE_UNKNOWN. Keep it a literal constant.
         */
        private static final String CODE_BASE64 = "BS64";

        // ~ Methods ////////////////////////////////////////////////

        /**
         * Getter for the transportable encoding of a particular ID.
         * 
         * @param ident The ID for which the encoding is needed.
         * @return The transportable encoding of the ID.
         */
        public static TransportableEncoding getById(int ident) {
            // Any ident other than ID_BASE64 gives UNKNOWN, including 0 and negative numbers. The
            // result is never null.
            TransportableEncoding result = UNKNOWN;
            switch (ident) {
            case ID_BASE64:
                result = BASE64;
                break;
            }
            return result;
        }

        /**
         * Getter for a transportable encoding with a particular encoding
         * signature.
         * 
         * @param signature The signature for which the transportable encoding is
         *            needed.
         * @return The transportable encoding for the signature.
         */
        public static TransportableEncoding getBySignature(String signature) {
            // A null or unrecognised signature gives UNKNOWN, never null. The match is case
            // sensitive, so "bs64" gives UNKNOWN.
            TransportableEncoding result = UNKNOWN;
            if (CODE_BASE64.equals(signature)) {
                result = BASE64;
            }
            return result;
        }

    }

    // ~ Methods ////////////////////////////////////////////////

    /**
     * Retrieve the data of this transportable format in the form of an
     * {@code InputStream}.<br>
     * <br>
     * Please ensure to close the stream when done with it.
     * 
     * @return the data as a stream.
     * 
     * @throws TransportableFormatNotAvailableException If a format is requested
     *             which is not available from MTextAPI.
     * @throws DocumentEditedException if further modifications to the pair of
     *             document source and format were performed. This context
     *             specific exception indicates, that previously retrieved
     *             copies have become out of date.
     * @throws DocumentClosedException if the document API to which this format
     *             belongs, has been
     *             closed in the meantime.
     * @throws MTextInstanceClosedException If the API instance
     *             belonging to this document is closed.
     */
    public InputStream getAsStream() throws TransportableFormatNotAvailableException, DocumentEditedException,
            DocumentClosedException, MTextInstanceClosedException;

    /**
     * Retrieve the data of this transportable format in an external binary
     * encoding.
     * 
     * @param encoding the encoding to be applied for visualization of
     *            non-character data.
     * @return the previously encoded data
     * 
     * @throws TransportableFormatNotAvailableException If a format is requested
     *             which is not available from MTextAPI.
     * @throws DocumentEditedException if further modifications to the pair of
     *             document source and format were performed. This context
     *             specific exception indicates, that previously retrieved
     *             copies have become out of date.
     * @throws DocumentClosedException if the document API to which this format
     *             belongs, has been
     *             closed in the meantime.
     * @throws MTextInstanceClosedException If the API instance
     *             belonging to this document is closed.
     */
    public String getAsEncodedString(TransportableEncoding encoding) throws TransportableFormatNotAvailableException,
            DocumentEditedException, DocumentClosedException, MTextInstanceClosedException;

}
