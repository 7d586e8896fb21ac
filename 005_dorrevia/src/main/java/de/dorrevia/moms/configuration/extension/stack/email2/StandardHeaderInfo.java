package de.dorrevia.moms.configuration.extension.stack.email2;

/**
 * Specialiazes the custom header info for standard headers, i.e. those provided with enumeration StandardHeaderType.
 *
 */
public class StandardHeaderInfo extends BaseHeaderInfo {

    private static final long serialVersionUID = 1L;

    public enum StandardHeaderType {
        FROM("From"),
        TO("To"),
        CC("Cc"),
        BCC("Bcc"),
        REPLY_TO("Reply-To"),
        SUBJECT("Subject"),
        MESSAGE_ID("Message-Id"),
        ENVELOPE_SENDER("Envelope-Sender");
        
        private final String headerName;
        private StandardHeaderType(String headerName) {
            this.headerName = headerName;
        }
        public String getHeaderName() {
            return this.headerName;
        }
        /**
         * Matching ignores case, so "reply-to" gives REPLY_TO. An unknown name or null throws
         * IllegalArgumentException.
         */
        public static StandardHeaderType getEnumType(String headerName) {
            for (StandardHeaderType t : StandardHeaderType.values()) {
                if (t.getHeaderName().equalsIgnoreCase(headerName)) {
                    return t;
                }
            }
            throw new IllegalArgumentException("Invalid StandardHeaderType value: " + headerName);
        }
    }
    
    StandardHeaderType type;
    
    /** 
     * Constructs a header info for a predifined standard header. The header name is taken from the
     * specified header type, parameter name and type are left unset.
     * 
     * @param type the standard header type
     */
    public StandardHeaderInfo(StandardHeaderType type) {
        this(type, null, null);
    }
        
    public StandardHeaderInfo(StandardHeaderType type, String parameterName, ParameterInfo.EmailParameterType parameterType) {
        // type must be non-null, since its header name is read before the field is set.
        super(type.getHeaderName(), parameterName, parameterType);
        this.type = type;
    }
    
    public void setType(StandardHeaderType type) {
        this.type = type;
        // A null type leaves the previous header name unchanged. The inherited setHeaderName can
        // also make the name differ from type.
        if (type != null) {
            super.headerName = type.getHeaderName();
        }
    }

    /**
     * Returns the standard header type.
     * @return the standard header type
     */
    public StandardHeaderType getType() {
        return type;
    }
    
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("StandardHeaderInfo[");
        sb.append("type: ").append(type);
        sb.append(", [").append(super.toString());
        sb.append("]");
        return sb.toString();
    }
}
