package de.dorrevia.mtext.api.activation;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;

import java.util.Collection;
import java.util.stream.Collectors;

/**
 * A document name tagged with what the activation did to it. The state is set once at construction
 * and cannot change.
 */
public class ActivatedDocumentName extends DocumentName
{
    private final ActivatedDocumentState mState;

    /**
     * New: The resource name was present in the import but never existed in MText before. Modified: The resource
     * already existed in MText and was replaced by the new one with the same name. Deleted: The resource was deleted
     * from MText.
     */
    public enum ActivatedDocumentState {
        /**
         * Each symbol starts a line in listToString, followed by a space and the full name.
         */
        asNew("+"),
        asModified("*"),
        asDeleted("-");

        private final String symbol;

        ActivatedDocumentState(String symbol) {
            this.symbol = symbol;
        }

        public String getSymbol() {
            return symbol;
        }
    }

    public ActivatedDocumentState getState() {
        return mState;
    }

    public ActivatedDocumentName(String fullPath, ActivatedDocumentState state)
            throws InvalidFolderNameException
    {
        super(fullPath);
        mState = state;
    }

    public ActivatedDocumentName(FolderName folderName, String documentName, ActivatedDocumentState state) {
        super(folderName, documentName);
        mState = state;
    }

    /**
     * Builds a header line and then one line per name, joined with the platform line separator. An
     * empty collection gives the header plus a trailing separator.
     */
    public static String listToString(Collection<ActivatedDocumentName> activatedDocumentNames) {
        return "Activated resources:" + System.lineSeparator() +
                activatedDocumentNames.stream()
                        .map(activated ->
                                "%s %s".formatted(activated.getState().getSymbol(), activated.getFullName()))
                        .collect(Collectors.joining(System.lineSeparator()));
    }
}
