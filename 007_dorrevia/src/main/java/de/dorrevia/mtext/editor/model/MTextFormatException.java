/*
 * Unchecked exception for formatting errors. It carries an error-type ident, an English message,
 * an optional localized message and an optional stack of document locations. Constructors either
 * take explicit texts or build both texts from the ident's name and arguments through Localizator.
 * Package code may attach the location stack after construction. All source-line accessors read
 * its first entry and return empty or -1 values when no stack is present.
 */
package de.dorrevia.mtext.editor.model;

public class MTextFormatException extends RuntimeException {
    
    private static final long serialVersionUID = -4010002345588069240L;
    private final MTextFormattingErrorType mIdent;
    /**
     * Not final: it can be replaced later through setLocalizedMessage.
     */
    private String mLocalizedMessage;
    /**
     * Index 0 is treated as the error location; toString prints every entry.
     */
    private ResourceLocation[] mDocumentStackTrace;
    
    public MTextFormatException(MTextFormattingErrorType ident, String message, String localizedMessage) {
        super(message);
        this.mIdent = ident;
        this.mLocalizedMessage = localizedMessage;
    }
    
    public MTextFormatException(MTextFormattingErrorType ident, String message, String localizedMessage, Throwable cause) {
        super(message, cause);
        this.mIdent = ident;
        this.mLocalizedMessage = localizedMessage;
    }
    
    public MTextFormatException(MTextFormattingErrorType ident) {
        // The cast selects the cause-plus-arguments constructor with a null cause and no
        // arguments, so both messages come from the ident's name alone.
        this(ident, (Throwable)null);
    }
    
    public MTextFormatException(MTextFormattingErrorType ident, Object... args) {
        // Because args is an Object[], this resolves to the cause-plus-arguments constructor with
        // a null cause and forwards the array unchanged.
        this(ident, null, args);
    }
    
    public MTextFormatException(MTextFormattingErrorType ident, Throwable cause, Object... arguments) {
        super(getMessage(ident, arguments), cause);
        this.mIdent = ident;
        this.mLocalizedMessage = getLocalizedMessage(ident, arguments);
    }

    private static String getMessage(MTextFormattingErrorType ident, Object... arguments) {
        return Localizator.formatEnglishMessage(ident.name(), arguments);
    }

    private static String getLocalizedMessage(MTextFormattingErrorType ident, Object... arguments) {
        return Localizator.formatMessage(ident.name(), arguments);
    }

    public MTextFormattingErrorType getIdent() {
        return this.mIdent;
    }
    
    @Override
    public String getLocalizedMessage() {
        // Null and empty both fall back to the English message from getMessage.
        return this.mLocalizedMessage != null && this.mLocalizedMessage.length() != 0 ? this.mLocalizedMessage : getMessage();
    }
    
    public ResourceLocation getErrorLocation() {
        if (mDocumentStackTrace != null && mDocumentStackTrace.length > 0) {
            return mDocumentStackTrace[0];
        }
        return null;
    }
    
    public boolean isDocumentLevelError() {
        // True with no stack or with exactly one entry. An empty array gives false, even though
        // getErrorLocation then returns null.
        return mDocumentStackTrace == null || mDocumentStackTrace.length == 1;
    }
    
    public String getCurrentSourceLine() {
        ResourceLocation loc = getErrorLocation();
        return loc == null ? "" : loc.getSourceLine();
    }
    
    public int getCurrentSourceLineNumber() {
        ResourceLocation loc = getErrorLocation();
        // -1 is the value when no location is known.
        return loc == null ? -1 : loc.getLineNumber();
    }

    public String getCurrentResource() {
        ResourceLocation loc = getErrorLocation();
        return loc == null ? "" : loc.getResourceName();
    }

    public String getExtraData() {
        // Null here; subclasses override it to supply a value of their own, such as a variable
        // name or a return code.
        return null;
    }
    
    void setDocumentStackTrace(ResourceLocation[] stackTrace) {
        this.mDocumentStackTrace = stackTrace;
    }
    
    public ResourceLocation[] getDocumentStackTrace() {
        return this.mDocumentStackTrace;
    }
    
    @Override
    public final String toString() {
        // Writes the class name and message, then each document location on its own line using the
        // system line separator. The method is final, so subclasses keep this layout.
        StringBuffer result = new StringBuffer();
        result.append(getClass().getName());
        result.append(": ");
        result.append(getMessage());
        if (mDocumentStackTrace != null) {
            for (int i = 0; i < mDocumentStackTrace.length; i++) {
                result.append(Constants.getSystemLineSeparator());
                result.append(mDocumentStackTrace[i].toString());
            }
        }
        return result.toString();
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.mIdent == null) ? 0 : this.mIdent.hashCode());
        // Uses the localized message, which falls back to the English one, so the hash agrees with
        // equals for equal objects.
        String message = this.getLocalizedMessage();
        result = prime * result + ((message == null) ? 0 : message.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Requires the same runtime class, so a subclass instance never equals a base instance
        // with the same ident and text.
        if (getClass() != obj.getClass()) return false;
        final MTextFormatException other = (MTextFormatException) obj;
        if (mIdent == null) {
            if (other.mIdent != null) return false;
        } else if (!mIdent.equals(other.mIdent)) return false;
        String message = this.getLocalizedMessage();
        String otherMessage = other.getLocalizedMessage();
        if (message == null) {
            if (otherMessage != null) return false;
        } else if (!message.equals(otherMessage)) return false;
        // Also compares the first document location, which hashCode leaves out. Equal objects
        // still hash alike.
        ResourceLocation location = this.getErrorLocation();
        ResourceLocation otherLocation = other.getErrorLocation();
        if (location == null) {
            if (otherLocation != null) return false;
        } else if (!location.equals(otherLocation)) return false;
        return true;
    }
    
    public void setLocalizedMessage(String localizedMessage) {
        this.mLocalizedMessage = localizedMessage;
    }

}
