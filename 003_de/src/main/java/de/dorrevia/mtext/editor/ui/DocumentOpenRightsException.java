/*
 * Signals missing rights on a document, recording whether it is a system document and which
 * permission was lacking. The localized message is chosen from that permission, and mLogLevel is
 * set to 1.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.api.AccessPermission;
import de.dorrevia.mtext.resource.DocumentName;

public class DocumentOpenRightsException extends DocumentStorageException {

    private static final long serialVersionUID = -7801203654742144237L;

    private final boolean mSystemDocument;
    private final AccessPermission mAccessPermission;

    public DocumentOpenRightsException(String shortDescription, DocumentName documentName,
            boolean systemDocument, AccessPermission accessPermission) {
        super(shortDescription,
                formatLocalizedMessage(getLocalizedMessageId(accessPermission), documentName),
                documentName);
        mSystemDocument = systemDocument;
        mAccessPermission = accessPermission;
        mLogLevel = 1;
    }

    public final boolean isSystemDocument() {
        return mSystemDocument;
    }

    public AccessPermission getAccessPermission() {
        return mAccessPermission;
    }

    /**
     * PRINT_DOCUMENTS maps to DOCUMENT_PRINT_RIGHTS, and every other permission maps to
     * DOCUMENT_OPEN_RIGHTS. A null permission throws NullPointerException at the switch.
     */
    private static String getLocalizedMessageId(AccessPermission accessPermission) {
        String messageId = null;

        switch (accessPermission) {
        case PRINT_DOCUMENTS:
            messageId = "DOCUMENT_PRINT_RIGHTS";
            break;
        default:
            messageId = "DOCUMENT_OPEN_RIGHTS";
        }

        return messageId;
    }

}
