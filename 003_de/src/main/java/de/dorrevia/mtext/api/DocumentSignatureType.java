/*
 * Holds three fixed signature kinds, right, left and accepted, each an int code from 1 to 3 with a
 * display name; the private constructor keeps these the only instances. Equality and hash code use
 * the code alone, and getValue and getName expose its parts.
 */
package de.dorrevia.mtext.api;

/**
 * Enkapsuliert die verschiedenen Typen von Signaturen, die ein Benutzer für ein Dokument
 * setzen kann.
 */
public final class DocumentSignatureType {

    public static final DocumentSignatureType RIGHT = new DocumentSignatureType(
            DocumentSignatureType.SIGNATURE_TYPE_RIGHT, "Right signature");

    public static final DocumentSignatureType LEFT = new DocumentSignatureType(
            DocumentSignatureType.SIGNATURE_TYPE_LEFT, "Left signature");

    public static final DocumentSignatureType ACCEPTED = new DocumentSignatureType(
            DocumentSignatureType.SIGNATURE_TYPE_ACCEPTED, "Signed as accepted");

    private DocumentSignatureType(int documentSignatureType, String displayName) {
        this.documentSignatureType = documentSignatureType;
        this.displayName = displayName;
    }

    public int getValue() {
        return this.documentSignatureType;
    }

    public String getName() {
        return this.displayName;
    }

    /**
     * Returning the code keeps hashing consistent with equals, which also compares only the code.
     */
    @Override
    public int hashCode() {
        return this.documentSignatureType;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof DocumentSignatureType)) {
            return false;
        }

        return ((DocumentSignatureType) o).documentSignatureType == this.documentSignatureType;
    }

    @Override
    public String toString() {
        // For ACCEPTED this appends "( Document signature type: Signed as accepted(3) )" to the
        // default class-and-hash text.
        return super.toString() + "( Document signature type: " + displayName + "(" + documentSignatureType + ") )";

    }

    private final int documentSignatureType;
    private final String displayName;

    /**
     * These are compile-time constants, so the instances declared above already see these values.
     */
    private static final int SIGNATURE_TYPE_RIGHT = 1;
    private static final int SIGNATURE_TYPE_LEFT = 2;
    private static final int SIGNATURE_TYPE_ACCEPTED = 3;
}
